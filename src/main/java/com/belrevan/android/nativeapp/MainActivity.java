/*
 * Hosts the app's site in a full-screen WebView and connects that page to native features. On
 * creation it configures the WebView, picks the first URL from a view intent, a deeplink extra or
 * the base URL, and starts an update check; notification setup runs only after that check settles.
 * Page JavaScript calls the bridge classes for analytics, Google Pay, credential storage and
 * biometric login, and native code answers by running nativeToJavaScript functions on the page.
 * LoadUrlTask and MainWebViewClient share the pageLoading flag under loadUrlLock, so queued loads
 * wait until the current page finishes or fails.
 */
package com.belrevan.android.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.optimove.android.Optimove;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    ///////////////////
    // CONSTANTS
    ///////////////////

    private static final String LinksToOpenInBrowserKey = "linksToOpenInBrowser";
    /**
     * Key store alias of the key created when biometric login is activated. It is kept apart from
     * the password key, so deactivating biometrics can delete this key and still leave separately
     * saved credentials readable.
     */
    public static final String FingerprintKeyAlias = "NyraFingerprintKey";
    /**
     * Key store alias of the key pair that encrypts the stored username and password.
     * storeCredentials deletes it and generates it again on every save, and getCredentials
     * decrypts with it.
     */
    private static final String PasswordKeyAlias = "NyraPasswordKey";
    /**
     * Preference key holding the encrypted username written by storeCredentials; UserPasswordKey
     * below holds the encrypted password the same way, and clearCredentials removes both.
     */
    private static final String UserNameKey = "nn";
    private static final String UserPasswordKey = "np";
    /**
     * Passed to AutoResolveHelper with the payment task; onActivityResult uses it to tell the
     * Google Pay result from any other result.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 42;
    /**
     * Set once the page has been told to offer biometric login, so
     * promptToActivateBiometricAuthentication offers it at most once and afterwards falls back to
     * the save-password prompt.
     */
    private static final String UserPromptedToUseBiometricsKey = "UserPromptedToUseBiometrics";
    /**
     * True while biometric login is activated; getUserCredentials and authenticateWithBiometrics
     * read it to choose between autofill and the fingerprint dialog.
     */
    private static final String UserActivatedBiometricAuthenticationKey = "UserActivatedBiometricAuthentication";
    /**
     * Set when the user chose to save the username and password, so deactivating biometrics keeps
     * the stored credentials instead of clearing them.
     */
    private static final String UserSavedUsernamePasswordKey = "UserSavedUsernamePassword";
    /**
     * Name of the value the page sends to setAndroid3rdPartySiteAccessGTV; only used in log
     * messages.
     */
    private static final String SiteAccessGtvName = "Android3rdPartySiteAccess";

    ///////////////////
    // CALLBACKS
    ///////////////////

    private class LoadUrlTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the UI thread.
         */
        String url;

        /**
         * Serialises page loads: the task blocks on loadUrlLock while another load is in progress,
         * then claims pageLoading for its own URL. Example: with page A loading, showUrl(B) starts
         * a task that waits until onPageFinished or onReceivedError for A clears the flag and
         * calls notifyAll; it then sets pageLoading and onPostExecute loads B.
         */
        @Override
        protected Void doInBackground(String... params) {

            url = params[0];

            // Check if the page is loading, if so wait until there is not a page loading taking place
            synchronized (loadUrlLock) {
                if (pageLoading) {
                    try {
                        while (pageLoading) {

                            // The one-second timeout makes the loop re-check pageLoading even if a
                            // notifyAll arrives before this thread starts waiting.
                            loadUrlLock.wait(1000l);
                        }
                    }
                    catch (InterruptedException ex) {

                        // An interrupted wait claims nothing; the null URL leaves pageLoading
                        // untouched below.
                        url = null;
                    }
                }

                // The flag is set while still holding the lock, so a second task queued behind
                // this one keeps waiting until this load has finished.
                if (null != url)
                    pageLoading = true;

                return null;
            }
        }

        /**
         * Runs on the UI thread, which WebView.loadUrl must be called on; the load started here is
         * what a later onPageFinished or onReceivedError releases.
         */
        @Override
        protected void onPostExecute(Void result) {

            Log.i(NativeApp.applicationName, "WEBVIEW_LOAD - Loading URL " + url + " from method sig: onPostExecute(Void result)...");
            webView.loadUrl(url);
        }
    }

    /**
     * Asks VersionUpdateHelper, off the UI thread, whether an update exists for the installed
     * version code, then either offers the update or moves straight on to notification setup.
     */
    private class CheckForUpdatesTask extends AsyncTask<String, Void, Void> {

        String url;

        @Override
        protected Void doInBackground(String... urls) {

            try {
                // The helper's result is treated as the download URL of a newer APK; onPostExecute
                // prompts only when it is non-empty.
                url = VersionUpdateHelper.getVersion(getVersionCode());
                apkUpdateUrl = url;
            }
            catch (Exception ex) {
                Log.e(NativeApp.applicationName, "CheckForUpdatesTask failed", ex);
                // On failure the result is discarded and url stays null, so onPostExecute skips
                // the dialog and goes straight to notification setup.
                apkUpdateUrl = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Non-empty URL: a non-cancellable dialog is shown. Yes starts install, which finishes
            // the activity once the download completes, and does not initialise notifications; No
            // closes the dialog and initialises notifications. Any other result initialises
            // notifications at once.
            if (null != url && url.length() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.newVersion).
                        setCancelable(false).
                        setTitle(R.string.alertTitle).
                        setIcon(R.drawable.icon).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            // Hands the update URL to install, which downloads the APK through
                            // DownloadManager.
                            public void onClick(final DialogInterface dialog, final int id) {

                                install(url);
                            }
                        }).
                        setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                dialog.cancel();

                                // The update check is done, so initialise notifications now
                                initFunctionalityThatMayDisplayDialogsToEnableNotifications();
                            }
                        });

                // The builder needs the activity context, which is why the dialog is built here on
                // the UI thread and not in doInBackground.
                builder.create().show();
            }
            else {

                // The update check is done, so initialise notifications now
                initFunctionalityThatMayDisplayDialogsToEnableNotifications();
            }
        }
    }

    // START - WEBVIEW JAVASCRIPT INTERFACE CLASS
    public class WebViewJavaScriptInterface {

        /**
         * The context passed in by onCreate (the activity itself); used for shared preferences,
         * starting ThirdPartyActivity and the AppsFlyer call.
         */
        protected Context context;

        /**
         * Created once in onCreate and kept in webViewJavaScriptInterface so native code can also
         * call these methods directly.
         */
        public WebViewJavaScriptInterface(Context c) {

            context = c;
        }

        /**
         * Bridge methods run on the WebView's background bridge thread, not the UI thread. Each
         * analytics call is wrapped so a library exception is logged here and never reaches the
         * page's JavaScript call.
         */
        @JavascriptInterface
        public void registerOptimoveUser(String userId, String email)
        {

            Log.i(NativeApp.applicationName, String.format("registerOptimoveUser('%s', '%s') called", userId, email));
            Log.i(NativeApp.applicationName, String.format("Calling Optimove.getInstance().registerUser('%s', '%s')", userId, email));
            try
            {
                Optimove.getInstance().registerUser(userId, email);
            }
            catch (Exception e)
            {
                Log.e(NativeApp.applicationName, String.format("registerUser('%s', '%s') failed", userId, email), e);
            }
        }

        /**
         * The page passes the literal text "undefined" when it has no parameters, so that case
         * keeps the empty map. Example: '{"plan":"basic"}' becomes a one-entry map; malformed JSON
         * is logged and the event is still reported with no parameters.
         */
        @JavascriptInterface
        public void reportOptimoveRegistrationCompleteCustomEvent(String paramsAsJsonString)
        {
            // Default used for "undefined" and for JSON that fails to parse, so reportEvent always
            // gets a non-null map.
            Map<String, Object> params = Collections.emptyMap();
            if (!paramsAsJsonString.equals("undefined"))
            {
                try
                {
                    params = new Gson().fromJson(paramsAsJsonString, new TypeToken<Map<String, Object>>(){}.getType());
                }
                catch (Exception e)
                {
                    Log.d(NativeApp.applicationName, "error converting registration_complete params JSON to a Map", e);
                }
            }

            // Both log lines report emptiness and entry count instead of the values themselves.
            Log.i(NativeApp.applicationName, String.format("reportOptimoveRegistrationCompleteCustomEvent('%s') called", "Map<String, Object> params Null =  " + params.isEmpty() + " Map<String, Object> params COUNT = " + params.size()));
            Log.i(NativeApp.applicationName, String.format("Calling Optimove reportEvent('registration_complete')", "Map<String, Object> params Null =  " + params.isEmpty() + " Map<String, Object> params COUNT = " + params.size()));

            try
            {
                Optimove.getInstance().reportEvent("registration_complete", params);
            }
            catch (Exception e)
            {
                Log.e(NativeApp.applicationName, "reportEvent('registration_complete') failed", e);
            }
        }

        /**
         * Passes the event name straight to the analytics library with no parameters.
         */
        @JavascriptInterface
        public void reportOptimoveCustomEvent(String customEvent)
        {

            Log.i(NativeApp.applicationName, String.format("reportOptimoveCustomEvent('%s') called", customEvent));

            Log.i(NativeApp.applicationName, String.format("Calling Optimove reportEvent('%s')", customEvent));
            try
            {
                Optimove.getInstance().reportEvent(customEvent);
            }
            catch (Exception e)
            {
                Log.e(NativeApp.applicationName, String.format("reportEvent('%s') failed", customEvent), e);
            }
        }

        /**
         * Sets the analytics user id; registerOptimoveUser sets id and email together in one call
         * instead.
         */
        @JavascriptInterface
        public void setOptimoveUserId(String userId)
        {
            Log.i(NativeApp.applicationName, String.format("setOptimoveUserId('%s') called", userId));

            Log.i(NativeApp.applicationName, String.format("Calling Optimove setUserId('%s')", userId));
            try
            {
                Optimove.getInstance().setUserId(userId);
            }
            catch (Exception e)
            {
                Log.e(NativeApp.applicationName, String.format("setUserId('%s') failed", userId), e);
            }
        }

        /**
         * Sets only the analytics email, leaving the user id as it was.
         */
        @JavascriptInterface
        public void setOptimoveUserEmail(String email)
        {
            Log.i(NativeApp.applicationName, String.format("setOptimoveUserEmail('%s') called", email));

            Log.i(NativeApp.applicationName, String.format("Calling setUserEmail('%s')", email));
            try
            {
                Optimove.getInstance().setUserEmail(email);
            }
            catch (Exception e)
            {
                Log.e(NativeApp.applicationName, String.format("setUserEmail('%s') failed", email), e);
            }
        }

        /**
         * Returns nothing to the caller; the version is pushed back into the page by running
         * persistAppVersion, so the page receives it asynchronously.
         */
        @JavascriptInterface
        public void getAppVersion() {
            String appVersion = NativeApp.applicationVersion;
            // The version is embedded unquoted between single quotes, so it must not contain a
            // quote character.
            evaluateJavascript("GBEMobileApp.nativeToJavaScript.persistAppVersion('" +  appVersion + "')", null);
            Log.i(NativeApp.applicationName, String.format("nativeToJavaScript persistAppVersion(appVersion)", appVersion) + " Called");
        }

        /**
         * Does nothing unless Airship support is required in this build; then the page's id is
         * passed to Airship.identifyUser.
         */
        @JavascriptInterface
        public void associateDeviceWithNamedUser(String nyraId) {


            if (Airship.isAirshipSupportRequired())
            {
                Log.d(NativeApp.applicationName, "associateDeviceWithNamedUser called for: " + nyraId);
                Airship.identifyUser(nyraId);
            }
        }

        /**
         * Reports a screen view with the page's name and URL to the analytics library; errors are
         * logged and swallowed.
         */
        @JavascriptInterface
        public void setScreenVisit(String screenName, String screenUrl)
        {

            Log.i(NativeApp.applicationName, String.format("Optimove setScreenVisit('%s', '%s') called", screenName, screenUrl));
            try
            {
                Optimove.getInstance().reportScreenVisit(screenName, screenUrl);
            }
            catch (Exception e)
            {
                Log.e(NativeApp.applicationName, String.format("Optimove reportScreenVisit('%s', '%s') failed", screenName, screenUrl), e);
            }
        }

        /**
         * Works out whether the user's device supports Google Pay and, if it does,
         * tells the web page via GBEMobileApp.nativeToJavaScript.readyToPay()
         */
        @JavascriptInterface
        public void checkIfReadyToPay(
                int apiVersion,
                int apiVersionMinor,
                String allowedCardNetworks,
                String allowedAuthMethods
        ) {

            // The helper returns null when it cannot build the request, and the method then
            // returns without telling the page anything.
            JSONObject jsonObject = GooglePay.getIsReadyToPayRequest(
                    apiVersion,
                    apiVersionMinor,
                    allowedAuthMethods,
                    allowedCardNetworks);
            if(jsonObject == null) return;

            String readyToPayRequest = jsonObject.toString();
            Log.i(NativeApp.applicationName, "Request for isReadyToPay: " + readyToPayRequest);

            // fromJson turns the JSON into the Wallet request type; a null result also ends the
            // check silently.
            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(readyToPayRequest);
            if (request == null) return;

            Log.i(NativeApp.applicationName, "Calling isReadyToPay");
            // isReadyToPay runs asynchronously; the listener fires later with the answer, after
            // this bridge call has already returned.
            Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult(ApiException.class) rethrows a failed task as ApiException,
                        // caught below and logged as not ready to pay.
                        boolean result = task.getResult(ApiException.class);
                        notifyIfReadyToPay(result, null);
                        // The page is only told when the answer is true; a false answer or an
                        // error reaches the log and nothing else.
                        if (result) nativeToJavaScriptReadyToPay();
                    } catch (ApiException exception) {
                        notifyIfReadyToPay(false, exception);
                    }
                }
            });
        }

        /**
         * Asks Google Pay for the user's payment data; the result arrives in
         * MainActivity.onActivityResult
         */
        @JavascriptInterface
        public void requestPayment(
                String merchantPayPageId,
                String merchantOrderId,
                String merchantTransactionId,
                String price,
                String currencyCode,
                String merchantName,
                int apiVersion,
                int apiVersionMinor,
                String allowedAuthMethods,
                String allowedCardNetworks
        ) {

            // Same build-then-parse pattern as checkIfReadyToPay; a null at either step ends the
            // request without notifying the page.
            JSONObject jsonObject = GooglePay.getPaymentDataRequestAsJson(
                    merchantPayPageId,
                    merchantOrderId,
                    merchantTransactionId,
                    price,
                    currencyCode,
                    merchantName,
                    apiVersion,
                    apiVersionMinor,
                    allowedAuthMethods,
                    allowedCardNetworks);
            if (jsonObject == null) return;

            String paymentDataRequestJson = jsonObject.toString();
            Log.i(NativeApp.applicationName, "Request for loadPaymentData: " + paymentDataRequestJson);

            PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson);
            if (request == null) return;

            Log.i(NativeApp.applicationName, "Calling loadPaymentData");
            // Shows the Google Pay sheet; the outcome arrives in onActivityResult under
            // LOAD_PAYMENT_DATA_REQUEST_CODE, where a token is handed back to the page.
            AutoResolveHelper.resolveTask(
                    mPaymentsClient.loadPaymentData(request),
                    MainActivity.this,
                    LOAD_PAYMENT_DATA_REQUEST_CODE);
        }

        /**
         * Replaces the whole list of URL fragments that open in the external browser, including
         * the defaults set in onCreate. Example: '{"linksToOpenInBrowser":[".a.com",".b.net"]}'
         * gives a two-entry list; JSON without that key gives an empty list, so no link matches;
         * malformed JSON throws before the assignment and keeps the old list.
         */
        @JavascriptInterface
        public void setAndroid3rdPartySiteAccessGTV(String gtv) {

            // If the GTV does not exist
            if (null == gtv) {
                Log.i(NativeApp.applicationName, String.format("The %s GTV is not found", SiteAccessGtvName));
                return;
            }

            // If the GTV is empty
            gtv = gtv.trim();
            if (gtv.isEmpty()) {
                Log.i(NativeApp.applicationName, String.format("The %s GTV is empty", SiteAccessGtvName));
                return;
            }

            Log.i(NativeApp.applicationName, String.format("Setting the %s GTV: %s", SiteAccessGtvName, gtv));
            try {
                // A JSONException from parsing or from a non-array value is caught below, leaving
                // the current list in place.
                JSONObject json = new JSONObject(gtv);

                // Convert the JSON array to a list of strings
                List<String> linksToOpenInBrowser = new ArrayList<String>();
                // The new list is filled completely before it is assigned, so readers of
                // linksToOpenInBrowser never see a half-built list.
                if (json.has(LinksToOpenInBrowserKey)) {
                    JSONArray jsonArray = json.getJSONArray(LinksToOpenInBrowserKey);
                    for (int index = 0; index < jsonArray.length(); index++) {
                        linksToOpenInBrowser.add(jsonArray.getString(index));
                    }
                }

                // Update the member variable
                MainActivity.this.linksToOpenInBrowser = linksToOpenInBrowser;
            }
            catch (Exception ex) {
                Log.e(NativeApp.applicationName, "setAndroid3rdPartySiteAccessGTV failed", ex);
            }
        }

        /**
         * Called after a login. Order: record the credentials, stop if biometrics is already
         * active, and otherwise offer biometric login the first time fingerprint authentication is
         * available, or offer to save the username and password in every other case.
         */
        @JavascriptInterface
        public void promptToActivateBiometricAuthentication(String userName, String userPassword) {

            Log.i(NativeApp.applicationName, "promptToActivateBiometricAuthentication called");

            // Update our knowledge of the username and password (if possible)
            UpdateLocalCredentials("promptToActivateBiometricAuthentication",
                                   userName,
                                   userPassword);

            // If the user has already activated biometric authentication, then do nothing
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Both flags are read before any write so the decision below uses the state as it was
            // when the call arrived.
            boolean userPromptedToUseBiometrics = getUserPromptedToUseBiometrics(preferences);
            boolean userActivatedBiometricAuthentication = getUserActivatedBiometricAuthentication(preferences);
            // Already activated: no prompt at all, although the credentials were still updated in
            // memory above.
            if (userActivatedBiometricAuthentication) {
                return;
            }

            // We have not prompted the user yet to use biometric authentication, so ... is
            // fingerprint authentication available?
            if (!userPromptedToUseBiometrics && checkFingerprintAuthenticationAvailability()) {

                // Log action
                Log.i(NativeApp.applicationName, "User hasn't been prompted yet and fingerprint authentication is available so prompt to activate biometrics");

                // Fingerprint authentication is available and the user has not been prompted yet,
                // so prompt to activate biometrics
                setUserPromptedToUseBiometrics(preferences, true);
                // The prompted flag is committed first, so even if the user ignores the prompt it
                // is not shown again; later calls go to the save-password branch.
                evaluateJavascript("GBEMobileApp.nativeToJavaScript.promptToActivateBiometricLogin()", null);
            }
            else {

                // Log action
                Log.i(NativeApp.applicationName, "User was previously prompted, or fingerprint authentication is not available so prompt to save username and password");

                // The user has been prompted before, or fingerprint authentication is not
                // available, so ask them if they want to save their username and password
                evaluateJavascript("GBEMobileApp.nativeToJavaScript.promptToSaveUsernamePassword()", null);
            }
        }

        /**
         * Stores the credentials recorded by UpdateLocalCredentials and marks them as saved by the
         * user. Nothing happens when neither this call nor an earlier one supplied a complete
         * username and password.
         */
        @JavascriptInterface
        public void saveUsernamePassword(String userName, String userPassword) {

            Log.i(NativeApp.applicationName, "saveUsernamePassword called");

            // Update our knowledge of the username and password (if possible)
            UpdateLocalCredentials("saveUsernamePassword",
                    userName,
                    userPassword);

            // Store the credentials in local storage (if possible)
            if (null != authenticationDetails) {
                // storeCredentials returns false if the key store or encryption fails; the saved
                // flag is only set after a successful write.
                if (storeCredentials(authenticationDetails)) {

                    // The saved flag is what lets deactivateBiometricAuthentication keep these
                    // credentials later.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    setUserSavedUsernamePassword(preferences, true);

                    // The credentials were saved
                    notifyCredentialsSaved(authenticationDetails);
                }
            }
        }

        /**
         * Re-saves the credentials only when credentials are already stored and decryptable, so a
         * password change on the site updates the store but never creates one from nothing.
         */
        @JavascriptInterface
        public void updateUsernamePassword(String userName, String userPassword) {

            Log.i(NativeApp.applicationName, "updateUsernamePassword called");

            // Update our knowledge of the username and password (if possible)
            UpdateLocalCredentials("updateUsernamePassword",
                    userName,
                    userPassword);

            // Attempt to get the existing credentials
            PunterCredentials existingCredentials = new PunterCredentials();
            // The decrypted values are only used as a check that something is stored; the values
            // written below come from authenticationDetails.
            if (!getCredentials(existingCredentials)) {

                // We did not get the existing credentials
                return;
            }

            // Update the store credentials in local storage (if possible)
            if (null != authenticationDetails) {
                // Unlike saveUsernamePassword, no preference flag changes here; the existing
                // activated and saved flags keep applying.
                if (storeCredentials(authenticationDetails)) {

                    // The credentials were saved
                    notifyCredentialsSaved(authenticationDetails);
                }
            }
        }

        /**
         * Order matters: credentials must exist, then the fingerprint key is generated, then the
         * credentials are written again under a fresh password key, and only then is the activated
         * flag set and the page told.
         */
        @JavascriptInterface
        public void activateBiometricAuthentication() {

            Log.i(NativeApp.applicationName, "activateBiometricAuthentication called");

            // If there are no credentials then there is nothing to activate
            if (null == authenticationDetails) {

                // No credentials in memory means there is nothing biometrics could unlock later.
                return;
            }

            // Generate a fingerprint key with biometrics
            if (!generateFingerprintKey()) {

                // We did not generate a fingerprint key
                return;
            }

            // Store the credentials in local storage (if possible)
            if (storeCredentials(authenticationDetails)) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Set only after both the key and the stored credentials exist, so an activated
                // flag implies credentials were written.
                setUserActivatedBiometricAuthentication(preferences, true);

                // The authentication has been activated
                notifyAuthenticationActivated();
            }
        }

        /**
         * Turns biometric login off. Stored credentials survive only if the user also chose to
         * save them; the fingerprint key is deleted and the activated flag cleared either way.
         */
        @JavascriptInterface
        public void deactivateBiometricAuthentication() {

            Log.i(NativeApp.applicationName, "deactivateBiometricAuthentication called");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Example: the user saved the password and also activated biometrics; the flag is
            // true, so deactivating keeps the saved login for form autofill.
            boolean savedUsernamePassword = getUserSavedUsernamePassword(preferences);
            if (!savedUsernamePassword) {
                clearCredentials();
            }
            clearFingerprintKey();
            setUserActivatedBiometricAuthentication(preferences, false);

            notifyAuthenticationDeactivated();
        }

        /**
         * Fingerprint sign-in. Not activated, or no decryptable credentials: the login form is
         * enabled and getUserCredentials may fill it. Activated with credentials but no
         * fingerprint support: biometrics is deactivated first, then the form is enabled.
         * Otherwise the decrypted credentials go into authenticationDetails and the fingerprint
         * dialog opens.
         */
        @JavascriptInterface
        public void authenticateWithBiometrics() {

            Log.i(NativeApp.applicationName, "authenticateWithBiometrics called");

            // If authentication is not activated and/or credentials are not found then
            // turn on the login page and return
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The && short-circuits, so the key store is not touched at all when biometrics was
            // never activated.
            boolean activatedBiometricAuthentication = getUserActivatedBiometricAuthentication(preferences);
            PunterCredentials credentials = new PunterCredentials();
            boolean credentialsFound = activatedBiometricAuthentication && getCredentials(credentials);
            if (!activatedBiometricAuthentication || !credentialsFound) {
                Log.i(NativeApp.applicationName, "Fingerprint authentication is not activated");
                // No deactivation here, because nothing was activated or nothing is stored; the
                // second argument still asks getUserCredentials to try autofill.
                nativeToJavaScriptEnableLogin(false, true);
                return;
            }

            // Store the gotten credentials
            authenticationDetails = credentials;

            // Open the fingerprint authentication dialog
            if (checkFingerprintAuthenticationAvailability()) {
                // Posted to the main looper, because this method runs on the bridge thread and a
                // dialog must be created on the UI thread.
                openFingerprintAuthenticationDialog();
            }
            else {

                // Log
                Log.i(NativeApp.applicationName, "Fingerprint authentication is not available");

                // Fingerprint authentication is not available so turn on the login page
                nativeToJavaScriptEnableLogin(true, true);
            }
        }

        /**
         * Fills the login form with saved credentials. It stays silent when biometrics is active,
         * because in that case the fingerprint flow supplies the login instead.
         */
        @JavascriptInterface
        public void getUserCredentials() {

            Log.i(NativeApp.applicationName, "getUserCredentials called");

            // If the credentials are not found then return
            PunterCredentials credentials = new PunterCredentials();
            // When nothing is stored or decryption fails, only a log entry is written; the page
            // receives no call.
            boolean credentialsFound = getCredentials(credentials);
            if (!credentialsFound) {

                // Credentials are not found
                notifyCredentialsNotFound();
                return;
            }

            // If the user has activated biometrics then we will ignore the request
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean activatedBiometricAuthentication = getUserActivatedBiometricAuthentication(preferences);
            // Example: credentials stored and the activated flag true; the request ends here and
            // the form stays empty.
            if (activatedBiometricAuthentication) {

                // Log
                Log.i(NativeApp.applicationName, "user activated biometric authentication");

                // We are ignoring the request
                return;
            }

            // Populate the username and password
            nativeToJavaScriptPopulateUsernamePassword(credentials);
        }

        /**
         * Always tells the page this app version supports biometrics, then starts fingerprint
         * sign-in only if the page passed true.
         */
        @JavascriptInterface
        public void checkIfAppVersionSupportsBiometricAuthentication(boolean supportsBiometricAuthentication) {

            Log.i(NativeApp.applicationName, "checkIfAppVersionSupportsBiometricAuthentication called");

            // Sent before authenticateWithBiometrics, and evaluateJavascript posts in call order,
            // so the page hears this before any enableLogin or dialog result.
            evaluateJavascript("GBEMobileApp.nativeToJavaScript.appVersionSupportsBiometricAuthentication()", null);

            if (true == supportsBiometricAuthentication) {

                // Authenticate with biometrics
                authenticateWithBiometrics();
            }
        }

        /**
         * Sends nothing when fingerprint authentication is unavailable. Otherwise the status is
         * "enrolledActivated" only when biometrics is activated and stored credentials decrypt,
         * and "enrolledNotActivated" in every other case.
         */
        @JavascriptInterface
        public void checkBiometricEnrolmentStatus() {

            Log.i(NativeApp.applicationName, "checkBiometricEnrolmentStatus called");

            if (checkFingerprintAuthenticationAvailability()) {

                String status;

                // If biometric authentication has been activated?
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean activatedBiometricLogin = getUserActivatedBiometricAuthentication(preferences);
                if (activatedBiometricLogin) {

                    // If credentials exist then it has been "enrolledActivated"
                    PunterCredentials credentials = new PunterCredentials();
                    // An activated flag with unreadable credentials (for example after the
                    // password key was deleted) reports as not activated.
                    status = getCredentials(credentials) ? "enrolledActivated" : "enrolledNotActivated";
                }
                else {

                    // Biometric authentication has not been activated
                    status = "enrolledNotActivated";
                }

                evaluateJavascript("GBEMobileApp.nativeToJavaScript.showBiometricLogin('" + status + "')", null);
            }
        }

        /**
         * Delegates the page's event name and value to the AppsFlyer helper with this bridge's
         * context.
         */
        @JavascriptInterface
        public void logToAppsFlyer(String eventName, String eventValue) {
            AppsFlyer.logToAppsFlyer(eventName, eventValue, this.context);
        }
    }
    // END - WEBVIEW JAVASCRIPT INTERFACE CLASS

    public class WebViewJavaScriptInterface80 extends WebViewJavaScriptInterface
    {

        /**
         * Installed as the bridge on API 26 and above, adding picture-in-picture methods to
         * everything the base bridge exposes.
         */
        public WebViewJavaScriptInterface80( Context c )
        {

            super(c);
        }

        /**
         * Opens the third-party URL in ThirdPartyActivity, passing the aspect ratio text as given
         * and the base URL as referer.
         */
        @JavascriptInterface
        public void addPictureInPictureView( String url, String aspectRatio )
        {

            Intent intent = new Intent( context, ThirdPartyActivity.class );
            intent.putExtra( "THIRD_PARTY_URL", url );
            intent.putExtra( "ASPECT_RATIO", aspectRatio );
            intent.putExtra( "REFERER_URL", getBaseUrl() );
            MainActivity.this.startActivity( intent );
        }

        /**
         * Closes the third-party view by broadcasting the finish action; onDestroy also calls this
         * so the view does not outlive the main activity.
         */
        @JavascriptInterface
        public void removePictureInPictureView()
        {

            // The action string must match the one the receiving activity registers for, or the
            // broadcast closes nothing.
            Intent intent = new Intent( "finish_3rd_party_activity" );
            context.sendBroadcast( intent );
        }
    }

    // START - MAIN WEBVIEW CLIENT CLASS
    private class MainWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            Intent intent;

            // If there is a need to open this URL in a browser
            if (isBrowser(url)) {

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MainActivity.this.startActivity(intent);
            }
            else {

                // If there is a need to open this URL in a new activity
                if (isNewActivityUrl(url)) {

                    intent = new Intent(MainActivity.this, ThirdPartyActivity.class);
                    intent.putExtra( "THIRD_PARTY_URL", url );
                    intent.putExtra( "REFERER_URL", getBaseUrl() );
                    MainActivity.this.startActivity(intent);
                } else
                    view.loadUrl(url);
            }

            return true;
        }

        /**
         * Chooses between proceeding and cancelling from the proceedOnSslError string resource
         * read in onCreate; the choice is the same for every error.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

            if (proceedOnSslError)
                handler.proceed();
            else
                handler.cancel();
        }

        /**
         * Reveals the WebView, turns unsupported-scheme links into dialer or email intents, shows
         * a blocking connection error for anything else, and finally releases the load lock.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

            showWebView();

            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("tel:")) {

                // goBack leaves the failed entry, so the page the link was on stays in view while
                // the dialer opens.
                webView.goBack();
                Uri numberUri = Uri.parse(failingUrl);
                MainActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, numberUri));
            }
            else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("mailto:")) {

                webView.goBack();
                Uri numberUri = Uri.parse(failingUrl);
                MainActivity.this.startActivity(new Intent(Intent.ACTION_SENDTO, numberUri));
            }
            else if( errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("wtai://wp/mc;") ) {

                webView.goBack();
                String phoneNumber = "tel:" + failingUrl.substring(failingUrl.indexOf(";") + 1);
                Uri numberUri = Uri.parse(phoneNumber);
                MainActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, numberUri));
            } else {

                // The view is hidden and the error dialog's only button finishes the activity, so
                // a real load error ends the session.
                view.setVisibility(View.GONE);
                showConnectionErrorMessage();
            }

            // Must run on every error path, as onPageFinished also does; otherwise a waiting
            // LoadUrlTask would keep polling forever and no further page would load.
            synchronized (loadUrlLock) {
                pageLoading = false;
                loadUrlLock.notifyAll();
            }
        }

        /**
         * Called when a load ends; it reveals the WebView early if the splash timer has not yet
         * fired, and lets queued loads proceed.
         */
        @Override
        public void onPageFinished(final WebView view, final String address) {

            super.onPageFinished(view, address);

            showWebView();

            if (null != address) {

                // Hands orientation choice back to the system once a page address is known.
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // Wakes every LoadUrlTask waiting on the lock; the first one to get the lock claims
            // pageLoading again.
            synchronized (loadUrlLock) {

                pageLoading = false;
                loadUrlLock.notifyAll();
            }
        }
    }
    // END - MAIN WEBVIEW CLIENT CLASS


    ///////////////////
    // VARIABLES
    ///////////////////
    private final Object loadUrlLock = new Object();
    private static String apkUpdateUrl;
    /**
     * Starts far in the past so the first CheckForUpdatesIfRequired, fifteen minutes after this
     * date having long passed, always runs.
     */
    private Calendar _lastCheckForUpdatesTime = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
    private LinearLayout mainLayout;
    /**
     * True from when a LoadUrlTask claims it until the client reports the page finished or failed;
     * also makes back presses ignored during a load.
     */
    private boolean pageLoading;
    /**
     * The main content view; all page loads and JavaScript calls go through it.
     */
    private BetdaqWebView webView;
    private LinearLayout splash;
    /**
     * Defaults to false and is replaced in onCreate by the string resource value.
     */
    private boolean proceedOnSslError = false;
    /**
     * Stops onStop from clearing the cache again after finishMainActivity has already done so.
     */
    private boolean clearedWebViewCache = false;
    /**
     * Never reset to false, so after the first pause every later resume asks the page to check for
     * its login page.
     */
    private boolean _isOnPauseCalled = false;

    /**
     * Credentials currently known in memory; shared by the bridge methods that save, activate or
     * log in, and by nativeToJavaScriptLoginWithCredentials. Filled by UpdateLocalCredentials or
     * by authenticateWithBiometrics.
     */
    private PunterCredentials authenticationDetails;
    /**
     * Created on first use by whichever credential or fingerprint method needs it first.
     */
    private AuthenticationHelper authenticationHelper;

    /**
     * Kept so native code can call bridge methods directly (nativeToJavaScriptEnableLogin) and so
     * onDestroy can close the picture-in-picture view.
     */
    private WebViewJavaScriptInterface webViewJavaScriptInterface;

    /**
     * Overwritten from a string resource in onCreate; selects the Google Pay test or production
     * environment.
     */
    private boolean _isTest = true;

    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean _configurationSucceeded = false;

    /**
     * Lower-case fragments matched anywhere in a URL by urlContainsLinkToOpenInBrowser. Filled
     * with defaults in onCreate and replaced whole by setAndroid3rdPartySiteAccessGTV.
     */
    private List<String> linksToOpenInBrowser = new ArrayList<String>();

    ////////////////////////////////////////////////////////////////////
    // When the web page asks for the location, the origin and callback are stored here
    // so the result of the location permission request can be passed back to it
    ////////////////////////////////////////////////////////////////////
    private final int LOCATION_REQUEST_CODE = 2;

    /**
     * Origin of a pending page location request, kept until the permission result arrives.
     */
    private String _geoLocationRequestOrigin = null;

    /**
     * Callback of that pending request; onRequestPermissionsResult invokes it with the user's
     * answer.
     */
    private GeolocationPermissions.Callback _geoLocationCallback = null;

    /**
     * Passed to the notification helpers when they ask for the notification permission; matched in
     * onRequestPermissionsResult.
     */
    private final int POST_NOTIFICATIONS_REQUEST_CODE = 3;

    ////////////////////////////////////////////////////////////////////
    // Google Pay client used for submitting payment information
    ////////////////////////////////////////////////////////////////////
    private PaymentsClient mPaymentsClient;

    ////////////////////////////////////////////////////////////////////
    // ACTIVITY INTERFERENCE
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Resources and views are used below, so everything here depends on this running first.
        super.onCreate(savedInstanceState);

        // Boolean.parseBoolean gives true only for "true" in any case; any other resource text
        // means false.
        proceedOnSslError = Boolean.parseBoolean(getString(R.string.proceedOnSslError));

        // Is this a test or production build?
        _isTest = Boolean.parseBoolean(getString(R.string.isTest));

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Create a new event to measure the launch event
        Bundle eventBundle = new Bundle();
        // One analytics event is logged for each activity creation.
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "load");
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "application");
        eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundle);

        // Populate the links which should be opened in the native device browser
        linksToOpenInBrowser.clear();
        // Fragments matched as substrings, so ".cloudfront.net" matches any host under that domain
        // and also any URL that merely contains the text.
        linksToOpenInBrowser.add(".core.windows.net");
        linksToOpenInBrowser.add(".edgecastcdn.net");
        linksToOpenInBrowser.add(".robertsstream.com");
        linksToOpenInBrowser.add(".cloudfront.net");
        linksToOpenInBrowser.add(".worldssl.net");

        // The WebView gets the routing client before any URL is loaded.
        webView = findViewById(R.id.mainContentView);
        webView.setWebViewClient(new MainWebViewClient());

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // The chrome client handles console logging, pop-up windows, alerts, location prompts and
        // full-screen views for the page.
        webView.setWebChromeClient( new WebChromeClient()
        {

            @Override
            public boolean onConsoleMessage( ConsoleMessage consoleMessage )
            {

                // Page console output goes to logcat; returning true marks the message as handled.
                Log.d( NativeApp.applicationName, consoleMessage.message() + " -- line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId() );

                return true;
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {

                // A page request for a new window gets a child WebView placed inside the main one,
                // with the same chrome client and a new routing client, so its links follow the
                // same rules.
                WebView newWebView = new WebView( webView.getContext() );
                webView.addView( newWebView );

                WebSettings settings = newWebView.getSettings();
                newWebView.setWebChromeClient( this );
                newWebView.setWebViewClient( new MainWebViewClient() );
                settings.setJavaScriptEnabled( true );
                settings.setJavaScriptCanOpenWindowsAutomatically( true );

                ( ( WebView.WebViewTransport)resultMsg.obj).setWebView( newWebView );
                // Sending the message hands the new WebView back to the engine, which loads the
                // requested content into it.
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert( WebView view, String url, String message, final JsResult result )
            {

                // The page's alert is replaced by a native dialog; confirm() must be called or the
                // page's script stays blocked waiting for the alert to close.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.alertTitle)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {
                                    result.confirm();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
            {
                // Grants location to the page at once when the app already holds fine location
                // permission; otherwise the request is parked until the permission dialog answers.
                Log.d(NativeApp.applicationName, "onGeolocationPermissionsShowPrompt called");
                Log.d(NativeApp.applicationName, "ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION): " + ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION));
                Log.d(NativeApp.applicationName, "PackageManager.PERMISSION_GRANTED:" + PackageManager.PERMISSION_GRANTED);
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Already Permission granted
                    // Call the callback straight away when permission already granted
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Store the origin and callback and ask for permission;
                    // the callback is invoked from onRequestPermissionsResult
                    _geoLocationRequestOrigin = origin;
                    _geoLocationCallback = callback;
                    // The answer arrives in onRequestPermissionsResult with LOCATION_REQUEST_CODE.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
                }
            }

            // Custom (fullscreen) views are not shown; dismiss them straight away
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {

                // Reporting the custom view as hidden straight away keeps the page's full-screen
                // request from leaving it waiting.
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {

                super.onHideCustomView();
            }
        });

        WebSettings webSettings = webView.getSettings();

        // Pages that use local or session storage need this setting to work at all.
        webSettings.setDomStorageEnabled( true ); // Android WebView Support DOM cache etc

        // Location only reaches the page when this is on and the permission prompt above grants
        // it.
        webSettings.setGeolocationEnabled(true);

        // Together with multiple-window support this lets window.open reach onCreateWindow without
        // a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically( true );

        // enable javascript
        webSettings.setJavaScriptEnabled(true);

        // Allow media to play without a user gesture
        webSettings.setMediaPlaybackRequiresUserGesture( false );

        // Form data is not saved by the WebView; the app keeps credentials only in its own
        // encrypted store.
        webSettings.setSaveFormData(false);

        // disable the built-in password store.
        webSettings.setSavePassword(false);

        // Without this the WebView never calls onCreateWindow and opens new-window links in the
        // same view instead.
        webSettings.setSupportMultipleWindows(true);

        // Fixed at 100 percent so the system font size setting does not rescale the page.
        webSettings.setTextZoom(100);

        // The picture-in-picture methods are only exposed to the page on API 26 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            webViewJavaScriptInterface = new WebViewJavaScriptInterface80( this );
        else
            webViewJavaScriptInterface = new WebViewJavaScriptInterface( this );

        // Every @JavascriptInterface method of the chosen bridge becomes callable from page
        // JavaScript under this object name.
        webView.addJavascriptInterface(webViewJavaScriptInterface, "NYRABetsAndroidApp");

        // Enable the cookie manager
        CookieManager cookieManager = CookieManager.getInstance();
        // The page may set and read cookies from other domains inside this WebView.
        cookieManager.setAcceptThirdPartyCookies( webView, true );

        // Enable debugging via Chrome Debugger for DEBUG builds ONLY
        if ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
        {

            // Only reached when the app is built debuggable, letting desktop developer tools
            // inspect the page.
            WebView.setWebContentsDebuggingEnabled( true );
        }

        // Appends the app name and version to the default user agent, e.g. "...Mobile
        // Safari/537.36 AppName Version:[x.y]", so the site can recognise the app.
        String userAgentString = webSettings.getUserAgentString();
        userAgentString += " " + NativeApp.applicationName + " Version:[" + NativeApp.applicationVersion + "]";
        webSettings.setUserAgentString(userAgentString);

        splash = findViewById(R.id.splash);
        mainLayout = findViewById(R.id.mainLayout);

        // The splash stays up until showWebView swaps it for the main layout.
        mainLayout.setVisibility( View.INVISIBLE );
        splash.setVisibility(View.VISIBLE);

        // The spinner turns a full circle about its centre every 500 ms at constant speed,
        // repeating until the splash is hidden.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        final ImageView loadView = findViewById(R.id.spinner);
        loadView.startAnimation(rotateAnimation);

        // Set up support for Google Pay
        mPaymentsClient =
                Wallet.getPaymentsClient( this,
                                          new Wallet.WalletOptions.Builder().setEnvironment(
                                                  _isTest ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION
                                          ).build() );

        // Started before the first page load; its result decides when notification setup runs.
        CheckForUpdatesIfRequired();

        //
        // If the App was launched by an Intent then that is where we get the URL to show in the WebView
        //
        Intent intent = getIntent();

        // Tried in order: a view intent on the base URL, a view intent on the second host, then
        // the base URL plus any deeplink extra.
        String urlToShow = null;
        // The base URL comes from a string resource, so the whole flow below is scoped to that
        // site.
        String baseUrl = getBaseUrl();

        // Get the URL - first attempt
        urlToShow = getUrlFromIntent( intent, baseUrl );

        // If the URL is not on the base URL then try the second website host
        if ( null == urlToShow &&
             null != getString(R.string.websiteSecondHost) ) {

            // Get the URL - second attempt
            urlToShow = getUrlFromIntent( intent, "https://" + getString( R.string.websiteSecondHost ) );
        }

        // A null value here means no view intent matched either host.
        Log.d( NativeApp.applicationName, "urlFromIntent: " + urlToShow );

        // If we failed to get the URL then we might have a deeplink
        if ( null == urlToShow ) {

            // Append the deeplink value to the site, or an empty string
            urlToShow = baseUrl + getDeeplinkFromIntent(intent);

            // The deeplink must keep the URL on the site
            if ( !isUrlOnBase( urlToShow, baseUrl ) ) {

                Log.w( NativeApp.applicationName, "Ignoring deeplink that leaves the site: " + urlToShow );
                urlToShow = baseUrl;
            }
        }

        // Goes through showUrl, so the load waits on any load already in progress.
        showUrl(urlToShow);
        // The page is revealed after two seconds even if it has not finished loading.
        showWebViewDelayed();

        // AppsFlyer support
        if (AppsFlyer.isAppsFlyerSupportRequired()) {

            // The AppsFlyer helper is set up only when this build requires it, and gets the base
            // URL.
            AppsFlyer.initAppsFlyer(this, getBaseUrl());
        }
    }

    /**
     * Fallback for slow pages; showWebView does nothing if onPageFinished has already revealed the
     * view.
     */
    private void showWebViewDelayed()
    {

        final Handler handler = new Handler( Looper.getMainLooper() );
        handler.postDelayed( new Runnable()
        {

            @Override
            public void run()
            {

                showWebView();
            }
        }, 2000);
    }

    ////////////////////////////////////////////////////////////////////
    // DEEPLINKS/SCHEMAS
    // Handle URLs and deeplinks from intents delivered to the running activity
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onNewIntent(Intent intent) {
        // Runs when a new intent reaches the activity while it is already running.
        super.onNewIntent(intent);

        // Replaces the stored intent, so later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent);

        Log.i(NativeApp.applicationName, "onNewIntent " + getTaskId() + " called");

        // Same two-host order as onCreate, but the second host is tried without a null check.
        String urlFromIntent = getUrlFromIntent( intent, getBaseUrl() );
        if(urlFromIntent == null) {
            urlFromIntent = getUrlFromIntent( intent, "https://" + getString( R.string.websiteSecondHost ) );
        }
        if(urlFromIntent != null) {
            // Same URL already showing: showUrl only reveals the view instead of reloading.
            showUrl(urlFromIntent);
        }
        else {
            // If we failed to get the URL then we might have a deeplink
            String deeplink = intent.getStringExtra("deeplink");
            // Unlike onCreate, an intent with neither URL nor deeplink leaves the current page as
            // it is.
            if (deeplink != null) {
                // Append the deeplink value to the site
                String deeplinkUrl = getBaseUrl() + deeplink;
                if (isUrlOnBase(deeplinkUrl, getBaseUrl())) {
                    showUrl(deeplinkUrl);
                }
                else {
                    Log.w(NativeApp.applicationName, "Ignoring deeplink that leaves the site: " + deeplinkUrl);
                }
            }
        }
    }

    /**
     * Returns the empty string instead of null so onCreate can append the result to the base URL
     * unconditionally.
     */
    private String getDeeplinkFromIntent( Intent intent )
    {

        String deeplink = intent.getStringExtra( "deeplink" );
        return deeplink == null ? "" : deeplink;
    }

    /**
     * Accepts only ACTION_VIEW intents whose data URI passes isUrlOnBase; every other intent gives
     * null.
     */
    private String getUrlFromIntent( Intent intent, String baseUrl )
    {

        String urlToShow = null;

        // If the intent is a "VIEW" type
        if ( intent.getAction() != null &&
             intent.getAction().equals( Intent.ACTION_VIEW ) ) {

            // If the URI contains text that this URL begins with the site's base URL
            Uri dataIntent = intent.getData();
            if (dataIntent != null &&
                isUrlOnBase(dataIntent.toString(), baseUrl)) {

                // Intercept the URL and load it internally
                urlToShow = dataIntent.toString();
            }
        }

        return urlToShow;
    }

    // The URL must begin with the base URL and stay on the same scheme, host and port
    private boolean isUrlOnBase( final String url, final String baseUrl )
    {

        if ( null == url || null == baseUrl || !url.startsWith( baseUrl ) ) {
            return false;
        }

        // Authorities are compared without case; a base URL with no authority rejects every URL.
        String baseAuthority = Uri.parse( baseUrl ).getEncodedAuthority();
        return null != baseAuthority &&
               baseAuthority.equalsIgnoreCase( Uri.parse( url ).getEncodedAuthority() );
    }

    /**
     * Runs the update check at most once every 15 minutes (60 × 15 × 1000 = 900000 ms). Example:
     * last check at 10:00, resume at 10:10 skips, resume at 10:16 runs. onPause moves the
     * last-check time to the pause moment, so the count restarts on every pause.
     */
    private void CheckForUpdatesIfRequired()
    {

        Calendar now = new GregorianCalendar();
        Calendar nextCheck = new GregorianCalendar();
        nextCheck.setTimeInMillis(_lastCheckForUpdatesTime.getTimeInMillis() + 60 * 15 * 1000);

        if (now.after(nextCheck))
        {
            // Stamped before the task starts, so a second resume inside the window does not start
            // a second task.
            _lastCheckForUpdatesTime = now;
            new CheckForUpdatesTask().execute("");
        }
    }

    /**
     * Encrypts both values with a newly generated password key and writes them together. Returns
     * true only when the key store starts, the key pair is created and both values encrypt;
     * otherwise preferences are not written.
     */
    private boolean storeCredentials(final PunterCredentials credentials) {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // If the key store could not be initialised
        if (!authenticationHelper.initialiseKeyStore(this)) {

            // We failed
            return false;
        }

        // Delete and re-generate the password key and encrypt and save
        authenticationHelper.deleteEntry(MainActivity.this, MainActivity.PasswordKeyAlias);
        // The key is deleted before it is made again, so every save uses a new key pair.
        if (!authenticationHelper.generateKeyPair(MainActivity.this, MainActivity.PasswordKeyAlias)) {

            // We failed
            return false;
        }

        String encryptedUserName = authenticationHelper.encryptString(MainActivity.this, MainActivity.PasswordKeyAlias, credentials.UserName);
        String encryptedUserPassword = authenticationHelper.encryptString(MainActivity.this, MainActivity.PasswordKeyAlias, credentials.UserPassword);
        // Both values must encrypt, so the store never holds a username without its password.
        if (null != encryptedUserName && null != encryptedUserPassword) {

            // Store the encrypted credentials in preferences
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(MainActivity.UserNameKey, encryptedUserName);
            editor.putString(MainActivity.UserPasswordKey, encryptedUserPassword);
            // commit writes synchronously, so a getCredentials call right after sees the new
            // values.
            editor.commit();

            // The credentials were stored successfully
            return true;
        }

        // We failed
        return false;
    }

    /**
     * Fills the given object as an out-parameter. Returns true only when both encrypted values
     * exist and both decrypt to non-null; on false the object may still hold a partly decrypted
     * value.
     */
    private boolean getCredentials(final PunterCredentials credentials) {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // If the key store could not be initialised
        if (!authenticationHelper.initialiseKeyStore(this))
            return false;

        // Load the user name and password
        String encryptedUserName = null;
        String encryptedUserPassword = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        encryptedUserName = sharedPreferences.getString(MainActivity.UserNameKey, null);
        encryptedUserPassword = sharedPreferences.getString(MainActivity.UserPasswordKey, null);
        if (null != encryptedUserName &&
                null != encryptedUserPassword) {

            // Decrypt the credentials
            credentials.UserName = authenticationHelper.decryptString(this, MainActivity.PasswordKeyAlias, encryptedUserName);
            credentials.UserPassword = authenticationHelper.decryptString(this, MainActivity.PasswordKeyAlias, encryptedUserPassword);
            if (null != credentials.UserName &&
                    null != credentials.UserPassword) {

                // We got the credentials
                return true;
            }
        }

        // We failed
        return false;
    }

    /**
     * Preferences are cleared even when the key store cannot be opened, so stored values go away
     * whatever happens to the key.
     */
    private void clearCredentials() {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // If the key store could be initialised
        if (authenticationHelper.initialiseKeyStore(this)) {

            // Delete the password key
            authenticationHelper.deleteEntry(this, PasswordKeyAlias);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(MainActivity.UserNameKey);
        editor.remove(MainActivity.UserPasswordKey);
        editor.commit();
    }

    /**
     * Removes only the biometric key; the password key and stored credentials stay.
     */
    private void clearFingerprintKey() {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // If the key store could be initialised
        if (authenticationHelper.initialiseKeyStore(this)) {

            // Delete the fingerprint key
            authenticationHelper.deleteEntry(this, MainActivity.FingerprintKeyAlias);
        }
    }

    /**
     * Fails early when fingerprint authentication is unavailable, so activation never creates a
     * key the device cannot use.
     */
    private boolean generateFingerprintKey() {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // If fingerprint authentication is not available
        if (!authenticationHelper.isFingerprintAuthenticationAvailable(this)) {

            // We failed
            return false;
        }

        // If the key store could be initialised
        if (authenticationHelper.initialiseKeyStore(this)) {

            // Generate the key
            return authenticationHelper.generateFingerprintKey(this, MainActivity.FingerprintKeyAlias);
        }

        // We failed
        return false;
    }

    /**
     * Called from the bridge thread; the dialog is built inside a Runnable on the main looper.
     */
    private void openFingerprintAuthenticationDialog() {

        new Handler(Looper.getMainLooper())
                .post(new Runnable() {

                    @Override
                    public void run() {

                        new FingerprintAuthenticationDialog(MainActivity.this).show();
                    }
                });
    }

    /**
     * Shared availability check used by the bridge before prompting, authenticating or reporting
     * enrolment.
     */
    private boolean checkFingerprintAuthenticationAvailability() {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // Check to see if fingerprint authentication is available
        return authenticationHelper.isFingerprintAuthenticationAvailable(this);
    }

    /**
     * Public delegate so fingerprint authentication can be started with a cancellation signal and
     * an event manager supplied by the caller.
     */
    public boolean authenticateWithFingerprint(final CancellationSignal cancellationSignal, final IAuthenticationEventManager eventManager) {

        if (null == authenticationHelper) {
            authenticationHelper = new AuthenticationHelper();
        }

        // Attempt to authenticate
        return authenticationHelper.authenticateWithFingerprint(this, cancellationSignal, eventManager);
    }

    /**
     * Joins the map into a query string in the map's iteration order, without URL encoding.
     * Example: {a=1, b=2} gives "?a=1&b=2"; an empty map gives "".
     */
    public String getParametersQueryString(final Map<String,String> parameters) {

        // Query string starts off empty ...
        StringBuilder queryString = new StringBuilder();

        // Prepare the query string
        final Iterator<String> iterator = parameters.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // Separators go between pairs only, so no '&' appears before the first or after the
            // last pair.
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append(key);
            queryString.append("=");
            queryString.append(parameters.get(key));
        }

        // Add the GET operator if we are not empty
        if (queryString.length() > 0) {
            // The '?' is added only at the end, and only when at least one pair was written.
            queryString.insert(0, "?");
        }

        return queryString.toString();
    }

    /**
     * Walks the permissions with index i into the parallel grantResults array and handles the
     * location and notification answers separately.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int i = 0;
        for (String perm : permissions) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

            // If the requested permission is for the location then pass the result
            // to the callback stored in onGeolocationPermissionsShowPrompt
            if(requestCode == LOCATION_REQUEST_CODE && perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Completes the location request parked in onGeolocationPermissionsShowPrompt with
                // the user's answer; the last argument stops the WebView remembering it.
                _geoLocationCallback.invoke(_geoLocationRequestOrigin, granted, false);
            }

            // Notification permission
            if (requestCode == POST_NOTIFICATIONS_REQUEST_CODE && perm.equals(Manifest.permission.POST_NOTIFICATIONS)) {

                // If the permission was granted then enable it
                if (granted) {

                    // If we are integrating with Airship then enable notifications
                    if (Airship.isAirshipSupportRequired()) {

                        // A granted notification permission is passed on to each push provider
                        // that this build requires; a denial changes nothing.
                        Airship.setUserNotificationsEnabledOnAirship();
                    }

                    // If we are integrating with Optimove then enable notifications
                    if (OptimoveHelper.isOptimoveSupportRequired()) {

                        OptimoveHelper.optInToPushNotifications();
                    }
                }
            }

            i++;
        }
    }

    // Ensure that the latest username and password from the WebView is stored away
    private void UpdateLocalCredentials(final String methodName, String userName, String userPassword)
    {
        // Empty and "undefined" inputs count as missing. Existing credentials get each valid field
        // replaced; without credentials, new ones are created only when both fields are valid.
        // Example: stored (u1, p1) with ("u2", "undefined") becomes (u2, p1); no credentials with
        // ("u2", "") stays null.
        Log.i(NativeApp.applicationName, "UpdateLocalCredentials('" + methodName + "',...) called");

        // If we have an "empty" username or password then trash them as invalid
        if (Objects.equals(userName, "") || Objects.equals(userName, "undefined")) {
            // The page sends the literal text "undefined" for a missing JavaScript value, so it is
            // treated like an empty field.
            userName = null;
        }
        if (Objects.equals(userPassword, "") || Objects.equals(userPassword, "undefined")) {
            userPassword = null;
        }

        // If we already have credentials then update any item in the credentials
        // where we have valid input
        if (null != authenticationDetails) {
            if (null != userName) {
                authenticationDetails.UserName = userName;
            }
            if (null != userPassword) {
                authenticationDetails.UserPassword = userPassword;
            }
        }
        else {

            // If the username and password are valid then create a new set of credentials
            if (null != userName &&
                    null != userPassword) {

                // Only a complete pair starts the in-memory credentials, so later saves never
                // store a half-filled login.
                authenticationDetails = new PunterCredentials(userName, userPassword);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////
    // BROADCASTED EVENTS
    ////////////////////////////////////////////////////////////////////

    private void nativeToJavaScriptReadyToPay()
    {

        // Tells the page Google Pay can be offered; only called after a true isReadyToPay result.
        Log.i(NativeApp.applicationName, "nativeToJavaScriptReadyToPay called");

        evaluateJavascript("GBEMobileApp.nativeToJavaScript.readyToPay()", null);
    }

    /**
     * Logs at info level, or at error level with the exception when the check failed.
     */
    private void notifyIfReadyToPay(boolean readyToPay, Exception exception)
    {

        String action = "notifyIfReadyToPay called: " + readyToPay;
        if (null == exception) Log.i(NativeApp.applicationName, action);
        else Log.e(NativeApp.applicationName, action, exception);

        String result = (readyToPay ? "Is ready to pay" : "NOT ready to pay") + (null == exception ? "" : ": " + exception.getMessage());
    }

    /**
     * Only the Google Pay request code is handled. Each outcome (token, cancel, resolve error,
     * other code) becomes a summary text passed to notifyLoadPaymentDataResult; only a parsed
     * token is sent to the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String result = "";
        switch (requestCode) {
            case LOAD_PAYMENT_DATA_REQUEST_CODE: {
                switch (resultCode) {
                    case RESULT_OK:
                        try {
                            // Extract the payment token
                            PaymentData paymentData = PaymentData.getFromIntent(data);
                            // Any failure to read the payment data or token is caught below and
                            // recorded as a parsing failure.
                            String token = paymentData.getPaymentMethodToken().getToken();

                            nativeToJavaScriptDeliverPaymentToken(token);
                            result = "SUCCESS: " + token;
                        }
                        catch (Exception ex) {
                            Log.e(NativeApp.applicationName, "Parsing payment data failed", ex);
                            result = "Parsing payment data failed: " + ex.getMessage();
                        }
                        break;
                    case RESULT_CANCELED:
                        Log.i(NativeApp.applicationName, "Payment canceled");
                        result = "Payment canceled";
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        // AutoResolveHelper puts the failure status into the result intent; it is
                        // logged as text.
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        result = "Payment error: " + status;
                        Log.e(NativeApp.applicationName, result);
                        break;
                    default:
                        result = "Payment failed: " + resultCode;
                        Log.e(NativeApp.applicationName, result);
                        break;
                }
                notifyLoadPaymentDataResult(result);
            }
        }
    }

    private void notifyLoadPaymentDataResult(String result)
    {
    }

    private void nativeToJavaScriptDeliverPaymentToken(String token)
    {

        Log.i(NativeApp.applicationName, "nativeToJavaScriptDeliverPaymentToken called");

        // JSONObject.quote makes the token a quoted, escaped string literal that is also valid
        // JavaScript. Example: a"b becomes "a\"b".
        evaluateJavascript("GBEMobileApp.nativeToJavaScript.deliverPaymentToken(" + JSONObject.quote(token) + ")", null);
    }

    /**
     * Only logs; the page is not called.
     */
    private void notifyCredentialsSaved(final PunterCredentials credentials)
    {

        Log.i(NativeApp.applicationName, "notifyCredentialsSaved called");
    }

    private void nativeToJavaScriptPopulateUsernamePassword(final PunterCredentials credentials)
    {

        Log.i(NativeApp.applicationName, "nativeToJavaScriptPopulateUsernamePassword called");

        // Quote the values as JavaScript string literals so they cannot break out of the call
        evaluateJavascript( "GBEMobileApp.nativeToJavaScript.populateUsernamePassword(" +
                            JSONObject.quote(credentials.UserName) +
                            "," +
                            JSONObject.quote(credentials.UserPassword) +
                            ")", null );
    }

    /**
     * Only logs; getUserCredentials relies on this and sends the page nothing.
     */
    private void notifyCredentialsNotFound()
    {

        Log.i(NativeApp.applicationName, "notifyCredentialsNotFound called");
    }

    private void notifyAuthenticationActivated()
    {

        Log.i(NativeApp.applicationName, "notifyAuthenticationActivated called");

        // Tells the page activation succeeded, so it can update its biometric setting.
        evaluateJavascript("GBEMobileApp.nativeToJavaScript.notifyBiometricLoginHasBeenActivated()", null);
    }

    /**
     * Only logs; the page is not told about deactivation here.
     */
    private void notifyAuthenticationDeactivated()
    {

        Log.i(NativeApp.applicationName, "notifyAuthenticationDeactivated called");

    }

    /**
     * Called from onResume after any earlier pause, letting the page decide whether to show its
     * login page.
     */
    private void nativeToJavaScriptCheckForLoginPage() {

        Log.i(NativeApp.applicationName, "nativeToJavaScriptCheckForLoginPage called");

        evaluateJavascript("GBEMobileApp.nativeToJavaScript.checkForLoginPage()", null);
    }

    /**
     * Order matters: deactivation first, then enableLogin, then the credentials lookup. After
     * deactivation getUserCredentials can only fill the form with credentials the user saved
     * separately, and because evaluateJavascript posts in order, enableLogin runs in the page
     * before populateUsernamePassword.
     */
    public void nativeToJavaScriptEnableLogin(boolean deactivate, boolean getUserCredentials) {

        Log.i(NativeApp.applicationName, "nativeToJavaScriptEnableLogin called");

        if (deactivate) {
            webViewJavaScriptInterface.deactivateBiometricAuthentication();
        }

        evaluateJavascript("GBEMobileApp.nativeToJavaScript.enableLogin()", null);

        if (getUserCredentials) {
            webViewJavaScriptInterface.getUserCredentials();
        }
    }

    /**
     * Public entry that logs the page in with authenticationDetails; with no credentials it falls
     * back to enabling the login form without deactivation or autofill.
     */
    public void nativeToJavaScriptLoginWithCredentials() {

        Log.i(NativeApp.applicationName, "nativeToJavaScriptLoginWithCredentials called");

        if (null == authenticationDetails) {
            Log.i(NativeApp.applicationName, "Credentials are not found");
            nativeToJavaScriptEnableLogin(false, false);
        }
        else {
            // Quote the values as JavaScript string literals so they cannot break out of the call
            evaluateJavascript("GBEMobileApp.nativeToJavaScript.login(" + JSONObject.quote(authenticationDetails.UserName) + "," + JSONObject.quote(authenticationDetails.UserPassword) + ")", null);
        }
    }

    /**
     * Bridge methods run on a background thread, but WebView calls must run on its own thread;
     * posting to the view queues each script there and keeps calls in the order they were made.
     */
    private void evaluateJavascript(final String script,  final ValueCallback<String> resultCallback) {

        webView.post(new Runnable() {
            @Override
            public void run() {

                webView.evaluateJavascript(script, resultCallback);
            }
        });
    }

    /**
     * Each flag defaults to false when never written, so a fresh install counts as never prompted,
     * not activated and not saved.
     */
    private boolean getUserPromptedToUseBiometrics(final SharedPreferences preferences) {

        return preferences.getBoolean(UserPromptedToUseBiometricsKey, false);
    }

    private boolean getUserActivatedBiometricAuthentication(final SharedPreferences preferences) {

        return preferences.getBoolean(UserActivatedBiometricAuthenticationKey, false);
    }

    private boolean getUserSavedUsernamePassword(final SharedPreferences preferences) {

        return preferences.getBoolean(UserSavedUsernamePasswordKey, false);
    }

    /**
     * Each setter commits synchronously, so a getter called right after sees the new value.
     */
    private void setUserPromptedToUseBiometrics(SharedPreferences preferences, boolean promptedToUseBiometrics) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UserPromptedToUseBiometricsKey, promptedToUseBiometrics);
        editor.commit();
    }

    private void setUserActivatedBiometricAuthentication(SharedPreferences preferences, boolean activateBiometricAuthentication) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UserActivatedBiometricAuthenticationKey, activateBiometricAuthentication);
        editor.commit();
    }

    private void setUserSavedUsernamePassword(SharedPreferences preferences, boolean userSavedUsernamePassword) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(UserSavedUsernamePasswordKey, userSavedUsernamePassword);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////
    // CALLBACK INTERFACES
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onPause()
    {

        // The pause also stamps the update-check time, so the next check runs 15 minutes after the
        // app leaves the foreground.
        super.onPause();

        Log.i(NativeApp.applicationName, "onPause " + getTaskId() + " called");

        // Marks that the activity has paused, so each later onResume asks the page to check for
        // its login page.
        _isOnPauseCalled = true;

        _lastCheckForUpdatesTime = new GregorianCalendar();
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        Log.i(NativeApp.applicationName, "onResume " + getTaskId() + " called");

        // Runs on every resume but is rate-limited to once every 15 minutes by
        // CheckForUpdatesIfRequired.
        CheckForUpdatesIfRequired();

        // Skipped on the very first resume after onCreate, when the page has not been loaded yet.
        if (_isOnPauseCalled) {

            nativeToJavaScriptCheckForLoginPage();
        }
    }

    @Override
    protected void onStart()
    {

        super.onStart();

        Log.i(NativeApp.applicationName, "onStart " + getTaskId() + " called");
    }

    @Override
    protected void onStop()
    {

        super.onStop();

        Log.i(NativeApp.applicationName, "onStop " + getTaskId() + " called");

        // Clears the cache only when the activity is finishing and finishMainActivity has not
        // already done so.
        if ( isFinishing() &&
             false == clearedWebViewCache ) {

            webView.clearCache( true );
            clearedWebViewCache = true;
        }
    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();

        Log.i( NativeApp.applicationName, "onDestroy " + getTaskId() + " called" );

        // Only the API 26+ bridge has the picture-in-picture methods, so the instanceof check
        // picks the bridge that can send the finish broadcast.
        if ( null != webViewJavaScriptInterface &&
                webViewJavaScriptInterface instanceof WebViewJavaScriptInterface80 ) {

            ( ( WebViewJavaScriptInterface80 ) webViewJavaScriptInterface ).removePictureInPictureView();
        }
    }

    ////////////////////////////////////////////////////////////////////
    // SUPPORT METHODS
    ////////////////////////////////////////////////////////////////////

    private String getBaseUrl()
    {

        // All routing, intent checks and back handling compare against this string resource.
        return getString(R.string.baseUrlMobile);
    }

    /**
     * Appends the id directly to the link resource, e.g. base + link + 123, with no separator
     * added.
     */
    private String getEventUrl(final long eventId)
    {

        return getBaseUrl() + getString(R.string.mobileEventLink)+eventId;
    }

    /**
     * Same pattern as getEventUrl with the market link resource.
     */
    private String getMarketUrl(final long marketId)
    {

        return getBaseUrl() + getString(R.string.mobileMarketLink)+marketId;
    }

    /**
     * Lower-cased so isNewActivityUrl can compare it with a lower-cased host.
     */
    private String getMobileHost()
    {

        Uri uri = Uri.parse(getString(R.string.baseUrlMobile));
        return uri.getHost().toLowerCase();
    }

    private boolean isBrowser(final String url)
    {

        Uri uri = Uri.parse(url);

        // If the URL cannot be handled by a browser, then we are not going to open it in a browser internally
        if ( !uri.getScheme().equalsIgnoreCase( "http" ) &&
             !uri.getScheme().equalsIgnoreCase( "https" )) {
            return false;
        }

        // If the URL represents a PDF file then we will open it in the browser
        boolean isPdf = url.toLowerCase().contains( "filemanager/" ) &&
                        url.toLowerCase().contains( ".pdf" );

        // If the URL is one which is a link to open in a browser, then we will open it in the browser
        return isPdf || urlContainsLinkToOpenInBrowser( url );
    }

    private boolean urlContainsLinkToOpenInBrowser( String url ) {

        url = url.toLowerCase();
        for ( int index = 0; index < linksToOpenInBrowser.size(); index++ ) {

            if ( url.contains( linksToOpenInBrowser.get( index ) ) ) {
                return true;
            }
        }

        return false;
    }

    private boolean isNewActivityUrl( final String url )
    {

        Uri uri = Uri.parse(url);
        String host = String.valueOf( uri.getHost() ).toLowerCase();

        // If the URL can be handled by a browser and is not a URL on the mobile host, or the racing host, then we will open in a new activity
        return ( uri.getScheme().equalsIgnoreCase( "http" ) ||
                 uri.getScheme().equalsIgnoreCase( "https" ) ) &&
                 !host.equals( getMobileHost() ) &&
                 !host.startsWith( "racing." );
    }

    /**
     * Idempotent: hides the splash and shows the main layout and WebView only when needed, so both
     * the splash timer and onPageFinished can call it.
     */
    private void showWebView()
    {

        if(mainLayout.getVisibility() != View.VISIBLE) {
            if (splash.getVisibility() != View.GONE)
                splash.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
        if (webView.getVisibility() != View.VISIBLE)
            webView.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////
    // UI INTERACTION
    ////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // The back key is always consumed here, so the system never finishes the activity
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ProcessBackKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back at the base URL or with no history asks to exit. While a page loads the press is
     * ignored. Otherwise runs of skipped entries are stepped over. Example: history [A, B#betslip,
     * C#betslip] at C: C and B both contain #betslip, so steps becomes -2 and the view returns to
     * A.
     */
    private void ProcessBackKeyDown()
    {

        if (!webView.canGoBack() ||
                (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase(getBaseUrl())) )
        {
            confirmExit();
            return;
        }

        // If a page is loading when we process the key down, then the safest
        // thing to do will be to ignore it
        if (pageLoading) {

            return;
        }

        // Starts at one step back and moves one further for each entry the loop skips.
        int steps = -1;

        WebBackForwardList history = webView.copyBackForwardList();
        int currentHistoryIndex = history.getCurrentIndex();

        // Skip back over history entries that should not be returned to
        while (currentHistoryIndex > 0 &&
                skipUrl(history.getItemAtIndex(currentHistoryIndex).getUrl().toLowerCase(),
                        history.getItemAtIndex(currentHistoryIndex - 1).getUrl().toLowerCase())) {

            // Moving the index keeps comparing the next pair of entries, so a run of skippable
            // entries is passed in one go.
            currentHistoryIndex--;

            steps--;
        }

        // Negative steps move back that many history entries in one call.
        webView.goBackOrForward(steps);
    }

    /**
     * Skips an entry whose URL contains the custom web view's RefreshParameter, or one that is a
     * betslip step following another betslip step.
     */
    private boolean skipUrl( final String currentUrl, final String previousUrl )
    {

        return currentUrl.contains(BetdaqWebView.RefreshParameter) ||
               ( currentUrl.contains( "#betslip" ) &&
                 previousUrl.contains("#betslip") );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.daqmenu, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // About shows a dialog, and quit asks for confirmation before finishing.
            case R.id.about:
                showAbout();
                break;
            case R.id.quit:
                confirmExit();
                break;
        }
        return true;
    }

    /**
     * Non-cancellable, so the user must pick; Yes clears the cache and finishes, No only closes
     * the dialog.
     */
    private void confirmExit()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.sureExit)
                .setCancelable(false)
                .setTitle(R.string.alertTitle)
                .setIcon(R.drawable.icon)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        finishMainActivity();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * The only button finishes the activity, so after a load error the user cannot stay in the
     * app.
     */
    private void showConnectionErrorMessage()
    {

        LayoutInflater inflater = LayoutInflater.from(this);
        View connectionError = inflater.inflate(R.layout.connectionerror, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(connectionError).
                setTitle(R.string.alertTitle).
                setIcon(R.drawable.icon).
                setCancelable(false).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        finishMainActivity();
                    }
                });
        builder.create().show();
    }

    /**
     * Informational dialog whose OK only closes it.
     */
    private void showAbout()
    {

        LayoutInflater inflater = LayoutInflater.from(this);
        View about = inflater.inflate(R.layout.about, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(about).
                setTitle(getString(R.string.aboutTitle)).
                setIcon(R.drawable.icon).
                setCancelable(false).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public void showUrl(final String url)
    {

        Log.d( NativeApp.applicationName, "showURL called with url: " + url );

        // Never reload the page if given the same URL twice
        if ( null != webView.getUrl() &&
             webView.getUrl().equalsIgnoreCase( url ) ) {

            showWebView();
            return;
        }

        // Run the AsyncTask on the thread pool executor
        new LoadUrlTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, url );
    }

    /**
     * Runs once the update check has settled, so any notification permission dialog never appears
     * on top of the update prompt; each push provider is set up only when the build requires it.
     */
    private void initFunctionalityThatMayDisplayDialogsToEnableNotifications()
    {

        //<editor-fold defaultState="collapsed" desc="AirShip">
        // Initialise Airship push notifications
        if (Airship.isAirshipSupportRequired())
        {

            Airship.enableUserNotifications(this, this, POST_NOTIFICATIONS_REQUEST_CODE);
        }

        //</editor-fold>

        //<editor-fold defaultState="collapsed" desc="Optimove">
        // Initialise Optimove push notifications
        if (OptimoveHelper.isOptimoveSupportRequired())
        {
            OptimoveHelper.enableUserNotifications(this, this, POST_NOTIFICATIONS_REQUEST_CODE);
        }
        //</editor-fold>
    }

    /**
     * Sent to the update check; returns 0 when the package info cannot be read.
     */
    public int getVersionCode()
    {

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            return pInfo.versionCode;
        }
        catch(Exception ex)
        {
            Log.e(NativeApp.applicationName, "getVersionCode failed", ex);
            return 0;
        }
    }

    /**
     * Clears the cache and sets the flag before finish so onStop skips a second clear.
     */
    private void finishMainActivity()
    {

        webView.clearCache( true );
        clearedWebViewCache = true;
        finish();
    }

    public void install(final String url)
    {

        try
        {
            if (url == null || url.trim().isEmpty())
                return;

            String fileName;
            int i = url.lastIndexOf('/');
            // A '/' that is the last character leaves no name after it, so the default file name
            // is used.
            if (i > -1 && url.length() > i+1)
                fileName = url.substring(i + 1);
            else
                fileName = "NativeApp.apk";

            File file = new File(getApplicationContext().getExternalFilesDir(null), fileName);
            final Uri apkUri = Uri.fromFile(file);
            // An old file that cannot be removed ends the install, since the download needs the
            // destination path free.
            if (file.exists() && file.delete() == false)
            {
                String msg = String.format("Install('%s') failed, file '%s' cannot be deleted", url, file.getCanonicalPath());
                Log.e(NativeApp.applicationName, msg);
                return;
            }

            Log.i(NativeApp.applicationName, String.format("Downloading '%s' to '%s'", url, apkUri.toString()));

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Downloading a new version of the app");
            request.setTitle(getString(R.string.app_name));
            // The destination is a file URI in the app's own external directory, which
            // DownloadManager writes to directly.
            request.setDestinationUri(apkUri);

            // Listener called when the file has been downloaded
            final BroadcastReceiver onComplete = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context ctx, Intent intent)
                {
                    try
                    {
                        Log.d(NativeApp.applicationName, "File successfully downloaded. Will now attempt to install...");
                        // From API 24 a file URI cannot be given to another app, so the installer
                        // gets a FileProvider content URI with a read grant; older versions get
                        // the file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            // The authority must match a FileProvider declared for this app, or
                            // getUriForFile throws and the install is logged as failed.
                            installIntent.setData(FileProvider.getUriForFile(MainActivity.this, "com.belrevan.android.nyra.fileprovider", file));
                            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(installIntent);
                        } else {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(installIntent);
                        }
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        String msg = String.format("application to install file '%s' not found", apkUri.toString());
                        Log.e(NativeApp.applicationName, String.format("install failed, %s", msg), anfe);
                    }
                    catch (Exception ex)
                    {
                        String msg = String.format("error when installing file '%s'", apkUri.toString());
                        Log.e(NativeApp.applicationName, String.format("install failed, %s", msg), ex);
                    }
                    finally
                    {
                        // Whatever the outcome, the receiver is removed so it fires only once, and
                        // the activity finishes.
                        unregisterReceiver(this);
                        finishMainActivity();
                    }
                }
            };

            // Register the onComplete handler so it will be called when the file has been downloaded
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // Start the download
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Enqueuing returns at once; the download continues in the system download service.
            manager.enqueue(request);
        }
        catch (Exception e)
        {
            String msg = String.format("error when downloading file '%s'", url);
            Log.e(NativeApp.applicationName, String.format("install failed, %s", msg), e);
        }
    }
}
