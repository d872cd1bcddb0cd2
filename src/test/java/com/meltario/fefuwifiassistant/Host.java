/*
 * Drives the app from tests in place of the user and Android. saveLogin fills and clicks the real
 * MainActivity form, and joinWifi fakes a network change through Robolectric shadows and a
 * broadcast. runStartedServices then runs each AuthService start that these queued. finish polls
 * every 10 ms until the service stops itself, so callers can read the notification afterwards.
 * Every helper works on the one Robolectric application returned by app().
 */
package com.meltario.fefuwifiassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The user's, the device's and the system's part, which Robolectric leaves to the test: the screen, Wi-Fi, services. */
class Host
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void saveLogin(String login, String password)
    {
        // setupActivity runs onCreate, so the fields start with the stored values and setText
        // replaces them; the click then goes through MainActivity's own save listener.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.save).performClick();
    }

    /** Puts the Wi-Fi on the network and sends the broadcast that the system sends for it. */
    static void joinWifi(String ssid, boolean connected)
    {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Idling the main looper delivers the broadcast to the registered receivers now, so their
        // effects exist before joinWifi returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service start that the app asked for, as the system would, to its end; returns how many. */
    static int runStartedServices()
    {
        int count = 0;
        // Each pass takes the next queued start, and the loop ends when none is left. Each start
        // gets its own startId from count, so two queued starts are run as 1 and 2 and the method
        // returns 2.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            finish(Robolectric.buildService(AuthService.class, intent).create().startCommand(0, ++count).get());
        return count;
    }

    /** Waits until the service has done its work in the background and stopped itself. */
    static void finish(Service service)
    {
        while (!shadowOf(service).isStoppedBySelf()) LockSupport.parkNanos(10_000_000);
    }

    static Notification notification(int id)
    {
        // Looks up by AuthService.TAG as tag, so only a notification posted with that tag and this
        // id is found; gives null if there is none.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AuthService.TAG, id);
    }
}
