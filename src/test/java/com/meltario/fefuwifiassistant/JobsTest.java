package com.meltario.fefuwifiassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    SharedPreferences settings = Host.app().getSharedPreferences(AuthService.PREFS_LOGIN, Context.MODE_PRIVATE);

    MainActivity saveLogin(String login, String password)
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.save).performClick();
        return activity;
    }

    @Test
    public void saveStoresLoginClearsWrongDataAndStartsLogin() throws Exception
    {
        settings.edit().putString("username", "old").putBoolean("wrongdata", true).apply();
        assertEquals("old", ((EditText) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.login)).getText().toString());

        saveLogin("student", "secret");
        assertEquals("student", settings.getString("username", null));
        assertEquals("secret", settings.getString("password", null));
        assertFalse(settings.getBoolean("wrongdata", true));
        assertEquals(AuthService.class.getName(), Host.nextStarted());
    }

    @Test
    public void joiningCampusWifiStartsLoginAndOtherNetworksDoNot()
    {
        Host.joinWifi("DVFU-HOTEL", true);
        assertEquals(AuthService.class.getName(), Host.nextStarted());
        Host.joinWifi("Other", true);
        Host.joinWifi("DVFU-HOTEL", false);
        assertNull(Host.nextStarted());
    }

    @Test
    public void tryAgainStartsLoginOnlyWithWifiEnabled()
    {
        Host.joinWifi("DVFU-HOTEL", false);
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Host.app().sendBroadcast(new Intent("PACKAGE_NAME.android.action.broadcast"));
        assertNull(Host.nextStarted());

        wifi.setWifiEnabled(true);
        Host.app().sendBroadcast(new Intent("PACKAGE_NAME.android.action.broadcast"));
        Host.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AuthService.class.getName(), Host.nextStarted());
        assertEquals(AuthService.class.getName(), Host.nextStarted());
    }

    @Test
    public void emptyPasswordShowsWrongDataThatOpensTheLoginScreen() throws Exception
    {
        saveLogin("student", "");
        Host.runStartedServices();
        Notification notification = Host.notification(AuthService.NOTIFICATION_ID);
        assertEquals(Host.app().getString(R.string.wrongdata_title), shadowOf(notification).getContentTitle());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
