/*
 * Static terms page that registers itself with ExitApplication and slides out with a custom
 * animation when closed.
 */
package com.ralveto.it.gjzxApp.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralveto.it.gjzxApp.ExitApplication;
import com.ralveto.it.gjzxApp.R;

/**
 * 用户协议
 */
public class TermsActivity extends AppCompatActivity {

    public void back(View view) {
        finish();
    }

    /**
     * finish 动画设置
     */
    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish so that it sets the exit animation for this closing
        // transition.
        this.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        ExitApplication.getInstance().addActivity(this);
    }
}
