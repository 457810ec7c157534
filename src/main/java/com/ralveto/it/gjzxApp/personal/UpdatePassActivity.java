/*
 * Password change screen that checks three entered values and sends them to the server. initViews
 * binds the old, new and confirm fields and the submit button. onClick passes their current text
 * to changePassword. changePassword silently stops on any empty value and warns when the new and
 * confirm values differ. Otherwise it posts all three values after PassUtil.encodePwd and maps the
 * response's "state" field to a success dialog, a wrong-old-password warning, or a plain
 * dismissal.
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralveto.it.gjzxApp.ExitApplication;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.util.PassUtil;

import unnamed.HttpClient;
import unnamed.HttpRequestBase;
import unnamed.HttpRequestInfo;
import unnamed.HttpCallback;
import unnamed.HttpResponse;

/**
 * 更新密码
 */
public class UpdatePassActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Bound in initViews, and cleared after a successful change so the passwords do not stay on
     * screen.
     */
    public EditText oldPassEdit;
    public EditText newPassEdit;
    public EditText confirmPassEdit;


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
        // The confirm field uses the layout id e_confcirm_pass as it is spelled there.
        oldPassEdit = findViewById(R.id.e_old_pass);
        newPassEdit = findViewById(R.id.e_new_pass);
        confirmPassEdit = findViewById(R.id.e_confcirm_pass);
        findViewById(R.id.btn_determine).setOnClickListener(this);
    }

    //修改密码
    public final void changePassword(String oldPass, String newPass, String confrimPass) {

        //判断密码是否为空
        boolean isOldPass =TextUtils.isEmpty(oldPass);
        boolean isNewPass =TextUtils.isEmpty(newPass);
        boolean isConrPass =TextUtils.isEmpty(confrimPass);
        // Any null or empty value ends the method with no message; for example, filling only the
        // old and new fields does nothing.
        if(oldPass == null || isOldPass == true || newPass == null || isNewPass == true || confrimPass == null || isConrPass == true){
            return;
        }

        //提示两次密码输入不同的提示框
        if(!newPass.equals(confrimPass)){
            // The comparison is exact and case-sensitive, so "abc" and "Abc" trigger this warning,
            // and no request is sent.
            new SweetAlertDialog(UpdatePassActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText("两次密码输入不一致!")
                .setConfirmText("确定")
                .show();
            return;
        }

        // Shown only after both checks pass, and dismissed in every callback branch.
        final ProgressDialog dialog = new ProgressDialog(UpdatePassActivity.this);
        dialog.setMessage("正在更新...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        // Exceptions thrown while building or starting the request, such as from
        // PassUtil.encodePwd, are caught and printed here.
        try {
            HttpRequestBase request = HttpClient.post("https://app-server.example/uum/user/updatePwd.html");
            // All three values go through the same encodePwd before sending, so the server
            // receives the old, new and repeated password in encoded form.
            request.addParam("oldPassword", PassUtil.encodePwd(oldPass));
            request.addParam("password", PassUtil.encodePwd(newPass));
            request.addParam("repassword", PassUtil.encodePwd(confrimPass));
            request.addHeader("referer", "https://app-server.example/uum/user/updatePwd.html");
            request.execute(new HttpCallback() {
                @Override
                public void onSuccess(String body, HttpRequestInfo requestInfo, HttpResponse response) {
                    // The "state" value picks the outcome: "success" shows success and clears the
                    // fields, "filed" with message "1" means the old password was wrong, and
                    // anything else only closes the spinner.
                    JSONObject json = JSON.parseObject(body);
                    String state = json.getString("state");
                    if("success".equals(state)){
                        dialog.dismiss();
                        new SweetAlertDialog(UpdatePassActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("提示!")
                                .setContentText("修改成功!")
                                .setConfirmText("确定")
                                .show();
                        // The fields are cleared only on success; on a wrong old password they
                        // keep their text so the user can correct it.
                        oldPassEdit.setText("");
                        newPassEdit.setText("");
                        confirmPassEdit.setText("");
                    }else if("filed".equals(state)){
                        if("1".equals(json.getString("message"))){
                            dialog.dismiss();
                            new SweetAlertDialog(UpdatePassActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("提示")
                                    .setContentText("原密码输入错误!")
                                    .setConfirmText("确定")
                                    .show();
                        }else{
                            // A "filed" state with any other message closes the spinner without
                            // telling the user why.
                            dialog.dismiss();
                        }
                    }else{
                        dialog.dismiss();
                    }
                }
                @Override
                public void onError(HttpRequestInfo requestInfo, HttpResponse response, Exception e) {
                    // A transport failure shows a network toast and leaves the entered values in
                    // place.
                    Toast.makeText(UpdatePassActivity.this, "修改失败..请检查网络", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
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
        // Resets to the default configuration on each call, so text size here does not follow the
        // system font scale.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than RESULT_OK are not passed to super.onActivityResult.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_determine:
                // Reads all three fields at click time, so any edit made before pressing the
                // button is included.
                changePassword(oldPassEdit.getText().toString(),newPassEdit.getText().toString(),confirmPassEdit.getText().toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pass);
        ExitApplication.getInstance().addActivity(this);
        initViews();
    }


    /**
     * 监听返回键操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here; repeated key events go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
