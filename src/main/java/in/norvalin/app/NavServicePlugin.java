/*
 * Lets the web page drive the navigation foreground service and lets the service call back into
 * the page. The static fields are the state shared with the service: load publishes this instance
 * in current, and the resume and pause callbacks keep appInFront in step with the activity.
 * Starting goes through a notification-permission prompt on Android 13 and later, then begin,
 * whatever the user answers. update and alert only forward to a live service instance. Cues are
 * synthesized once per sound and pattern key, cached in a static map and played on a new
 * AudioTrack each time, and the remaining methods are independent one-shot helpers.
 */
package in.norvalin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The bridge to the navigation foreground service.
 *
 *   - start/update/stop the service (with a persistent notification in
 *     the status bar)
 *   - pass the location fixes the service collects onward to the web
 *     side, as JSON
 *   - play the short cues, generated here in code
 *   - a few small phone helpers: clipboard, share menu, settings screens,
 *     picture in picture and saving photos
 */
@CapacitorPlugin(
    name = "NavService",
    permissions = @Permission(
        alias = "notifications",
        strings = { "android.permission.POST_NOTIFICATIONS" }
    )
)
public class NavServicePlugin extends Plugin {

    /** The live bridge, so the service can hand fixes to the web side. */
    static NavServicePlugin current;
    // Written by the resume and pause callbacks below and volatile so a read on another thread
    // sees the latest value; it is true until the first pause.
    static volatile boolean appInFront = true;

    @Override
    public void load() { current = this; }

    @Override
    protected void handleOnResume() { appInFront = true; }

    @Override
    protected void handleOnPause() { appInFront = false; }

    // On API 33 and later, POST_NOTIFICATIONS is a runtime permission, so the call is held until
    // the user answers the dialog and then continues in afterPermission.
    @PluginMethod
    public void start(final PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            // Ask for notifications first; the service starts whatever the answer.
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        begin(call);
    }

    private void begin(PluginCall call) {
        // Each extra falls back to an empty string, so the service always receives all four keys
        // even when the page sends fewer.
        Intent i = new Intent(getContext(), NavService.class)
            .putExtra("title", call.getString("title", ""))
            .putExtra("text", call.getString("text", ""))
            .putExtra("arrow", call.getString("arrow", ""))
            .putExtra("exit", call.getString("exit", ""));
        // If the system will not let the foreground service start, reject
        // so the page can handle it.
        try {
            // The call resolves once the start request has been accepted, not once the service is
            // running.
            ContextCompat.startForegroundService(getContext(), i);
            call.resolve();
        } catch (Exception e) {
            // Starting a foreground service can throw, for example when the app is not allowed to
            // start one at that moment; the exception goes to the page as the rejection's cause.
            call.reject("could not start navigation in the background", e);
        }
    }

    @PluginMethod
    public void update(final PluginCall call) {
        // With no running service there is nothing to update, but the call still resolves, so the
        // page needs no separate check.
        if (NavService.instance != null) {
            NavService.instance.update(
                call.getString("title", ""),
                call.getString("text", ""),
                call.getString("arrow", ""));
        }
        call.resolve();
    }

    /** A turn within reach: hand it to the service as an alert. */
    @PluginMethod
    public void alert(final PluginCall call) {
        // Same guard as update: with no service alive the alert is dropped and the call still
        // resolves.
        if (NavService.instance != null) {
            NavService.instance.alert(
                call.getString("title", ""),
                call.getString("text", ""),
                call.getString("arrow", ""));
        }
        call.resolve();
    }

    // --- cues ---

