/*
 * Robolectric tests of the conversation list and the chat screen against the local database.
 * Before each test, seed() stores the logged-in user u1001, two contacts and four messages. The
 * helpers build MainActivity, drive touches, advance the main looper and print the rows as
 * "userid:unread". The expected strings encode the app's ordering and unread rules, so a changed
 * rule shows up as a changed string.
 */
package com.ralveto.it.gjzxApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.core.content.FileProvider;

import com.ralveto.it.gjzxApp.activity.*;
import com.ralveto.it.gjzxApp.common.*;
import com.ralveto.it.gjzxApp.common.service.*;
import com.ralveto.it.gjzxApp.db.*;
import com.ralveto.it.gjzxApp.greendao.gen.*;
import com.ralveto.it.gjzxApp.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import io.socket.client.*;
import stubs.ChatServerStub;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {
    private final long now = System.currentTimeMillis();
    private DaoSession db;
    private MainActivity host;

    /**
     * Arguments follow the ctmessage constructor: talker, content, type, isSend, status and time;
     * the null id leaves id assignment to the database.
     */
    private static ctmessage m(String talker, String text, int type, int isSend, int status, long t) {
        return new ctmessage(null, talker, text, type, isSend, status, t);
    }

    // 张三 (u1001) chats with 李四 (u2) and 服务号 (u3, type 1)
    @Before
    public void seed() {
        // The received messages with status 1 count as unread, which is why the list expects u2:2
        // and u3:0; the memo is one the user sent.
        var lr = new LoginResult();
        lr.setUserid("u1001");
        lr.setUserName("张三");
        ObjectSaveUtil.saveObject(RuntimeEnvironment.getApplication(), lr);
        db = MyAppliction.getInstance().getDaoSession();
        db.insert(new rcontact(null, "u2", "李四", 0, null, null));
        db.insert(new rcontact(null, "u3", "服务号", 1, null, null));
        db.insert(m("u2", "hi", 1, 0, 1, now - 3));
        db.insert(m("u2", "ok?", 1, 0, 1, now - 2));
        db.insert(m("u3", "note", 1, 0, 0, now - 1));
        db.insert(m("u1001", "memo", 1, 1, 0, now));
    }

    private ChatListFragment list() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(host).getNextStartedActivityForResult() != null) ; // permission requests
        return (ChatListFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_chatlist);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due; 0 runs only
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String rows(ChatListFragment f) {
        var s = "";
        // For example, u3 with 0 unread and u2 with 2 print as "u3:0 u2:2".
        for (var c : f.contacts) s += c.getUserid() + ":" + c.isRead() + " ";
        return s.trim();
    }

    private String newest() {
        var n = db.queryBuilder(ctmessage.class).orderDesc(ctmessageDao.Properties.Id).limit(1).unique();
        // isSend and status are joined without a space, so "2 10" reads as type 2, sent, status 0.
        return n.getTalker() + " " + n.getContent() + " " + n.getType() + " " + n.getIsSend() + n.getStatus();
    }

    @Test
    public void listShowsConversations() {
        var f = list();
        // u3's note is newer than u2's last message, so u3 comes first; the user's own memo makes
        // no row.
        assertEquals("u3:0 u2:2", rows(f));
        var row = f.adapter.getView(1, null, f.listView);
        var text = "";
        // Row 1 is u2: its name, its newest message and its unread count of 2.
        for (int id : new int[]{R.id.tv_name, R.id.tv_msg, R.id.tv_unread}) text += ((TextView) row.findViewById(id)).getText() + " ";
        assertEquals("李四 ok? 2 ", text);
        assertEquals(View.GONE, f.adapter.getView(0, null, f.listView).findViewById(R.id.tv_unread).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.iv_zwxx).getVisibility());
        host = Robolectric.buildActivity(MainActivity.class).setup().recreate().get(); // as after a rotation
        f = (ChatListFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_chatlist);
        assertEquals("u3:0 u2:2", rows(f));
    }

    private static void press(ContactTouchListener t, int y, int y2, long ms) {
        for (int action : new int[]{0, 2, 1}) { // down, move, up
            t.onTouch(null, MotionEvent.obtain(0, 0, action, 10, action == 0 ? y : y2, 0));
            idle(action == 2 ? ms : 0);
        }
    }

    private static String opened(ShadowActivity.IntentForResult r) {
        // Masked to the low 16 bits so the code reads as the fragment passed it.
        return r.intent.getComponent().getShortClassName() + " " + (r.requestCode & 0xffff);
    }

    @Test
    public void tapDragAndLongPress() {
        var f = list();
        var sa = shadowOf(host);
        var t = new ContactTouchListener(f);
        // A drag from y 96 to 150 and a 500 ms hold both open nothing.
        press(t, 96, 150, 0);
        press(t, 96, 96, 500);
        assertNull(sa.getNextStartedActivityForResult());
        t.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 96, 0));
        t.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 96, 0)); // a parent took the gesture
        // ACTION_CANCEL must drop the pending press, so waiting 500 ms afterwards still opens
        // nothing.
        idle(500);
        press(t, 32, 32, 0);
        // y 32 hits the first row, u3 of type 1, which opens YwhShowActivity with code 2; y 96
        // then hits u2 and opens ActivityChat with code 1.
        assertEquals(".activity.YwhShowActivity 2", opened(sa.getNextStartedActivityForResult()));
        press(t, 96, 96, 0);
        var chat = sa.getNextStartedActivityForResult();
        assertEquals(".activity.ActivityChat 1", opened(chat));
        // Opening a chat clears u2's unread count.
        assertEquals("u3:0 u2:0", rows(f));
        db.insert(m("u2", "hi", 1, 1, 0, now + 1));
        // A new sent message to u2, together with the returned position "1", moves u2 to the top.
        sa.receiveResult(chat.intent, 1, new Intent().putExtra("position", "1"));
        assertEquals("u2:0 u3:0", rows(f));
    }

    private void click(GridView menu, int i, String amount) {
        menu.getAdapter().getView(i, null, menu).performClick();
        if (amount != null) {
            var d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(amount);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
        }
    }

    // FileProvider caches the roots, in each test's own folder.
    private static void resetRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @Test
    public void chatActionsAndResult() {
        var a = Robolectric.buildActivity(ActivityChat.class, new Intent()
                .putExtra("userName", "李四").putExtra("userid", "u2").putExtra("position", "1")).setup().get();
        GridView menu = a.findViewById(R.id.gv_actions);
        // The title comes from the userName extra, and the grid holds four actions.
        assertEquals("李四 4", ((TextView) a.findViewById(R.id.tv_title)).getText() + " " + menu.getCount());
        var sa = shadowOf(a);
        resetRoots();
        click(menu, 0, null);
        var camera = sa.getNextStartedActivityForResult().intent;
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        sa.receiveResult(camera, Activity.RESULT_OK, null);
        resetRoots();
        // The photo is stored as its file path, with type 2, sent, status 0.
        assertEquals("u2 " + a.photoFile.getPath() + " 2 10", newest());
        click(menu, 1, null);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A gallery pick stores the content URI itself as the message text.
        assertEquals("u2 " + picked + " 2 10", newest());
        click(menu, 2, "");
        // An empty amount only shows a toast: the count stays at 6, the four seeded messages plus
        // the two images.
        assertEquals("请输入金额 6", ShadowToast.getTextOfLatestToast() + " " + db.getCtmessageDao().count());
        click(menu, 3, "8.88");
        // The amount 8.88 is stored as a type 10 message.
        assertEquals("u2 8.88 10 10", newest());
        a.back(null);
        // back returns result code 1 with the position extra the chat was started with.
        assertEquals("1 1", sa.getResultCode() + " " + sa.getResultIntent().getStringExtra("position"));
    }

    @Test
    public void chatServerRelay() throws Exception {
        // Port 0 takes any free port; the chat.server property points AppConfig.chatServer at the
        // stub.
        var server = ChatServerStub.start(0);
        System.setProperty("chat.server", "http://127.0.0.1:" + server.port());
        var lisi = IO.socket(URI.create(AppConfig.chatServer()), IO.Options.builder().setQuery("userid=u2").build());
        var got = new LinkedBlockingQueue<>();
        lisi.on("message", args -> got.add(args[0]));
        lisi.connect();
        try {
            var f = list();
            // MainService connects the shared socket as the logged-in user before the chat sends.
            Robolectric.buildService(MainService.class).create();
            Robolectric.buildActivity(ActivityChat.class, new Intent().putExtra("userid", "u2")).setup().get().sendMessage("hi", 1);
            var in = (JSONObject) got.poll(10, TimeUnit.SECONDS);
            // The stub relays the message to u2, with the sender as talker.
            assertEquals("u1001 hi", in.getString("talker") + " " + in.getString("content"));
            lisi.emit("message", new JSONObject().put("talker", "u1001").put("content", "ok").put("type", 1));
            // Polls up to 400 times at 25 ms, about 10 s, idling the main looper each round so the
            // broadcast reaches the list.
            for (int i = 0; i < 400 && !f.contacts.get(0).getLastMsg().equals("ok"); i++, Thread.sleep(25)) idle(0);
            // The reply adds a third unread to u2's two and moves u2 to the top.
            assertEquals("u2:3 u3:0", rows(f));
        } finally {
            lisi.disconnect();
            // Closes the socket MainService set up and stops the stub, even after a failed assert.
            SocketManager.socket.disconnect();
            server.stop();
        }
    }

    @Test
    public void dbManagerRows() {
        db.insert(new rcontact(null, "u5", "王五", 0, "/a.png", null));
        db.insert(m("u2", "p.jpg", 2, 1, 0, now + 1));
        db.insert(m("u5", "100", 7, 0, 1, now + 2));
        db.insert(m("u4", "8.88", 10, 0, 1, now + 3));
        var s = "";
        for (var c : dbManager.getcontactShowList("u1001", "张三"))
            s += c.getUsername() + "/" + c.getLastMsg() + "/" + c.isRead() + "/" + c.getHeadImage() + " ";
        // Rows are newest first. u4 has no contact, so its id stands in as the name and its image
        // is null. u5's type 7 message shows the contact's name, and u2's last message, a sent
        // image, shows the user's name. u5's relative avatar path gets the chat server's address
        // in front.
        assertEquals("u4/8.88/1/null 王五/王五/1/https://chat.example/a.png 李四/张三/2/null 服务号/note/0/null ", s);
        // An unknown talker yields an empty list.
        assertTrue(dbManager.getcontactShow("u9", "u1001", "张三").isEmpty());
    }

    private static String d(Calendar c, boolean t) {
        return DateUtils.getTimeStringAutoShort2(c.getTimeInMillis(), t);
    }

    @Test
    public void dateRanges() {
        var c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 5);
        var other = (Calendar) c.clone();
        // Moves two days back, or two days ahead early in the year, so the date stays in this year
        // and is neither today nor yesterday.
        other.add(Calendar.DATE, c.get(Calendar.DAY_OF_YEAR) > 2 ? -2 : 2); // another day this year
        var s = d(c, true) + "," + d(other, false);
        c.add(Calendar.DATE, -1);
        s += "," + d(c, true);
        c.set(2020, Calendar.MARCH, 5);
        var day = (other.get(Calendar.MONTH) + 1) + "月" + other.get(Calendar.DATE) + "日";
        // Today shows only the time. Another day this year, with the flag false, shows only month
        // and day. Yesterday shows its label and the time, and an earlier year shows the full date
        // and the time.
        assertEquals("09:05," + day + ",昨天 09:05,2020年3月5日 09:05", s + "," + d(c, true));
    }

    @Test
    public void refreshCalls() {
        var f = list();
        ctmessage u5 = m("u5", "n", 1, 0, 1, now + 1), u6 = m("u6", "n", 1, 0, 1, now + 2);
        db.insert(u5);
        db.insert(u6);
        f.updateContactsFromMessages(Arrays.asList(m("u2", "y", 1, 1, 0, now), u5));
        // u5 is added at the top with 1 unread, and u2's count becomes 1.
        assertEquals("u5:1 u3:0 u2:1", rows(f));
        f.refreshContactWithSentStatus(m("u3", "y", 1, 1, 0, now));
        // A sent-status refresh moves u3 to the top and leaves the counts unchanged.
        assertEquals("u3:0 u5:1 u2:1", rows(f));
        f.loadRecentConversations(Arrays.asList(m("u2", "a", 1, 0, 1, now), m("u2", "b", 1, 0, 1, now), u6));
        // u6 enters at the top with 1 unread; u2 keeps its place, with 2 unread.
        assertEquals("u6:1 u3:0 u5:1 u2:2", rows(f));
        f.refreshContactById("u2");
        // Refreshing by id moves u2 to the top with a count of 2.
        assertEquals("u2:2 u6:1 u3:0 u5:1", rows(f));
    }
}
