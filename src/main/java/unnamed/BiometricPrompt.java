/*
 * Runs a single fingerprint check. Builder collects the activity, the callback and the button
 * colour. show() reports a missing sensor or missing fingerprints at once; otherwise it opens a
 * non-cancelable dialog while FingerprintManager listens. The dialog and the CancellationSignal
 * are shared by the button handlers and the authentication callback. Whichever side ends the check
 * first closes the dialog, and the other side then finds it closed.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.ralveto.it.gjzxApp.R;

/**
 * Fingerprint prompt built on the platform's FingerprintManager, with a small dialog of its own.
 */
public class BiometricPrompt {

    public static class Builder {
        private final Activity activity;
        private FingerprintCallback callback;
        /**
         * Text colour for both buttons; if it is never set it stays 0, which Android draws as
         * fully transparent.
         */
        private int color;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setCallback(FingerprintCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The accent colour of the dialog's buttons. */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * Reports missing hardware or fingerprints at once; otherwise listens for a finger while
         * the dialog is open.
         */
        public void show() {
            // The callback must be set before show(), because every path below calls it.
            FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (manager == null || !manager.isHardwareDetected()) {
                callback.onHardwareUnavailable();
                return;
            }
            if (!manager.hasEnrolledFingerprints()) {
                callback.onNoFingerprintEnrolled();
                return;
            }
            // Each show() gets its own signal; cancelling it stops the sensor, and the platform
            // then reports FINGERPRINT_ERROR_CANCELED.
            final CancellationSignal signal = new CancellationSignal();
            // Each button closes the dialog before cancelling, so the cancel error that follows
            // finds it closed and is not reported a second time.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.biometricprompt_verify_fingerprint)
                    .setCancelable(false)
                    .setNegativeButton(R.string.biometricprompt_usepwd, (d, which) -> {
                        d.dismiss();
                        signal.cancel();
                        callback.onUsePassword();
                    })
                    .setPositiveButton(R.string.biometricprompt_cancel, (d, which) -> {
                        d.dismiss();
                        signal.cancel();
                        callback.onCancel();
                    })
                    .create();
            dialog.show();
            // getButton returns the buttons only once the dialog is shown, so the colour has to be
            // applied after show().
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);

            // A null crypto object means plain fingerprint matching, and a null handler sends the
            // callbacks to the main thread.
            manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    dialog.dismiss();
                    callback.onAuthSuccess();
                }

                @Override
                public void onAuthenticationFailed() {
                    // The sensor keeps listening, so the dialog stays open for another try.
                    callback.onVerifyFailed();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Both cancel codes arrive here. After a button's signal.cancel() the dialog
                    // is already closed and nothing is reported. After a system cancel it is still
                    // open, so onCancel is sent exactly once.
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            callback.onCancel();
                        }
                    } else {
                        // Any other error, such as a lockout, is shown in the open dialog without
                        // a callback; the buttons remain the only way out.
                        dialog.setMessage(errString);
                    }
                }
            }, null);
        }
    }
}
