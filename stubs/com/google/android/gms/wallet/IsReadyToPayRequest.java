/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest
{
    private final String json;

    private IsReadyToPayRequest(String json)
    {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json)
    {
        return new IsReadyToPayRequest(json);
    }

    public String toJson()
    {
        return json;
    }
}
