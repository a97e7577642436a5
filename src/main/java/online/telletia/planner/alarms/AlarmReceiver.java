/*
 * Handles the alarm broadcast by firing every stored job that is due within the next 30 seconds. A
 * job gets a local notification when push is set, and a Telegram Bot API message when tg is set
 * and a token and chat are stored. The job list is read, and later rewritten, under
 * PlannerAlarmsPlugin.LOCK; the network send happens between those two steps, outside the lock. A
 * job whose send fails with a retryable error stays stored with a later retryAt, and every other
 * handled job is removed. PlannerStore.scheduleNext and PlannerWidget.refreshWidgets run after
 * every pass.
 */
package online.telletia.planner.alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // goAsync lets the work run on a separate thread after onReceive returns. pr.finish must be
    // called exactly once, and the finally block ensures that.
    final PendingResult pr = goAsync();
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      try {
        fireDueAlarms(app);
      } catch (Exception e) {
        android.util.Log.e("PlannerAlarms", "process failed", e);
      } finally {
        // This sits in finally so it also runs when firing throws or when nothing was due.
        PlannerStore.scheduleNext(app);
        try { PlannerWidget.refreshWidgets(app); } catch (Exception ignored) {}
        pr.finish();
      }
    }).start();
  }

  static void fireDueAlarms(Context ctx) {
    long now = System.currentTimeMillis();
    List<PlannerStore.AlarmJob> toFire;
    synchronized (PlannerAlarmsPlugin.LOCK) {
      List<PlannerStore.AlarmJob> all = PlannerStore.loadJobs(ctx);

      // Задания, срок которых наступает в ближайшие 30 секунд
      toFire = new ArrayList<>();
      // Example: with now at T, a job due at T+20s fires in this run, while one due at T+40s waits
      // for a later run.
      for (PlannerStore.AlarmJob j : all) if (j.dueTime() <= now + 30_000) toFire.add(j);
    }
    if (toFire.isEmpty()) return;

    String token = PlannerStore.getToken(ctx);
    String chat = PlannerStore.getChat(ctx);

    // Maps each handled job id to its replacement: null deletes the job, and a job object keeps it
    // with updated retry state.
    Map<String, PlannerStore.AlarmJob> next = new HashMap<>();
    for (PlannerStore.AlarmJob j : toFire) {
      // A job more than 3 hours (10,800,000 ms) past its at time is dropped without sending.
      if (now - j.at > 3 * 3600_000L) { next.put(j.id, null); continue; }
      if (j.push && !j.pushDone) {
        showReminderNotification(ctx, j);
        // The flag is set so that a job kept for a Telegram retry does not show its notification a
        // second time.
        j.pushDone = true;
      }
      boolean done = true;
      // With no token or no chat, the Telegram step is skipped and the job counts as done.
      if (j.tg && !token.isEmpty() && !chat.isEmpty()) {
        String err = sendTelegramMessage(token, chat, j.tgText);
        if (err == null) {
          PlannerStore.markSent(ctx);
        } else {
          PlannerStore.setLastError(ctx, err);
          // Replies of HTTP 4xx other than 429 end the retries; 429, other codes and network
          // errors are retried.
          boolean giveUp = now - j.at > 3 * 3600_000L
              || (err.startsWith("HTTP 4") && !err.startsWith("HTTP 429"));
          if (!giveUp) {
            // The delay doubles from one minute, based on tries before the increment: 0 gives 1
            // min, 3 gives 8 min, and 5 or more gives 32 min, which the cap cuts to 30 min.
            long delay = Math.min(30 * 60_000L, 60_000L << Math.min(j.tries++, 5));
            // A fresh clock is read instead of now because the send itself can take up to its two
            // 8 second timeouts.
            j.retryAt = System.currentTimeMillis() + delay;
            done = false;
          }
        }
      }
      next.put(j.id, done ? null : j);
    }
    synchronized (PlannerAlarmsPlugin.LOCK) {
      // Перечитываем задания под блокировкой и заменяем обработанные
      List<PlannerStore.AlarmJob> fresh = PlannerStore.loadJobs(ctx);
      Iterator<PlannerStore.AlarmJob> fi = fresh.iterator();
      List<PlannerStore.AlarmJob> rebuilt = new ArrayList<>();
      while (fi.hasNext()) {
        PlannerStore.AlarmJob j = fi.next();
        // Jobs not handled in this pass, including any added during the send, are kept as they
        // are.
        if (!next.containsKey(j.id)) continue;
        fi.remove();
        PlannerStore.AlarmJob nj = next.get(j.id);
        // Kept jobs are appended after the others. A job deleted elsewhere during the send is not
        // in fresh, so it is not brought back.
        if (nj != null) rebuilt.add(nj);
      }
      fresh.addAll(rebuilt);
      PlannerStore.saveJobs(ctx, fresh);
    }
  }

  /** null = отправлено; иначе короткое человекочитаемое описание ошибки. */
  static String sendTelegramMessage(String token, String chatId, String text) {
    java.net.HttpURLConnection conn = null;
    try {
      JSONObject body = new JSONObject();
      body.put("chat_id", chatId);
      body.put("text", text);
      // HTML parse mode makes Telegram read tgText as HTML markup.
      body.put("parse_mode", "HTML");
      body.put("disable_web_page_preview", true);

      URL url = new URL(TelegramSender.apiBase() + "/bot" + token + "/sendMessage");
      conn = (java.net.HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      if (code >= 200 && code < 300) return null;
      return TelegramSender.httpError(conn, code);
    } catch (Exception e) {
      // Any exception before a response, such as a timeout, becomes this message, and
      // fireDueAlarms treats it as retryable.
      return "Нет сети: " + e.getClass().getSimpleName();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  static void showReminderNotification(Context ctx, PlannerStore.AlarmJob j) {
    NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
    if (!nm.areNotificationsEnabled()) return; // гейт разрешения

    ensureNotificationChannel(ctx);

    // The job id's hash serves as the notification id and as the base for the request codes nid to
    // nid+3 of this job's PendingIntents.
    int nid = j.id.hashCode();
    Intent openIntent = buildOpenAppIntent(ctx, j.open);
    PendingIntent tap = openIntent == null ? null : PendingIntent.getActivity(
        ctx, nid, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Уведомление в канале planner_reminders: иконка, заголовок, текст, время задания
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "planner_reminders")
        .setSmallIcon(AppIcons.notificationIconResId)
        .setContentTitle(j.title)
        .setContentText(j.body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(j.body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .setWhen(j.at);
    if (tap != null) b.setContentIntent(tap);

    // Кнопки действий, если у задания есть uid
    if (j.uid != null && !j.uid.isEmpty()) {
      if (j.link != null && !j.link.isEmpty()) {
        // A link that fails here only loses the join button; the rest of the notification is still
        // built.
        try {
          Intent join = new Intent(Intent.ACTION_VIEW, Uri.parse(j.link));
          join.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          b.addAction(0, "Подключиться",
              PendingIntent.getActivity(ctx, nid + 1, join,
                  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Exception ignored) {}
      }
      b.addAction(0, "Через 10 мин", buildActionIntent(ctx, "online.telletia.planner.SNOOZE", j, nid, nid + 2));
      b.addAction(0, "Не пойду",      buildActionIntent(ctx, "online.telletia.planner.SKIP",   j, nid, nid + 3));
    }

    try { nm.notify(nid, b.build()); }
    catch (SecurityException e) {
      android.util.Log.w("PlannerAlarms", "no notification permission", e);
    }
  }

  /** Helper: единая схема PendingIntent с action+extras для notification actions. */
  private static PendingIntent buildActionIntent(Context ctx, String action, PlannerStore.AlarmJob j, int nid, int requestCode) {
    Intent i = new Intent(ctx, NotificationActionReceiver.class);
    i.setAction(action);
    i.putExtra("nid", nid);
    // If serialising the job fails, the action is still sent, just without the job extra.
    try { i.putExtra("job", j.toJson().toString()); } catch (Exception ignored) {}
    return PendingIntent.getBroadcast(ctx, requestCode, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Intent для открытия launch activity приложения с action OPEN и extra planner_open.
   *
   * Returns null, если у приложения нет launch activity.
   */
  static Intent buildOpenAppIntent(Context ctx, String planner) {
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (launch == null || launch.getComponent() == null) return null;

    // Из launch Intent берём только компонент, action — свой "OPEN".
    Intent open = new Intent("online.telletia.planner.OPEN")
        .setComponent(launch.getComponent())
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    open.putExtra("planner_open", planner != null ? planner : "");
    return open;
  }
  static void ensureNotificationChannel(Context ctx) {
    // Notification channels exist only from API 26 onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // The channel is created only once; later calls leave an existing channel's settings
    // untouched.
    if (nm.getNotificationChannel("planner_reminders") == null) {
      NotificationChannel ch = new NotificationChannel("planner_reminders", "Напоминания о делах",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Напоминания перед началом дел из календаря");
      ch.enableVibration(true);
      nm.createNotificationChannel(ch);
    }
  }
}
