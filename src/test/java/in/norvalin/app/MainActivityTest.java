package in.norvalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsTheBridgeWithBothPlugins() throws Exception {
        assertEquals(R.style.AppTheme_NoActionBar, activity.getPackageManager()
            .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        String js = call("NavService", "readClipboard", "{}");
        assertTrue(js, js.contains("\"success\":true") && js.contains("\"text\":\"\""));
        js = call("PlaceAlarm", "takeOpened", "{}");
        assertTrue(js, js.contains("\"pluginId\":\"PlaceAlarm\"") && js.contains("\"success\":true"));
    }
}
