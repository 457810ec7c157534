/*
 * Pairs a typeface with the result code of a FontsContractCompat font request.
 */
package unnamed;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

public final class FontLoader {

    /**
     * Result code RESULT_OK means success; any other code is the failure reason.
     */
    public static class FontRequestResult {
        public final Typeface typeface;
        public final int resultCode;

        public FontRequestResult(Typeface typeface, int resultCode) {
            this.typeface = typeface;
            this.resultCode = resultCode;
        }

        public boolean isSuccess() {
            // Only FontRequestCallback.RESULT_OK counts as success; any other code reads as
            // failure, even when a typeface is present.
            return resultCode == FontsContractCompat.FontRequestCallback.RESULT_OK;
        }
    }
}
