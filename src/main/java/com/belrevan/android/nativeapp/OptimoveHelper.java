/*
 * Wraps the Optimove SDK: init configures it with two credential strings from resources.
 * enableUserNotifications then either opts the device in to push directly or, on Android 13 and
 * later with notifications off, asks once for the notification permission. The once-only prompt
 * relies on a flag kept in its own SharedPreferences file, separate from the one NativeApp sets.
 * optInToPushNotifications uses the SDK instance, so init must run first.
 */
package com.belrevan.android.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.optimove.android.Optimove;
import com.optimove.android.OptimoveConfig;

public class OptimoveHelper
{
    public static void init(Application application)
    {
        // In-app messaging is enabled with automatic enrollment, so users are opted in without a
        // separate consent step.
        Optimove.initialize(application,
                new OptimoveConfig.Builder(
                        application.getString(R.string.optimoveCredentials),     // Optimove credentials
                        application.getString(R.string.optimobileCredentials))   // Optimobile credentials
                        .enableInAppMessaging(OptimoveConfig.InAppConsentStrategy.AUTO_ENROLL)
                        .build());
    }

    /**
     * Returns true only on the first call for this install, then stores false. apply writes in the
     * background, but the in-memory value changes at once, so a second call in the same process
     * already sees false.
     */
    private static boolean isThisFirstLaunchOfApp(Context context)
    {
        // Check if the isFirstLaunch flag is in SharedPreferences file
        // if it is not there, return "true"
        String prefsPackageName = "PACKAGE.NAME";
        SharedPreferences prefs = context.getSharedPreferences(prefsPackageName, Context.MODE_PRIVATE);
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunch", true);
        if (isFirstLaunch)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFirstLaunch", false);
            editor.apply(); // Commit the change asynchronously in the background.
        }

        Log.d(NativeApp.applicationName, "isThisFirstLaunchOfApp?: " + isFirstLaunch);

        return isFirstLaunch;
    }

    public static void enableUserNotifications(Context context, Activity activity, int postNotificationsRequestCode)
    {
        // Before Android 13, posting notifications needs no runtime permission, so the device is
        // opted in without checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            Log.d(NativeApp.applicationName, "Android version is below 13 (Tiramisu)");
            optInToPushNotifications();
            return;
        }

        if (NotificationManagerCompat.from(context).areNotificationsEnabled())
        {
            Log.d(NativeApp.applicationName, "Notifications are enabled");
            optInToPushNotifications();
        }
        else
        {
            Log.d(NativeApp.applicationName, "Notifications are currently disabled");

            // The prompt for disabled notifications appears only once; on later calls the method
            // returns without opting in.
            if (! isThisFirstLaunchOfApp(context))
            {
                return;
            }

            // Build and show an alert box asking the user if to allow
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.alertTitle)
                    .setMessage("Get the most out of your Acme App!\n\nTurn on notifications so you won't miss tailored promotions and updates on the best racing events.\n")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The permission result goes to the activity's
                            // onRequestPermissionsResult with the given request code, and this
                            // method does not opt in on that path.
                            ActivityCompat.requestPermissions(
                                activity,
                                new String[]{
                                    Manifest.permission.POST_NOTIFICATIONS
                                },
                                postNotificationsRequestCode);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    public static void optInToPushNotifications()
    {
        Log.d(NativeApp.applicationName, "Calling Optimove.getInstance().pushRequestDeviceToken();");

        // Optin a user to push notifications
        Optimove.getInstance().pushRequestDeviceToken();
    }

    /**
     * Fixed at true, so NativeApp always initializes the SDK.
     */
    public static boolean isOptimoveSupportRequired()
    {
        return true;
    }
}
