/*
 * Turns on user notifications in the Airship push SDK and links the device to a user id.
 * enableUserNotifications enables Airship at once when the OS needs no runtime permission or
 * notifications are already allowed. Otherwise, on first launch only, it shows a dialog whose OK
 * button asks for POST_NOTIFICATIONS, and the answer goes to the activity's permission callback
 * under the caller's request code. The first-launch flag lives in shared preferences and is
 * cleared when it is read as true, so the dialog is shown at most once while those preferences
 * last.
 */
package com.belrevan.android.nativeapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.urbanairship.UAirship;
import com.urbanairship.contacts.Contact;

public class Airship {

	public static boolean isAirshipSupportRequired() {
		return false;
	}

	public static void enableUserNotifications(final Context context, final Activity activity, int postNotificationsRequestCode){
		// below Android 13 no runtime permission is needed for notifications
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU	) {
			Log.d(NativeApp.applicationName, "Android version is below 13 (Tiramisu)"	);

			setUserNotificationsEnabledOnAirship();
			return;
		}

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
		if(areNotificationsEnabled) {
			Log.d(NativeApp.applicationName, "Notifications are enabled");
			setUserNotificationsEnabledOnAirship();
		}
		else {
			// The first-launch flag is read and cleared only on this branch, so a first call that
			// finds notifications already enabled leaves the flag set for a later call.
			Log.d(NativeApp.applicationName, "Notifications are currently disabled");

			// only show alert if it's the apps first launch
			if(Airship.isThisFirstLaunchOfApp(context)){
				// The dialog cannot be cancelled, and this branch does not call
				// setUserNotificationsEnabledOnAirship itself.
				new AlertDialog.Builder(context)
						.setTitle(R.string.alertTitle)
						.setMessage("Horse racing fans, get the most out of your Trackside Club App.\n\nTurn on notifications so you won't miss updates on the best racing events and special offers.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, postNotificationsRequestCode);
							}
						})
						.setCancelable(false)
						.create().show()
				;
			}
		}
	}

	public static void setUserNotificationsEnabledOnAirship(){
		Log.d(NativeApp.applicationName, "calling UAirship.shared().getPushManager().setUserNotificationsEnabled(true);");
		UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
	}

	static public void identifyUser(String userID) {
		Log.d(NativeApp.applicationName, "calling UAirship.shared().getContact().identify(\"" + userID + "\");");
		Contact contact = UAirship.shared().getContact();
		contact.identify(userID);
	}

	//######################################################################################
	// private methods
	//######################################################################################
	private static boolean isThisFirstLaunchOfApp(final Context context) {
		// the flag is cleared after the first check
		final SharedPreferences prefs = context.getSharedPreferences("PACKAGE.NAME", Context.MODE_PRIVATE);
		// A missing key reads as true, so only the first check ever returns true; apply() then
		// stores false asynchronously.
		boolean isThisFirstLaunch = prefs.getBoolean("isFirstLaunch", true);
		if(isThisFirstLaunch){
			prefs.edit().putBoolean("isFirstLaunch", false).apply();
		}
		Log.d(NativeApp.applicationName, "isThisFirstLaunchOfApp?: " + isThisFirstLaunch);
		return isThisFirstLaunch;
	}
}
