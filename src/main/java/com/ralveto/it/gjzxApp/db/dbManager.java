/*
 * Read-only queries over the message and contact tables, shaped into ContactShowInfo rows for the
 * conversation list. Both public methods find the newest message of a talker and pass it to
 * showInfo. showInfo then adds the contact name, avatar and unread count with two more queries per
 * row.
 */
package com.ralveto.it.gjzxApp.db;

import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.common.ContactShowInfo;
import com.ralveto.it.gjzxApp.greendao.gen.ctmessageDao;
import com.ralveto.it.gjzxApp.greendao.gen.rcontactDao;
import com.ralveto.it.gjzxApp.util.DateUtils;
import com.ralveto.it.gjzxApp.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Builds the conversation list rows from the local database. */
public class dbManager {

    /** One row per talker other than the user, newest conversation first. */
    public static List<ContactShowInfo> getcontactShowList(String userId, String userName) {
        List<ContactShowInfo> list = new ArrayList<>();
        Set<String> talkers = new HashSet<>();
        // Loads every message newest first, with id breaking ties, so the first message met per
        // talker is its latest. For example, A at 300, B at 200 and A at 100 give row A (300),
        // then row B (200).
        for (ctmessage m : messageDao().queryBuilder().orderDesc(ctmessageDao.Properties.CreateTime, ctmessageDao.Properties.Id).list()) {
            // The user's own id never gets a row. Set.add returns false for a talker already
            // listed, which skips that talker's older messages.
            if (!m.getTalker().equals(userId) && talkers.add(m.getTalker())) {
                list.add(showInfo(m, userName));
            }
        }
        return list;
    }

    /** The row of this talker, or an empty list when there is no message with them. */
    public static List<ContactShowInfo> getcontactShow(String talker, String userId, String userName) {
        List<ContactShowInfo> list = new ArrayList<>();
        // Uses the same ordering as the full list, and limit(1) keeps only this talker's newest
        // message.
        List<ctmessage> last = messageDao().queryBuilder().where(ctmessageDao.Properties.Talker.eq(talker))
                .orderDesc(ctmessageDao.Properties.CreateTime, ctmessageDao.Properties.Id).limit(1).list();
        if (last.size() > 0) {
            list.add(showInfo(last.get(0), userName));
        }
        return list;
    }

    /** The row for the talker of m, its newest message. */
    private static ContactShowInfo showInfo(ctmessage m, String userName) {
        // unique returns null when no contact matches and throws when more than one does, so a
        // userid must appear in only one contact row.
        rcontact contact = MyAppliction.getInstance().getDaoSession().getRcontactDao().queryBuilder()
                .where(rcontactDao.Properties.Userid.eq(m.getTalker())).unique();
        ContactShowInfo info = new ContactShowInfo();
        info.setUserid(m.getTalker());
        // Starts with the talker id as the name; it is replaced only by a non-empty contact name
        // below.
        info.setUsername(m.getTalker());
        info.setLastMsg(m.getContent());
        info.setLastMsgTime(DateUtils.getTimeStringAutoShort2(m.getCreateTime(), false));
        info.setType(m.getType());
        // Counts every message from this talker with status 1, not only the newest one.
        info.setRead((int) messageDao().queryBuilder().where(ctmessageDao.Properties.Talker.eq(m.getTalker()),
                ctmessageDao.Properties.Status.eq(1)).count());
        if (contact != null) {
            if (!StringUtil.isEmpty(contact.getUsername())) {
                info.setUsername(contact.getUsername());
            }
            if (!StringUtil.isEmpty(contact.getReserved1())) {
                // reserved1 is appended to the fixed chat server base to form the full avatar
                // address.
                info.setHeadImage("https://chat.example" + contact.getReserved1());
            }
            info.setAccountType(contact.getAccountType());
        }
        // For pictures, transfers, red packets and the like the preview is a name: the user's own
        // when the message was sent, else the contact's if known.
        int type = m.getType();
        // For example, a received type 7 from a contact named with text shows that name. If the
        // contact is unknown or has no name, the stored content stays as the preview.
        if ((type >= 2 && type <= 7) || type == 9 || type == 10) {
            if (m.getIsSend() == 1) {
                info.setLastMsg(userName);
            } else if (!(contact == null || StringUtil.isEmpty(contact.getUsername()))) {
                info.setLastMsg(contact.getUsername());
            }
        }
        return info;
    }

    private static ctmessageDao messageDao() {
        return MyAppliction.getInstance().getDaoSession().getCtmessageDao();
    }
}
