package unnamed;

import android.graphics.Typeface;

public final class FontLoader {

    /**
     * Result code 0 means success; any other code is the failure reason.
     */
    public static class FontRequestResult {
        public final Typeface typeface;
        public final int resultCode;

        public FontRequestResult(Typeface typeface, int resultCode) {
            this.typeface = typeface;
            this.resultCode = resultCode;
        }

        public boolean isSuccess() {
            return resultCode == 0;
        }
    }
}
