/*
 * Exercises the fingerprint-login settings screen in Robolectric against a local app-server stub.
 * Before each test it logs in over HTTP to the stub and saves a LoginResult with the user id and
 * the returned mobile token, because the screen reads that saved object. Sensor state comes from
 * the shadow FingerprintManager and is set per test through sensor(). turnOn() chains consent,
 * click, a successful match and the finish check, so later tests can start with fingerprint login
 * enabled. The stub remembers the secret it received for each user, so tests can compare it with
 * the locally stored encrypted copy.
 */
package com.ralveto.it.gjzxApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.ralveto.it.gjzxApp.personal.SetFingerprintActivity;
import com.ralveto.it.gjzxApp.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.net.URL;

import stubs.AndroidKeyStoreProvider;
import stubs.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    private Context app;
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        // The keystore provider must be in place before anything encrypts, because turning
        // fingerprint login on stores the secret encrypted through the keystore.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the stub pick a free port. The real port is read back through port() for
        // both the property and the login URL.
        server = AppServerStub.start(0);
        System.setProperty("app.server", "http://127.0.0.1:" + server.port());
        String login = "http://127.0.0.1:" + server.port()
                + "/biz-mydoip/auth/login?username=zhangsan&password=e14fcd72fc01736928c70c08a0328de5";
        LoginResult lr = new LoginResult();
        lr.setUserid("u1001");
        // The token comes from the "data" object of the stub's JSON reply, so the saved session
        // holds a token the stub will accept on later requests.
        lr.setMobiletoken(JSON.parseObject(new String(new URL(login).openStream().readAllBytes(), "UTF-8"))
                .getJSONObject("data").getString("mobiletoken"));
        ObjectSaveUtil.saveObject(app, lr);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SetFingerprintActivity open() {
        return Robolectric.buildActivity(SetFingerprintActivity.class).setup().get();
    }

    private ShadowFingerprintManager sensor(int fingers) {
        // Shadow.extract reaches the shadow behind the application's FingerprintManager. Marking
        // hardware as present and setting the enrolled count picks the screen's branch: 0 leads to
        // the enrol dialog and 1 to the prompt.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(fingers);
        return sensor;
    }

    private static void awaitFinish(SetFingerprintActivity a) throws InterruptedException {
        // Polls through LoginTest.await until the screen finishes, then requires result code 2.
        // Both the turn-on and the turn-off paths set that code.
        LoginTest.await(a::isFinishing);
        assertEquals(2, shadowOf(a).getResultCode());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private SetFingerprintActivity turnOn() throws InterruptedException {
        ShadowFingerprintManager sensor = sensor(1);
        SetFingerprintActivity a = open();
        // Consent must be ticked first. Without it the click only shows the privacy toast, as the
        // first test checks.
        a.privacyCheckBox.setChecked(true);
        a.fingerprintButton.performClick();
        sensor.authenticationSucceeds();
        awaitFinish(a);
        return a;
    }

    @Test
    public void turnOnNeedsConsentThenKeepsTheSecret() throws Exception {
        SetFingerprintActivity a = open();
        a.fingerprintButton.performClick();
        // Without consent the click is turned away with a toast, and no dialog opens.
        assertEquals(a.getString(R.string.privacy_checkbox), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        turnOn();
        LoginResult lr = (LoginResult) ObjectSaveUtil.readObject(app);
        assertEquals("u1001", lr.getFingerprintUser());
        // The keystore-encrypted local copy holds the same secret the server received.
        byte[] local = new KeyStoreUtils().decrypt(Helper.hexTobytes(lr.getFingerprintEncryption()));
        assertEquals(server.fingerprintSecret("u1001"), Helper.bytesToString(local));
    }

    @Test
    public void turnOffSendsTheSameSecret() throws Exception {
        turnOn();
        SetFingerprintActivity a = open();
        // Once a fingerprint user is saved, the same button shows its turn-off label.
        assertEquals("关闭指纹登录", a.fingerprintButton.getText().toString());
        a.fingerprintButton.performClick();
        awaitFinish(a);
        assertEquals("指纹关闭成功！", toast());
        // The stub forgets the secret only when the ciphertext matches it.
        assertNull(server.fingerprintSecret("u1001"));
        assertNull(((LoginResult) ObjectSaveUtil.readObject(app)).getFingerprintUser());
    }

    @Test
    public void refusedTurnOffKeepsFingerprintLogin() throws Exception {
        turnOn();
        LoginResult lr = (LoginResult) ObjectSaveUtil.readObject(app);
        // Replacing only the token with one the stub rejects makes the server refuse the turn-off
        // while the rest of the session stays intact.
        lr.setMobiletoken("expired");
        ObjectSaveUtil.saveObject(app, lr);
        SetFingerprintActivity a = open();
        a.fingerprintButton.performClick();
        // The refusal arrives asynchronously and the screen does not finish, so the test waits for
        // the toast instead.
        LoginTest.await(() -> "指纹关闭失败！".equals(toast()));
        assertFalse(a.isFinishing());
        assertEquals("u1001", ((LoginResult) ObjectSaveUtil.readObject(app)).getFingerprintUser());
    }

    private static void click(int button) {
        // The button's handler posts work to the main looper. idle() runs that work so the toast
        // exists before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptOutcomesReachTheCallback() {
        SetFingerprintActivity a = open();
        a.privacyCheckBox.setChecked(true);
        a.fingerprintButton.performClick();
        // sensor() has not been called yet, so the shadow reports no hardware and the click yields
        // the unavailable toast.
        assertEquals(a.getString(R.string.biometricprompt_finger_hw_unavailable), toast());
        sensor(0);
        a.fingerprintButton.performClick();
        AlertDialog enrol = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.biometricprompt_finger_add), shadowOf(enrol).getMessage().toString());
        // In the enrol dialog the negative button is the one that opens the system enrolment
        // settings.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, shadowOf(a).getNextStartedActivity().getAction());
        ShadowFingerprintManager sensor = sensor(1);
        a.fingerprintButton.performClick();
        // A failed match only shows a toast while the prompt dialog stays up. The next negative
        // click on that same dialog therefore falls back to password.
        sensor.authenticationFails();
        assertEquals(a.getString(R.string.biometricprompt_verify_failed), toast());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.fingerprint_usepwd), toast());
        a.fingerprintButton.performClick();
        // The positive button cancels the prompt, which gets its own toast.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.fingerprint_cancel), toast());
    }
}
