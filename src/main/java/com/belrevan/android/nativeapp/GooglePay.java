/*
 * Builds Google Pay requests for card payments tokenized through a payment gateway. Two JSON
 * requests, one for the readiness check and one for payment data, are assembled from small helpers
 * that each return one JSON fragment, and an equivalent PaymentDataRequest is built with the
 * library's builders. The JSON builders return null when org.json raises a JSONException. Auth
 * methods and card networks arrive as comma-separated strings.
 */
package com.belrevan.android.nativeapp;

import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay
{
    /**
     * Supplies the version pair that both JSON requests start from, and callers add the remaining
     * top-level keys to the returned object.
     */
    private static JSONObject getBaseRequest(int apiVersion, int apiVersionMinor) throws JSONException
    {
        JSONObject baseRequest = new JSONObject()
                .put("apiVersion", apiVersion)
                .put("apiVersionMinor", apiVersionMinor);

        return baseRequest;
    }

    /**
     * Gateway tokenization parameters are nested under "parameters", and org.json drops a key
     * whose value is null, so a null id leaves that key out.
     */
    private static JSONObject getTokenizationSpecification(String merchantPayPageId,
                                                           String merchantOrderId, String merchantTransactionId) throws JSONException
    {
        JSONObject tokenizationSpecificationJson = new JSONObject();
        tokenizationSpecificationJson.put("type", "PAYMENT_GATEWAY");

        tokenizationSpecificationJson.put("parameters",
            new JSONObject()
                .put("gateway", "vantiv")
                .put("vantiv:merchantPayPageId", merchantPayPageId)
                .put("vantiv:merchantOrderId", merchantOrderId)
                .put("vantiv:merchantTransactionId", merchantTransactionId)
                .put("vantiv:merchantReportGroup", "*web"));

        return tokenizationSpecificationJson;
    }

    /**
     * Each list string is split on commas and every piece trimmed, so "VISA, MASTERCARD" gives
     * ["VISA","MASTERCARD"]. Because split discards trailing empty pieces, "VISA," gives ["VISA"],
     * while ",VISA" keeps a leading empty entry.
     */
    private static JSONObject getBaseCardPaymentMethod(String allowedAuthMethodsString, String allowedCardNetworksString) throws JSONException
    {
        JSONObject baseCardPaymentMethod = new JSONObject();
        baseCardPaymentMethod.put("type", "CARD");

        String[] allowedAuthMethodsArray = allowedAuthMethodsString.split(",");

        JSONArray allowedAuthMethodsJson = new JSONArray();
        for (String allowedAuthMethodString : allowedAuthMethodsArray)
        {
            allowedAuthMethodsJson.put(allowedAuthMethodString.trim());
        }

        String[] allowedCardNetworksArray = allowedCardNetworksString.split(",");

        JSONArray allowedCardNetworksJson = new JSONArray();
        for (String allowedCardNetworkString : allowedCardNetworksArray)
        {
            allowedCardNetworksJson.put(allowedCardNetworkString.trim());
        }

        baseCardPaymentMethod.put("parameters",
            new JSONObject()
                .put("allowedAuthMethods", allowedAuthMethodsJson)
                .put("allowedCardNetworks", allowedCardNetworksJson));

        return baseCardPaymentMethod;
    }

    /**
     * The price stays a string, and status FINAL marks the total as not subject to change.
     */
    private static JSONObject getTransactionInfo(String price, String currencyCode) throws JSONException
    {
        JSONObject transactionInfoJson = new JSONObject()
                .put("currencyCode", currencyCode)
                .put("totalPrice", price)
                .put("totalPriceStatus", "FINAL");

        return transactionInfoJson;
    }

    private static JSONObject getMerchantInfo(String merchantName) throws JSONException
    {
        JSONObject merchantInfo = new JSONObject()
                .put("merchantName", merchantName);

        return merchantInfo;
    }

    /**
     * The readiness request carries only the versions and the card method, with no tokenization,
     * transaction or merchant info.
     */
    public static JSONObject getIsReadyToPayRequest(int apiVersion, int apiVersionMinor,
                                          String allowedAuthMethodsString, String allowedCardNetworksString)
    {
        try
        {
            JSONObject isReadyToPayRequest = getBaseRequest(apiVersion, apiVersionMinor);
            JSONObject baseCardPaymentMethod = getBaseCardPaymentMethod(allowedAuthMethodsString, allowedCardNetworksString);

            // The card method sits inside a one-element array under allowedPaymentMethods, the
            // shape the request format expects.
            isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(baseCardPaymentMethod));

            return isReadyToPayRequest;
        }
        catch (JSONException error)
        {
            // Returning null hides which helper failed, so callers only see that no request was
            // built.
            return null;
        }
    }

    public static JSONObject getPaymentDataRequestAsJson(String merchantPayPageId, String merchantOrderId,
                                                         String merchantTransactionId, String price, String currencyCode,
                                                         String merchantName, int apiVersion, int apiVersionMinor,
                                                         String allowedAuthMethodsString, String allowedCardNetworksString )
    {
        try
        {
            JSONObject paymentDataRequestJson = getBaseRequest(apiVersion, apiVersionMinor);
            JSONObject baseCardPaymentMethod = getBaseCardPaymentMethod(allowedAuthMethodsString, allowedCardNetworksString);

            // Tokenization is attached only here, to the card method object that is then wrapped
            // in allowedPaymentMethods.
            baseCardPaymentMethod.put("tokenizationSpecification", getTokenizationSpecification(merchantPayPageId,
                merchantOrderId, merchantTransactionId));

            paymentDataRequestJson.put("allowedPaymentMethods", new JSONArray().put(baseCardPaymentMethod));
            // Transaction and merchant info are added only to the payment-data request.
            paymentDataRequestJson.put("transactionInfo", getTransactionInfo(price, currencyCode));
            paymentDataRequestJson.put("merchantInfo", getMerchantInfo(merchantName));

            return paymentDataRequestJson;
        }
        catch (JSONException error)
        {
            // A JSONException from any helper aborts the whole request, so callers must handle
            // null.
            return null;
        }
    }

    /**
     * Builds the request through the wallet builders rather than JSON. It takes no version,
     * merchant name or network lists, and unlike the JSON form it requires phone number, shipping
     * address and email.
     */
    public static PaymentDataRequest getPaymentDataRequestAsObject(String merchantPayPageId, String merchantOrderId,
          String merchantTransactionId, String price, String currencyCode )
    {
        // The gateway parameters repeat the JSON tokenization specification key for key, including
        // the fixed report group.
        PaymentMethodTokenizationParameters params =
            PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", "vantiv")
                .addParameter("vantiv:merchantPayPageId", merchantPayPageId)
                .addParameter("vantiv:merchantOrderId", merchantOrderId)
                .addParameter("vantiv:merchantTransactionId", merchantTransactionId)
                .addParameter("vantiv:merchantReportGroup", "*web")
                .build();

        // Both plain and tokenized cards are accepted, and the boxed array is copied into an
        // ArrayList for addAllowedPaymentMethods.
        Integer[] allowedPaymentMethods =
            {
                WalletConstants.PAYMENT_METHOD_CARD,
                WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD
            };

       PaymentDataRequest request =
            PaymentDataRequest.newBuilder()
                .addAllowedPaymentMethods(new ArrayList<Integer>(Arrays.asList(allowedPaymentMethods)))
                .setPhoneNumberRequired(true)
                .setShippingAddressRequired(true)
                .setEmailRequired(true)
                .setTransactionInfo(
                    TransactionInfo.newBuilder()
                        .setCurrencyCode(currencyCode)
                        .setTotalPrice(price)
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .build())
            .setPaymentMethodTokenizationParameters(params)
            .build();

       return request;
    }
}
