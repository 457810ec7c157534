/*
 * Tests the main screen's web-page bridge and its surroundings, with one app-server stub for the
 * whole class. open() saves a minimal session with token T1, builds MainActivity, and drains the
 * activities it started, so each test sees only what its own actions start. call() invokes any
 * declared method by name and argument count through reflection. js() applies call() to the page's
 * "jstoandroid" interface, standing in for calls from the page. Replies to the page are read as
 * the web view's last evaluated script, and started screens from the activity shadow.
 */
package com.ralveto.it.gjzxApp;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.net.*;
import android.os.*;
import android.webkit.*;

import com.ralveto.it.gjzxApp.activity.*;
import com.ralveto.it.gjzxApp.common.service.MainService;
import com.ralveto.it.gjzxApp.personal.SetFingerprintActivity;
import com.ralveto.it.gjzxApp.util.*;
import com.ralveto.it.gjzxApp.util.FileUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.security.Permission;
import java.util.*;

import stubs.AppServerStub;
import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static AppServerStub server;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;
    private WebView web;

    @BeforeClass
    public static void startServer() {
        server = AppServerStub.start(0);
        System.setProperty("app.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private void open() {
        LoginResult lr = new LoginResult();
        lr.setUserid("u1001");
        lr.setMobiletoken("T1");
        ObjectSaveUtil.saveObject(app, lr);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = a.findViewById(R.id.webview);
        while (shadowOf(a).getNextStartedActivity() != null) { // skip the permission requests
        }
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means static methods. Only methods declared on that exact class are
        // searched, and the first with a matching name and argument count wins, whatever its
        // parameter types.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object js(String name, Object... args) throws Exception {
        return call(shadowOf(web).getJavascriptInterface("jstoandroid"), name, args);
    }

    private Intent awaitStarted() throws InterruptedException {
        LoginTest.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String loaded(Activity screen, int id) {
        return shadowOf((WebView) screen.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void opensThePageWithTheToken() {
        open();
        assertEquals("https://app-server.example/formDesign/mobile/czgj/?1=1&token=T1#/", loaded(a, R.id.webview));
        assertTrue(new File(AppConfig.savePath).isDirectory());
        // The service start is recorded on the application's shadow, not the activity's.
        assertEquals(new ComponentName(a, MainService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void scanAsksForTheCameraThenSendsTheCode() throws Exception {
        open();
        js("doScanCode", "0");
        // Without camera permission, scanning only requests it, with code 0x1111.
        assertEquals(0x1111, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        js("doScanCode", "0");
        var scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(new ComponentName(a, CustomScannerActivity.class), scan.intent.getComponent());
        // Returning the code under SCAN_RESULT makes the screen call the page's setScanCode with
        // the code quoted.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-42"));
        assertEquals("setScanCode(\"QR-42\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void locationSendsTheAddress() throws Exception {
        open();
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "北京市东城区");
        address.setLatitude(39.9);
        address.setLongitude(116.4);
        // The geocoder inside the LocationUtils singleton is a private field, so ReflectionHelpers
        // reaches it to set the canned address.
        shadowOf((Geocoder) ReflectionHelpers.getField(LocationUtils.getInstance(a), "geocoder")).setFromLocation(List.of(address));
        js("getLocation", "0");
        // Any fix works, because the shadow geocoder answers with the canned address whatever the
        // coordinates. The reply joins address line, latitude and longitude with semicolons.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location("gps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setLocation(\"北京市东城区;latitude=39.9;longitude=116.4\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void fullscreenAndJumpBack() throws Exception {
        open();
        js("enterFullscreen");
        // Masking isolates the fullscreen bit from the other window flags.
        assertEquals(FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        js("exitFullscreen");
        assertEquals(0, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        js("jumpActivity", "1");
        Intent result = shadowOf(a).getResultIntent();
        // jumpActivity sets result code 2 with userid and position extras, and passes its argument
        // back as isrefresh.
        assertTrue(shadowOf(a).getResultCode() == 2 && result.hasExtra("userid") && result.hasExtra("position"));
        assertEquals("1", result.getStringExtra("isrefresh"));
    }

    @Test
    public void pageOpensScreensAndAlerts() throws Exception {
        open();
        // An empty url starts nothing.
        js("jumpActivityByurl", "");
        assertNull(shadowOf(a).getNextStartedActivity());
        js("jumpActivityByurl", "/page?id=1");
        // A relative path is appended to the server base. The next case builds the page from the
        // userid and appType extras plus the saved token.
        YwhShowActivity show = Robolectric.buildActivity(YwhShowActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("https://app-server.example/page?id=1", loaded(show, R.id.ywh_webview));
        Intent chat = new Intent(app, YwhShowActivity.class).putExtra("userid", "u9").putExtra("appType", "1");
        show = Robolectric.buildActivity(YwhShowActivity.class, chat).setup().get();
        assertEquals("https://app-server.example/myDoip/yhzxMobileHome/toPage?appType=1&userid=u9&token=T1",
                loaded(show, R.id.ywh_webview));
        js("goZwdl", "0");
        assertEquals(new ComponentName(a, SetFingerprintActivity.class), shadowOf(a).getNextStartedActivity().getComponent());
        // A page alert is shown as an AlertDialog with the message.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "保存成功", null);
        assertEquals("保存成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Boolean[] answers = new Boolean[1];
        JsResult confirm = new JsResult(null);
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "确认删除？", confirm);
        // The negative button on the confirm dialog cancels the JsResult, which is checked after
        // the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The geolocation prompt opens a further dialog, and only its positive button grants
        // access.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", (o, allow, keep) -> answers[0] = allow);
        assertNull(answers[0]); // nothing is granted before the user answers
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals(true, answers[0]);
    }

    @Test
    public void downloadSavesAndOpensTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // A data URL is decoded from base64 and saved under the save path with an extension taken
        // from the MIME type. The expected bytes are the standard PNG signature.
        shadowOf(web).getDownloadListener().onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "", "", "image/png", 0);
        Intent view = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        File file = new File(view.getData().getPath());
        assertEquals(new File(AppConfig.savePath), file.getParentFile());
        assertTrue(file.getName().matches("file_\\d+\\.png"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Files.readAllBytes(file.toPath()));
        shadowOf(web).getDownloadListener().onDownloadStart("data:application/pdf;base64,JVBERi0xLjQK", "", "", "application/pdf", 0);
        file = new File(awaitStarted().getData().getPath());
        assertTrue(file.getName().matches("file_\\d+\\.pdf"));
        assertEquals("%PDF-1.4\n", Files.readString(file.toPath()));
        // An http URL is fetched from the stub and saved under its last path segment. The content
        // must equal the stub's copy on disk.
        shadowOf(web).getDownloadListener().onDownloadStart("https://app-server.example/myDoip/upload/notes.txt", "", "", "text/plain", 0);
        file = new File(awaitStarted().getData().getPath());
        assertEquals("notes.txt", file.getName());
        assertEquals(Files.readString(Path.of("stubs/files/notes.txt")), Files.readString(file.toPath()));
    }

    @Test
    public void mailtoWithoutAttachmentsOpensSend() {
        open();
        // Returning true means the web view does not load the mailto itself. Recipients are split
        // on commas, subject and body are percent-decoded, and an empty attach opens the send
        // screen directly.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "mailto:a@x.cn,b@x.cn?subject=%E5%91%A8%E6%8A%A5&body=Hi%20all&attach="));
        Intent send = shadowOf(a).getNextStartedActivity();
        assertArrayEquals(new String[]{"a@x.cn", "b@x.cn"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("周报", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi all", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailtoAttachmentsAreFetchedAndAttached() throws Exception {
        open();
        // Attachment entries are separated by ';', each a server path and a percent-encoded file
        // name joined by ','.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@x.cn?subject=S&body=B&attach="
                + "/myDoip/upload/report.txt,report.txt;/myDoip/upload/notes.txt,%E6%99%A8%E4%BC%9A%2008%3A30.txt");
        // Attachments are downloaded off the main thread, so the test waits for the send intent.
        Intent send = awaitStarted();
        List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        String[] served = {"report.txt", "notes.txt"};
        // The stream list keeps the order of the attach entries.
        for (int i = 0; i < served.length; i++) {
            Path stub = Path.of("stubs/files", served[i]);
            assertEquals(Files.readString(stub), Files.readString(Path.of(files.get(i).getPath())));
        }
        assertFalse(Arrays.toString(new File(AppConfig.savePath).list()).contains("http")); // no merged entry
    }

    @Test
    public void fileChooserReturnsThePickOrNull() {
        open();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // got[1] starts as a non-null empty array, so the later assertNull proves the callback ran
        // and passed null.
        Uri[][] got = {null, {}};
        chrome.onShowFileChooser(web, uris -> got[0] = uris, null);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1")}, got[0]);
        chrome.onShowFileChooser(web, uris -> got[1] = uris, null);
        // A cancelled pick delivers null to the page's callback.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(got[1]);
    }

    @Test
    public void backTwiceExits() {
        open();
        a.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // The second back press calls System.exit. This manager turns the exit into a
        // SecurityException so the test JVM survives, and its empty checkPermission lets it be
        // installed and removed.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            a.onBackPressed();
            fail();
        } catch (SecurityException e) {
            assertTrue(a.isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void rootedDeviceEndsTheScreen() throws Exception {
        // A test-keys build tag is read as a rooted device. The screen shows a risk toast,
        // finishes and kills the process.
        ShadowBuild.setTags("test-keys");
        open();
        LoginTest.await(() -> a.isFinishing());
        // Resetting before the assertions keeps the tag from reaching later tests.
        ShadowBuild.reset();
        assertTrue(a.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("安全风险"));
    }

    @Test
    public void monitorsOnACleanAndAMarkedDevice() throws Exception {
        // The plain Robolectric environment passes every check.
        assertFalse(RootChecker.isDeviceRooted() || DefenseSystem.checkDangerousApps(app));
        assertFalse(AntiPtraceUtil.checkForPtrace() || AntiPtraceUtil.checkFrida());
        // Installing a package the check's list contains turns its result true.
        shadowOf(app.getPackageManager()).addPackage("com.topjohnwu.magisk");
        assertTrue(DefenseSystem.checkDangerousApps(app));
        // The private parsers are fed text with a nonzero TracerPid and a memory-map line naming
        // an agent library, and both must report a hit.
        assertEquals(true, call(AntiPtraceUtil.class, "isTraced", new BufferedReader(new StringReader("Name:\tapp\nTracerPid:\t4321"))));
        assertEquals(true, call(AntiPtraceUtil.class, "hasFrida", new BufferedReader(new StringReader("7f00 r-xp /data/local/tmp/frida-agent-64.so"))));
        open(); // saves the login that a screen reads
        // Threads present before the build are excluded. New threads whose stack mentions
        // MainActivity are taken as the screen's monitors, and exactly two must appear.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        var screen = Robolectric.buildActivity(MainActivity.class).setup();
        List<Thread> monitors = new ArrayList<>();
        LoginTest.await(() -> {
            monitors.clear();
            Thread.getAllStackTraces().forEach((t, stack) -> {
                if (!before.contains(t) && Arrays.toString(stack).contains("MainActivity")) monitors.add(t);
            });
            return monitors.size() == 2;
        });
        screen.destroy();
        for (Thread t : monitors) {
            t.interrupt(); // wakes it from its sleep
            t.join(2000);
            assertFalse(t.isAlive()); // the screen is gone, so its monitors end
        }
    }

    @Test
    public void losingTheNetworkShowsAToast() {
        open();
        // A null active network plus the connectivity broadcast simulates losing the connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接已断开，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNamesAndMimeTypes() throws Exception {
        // Each of / : * ? is replaced by an underscore.
        assertEquals("a_b_c_d_.txt", FileUtils.checkName("a/b:c*d?.txt"));
        open();
        for (String c : new String[]{"pdf application/pdf", "MP3 audio/*", "jpeg image/*", "docx application/vnd.ms-word", "dat */*"}) {
            String[] ext = c.split(" ");
            assertEquals(ext[1], ((Intent) call(a, "createOpenFileIntent", new File("a." + ext[0]))).getType());
        }
    }
}
