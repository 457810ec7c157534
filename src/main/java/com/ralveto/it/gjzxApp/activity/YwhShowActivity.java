/*
 * Loads one server page into a WebView with JavaScript and DOM storage on, and keeps link
 * navigation inside the view.
 */
package com.ralveto.it.gjzxApp.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;

/**
 * Shows an app server page: the url extra, or, opened from the chat list without one, the
 * page of the app account (extras userid and appType).
 */
public class YwhShowActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ywh_show);
        WebView webView = findViewById(R.id.ywh_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without a WebViewClient, followed links would leave for an external browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no url extra, the path is built from the extras and the saved token. For example,
        // appType "2" and userid "u1" give "...toPage?appType=2&userid=u1&token=" followed by the
        // token. A missing extra becomes the text "null". A url extra should start with "/"
        // because it is appended to the fixed base.
        if (url == null) {
            LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(this);
            url = "/myDoip/yhzxMobileHome/toPage?appType=" + getIntent().getStringExtra("appType")
                    + "&userid=" + getIntent().getStringExtra("userid") + "&token=" + loginResult.getMobiletoken();
        }
        webView.loadUrl("https://app-server.example" + url);
    }

    public void back(View view) {
        finish();
    }
}
