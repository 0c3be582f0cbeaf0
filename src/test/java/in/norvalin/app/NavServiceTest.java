/*
 * Runs navigation end to end. The page calls start, the user allows notifications, and Robolectric
 * builds the service from the intent the plugin started, so its extras are exactly what the plugin
 * sent. The tests then check the ongoing notification, update, the appInFront gate on alerts,
 * stop, location fixes and the notification's exit action.
 */
package in.norvalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class NavServiceTest extends AppTest {

    /**
     * Set by startNav; it stays null in tests that never call startNav.
     */
    private ServiceController<NavService> service;

    /** The page starts navigation, the user allows notifications, Android runs the service. */
    private Notification startNav() throws Exception {
        String js = call("NavService", "start",
            "{\"title\":\"Main St\",\"text\":\"in 200 m\",\"arrow\":\"left\",\"exit\":\"End\"}");
        // start resolves only once the POST_NOTIFICATIONS prompt is answered, so its reply is read
        // from the answer and not from call.
        js = answerNotificationPrompt(true);
        assertTrue(js, js.contains("\"methodName\":\"start\",\"success\":true"));
        Intent started = shadowOf(activity).getNextStartedService();
        // create runs onCreate, which makes the channels and asks for GPS fixes. startCommand then
        // runs onStartCommand, which puts the service in the foreground.
        service = Robolectric.buildService(NavService.class, started).create().startCommand(0, 1);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void startShowsTheOngoingNotification() throws Exception {
        Notification n = startNav();
        assertEquals("nav_ongoing", n.getChannelId());
        assertEquals("Main St", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("in 200 m", n.extras.getString(Notification.EXTRA_TEXT));
        // The arrow "left" finds the drawable ic_turn_left through the ic_turn_ prefix.
        assertEquals(R.drawable.ic_turn_left, n.getSmallIcon().getResId());
        assertEquals("End", n.actions[0].title);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent)
            .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void updateChangesTheNotification() throws Exception {
        startNav();
        // "unknown" has no ic_turn_ drawable, so the icon falls back to ic_nav. Id 1 is the
        // ongoing notification, and its exit action keeps the "End" label stored at start.
        call("NavService", "update", "{\"title\":\"High St\",\"text\":\"now\",\"arrow\":\"unknown\"}");
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals("High St", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_nav, n.getSmallIcon().getResId());
        assertEquals("End", n.actions[0].title);
    }

    @Test
    public void alertPopsUpOnlyWhenTheAppIsNotInFront() throws Exception {
        startNav();
        // setup left the app resumed, so alert returns before posting and id 2 stays empty; after
        // the pause it posts.
        call("NavService", "alert", "{\"title\":\"Turn\",\"text\":\"now\",\"arrow\":\"right\"}");
        assertNull(shadowOf(notifications()).getNotification(2));
        controller.pause();
        call("NavService", "alert", "{\"title\":\"Turn\",\"text\":\"now\",\"arrow\":\"right\"}");
        Notification n = shadowOf(notifications()).getNotification(2);
        assertEquals("nav_alerts_v2", n.getChannelId());
        assertEquals(R.drawable.ic_turn_right, n.getSmallIcon().getResId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            notifications().getNotificationChannel("nav_alerts_v2").getImportance());
    }

    @Test
    public void updateAndAlertWithNoServiceResolve() throws Exception {
        // No service was started here, yet both calls still resolve with success.
        assertTrue(call("NavService", "update", "{}").contains("\"success\":true"));
        assertTrue(call("NavService", "alert", "{}").contains("\"success\":true"));
    }

    @Test
    public void stopEndsTheService() throws Exception {
        startNav();
        call("NavService", "stop", "{}");
        assertEquals(NavService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // In Robolectric, stop only records the stop request. destroy therefore runs onDestroy, to
        // show that it clears instance and takes the notification down.
        service.destroy();
        assertNull(NavService.instance);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }

    @Test
    public void fixesReachThePage() throws Exception {
        // Granted before start because onCreate asks for updates only once. Without the grant the
        // SecurityException is swallowed and no fix would arrive.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startNav();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(8);
        fix.setSpeed(3);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The fix reaches the page through sendLocation and the bridge, so the script is read
        // after both threads settle.
        String js = lastJs();
        assertTrue(js, js.startsWith("window.__norvalinFix && window.__norvalinFix({"));
        assertTrue(js, js.contains("\"lat\":51.5") && js.contains("\"lng\":-0.12")
            && js.contains("\"accuracy\":8") && js.contains("\"speed\":3"));
        // This fix has no bearing, and the script carries no heading key.
        assertFalse(js, js.contains("heading"));
    }

    @Test
    public void exitFromTheNotificationReachesThePage() throws Exception {
        Notification n = startNav();
        // The exit action's PendingIntent targets NavService with the exit action. Starting the
        // service with its saved intent therefore follows a tap: the page is told to exit and the
        // service stops itself.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("window.__norvalinExit && window.__norvalinExit()", lastJs());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