    /** Synthesize one cue as signed 16-bit mono PCM: a percussive tick,
     *  a soft falling tone ("left") or a rising bell ("right"). */
    private static short[] makeSound(String sound, String pattern) {
        int sr = 44100;
        double dur, f0, f1;
        String kind;
        // The pattern picks the voice: left is a soft falling tone from 950 Hz, right a bell
        // rising from 2400 Hz, and anything else, including an empty pattern, is the fixed-pitch
        // tick.
        if (pattern.equals("left")) { kind = "soft"; dur = 0.20; f0 = 950; f1 = 680; }
        else if (pattern.equals("right")) { kind = "bell"; dur = 0.34; f0 = 2400; f1 = 3800; }
        else { kind = "tok"; dur = 0.12; f0 = 1150; f1 = 1150; }
        // Every cue gets the same 0.4 s buffer, 17640 samples at 44100 Hz, so samples past dur
        // stay at zero and pad the clip with silence.
        int n = (int) (sr * 0.4);
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double) sr;
            double v = 0;
            if (t < dur) {
                // The sweep uses t / (2 * dur), so it only gets half way to f1 by the end: the
                // left tone ends near 950 + (680 - 950) * 0.5 = 815 Hz, the bell near 3100 Hz.
                double f = f0 + (f1 - f0) * (t / (dur * 2));
                // Equals 1 until the last 20 ms of the cue, then falls linearly to 0 at dur, so
                // the sound ends without an abrupt step.
                double fade = Math.min(1, (dur - t) / 0.02);
                double s, e;
                if (kind.equals("tok")) {
                    s = Math.sin(2 * Math.PI * f * t) * 0.7 + Math.sin(2 * Math.PI * f * 2.76 * t) * 0.3;
                    // A 2 ms linear attack, then exponential decay with a 35 ms time constant,
                    // times the end fade.
                    e = Math.min(1, t / 0.002) * Math.exp(-t / 0.035) * fade;
                    // tanh soft-clips the boosted signal, and dividing by tanh(2.5) rescales it so
                    // that s * e = 1 maps back to exactly 1.
                    v = Math.tanh(s * 2.5 * e) / Math.tanh(2.5);
                } else if (kind.equals("soft")) {
                    // No saturation on this voice: a 0.9 fundamental with a 12 ms attack plus a
                    // 0.1 octave, which peaks at 1.0 before the clamp.
                    v = Math.sin(2 * Math.PI * f * t) * (Math.min(1, t / 0.012) * 0.9 * fade)
                        + Math.sin(2 * Math.PI * f * 2 * t) * 0.1 * fade;
                } else {
                    double s2 = Math.sin(2 * Math.PI * f * t) * 0.6
                        + Math.sin(2 * Math.PI * f * 2.01 * t) * 0.28
                        + Math.sin(2 * Math.PI * f * 3.02 * t) * 0.12;
                    e = Math.min(1, t / 0.003) * Math.exp(-t / 0.10) * fade;
                    v = Math.tanh(s2 * 2.5 * e) / Math.tanh(2.5);
                }
            }
            // The clamp to [-1, 1] comes before scaling, so the cast to short cannot wrap around;
            // 1.0 becomes 32767.
            out[i] = (short) (Math.max(-1, Math.min(1, v)) * 32767);
        }
        return out;
    }

    // Keyed by "sound|pattern", e.g. "chime|left"; each array is built once and shared by every
    // later play, so it must not be changed after it is cached.
    private static final Map<String, short[]> sounds = new HashMap<>();

    /** Play a cue. Synthesized on first use and cached. */
    @PluginMethod
    public void chime(final PluginCall call) {
        try {
            String sound = call.getString("sound", "chime");
            String pattern = call.getString("pattern", "");
            String key = sound + "|" + pattern;
            short[] pcm = sounds.get(key);
            if (pcm == null) {
                pcm = makeSound(sound, pattern);
                sounds.put(key, pcm);
            }
            // A static-mode track takes the whole clip up front; its size is in bytes, two per
            // 16-bit sample, so 17640 samples need 35280 bytes.
            AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(pcm.length * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
            track.write(pcm, 0, pcm.length);
            // When the page sends no volume, the track plays at 0.6 of full gain.
            track.setVolume(call.getDouble("volume", 0.6).floatValue());
            track.play();
            // Each play builds its own track and releases it 900 ms later, after the 400 ms clip
            // has finished; without this every cue would keep an audio track open.
            new Handler(Looper.getMainLooper())
                .postDelayed(track::release, 900);
        } catch (RuntimeException ignored) {
            // No output device / audio focus: a cue is not worth crashing for.
        }
        call.resolve();
    }

    // --- clipboard ---

    /** Read the first item of the clipboard as text ("" when there is none). */
    @PluginMethod
    public void readClipboard(final PluginCall call) {
        JSObject ret = new JSObject();
        ClipboardManager cm = getContext().getSystemService(ClipboardManager.class);
        CharSequence text = null;
        ClipData clip = cm != null ? cm.getPrimaryClip() : null;
        if (clip != null && clip.getItemCount() > 0) {
            text = clip.getItemAt(0).coerceToText(getContext());
        }
        // No clipboard service, no clip and a null text all end up as an empty string, so the page
        // always gets a string back.
        ret.put("text", text == null ? "" : text.toString());
        call.resolve(ret);
    }

    /** Hand text to Android's share menu. */
    @PluginMethod
    public void shareText(final PluginCall call) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, call.getString("subject", ""))
            .putExtra(Intent.EXTRA_TEXT, call.getString("text", ""));
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when getContext() is not an
            // activity context; the chooser title reuses the subject.
            getContext().startActivity(
                Intent.createChooser(send, call.getString("subject", ""))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (Exception e) {
            call.reject("could not open the share menu", e);
        }
    }

    /** Whether the system is letting this app's notifications be seen. */
    @PluginMethod
    public void status(final PluginCall call) {
        /* areNotificationsEnabled() answers at app level only. A channel muted
           on its own (importance NONE) also means nothing will be heard, so
           check the channels too; channels that do not exist yet defer to the
           app-level answer alone. */
        boolean enabled =
            NotificationManagerCompat.from(getContext())
                .areNotificationsEnabled();
        // Channels exist only from API 26, and they are only checked when the app-level answer was
        // yes, since they can only turn it to false.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getContext()
                .getSystemService(NotificationManager.class);
            // Either of these two channels being muted makes the whole answer false.
            for (String id : new String[] { "nav_ongoing", "nav_alerts_v2" }) {
                NotificationChannel ch = nm.getNotificationChannel(id);
                if (ch != null && ch.getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                    enabled = false;
                }
            }
        }
        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

    /** Whether Do Not Disturb is on, and whether this app has been granted
     *  notification policy access. */
    @PluginMethod
    public void dndStatus(final PluginCall call) {
        JSObject ret = new JSObject();
        NotificationManager nm = getContext()
            .getSystemService(NotificationManager.class);
        // The filters ALL, PRIORITY, NONE and ALARMS are 1 to 4, so anything above ALL means some
        // Do Not Disturb mode is on; UNKNOWN (0) reads as off.
        ret.put("dndOn", nm.getCurrentInterruptionFilter()
            > NotificationManager.INTERRUPTION_FILTER_ALL);
        ret.put("allowed", nm.isNotificationPolicyAccessGranted());
        call.resolve(ret);
    }

    /** Open the settings screen for notification policy (Do Not Disturb)
     *  access. Resolves at once. */
    @PluginMethod
    public void openDndSettings(final PluginCall call) {
        try {
            getContext().startActivity(
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
            // a device with no such screen
        }
        // Resolves whether or not a screen opened, so the result says nothing about whether it
        // appeared.
        call.resolve();
    }

    /** Open this app's notification settings. */
    @PluginMethod
    public void openSettings(final PluginCall call) {
        // If no activity handles this action, startActivity throws and the catch opens the app
        // details page instead.
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            // No such screen on this device: open the app's details page.
            getContext().startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    /** Whether leaving the app should go to picture in picture. */
    @PluginMethod
    public void setPip(final PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null value into false without unboxing null.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // The call resolves straight away, possibly before this runs on the UI thread, and nothing
        // changes when the host activity is not MainActivity.
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setPipWanted(on);
            }
        });
        call.resolve();
    }

    /** Save a JPEG into Pictures/Easy Nav, visible in the phone's own
     *  gallery and kept after the app is uninstalled. Uses MediaStore
     *  insert, so no storage permission is requested or needed. */
    @PluginMethod
    public void savePhoto(final PluginCall call) {
        // RELATIVE_PATH and permission-free MediaStore inserts start with API 29, so older systems
        // are rejected at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("needs Android 10"); return; }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection.
            byte[] data = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME,
                "NorvaLin_" + System.currentTimeMillis() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/Easy Nav");
            ContentResolver cr = getContext().getContentResolver();
            // The gallery entry is created first and the bytes are then streamed into it; a null
            // uri means the provider refused the insert.
            Uri uri = cr.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new Exception("no place to save");
            // A failed write removes the empty entry again before the call is rejected.
            try (OutputStream out = cr.openOutputStream(uri)) {
                out.write(data);
            } catch (Exception e) { cr.delete(uri, null, null); throw e; }
            call.resolve();
        } catch (Exception e) { call.reject("not saved"); }
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        getContext().stopService(new Intent(getContext(), NavService.class));
        call.resolve();
    }

    /** Called by the service for every fix it collects. */
    void sendLocation(Location loc) {
        JSObject data = new JSObject();
        data.put("lat", loc.getLatitude());
        data.put("lng", loc.getLongitude());
        // Each optional field is null when the fix lacks it, so the page can tell a missing value
        // from a real 0.
        data.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : null);
        data.put("speed", loc.hasSpeed() ? loc.getSpeed() : null);
        data.put("heading", loc.hasBearing() ? loc.getBearing() : null);
        // Because of the guard in the script, a page that has not defined __norvalinFix ignores the
        // fix; the JSON text is placed inline as the argument.
        getBridge().eval("window.__norvalinFix && window.__norvalinFix(" + data.toString() + ")", null);
    }

    /** Called by the service to end navigation on the web side. */
    void sendExit() {
        getBridge().eval("window.__norvalinExit && window.__norvalinExit()", null);
    }
}
