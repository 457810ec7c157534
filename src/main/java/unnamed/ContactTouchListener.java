/*
 * Turns raw touches on the conversation list into taps. A press schedules LongPressRunnable, a
 * drag sets moved, and a release with neither flag opens the conversation under the press point.
 * The flags are set here and by LongPressRunnable, and are cleared on a release that was not a tap
 * or on cancel. Returning false from onTouch leaves the ListView's own scrolling and selection
 * handling in place.
 */
package unnamed;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.activity.ActivityChat;
import com.ralveto.it.gjzxApp.activity.YwhShowActivity;
import com.ralveto.it.gjzxApp.common.ContactShowInfo;

public class ContactTouchListener implements View.OnTouchListener {
    public final ChatListFragment fragment;
    /**
     * Coordinates of the last ACTION_DOWN, used both for the drag threshold and to find the tapped
     * row.
     */
    public int downX;
    public int downY;
    /**
     * Set by LongPressRunnable when the 500 ms timer fires; it suppresses the tap on release.
     */
    public boolean longPressed;
    public boolean moved;

    public ContactTouchListener(ChatListFragment fragment) {
        this.fragment = fragment;
        this.moved = false;
        this.longPressed = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Records the point and schedules the long press after 500 ms.
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) event.getX();
                this.downY = (int) event.getY();
                this.fragment.handler.postDelayed(new LongPressRunnable(this), 500);
                break;
            // removeCallbacksAndMessages(null) clears every pending callback on the fragment's
            // handler, not only the long press.
            case MotionEvent.ACTION_UP:
                Intent intent;
                this.fragment.handler.removeCallbacksAndMessages(null);
                if (!this.moved && !this.longPressed) {
                    // The row is found from the down point, not the release point; pointToPosition
                    // returns a negative value when no row is there.
                    int position = this.fragment.listView.pointToPosition(this.downX, this.downY);
                    if (position >= 0) {
                        ContactShowInfo target_contact = this.fragment.contacts.get(position);
                        // Account type 0 opens ActivityChat with request code 1, and type 1 opens
                        // YwhShowActivity with request code 2; other types do nothing. The
                        // position travels as a string so that onActivityResult can refresh the
                        // same row.
                        if (target_contact.getAccountType() == 0) {
                            intent = new Intent(this.fragment.getActivity(), ActivityChat.class);
                            intent.putExtra("userName", target_contact.getUsername());
                            intent.putExtra("userid", target_contact.getUserid());
                            intent.putExtra("position", String.valueOf(position));
                            MyAppliction.getInstance().setAccount(target_contact.getUserid());
                            this.fragment.startActivityForResult(intent, 1);
                            // The unread state is cleared as soon as the chat is launched, using
                            // the same position.
                            this.fragment.markRead(position);
                        } else if (target_contact.getAccountType() == 1) {
                            intent = new Intent(this.fragment.getActivity(), YwhShowActivity.class);
                            intent.putExtra("userName", target_contact.getUsername());
                            intent.putExtra("userid", target_contact.getUserid());
                            intent.putExtra("position", String.valueOf(position));
                            intent.putExtra("appType", "1");
                            this.fragment.startActivityForResult(intent, 2);
                        }
                    }
                } else {
                    // A release after a drag or a long press only resets the flags, so the next
                    // gesture starts clean.
                    this.moved = false;
                    this.longPressed = false;
                }
                break;
            // More than 50 px on either axis counts as a drag and cancels the pending long press.
            case MotionEvent.ACTION_MOVE:
                int currentX = (int) event.getX();
                int currentY = (int) event.getY();
                int xOffset = Math.abs(currentX - this.downX);
                int yOffset = Math.abs(currentY - this.downY);
                if (xOffset > 50 || yOffset > 50) {
                    this.moved = true;
                    this.fragment.handler.removeCallbacksAndMessages(null);
                    break;
                }
                break;
            // A parent took the gesture, so the pending long press is dropped and both flags are
            // reset.
            case MotionEvent.ACTION_CANCEL:
                this.fragment.handler.removeCallbacksAndMessages(null);
                this.moved = false;
                this.longPressed = false;
                break;
        }
        return false;
    }
}
