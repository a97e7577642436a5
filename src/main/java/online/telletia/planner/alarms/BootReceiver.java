/*
 * Schedules the next alarm through PlannerStore first, then refreshes the widgets.
 */
package online.telletia.planner.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** После перезагрузки — заново планирует будильник и обновляет виджеты. */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    PlannerStore.scheduleNext(context.getApplicationContext());
    // Widget errors are swallowed so they cannot escape onReceive once scheduling has already run.
    try { PlannerWidget.refreshWidgets(context.getApplicationContext()); } catch (Exception ignored) {}
  }
}
