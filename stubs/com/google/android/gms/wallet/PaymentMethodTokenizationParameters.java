/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

public final class PaymentMethodTokenizationParameters
{
    private int tokenizationType;
    private final Bundle parameters = new Bundle();

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final PaymentMethodTokenizationParameters result = new PaymentMethodTokenizationParameters();

        public Builder setPaymentMethodTokenizationType(int type)
        {
            result.tokenizationType = type;
            return this;
        }

        public Builder addParameter(String name, String value)
        {
            result.parameters.putString(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build()
        {
            return result;
        }
    }
}
