/*
 * Receives the four fingerprint outcomes (error, failure, help and success), each carrying an
 * AuthenticationEventData.
 */
package com.belrevan.android.nativeapp;

public interface IAuthenticationEventManager
{
    void onAuthenticationError(AuthenticationEventData eventData);
    void onAuthenticationFailed(AuthenticationEventData eventData);
    void onAuthenticationHelp(AuthenticationEventData eventData);
    void onAuthenticationSucceeded(AuthenticationEventData eventData);
}
