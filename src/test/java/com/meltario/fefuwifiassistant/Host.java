package com.meltario.fefuwifiassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device's and the system's part, which Robolectric records but does not do: Wi-Fi and started services. */
class Host
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The class of the next service that the app asked to start, or null. */
    static String nextStarted()
    {
        Intent intent = shadowOf(app()).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Puts the phone's Wi-Fi on the given network and sends the broadcast that the system sends on joining it. */
    static void joinWifi(String ssid, boolean connected)
    {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, 1, 0, true, state);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Starts each service that the app asked for, as the system would; returns how many. */
    @SuppressWarnings("unchecked")
    static int runStartedServices() throws ClassNotFoundException
    {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
        {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, ++count);
        }
        return count;
    }

    static Notification notification(int id)
    {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AuthService.TAG, id);
    }
}
