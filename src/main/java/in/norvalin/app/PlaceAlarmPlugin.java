/*
 * Keeps two one-shot values taken from intents, the id of a tapped alarm and shared or linked way
 * text, until the page collects them with takeOpened. note fills them from the launch intent on
 * load and from every new intent, removing what it read so a recreated activity does not deliver
 * it again; a new intent also tells the page to check at once. sync passes the page's alarm list
 * to PlaceAlarms, and prepare asks for the notification permission.
 */
package in.norvalin.app;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Place alarms: alarms owned by the phone rather than by a browser
 * tab, so one still fires when nothing of the web app is running.
 * The schedule lives in PlaceAlarms; this plugin is the page's way to
 * say what should be set, and to learn what the app was opened with.
 */
@CapacitorPlugin(
    name = "PlaceAlarm",
    permissions = @Permission(
        alias = "notifications",
        strings = { "android.permission.POST_NOTIFICATIONS" }
    )
)
public class PlaceAlarmPlugin extends Plugin {

    // A later intent overwrites a value the page has not yet taken.
    private String opened;
    private String sharedText;

    @Override
    public void load() {
        // The intent that launched the app never reaches handleOnNewIntent, so it is read here.
        note(getActivity().getIntent());
    }

    /** Intents that reach the already running app arrive here, not in load(). */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        note(intent);
        // The app is already running when an intent arrives here: tell the
        // page to check for it now.
        getBridge().eval("window.__norvalinCheckOpened && window.__norvalinCheckOpened()", null);
    }

    private void note(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_SEND.equals(intent.getAction())
            && intent.hasExtra(Intent.EXTRA_TEXT)) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Removing the extra after reading it stops a recreated activity from handing the same
            // text over again.
            intent.removeExtra(Intent.EXTRA_TEXT);
        }
        // A way link opened from outside arrives as a VIEW and is handed to
        // the page the same way as shared text.
        if (Intent.ACTION_VIEW.equals(intent.getAction())
            && intent.getDataString() != null
            && intent.getDataString().startsWith("norvalin://way/")) {
            // A matching link replaces any SEND text from the same intent; clearing the data
            // consumes it.
            sharedText = intent.getDataString();
            intent.setData(null);
        }
        // Intents without the alarm extra leave opened as it was, so an id that has not been read
        // survives.
        if (!intent.hasExtra(PlaceAlarms.EXTRA_OPEN)) return;
        opened = intent.getStringExtra(PlaceAlarms.EXTRA_OPEN);
        // Consume it: a rotation must not open the same way twice.
        intent.removeExtra(PlaceAlarms.EXTRA_OPEN);
    }

    /** The whole schedule, re-sent whenever it changes: the page owns it,
     *  we only keep the current copy persisted and scheduled. */
    @PluginMethod
    public void sync(final PluginCall call) {
        // A missing array defaults to empty, which cancels and clears every stored alarm.
        JSArray alarms = call.getArray("alarms", new JSArray());
        PlaceAlarms.replace(getContext(), alarms);
        call.resolve();
    }

    /** Ask for the notification permission on Android 13+ before an alarm
     *  is set. */
    @PluginMethod
    public void prepare(final PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        call.resolve();
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // Resolved whatever the answer was.
        call.resolve();
    }

    /** What, if anything, the last tapped alarm points at, and any shared
     *  way text — each handed out once, then cleared. */
    @PluginMethod
    public void takeOpened(final PluginCall call) {
        // Values not set go out as null, and both are cleared, so a second call returns nothing.
        JSObject ret = new JSObject();
        ret.put("id", opened);
        ret.put("text", sharedText);
        opened = null;
        sharedText = null;
        call.resolve(ret);
    }
}
