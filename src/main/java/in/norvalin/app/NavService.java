/*
 * The navigation foreground service. NavServicePlugin starts it with the title, text, arrow and
 * exit extras, and it stays in the foreground with one ongoing notification on nav_ongoing that
 * shows the turn arrow, opens the app when tapped and ends navigation from its exit action. While
 * it runs it hands each location fix to the live plugin. Turn alerts go to nav_alerts_v2 while
 * the app is not in front; in front, the page cues the turn itself.
 */
package in.norvalin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

public class NavService extends Service implements LocationListener {

    /** The live service, null when none runs. */
    static NavService instance;

    private static final String ONGOING = "nav_ongoing";
    private static final String ALERTS = "nav_alerts_v2";
    private static final String ACTION_EXIT = "in.norvalin.app.NAV_EXIT";
    private static final int ONGOING_ID = 1;
    private static final int ALERT_ID = 2;

    private String exit = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(ONGOING, "Navigation",
                NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(ALERTS, "Turn alerts",
                NotificationManager.IMPORTANCE_HIGH));
        }
        try {
            getSystemService(LocationManager.class).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            // No location permission: navigation runs on without fixes.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_EXIT.equals(intent.getAction())) {
            if (NavServicePlugin.current != null) NavServicePlugin.current.sendExit();
            stopSelf();
            return START_NOT_STICKY;
        }
        exit = intent.getStringExtra("exit");
        startForeground(ONGOING_ID, ongoing(intent.getStringExtra("title"),
            intent.getStringExtra("text"), intent.getStringExtra("arrow")));
        return START_NOT_STICKY;
    }

    void update(String title, String text, String arrow) {
        getSystemService(NotificationManager.class)
            .notify(ONGOING_ID, ongoing(title, text, arrow));
    }

    void alert(String title, String text, String arrow) {
        if (NavServicePlugin.appInFront) return;
        getSystemService(NotificationManager.class).notify(ALERT_ID,
            builder(ALERTS, title, text, arrow)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build());
    }

    private Notification ongoing(String title, String text, String arrow) {
        PendingIntent end = PendingIntent.getService(this, 0,
            new Intent(this, NavService.class).setAction(ACTION_EXIT),
            PendingIntent.FLAG_IMMUTABLE);
        return builder(ONGOING, title, text, arrow)
            .setOngoing(true)
            .addAction(0, exit, end)
            .build();
    }

    private NotificationCompat.Builder builder(String channel, String title, String text,
                                               String arrow) {
        // ic_turn_<arrow>, or ic_nav for an arrow with no drawable of its own.
        int icon = getResources().getIdentifier("ic_turn_" + arrow, "drawable", getPackageName());
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, channel)
            .setSmallIcon(icon != 0 ? icon : R.drawable.ic_nav)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open);
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (NavServicePlugin.current != null) NavServicePlugin.current.sendLocation(loc);
    }

    @Override
    public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
