/*
 * Performs blocking HTTP GET requests that return the body as text, or null on any failure.
 * Cookies are kept by a process-wide cookie manager that the constructor sets up.
 */
package com.belrevan.android.nativeapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpRequestHelper
{
    String charset = StandardCharsets.UTF_8.name();

    public HttpRequestHelper()
    {
        // Replaces the process-wide default cookie handler with an in-memory store that accepts
        // every cookie, so all HttpURLConnection requests share cookies. Each new helper installs
        // a fresh, empty store.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    public String sendGet(String baseUrl, String endpoint)
    {
        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(baseUrl + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            setConnectionParams(connection);

            InputStream responseStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));

            StringBuilder responseString = new StringBuilder();
            String line;

            // readLine strips each line terminator and a carriage return is appended in its place,
            // so a body "a\nb" becomes "a\rb\r".
            while ((line = reader.readLine()) != null)
            {
                responseString.append(line).append('\r');
            }

            reader.close();

            return responseString.toString();
        }
        catch (Exception ex)
        {
            // Any exception, including the IOException that getInputStream throws for an error
            // status, is logged and turned into null.
            Log.e(NativeApp.applicationName, "sendGet failed", ex);
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void setConnectionParams(HttpURLConnection connection)
    {
        connection.setConnectTimeout(10 * 1_000); // timeout in milliseconds. this time outs after 10 seconds.
        connection.setReadTimeout(10 * 1_000);
        connection.setRequestProperty("Accept-Charset", charset);
    }
}
