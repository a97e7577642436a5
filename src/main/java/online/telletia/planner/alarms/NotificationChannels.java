/*
 * Thin factory that builds a NotificationChannel from an id, a name and an importance.
 */
package online.telletia.planner.alarms;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
