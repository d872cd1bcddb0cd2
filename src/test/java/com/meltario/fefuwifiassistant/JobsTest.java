/*
 * Tests the login flow end to end under Robolectric against a local PortalStub. Before each test
 * the portal starts on a free loopback port, and its address is stored under the portal
 * preference. The test drives the app through Host and then checks the preferences and the
 * notification AuthService.NOTIFICATION_ID. The login helper stores credentials, joins DVFU-HOTEL,
 * requires exactly one service start and returns the shown title. Notification lifetimes are
 * checked by advancing the main looper's clock with waitSeconds.
 */
package com.meltario.fefuwifiassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    SharedPreferences settings = Host.app().getSharedPreferences(AuthService.PREFS_LOGIN, Context.MODE_PRIVATE);
    PortalStub portal;

    @Before
    public void startPortal() throws Exception
    {
        // Port 0 lets the OS pick a free port. The prefixes make barred a refused login and
        // dropped one whose posts go unanswered.
        portal = new PortalStub(0, "student:secret", "!barred:secret", "?dropped:secret");
        // run() blocks in accept, so it needs its own thread. The constructor has already bound
        // the socket, so port() is valid at once.
        new Thread(portal).start();
        settings.edit().putString("portal", "127.0.0.1:" + portal.port()).apply();
    }

    @After
    public void stopPortal() throws Exception
    {
        portal.close();
    }

    boolean started()
    {
        // Idling first lets pending broadcasts reach receivers before the started-service queue is
        // read. The intent is consumed, so a later call sees only newer starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        return intent != null && intent.getComponent().getClassName().equals(AuthService.class.getName());
    }

    /** Stores the login, joins DVFU-HOTEL and runs the login that this starts; returns the notification's title. */
    String login(String login, String password)
    {
        settings.edit().putString("username", login).putString("password", password).apply();
        Host.joinWifi("DVFU-HOTEL", true);
        assertEquals(1, Host.runStartedServices());
        return shown();
    }

    String shown()
    {
        Notification notification = Host.notification(AuthService.NOTIFICATION_ID);
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    void waitSeconds(int seconds)
    {
        // idleFor advances the main looper's clock and runs what falls due, so delayed
        // cancellations fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void saveStoresLoginClearsWrongDataAndStartsLogin()
    {
        settings.edit().putString("username", "old").putBoolean("wrongdata", true).apply();
        assertEquals("old", ((EditText) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.login)).getText().toString());
        Host.saveLogin("student", "secret");
        assertEquals("student", settings.getString("username", null));
        assertEquals("secret", settings.getString("password", null));
        assertFalse(settings.getBoolean("wrongdata", true));
        assertTrue(started());
    }

    @Test
    public void joiningCampusWifiStartsLoginAndOtherNetworksDoNot()
    {
        Host.joinWifi("DVFU-HOTEL", true);
        assertTrue(started());
        Host.joinWifi("Other", true);
        Host.joinWifi("DVFU-HOTEL", false);
        // The first started() consumed the DVFU-HOTEL start, so false here means neither another
        // SSID nor a disconnected state started the service.
        assertFalse(started());
    }

    @Test
    public void wifiEnabledOnCampusStartsLogin()
    {
        Host.joinWifi("DVFU-HOTEL", false);
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Host.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Wi-Fi is left disconnected on DVFU-HOTEL; the state broadcast must start login only once
        // Wi-Fi is enabled.
        assertFalse(started());
        wifi.setWifiEnabled(true);
        Host.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertTrue(started());
    }

    @Test
    public void emptyPasswordShowsWrongDataThatOpensTheLoginScreen()
    {
        Host.saveLogin("student", "");
        Host.runStartedServices();
        assertEquals(Host.app().getString(R.string.wrongdata_title), shown());
        Intent opens = shadowOf(Host.notification(AuthService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void loginThroughPortalShowsSuccessForEightSeconds()
    {
        assertEquals(Host.app().getString(R.string.auth_success_title), login("student", "secret"));
        assertTrue(settings.getBoolean("lastSuccess", false));
        assertEquals(1, settings.getInt("ratecount", 0));
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier() instanceof NullHostNameVerifier);
        // The notice still shows at 7 s and is gone at 8 s, which pins its lifetime between 7 and
        // 8 seconds.
        waitSeconds(7);
        assertEquals(Host.app().getString(R.string.auth_success_title), shown());
        waitSeconds(1);
        assertNull(shown());
    }

    @Test
    public void refusedLoginSetsWrongDataAndOtherErrorsSaySomethingWrong()
    {
        // barred gets statusCode=4 from the portal, which must not set wrongdata. Only the wrong
        // password, answered with statusCode=5, sets it.
        assertEquals(Host.app().getString(R.string.somethingwrong_title), login("barred", "secret"));
        assertFalse(settings.getBoolean("wrongdata", false));
        assertEquals(Host.app().getString(R.string.wrongdata_title), login("student", "wrong"));
        assertTrue(settings.getBoolean("wrongdata", false));
    }

    @Test
    public void alreadyOnlineShowsSuccessOnceThenAlready()
    {
        login("student", "secret");
        // A second login while already logged in still shows success but turns lastSuccess false.
        // Once that notice expires, a third login shows already_title for under five seconds, and
        // ratecount stays at 1.
        assertEquals(Host.app().getString(R.string.auth_success_title), login("student", "secret"));
        assertFalse(settings.getBoolean("lastSuccess", true));
        waitSeconds(8);
        assertEquals(Host.app().getString(R.string.already_title), login("student", "secret"));
        waitSeconds(5);
        assertNull(shown());
        assertEquals(1, settings.getInt("ratecount", 0));
    }

    @Test
    public void slowPortalLeavesTheMainThreadFree() throws Exception
    {
        portal.close();
        portal = new PortalStub(0, "student:secret");
        settings.edit().putString("portal", "127.0.0.1:" + portal.port()).putString("username", "student").putString("password", "secret").apply();
        Host.joinWifi("DVFU-HOTEL", true);
        // Built by hand so startCommand can be timed alone. The portal is bound but not yet
        // accepting, so the service's connection waits in the backlog.
        ServiceController<AuthService> service = Robolectric.buildService(AuthService.class, shadowOf(Host.app()).getNextStartedService()).create();
        long start = System.nanoTime();
        service.startCommand(0, 1);
        // startCommand must return within one second while the portal cannot answer, so the
        // service must not block in it waiting for the network.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        new Thread(portal).start();
        Host.finish(service.get());
        assertEquals(Host.app().getString(R.string.auth_success_title), shown());
    }

    @Test
    public void unreachablePortalOffersTryAgainThatStartsLogin() throws Exception
    {
        // The post for dropped is closed without a reply, and the closed portal refuses
        // connections; both must give unableconnect_title.
        assertEquals(Host.app().getString(R.string.unableconnect_title), login("dropped", "secret"));
        portal.close();
        assertEquals(Host.app().getString(R.string.unableconnect_title), login("student", "secret"));
        Host.notification(AuthService.NOTIFICATION_ID).contentIntent.send();
        assertTrue(started());
    }

    @Test
    public void sixthLoginAsksForRatingOnce()
    {
        // With 5 stored, this login is the sixth. It must post notice 777 opening the store page
        // for this package and set ratecount to -1.
        settings.edit().putInt("ratecount", 5).apply();
        login("student", "secret");
        assertEquals(-1, settings.getInt("ratecount", 0));
        Intent store = shadowOf(Host.notification(777).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + Host.app().getPackageName()));
    }
}
