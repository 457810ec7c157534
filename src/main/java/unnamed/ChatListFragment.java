/*
 * Fragment listing chat conversations as ContactShowInfo rows keyed by talker user id, backed by
 * greenDAO tables of contacts and messages. initViews builds the first list from dbManager once
 * the view exists, and register(this) hands the fragment to MessageReceiver. Later, touches,
 * activity results and incoming messages call the synchronized refresh methods. These edit the
 * shared contacts list in place or move a talker to index 0, then notify the adapter. The read
 * value of a row works as an unread counter in several paths, and markRead clears it together with
 * each message's status of 1.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.activity.MainActivity;
import com.ralveto.it.gjzxApp.common.ContactShowInfo;
import com.ralveto.it.gjzxApp.db.ctmessage;
import com.ralveto.it.gjzxApp.db.dbManager;
import com.ralveto.it.gjzxApp.db.rcontact;
import com.ralveto.it.gjzxApp.greendao.gen.ctmessageDao;
import com.ralveto.it.gjzxApp.greendao.gen.rcontactDao;
import com.ralveto.it.gjzxApp.util.DateUtils;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;
import com.ralveto.it.gjzxApp.util.StringUtil;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class ChatListFragment extends Fragment {
    public ChatListAdapter adapter;
    /**
     * Row data in display order; index 0 is the top of the list, where new or refreshed talkers
     * are inserted.
     */
    public List<ContactShowInfo> contacts;
    public rcontactDao contactDao;
    /**
     * Created in the constructor and shared with ContactTouchListener, which posts and clears its
     * long-press timer on it.
     */
    public Handler handler;
    public ListView listView;
    public MessageReceiver messageReceiver;
    public ctmessageDao messageDao;
    /**
     * The logged-in user's id and name, read in initViews and passed to each
     * dbManager.getcontactShow lookup.
     */
    public String userId;
    public String userName;

    public ChatListFragment() {
        this.handler = new Handler();
        this.contacts = new ArrayList<>();
    }

    /**
     * Must run after onCreateView, since it uses getView(). The login record from ObjectSaveUtil
     * supplies userId and userName before dbManager builds the first list. Taps are handled by
     * ContactTouchListener rather than an item click listener, and the iv_zwxx view shows while
     * the list is empty.
     */
    public void initViews() {
        this.listView = getView().findViewById(R.id.chatlist);
        this.listView.setEmptyView(getView().findViewById(R.id.iv_zwxx));
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(getActivity());
        this.userId = loginResult.getUserid();
        this.userName = loginResult.getUserName();
        this.contactDao = MyAppliction.getInstance().getDaoSession().getRcontactDao();
        this.messageDao = MyAppliction.getInstance().getDaoSession().getCtmessageDao();
        this.contacts = dbManager.getcontactShowList(this.userId, this.userName);
        this.adapter = new ChatListAdapter(getActivity(), R.layout.item_wechat_main, this.contacts);
        this.listView.setAdapter(this.adapter);
        this.listView.setDivider(null);
        this.listView.setCacheColorHint(Color.TRANSPARENT);
        this.listView.setSelector(new ColorDrawable());
        this.listView.setOnTouchListener(new ContactTouchListener(this));
    }

    /**
     * Updates each talker's row in place without reordering. The read value becomes the message's
     * isSend, and time, text and type are copied from the message. A talker with no row is looked
     * up through dbManager and prepended; if the lookup returns nothing, that message is dropped.
     * The adapter is notified once, after the loop.
     */
    public synchronized void updateContactsFromMessages(List<ctmessage> msgList) {
        for (ctmessage m : msgList) {
            boolean found = false;
            if (!(this.contacts == null || this.contacts.size() <= 0)) {
                for (ContactShowInfo item : this.contacts) {
                    if (m.getTalker().equals(item.getUserid())) {
                        item.setRead(m.getIsSend());
                        item.setLastMsgTime(DateUtils.getTimeStringAutoShort2(m.getCreateTime(), false));
                        item.setLastMsg(m.getContent());
                        item.setType(m.getType());
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                List<ContactShowInfo> currentContacts = dbManager.getcontactShow(m.getTalker(), this.userId, this.userName);
                if (currentContacts.size() > 0) {
                    this.contacts.add(0, currentContacts.get(0));
                }
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Clears the unread state of the row at pos. Every stored message from that talker with status
     * 1 is set to status 0 and written back in one transaction, then the row's read value is set
     * to 0. ContactTouchListener calls this right after launching the chat.
     */
    public final void markRead(int pos) {
        ContactShowInfo curr_contact = this.contacts.get(pos);
        QueryBuilder<ctmessage> qb = this.messageDao.queryBuilder();
        qb.where(ctmessageDao.Properties.Status.eq(1), ctmessageDao.Properties.Talker.eq(curr_contact.getUserid()));
        List<ctmessage> tmpList = qb.list();
        for (ctmessage message : tmpList) {
            message.setStatus(0);
        }
        this.messageDao.updateInTx(tmpList);
        curr_contact.setRead(0);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the row at pos with a fresh dbManager row at index 0. The lookup runs before remove
     * because it needs that row's user id. If the lookup returns nothing, the row simply
     * disappears. Called from onActivityResult with the position the chat screen was opened with.
     */
    public synchronized void refreshContactAt(int pos) {
        List<ContactShowInfo> currentContacts = dbManager.getcontactShow(this.contacts.get(pos).getUserid(), this.userId, this.userName);
        
        this.contacts.remove(pos);
        if (currentContacts.size() > 0) {
            this.contacts.add(0, currentContacts.get(0));
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Applies a message to its talker's row, and moves the row to the top only when the message's
     * isSend is greater than the row's current read value. For example, read 0 and isSend 1 moves
     * it, while read 1 and isSend 1 updates it in place. A move replaces the row with a fresh
     * dbManager row. An unknown talker is fetched and prepended.
     */
    public synchronized void refreshContactWithSentStatus(ctmessage m) {
        boolean found = false;
        boolean moveToTop = false;
        ContactShowInfo updatedItem = null;
        for (ContactShowInfo item : this.contacts) {
            if (item.getUserid().equals(m.getTalker())) {
                if (m.getIsSend() > item.isRead()) {
                    moveToTop = true;
                }
                item.setRead(m.getIsSend());
                item.setLastMsgTime(DateUtils.getTimeStringAutoShort2(m.getCreateTime(), false));
                item.setLastMsg(m.getContent());
                item.setType(m.getType());
                found = true;
                updatedItem = item;
            }
        }
        if (found) {
            if (moveToTop) {
                this.contacts.remove(updatedItem);
                List<ContactShowInfo> currentContacts = dbManager.getcontactShow(m.getTalker(), this.userId, this.userName);
                if (currentContacts.size() > 0) {
                    this.contacts.add(0, currentContacts.get(0));
                }
            }
            this.adapter.notifyDataSetChanged();
        } else {
            List<ContactShowInfo> currentContacts = dbManager.getcontactShow(m.getTalker(), this.userId, this.userName);
            if (currentContacts.size() > 0) {
                this.contacts.add(0, currentContacts.get(0));
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one summary per run of consecutive messages from the same talker, so msgList must
     * keep each talker's messages together. For talkers A, A, B it yields A with read 2 and B with
     * read 1. A new run stores the running count on the previous summary and restarts at 0, and
     * each message then adds 1. The summaries are merged into contacts as in
     * updateContactsFromMessages, except that unknown talkers keep the counted read value.
     */
    public synchronized void loadRecentConversations(List<ctmessage> msgList) {
        List<ContactShowInfo> ds = new ArrayList<>();
        String lastContact = "";
        int readNumer = 0;
        int i = 0;
        // Messages are grouped by talker; readNumer counts the messages of the current group.
        for (ctmessage tmp_conversation : msgList) {
            i++;
            if (!lastContact.equals(tmp_conversation.getTalker())) {
                if (ds.size() > 0) {
                    ds.get(ds.size() - 1).setRead(readNumer);
                }
                ContactShowInfo s_contact_info = new ContactShowInfo();
                s_contact_info.setLastMsgTime(DateUtils.getTimeStringAutoShort2(tmp_conversation.getCreateTime(), false));
                s_contact_info.setRead(1);
                s_contact_info.setUserid(tmp_conversation.getTalker());
                s_contact_info.setType(tmp_conversation.getType());
                s_contact_info.setLastMsg(tmp_conversation.getContent());
                QueryBuilder<rcontact> qb = this.contactDao.queryBuilder();
                qb.where(rcontactDao.Properties.Userid.eq(tmp_conversation.getTalker()));
                rcontact currentContact = qb.unique();
                // A head image is set only when a contact row exists with a non-empty reserved1,
                // which is appended to a fixed prefix.
                if (!(currentContact == null || StringUtil.isEmpty(currentContact.getReserved1()))) {
                    s_contact_info.setHeadImage("https://chat.example" + currentContact.getReserved1());
                }
                // For these message types the preview shows a sender name instead of the content.
                // It uses the user's own name for sent messages and otherwise the contact's
                // username when known; if neither applies, the content stays.
                if (s_contact_info.getType() == 2 || s_contact_info.getType() == 3 || s_contact_info.getType() == 4 || s_contact_info.getType() == 5 || s_contact_info.getType() == 6 || s_contact_info.getType() == 7 || s_contact_info.getType() == 9 || s_contact_info.getType() == 10) {
                    if (tmp_conversation.getIsSend() == 1) {
                        s_contact_info.setLastMsg(this.userName);
                    } else if (!(currentContact == null || StringUtil.isEmpty(currentContact.getUsername()))) {
                        s_contact_info.setLastMsg(currentContact.getUsername());
                    }
                }
                ds.add(s_contact_info);
                lastContact = tmp_conversation.getTalker();
                readNumer = 0;
            }
            if (!(lastContact == null || !lastContact.equals(tmp_conversation.getTalker()))) {
                readNumer++;
            }
            // i equals msgList.size() only on the last message, which closes the final run with
            // its count.
            if (i == msgList.size()) {
                ds.get(ds.size() - 1).setRead(readNumer);
            }
        }
        for (ContactShowInfo ci : ds) {
            boolean found = false;
            for (ContactShowInfo eci : this.contacts) {
                if (ci.getUserid().equals(eci.getUserid())) {
                    eci.setRead(ci.isRead());
                    eci.setLastMsgTime(ci.getLastMsgTime());
                    eci.setLastMsg(ci.getLastMsg());
                    eci.setType(ci.getType());
                    found = true;
                    break;
                }
            }
            if (!found) {
                List<ContactShowInfo> currentContacts = dbManager.getcontactShow(ci.getUserid(), this.userId, this.userName);
                if (currentContacts.size() > 0) {
                    ContactShowInfo currentContactInfo = currentContacts.get(0);
                    currentContactInfo.setRead(ci.isRead());
                    this.contacts.add(0, currentContactInfo);
                }
            }
        }
        // An empty msgList produces no summaries, so no redraw is requested.
        if (ds.size() > 0) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the talker with this user id to the top by replacing its row with a fresh dbManager
     * row. If the talker was absent, it is prepended when the lookup finds it. The loop breaks
     * right after removing, so the list is not iterated again once it has changed.
     */
    public synchronized void refreshContactById(String userid) {
        boolean found = false;
        List<ContactShowInfo> currentContacts;
        for (ContactShowInfo target_item : this.contacts) {
            if (userid.equals(target_item.getUserid())) {
                currentContacts = dbManager.getcontactShow(userid, this.userId, this.userName);
                this.contacts.remove(target_item);
                this.contacts.add(0, currentContacts.get(0));
                this.adapter.notifyDataSetChanged();
                found = true;
                break;
            }
        }
        if (!found) {
            currentContacts = dbManager.getcontactShow(userid, this.userId, this.userName);
            if (currentContacts.size() > 0) {
                this.contacts.add(0, currentContacts.get(0));
            }
            this.adapter.notifyDataSetChanged();
        }
        MyAppliction.getInstance().setToken("");
    }


    /**
     * Runs initViews here, after the view exists, then registers the message receiver with this
     * fragment as its target.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        this.messageReceiver = MessageReceiver.register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onActivityCreated.
        if (this.messageReceiver != null) {
            getActivity().unregisterReceiver(this.messageReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 carries the position string that ContactTouchListener put in the chat
        // intent; it is parsed back to refresh that row, so data must not be null here.
        if (resultCode == 1) {
            refreshContactAt(Integer.parseInt(data.getStringExtra("position")));
        } else if (resultCode == 2) {
            data.getStringExtra("userid");
            MainActivity activity = (MainActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contentfragment, container, false);
    }


    /**
     * Handles an incoming message. A status of 1 adds one to the talker's unread count, so 2
     * becomes 3. The matched row is then replaced at index 0 by a fresh dbManager row carrying
     * that count, so each matched message moves its talker to the top. An unknown talker is
     * fetched and prepended with the lookup's own read value.
     */
    public synchronized void refreshContactWithMessage(ctmessage m) {
        boolean found = false;
        boolean exists = false;
        int items = 0;
        ContactShowInfo updatedItem = null;
        for (ContactShowInfo item : this.contacts) {
            if (item.getUserid().equals(m.getTalker())) {
                exists = true;
                if (m.getStatus() == 1) {
                    item.setRead(item.isRead() + 1);
                }
                items = item.isRead();
                item.setLastMsgTime(DateUtils.getTimeStringAutoShort2(m.getCreateTime(), false));
                item.setLastMsg(m.getContent());
                item.setType(m.getType());
                found = true;
                updatedItem = item;
            }
        }
        if (found) {
            if (exists) {
                this.contacts.remove(updatedItem);
                List<ContactShowInfo> currentContacts = dbManager.getcontactShow(m.getTalker(), this.userId, this.userName);
                if (currentContacts.size() > 0) {
                    ContactShowInfo currentItem = currentContacts.get(0);
                    currentItem.setRead(items);
                    this.contacts.add(0, currentItem);
                }
            }
            this.adapter.notifyDataSetChanged();
        } else {
            List<ContactShowInfo> currentContacts = dbManager.getcontactShow(m.getTalker(), this.userId, this.userName);
            if (currentContacts.size() > 0) {
                this.contacts.add(0, currentContacts.get(0));
            }
            this.adapter.notifyDataSetChanged();
        }
    }
}
