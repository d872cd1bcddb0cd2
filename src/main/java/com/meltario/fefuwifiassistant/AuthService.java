/*
 * Logs the device in to the network's web login page whenever it is started. onStartCommand reads
 * the saved credentials and flags from the "Settings" preferences once, then a worker thread runs
 * CheckRedirectTask (over checkRedirect) and, if the page redirects, SendPostTask (over
 * sendPostData), waiting on each result in turn. Progress and outcome appear in one replaceable
 * notification built by sendMessage, which clearMessage removes after a delay. The outcome updates
 * the lastSuccess, wrongdata and ratecount preferences, and the service stops itself when the
 * thread ends.
 */
package com.meltario.fefuwifiassistant;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class AuthService extends Service
{
    /**
     * Used as the tag of every notification this service posts, so tag plus id picks which
     * notification is replaced or cancelled.
     */
    public static final String TAG = "WiFiAssistant";
    public static final String  PREFS_LOGIN = "Settings";
    /**
     * Reassigned by sendMessage and read by clearMessage's delayed cancel on the main thread.
     */
    NotificationManager mNotificationManager;
    /**
     * The single slot shared by all status messages, so each new message replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 69;

    public void onCreate() {  }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Values are read once here; the worker thread uses these snapshots, so preference writes
        // made during this run only affect the next start.
        SharedPreferences settings = getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE);
        String login = settings.getString("username", "");
        String password = settings.getString("password", "");
        boolean lastSuccess = settings.getBoolean("lastSuccess", false);
        boolean wrongdata = settings.getBoolean("wrongdata", false);
        int RateCnt = settings.getInt("ratecount", 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any status message left over from an earlier run before new progress appears.
        mNotificationManager.cancel(TAG, NOTIFICATION_ID);

        new Thread(() -> {
            // Result codes from CheckRedirectTask: 0 page unreachable, 1 page answered without a
            // Location header, 2 page answered with one.
            int redirect = 0;
            // Empty credentials, or a rejection stored by an earlier run, skip all network work
            // and show the wrong-data notice, whose tap opens MainActivity (action 1).
            if (login.equals("") || password.equals("") || wrongdata) //wrong data
            {
                sendMessage(getString(R.string.wrongdata_title), getString(R.string.wrongdata_text), 1);
            }
            else //right data
            {
                try {
                    // get() blocks this worker thread until the task finishes all its probes,
                    // which keeps the check and the login strictly in order.
                    redirect = new CheckRedirectTask().execute().get();
                    if (redirect == 2) //redirect
                    {
                        String total = new SendPostTask().execute(login, password).get();
                        if (total == null) //no answer
                        {
                            sendMessage(getString(R.string.unableconnect_title), getString(R.string.unableconnect_text), 2);
                        }
                        else if (total.indexOf("Logged In") > 0) //success
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("lastSuccess", true);
                            editor.apply();
                            sendMessage(getString(R.string.auth_success_title), getString(R.string.auth_success_text), 0);
                            // The success message is cancelled after 8 seconds.
                            clearMessage(8000);

                            // Counts successful form logins: 0 to 4 are incremented, so the sixth
                            // success finds 5, writes -1 and shows the rating prompt exactly once;
                            // negative values are left unchanged.
                            if (RateCnt>=0 && RateCnt<5)
                            {
                                editor.putInt("ratecount", RateCnt + 1);
                                editor.apply();
                            }
                            else if (RateCnt==5)
                            {
                                editor.putInt("ratecount", -1);
                                editor.apply();
                                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://market.android.com/details?id="+getPackageName()));
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(this)
                                                .setSmallIcon(R.drawable.ic_noti)
                                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                                                .setContentTitle(getString(R.string.rate_title))
                                                .setContentText(getString(R.string.rate_text))
                                                .setAutoCancel(true)
                                                .setContentIntent(contentIntent);
                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Id 777 differs from NOTIFICATION_ID, so later status messages
                                // and clearMessage neither replace nor cancel this prompt.
                                mNotificationManager.notify(TAG, 777, mBuilder.build());
                            }
                        }
                        else //error
                        {
                            // Reads the one character 11 positions after the start of "statusCode"
                            // (10 letters plus one separator), e.g. "statusCode=5" gives 5; a
                            // reply without the key gives -1.
                            int statusCode = total.contains("statusCode") ? Character.getNumericValue(total.charAt(total.indexOf("statusCode")+11)) : -1;
                            // A rejection is stored in wrongdata, so later starts stop at the
                            // credentials check instead of posting again.
                            if (statusCode == 5) //wrong data
                            {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("wrongdata", true);
                                editor.apply();
                                sendMessage(getString(R.string.wrongdata_title), getString(R.string.wrongdata_text), 1);
                            }
                            else if ( statusCode != 1) //somethingwrong
                            {
                                sendMessage(getString(R.string.somethingwrong_title), getString(R.string.somethingwrong_text), 1);
                            }
                        }
                    }
                    else if (redirect == 1)
                    {
                        // No Location header is taken as already logged in; lastSuccess set by the
                        // previous run turns this into one more success message, then the flag is
                        // cleared.
                        if (lastSuccess) //success again
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("lastSuccess", false);
                            editor.apply();
                            sendMessage(getString(R.string.auth_success_title), getString(R.string.auth_success_text), 0);
                            clearMessage(8000);
                        }
                        else //alive
                        {
                            sendMessage(getString(R.string.already_title), getString(R.string.already_text), 0);
                            clearMessage(5000);
                        }
                    }
                    else if (redirect == 0) //unable to connect
                    {
                        sendMessage(getString(R.string.unableconnect_title), getString(R.string.unableconnect_text), 2);
                    }
                } catch (ExecutionException e) {
                } catch (InterruptedException e) {
                }
            }
            // Reached after every branch, including the swallowed exceptions, so each start ends
            // with the service stopping itself.
            stopSelf();
        }).start();
        // The system will not restart the service after it is killed; a new attempt needs another
        // startService call.
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent)
    {
        return null;
    }
    public void onDestroy() { }

    /**
     * Posts the login form up to 10 times back to back, numbering each try in the progress
     * message, and returns the first non-null reply or null after the tenth failure.
     */
    private class SendPostTask extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... data) {
            String total = null;
            int counter = 0;
            do
            {
                sendMessage(getString(R.string.auth_title), getString(R.string.auth_text) + " " + (counter+1), 0);
                total = sendPostData(data[0], data[1]);
                if (total != null) break;

            } while (++counter < 10);
            return total;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Calls checkRedirect up to 10 times, returning 2 for a redirect, 1 for a page without one, or
     * 0 if every probe failed; off the expected network all ten probes still run.
     */
    private class CheckRedirectTask extends AsyncTask<Void, Void, Integer> {
        protected Integer doInBackground(Void... data) {
            Integer output = 0;
            boolean[] getResult;
            int counter = 0;
            do
            {
                sendMessage(getString(R.string.connect_title), getString(R.string.connect_text) + " " + (counter+1), 0);
                getResult = checkRedirect();
                if (getResult[0] && getResult[1]) { output = 2; break;} //redirect
                if (getResult[0] && !getResult[1]) { output = 1; break;} //alive
            } while (++counter < 10);
            return output;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the reply body only for HTTP 200; any other status or caught exception gives null.
     * The fixed err_flag=0 and buttonClicked=4 fields are sent with every request.
     */
    private String sendPostData(String login, String password)
    {
        StringBuilder total = new StringBuilder();
        String line;

        try {
            String data = "username=" + URLEncoder.encode(login, "UTF-8");
            data += "&password=" + URLEncoder.encode(password, "UTF-8");
            data += "&err_flag=" + URLEncoder.encode(Integer.toString(0), "UTF-8");
            data += "&buttonClicked=" + URLEncoder.encode(Integer.toString(4), "UTF-8");

            // Host and optional port come from portalAddress, so the "portal" setting redirects
            // both the probe and the login.
            URL url = new URL("https://" + portalAddress() + "/login.html");
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new NullX509TrustManager()}, new SecureRandom());

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // accept any host name and certificate of the login page, on this connection alone
            urlConnection.setHostnameVerifier(new NullHostNameVerifier());
            urlConnection.setSSLSocketFactory(context.getSocketFactory());
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // Redirects are not followed, so a 3xx reply counts as a failure and SendPostTask
            // tries again.
            urlConnection.setInstanceFollowRedirects(false);

            // Each attempt waits at most 2 seconds to connect and 2 to read, so ten attempts are
            // bounded at about 40 seconds.
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(2000);

            OutputStream os = urlConnection.getOutputStream();
            // The body is already percent-encoded ASCII, so the platform default charset of
            // getBytes does not change it.
            os.write(data.getBytes());
            os.flush();
            os.close();
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Lines are rejoined with newlines, so searches for "Logged In" and "statusCode"
                // cover the whole reply.
                while ((line = br.readLine()) != null) { total.append(line).append('\n'); }
                br.close();
                urlConnection.disconnect();
            }
            else
            {
                total = null;
                urlConnection.disconnect();
            }
        } catch (SocketTimeoutException e) {
            total = null;
        } catch (MalformedURLException e) {
            total = null;
        } catch (IOException e) {
            total = null;
        } catch (NoSuchAlgorithmException e) {
            total = null;
        } catch (KeyManagementException e) {
            total = null;
        }

        return total == null ? null : total.toString();
    }

    /**
     * Returns {reachable, redirected}: the first is true only when the device is on the expected
     * SSID and the page answers HTTP 200, the second only when that reply carries a Location
     * header.
     */
    private boolean[] checkRedirect()
    {
        boolean[] result = new boolean[]{false, false};
        String ssidRTC = "DVFU-HOTEL";

        try {
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String myssid = wifiInfo.getSSID();

            // Android reports UTF-8 SSIDs wrapped in double quotes, so the expected name is quoted
            // before comparing.
            if (myssid.equals("\"" + ssidRTC + "\""))
            {
                URL urlCheck = new URL("http://" + portalAddress() + "/login.html");
                HttpURLConnection urlConnCheck = (HttpURLConnection) urlCheck.openConnection();
                // Without following redirects, the Location header of the page's own reply stays
                // visible; a 3xx status still counts as unreachable because only 200 is accepted.
                urlConnCheck.setInstanceFollowRedirects(false);
                urlConnCheck.setConnectTimeout(2000);
                urlConnCheck.setReadTimeout(2000);
                urlConnCheck.connect();

                if (urlConnCheck.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    result[0] = true;
                    result[1] = (urlConnCheck.getHeaderField("Location") != null);

                    urlConnCheck.disconnect();
                }
                else urlConnCheck.disconnect();
            }
            else result[0] = false;
        } catch (SocketTimeoutException e) {
            result[0] = false;
        } catch (MalformedURLException e) {
            result[0] = false;
        } catch (IOException e) {
            result[0] = false;
        }

        return result;
    }

    /** The login page's host[:port]: the "portal" setting, so that runs and tests can point it elsewhere. */
    private String portalAddress()
    {
        return getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE).getString("portal", "1.1.1.1");
    }

    /**
     * action chooses what a tap does: 1 opens MainActivity, 0 uses an empty Intent, 3 opens the
     * store page, and any other value (2 for connection failures) sends the
     * "PACKAGE_NAME.android.action.broadcast" broadcast. Every message goes into the one
     * TAG/NOTIFICATION_ID slot.
     */
    private void sendMessage(String title, String msg, int action)
    {
        PendingIntent contentIntent;
        if (action == 1)
        {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        else if (action == 0)
        {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        }
        else if (action == 3)
        {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://market.android.com/details?id="+getPackageName()));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
        }
        else
        {
            Intent notificationIntent = new Intent("PACKAGE_NAME.android.action.broadcast");
            notificationIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            contentIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(TAG, NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Runs the cancel on the main thread after time milliseconds; it removes whatever message
     * holds the slot then, including one posted during the delay.
     */
    private void clearMessage(Integer time)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            public void run() {
                mNotificationManager.cancel(TAG, NOTIFICATION_ID);
            }
        }, time);
    }

}
