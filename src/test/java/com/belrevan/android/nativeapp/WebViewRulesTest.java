/*
 * Tests the main activity's WebView rules. It covers where shouldOverrideUrlLoading sends a link
 * (the browser, the third-party activity with a referer, or the page itself), what page errors and
 * SSL errors do, JS alerts and new windows, the browser-link list that the page can set, back-key
 * history, the options menu, and touch gestures that reload market pages. Most tests drive the
 * page through show, back and gesture, and then read run.url() or the WebView's URL.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class WebViewRulesTest
{
    private static Intent overridden(AppRun run, String url)
    {
        // Every routed URL must return true. Those kept in place start no activity, so the
        // returned Intent is null and run.url() shows the client loading the URL itself.
        assertTrue(run.client().shouldOverrideUrlLoading(run.webView, url));
        return shadowOf(run.activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenInTheBrowserInAThirdPartyActivityOrInPlace()
    {
        AppRun run = AppRun.launch();
        run.pageFinished();

        // An uppercase ".PDF" under /FileManager/ goes to the browser, while /file.pdf on the same
        // site stays in place, so the extension alone does not choose the browser.
        Intent pdf = overridden(run, "https://www.example.com/FileManager/rules.PDF");
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://www.example.com/FileManager/rules.PDF", pdf.getDataString());
        // Before the page sets a list, media.cloudfront.net links open in the browser.
        assertEquals("https://media.cloudfront.net/card.html", overridden(run, "https://media.cloudfront.net/card.html").getDataString());

        Intent thirdParty = overridden(run, "https://partner.test/stream");
        assertEquals(ThirdPartyActivity.class.getName(), thirdParty.getComponent().getClassName());
        assertEquals("https://partner.test/stream", thirdParty.getStringExtra("THIRD_PARTY_URL"));
        assertEquals("https://www.example.com", thirdParty.getStringExtra("REFERER_URL"));
        // Only the host counts: a foreign link that names the site or the racing host stays out of the main WebView
        assertEquals(ThirdPartyActivity.class.getName(), overridden(run, "https://partner.test/?next=https://www.example.com").getComponent().getClassName());
        assertEquals(ThirdPartyActivity.class.getName(), overridden(run, "https://partner.test/go?to=https://racing.partner.test").getComponent().getClassName());

        assertNull(overridden(run, "https://www.example.com#market/5"));
        assertEquals("https://www.example.com#market/5", run.url());
        // racing.partner.test stays in place, while partner.test goes to the third-party activity,
        // so matching is on the full host.
        assertNull(overridden(run, "https://racing.partner.test/card"));
        assertEquals("https://racing.partner.test/card", run.url());
        assertNull(overridden(run, "https://www.example.com/file.pdf"));
    }

    @Test
    public void pageErrorsDialOrMailOrCloseTheAppAndSslErrorsCancel()
    {
        AppRun run = AppRun.launch();
        WebViewClient client = run.client();

        client.onReceivedError(run.webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "tel:5551234");
        Intent dial = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        client.onReceivedError(run.webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "mailto:help@example.com");
        Intent mail = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        client.onReceivedError(run.webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "wtai://wp/mc;5559876");
        assertEquals("tel:5559876", shadowOf(run.activity).getNextStartedActivity().getDataString());
        assertNull(AppRun.dialog());
        assertTrue(run.pageShown());

        // Slot 0 records proceed and slot 1 records cancel; an SSL error must cancel and must not
        // proceed.
        boolean[] proceeded = {false, false};
        client.onReceivedSslError(run.webView, new SslErrorHandler()
        {
            @Override
            public void proceed()
            {
                proceeded[0] = true;
            }

            @Override
            public void cancel()
            {
                proceeded[1] = true;
            }
        }, null);
        assertFalse(proceeded[0]);
        assertTrue(proceeded[1]);

        // A host lookup error shows the connection-error dialog, and its positive button closes
        // the app.
        client.onReceivedError(run.webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "https://www.example.com");
        AlertDialog dialog = AppRun.dialog();
        assertEquals("Acme: " + run.activity.getString(R.string.connectionError), AppRun.dialogText(dialog));
        AppRun.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void jsAlertShowsADialogAndNewWindowsGetAWebView()
    {
        AppRun run = AppRun.launch();
        boolean[] confirmed = {false};
        // onJsAlert returns true and shows the message under the app name. The positive button
        // confirms the JsResult, which sets confirmed.
        assertTrue(shadowOf(run.webView).getWebChromeClient().onJsAlert(run.webView, "https://www.example.com", "Bet placed", new JsResult(result -> confirmed[0] = true)));
        AlertDialog alert = AppRun.dialog();
        assertEquals("Acme: Bet placed", AppRun.dialogText(alert));
        AppRun.click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        // onCreateWindow must fill the transport with a new WebView that has its own
        // WebViewClient, and must return true.
        WebView.WebViewTransport transport = run.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(run.webView).getWebChromeClient().onCreateWindow(run.webView, false, true, message));
        assertTrue(shadowOf(transport.getWebView()).getWebViewClient() != null);
    }

    @Test
    public void pageSetsTheBrowserLinkListAndBadValuesLeaveIt()
    {
        AppRun run = AppRun.launch();
        run.pageFinished();

        // null, blank and broken JSON are all ignored, so the default list still sends cloudfront
        // links to the browser.
        run.bridge().setAndroid3rdPartySiteAccessGTV(null);
        run.bridge().setAndroid3rdPartySiteAccessGTV("  ");
        run.bridge().setAndroid3rdPartySiteAccessGTV("{linksToOpenInBrowser:");
        assertEquals(Intent.ACTION_VIEW, overridden(run, "https://media.cloudfront.net/a").getAction());

        // Valid JSON padded with spaces is accepted. The list [".partner.test"] replaces the
        // default list: video.partner.test now opens in the browser, and cloudfront goes to the
        // third-party activity.
        run.bridge().setAndroid3rdPartySiteAccessGTV(" {\"linksToOpenInBrowser\":[\".partner.test\"]} ");
        assertEquals("https://video.partner.test/a", overridden(run, "https://video.partner.test/a").getDataString());
        assertEquals(ThirdPartyActivity.class.getName(), overridden(run, "https://media.cloudfront.net/a").getComponent().getClassName());
    }

    /**
     * Finishes each page after showing it, so it enters the history the back key walks.
     */
    private static void show(AppRun run, String url)
    {
        run.activity.showUrl(url);
        AppRun.idle();
        run.pageFinished();
    }

    private static void back(AppRun run)
    {
        run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.idle();
    }

    @Test
    public void backSkipsRefreshAndRepeatedBetslipEntriesAndAsksToExitAtTheBase()
    {
        AppRun run = AppRun.launch();
        run.pageFinished();
        // History is now base, market/5, betslip/1, betslip/2. One back passes over both betslip
        // entries and lands on market/5.
        show(run, "https://www.example.com#market/5");
        show(run, "https://www.example.com#betslip/1");
        show(run, "https://www.example.com#betslip/2");
        back(run);
        assertEquals("https://www.example.com#market/5", run.webView.getUrl());

        // Back from the refreshed market/5 lands on the base page, not on market/5, and asks
        // nothing yet.
        show(run, "https://www.example.com#market/5&refresh=042");
        back(run);
        assertEquals("https://www.example.com", run.webView.getUrl());
        assertNull(AppRun.dialog());

        // Back at the base page asks whether to exit, and yes finishes the activity.
        back(run);
        AlertDialog exit = AppRun.dialog();
        assertEquals("Acme: Are you sure you want to exit?", AppRun.dialogText(exit));
        AppRun.click(exit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void menuShowsAboutAndAsksBeforeQuitting()
    {
        AppRun run = AppRun.launch();
        RoboMenu menu = new RoboMenu(run.activity);
        assertTrue(run.activity.onCreateOptionsMenu(menu));
        assertEquals("About", menu.findItem(R.id.about).getTitle());
        assertEquals("Quit", menu.findItem(R.id.quit).getTitle());

        shadowOf(run.activity).clickMenuItem(R.id.about);
        assertEquals("About: Acme 23.4.2.01T201", AppRun.dialogText(AppRun.dialog()));
        AppRun.click(AppRun.dialog(), DialogInterface.BUTTON_POSITIVE);

        shadowOf(run.activity).clickMenuItem(R.id.quit);
        assertEquals("Acme: Are you sure you want to exit?", AppRun.dialogText(AppRun.dialog()));
        // Choosing No on the quit dialog leaves the activity running.
        AppRun.click(AppRun.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(run.activity.isFinishing());
    }

    /**
     * The first point is sent as DOWN, the last as UP and the rest as MOVE, 1 ms apart. Two points
     * give DOWN and UP only. A single point would send DOWN with no UP.
     */
    private static void gesture(AppRun run, float[][] points)
    {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            run.webView.onTouchEvent(MotionEvent.obtain(now, now + i, action, points[i][0], points[i][1], 0));
        }
    }

    @Test
    public void pullDownOrLoopReloadsMarketPagesWithOneRefreshParameter()
    {
        AppRun run = AppRun.launch();
        run.pageFinished();
        // A straight 50 px pull down, in two steps. loop circles and comes back to its start.
        float[][] pullDown = {{100, 100}, {100, 130}, {100, 150}};
        float[][] loop = {{100, 100}, {80, 85}, {120, 80}, {125, 120}, {85, 118}, {100, 100}};

        gesture(run, pullDown);
        // The same pull on the base page reloads nothing, because only market pages reload.
        assertEquals("https://www.example.com", run.url());

        show(run, "https://www.example.com#market/5");
        gesture(run, pullDown);
        // The reload adds a three-digit refresh parameter. After the loop there is still exactly
        // one, so the parameter is replaced, not appended.
        assertTrue(run.url(), run.url().matches("https://www\\.example\\.com#market/5&refresh=\\d{3}"));
        gesture(run, loop);
        assertTrue(run.url(), run.url().matches("https://www\\.example\\.com#market/5&refresh=\\d{3}"));

        show(run, "https://www.example.com#market/6");
        // A pull that first moves up, and a 5 px pull, both leave market/6 as it was.
        gesture(run, new float[][] {{100, 100}, {100, 90}, {100, 150}});
        gesture(run, new float[][] {{100, 100}, {100, 105}});
        assertEquals("https://www.example.com#market/6", run.url());
    }
}
