/*
 * Runs the whole app end to end in Robolectric with native graphics and a fixed 400x860dp screen.
 * It starts the app and chat server stubs and points the app at them through system properties. It
 * then builds the launcher activity found in the package manager and logs in. The main screen and
 * service are built from the intents the app itself started. A socket.io client posing as another
 * user sends a chat message. Once the chat list shows it, the test prints the web page URL, chat
 * rows and profile fields, and writes PNG screenshots.
 */
package com.ralveto.it.gjzxApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralveto.it.gjzxApp.activity.MainActivity;
import com.ralveto.it.gjzxApp.common.ContactShowInfo;
import com.ralveto.it.gjzxApp.common.service.MainService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubs.AndroidKeyStoreProvider;
import stubs.AppServerStub;
import stubs.ChatServerStub;

/**
 * The start: does the host's part (the servers, the launcher, the service) and runs the app in
 * Robolectric as a user would: log in, then look at the main screen while a colleague writes.
 * Run with `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AndroidKeyStoreProvider.install();
        // Both stubs take free ports and are stopped in the finally block, even when a wait or
        // assertion fails.
        AppServerStub appServer = AppServerStub.start(0);
        ChatServerStub chatServer = ChatServerStub.start(0);
        System.setProperty("app.server", "http://127.0.0.1:" + appServer.port());
        System.setProperty("chat.server", "http://127.0.0.1:" + chatServer.port());
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class is resolved by name from the launch intent's component, so the test opens
            // whichever activity the manifest marks as launcher.
            Activity login = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            ((EditText) login.findViewById(R.id.et_account)).setText("zhangsan");
            ((EditText) login.findViewById(R.id.et_password)).setText("123456");
            screenshot(login, "1-login");
            login.findViewById(R.id.btn_login).performClick();
            // Login completes off the main thread. await keeps idling the main looper until the
            // screen finishes.
            LoginTest.await(login::isFinishing);

            // The main screen is built from the intent login actually started, so it gets the same
            // extras.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            // The service is only created, not sent a start command. Its intent is the one the
            // main screen started.
            Robolectric.buildService(MainService.class, shadowOf(main).getNextStartedService()).create();
            // The userid query parameter identifies this client to the chat stub as a different
            // user from the logged-in one.
            Socket colleague = IO.socket(URI.create("http://127.0.0.1:" + chatServer.port()),
                    IO.Options.builder().setQuery("userid=u1002").build());
            // Emitting inside the connect handler sends the message only once the socket is up.
            // talker is set to the logged-in user's id.
            colleague.on(Socket.EVENT_CONNECT, args -> colleague.emit("message",
                    new JSONObject(Map.of("talker", "u1001", "content", "下午三点开会", "type", 1))));
            colleague.connect();
            ListView chatList = main.findViewById(R.id.chatlist);
            // Delivery goes through the service to the list, so the test polls until at least one
            // row appears.
            LoginTest.await(() -> chatList.getAdapter().getCount() > 0);
            colleague.disconnect();

            System.out.println("WebView: " + shadowOf(MainActivity.getWebView(main)).getLastLoadedUrl());
            for (int i = 0; i < chatList.getAdapter().getCount(); i++) {
                ContactShowInfo row = (ContactShowInfo) chatList.getAdapter().getItem(i);
                System.out.println("Chat: " + row.getUsername() + " | " + row.getLastMsg() + " | "
                        + row.getLastMsgTime() + " | unread " + row.isRead());
            }
            View profile = main.findViewById(R.id.re_myinfo);
            System.out.println("Profile: " + text(profile, R.id.tv_name) + " / " + text(profile, R.id.tv_loginid)
                    + " / 指纹登录 " + text(main.findViewById(R.id.rl_fingerprint), R.id.tv_fingerprint));
            screenshot(main, "2-main");
        } finally {
            chatServer.stop();
            appServer.stop();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers fix. Native
        // graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on first use, since FileOutputStream will not create directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getPath());
    }
}
