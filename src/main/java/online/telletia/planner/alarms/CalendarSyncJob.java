/*
 * Background calendar sync. saveFeedsAndSchedule keeps the feeds the page sends ({area, url}) and
 * schedules this JobService periodically, persisted across reboots, or cancels it when there are
 * none. A run, skipped while the app is in front (disabled), fetches every feed with
 * CalendarFetcher and compares its contentHash with the hash kept from the last executed pass; the
 * areas of the changed feeds go to a BackgroundPlannerWebView pass, with the fetched results as
 * its preloaded sources. Only a pass that reports done with ok stores the new hashes, the run time
 * and a line in the short list of checks. The job finishes when the pass ends or times out.
 */
package online.telletia.planner.alarms;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSyncJob extends JobService {
    /** true while the activity is in front: the page syncs by itself then. */
    static volatile boolean disabled;

    private static final int JOB_ID = 7302;
    /** The shortest period JobScheduler allows. */
    private static final int EVERY_MIN = 15;
    private static final int MAX_CHECKS = 10;

    private BackgroundPlannerWebView pass;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("planner_bg", Context.MODE_PRIVATE);
    }

    static int saveFeedsAndSchedule(Context context, JSONArray feeds) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        int everyMin = feeds.length() > 0 ? EVERY_MIN : 0;
        if (everyMin > 0) {
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, CalendarSyncJob.class))
                    .setPeriodic(everyMin * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        } else {
            scheduler.cancel(JOB_ID);
        }
        getPrefs(context).edit().putString("feeds", feeds.toString()).putInt("every_min", everyMin).commit();
        return everyMin;
    }

    static int getEveryMin(Context context) {
        return getPrefs(context).getInt("every_min", 0);
    }

    static long getLastRunTime(Context context) {
        return getPrefs(context).getLong("last_run", 0);
    }

    static JSONArray getBackgroundTimes(Context context) {
        try {
            return new JSONArray(getPrefs(context).getString("checks", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (disabled) return false;
        final Context app = getApplicationContext();
        new Thread(() -> {
            try {
                JSONArray feeds = new JSONArray(getPrefs(app).getString("feeds", "[]"));
                JSONObject hashes = new JSONObject(getPrefs(app).getString("hashes", "{}"));
                Map<String, CalendarFetcher.FetchResult> sources = new HashMap<>();
                List<String> areas = new ArrayList<>();
                for (int i = 0; i < feeds.length(); i++) {
                    JSONObject feed = feeds.getJSONObject(i);
                    String url = feed.optString("url");
                    CalendarFetcher.FetchResult result = CalendarFetcher.fetch(url);
                    sources.put(url, result);
                    // A feed that fails to fetch keeps its old hash and starts no pass.
                    if (!result.isSuccess()) continue;
                    String hash = CalendarFetcher.contentHash(result.data);
                    if (hash.equals(hashes.optString(url))) continue;
                    hashes.put(url, hash);
                    String area = feed.optString("area");
                    if (!areas.contains(area)) areas.add(area);
                }
                if (areas.isEmpty()) {
                    jobFinished(params, false);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    pass = new BackgroundPlannerWebView(app, areas, sources, executed -> {
                        pass = null;
                        if (executed) recordPass(app, hashes);
                        jobFinished(params, false);
                    });
                    pass.start();
                });
            } catch (JSONException e) {
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    private static void recordPass(Context context, JSONObject hashes) {
        long now = System.currentTimeMillis();
        JSONArray checks = getBackgroundTimes(context);
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, checks.length() - MAX_CHECKS + 1); i < checks.length(); i++) kept.put(checks.opt(i));
        kept.put(now);
        getPrefs(context).edit()
                .putString("hashes", hashes.toString())
                .putLong("last_run", now)
                .putString("checks", kept.toString())
                .commit();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (pass != null) pass.cancel();
        return false;
    }
}
