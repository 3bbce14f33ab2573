/*
 * Adapts the platform fingerprint callback to IAuthenticationEventManager: each of the four
 * callbacks wraps its arguments in an AuthenticationEventData and forwards it to the manager
 * passed to the constructor.
 */
package com.belrevan.android.nativeapp;

import android.hardware.fingerprint.FingerprintManager;

public class FingerprintEventHandler extends FingerprintManager.AuthenticationCallback
{
    private IAuthenticationEventManager manager;

    public FingerprintEventHandler(IAuthenticationEventManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString)
    {
        manager.onAuthenticationError(new AuthenticationEventData(errorCode, errString));
    }

    @Override
    public void onAuthenticationFailed()
    {
        manager.onAuthenticationFailed(new AuthenticationEventData());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        manager.onAuthenticationHelp(new AuthenticationEventData(helpMsgId, helpString));
    }

    /**
     * The AuthenticationResult, and any crypto object it carries, is dropped, so the manager only
     * learns that matching succeeded.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        manager.onAuthenticationSucceeded(new AuthenticationEventData());
    }
}
