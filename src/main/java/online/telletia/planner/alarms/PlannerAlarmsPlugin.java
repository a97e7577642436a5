/*
 * Exposes native alarm, notification, widget and settings features to the web layer as the
 * Capacitor plugin PlannerAlarms. Most methods read or write state through PlannerStore,
 * CalendarSyncJob and PlannerWidget, then resolve the call with a JSObject. On load, and for each
 * new intent, any planner_open value is queued as an action, and the web side drains that queue
 * with consumeActions. The job list is read under LOCK, the same monitor PlannerStore.syncJobs
 * holds while it merges and rewrites the list.
 */
package online.telletia.planner.alarms;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

@CapacitorPlugin(
        name = "PlannerAlarms",
        permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) })
public class PlannerAlarmsPlugin extends Plugin {
    // Shared monitor for the stored job list, so status never interleaves with the load-merge-save
    // done by PlannerStore.syncJobs.
    static final Object LOCK = new Object();

    // Runs after the system permission dialog closes and reports the current enabled state,
    // whether the user granted or denied.
    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        resolveNotifications(call);
    }

    // Queues the planner_open extra as an "open" action and skips null intents and empty values.
    // The extra is removed afterwards, so a later read of the same intent, as load does with the
    // activity's intent, does not queue it twice.
    private void rememberOpen(Intent intent) {
        if (intent == null) return;
        String open = intent.getStringExtra("planner_open");
        if (open != null && !open.isEmpty()) PlannerStore.addAction(getContext(), "open", open);
        intent.removeExtra("planner_open");
    }

    // granted reflects whether notifications are enabled right now, including a user switching
    // them off in system settings.
    private void resolveNotifications(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(result);
    }

    // Hands back every queued action and empties the queue in one step, so each action is
    // delivered once.
    @PluginMethod
    public void consumeActions(PluginCall call) {
        JSObject result = new JSObject();
        result.put("actions", PlannerStore.takeActions(getContext()));
        call.resolve(result);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        rememberOpen(intent);
    }

    // CalendarSyncJob.disabled is true while the activity is resumed and false after it pauses;
    // this hook and handleOnResume keep the flag in step with the lifecycle.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        CalendarSyncJob.disabled = false;
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        CalendarSyncJob.disabled = true;
    }

    // Ensures the notification channel exists and re-arms the alarm for the earliest stored job
    // each time the plugin loads. getActivity can be null, so the launch intent is read only when
    // there is an activity.
    @Override
    public void load() {
        AlarmReceiver.ensureNotificationChannel(getContext());
        PlannerStore.scheduleNext(getContext());
        if (getActivity() != null) rememberOpen(getActivity().getIntent());
    }

    @PluginMethod
    public void openAutostartSettings(PluginCall call) {
        Context context = getContext();
        // Candidate vendor autostart or battery screens, tried in order; some packages list
        // several activity names.
        String[][] vendors = {
                { "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity" },
                { "com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity" },
                { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
                { "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" },
                { "com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
                { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
                { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
                { "com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity" },
                { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
                { "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager" },
                { "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity" }
        };
        boolean opened = false;
        // startActivity throws when the component is not on this device, so the loop moves to the
        // next pair and stops at the first one that opens.
        for (String[] vendor : vendors) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(vendor[0], vendor[1]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                opened = true;
                break;
            } catch (Exception ignore) {
                // пробуем следующий путь
            }
        }
        // Falls back to the app's own details page. opened stays false even if this succeeds, so
        // the result only says whether a vendor screen was found.
        if (!opened) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception ignore) {
                // открыть не вышло
            }
        }
        JSObject result = new JSObject();
        result.put("opened", opened);
        call.resolve(result);
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context context = getContext();
        try {
            // Asks directly to exempt this package from battery optimisation; if that screen
            // cannot start, the general optimisation list opens instead.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        Context context = getContext();
        Intent intent;
        // The exact-alarm permission screen exists from API 31; older versions get the app details
        // page, and canScheduleExactAlarms treats them as always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignore) {
            // экран настроек не удалось открыть
        }
        call.resolve();
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Runtime notification permission exists only from Android 13; below that, or once
        // granted, the current state is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationsCallback");
            return;
        }
        resolveNotifications(call);
    }

    @PluginMethod
    public void sendDocument(PluginCall call) {
        String token = call.getString("token", "");
        String chatId = call.getString("chatId", "");
        String filename = call.getString("filename", "backup.json");
        String content = call.getString("content", "");
        String caption = call.getString("caption", "");
        // The upload runs on its own thread so the network call does not block the plugin. The
        // call is resolved or rejected from that thread, with a null result from TelegramSender
        // meaning success.
        new Thread(() -> {
            String error = TelegramSender.sendDocument(token, chatId, filename, content, caption);
            if (error == null) call.resolve();
            else call.reject(error);
        }).start();
    }

    @PluginMethod
    public void setBackgroundSync(PluginCall call) {
        // A missing feeds array becomes empty; the value CalendarSyncJob returns after saving and
        // scheduling is passed back as everyMin.
        JSArray feeds = call.getArray("feeds", new JSArray());
        JSObject result = new JSObject();
        result.put("everyMin", CalendarSyncJob.saveFeedsAndSchedule(getContext(), feeds));
        call.resolve(result);
    }

    @PluginMethod
    public void setWidgetData(PluginCall call) {
        // Saves the items as raw JSON and then redraws the placed widgets. A redraw failure is
        // swallowed so the call still resolves, and the saved data shows on the next widget
        // update.
        JSArray items = call.getArray("items", new JSArray());
        PlannerWidget.saveItems(getContext(), items.toString());
        try {
            PlannerWidget.refreshWidgets(getContext());
        } catch (Exception ignore) {
        }
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context context = getContext();
        List<PlannerStore.AlarmJob> jobs;
        synchronized (LOCK) {
            jobs = PlannerStore.loadJobs(context);
        }
        // nextAt is the smallest dueTime of all jobs, or 0 when there are none; due times 5000 and
        // 3000 give 3000.
        long nextAt = 0;
        for (PlannerStore.AlarmJob job : jobs) {
            if (nextAt == 0 || job.dueTime() < nextAt) nextAt = job.dueTime();
        }
        // If the service is null, batteryUnrestricted is reported as false.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        JSObject result = new JSObject();
        result.put("pending", jobs.size());
        result.put("nextAt", nextAt);
        result.put("exact", PlannerStore.canScheduleExactAlarms(context));
        result.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        result.put(
                "batteryUnrestricted",
                powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        result.put("lastError", PlannerStore.getLastError(context));
        result.put("lastSentAt", PlannerStore.getLastSent(context));
        result.put("alarmClock", PlannerStore.isAlarmClockEnabled(context));
        String maker = Build.MANUFACTURER;
        result.put("manufacturer", maker == null ? "" : maker.toLowerCase());
        result.put("bgEveryMin", CalendarSyncJob.getEveryMin(context));
        result.put("bgLastRunAt", CalendarSyncJob.getLastRunTime(context));
        result.put("bgChecks", CalendarSyncJob.getBackgroundTimes(context));
        call.resolve(result);
    }

    @PluginMethod
    public void sync(PluginCall call) {
        Context context = getContext();
        JSArray jobs = call.getArray("jobs", new JSArray());
        String token = call.getString("token", "");
        String chatId = call.getString("chatId", "");
        // null keeps the stored alarm-clock preference; true or false overwrites it.
        Boolean alarmClock = call.getBoolean("alarmClock", null);
        int pending;
        // Any parse or storage failure rejects the call with its message. On success, pending is
        // the number of jobs kept after the merge.
        try {
            pending = PlannerStore.syncJobs(context, jobs, token, chatId, alarmClock);
        } catch (Exception e) {
            call.reject("Не удалось сохранить напоминания: " + e.getMessage());
            return;
        }
        JSObject result = new JSObject();
        result.put("pending", pending);
        call.resolve(result);
    }
}
