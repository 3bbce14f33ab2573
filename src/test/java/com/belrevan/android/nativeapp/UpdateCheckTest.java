/*
 * Tests the update check that runs at launch from the JSON that AppRun.versionFile supplies. A
 * newer versionNumber shows a dialog. Accepting it queues a DownloadManager request, and the
 * download-complete broadcast then starts the package installer and finishes the activity. A
 * missing file, text that is not JSON, and a version that is not newer all skip the dialog and go
 * straight to the push-token request. Declining does the same and queues no download. From these
 * cases, 42 counts as not newer, while 43 and 50 are newer.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.optimove.android.Optimove;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest
{
    @After
    public void noVersionFile()
    {
        // versionFile is static and outlives a test, so clearing it here stops the next test from
        // launching with this test's file.
        AppRun.versionFile = null;
    }

    private static ShadowDownloadManager downloads(AppRun run)
    {
        return shadowOf((DownloadManager) run.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller()
    {
        AppRun.versionFile = "{\"versionNumber\": 43, \"versionUrl\": \"http://cms.example.com/files/app-43.apk\"}";
        AppRun run = AppRun.launch();
        AlertDialog dialog = AppRun.dialog();
        assertEquals("Acme: " + run.activity.getString(R.string.newVersion), AppRun.dialogText(dialog));

        AppRun.click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(run).getRequest(0));
        assertEquals("https://app.example.com/files/app-43.apk", request.getUri().toString());
        File apk = new File(run.activity.getExternalFilesDir(null), "app-43.apk");
        assertEquals(apk.toURI().toString().replace("file:/", "file:///"), request.getDestination().toString());

        run.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppRun.idle();
        Intent install = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer receives the APK through the file provider's downloads path, under the
        // same file name, app-43.apk.
        assertEquals("content://com.belrevan.android.nyra.fileprovider/downloads/app-43.apk", install.getDataString());
        // The flags must equal the read grant exactly, so any extra flag on the install Intent
        // fails the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void missingBadOrOlderVersionFilesGoStraightToNotifications()
    {
        // Three cases in turn: no file, text that is not JSON, and version 42. Each assertion
        // message is the case's file text, so a failure shows which case it was.
        for (String versionFile : new String[] {null, "not json", "{\"versionNumber\": 42, \"versionUrl\": \"https://downloads.example.com/a.apk\"}"})
        {
            AppRun.versionFile = versionFile;
            AppRun.launch();
            assertNull(versionFile, AppRun.dialog());
            assertTrue(versionFile, Optimove.getInstance().pushDeviceTokenRequested);
        }
    }

    @Test
    public void declinedUpdateGoesOnToNotifications()
    {
        AppRun.versionFile = "{\"versionNumber\": 50, \"versionUrl\": \"https://downloads.example.com/app-50.apk\"}";
        AppRun run = AppRun.launch();
        // While the dialog waits for an answer, the push token has not been asked for yet.
        assertFalse(Optimove.getInstance().pushDeviceTokenRequested);
        AppRun.click(AppRun.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Optimove.getInstance().pushDeviceTokenRequested);
        // Declining queues no download.
        assertEquals(0, downloads(run).getRequestCount());
    }
}
