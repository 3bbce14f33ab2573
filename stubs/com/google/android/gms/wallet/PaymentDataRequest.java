/*
 * Stand-in for Google Pay's wallet (com.google.android.gms.wallet), which no registry serves. Google Pay
 * is a billing service and is not rebuilt: the wallet answers "not ready" and ends every payment
 * cancelled, unless a test's own call to PaymentsClient sets otherwise.
 */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PaymentDataRequest
{
    private String json;
    private final List<Integer> allowedPaymentMethods = new ArrayList<Integer>();
    private boolean phoneNumberRequired;
    private boolean shippingAddressRequired;
    private boolean emailRequired;
    private TransactionInfo transactionInfo;
    private PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;

    public static PaymentDataRequest fromJson(String json)
    {
        PaymentDataRequest request = new PaymentDataRequest();
        request.json = json;
        return request;
    }

    public String toJson()
    {
        return json;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final PaymentDataRequest request = new PaymentDataRequest();

        public Builder addAllowedPaymentMethods(Collection<Integer> methods)
        {
            request.allowedPaymentMethods.addAll(methods);
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required)
        {
            request.phoneNumberRequired = required;
            return this;
        }

        public Builder setShippingAddressRequired(boolean required)
        {
            request.shippingAddressRequired = required;
            return this;
        }

        public Builder setEmailRequired(boolean required)
        {
            request.emailRequired = required;
            return this;
        }

        public Builder setTransactionInfo(TransactionInfo transactionInfo)
        {
            request.transactionInfo = transactionInfo;
            return this;
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters)
        {
            request.paymentMethodTokenizationParameters = parameters;
            return this;
        }

        public PaymentDataRequest build()
        {
            return request;
        }
    }
}
