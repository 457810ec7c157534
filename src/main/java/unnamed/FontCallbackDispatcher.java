/*
 * Relays a font load result to a FontsContractCompat callback on the given handler's thread. A
 * success delivers the typeface; otherwise the result code is delivered as a failure.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat;

public class FontCallbackDispatcher {
    public final FontsContractCompat.FontRequestCallback callback;
    public final Handler handler;

    public FontCallbackDispatcher(FontsContractCompat.FontRequestCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * isSuccess picks the branch, and the result object supplies either its typeface or its
     * resultCode.
     */
    public void dispatchResult(FontLoader.FontRequestResult result) {
        if (result.isSuccess()) {
            notifySuccess(result.typeface);
        } else {
            notifyError(result.resultCode);
        }
    }

    /**
     * Both notify methods post instead of calling the callback directly, so it runs on the
     * handler's looper rather than on the caller's thread.
     */
    public final void notifySuccess(final Typeface typeface) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                FontCallbackDispatcher.this.callback.onTypefaceRetrieved(typeface);
            }
        });
    }

    public final void notifyError(final int errorCode) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                FontCallbackDispatcher.this.callback.onTypefaceRequestFailed(errorCode);
            }
        });
    }
}
