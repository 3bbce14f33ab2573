/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient
{
    private static boolean readyToPay;
    private static String paymentToken;
    private static Status paymentError;

    /** The requests last handed to the wallet, as they were made. */
    public static IsReadyToPayRequest lastIsReadyToPayRequest;
    public static PaymentDataRequest lastPaymentDataRequest;

    final int environment;

    PaymentsClient(int environment)
    {
        this.environment = environment;
    }

    /** For a test's own call only: what the wallet answers from now on. */
    public static void setAnswers(boolean ready, String token, Status error)
    {
        readyToPay = ready;
        paymentToken = token;
        paymentError = error;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request)
    {
        lastIsReadyToPayRequest = request;
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request)
    {
        lastPaymentDataRequest = request;
        if (paymentError != null)
        {
            return Tasks.forException(new ApiException(paymentError));
        }
        if (paymentToken == null)
        {
            return Tasks.forCanceled();
        }
        return Tasks.forResult(new PaymentData(new PaymentMethodToken(paymentToken)));
    }
}
