package com.belrevan.android.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the fingerprint prompt and receives the authentication outcomes through
 * IAuthenticationEventManager. Each show() builds a new dialog and a new cancellation signal.
 */
public class FingerprintAuthenticationDialog implements IAuthenticationEventManager
{
    private static final long SUCCESS_DELAY_MILLIS = 1_000L;
    private static final long ERROR_TIMEOUT_MILLIS = 1_600L;

    private TextView fingerprintStatusView;
    private ImageView fingerprintIconView;
    private Button cancelButton;

    // The authentication dialog
    private AlertDialog authenticationDialog;

    /**
     * Kept in a field so that removeCallbacks can find and drop the same instance before a newer
     * message replaces the hint.
     */
    private Runnable showHintRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showHint();
        }
    };

    private int hintTextColor;
    private MainActivity mainActivity;
    private CancellationSignal cancellationSignal;

    // Set when the dialog dismisses itself (cancel button or successful login), so that later
    // authentication errors are ignored
    private boolean isSelfDismissed;

    public FingerprintAuthenticationDialog(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    // Inflate the 'fingerprint_dialog_container' view, and launch it using AlertDialog.Builder.
    // Start the fingerprint authentication; if it can't be started, fall back to the normal login.
    public void show()
    {
        View view = LayoutInflater.from(mainActivity).inflate(R.layout.fingerprint_dialog_container, null);
        fingerprintIconView = view.findViewById(R.id.fingerprint_icon);
        fingerprintStatusView = view.findViewById(R.id.fingerprint_status);
        // Keeps the layout's own text color so that showHint can restore it after the warning or
        // success color.
        hintTextColor = fingerprintStatusView.getCurrentTextColor();

        // Handling the cancel button to set 'isSelfDismissed' to 'true'. So when I will handle the 'dismiss' event, I will
        // able to discriminate between the fingerprint cancel button and the system 'back button'
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Set before dismiss because dismissing cancels the signal, and the error reported
                // for that cancellation must be ignored.
                isSelfDismissed = true;
                mainActivity.nativeToJavaScriptEnableLogin(false, false);
                authenticationDialog.dismiss();
            }
        });

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
        // Not cancelable, so back and outside touches do not close it. Only the cancel button,
        // success or the error timer dismiss it.
        alertBuilder.setCancelable(false)
                .setTitle(R.string.fingerprint_title)
                .setIcon(0)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        onDismissAction();
                    }
                });

        // Create the authentication dialog
        authenticationDialog = alertBuilder.create();

        // Create the cancellation signal object
        cancellationSignal = new CancellationSignal();

        // Launch the native authentication routine
        boolean isAuthenticationActionStarted = mainActivity.authenticateWithFingerprint(cancellationSignal,this);

        // The dialog is never shown here, so onDismissAction does not run for it.
        if(!isAuthenticationActionStarted)
        {
            mainActivity.nativeToJavaScriptEnableLogin(true, true);
            return;
        }

        // Show the authentication dialog
        authenticationDialog.show();
    }

    /**
     * Runs on every dismissal. It cancels the pending authentication once, and clearing the field
     * stops a second cancel.
     */
    private void onDismissAction()
    {
        if(cancellationSignal != null)
        {
            // Needed to cancel the authentication
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    // Will popup a message and enable the user to login with credentials
    public void onAuthenticationError(AuthenticationEventData eventData)
    {
        // If it was self-dismissed, then don't do anything
        if(isSelfDismissed)
        {
            return;
        }

        String errorMsgToLog = String.format("Authentication error: %s", eventData.Message);
        Log.i(NativeApp.applicationName, errorMsgToLog);
        // Disables the cancel button, so nothing else can dismiss the dialog during the 1.6 s
        // before the timer below closes it.
        showError(eventData.Message, true);

        fingerprintIconView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mainActivity.nativeToJavaScriptEnableLogin(false, false);
                authenticationDialog.dismiss();
            }
        }, ERROR_TIMEOUT_MILLIS);
    }

    @Override
    // On fail, the user can retry the recognition (specially if it not match the finger print)
    public void onAuthenticationFailed(AuthenticationEventData eventData) // Parameter is not used...
    {
        // No match: authentication keeps running, so the dialog stays open and the hint returns
        // after 1.6 s.
        String failureMsg = mainActivity.getString(R.string.fingerprint_failure);
        Log.i(NativeApp.applicationName, failureMsg);

        // The user can tries again
        showError(failureMsg, false);
    }

    @Override
    // Shows the help message to the user
    public void onAuthenticationHelp(AuthenticationEventData eventData)
    {
        // Display the error
        showError(eventData.Message, false);
    }

    @Override
    // Shows the success message, then logs the user in with the stored credentials
    public void onAuthenticationSucceeded(AuthenticationEventData eventData)
    {
        String successMsg = mainActivity.getString(R.string.fingerprint_success);
        Log.i(NativeApp.applicationName, successMsg);
        // The success message stays visible for SUCCESS_DELAY_MILLIS (1 s) before login and
        // dismissal.
        showSuccess(successMsg);

        // Small delay before logging in and closing the dialog
        fingerprintIconView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Discriminates between system back button and system callback
                isSelfDismissed = true;
                mainActivity.nativeToJavaScriptLoginWithCredentials();
                authenticationDialog.dismiss();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showSuccess(final CharSequence successMsg)
    {
        // Posted to the main looper so the view changes run on the UI thread whichever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Disabled so that cancel cannot be clicked during the delay before login.
                cancelButton.setEnabled(false);
                // Drops any hint reset still pending from an earlier error, which would otherwise
                // overwrite this message.
                fingerprintStatusView.removeCallbacks(showHintRunnable);
                fingerprintStatusView.setText(successMsg);
                fingerprintStatusView.setTextColor(mainActivity.getResources().getColor(R.color.success_color));
                fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_success);
            }
        });
    }

    private void showError(final CharSequence errorMsg, final boolean disableCancelButton)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (disableCancelButton)
                {
                    cancelButton.setEnabled(false);
                }

                fingerprintStatusView.removeCallbacks(showHintRunnable);
                fingerprintStatusView.setText(errorMsg);
                fingerprintStatusView.setTextColor(mainActivity.getResources().getColor(R.color.warning_color));
                fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_error);
                // After ERROR_TIMEOUT_MILLIS (1.6 s) the hint text, color and icon come back,
                // unless a later message removes this callback first.
                fingerprintStatusView.postDelayed(showHintRunnable, ERROR_TIMEOUT_MILLIS);
            }
        });
    }

    private void showHint()
    {
        fingerprintStatusView.setText(mainActivity.getString(R.string.fingerprint_hint));
        fingerprintStatusView.setTextColor(hintTextColor);
        fingerprintIconView.setImageResource(R.drawable.ic_fingerprint_black_24dp);
    }
}
