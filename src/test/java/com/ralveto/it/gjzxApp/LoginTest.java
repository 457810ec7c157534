/*
 * Drives the login, logout and password-change screens against a fresh app-server stub for each
 * test. login() fills the fields, clicks, and waits for either a finish or a toast. saved() reads
 * back the LoginResult the app persisted. The static await() is the polling helper the other test
 * classes share. Later tests log in first, because the settings, main and password screens read
 * the saved session.
 */
package com.ralveto.it.gjzxApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ralveto.it.gjzxApp.activity.Activity_login;
import com.ralveto.it.gjzxApp.activity.MainActivity;
import com.ralveto.it.gjzxApp.greendao.gen.rcontactDao;
import com.ralveto.it.gjzxApp.personal.SetInfoActivity;
import com.ralveto.it.gjzxApp.personal.UpdatePassActivity;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppServerStub server;

    @Before
    public void setUp() {
        // A new stub per test keeps a changed password from carrying into other tests.
        server = AppServerStub.start(0);
        System.setProperty("app.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds. Each round runs queued main-looper
        // tasks, so results posted from worker threads are delivered. The assert after the loop
        // fails the test if the condition never came true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Activity_login login(String account, String password) throws InterruptedException {
        Activity_login activity = Robolectric.buildActivity(Activity_login.class).setup().get();
        activity.accountEdit.setText(account);
        activity.passwordEdit.setText(password);
        // Clearing toasts stops an earlier one from satisfying the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_login).performClick();
        // An empty field is rejected at once with a toast, so there is nothing to wait for.
        if (!account.isEmpty() && !password.isEmpty()) {
            await(() -> activity.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        }
        return activity;
    }

    private static LoginResult saved() {
        return (LoginResult) ObjectSaveUtil.readObject(RuntimeEnvironment.getApplication());
    }

    @Test
    public void goodLoginSavesTheUserKeepsFingerprintAndOpensMain() throws Exception {
        // A fingerprint setup saved before login must survive the new session being saved over it.
        LoginResult before = new LoginResult();
        before.setFingerprintUser("u1001");
        before.setFingerprintEncryption("abcd");
        ObjectSaveUtil.saveObject(RuntimeEnvironment.getApplication(), before);

        Activity_login activity = login("zhangsan", "123456");

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LoginResult lr = saved();
        assertEquals("u1001", lr.getUserid());
        assertEquals("张三", lr.getUserName());
        assertEquals("13800000001", lr.getAccount());
        assertEquals(3, lr.getSftype());
        // The stub issues 32-character tokens.
        assertEquals(32, lr.getMobiletoken().length());
        assertEquals("u1001", lr.getFingerprintUser());
        assertEquals("abcd", lr.getFingerprintEncryption());
        // Login also stores the user in the greenDAO contact table, and exactly one row must exist
        // for the id.
        assertEquals(1, MyAppliction.getInstance().getDaoSession().getRcontactDao().queryBuilder()
                .where(rcontactDao.Properties.Userid.eq("u1001")).count());
    }

    @Test
    public void emptyOrWrongInputDoesNotLogIn() throws Exception {
        Activity_login empty = login("zhangsan", "");
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        Activity_login wrong = login("zhangsan", "654321");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
        // Neither failed attempt saved a session.
        assertNull(saved());
    }

    @Test
    public void networkErrorShowsTheToast() throws Exception {
        // Nothing listens on local port 1, so the connection fails and the network-error toast
        // appears.
        System.setProperty("app.server", "http://127.0.0.1:1");
        login("zhangsan", "123456");
        assertEquals("登录失败..请检查网络", ShadowToast.getTextOfLatestToast());
    }

    private static void assertLoggedOut(Activity screen) throws InterruptedException {
        // The logout reply arrives asynchronously, so the test waits for its toast text.
        await(() -> "退出成功！".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity_login.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK); // no screen stays behind
    }

    @Test
    public void settingsLogoutEndsTheSession() throws Exception {
        login("zhangsan", "123456");
        SetInfoActivity settings = Robolectric.buildActivity(SetInfoActivity.class).setup().get();
        settings.findViewById(R.id.btn_exit).performClick();
        assertLoggedOut(settings);
    }

    @Test
    public void profileLogoutEndsTheSession() throws Exception {
        login("zhangsan", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears toasts raised while the screen started, so only the logout toast is awaited.
        ShadowToast.reset();
        main.findViewById(R.id.btn_exit).performClick();
        assertLoggedOut(main);
    }

    @Test
    public void webPageLogoutEndsTheSession() throws Exception {
        login("zhangsan", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowToast.reset();
        // The page's bridge object is fetched by its registered name. Its method is called through
        // reflection, and setAccessible allows this even if the class is not public.
        Object bridge = shadowOf(MainActivity.getWebView(main)).getJavascriptInterface("jstoandroid");
        java.lang.reflect.Method returnLogin = bridge.getClass().getMethod("returnLogin", String.class);
        returnLogin.setAccessible(true);
        returnLogin.invoke(bridge, "0");
        assertLoggedOut(main);
    }

    private static String changePassword(String old, String pass, String confirm) throws InterruptedException {
        UpdatePassActivity screen = Robolectric.buildActivity(UpdatePassActivity.class).setup().get();
        screen.oldPassEdit.setText(old);
        screen.newPassEdit.setText(pass);
        screen.confirmPassEdit.setText(confirm);
        // Resetting ensures only a dialog raised by this click counts.
        ShadowDialog.reset();
        screen.findViewById(R.id.btn_determine).performClick();
        // An empty old password is refused without a dialog, so null is returned and the next
        // assertion confirms no dialog appeared.
        if (old.isEmpty()) {
            return null;
        }
        // The result comes back from the server, so the test waits until the latest dialog is a
        // SweetAlertDialog and returns its text.
        await(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
    }

    @Test
    public void passwordChangeChecksInputAndTheOldPassword() throws Exception {
        login("zhangsan", "123456");
        assertNull(changePassword("", "a1", "a1"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("两次密码输入不一致!", changePassword("123456", "a1", "b2"));
        assertEquals("原密码输入错误!", changePassword("000000", "a1", "a1"));
        assertEquals("修改成功!", changePassword("123456", "newpass1", "newpass1"));

        // After the change the stub rejects the old password and accepts only the new one.
        login("zhangsan", "123456");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(login("zhangsan", "newpass1").isFinishing());
    }
}
