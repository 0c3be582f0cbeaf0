/*
 * The app's one activity: Capacitor's bridge with the app's two plugins registered before the
 * bridge is built. NavServicePlugin.setPip says whether leaving the app should shrink it to
 * picture in picture, which onUserLeaveHint then does on API 26 and later.
 */
package in.norvalin.app;

import android.app.PictureInPictureParams;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private boolean pipWanted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NavServicePlugin.class);
        registerPlugin(PlaceAlarmPlugin.class);
        super.onCreate(savedInstanceState);
    }

    void setPipWanted(boolean on) { pipWanted = on; }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pipWanted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }
}
