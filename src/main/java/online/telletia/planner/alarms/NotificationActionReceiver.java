/*
 * Handles the reminder notification's buttons. Both take the notification away. SNOOZE stores the
 * job again under an "s:" id, so a resync from the page keeps it, to show its notification 10
 * minutes from now (Telegram is not sent again), and re-arms the alarm; SKIP queues the job's uid
 * as a "skip" action, which the page drains with consumeActions.
 */
package online.telletia.planner.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Context app = context.getApplicationContext();
    NotificationManagerCompat.from(app).cancel(intent.getIntExtra("nid", 0));
    PlannerStore.AlarmJob j;
    try {
      j = PlannerStore.AlarmJob.fromJson(new JSONObject(intent.getStringExtra("job")));
    } catch (Exception e) {
      return; // без задания делать нечего
    }
    if ("online.telletia.planner.SNOOZE".equals(intent.getAction())) {
      if (!j.id.startsWith("s:")) j.id = "s:" + j.id;
      j.at = System.currentTimeMillis() + 10 * 60_000L;
      j.retryAt = 0;
      j.tries = 0;
      j.push = true;
      j.pushDone = false;
      j.tg = false;
      synchronized (PlannerAlarmsPlugin.LOCK) {
        List<PlannerStore.AlarmJob> jobs = PlannerStore.loadJobs(app);
        for (int i = jobs.size() - 1; i >= 0; i--) if (jobs.get(i).id.equals(j.id)) jobs.remove(i);
        jobs.add(j);
        PlannerStore.saveJobs(app, jobs);
      }
      PlannerStore.scheduleNext(app);
    } else if ("online.telletia.planner.SKIP".equals(intent.getAction())) {
      PlannerStore.addAction(app, "skip", j.uid);
    }
  }
}
