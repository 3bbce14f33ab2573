/*
 * Checks what the page and the system get from MainActivity beyond login: the first-launch
 * notification prompt and its permission request, the location prompt a page raises through the
 * WebChromeClient, marketing calls passed to the Optimove and AppsFlyer SDKs, and the app version.
 * Permission answers are fed back by hand with answerPermission, which replays the activity's last
 * request, so a test must request before it answers. SDK effects are read from fields on the SDK
 * classes and from the log under the application's name.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import com.optimove.android.Optimove;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest
{
    private static void notificationsOff()
    {
        // With notifications off for the app, the first launch offers to turn them on.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    /**
     * Replays the last permission request with a single result, which fits the one permission each
     * request here asks for.
     */
    private static void answerPermission(AppRun run, int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(run.activity).getLastRequestedPermission();
        run.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void firstLaunchWithNotificationsOffAsksAndAGrantOptsIn()
    {
        notificationsOff();
        AppRun run = AppRun.launch();
        assertTrue(AppRun.dialogText(AppRun.dialog()).contains("Turn on notifications"));

        // The positive button asks the system for POST_NOTIFICATIONS; the push token is requested
        // only once that is granted.
        AppRun.click(AppRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(run.activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(Optimove.getInstance().pushDeviceTokenRequested);
        answerPermission(run, PackageManager.PERMISSION_GRANTED);
        assertTrue(Optimove.getInstance().pushDeviceTokenRequested);
    }

    @Test
    public void notificationPromptShowsOnTheFirstLaunchOnlyAndADenialDoesNotOptIn()
    {
        notificationsOff();
        AppRun run = AppRun.launch();
        AppRun.click(AppRun.dialog(), DialogInterface.BUTTON_POSITIVE);
        answerPermission(run, PackageManager.PERMISSION_DENIED);
        assertFalse(Optimove.getInstance().pushDeviceTokenRequested);

        // The prompt was already shown in this test's application, so a second launch shows no
        // dialog even with notifications still off.
        AppRun.launch();
        assertNull(AppRun.dialog());
        assertFalse(Optimove.getInstance().pushDeviceTokenRequested);
    }

    @Test
    public void pageLocationRequestGetsThePermissionAnswer()
    {
        AppRun run = AppRun.launch();
        List<Object> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);

        // The page's location request becomes a fine-location permission request, and the page
        // gets no answer until the permission result comes in.
        shadowOf(run.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(run.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(List.of(), answers);
        // A denial answers the page's origin with false.
        answerPermission(run, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("https://www.example.com false"), answers);

        shadowOf(run.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        answerPermission(run, PackageManager.PERMISSION_GRANTED);
        // Once the app holds the permission, a later prompt is answered at once, without a new
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(run.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.example.com", callback);
        assertEquals(List.of("https://www.example.com false", "https://www.example.com true", "https://m.example.com true"), answers);
    }

    @Test
    public void marketingEventsReachOptimoveAndAppsFlyer()
    {
        AppRun run = AppRun.launch();
        MainActivity.WebViewJavaScriptInterface80 page = run.bridge();
        Optimove optimove = Optimove.getInstance();

        page.registerOptimoveUser("user-1", "one@example.com");
        assertEquals("user-1 one@example.com", optimove.userId + " " + optimove.userEmail);
        // Each setter replaces only its own field of what registerOptimoveUser set.
        page.setOptimoveUserId("user-2");
        page.setOptimoveUserEmail("two@example.com");
        assertEquals("user-2 two@example.com", optimove.userId + " " + optimove.userEmail);

        // A plain custom event carries an empty parameter map.
        page.reportOptimoveCustomEvent("deposit");
        // Registration details arrive as JSON text and become a map of parameters; text that is
        // not JSON is still reported, with no parameters.
        page.reportOptimoveRegistrationCompleteCustomEvent("{\"source\": \"app\", \"promo\": \"spring\"}");
        page.reportOptimoveRegistrationCompleteCustomEvent("{not json");
        assertEquals("deposit {}", optimove.events.get(0)[0] + " " + optimove.events.get(0)[1]);
        assertEquals("registration_complete {source=app, promo=spring}", optimove.events.get(1)[0] + " " + optimove.events.get(1)[1]);
        assertEquals("registration_complete {}", optimove.events.get(2)[0] + " " + optimove.events.get(2)[1]);
        page.setScreenVisit("Race card", "https://www.example.com#race");
        assertArrayEquals(new String[] {"Race card", "https://www.example.com#race"}, optimove.screenVisits.get(0));

        // One key in the JSON gives one AppsFlyer parameter, as the log line shows.
        page.logToAppsFlyer("af_purchase", "{\"amount\": 3}");
        String logs = ShadowLog.getLogsForTag(NativeApp.applicationName).toString();
        assertTrue(logs.contains("paramsMap.size (number of params): 1"));
        assertTrue(logs.contains("AppsFlyer logEvent() was called"));

        page.associateDeviceWithNamedUser("named-1");
        // The named user on the UAirship contact stays unset after this call.
        assertNull(UAirship.shared().getContact().namedUserId);
    }

    @Test
    public void appVersionGoesToThePageAndBiometricSupportLeadsToLogin()
    {
        AppRun run = AppRun.launch();
        run.bridge().getAppVersion();
        // The version reaches the page as a single-quoted string.
        assertEquals(List.of("GBEMobileApp.nativeToJavaScript.persistAppVersion('23.4.2.01T201')"), run.scripts(0));

        run.bridge().checkIfAppVersionSupportsBiometricAuthentication(false);
        assertEquals(List.of("GBEMobileApp.nativeToJavaScript.appVersionSupportsBiometricAuthentication()"), run.scripts(0));
        // True adds enableLogin after the support notice, while false sends the notice alone.
        run.bridge().checkIfAppVersionSupportsBiometricAuthentication(true);
        assertEquals(List.of("GBEMobileApp.nativeToJavaScript.appVersionSupportsBiometricAuthentication()",
                "GBEMobileApp.nativeToJavaScript.enableLogin()"), run.scripts(0));
    }
}
