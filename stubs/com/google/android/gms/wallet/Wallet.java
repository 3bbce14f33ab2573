/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet
{
    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options)
    {
        return new PaymentsClient(options.environment);
    }

    public static final class WalletOptions
    {
        final int environment;

        private WalletOptions(int environment)
        {
            this.environment = environment;
        }

        public static final class Builder
        {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment)
            {
                this.environment = environment;
                return this;
            }

            public WalletOptions build()
            {
                return new WalletOptions(environment);
            }
        }
    }
}
