/*
 * Calls each NavServicePlugin method through the bridge and checks the Android side: samples
 * written to an AudioTrack, clipboard text, chooser and settings intents, notification and Do Not
 * Disturb status, and a MediaStore insert. Audio is observed through RecordingAudioTrack, which
 * the class-level Config installs for every test here.
 */
package in.norvalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioTrack;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;

@Config(shadows = NavServicePluginTest.RecordingAudioTrack.class)
public class NavServicePluginTest extends AppTest {

    /** Robolectric's track, also keeping the 16-bit samples that it is given. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Static so the test thread can read what the plugins' thread wrote. Each write replaces
         * both, so only the last write is seen.
         */
        static short[] written;
        static AudioTrack track;
        @RealObject AudioTrack realTrack;

        /**
         * Robolectric routes AudioTrack.write of a short array here; returning size reports every
         * sample as written.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format,
                                         boolean blocking) {
            // Copies only the window data[offset, offset + size), so later reuse of the caller's
            // array cannot change the record.
            written = java.util.Arrays.copyOfRange(data, offset, offset + size);
            track = realTrack;
            return size;
        }
    }

    /** How long the cue sounds, in samples, before the silence that pads it. */
    private int soundingSamples(String pattern) throws Exception {
        // Cleared so that a chime writing nothing fails here instead of reading the previous
        // pattern's samples.
        RecordingAudioTrack.written = null;
        assertTrue(call("NavService", "chime", "{\"pattern\":\"" + pattern + "\"}")
            .contains("\"success\":true"));
        // Every pattern fills a buffer of the same length, so the cue's length shows only in where
        // its trailing zeros begin.
        assertEquals(17640, RecordingAudioTrack.written.length);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, RecordingAudioTrack.track.getPlayState());
        // Walks back over the zero samples. With ten samples whose last three are zero, last stops
        // at 6 and the method returns 7.
        int last = RecordingAudioTrack.written.length - 1;
        while (RecordingAudioTrack.written[last] == 0) last--;
        return last + 1;
    }

    @Test
    public void chimeWritesTheCueOfEachPattern() throws Exception {
        // Each length is checked within 200 samples either way, so the three patterns must sound
        // for clearly different lengths, with tick the shortest and right the longest.
        assertEquals(5292, soundingSamples("tick"), 200);
        assertEquals(8820, soundingSamples("left"), 200);
        assertEquals(14994, soundingSamples("right"), 200);
    }

    @Test
    public void readClipboardGivesTheFirstItem() throws Exception {
        activity.getSystemService(ClipboardManager.class)
            .setPrimaryClip(ClipData.newPlainText("way", "norvalin://way/42"));
        // The JSON reply escapes each slash as \/, so the expected text carries backslashes.
        assertTrue(call("NavService", "readClipboard", "{}")
            .contains("\"text\":\"norvalin:\\/\\/way\\/42\""));
    }

    @Test
    public void shareTextOpensTheChooser() throws Exception {
        call("NavService", "shareText", "{\"subject\":\"My way\",\"text\":\"Go north\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("My way", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Go north", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusFollowsTheAppAndItsChannels() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertTrue(call("NavService", "status", "{}").contains("\"enabled\":true"));
        // A nav_alerts_v2 channel set to IMPORTANCE_NONE makes status report disabled while app
        // notifications are still on. The last step shows that turning app-wide notifications off
        // does the same once the channel is gone.
        nm.createNotificationChannel(new NotificationChannel("nav_alerts_v2", "Turn alerts",
            NotificationManager.IMPORTANCE_NONE));
        assertTrue(call("NavService", "status", "{}").contains("\"enabled\":false"));
        nm.deleteNotificationChannel("nav_alerts_v2");
        shadowOf(nm).setNotificationsEnabled(false);
        assertTrue(call("NavService", "status", "{}").contains("\"enabled\":false"));
    }

    @Test
    public void dndStatusReadsTheFilterAndTheAccess() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The shadow's default interruption filter and ungranted policy access give false for both
        // fields.
        assertTrue(call("NavService", "dndStatus", "{}")
            .contains("\"data\":{\"dndOn\":false,\"allowed\":false}"));
        // A priority-only filter counts as Do Not Disturb on; access is reported on its own.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertTrue(call("NavService", "dndStatus", "{}")
            .contains("\"data\":{\"dndOn\":true,\"allowed\":true}"));
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        call("NavService", "openDndSettings", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
        call("NavService", "openSettings", "{}");
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, screen.getAction());
        assertEquals("in.norvalin.app", screen.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openSettingsFallsBackToTheAppDetails() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // app details intent is given a resolver here, so openSettings has to fall back to it and
        // still resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", "in.norvalin.app", null));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(fallback, details);
        assertTrue(call("NavService", "openSettings", "{}").contains("\"success\":true"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getAction());
        assertEquals("package:in.norvalin.app", screen.getDataString());
    }

    @Test
    public void savePhotoWritesAJpegUnderPictures() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The test expects the plugin's insert to yield this uri, with id 1, and to write the file
        // through it.
        resolver.registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), file);
        String js = call("NavService", "savePhoto", "{\"data\":\"/9j/4AAQ\"}");
        assertTrue(js, js.contains("\"success\":true"));
        // The bytes decoded from the base64 data must reach the stream unchanged.
        assertArrayEquals(new byte[] { -1, -40, -1, -32, 0, 16 }, file.toByteArray());
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Easy Nav", entry.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/jpeg", entry.getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    @Test
    public void savePhotoRejectsBadBase64() throws Exception {
        // The asterisk lies outside the base64 alphabet, so decoding fails and the call is
        // rejected with the message "not saved".
        String js = call("NavService", "savePhoto", "{\"data\":\"not*base64\"}");
        assertTrue(js, js.contains("\"success\":false") && js.contains("\"message\":\"not saved\""));
    }
}
