/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

public final class PaymentMethodToken
{
    private final String token;

    PaymentMethodToken(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }
}
