/*
 * Launches MainActivity through AppRun with the launcher intent, VIEW intents and deeplink extras,
 * and checks which URL the WebView loads and when the splash gives way to the page; it also checks
 * the crash handler and the push-open path. Links are given both at launch and to the running
 * activity through newIntent, after which the main looper is idled so the queued load has run.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.optimove.android.Optimove;
import com.optimove.android.optimobile.PushBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherIntentShowsTheSplashThenTheSite()
    {
        AppRun run = AppRun.launch();

        assertEquals("Acme", NativeApp.applicationName);
        assertEquals("optimove-credentials", Optimove.getInstance().config.optimoveCredentials);
        assertEquals("https://www.example.com", run.url());
        // The app name and its bracketed version are appended after a space to the WebView's user
        // agent.
        assertTrue(run.webView.getSettings().getUserAgentString().endsWith(" Acme Version:[23.4.2.01T201]"));
        assertNotNull(run.bridge());
        // Until the engine reports the page finished, the splash stays up with its spinner
        // animating.
        assertFalse(run.pageShown());
        assertNotNull(run.activity.findViewById(R.id.spinner).getAnimation());

        run.pageFinished();
        assertTrue(run.pageShown());
    }

    @Test
    public void siteLinkOpensInTheAppAtLaunchAndWhileRunning()
    {
        AppRun run = AppRun.launch(AppRun.view("https://www.example.com/#race?raceId=7"));
        assertEquals("https://www.example.com/#race?raceId=7", run.url());
        run.pageFinished();

        run.controller.newIntent(AppRun.view("https://www.example.com/#results"));
        AppRun.idle();
        assertEquals("https://www.example.com/#results", run.url());
    }

    @Test
    public void linksLeavingTheSiteAreIgnoredAndTheSecondHostIsAccepted()
    {
        assertEquals("https://www.example.com", AppRun.launch(AppRun.view("https://www.example.com.evil.test/")).url());
        assertEquals("https://www.example.com", AppRun.launch(new Intent().putExtra("deeplink", ".evil.test/")).url());
        assertEquals("https://www.example.com#promos", AppRun.launch(new Intent().putExtra("deeplink", "#promos")).url());

        AppRun run = AppRun.launch(AppRun.view("https://m.example.com/#race"));
        assertEquals("https://m.example.com/#race", run.url());
        run.pageFinished();
        // Neither link that leaves the site may replace the page the running app shows.
        run.controller.newIntent(new Intent().putExtra("deeplink", ".evil.test/"));
        run.controller.newIntent(AppRun.view("https://evil.test/"));
        AppRun.idle();
        assertEquals("https://m.example.com/#race", run.url());
        run.controller.newIntent(AppRun.view("https://m.example.com/#account"));
        AppRun.idle();
        assertEquals("https://m.example.com/#account", run.url());
    }

    @Test
    public void uncaughtErrorsStillReachTheSystemHandler()
    {
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] reported = {null};
        // The recorder is installed before onCreate, so whatever handler onCreate sets must hand
        // the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported[0] = e);
        RuntimeEnvironment.getApplication().onCreate();
        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The system handler goes back before the assertion, so a failure cannot leave the
        // recorder installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(system);
        assertSame(crash, reported[0]);
    }

    @Test
    public void tappedPushOpensTheAppAtItsHash()
    {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("hash", "offers");
        // The package makes the broadcast reach the app's own push receiver, which answers the tap
        // by starting MainActivity.
        app.sendBroadcast(new Intent(PushBroadcastReceiver.ACTION_PUSH_OPENED).setPackage(app.getPackageName()).putExtra(PushBroadcastReceiver.EXTRA_DATA, data));
        AppRun.idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.example.com#offers", AppRun.launch(started).url());
    }
}
