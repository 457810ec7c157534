package unnamed;

import android.graphics.Typeface;

public final class FontContract {

    /**
     * Receives the outcome of a font request.
     */
    public interface TypefaceCallback {
        void onTypefaceRetrieved(Typeface typeface);

        void onTypefaceRequestFailed(int reason);
    }
}
