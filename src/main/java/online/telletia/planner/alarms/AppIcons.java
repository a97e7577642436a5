/*
 * Holds the drawable id used as the small icon for reminder notifications; AlarmReceiver reads it
 * when it builds them.
 */
package online.telletia.planner.alarms;

/**
 * Иконка для уведомлений.
 */
public abstract class AppIcons {
  public static int notificationIconResId = R.drawable.ic_stat_planner;
}
