/*
 * Tests the activity that plays a partner's video page in picture-in-picture after the page asks
 * the bridge for one. startedBy makes that request with a URL and an aspect name, takes the Intent
 * the main activity started in reply, and builds the activity from it. The tests check the loaded
 * URL and its Referer header, the aspect ratio and the play/pause action, and closing when the
 * bridge removes the view. They also check two other cases: a load task held back until after
 * destroy, and minimize after the page has moved on.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Rational;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActivityTest
{
    /**
     * Builds new params from the activity's private builder on each call, so every assertion sees
     * the builder's state at that moment, such as the action title after a pause.
     */
    private static PictureInPictureParams pictureInPicture(ThirdPartyActivity activity)
    {
        return ReflectionHelpers.<PictureInPictureParams.Builder>getField(activity, "mPictureInPictureParamsBuilder").build();
    }

    private static ThirdPartyActivity startedBy(AppRun run, String url, String ratio)
    {
        run.bridge().addPictureInPictureView(url, ratio);
        // Robolectric removes this Intent from the queue of started activities, so each call to
        // startedBy uses the Intent its own bridge call produced.
        Intent intent = shadowOf(run.activity).getNextStartedActivity();
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is fully running when the asserts begin.
        ThirdPartyActivity activity = Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
        AppRun.idle();
        return activity;
    }

    @Test
    public void pageVideoPlaysInPictureInPictureAndClosesOnRemove()
    {
        AppRun run = AppRun.launch();
        ThirdPartyActivity video = startedBy(run, "https://video.partner.test/live", "four-three");
        BetdaqWebView webView = video.findViewById(R.id.contentView);

        assertEquals("https://video.partner.test/live", shadowOf(webView).getLastLoadedUrl());
        // The Referer is the main site's address, the same value WebViewRulesTest expects in the
        // REFERER_URL extra.
        assertEquals(Map.of("Referer", "https://www.example.com"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertTrue(video.isInPictureInPictureMode());
        // The aspect name "four-three" gives a 4:3 ratio.
        assertEquals(new Rational(4, 3), pictureInPicture(video).getAspectRatio());
        // A new activity offers Pause first, so it starts out playing.
        assertEquals("Pause", pictureInPicture(video).getActions().get(0).getTitle());

        run.bridge().removePictureInPictureView();
        AppRun.idle();
        assertTrue(video.isFinishing());
    }

    @Test
    public void touchesBeforeThePageAndALoadLeftAfterCloseAreHarmless()
    {
        AppRun run = AppRun.launch();
        run.bridge().addPictureInPictureView("https://video.partner.test/live", "four-three");
        List<Runnable> loads = new ArrayList<>();
        // From here on, each AsyncTask the activity starts is held in loads and does not run, so
        // the test can run that work only after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ThirdPartyActivity> video = Robolectric.buildActivity(ThirdPartyActivity.class, shadowOf(run.activity).getNextStartedActivity()).setup();
        BetdaqWebView webView = video.get().findViewById(R.id.contentView);
        long now = SystemClock.uptimeMillis();
        // A 50 px downward swipe sent before any onPageFinished call; the test only requires that
        // it does not throw.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_UP, 100, 150, 0));

        video.destroy();
        // Runs the held load work late, after destroy.
        loads.forEach(Runnable::run);
        AppRun.idle();
        // The WebView still shows about:blank after the late loads, so work that finishes after
        // destroy does not load the video again.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void playPauseActionsSwapAndMinimizeUsesSixteenByNine()
    {
        AppRun run = AppRun.launch();
        ThirdPartyActivity video = startedBy(run, "https://video.partner.test/live", "sixteen-nine");
        BetdaqWebView webView = video.findViewById(R.id.contentView);
        assertEquals(new Rational(16, 9), pictureInPicture(video).getAspectRatio());

        // Called directly so the activity is in picture-in-picture when the media controls arrive.
        video.onPictureInPictureModeChanged(true, new Configuration());
        // control_type 2 pauses: the WebView's onPause runs and the action turns to Play.
        // control_type 1 then turns it back to Pause.
        video.sendBroadcast(new Intent("media_control").putExtra("control_type", 2));
        AppRun.idle();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertEquals("Play", pictureInPicture(video).getActions().get(0).getTitle());
        video.sendBroadcast(new Intent("media_control").putExtra("control_type", 1));
        AppRun.idle();
        assertEquals("Pause", pictureInPicture(video).getActions().get(0).getTitle());

        video.onPictureInPictureModeChanged(false, new Configuration());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://video.partner.test/live");
        // Moves the page away from the URL that was first loaded.
        webView.loadUrl("https://video.partner.test/next");
        video.findViewById(R.id.minimize).performClick();
        AppRun.idle();
        // Minimize reloads the first URL (live, not next) and leaves the activity open.
        assertEquals("https://video.partner.test/live", shadowOf(webView).getLastLoadedUrl());
        assertFalse(video.isFinishing());
    }
}
