/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper
{
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.wallet.AutoResolveHelper.status";

    /** Hands the task's outcome to the activity's onActivityResult with requestCode. */
    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode)
    {
        task.addOnCompleteListener(activity, new OnCompleteListener<T>()
        {
            @Override
            public void onComplete(Task<T> completed)
            {
                Intent data = new Intent();
                int resultCode;
                if (completed.isCanceled())
                {
                    resultCode = Activity.RESULT_CANCELED;
                    data = null;
                }
                else if (completed.isSuccessful())
                {
                    resultCode = Activity.RESULT_OK;
                    data.putExtra(PaymentData.EXTRA_TOKEN, ((PaymentData) completed.getResult()).getPaymentMethodToken().getToken());
                }
                else
                {
                    // Every failure ends as RESULT_ERROR with its status. The library instead
                    // launches the resolution of a ResolvableApiException and reports the outcome
                    // of that.
                    resultCode = RESULT_ERROR;
                    Exception exception = completed.getException();
                    data.putExtra(EXTRA_STATUS, exception instanceof ApiException
                            ? ((ApiException) exception).getStatus() : new Status(8, String.valueOf(exception)));
                }
                deliver(activity, requestCode, resultCode, data);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data)
    {
        return data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data)
    {
        try
        {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
