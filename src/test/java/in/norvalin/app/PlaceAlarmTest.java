package in.norvalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class PlaceAlarmTest extends AppTest {

    /**
     * WORK repeats on all seven day indexes at 8:30 with an action label. TRIP is a single future
     * date at 7, with no minute and with quiet set.
     */
    private static final String WORK = "{\"id\":\"work\",\"title\":\"Work\",\"action\":\"Go\","
        + "\"hour\":8,\"minute\":30,\"days\":[0,1,2,3,4,5,6]}";
    private static final String TRIP = "{\"id\":\"trip\",\"title\":\"Trip\",\"quiet\":true,"
        + "\"date\":\"2099-01-02\",\"hour\":7}";

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * month is 1-based here and shifted to Calendar's 0-based field. clear zeroes the seconds and
     * milliseconds, so results compare exactly with nextTime.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void syncStoresAndSchedulesAndCancelsDroppedAlarms() throws Exception {
        call("PlaceAlarm", "sync", "{\"alarms\":[" + WORK + "," + TRIP + "]}");
        assertEquals(2, PlaceAlarms.load(activity).length());
        assertEquals(2, scheduled().size());
        for (ScheduledAlarm alarm : scheduled()) {
            // The alarm's id is the last path segment of the data uri in the PendingIntent's
            // intent.
            String id = shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment();
            JSONObject a = new JSONObject(id.equals("work") ? WORK : TRIP);
            // Each entry carries alarm-clock info, so it was set as an alarm clock, firing at
            // nextTime from now.
            assertEquals(PlaceAlarms.nextTime(a, System.currentTimeMillis()),
                alarm.getAlarmClockInfo().getTriggerTime());
        }
        // Syncing a list without WORK cancels its alarm and leaves only TRIP's.
        call("PlaceAlarm", "sync", "{\"alarms\":[" + TRIP + "]}");
        assertEquals(1, scheduled().size());
        assertEquals("norvalin://alarm/trip",
            shadowOf(scheduled().get(0).operation).getSavedIntent().getDataString());
    }

    @Test
    public void nextTimeRules() throws Exception {
        // A Monday at 9:00; the day rules below show that index 1 is Monday.
        long mondayNine = at(2026, 6, 15, 9, 0);
        assertEquals(at(2026, 7, 1, 6, 45), PlaceAlarms.nextTime(
            new JSONObject("{\"date\":\"2026-07-01\",\"hour\":6,\"minute\":45}"), mondayNine));
        // The date is today, but 8:00 has already passed, so nextTime gives 0 and there is nothing
        // to schedule.
        assertEquals(0, PlaceAlarms.nextTime(
            new JSONObject("{\"date\":\"2026-06-15\",\"hour\":8}"), mondayNine));
        // Monday is in the days list and 10:00 is still ahead, so the alarm fires the same day; an
        // absent minute counts as 0.
        assertEquals(at(2026, 6, 15, 10, 0), PlaceAlarms.nextTime(
            new JSONObject("{\"days\":[1,3],\"hour\":10}"), mondayNine));
        // Monday's 8:00 has passed, so the next Monday, seven days on, is chosen.
        assertEquals(at(2026, 6, 22, 8, 0), PlaceAlarms.nextTime(
            new JSONObject("{\"days\":[1],\"hour\":8}"), mondayNine));
        assertEquals(0, PlaceAlarms.nextTime(new JSONObject("{\"hour\":8,\"days\":[]}"), mondayNine));
    }

    @Test
    public void prepareAsksForNotificationsAndResolvesWhateverTheAnswer() throws Exception {
        // Notifications are denied, yet prepare still resolves with success.
        call("PlaceAlarm", "prepare", "{}");
        String js = answerNotificationPrompt(false);
        assertTrue(js, js.contains("\"methodName\":\"prepare\",\"success\":true"));
    }

    @Test
    public void takeOpenedHandsOutEachValueOnce() throws Exception {
        controller.newIntent(new Intent(activity, MainActivity.class)
            .putExtra(PlaceAlarms.EXTRA_OPEN, "work"));
        // A new intent carrying EXTRA_OPEN makes the activity prompt the page with this script
        // instead of handing the value over.
        assertEquals("window.__norvalinCheckOpened && window.__norvalinCheckOpened()", lastJs());
        // The shared text joins the pending id instead of replacing it, so one take returns both.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Meet at the bridge"));
        String js = call("PlaceAlarm", "takeOpened", "{}");
        assertTrue(js, js.contains("\"data\":{\"id\":\"work\",\"text\":\"Meet at the bridge\"}"));
        // The previous take cleared the id; the view intent's uri becomes the text.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("norvalin://way/42")));
        js = call("PlaceAlarm", "takeOpened", "{}");
        assertTrue(js, js.contains("\"data\":{\"text\":\"norvalin:\\/\\/way\\/42\"}"));
        js = call("PlaceAlarm", "takeOpened", "{}");
        assertTrue(js, js.contains("\"data\":{}"));
    }

    @Test
    public void ringPostsTheNotificationAndSchedulesTheNextFiring() throws Exception {
        call("PlaceAlarm", "sync", "{\"alarms\":[" + WORK + "," + TRIP + "]}");
        // fireAlarm sends each PendingIntent, and idling the main looper lets the receiver run.
        for (ScheduledAlarm alarm : scheduled()) {
            shadowOf(activity.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification work = shadowOf(nm).getNotification("work".hashCode());
        assertEquals("place_alarm_ring", work.getChannelId());
        assertEquals("Work", work.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Go", work.actions[0].title);
        // Ringing alarms use place_alarm_ring, whose sound is the app's raw alarm_ring resource.
        // The quiet TRIP posts on easy_nav_notes2, which has no sound.
        assertEquals(Uri.parse("android.resource://in.norvalin.app/" + R.raw.alarm_ring),
            nm.getNotificationChannel("place_alarm_ring").getSound());
        Intent open = shadowOf(work.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification reopens MainActivity with the alarm id in EXTRA_OPEN, which
        // takeOpened later hands out.
        assertEquals("work", open.getStringExtra(PlaceAlarms.EXTRA_OPEN));
        Notification trip = shadowOf(nm).getNotification("trip".hashCode());
        assertEquals("easy_nav_notes2", trip.getChannelId());
        assertNull(nm.getNotificationChannel("easy_nav_notes2").getSound());
        // Firing took each alarm off the schedule: the receiver put them back.
        assertEquals(2, scheduled().size());
    }

    @Test
    public void bootSchedulesEveryStoredAlarmAgain() throws Exception {
        call("PlaceAlarm", "sync", "{\"alarms\":[" + WORK + "," + TRIP + "]}");
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        // Cancelling every alarm empties the schedule as a reboot would, so the boot broadcast
        // must rebuild both from what sync stored.
        for (ScheduledAlarm alarm : scheduled()) am.cancel(alarm.operation);
        assertTrue(scheduled().isEmpty());
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, scheduled().size());
    }
}
