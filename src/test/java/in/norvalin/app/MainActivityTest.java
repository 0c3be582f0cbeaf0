/*
 * Checks MainActivity: it is the launch activity with the no-action-bar theme, both registered
 * plugins answer calls, leaving the app enters picture in picture only after setPip with true, and
 * pause and resume flip NavServicePlugin.appInFront.
 */
package in.norvalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        PackageManager pm = activity.getPackageManager();
        assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage(
            activity.getPackageName()).getComponent().getClassName());
        assertEquals(R.style.AppTheme_NoActionBar,
            pm.getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        // The test clipboard starts empty, so readClipboard answers with an empty text.
        String js = call("NavService", "readClipboard", "{}");
        assertTrue(js, js.contains("\"success\":true") && js.contains("\"text\":\"\""));
        js = call("PlaceAlarm", "takeOpened", "{}");
        assertTrue(js, js.contains("\"pluginId\":\"PlaceAlarm\"") && js.contains("\"success\":true"));
    }

    @Test
    public void leavingTheAppGoesToPictureInPictureOnlyWhenWanted() throws Exception {
        call("NavService", "setPip", "{\"on\":false}");
        // userLeaving runs onUserLeaveHint, which reads the flag that setPip set.
        controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        call("NavService", "setPip", "{\"on\":true}");
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void pauseAndResumeTellTheServiceWhetherTheAppIsInFront() {
        // setup left the activity resumed, so pausing comes first.
        controller.pause();
        assertFalse(NavServicePlugin.appInFront);
        controller.resume();
        assertTrue(NavServicePlugin.appInFront);
    }
}
