package com.belrevan.android.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * Plays the host's part around MainActivity for the tests and the start: the launcher, the download
 * server (an HttpServer on 127.0.0.1), the device's key store and the WebView engine, which tells the
 * app when a page has finished.
 */
class AppRun
{
    /** What the download server answers for the version file; null answers 404. */
    static volatile String versionFile;
    private static HttpServer server;
    private static Object keyStoreDevice;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final BetdaqWebView webView;

    private AppRun(Intent intent, String baseUrlDownload)
    {
        // The device's key store lives as long as the device: one per test, kept across relaunches
        if (keyStoreDevice != RuntimeEnvironment.getApplication())
        {
            AndroidKeyStoreProvider.install();
            keyStoreDevice = RuntimeEnvironment.getApplication();
        }
        // AsyncTasks run where they are started, so each step of a run is settled when idle() returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NativeApp.baseUrlDownload = baseUrlDownload;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.mainContentView);
        idle();
    }

    /** The intent the launcher starts the app with. */
    static Intent launcher()
    {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static AppRun launch()
    {
        return launch(launcher());
    }

    static AppRun launch(Intent intent)
    {
        return new AppRun(intent, downloadServer());
    }

    static AppRun launch(Intent intent, String baseUrlDownload)
    {
        return new AppRun(intent, baseUrlDownload);
    }

    static Intent view(String url)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static synchronized String downloadServer()
    {
        if (server == null)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                String body = exchange.getRequestURI().getPath().equals("/NyraLatestVersionInformation.txt") ? versionFile : null;
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(bytes);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page: the bridge object that MainActivity added to the WebView. */
    MainActivity.WebViewJavaScriptInterface80 bridge()
    {
        return (MainActivity.WebViewJavaScriptInterface80) shadowOf(webView).getJavascriptInterface("NYRABetsAndroidApp");
    }

    WebViewClient client()
    {
        return shadowOf(webView).getWebViewClient();
    }

    String url()
    {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The engine: the page that was loading has finished and stands in the history. */
    void pageFinished()
    {
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        client().onPageFinished(webView, webView.getUrl());
        idle();
    }

    /**
     * Runs the main looper's tasks due within the next millis (and the next few frames, which may
     * hold the other tasks back), moving the clock on as they fall due, and returns each script
     * evaluated in the page meanwhile.
     */
    List<String> scripts(long millis)
    {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = SystemClock.uptimeMillis() + millis + 50;
        for (Duration next = looper.getNextScheduledTaskTime(); !next.isZero() && next.toMillis() <= deadline; next = looper.getNextScheduledTaskTime())
        {
            ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null)
            {
                scripts.add(script);
            }
        }
        return scripts;
    }

    boolean pageShown()
    {
        return activity.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.splash).getVisibility() == View.GONE;
    }

    /** The user: taps a button of the dialog. */
    static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        idle();
    }

    static AlertDialog dialog()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog's title and message, or the text of the view it shows. */
    static String dialogText(AlertDialog dialog)
    {
        ShadowAlertDialog shadow = shadowOf(dialog);
        CharSequence message = shadow.getMessage();
        View view = shadow.getView();
        if ((message == null || message.length() == 0) && view != null)
        {
            StringBuilder texts = new StringBuilder();
            collectTexts(view, texts);
            message = texts.toString().trim();
        }
        return shadow.getTitle() + ": " + message;
    }

    private static void collectTexts(View view, StringBuilder texts)
    {
        if (view instanceof TextView)
        {
            texts.append(((TextView) view).getText()).append(' ');
        }
        else if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
