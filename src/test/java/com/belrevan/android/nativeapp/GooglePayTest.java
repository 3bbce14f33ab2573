/*
 * Drives Google Pay through the page bridge against a PaymentsClient whose answers each test sets
 * with setAnswers (ready flag, payment token, failure status). Each test calls the bridge,
 * collects the scripts the app evaluates in the page with scripts(0), and reads the last request
 * the app built back as JSON to check the card and transaction fields.
 */
package com.belrevan.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest
{
    @After
    public void walletAnswersUnpaidAgain()
    {
        // The answers are set on the class rather than on a run, so they outlive the test; this
        // puts back the not-ready, no-token answers the next test starts from.
        PaymentsClient.setAnswers(false, null, null);
    }

    /**
     * Both requests put the card method first in allowedPaymentMethods, and its parameters carry
     * the networks and auth methods.
     */
    private static JSONObject cardParameters(JSONObject request) throws Exception
    {
        return request.getJSONArray("allowedPaymentMethods").getJSONObject(0).getJSONObject("parameters");
    }

    @Test
    public void readyWalletAndPaymentTokenReachThePage() throws Exception
    {
        AppRun run = AppRun.launch();
        // The token is JSON, with quotes and backslashes, and reaches the page as one string literal
        String token = "{\"signedMessage\":\"{\\\"tag\\\":\\\"a\\\"}\"}";
        PaymentsClient.setAnswers(true, token, null);

        // Networks and auth methods arrive as comma-and-space lists, and the checks below expect
        // JSON arrays, so "VISA, MASTERCARD" must become ["VISA","MASTERCARD"] with the spaces
        // gone.
        run.bridge().checkIfReadyToPay(2, 0, "VISA, MASTERCARD", "PAN_ONLY, CRYPTOGRAM_3DS");
        assertEquals(List.of("GBEMobileApp.nativeToJavaScript.readyToPay()"), run.scripts(0));
        JSONObject ready = cardParameters(new JSONObject(PaymentsClient.lastIsReadyToPayRequest.toJson()));
        assertEquals("[\"VISA\",\"MASTERCARD\"]", ready.getJSONArray("allowedCardNetworks").toString());
        assertEquals("[\"PAN_ONLY\",\"CRYPTOGRAM_3DS\"]", ready.getJSONArray("allowedAuthMethods").toString());

        run.bridge().requestPayment("page-1", "order-2", "transaction-3", "12.50", "USD", "Acme Racing", 2, 0, "PAN_ONLY", "VISA");
        // Gson quotes the token and escapes its quotes and backslashes, which is the literal the
        // app must write for the page to read the token back unchanged.
        assertEquals(List.of("GBEMobileApp.nativeToJavaScript.deliverPaymentToken(" + new Gson().toJson(token) + ")"), run.scripts(0));
        JSONObject request = new JSONObject(PaymentsClient.lastPaymentDataRequest.toJson());
        assertEquals("12.50", request.getJSONObject("transactionInfo").getString("totalPrice"));
        assertEquals("USD", request.getJSONObject("transactionInfo").getString("currencyCode"));
        assertEquals("Acme Racing", request.getJSONObject("merchantInfo").getString("merchantName"));
        JSONObject card = request.getJSONArray("allowedPaymentMethods").getJSONObject(0);
        // The merchant page, order and transaction ids travel in the tokenization parameters under
        // vantiv: keys, not in the card parameters.
        JSONObject gateway = card.getJSONObject("tokenizationSpecification").getJSONObject("parameters");
        assertEquals("page-1", gateway.getString("vantiv:merchantPayPageId"));
        assertEquals("order-2", gateway.getString("vantiv:merchantOrderId"));
        assertEquals("transaction-3", gateway.getString("vantiv:merchantTransactionId"));
        assertEquals("[\"PAN_ONLY\"]", cardParameters(request).getJSONArray("allowedAuthMethods").toString());
        assertEquals("[\"VISA\"]", cardParameters(request).getJSONArray("allowedCardNetworks").toString());
    }

    @Test
    public void notReadyCancelledAndFailedPaymentsDeliverNothing()
    {
        AppRun run = AppRun.launch();

        run.bridge().checkIfReadyToPay(2, 0, "VISA", "PAN_ONLY");
        run.bridge().requestPayment("page-1", "order-2", "transaction-3", "1.00", "USD", "Acme", 2, 0, "PAN_ONLY", "VISA");
        // Under the default answers neither call may write anything into the page.
        assertEquals(Collections.emptyList(), run.scripts(0));

        // Ready, but the payment fails with status code 409 and the message "declined".
        PaymentsClient.setAnswers(true, null, new Status(409, "declined"));
        run.bridge().requestPayment("page-1", "order-2", "transaction-3", "1.00", "USD", "Acme", 2, 0, "PAN_ONLY", "VISA");
        assertEquals(Collections.emptyList(), run.scripts(0));

        // Neither outcome leaves a script, so the log under the app's name is the only trace of
        // the cancel and the error.
        String logs = ShadowLog.getLogsForTag(NativeApp.applicationName).toString();
        assertTrue(logs.contains("Payment canceled"));
        assertTrue(logs.contains("Payment error: Status{statusCode=declined"));
    }
}
