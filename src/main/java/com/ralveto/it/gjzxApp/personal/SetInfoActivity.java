/*
 * Personal settings screen with two actions: opening the password change screen and logging out.
 * initViews reads the mobile token from the saved LoginResult and wires both buttons to onClick.
 * onClick starts UpdatePassActivity or calls submitAction with the "exit" tag. For "exit",
 * submitAction shows a spinner, posts the logout request with the token, and on success
 * disconnects the shared socket and restarts at the login screen.
 */
package com.ralveto.it.gjzxApp.personal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralveto.it.gjzxApp.ExitApplication;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.activity.Activity_login;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;
import com.ralveto.it.gjzxApp.util.SocketManager;

import unnamed.HttpClient;
import unnamed.HttpRequestBase;
import unnamed.HttpRequestInfo;
import unnamed.HttpCallback;
import unnamed.HttpResponse;

/**
 * 个人信息设置
 */
public class SetInfoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read in initViews and sent as the "token" header of the logout request.
     */
    public String mobileToken;

    /**
     * 退出当前页面
     */
    public final void exitPage() {
        finish();
    }

    /**
     * 初始化View
     */
    public final void initViews() {
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(this);
        mobileToken = loginResult.getMobiletoken();
        findViewById(R.id.set_update_pass).setOnClickListener(this);
        findViewById(R.id.btn_exit).setOnClickListener(this);
    }

    /**
     * Returns without effect when tag or keycode is null or empty; for example,
     * submitAction("exit", "") shows nothing and sends nothing.
     */
    public final void submitAction(final String tag, String keycode) {

        //判断参数是否为空
        boolean isTagEmpty = TextUtils.isEmpty(tag);
        if (tag == null || isTagEmpty == true || TextUtils.isEmpty(keycode)) {
            return;
        }

        // The spinner text depends on the tag: "exit" shows the logging-out message, and any other
        // tag shows the updating message.
        String msg = "";
        if ("exit".equals(tag)) {
            msg = "正在退出中...";
        } else {
            msg = "正在更新...";
        }

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        // Only the "exit" tag sends a request here.
        if (tag.equals("exit")) {
            HttpRequestBase request = HttpClient.post("https://app-server.example/biz-mydoip/auth/logout");
            request.addHeader("referer", "https://app-server.example/biz-mydoip/auth/logout");
            request.addHeader("token", mobileToken);
            request.execute(new HttpCallback() {
                @Override
                public void onSuccess(String body, HttpRequestInfo requestInfo, HttpResponse response) {
                    // The body is not parsed, so any response that reaches onSuccess is treated as
                    // a completed logout.
                    Toast.makeText(SetInfoActivity.this, "退出成功！", Toast.LENGTH_SHORT).show();
                    //断开socket连接
                    SocketManager.socket.disconnect();
                    // Opens the login screen in a cleared task, so no logged-in screen stays behind it.
                    startActivity(new Intent(SetInfoActivity.this,Activity_login.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    dialog.dismiss();
                }

                @Override
                public void onError(HttpRequestInfo requestInfo, HttpResponse response, Exception e) {
                    // A network failure leaves the user logged in on this screen, with a toast.
                    Toast.makeText(SetInfoActivity.this, "退出失败..请检查网络", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }
    }

    public void back(View view) {
        exitPage();
    }

    /**
     * finish 动画设置
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    /**
     * 使用默认配置，不随系统字体大小缩放
     */
    @Override
    public Resources getResources() {
        // Resets to the default configuration on each call, so the system font scale does not
        // change text size here.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes never reach super.onActivityResult.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the password change screen on top of this one.
            case R.id.set_update_pass:
                Intent intent = new Intent(SetInfoActivity.this, UpdatePassActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_exit:
                // The "exit" tag selects logout, and "11" only has to be non-empty to pass the
                // check in submitAction.
                submitAction("exit", "11");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setinfo);
        ExitApplication.getInstance().addActivity(this);
        initViews();
    }


    /**
     * 监听返回键操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the page, while repeated key events fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
