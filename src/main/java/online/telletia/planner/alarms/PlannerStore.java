/*
 * Keeps the alarm job list, messaging credentials, alarm-clock preference, last send status and a
 * queue of UI actions in the planner_alarms SharedPreferences, mostly as JSON strings. syncJobs
 * merges an incoming job list with jobs already in progress, saves the result sorted by due time
 * and then calls scheduleNext. scheduleNext arms one broadcast to AlarmReceiver at the earliest
 * due time, or cancels it when no jobs remain. addAction and takeActions form a queue that the
 * plugin fills from intents and the web side drains.
 */
package online.telletia.planner.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PlannerStore {
    /**
     * Reads, appends and writes the actions JSON. It shares the class monitor with takeActions, so
     * an item added during a drain is not lost.
     */
    static synchronized void addAction(Context context, String type, String value) {
        try {
            JSONArray actions = new JSONArray(getPrefs(context).getString("actions", "[]"));
            JSONObject item = new JSONObject();
            item.put("type", type);
            item.put("value", value);
            actions.put(item);
            getPrefs(context).edit().putString("actions", actions.toString()).commit();
        } catch (JSONException e) {
            Log.e("PlannerAlarms", "addAction", e);
        }
    }

    static boolean isAlarmClockEnabled(Context context) {
        // Alarm-clock mode is on until it is explicitly turned off.
        return getPrefs(context).getBoolean("alarm_clock", true);
    }

    static boolean canScheduleExactAlarms(Context context) {
        // Before API 31 exact alarms need no permission, so this returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    static String getChat(Context context) {
        return getPrefs(context).getString("chat", "");
    }

    private static int compareByTime(AlarmJob a, AlarmJob b) {
        return Long.compare(a.dueTime(), b.dueTime());
    }

    static String getLastError(Context context) {
        return getPrefs(context).getString("last_error", "");
    }

    static long getLastSent(Context context) {
        return getPrefs(context).getLong("last_sent", 0);
    }

    /**
     * A malformed stored string is logged, and the method returns the jobs parsed before the
     * error, possibly none.
     */
    static synchronized List<AlarmJob> loadJobs(Context context) {
        List<AlarmJob> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getPrefs(context).getString("jobs", "[]"));
            for (int i = 0; i < array.length(); i++) list.add(AlarmJob.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            Log.e("PlannerAlarms", "broken jobs json", e);
        }
        return list;
    }

    /**
     * Records the send time and clears last_error together; apply writes asynchronously.
     */
    static void markSent(Context context) {
        getPrefs(context)
                .edit()
                .putLong("last_sent", System.currentTimeMillis())
                .putString("last_error", "")
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("planner_alarms", Context.MODE_PRIVATE);
    }

    /**
     * Does the merge under the plugin's LOCK; saving credentials, the alarm-clock flag and
     * rescheduling happen after the lock is released.
     */
    static int syncJobs(Context context, JSONArray newJobs, String token, String chatId, Boolean alarmClock)
            throws JSONException {
        int count;
        synchronized (PlannerAlarmsPlugin.LOCK) {
            Map<String, AlarmJob> extraJobs = new HashMap<>();
            for (AlarmJob old : loadJobs(context)) {
                // An old job wins over the incoming list if it has retries, its push already went
                // out, or it is an "s:" job at most a minute past due. For example, at = now minus
                // 30000 counts as fresh, but now minus 90000 does not.
                boolean fromServer = old.id.startsWith("s:");
                boolean fresh = old.at > System.currentTimeMillis() - 60_000L;
                if (old.tries > 0 || old.pushDone || (fromServer && fresh)) extraJobs.put(old.id, old);
            }

            List<AlarmJob> jobs = new ArrayList<>(extraJobs.values());
            for (int i = 0; i < newJobs.length(); i++) {
                JSONObject item = newJobs.getJSONObject(i);
                // Incoming jobs whose id matches a kept job are skipped, so tries and pushDone
                // survive a resync; all other old jobs are replaced.
                if (!extraJobs.containsKey(item.optString("id"))) jobs.add(AlarmJob.fromJson(item));
            }
            saveJobs(context, jobs);
            count = jobs.size();
        }
        saveCredentials(context, token, chatId);
        if (alarmClock != null) setAlarmClock(context, alarmClock);
        scheduleNext(context);
        return count;
    }

    /**
     * Sorts the caller's list in place by dueTime before writing, so saved jobs are stored in due
     * order.
     */
    static synchronized void saveJobs(Context context, List<AlarmJob> jobs) {
        JSONArray array = new JSONArray();
        Collections.sort(jobs, PlannerStore::compareByTime);
        for (AlarmJob job : jobs) {
            try {
                array.put(job.toJson());
            } catch (JSONException ignore) {
                // битая запись просто выпадает, остальные не страдают
            }
        }
        getPrefs(context).edit().putString("jobs", array.toString()).commit();
    }

    static void saveCredentials(Context context, String token, String chatId) {
        getPrefs(context).edit().putString("token", token).putString("chat", chatId).apply();
    }

    /**
     * Arms a single alarm for the earliest job. The same request code 7301 and the same intent
     * each time mean the new alarm replaces the previous one.
     */
    static void scheduleNext(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                7301,
                new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        List<AlarmJob> jobs = loadJobs(context);
        if (jobs.isEmpty()) {
            alarmManager.cancel(pendingIntent);
            return;
        }

        long earliest = Long.MAX_VALUE;
        for (AlarmJob job : jobs) earliest = Math.min(earliest, job.dueTime());

        // Never earlier than one second from now, so a job overdue by 5000 ms fires 1000 ms from
        // now.
        long triggerAt = Math.max(earliest, System.currentTimeMillis() + 1000L);

        // Alarm-clock mode needs both exact permission and the preference, and it shows in the
        // system UI with an intent that opens the app. Otherwise an exact idle-proof alarm is set,
        // or an inexact one when there is no permission.
        if (canScheduleExactAlarms(context) && isAlarmClockEnabled(context)) {
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent showIntent = open == null
                    ? null
                    : PendingIntent.getActivity(context, 7301, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showIntent), pendingIntent);
        } else if (canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            // без права на точные будильники — неточный сигнал
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    static void setAlarmClock(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("alarm_clock", enabled).commit();
    }

    static void setLastError(Context context, String error) {
        getPrefs(context).edit().putString("last_error", error == null ? "" : error).apply();
    }

    /**
     * Returns the queued actions and resets the store to an empty array. Unreadable JSON comes
     * back as empty but is still cleared.
     */
    static synchronized JSONArray takeActions(Context context) {
        JSONArray actions;
        try {
            actions = new JSONArray(getPrefs(context).getString("actions", "[]"));
        } catch (JSONException e) {
            actions = new JSONArray();
        }
        getPrefs(context).edit().putString("actions", "[]").commit();
        return actions;
    }

    static String getToken(Context context) {
        return getPrefs(context).getString("token", "");
    }

    /**
     * One stored reminder; fromJson and toJson use the same key names.
     */
    static final class AlarmJob {
        String id;
        long at;
        String title;
        String body;
        String tgText;
        boolean tg;
        boolean push;
        boolean pushDone;
        int tries;
        long retryAt;
        String uid;
        String link;
        String open;

        /**
         * Missing keys become empty strings, 0 or false.
         */
        static AlarmJob fromJson(JSONObject object) {
            AlarmJob job = new AlarmJob();
            job.id = object.optString("id");
            job.at = object.optLong("at");
            job.title = object.optString("title");
            job.body = object.optString("body");
            job.tgText = object.optString("tgText");
            job.tg = object.optBoolean("tg");
            job.push = object.optBoolean("push");
            job.pushDone = object.optBoolean("pushDone");
            job.tries = object.optInt("tries");
            job.retryAt = object.optLong("retryAt");
            job.uid = object.optString("uid");
            job.link = object.optString("link");
            job.open = object.optString("open");
            return job;
        }

        /**
         * The effective fire time, where a later retryAt postpones the job: at 1000 with retryAt
         * 4000 gives 4000, and retryAt 0 leaves at.
         */
        long dueTime() {
            return Math.max(at, retryAt);
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("at", at);
            object.put("title", title);
            object.put("body", body);
            object.put("tgText", tgText);
            object.put("tg", tg);
            object.put("push", push);
            object.put("pushDone", pushDone);
            object.put("tries", tries);
            object.put("retryAt", retryAt);
            // Null uid, link or open are written as empty strings, so these keys are always
            // present.
            object.put("uid", uid == null ? "" : uid);
            object.put("link", link == null ? "" : link);
            object.put("open", open == null ? "" : open);
            return object;
        }
    }
}
