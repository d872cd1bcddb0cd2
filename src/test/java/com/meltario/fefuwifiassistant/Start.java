/*
 * Runs one manual session rather than checking results. It points the app at the portal named by a
 * system property, saves the login through the form and joins DVFU-HOTEL. After each step it
 * prints the notification and all stored preferences. Nothing is asserted, so the test passes
 * whatever the service shows.
 */
package com.meltario.fefuwifiassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user would, with Robolectric as its host and the login page's stand-in already running:
 * mvn test -Dtest=Start -Dportal=127.0.0.1:8080 -Dusername=LOGIN -Dpassword=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    SharedPreferences settings = Host.app().getSharedPreferences(AuthService.PREFS_LOGIN, Context.MODE_PRIVATE);

    @Test
    public void start()
    {
        settings.edit().putString("portal", System.getProperty("portal", "127.0.0.1:8080")).apply();
        Host.saveLogin(System.getProperty("username", ""), System.getProperty("password", ""));
        show("Saved the login and password");
        Host.joinWifi("DVFU-HOTEL", true);
        show("Joined DVFU-HOTEL");
    }

    void show(String step)
    {
        // Runs the starts the previous step queued before reading the notification, so each line
        // shows that step's result. With nothing queued, it only reads the current notification.
        Host.runStartedServices();
        Notification notification = Host.notification(AuthService.NOTIFICATION_ID);
        System.out.println(step + ": " + (notification == null ? "no notification"
                : shadowOf(notification).getContentTitle() + " - " + shadowOf(notification).getContentText()));
        System.out.println("  preferences: " + settings.getAll());
    }
}
