/*
 * Keeps the page's alarm list as a JSON string in SharedPreferences, turns each entry into a
 * system alarm, and also receives those alarms when they fire. replace cancels the previous list's
 * alarms, stores the new one and schedules every entry from storage; schedule asks nextTime for
 * the next firing and sets nothing when there is none. When a ring broadcast arrives, onReceive
 * finds the entries by the id in the intent's data URI, posts a notification for each and
 * schedules its next firing; any other broadcast reschedules everything. Each alarm's ring and
 * open PendingIntents differ only in their data URIs.
 */
package in.norvalin.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What alarms are set, and when the next firing of each is.
 *
 * The list is synced down from the page (it owns the alarms) and kept
 * here as well, so an alarm can ring and be rescheduled with no page
 * running.
 *
 * Scheduling is setAlarmClock, the one the OS treats as a real alarm;
 * its info intent opens the app on the alarm's way.
 */
public class PlaceAlarms extends BroadcastReceiver {

    private static final String PREFS = "place_alarms";
    private static final String KEY = "list";
    private static final String ACTION_RING =
        "in.norvalin.app.PLACE_ALARM";

    /** An alarm tapped in the tray opens the way that set it (PlaceAlarm). */
    static final String EXTRA_OPEN = "alarmPlace";

    /**
     * A missing or unparsable stored value reads as an empty list, so callers never see an
     * exception.
     */
    static JSONArray load(Context ctx) {
        try {
            return new JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static void replace(Context ctx, JSONArray alarms) {
        JSONArray old = load(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The old list's alarms are cancelled before it is overwritten, or an id dropped from the
        // new list would keep firing; this works because ringIntent rebuilds an equal
        // PendingIntent from the id alone.
        for (int i = 0; i < old.length(); i++) {
            am.cancel(ringIntent(ctx, old.optJSONObject(i).optString("id")));
        }
        // apply writes to disk later but updates the in-memory preferences at once, so the load
        // inside scheduleAll already sees the new list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, alarms.toString()).apply();
        scheduleAll(ctx);
    }

    static void scheduleAll(Context ctx) {
        JSONArray alarms = load(ctx);
        for (int i = 0; i < alarms.length(); i++) {
            schedule(ctx, alarms.optJSONObject(i));
        }
    }

    private static PendingIntent ringIntent(Context ctx, String id) {
        // The alarm id is in the data URI, so each alarm gets its own
        // PendingIntent and can be cancelled alone.
        Intent i = new Intent(ctx, PlaceAlarms.class).setAction(ACTION_RING)
            .setData(Uri.parse("norvalin://alarm/" + Uri.encode(id)));
        // Every alarm uses request code 0, so only the data URI tells the PendingIntents apart;
        // FLAG_UPDATE_CURRENT reuses and refreshes an existing one.
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent openIntent(Context ctx, String id) {
        // Open the app with the alarm's id attached.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Falls back to MainActivity when the package manager reports no launch intent.
        if (launch == null) launch = new Intent(ctx, MainActivity.class);
        // The data URI keeps each alarm's open intent distinct, as in ringIntent; SINGLE_TOP hands
        // it to an activity already on top as a new intent, where PlaceAlarmPlugin reads
        // EXTRA_OPEN.
        launch.setData(Uri.parse("norvalin://open/" + Uri.encode(id)))
            .putExtra(EXTRA_OPEN, id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, 0, launch,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The next firing of an alarm after "now", or 0 if it has none left:
     *  a one-off "date" (yyyy-mm-dd) or repeating weekdays in "days". */
    static long nextTime(JSONObject a, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        // The first candidate is today at the alarm's hour and minute, both 0 when absent, in the
        // default time zone.
        cal.set(Calendar.HOUR_OF_DAY, a.optInt("hour"));
        cal.set(Calendar.MINUTE, a.optInt("minute"));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String date = a.optString("date", "");
        if (!date.isEmpty() && !date.equals("null")) {
            // JSONObject.optString hands back a JSON null as the string "null".
            String[] p = date.split("-");
            if (p.length != 3) return 0;
            // Calendar months count from 0, so a month part of 06 is set as 5.
            cal.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1,
                Integer.parseInt(p[2]));
            // A one-off whose moment is not after now gives 0, so once it is past it is never
            // scheduled again.
            return cal.getTimeInMillis() > now ? cal.getTimeInMillis() : 0;
        }
        JSONArray days = a.optJSONArray("days");
        if (days == null || days.length() == 0) return 0;
        // Covers today and the next seven days, so a listed weekday whose time has already passed
        // today is found a week later. Example: now is Monday 09:00 and the alarm is 08:00 on day
        // 1; pass 0 fails the time test, passes 1 to 6 match no listed day, and pass 7 returns
        // next Monday 08:00.
        for (int i = 0; i < 8; i++) {
            int dow = cal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday is 0
            for (int j = 0; j < days.length(); j++) {
                if (days.optInt(j) == dow && cal.getTimeInMillis() > now) {
                    return cal.getTimeInMillis();
                }
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return 0;
    }

    private static void schedule(Context ctx, JSONObject a) {
        long at = nextTime(a, System.currentTimeMillis());
        // No firing left: nothing is scheduled for this entry.
        if (at == 0) return;
        String id = a.optString("id");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent ring = ringIntent(ctx, id);
        try {
            // The system shows the info intent (openIntent) for the upcoming alarm; ring is the
            // intent that fires.
            am.setAlarmClock(
                new AlarmManager.AlarmClockInfo(at, openIntent(ctx, id)), ring);
        } catch (SecurityException e) {
            // Exact alarm denied: still ring, just not as an alarm clock.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, ring);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!ACTION_RING.equals(intent.getAction())) {
            // Any other broadcast: put them all back.
            scheduleAll(ctx);
            return;
        }
        // Recovers the id from the data URI that ringIntent built.
        String id = Uri.decode(intent.getData().getLastPathSegment());
        JSONArray alarms = load(ctx);
        // Every entry whose id matches rings and is rescheduled, so duplicate ids ring once each.
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject a = alarms.optJSONObject(i);
            if (!id.equals(a.optString("id"))) continue;
            ring(ctx, a);
            // Schedule its next firing, if it has one.
            schedule(ctx, a);
        }
    }

    private static final String CHANNEL = "place_alarm_ring";

    private static void ring(Context ctx, JSONObject a) {
        // A "quiet" alarm posts to a silent notes channel; the others to the
        // alarm channel with its own sound. A channel's sound is fixed at
        // creation, which is why these are two channels.
        boolean quiet = a.optBoolean("quiet", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chan = quiet ? "easy_nav_notes2" : CHANNEL;
            NotificationChannel ch;
            if (quiet) {
                ch = new NotificationChannel(chan, "Events and notes",
                    NotificationManager.IMPORTANCE_DEFAULT);
                ch.setSound(null, null);
                ch.enableVibration(false);
                // replace the old notes channel; harmless if it is not there
                ctx.getSystemService(NotificationManager.class)
                    .deleteNotificationChannel("easy_nav_notes");
            } else {
                ch = new NotificationChannel(chan, "Place alarms",
                    NotificationManager.IMPORTANCE_HIGH);
                // The ring sound is the raw resource alarm_ring, played with alarm usage.
                ch.setSound(Uri.parse("android.resource://" + ctx.getPackageName()
                    + "/" + R.raw.alarm_ring),
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            }
            if (!quiet) ch.enableVibration(true);
            // Runs on every ring; creating a channel that already exists does not change its sound
            // or importance, so these settings only take effect the first time.
            ctx.getSystemService(NotificationManager.class)
                .createNotificationChannel(ch);
        }
        String id = a.optString("id");
        PendingIntent open = openIntent(ctx, id);
        // A tap on the body and a tap on the single action button fire the same open intent.
        NotificationCompat.Builder b =
            new NotificationCompat.Builder(ctx, quiet ? "easy_nav_notes2" : CHANNEL)
                .setSmallIcon(R.drawable.ic_nav)
                .setContentTitle(a.optString("title"))
                .setContentText(a.optString("text"))
                .setContentIntent(open)
                .addAction(0, a.optString("action"), open)
                .setAutoCancel(true)
                .setPriority(quiet ? NotificationCompat.PRIORITY_DEFAULT
                    : NotificationCompat.PRIORITY_HIGH)
                .setCategory(quiet ? NotificationCompat.CATEGORY_EVENT
                    : NotificationCompat.CATEGORY_ALARM)
                // PUBLIC: the lock screen shows the alarm's text.
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        try {
            // The notification id is the hash of the alarm id, so a later ring of the same alarm
            // replaces its earlier notification instead of adding another.
            NotificationManagerCompat.from(ctx).notify(id.hashCode(), b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS denied: nothing to show.
        }
    }
}
