package com.belrevan.android.nativeapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.optimove.android.optimobile.PushBroadcastReceiver;
import com.optimove.android.optimobile.PushMessage;

/**
 * Builds the intent that opens the app when a push is tapped, carrying an optional deeplink
 * anchor.
 */
public class OptimovePushReceiver extends PushBroadcastReceiver
{
    @Override
    protected Intent getPushOpenActivityIntent(Context context, PushMessage push)
    {
        PackageManager manager = context.getPackageManager();

        // Start the default activity (the Launchable activity)
        Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
        // Without a launch activity, no intent is returned.
        if (intent == null)
        {
            return null;
        }

        try
        {
            // Get the data bundle object from the push
            Bundle bundle = push.getData();

            // If reading the data fails, for example with a null bundle, the catch below logs it
            // and the intent is returned without a deeplink.
            String hash = bundle.getString("hash");
            if (hash != null)
            {
                // Pass the hash as an anchor in the 'deeplink' extra
                intent.putExtra("deeplink", "#" + hash);
            }

            Log.d(NativeApp.applicationName, "hash: " + hash);
        }
        catch (Exception ex)
        {
            Log.d(NativeApp.applicationName, "There is no 'hash' property in the JSON string");
        }

        intent.putExtra("com.optimove.push.message", push); //store the push, in case it's needed to be handled again

        intent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces the launch intent's flags with NEW_TASK only, which is needed when
        // starting an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
}
