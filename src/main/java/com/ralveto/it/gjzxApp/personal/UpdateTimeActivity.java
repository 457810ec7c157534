/*
 * Lets the user pick a time of day on a 24-hour TimePicker and posts it to the server as "HH:mm",
 * with the saved login's token. onCreate sets the layout, registers the activity with
 * ExitApplication and calls initViews. initViews fills mobileToken and timePicker, so it must run
 * before saveTime. A reply with code "200" closes the screen; any other reply shows the server's
 * message.
 */
package com.ralveto.it.gjzxApp.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralveto.it.gjzxApp.ExitApplication;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;

import java.util.Locale;

import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.HttpRequestInfo;
import unnamed.HttpResponse;
import unnamed.PostHttpRequest;

/**
 * 设置时间: sends the picked time (HH:mm) to the server.
 */
public class UpdateTimeActivity extends AppCompatActivity {
    public String mobileToken;
    public TimePicker timePicker;

    /**
     * 初始化View
     */
    public final void initViews() {
        // The login object is the one stored by ObjectSaveUtil. Its token is later sent as the
        // "token" header.
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(this);
        mobileToken = loginResult.getMobiletoken();
        timePicker = findViewById(R.id.tp_time);
        timePicker.setIs24HourView(true);
        findViewById(R.id.btn_save).setOnClickListener(v -> saveTime());
    }

    public final void saveTime() {
        // %02d pads both fields, e.g. 9 h 5 min gives "09:05". Locale.US keeps the digits ASCII
        // whatever the device language.
        String time = String.format(Locale.US, "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        PostHttpRequest request = HttpClient.post("https://app-server.example/biz-mydoip/user/updateTime");
        request.addParam("time", time);
        request.addHeader("token", mobileToken);
        request.execute(new HttpCallback() {
            @Override
            public void onSuccess(String body, HttpRequestInfo requestInfo, HttpResponse response) {
                JSONObject json = JSON.parseObject(body);
                // Only code "200" counts as success. Any other code shows the reply's "message"
                // and leaves the screen open for another try.
                if ("200".equals(json.getString("code"))) {
                    Toast.makeText(UpdateTimeActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(UpdateTimeActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(HttpRequestInfo requestInfo, HttpResponse response, Exception e) {
                // Called when the request itself fails; the screen stays open.
                Toast.makeText(UpdateTimeActivity.this, "设置失败..请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void back(View view) {
        finish();
    }

    /**
     * finish 动画设置
     */
    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so every way out gets the closing animation, including the back
        // button and a successful save.
        this.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_time);
        ExitApplication.getInstance().addActivity(this);
        initViews();
    }
}
