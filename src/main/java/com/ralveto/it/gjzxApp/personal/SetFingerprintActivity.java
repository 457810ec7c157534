/*
 * Lets the logged-in user turn fingerprint login on or off. It also keeps the local record and the
 * server in step. onCreate runs initViews after setContentView, and initViews fills the token,
 * user fields and widgets that onClick and fingerprintCallback read later. Enabling shows a
 * BiometricPrompt, and its success callback makes a random secret. It sends that secret to the
 * server through the static KeyStoreUtils.encrypt and stores a keystore-encrypted hex copy in the
 * saved LoginResult. Disabling decrypts that stored copy, re-encrypts it the same way for the
 * server, and clears the local fields when the server answers code "200".
 */
package com.ralveto.it.gjzxApp.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralveto.it.gjzxApp.ExitApplication;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.util.Helper;
import com.ralveto.it.gjzxApp.util.KeyStoreUtils;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;

import java.util.UUID;

import unnamed.BiometricPrompt;
import unnamed.FingerprintCallback;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.HttpRequestBase;
import unnamed.HttpRequestInfo;
import unnamed.HttpCallback;
import unnamed.HttpResponse;

public class SetFingerprintActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * These fields are filled by initViews from the saved LoginResult, and mobileToken is sent as
     * the "token" header on both the enable and disable requests.
     */
    public String userId;
    public String mobileToken;
    public String fingerprintUser;
    /**
     * This is true only when the stored fingerprint user equals the current user id: for example
     * "u1" and "u1" give true, while null or "u2" give false.
     */
    public Boolean fingerprintEnabled = false;
    public CheckBox privacyCheckBox;
    public Button fingerprintButton;

    /**
     * 指纹回调
     */
    public FingerprintCallback fingerprintCallback = new FingerprintCallback() {
        @Override
        public void onUsePassword() {
            Toast.makeText(SetFingerprintActivity.this, getString(R.string.fingerprint_usepwd), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthSuccess() {
            // A new random UUID is made on each enable, and it is used twice: once statically
            // encrypted for the server and once keystore-encrypted for local storage, so that the
            // disable path can recover it.
            String secret = UUID.randomUUID().toString();
            // Touches outside do not dismiss the spinner; it closes in the request callbacks.
            final ProgressDialog dialog = new ProgressDialog(SetFingerprintActivity.this);
            dialog.setMessage("正在开启中...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            String source = KeyStoreUtils.encrypt(secret);
            HttpRequest request = HttpClient.post("https://app-server.example/biz-mydoip/user/updateFingerprint");
            request.setBody(source);
            request.addHeader("referer", "https://app-server.example/biz-mydoip/user/updateFingerprint");
            request.addHeader("token", mobileToken);
            request.execute(new HttpCallback() {
                @Override
                public void onSuccess(String body, HttpRequestInfo requestInfo, HttpResponse response) {
                    // Only the string code "200" counts as success; if the key is missing,
                    // getString gives null and the else branch shows the failure toast.
                    JSONObject json = JSON.parseObject(body);
                    String code = json.getString("code");
                    if("200".equals(code)){
                        try {
                            KeyStoreUtils keyStoreUtils = new KeyStoreUtils();
                            // This stays empty below API 23, where the keystore encryption step is
                            // skipped.
                            byte[] fingerprintBytes = new byte[0];
                            // 获取SDK版本号
                            int SDK_INT = Build.VERSION.SDK_INT;
                            // 如果操作系统版本号大等于23 (6.0以上才支持，以下不支持)
                            if (SDK_INT >= Build.VERSION_CODES.M) {
                                fingerprintBytes = keyStoreUtils.encrypt(secret.getBytes("UTF-8"));
                            }
                            String fingerprintEncryption = Helper.bytesToHexString(fingerprintBytes);
                            // The saved LoginResult is read again, and the current user id is
                            // written as the fingerprint user, which is exactly what initViews
                            // compares on the next visit.
                            LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(SetFingerprintActivity.this);
                            loginResult.setFingerprintUser(loginResult.getUserid());
                            loginResult.setFingerprintEncryption(fingerprintEncryption);
                            ObjectSaveUtil.saveObject(SetFingerprintActivity.this, loginResult);
                            Intent intent1 = new Intent();
                            // Result code 2 with an empty intent goes back to the starting
                            // activity.
                            SetFingerprintActivity.this.setResult(2, intent1);
                            SetFingerprintActivity.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(SetFingerprintActivity.this, "添加指纹成功！", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }else{
                        Toast.makeText(SetFingerprintActivity.this, "添加指纹失败！", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }

                }
                @Override
                public void onError(HttpRequestInfo requestInfo, HttpResponse response, Exception e) {
                    Toast.makeText(SetFingerprintActivity.this, "开启失败..请检查网络", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }

        @Override
        public void onNoFingerprintEnrolled() {
            // A non-cancelable dialog, where the negative button opens the system fingerprint
            // enrollment screen and the positive button only closes the dialog.
            new AlertDialog.Builder(SetFingerprintActivity.this)
                    .setTitle(getString(R.string.biometricprompt_tip))
                    .setMessage(getString(R.string.biometricprompt_finger_add))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.biometricprompt_finger_add_confirm), (dialog, which) -> {
                        Intent fingerPrinterAddIntent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
                        startActivity(fingerPrinterAddIntent);
                    }).setPositiveButton(getString(R.string.biometricprompt_cancel), (dialog, which) -> dialog.dismiss()).create()
                    .show();
        }

        @Override
        public void onVerifyFailed() {
            Toast.makeText(SetFingerprintActivity.this, getString(R.string.biometricprompt_verify_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onHardwareUnavailable() {
            Toast.makeText(SetFingerprintActivity.this, getString(R.string.biometricprompt_finger_hw_unavailable), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(SetFingerprintActivity.this, getString(R.string.fingerprint_cancel), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 退出当前页面
     */
    public final void exitPage() {
        // Goes through the overridden finish below, so the exit animation is applied.
        finish();
    }

    /**
     * 初始化View
     */
    public final void initViews() {
        // Must run after setContentView, because the findViewById calls below need the inflated
        // layout.
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(this);
        userId = loginResult.getUserid();
        mobileToken = loginResult.getMobiletoken();
        fingerprintUser = loginResult.getFingerprintUser();
        // The null check comes first, so a user who never enabled fingerprint login gives false
        // without an exception.
        if (fingerprintUser != null && fingerprintUser.equals(userId)) {
            fingerprintEnabled = true;
        } else {
            fingerprintEnabled = false;
        }
        privacyCheckBox = findViewById(R.id.cb_isOri);
        TextView tv_fingerprint = findViewById(R.id.tv_setFingerprint);
        LinearLayout info = findViewById(R.id.rl_fingerprint);
        fingerprintButton = findViewById(R.id.btn_fingerprint);
        // Only the enabled state changes the views; otherwise the layout's own texts stay, and
        // onClick relies on the button text to pick its branch.
        if (fingerprintEnabled) {
            tv_fingerprint.setText("指纹登录已开启");
            info.setVisibility(View.GONE);
            fingerprintButton.setText("关闭指纹登录");
        }
        // onClick has no case for this checkbox, so a click on it does nothing beyond the
        // checkbox's own toggle.
        findViewById(R.id.cb_isOri).setOnClickListener(this);
        findViewById(R.id.btn_fingerprint).setOnClickListener(this);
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
        // Called after super.finish so that the slide animation replaces the default close
        // transition.
        this.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    /**
     * 使用默认配置，不随系统字体大小缩放
     */
    @Override
    public Resources getResources() {
        // Each call resets the configuration to defaults, including a font scale of 1, so text
        // size ignores the system font setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or custom result codes never reach super.onActivityResult.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fingerprint:
                // The branch depends on the button text: exactly "开启指纹登录" starts enabling, and any
                // other text, such as the "关闭指纹登录" set by initViews, runs the disable path.
                if(fingerprintButton.getText().equals("开启指纹登录")){
                    // The prompt is shown only after the privacy checkbox is ticked; otherwise a
                    // toast asks for it.
                    if (privacyCheckBox.isChecked()) {
                            BiometricPrompt.Builder builder;
                            // 构建指纹对话框
                            builder = new BiometricPrompt.Builder(SetFingerprintActivity.this);
                            builder.setCallback(fingerprintCallback);
                            builder.setColor(ContextCompat.getColor(SetFingerprintActivity.this, R.color.colorPrimary));
                            builder.show();
                    } else {
                        Toast.makeText(SetFingerprintActivity.this, getString(R.string.privacy_checkbox), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // The disable path needs the fingerprintEncryption saved by onAuthSuccess.
                    LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(SetFingerprintActivity.this);
                    KeyStoreUtils keyStoreUtils = new KeyStoreUtils();
                    // This stays the empty string below API 23, and that empty value is what gets
                    // encrypted and sent.
                    String fingerprintSecret = "";
                    // 获取SDK版本号
                    int SDK_INT = Build.VERSION.SDK_INT;
                    // 如果操作系统版本号大等于23 (6.0以上才支持，以下不支持)
                    if (SDK_INT >= Build.VERSION_CODES.M) {
                        // This reverses the enable step, going from hex to bytes, then through
                        // keystore decrypt, then back to a string, which recovers the UUID secret.
                        fingerprintSecret = Helper.bytesToString(keyStoreUtils.decrypt(Helper.hexTobytes(loginResult.getFingerprintEncryption())));
                    }
                    // The same static encryption used for the enable request body, so the server
                    // receives the secret in the same form.
                    String ciphertext = KeyStoreUtils.encrypt(fingerprintSecret);

                    final ProgressDialog dialog = new ProgressDialog(SetFingerprintActivity.this);
                    dialog.setMessage("正在关闭中...");
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.show();
                    // A GET request, with the ciphertext sent as the "ciphertext" parameter.
                    HttpRequestBase request = HttpClient.get("https://app-server.example/biz-mydoip/user/updateDisableFingerprint");
                    request.addHeader("referer", "https://app-server.example/biz-mydoip/user/updateDisableFingerprint");
                    request.addParam("ciphertext", ciphertext);
                    request.addHeader("token", mobileToken);
                    request.execute(new HttpCallback() {
                        @Override
                        public void onSuccess(String body, HttpRequestInfo requestInfo, HttpResponse response) {
                            // As when enabling, only code "200" in the JSON body clears the local
                            // fingerprint data; any other code shows the failure toast.
                            if (!"200".equals(JSON.parseObject(body).getString("code"))) {
                                Toast.makeText(SetFingerprintActivity.this, "指纹关闭失败！", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                return;
                            }
                            // Clearing both fields makes initViews see the feature as off on the
                            // next visit.
                            loginResult.setFingerprintUser(null);
                            loginResult.setFingerprintEncryption(null);
                            ObjectSaveUtil.saveObject(SetFingerprintActivity.this, loginResult);
                            Toast.makeText(SetFingerprintActivity.this, "指纹关闭成功！", Toast.LENGTH_SHORT).show();
                            Intent intent1 = new Intent();
                            // Sends the same result code 2 as the enable path.
                            SetFingerprintActivity.this.setResult(2, intent1);
                            SetFingerprintActivity.this.finish();
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(HttpRequestInfo requestInfo, HttpResponse response, Exception e) {
                        Toast.makeText(SetFingerprintActivity.this, "关闭失败..请检查网络", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setfingerprint);
        ExitApplication.getInstance().addActivity(this);
        initViews();
    }


    /**
     * 监听返回键操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here, because auto-repeat events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
