/*
 * Timer task posted by ContactTouchListener on touch down; when it fires, the gesture counts as a
 * long press and no tap follows.
 */
package unnamed;

public class LongPressRunnable implements Runnable {
    public final ContactTouchListener touchListener;

    public LongPressRunnable(ContactTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        this.touchListener.longPressed = true;
    }
}
