/*
 * Each BiometricPrompt check ends in one of these outcomes; onVerifyFailed can repeat before the
 * end.
 */
package unnamed;

/**
 * Outcomes of the fingerprint prompt shown by BiometricPrompt.
 */
public interface FingerprintCallback {
    void onUsePassword();

    void onAuthSuccess();

    void onNoFingerprintEnrolled();

    void onVerifyFailed();

    void onHardwareUnavailable();

    void onCancel();
}
