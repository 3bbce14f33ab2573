package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.optimove.android.Optimove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launcherIntentShowsTheSplashThenTheSite()
    {
        AppRun run = AppRun.launch();

        assertEquals("Acme", NativeApp.applicationName);
        assertEquals("optimove-credentials", Optimove.getInstance().config.optimoveCredentials);
        assertEquals("https://www.example.com/", run.url());
        assertTrue(run.webView.getSettings().getUserAgentString().endsWith(" Acme Version:[23.4.2.01T201]"));
        assertNotNull(run.bridge());
        assertFalse(run.pageShown());
        assertNotNull(run.activity.findViewById(R.id.spinner).getAnimation());

        run.pageFinished();
        assertTrue(run.pageShown());
    }
}
