/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

public final class TransactionInfo
{
    private String currencyCode;
    private String totalPrice;
    private int totalPriceStatus;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final TransactionInfo info = new TransactionInfo();

        public Builder setCurrencyCode(String currencyCode)
        {
            info.currencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice)
        {
            info.totalPrice = totalPrice;
            return this;
        }

        public Builder setTotalPriceStatus(int totalPriceStatus)
        {
            info.totalPriceStatus = totalPriceStatus;
            return this;
        }

        public TransactionInfo build()
        {
            return info;
        }
    }
}
