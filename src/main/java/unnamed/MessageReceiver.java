/*
 * Receives MainService.ACTION_MESSAGE broadcasts, loads the message by its id through the
 * fragment's messageDao, and passes it to the fragment to refresh the matching conversation.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralveto.it.gjzxApp.common.service.MainService;

/** Hands each message MainService stored to the conversation list. */
public class MessageReceiver extends BroadcastReceiver {
    public final ChatListFragment fragment;

    public MessageReceiver(ChatListFragment fragment) {
        this.fragment = fragment;
    }

    /** Registers a receiver for the fragment with its activity. */
    public static MessageReceiver register(ChatListFragment fragment) {
        MessageReceiver receiver = new MessageReceiver(fragment);
        // Uses getActivity(), so it must be called while the fragment is attached; the receiver is
        // returned so the caller can unregister it.
        fragment.getActivity().registerReceiver(receiver, new IntentFilter(MainService.ACTION_MESSAGE));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "id" extra becomes 0 before the lookup.
        this.fragment.refreshContactWithMessage(this.fragment.messageDao.load(intent.getLongExtra("id", 0)));
    }
}
