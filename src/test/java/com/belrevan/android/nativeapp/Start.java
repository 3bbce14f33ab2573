package com.belrevan.android.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, which the default test run leaves out: launches the app under Robolectric as Android does,
 * from the launcher intent or, given -Durl=..., from a VIEW intent for that URL, lets the main looper
 * run, and prints what the screen shows. -DbaseUrlDownload=http://127.0.0.1:PORT/ points the update
 * check at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        String url = System.getProperty("url");
        Intent intent = url == null ? AppRun.launcher() : AppRun.view(url);
        AppRun run = AppRun.launch(intent, System.getProperty("baseUrlDownload", NativeApp.baseUrlDownload));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println(NativeApp.applicationName + " " + NativeApp.applicationVersion);
        System.out.println("WebView URL: " + run.url());
        System.out.println("Showing: " + (run.pageShown() ? "the page" : "the splash"));
        AlertDialog dialog = AppRun.dialog();
        System.out.println("Dialog: " + (dialog == null ? "none" : AppRun.dialogText(dialog)));
    }
}
