/*
 * Stand-in for the Optimove SDK (com.optimove.android), which no registry serves. It keeps what the app
 * gives it (user, email, events, screen visits, push opt-in) in public fields where a run can read them.
 */
package com.optimove.android.optimobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast for an opened push, whose data travels in the EXTRA_DATA bundle, and starts
 * the activity that getPushOpenActivityIntent returns.
 */
public class PushBroadcastReceiver extends BroadcastReceiver
{
    public static final String ACTION_PUSH_OPENED = "com.optimove.android.optimobile.PUSH_OPENED";
    public static final String EXTRA_DATA = "data";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ACTION_PUSH_OPENED.equals(intent.getAction()))
        {
            Intent open = getPushOpenActivityIntent(context, new PushMessage(intent.getBundleExtra(EXTRA_DATA)));
            if (open != null)
            {
                context.startActivity(open);
            }
        }
    }

    protected Intent getPushOpenActivityIntent(Context context, PushMessage push)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent == null ? null : intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
