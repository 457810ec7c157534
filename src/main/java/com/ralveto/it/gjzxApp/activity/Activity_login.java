/*
 * Login screen that checks both fields and posts the account and an encoded password to the auth
 * endpoint. On a reply with code "200" it saves the returned profile through ObjectSaveUtil, opens
 * MainActivity and closes itself. The saved login is what MainService and YwhShowActivity later
 * read for the user id and mobile token. Any other code shows the server's message, and a network
 * error shows a fixed toast.
 */
package com.ralveto.it.gjzxApp.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.db.rcontact;
import com.ralveto.it.gjzxApp.greendao.gen.rcontactDao;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;
import com.ralveto.it.gjzxApp.util.PassUtil;
import com.ralveto.it.gjzxApp.util.StringUtil;

import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.HttpRequestBase;
import unnamed.HttpRequestInfo;
import unnamed.HttpResponse;

/**
 * 登录
 */
public class Activity_login extends AppCompatActivity implements View.OnClickListener {
    public EditText accountEdit;
    public EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        accountEdit = findViewById(R.id.et_account);
        passwordEdit = findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the account is trimmed; the password is used as typed, so spaces around it are
        // kept.
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (StringUtil.isEmpty(account) || StringUtil.isEmpty(password)) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Touching outside does not close the dialog. Both callbacks dismiss it, so it stays up
        // until the request ends.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("正在登录...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        HttpRequestBase request = HttpClient.post("https://app-server.example/biz-mydoip/auth/login");
        request.addParam("username", account);
        // The server receives the PassUtil.encodePwd form of the password, not the typed text.
        request.addParam("password", PassUtil.encodePwd(password));
        request.addHeader("referer", "https://app-server.example/biz-mydoip/auth/login");
        request.execute(new HttpCallback() {
            @Override
            public void onSuccess(String body, HttpRequestInfo requestInfo, HttpResponse response) {
                dialog.dismiss();
                JSONObject json = JSON.parseObject(body);
                // The code is compared as text. A numeric 200 in the JSON also matches, because
                // getString turns numbers into their text.
                if (!"200".equals(json.getString("code"))) {
                    Toast.makeText(Activity_login.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The login is saved before MainActivity starts, so the next screen reads the new
                // account.
                saveLogin(json.getJSONObject("data"));
                startActivity(new Intent(Activity_login.this, MainActivity.class));
                // Finishing removes the login screen from the back stack.
                finish();
            }

            @Override
            public void onError(HttpRequestInfo requestInfo, HttpResponse response, Exception e) {
                dialog.dismiss();
                Toast.makeText(Activity_login.this, "登录失败..请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves the new login, keeping the fingerprint state of the one saved before, and makes sure
     * the user's own contact row exists.
     */
    private void saveLogin(JSONObject data) {
        LoginResult loginResult = new LoginResult();
        loginResult.setUserid(data.getString("userid"));
        loginResult.setUserName(data.getString("userName"));
        loginResult.setLoginName(data.getString("loginName"));
        loginResult.setAccount(data.getString("account"));
        loginResult.setSftype(data.getIntValue("sftype"));
        loginResult.setMobiletoken(data.getString("mobiletoken"));
        // readObject gives the login saved before, or null when none exists. Copying its
        // fingerprint fields means a fresh login keeps them.
        LoginResult previous = (LoginResult) ObjectSaveUtil.readObject(this);
        if (previous != null) {
            loginResult.setFingerprintUser(previous.getFingerprintUser());
            loginResult.setFingerprintEncryption(previous.getFingerprintEncryption());
        }
        ObjectSaveUtil.saveObject(this, loginResult);

        rcontactDao contactDao = MyAppliction.getInstance().getDaoSession().getRcontactDao();
        // The contact is looked up by userid, not by row id, and inserted only when absent.
        // Repeated logins therefore leave one row, and an existing row, name included, stays
        // unchanged.
        if (contactDao.queryBuilder().where(rcontactDao.Properties.Userid.eq(loginResult.getUserid())).unique() == null) {
            rcontact contact = new rcontact();
            contact.setUserid(loginResult.getUserid());
            contact.setUsername(loginResult.getUserName());
            contactDao.insert(contact);
        }
    }
}
