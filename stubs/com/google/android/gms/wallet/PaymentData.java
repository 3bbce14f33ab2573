/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData
{
    static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";

    private final PaymentMethodToken paymentMethodToken;

    PaymentData(PaymentMethodToken paymentMethodToken)
    {
        this.paymentMethodToken = paymentMethodToken;
    }

    public static PaymentData getFromIntent(Intent data)
    {
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        return token == null ? null : new PaymentData(new PaymentMethodToken(token));
    }

    public PaymentMethodToken getPaymentMethodToken()
    {
        return paymentMethodToken;
    }
}
