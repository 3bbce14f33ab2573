/*
 * Exercises saved credentials and fingerprint login through the page bridge: the page saves or
 * updates a username and password, activates or deactivates fingerprint login and asks for the
 * credentials back, while the test checks the scripts written into the page, the stored preference
 * and the fingerprint dialog. Tests that use fingerprintDevice call it before activated, and asked
 * then opens the dialog on the activated run. Delayed outcomes are read through scripts(millis),
 * which moves the clock on only as far as tasks fall due.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.security.KeyStore;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    /**
     * Every script the app writes into the page starts with this object path.
     */
    private static final String JS = "GBEMobileApp.nativeToJavaScript.";

    /**
     * Sets up a device that meets each fingerprint condition shown here: hardware present, one
     * enrolled fingerprint, a secure lock screen and the fingerprint permission granted.
     */
    private static ShadowFingerprintManager fingerprintDevice()
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return fingerprints;
    }

    /** The page hands over user/pass (and saves them if asked) and activates fingerprint login. */
    private static AppRun activated(boolean saved)
    {
        AppRun run = AppRun.launch();
        run.bridge().promptToActivateBiometricAuthentication("user", "pass");
        if (saved)
        {
            run.bridge().saveUsernamePassword("user", "pass");
        }
        run.bridge().activateBiometricAuthentication();
        // With a fingerprint device the handover prompts for activation, unlike the save prompt a
        // device without the service gets, and activation is then confirmed to the page.
        assertEquals(List.of(JS + "promptToActivateBiometricLogin()", JS + "notifyBiometricLoginHasBeenActivated()"), run.scripts(0));
        return run;
    }

    /** The page asks for fingerprint login; returns the fingerprint dialog. */
    private static AlertDialog asked(AppRun run)
    {
        run.bridge().authenticateWithBiometrics();
        // Running the due tasks shows the dialog; the scripts are not needed here.
        run.scripts(0);
        return AppRun.dialog();
    }

    private static String status(AlertDialog dialog)
    {
        return ((TextView) dialog.findViewById(R.id.fingerprint_status)).getText().toString();
    }

    @Test
    public void savedCredentialsAreEncryptedAndComeBackToThePage()
    {
        // A device without the fingerprint feature has no fingerprint service at all
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        AppRun run = AppRun.launch();
        run.bridge().promptToActivateBiometricAuthentication("user", "pass");
        assertEquals(List.of(JS + "promptToSaveUsernamePassword()"), run.scripts(0));
        run.bridge().saveUsernamePassword("user", "pass");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(run.activity);
        // The credentials are stored under the np key in a form that does not contain the plain
        // password.
        assertNotNull(preferences.getString("np", null));
        assertFalse(preferences.getString("np", null).contains("pass"));

        // A second launch in the same test shares the preferences and the key store, so it must
        // read back what the first saved.
        AppRun later = AppRun.launch();
        later.bridge().getUserCredentials();
        assertEquals(List.of(JS + "populateUsernamePassword(\"user\",\"pass\")"), later.scripts(0));
    }

    @Test
    public void emptyUndefinedOrUnsavedCredentialsAreIgnoredAndValuesAreQuoted()
    {
        AppRun run = AppRun.launch();
        // An empty username and the text "undefined" as password are both rejected, and an update
        // with nothing saved has nothing to change, so no credentials reach the page.
        run.bridge().saveUsernamePassword("", "pass");
        run.bridge().saveUsernamePassword("user", "undefined");
        run.bridge().updateUsernamePassword("user", "pass");
        run.bridge().getUserCredentials();
        assertEquals(List.of(), run.scripts(0));

        AppRun quoted = AppRun.launch();
        quoted.bridge().saveUsernamePassword("o'neil", "pa\"ss\\");
        // An update with "undefined" as username keeps the saved one and replaces only the
        // password; the values reach the page as double-quoted literals, so the apostrophe passes
        // as is and the quote in new"pass is escaped.
        quoted.bridge().updateUsernamePassword("undefined", "new\"pass");
        quoted.bridge().getUserCredentials();
        assertEquals(List.of(JS + "populateUsernamePassword(\"o'neil\",\"new\\\"pass\")"), quoted.scripts(0));
    }

    @Test
    public void fingerprintLoginSendsTheSavedCredentials()
    {
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        AppRun run = activated(false);
        AlertDialog dialog = asked(run);
        assertEquals(run.activity.getString(R.string.fingerprint_title), shadowOf(dialog).getTitle());

        // Success shows its status first; the login script is held back past the first 500 ms
        // (plus the 50 ms margin scripts adds) and arrives within the next second, when the dialog
        // closes.
        fingerprints.authenticationSucceeds();
        assertEquals(List.of(), run.scripts(500));
        assertEquals(run.activity.getString(R.string.fingerprint_success), status(dialog));
        assertEquals(List.of(JS + "login(\"user\",\"pass\")"), run.scripts(1000));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fingerprintFailureErrorAndCancelOutcomes()
    {
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        AppRun run = activated(false);
        AlertDialog dialog = asked(run);
        // A failed touch shows the failure text at once, goes back to the hint within two seconds
        // and keeps the dialog open for another try.
        fingerprints.authenticationFails();
        assertEquals(List.of(), run.scripts(0));
        assertEquals(run.activity.getString(R.string.fingerprint_failure), status(dialog));
        assertEquals(List.of(), run.scripts(2000));
        assertTrue(dialog.isShowing());
        assertEquals(run.activity.getString(R.string.fingerprint_hint), status(dialog));

        // The callback the app handed to the shadow's authenticate, read from the shadow's static
        // field so that an error such as lockout can be raised on it.
        FingerprintManager.AuthenticationCallback device = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        device.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        run.scripts(0);
        assertEquals("Too many attempts", status(dialog));
        // After an error the dialog closes within two seconds and the page gets its own login
        // back.
        assertEquals(List.of(JS + "enableLogin()"), run.scripts(2000));
        assertFalse(dialog.isShowing());

        // A fresh dialog cancelled by the user ends the same way, with no dialog left showing.
        asked(run).findViewById(R.id.cancel_button).performClick();
        assertEquals(List.of(JS + "enableLogin()"), run.scripts(2000));
        assertNull(AppRun.dialog());
    }

    @Test
    public void unavailableFingerprintFallsBackToTheSavedCredentials()
    {
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        AppRun run = activated(true);
        // Hardware is taken away after activation, so the next request cannot use the fingerprint.
        fingerprints.setIsHardwareDetected(false);

        run.bridge().authenticateWithBiometrics();
        // The fallback enables the page's login and fills it with the saved credentials, without a
        // dialog.
        assertEquals(List.of(JS + "enableLogin()", JS + "populateUsernamePassword(\"user\",\"pass\")"), run.scripts(0));
        assertNull(AppRun.dialog());
    }

    @Test
    public void deactivationEnrolmentStatusAndResume() throws Exception
    {
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        AppRun run = activated(false);
        // Nothing was saved, so only the enrolment status reaches the page.
        run.bridge().getUserCredentials();
        run.bridge().checkBiometricEnrolmentStatus();
        assertEquals(List.of(JS + "showBiometricLogin('enrolledActivated')"), run.scripts(0));

        run.bridge().deactivateBiometricAuthentication();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deactivation removes the fingerprint key from the Android key store.
        assertFalse(keyStore.containsAlias(MainActivity.FingerprintKeyAlias));
        run.bridge().getUserCredentials();
        run.bridge().checkBiometricEnrolmentStatus();
        assertEquals(List.of(JS + "showBiometricLogin('enrolledNotActivated')"), run.scripts(0));

        // With no fingerprints enrolled, neither the status check nor activation writes to the
        // page.
        fingerprints.setDefaultFingerprints(0);
        run.bridge().checkBiometricEnrolmentStatus();
        run.bridge().activateBiometricAuthentication();
        assertEquals(List.of(), run.scripts(0));

        // Coming back to the foreground asks the page to check whether it shows the login.
        run.controller.pause().resume();
        assertEquals(List.of(JS + "checkForLoginPage()"), run.scripts(0));
    }
}
