/*
 * Listens for Wi-Fi broadcasts and starts AuthService whenever the device is on the network named
 * by ssidRTC. Network state changes start it only once connected; any other broadcast starts it if
 * Wi-Fi is enabled and the current SSID matches. Each start triggers a fresh login attempt.
 */
package com.meltario.fefuwifiassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver
{
    /**
     * Must equal the name AuthService.checkRedirect expects, or every probe there fails.
     */
    static final String ssidRTC = "DVFU-HOTEL";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            final NetworkInfo networkInfo = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
            // The extra may be missing, so null skips the start just like a disconnected state.
            if (networkInfo != null && networkInfo.isConnected())
            {
                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                String myssid = wifiInfo.getSSID();

                // getSSID returns the name in double quotes, so the constant is quoted before
                // comparing.
                if (myssid.equals("\"" + ssidRTC + "\"")) //connected
                {
                    Intent i = new Intent(context, AuthService.class);
                    context.startService(i);
                }

            }
        }
        else
        {
            // Every other action, such as a Wi-Fi state change, reads the current state directly
            // rather than from the intent's extras.
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifi_state = wifiManager.getWifiState();
            if (wifi_state == WifiManager.WIFI_STATE_ENABLED) //wi-fi enabled
            {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                String myssid = wifiInfo.getSSID();

                if (myssid.equals("\"" + ssidRTC + "\""))
                {
                    Intent i = new Intent(context, AuthService.class);
                    context.startService(i);
                }
            }
        }
    }

}
