/*
 * Hosts the app's main web page in a WebView and links it to native features. onCreate reads the
 * saved login token and builds the start URL from it. It also starts two polling threads, one for
 * the device and app checks and one for debugger checks, which both stop once isExiting is set. It
 * then wires the WebView to a chrome client, the "jstoandroid" bridge, a download listener and a
 * URL interceptor. The page calls JsBridge to scan, locate, toggle fullscreen, navigate or log
 * out, and answers come back through onActivityResult and evaluateJavascript calls to setScanCode
 * and setLocation. Downloads and mail attachments are written under saveDir by AsyncTasks that
 * share one progress dialog.
 */
package com.ralveto.it.gjzxApp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.common.receiver.NetworkChangeReceiver;
import com.ralveto.it.gjzxApp.common.service.MainService;
import com.ralveto.it.gjzxApp.personal.SetFingerprintActivity;
import com.ralveto.it.gjzxApp.util.AntiPtraceUtil;
import com.ralveto.it.gjzxApp.util.DefenseSystem;
import com.ralveto.it.gjzxApp.util.FileUtils;
import com.ralveto.it.gjzxApp.util.LocationUtils;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;
import com.ralveto.it.gjzxApp.util.RootChecker;
import com.ralveto.it.gjzxApp.util.SocketManager;
import com.ralveto.it.gjzxApp.util.StringUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.HttpRequestInfo;
import unnamed.HttpRequestWithHeaders;
import unnamed.AppConfig;
import unnamed.HttpClient;
import unnamed.PermissionHelper;
import unnamed.PermissionRequest;
import unnamed.HttpCallback;
import unnamed.HttpResponse;

public class MainActivity extends AppCompatActivity {

    /**
     * 上一次按返回键，显示的时间
     */
    private long lastBackPressTime = 0;
    /**
     * 展示WEB的webView
     */
    private WebView webView;

    private Context context;

    private ProgressDialog progressDialog;

    /**
     * Base folder for downloaded files and mail attachments, copied from AppConfig.savePath in
     * onCreate. FileDownloadTask and isInSaveDir resolve paths against it, so it must be set
     * before any download starts.
     */
    String saveDir = "";

    /**
     * Single-file chooser callback: onActivityResult hands it the picked Uri for request code 100
     * and then clears it.
     */
    private ValueCallback<Uri> uploadMessage;

    /**
     * Callback served only by handleFileChooserResult for request code 51; it is cleared after
     * each answer.
     */
    private ValueCallback<Uri[]> pendingFileCallback = null;

    /**
     * Callback the page is waiting on from onShowFileChooser. onActivityResult answers it for
     * request code 100 and then nulls it, so each chooser gets exactly one reply.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private String mobileToken;
    private String userId;
    private String position;

    private boolean isFullscreen = false; // 是否是全屏
    private NetworkChangeReceiver networkReceiver;
    /**
     * Written by killApp and onDestroy and read by the two polling threads, so volatile lets their
     * loops see the change without extra locking.
     */
    private volatile boolean isExiting = false;
    private boolean isForeground = true;
    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Only reads the foreground flag; onStop queues it 500 ms later and onResume cancels it if the
     * activity comes back within that time.
     */
    private final Runnable foregroundChecker = () -> isForeground(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // FLAG_SECURE is set before any content is shown, so the window is excluded from
        // screenshots and non-secure displays from the first frame.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

        // Token comes from the object saved at login; with no saved object mobileToken stays null,
        // and string concatenation then puts the text "null" into the query.
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(this);
        if (loginResult != null) {
            mobileToken = loginResult.getMobiletoken();
        }
        String url = "https://app-server.example/formDesign/mobile/czgj/?1=1&token=" + mobileToken + "#/";

        AntiPtraceUtil.initPtraceProtection();
        startSecurityMonitor(); // 启动安全监控
        // Both monitor threads loop until isExiting becomes true, which onDestroy and killApp set.
        new Thread(new AntiDebugMonitor()).start();
        startService(new Intent(this, MainService.class));
        this.context = this;
        // 去标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        saveDir = AppConfig.savePath;
        // Creates the save folder up front; onRequestPermissionsResult tries again once storage
        // permission is granted, in case this attempt fails without it.
        File file = new File(saveDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 设置此属性，可任意比例缩放
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebChromeClient(chromeClient);
        // Exposes JsBridge to page scripts as the global object jstoandroid; its
        // @JavascriptInterface methods run on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "jstoandroid");
        //启动JS支持
        webView.getSettings().setJavaScriptEnabled(true);
        //启用WebView的文件访问特性
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        //处理下载操作
        webView.setDownloadListener(new DownloadHandler());
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false for a null URL lets the WebView handle the navigation itself.
                if (url == null) {
                    return false;
                }
                //处理本地的scheme,mailto等不是http的情况
                try {
                    // mailto links are parsed by hand with the layout
                    // mailto:TO?subject=S&body=B&attach=A. A link without attach gets an empty one
                    // appended, so the later indexOf("&attach=") always finds a marker.
                    if (url.startsWith("mailto:")) {
                        if (!url.contains("&attach=")) {
                            url += "&attach=";
                        }
                        String temp = url.substring(url.indexOf("attach="), url.length());
                        String str2 = temp.substring(7);
                        // Example: with attach=/myDoip/upload/a.pdf,report.pdf the files are
                        // fetched first by EmailAttachmentTask. With an empty attach value the
                        // mail intent is built here at once, with no attachments.
                        if (!StringUtil.isEmpty(str2)) {
                            EmailAttachmentTask task = new EmailAttachmentTask();
                            // 传入可变参数
                            task.execute(url);
                        } else {
                            // If the link has no "?subject=" or "&body=", indexOf gives -1,
                            // substring throws, and the catch below swallows the link by returning
                            // true.
                            temp = url.substring(url.indexOf("mailto:"), url.indexOf("?subject="));
                            String str = temp.substring(7);
                            String sub = url.substring(url.indexOf("subject="), url.indexOf("&body="));
                            String subject = sub.substring(8);
                            if (subject != null && !"".equals(subject)) {
                                subject = URLDecoder.decode(subject, "utf-8");
                            }
                            String bod = url.substring(url.indexOf("body="), url.indexOf("&attach="));
                            String body = bod.substring(5);
                            if (body != null && !"".equals(body)) {
                                body = URLDecoder.decode(body, "utf-8");
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            String[] tos = str.split(",");
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                            intent.setType("application/octet-stream");
                            MainActivity.this.startActivity(intent);
                        }
                        return true;
                    }
                } catch (Exception e) {//防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return true;//没有安装该app时，返回true，表示拦截自定义链接，但不跳转，避免弹出上面的错误页面
                }
                //如果是http(s)://开头的,返回false，不做拦截
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return false;
                }

                //处理http和https开头的url
                view.loadUrl(url);
                return true;
            }
        });

        // 注册网络广播监听器
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Receiver registered here is unregistered in onDestroy; both must stay paired to avoid
        // leaking the receiver.
        registerReceiver(networkReceiver, filter);

        // Asks for storage with request code 1; onRequestPermissionsResult reacts to that code by
        // creating the save folder.
        String[] mPermissionList = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        //动态请求权限
        ActivityCompat.requestPermissions(this, mPermissionList, 1);

        // Second permission request, made through PermissionRequest with code 100, whose results
        // onRequestPermissionsResult forwards back to that helper.
        requestStoragePermissions();

    }

    private void startSecurityMonitor() {
        new Thread(() -> {
            // Polls until isExiting is set, so after onDestroy the thread ends once its current
            // sleep is over, up to about 15 seconds later.
            while (!isExiting) {
                // 1. 检测设备Root状态   获取系统设备设备是否进行了root提权操作
                // 2. 检测恶意应用
                if (RootChecker.isDeviceRooted() || DefenseSystem.checkDangerousApps(MainActivity.this)) {
                    DefenseSystem.triggerDefense(MainActivity.this);
                }

                try {
                    // nextInt(5000) yields 0 to 4999, so each pause lasts between 10000 and 14999
                    // ms.
                    Thread.sleep(10000 + new Random().nextInt(5000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    WebChromeClient chromeClient = new WebChromeClient() {

        //alert时，拦截
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means the page waits on result; the dialog can't be cancelled, so a
            // button press always confirms it and the script never stays blocked.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("信息")
                    .setMessage(message)
                    .setPositiveButton("确定", (dialog, which) -> result.confirm())
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        //confirm时，拦截
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Cancel and confirm map to the JavaScript confirm() returning false or true; the
            // dialog can't be closed any other way, so result is always settled.
            new AlertDialog.Builder(view.getContext())
                    .setTitle("信息")
                    .setMessage(message)
                    .setPositiveButton("确定", (dialog, which) -> result.confirm())
                    .setNegativeButton("取消", (dialog, which) -> result.cancel())
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        //拦截地理定位
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // callback.invoke takes a final false (do not retain), so the choice holds only for
            // this request and the page is asked again next time.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("信息")
                    .setMessage(origin + " 请求获取您的位置")
                    .setPositiveButton("允许", (dialog, which) -> callback.invoke(origin, true, false))
                    .setNegativeButton("拒绝", (dialog, which) -> callback.invoke(origin, false, false))
                    .setCancelable(false)
                    .create()
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Triggered when page content, such as a video, asks for fullscreen; the custom view
            // and callback passed in are not used, only the window mode changes.
            callEnterFullscreen(MainActivity.this);
        }

        @Override
        public void onHideCustomView() {
            callExitFullscreen(MainActivity.this);
        }

        // Answers the page's file input; the reply comes in onActivityResult under request code
        // 100.
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // 回调给网页，取消之前可能存在的回调
            if (getFileChooserCallback(MainActivity.this) != null) {
                // Passing null to the previous callback ends that earlier pick as cancelled;
                // otherwise the page could wait on it forever.
                getFileChooserCallback(MainActivity.this).onReceiveValue(null);
            }
            // 设置当前的回调
            setFileChooserCallback(MainActivity.this, filePathCallback);
            // 创建文件选择Intent
            Intent intent = null;
            // createIntent honours the accept types and multiple-selection flag the page asked
            // for; the fallback accepts any openable file.
            if (fileChooserParams != null) {
                // 如果有参数，使用参数中的Intent
                intent = fileChooserParams.createIntent();
            } else {
                // 如果没有参数，使用默认的文件选择Intent
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
            }
            try {
                // 启动文件选择器
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                // Clearing the callback and returning false hands the request back to the WebView,
                // so the page is not left waiting for a reply.
                setFileChooserCallback(MainActivity.this, null);
                Toast.makeText(MainActivity.this, "无法打开文件选择器", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
    };

    /**
     * The static helpers below each forward to one private member of the activity; the inner
     * classes use them to reach activity state.
     */
    private static String getMobileToken(MainActivity mainActivity) {
        return mainActivity.mobileToken;
    }

    public static WebView getWebView(MainActivity mainActivity) {
        return mainActivity.webView;
    }

    private static void callEnterFullscreen(MainActivity mainActivity) {
        mainActivity.enterFullscreenMode();
    }

    private static void callExitFullscreen(MainActivity mainActivity) {
        mainActivity.exitFullscreenMode();
    }

    private static ValueCallback getFileChooserCallback(MainActivity mainActivity) {
        return mainActivity.filePathCallback;
    }

    private static ValueCallback setFileChooserCallback(MainActivity mainActivity, ValueCallback filePathCallback) {
        mainActivity.filePathCallback = filePathCallback;
        return filePathCallback;
    }

    private static String[] splitDataUriStatic(MainActivity mainActivity, String url) {
        return mainActivity.splitDataUri(url);
    }

    private static String getFileNameFromUrl(MainActivity mainActivity, String url) {
        return mainActivity.getFileName(url);
    }

    private static String getExtensionForMime(MainActivity mainActivity, String mimeType) {
        return mainActivity.getExtensionForMimeType(mimeType);
    }

    private static byte[] callDecodeBase64(MainActivity mainActivity, String dataPart) {
        return mainActivity.decodeBase64Bytes(dataPart);
    }

    private static String getSaveDir(MainActivity mainActivity) {
        return mainActivity.saveDir;
    }

    private static void dismissProgress(MainActivity mainActivity) {
        mainActivity.dismissProgressDialog();
    }

    private static void showProgress(MainActivity mainActivity) {
        mainActivity.showProgressDialog();
    }

    private static ProgressDialog setProgressDialog(MainActivity mainActivity, ProgressDialog progressDialog) {
        mainActivity.progressDialog = progressDialog;
        return progressDialog;
    }

    private static boolean isForeground(MainActivity mainActivity) {
        return mainActivity.isForeground;
    }

    private static boolean isExiting(MainActivity mainActivity) {
        return mainActivity.isExiting;
    }

    private static void killApp(MainActivity mainActivity) {
        mainActivity.killApp();
    }

    private static void openScanner(MainActivity mainActivity) {
        mainActivity.openScannerActivity();
    }

    private static String getUserId(MainActivity mainActivity) {
        return mainActivity.userId;
    }

    private static String getPosition(MainActivity mainActivity) {
        return mainActivity.position;
    }

    private static String getLocationInfo(MainActivity mainActivity) {
        return mainActivity.requestLocation();
    }

    /**
     * Called from onActivityResult after a scan; runOnUiThread is needed because
     * evaluateJavascript must run on the UI thread.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void sendScanCode(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //发送数据到JS，数据转义为字符串字面量
                    getWebView(MainActivity.this).evaluateJavascript("setScanCode(" + JSONObject.quote(data) + ")", null);
                } catch (Exception e) {
                }
            }
        });
    }

    private void showProgressDialog() {
        // Only one dialog exists at a time: a second download while one is showing reuses it, and
        // both tasks dismiss the same instance.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在下载 ，请稍候...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears the field when the user backs out of the dialog, so the next
                    // showProgressDialog builds a new one.
                    progressDialog = setProgressDialog(MainActivity.this, null);
                }
            });
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }



    /**
     * DEFAULT flags accept line breaks in the input; malformed Base64 yields null instead of
     * throwing, which the caller then passes on to FileUtils.saveFile.
     */
    private byte[] decodeBase64Bytes(String data) {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void enterFullscreenMode() {
        // The flag guard makes repeated calls from the page or the chrome client do nothing, so
        // the toast is not shown twice.
        if (!isFullscreen) {
            isFullscreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getActionBar() != null) {
                getActionBar().hide();
            }

            // 隐藏状态栏和导航栏的另一种方式
            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);

            // 显示全屏提示
            Toast.makeText(this, "已进入全屏模式", Toast.LENGTH_SHORT).show();
        }
    }

    private void exitFullscreenMode() {
        // Does nothing unless fullscreen is active, mirroring enterFullscreenMode.
        if (isFullscreen) {
            isFullscreen = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getActionBar() != null) {
                getActionBar().show();
            }

            // 显示状态栏和导航栏的另一种方式
            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // 显示退出全屏提示
            Toast.makeText(this, "已退出全屏模式", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 belongs to openScannerActivity; the scanner screen returns its text under
        // the extra "SCAN_RESULT".
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {//动态扫描二维码
            if (data != null) {
                String scanResult = data.getStringExtra("SCAN_RESULT");
                //发送最新数据到JS中
                sendScanCode(scanResult);
            }
        } else if (requestCode == 51){
            handleFileChooserResult(requestCode, resultCode, data);
        }
        // Checked separately rather than chained with else-if, because code 100 comes from
        // onShowFileChooser and matches neither branch above.
        if (requestCode == 100) {
            Uri[] results = null;
            if (filePathCallback != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // Multi-select pickers return ClipData, e.g. three files give three Uris;
                    // single picks come back only as the data string.
                    if (clipData != null) {
                        List<Uri> uriList = new ArrayList<>();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            uriList.add(clipData.getItemAt(i).getUri());
                        }
                        results = uriList.toArray(new Uri[0]);
                    } else if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                // null (cancel or no data) tells the page no file was chosen; the callback is then
                // dropped so the next chooser starts clean.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }

            if (uploadMessage != null) {
                Uri result = null;
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        /**
         * 双击退出控制
         */
        long currentTime = System.currentTimeMillis();
        // Two presses within 2000 ms exit: a press at 10000 ms followed by one at 11500 ms differs
        // by 1500 and ends the process. The first press always differs greatly from the initial 0,
        // so it only arms the timer.
        if ((currentTime - lastBackPressTime) <= 2000) {
            finish();
            // System.exit ends the whole process right after finish(), so onDestroy may not run
            // and the monitor threads stop with the process.
            System.exit(0);
            android.os.Process.killProcess(Process.myPid());
        } else {
            lastBackPressTime = currentTime;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        }

    }

    Intent createOpenFileIntent(File file) {
        Uri uri = Uri.fromFile(file);
        String type = getMimeType(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, type);
        return intent;
    }

    // 根据文件后缀名获得对应的MIME类型。
    @SuppressLint("DefaultLocale")
    private String getMimeType(File file) {
        // Fallback type, so an unknown extension lets any viewer be offered.
        String type = "*/*";
        String fName = file.getName();
        /* 获取文件的后缀名*/
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        // 查找end所对应的MIME类型。
        if (end.equals("pdf"))
            return "application/pdf";
        else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") ||
                end.equals("xmf") || end.equals("ogg") || end.equals("wav"))
            return "audio/*";
        else if (end.equals("3gp") || end.equals("mp4"))
            return "video/*";
        else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
                end.equals("jpeg") || end.equals("bmp"))
            return "image/*";
        else if (end.equals("apk"))
            return "application/vnd.android.package-archive";
        else if (end.equals("pptx") || end.equals("ppt"))
            return "application/vnd.ms-powerpoint";
        else if (end.equals("docx") || end.equals("doc"))
            return "application/vnd.ms-word";
        else if (end.equals("xlsx") || end.equals("xls"))
            return "application/vnd.ms-excel";
        else
            return type;
    }

    private String[] splitDataUri(String dataUri) {
        // Expects data:<mime>[;base64],<payload>. Example: "data:image/png;base64,iVBOR" splits
        // into "data:image/png;base64" and "iVBOR".
        String[] parts = dataUri.split(",");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid data URI format");
        }
        String mimeTypeAndEncoding = parts[0];
        String base64Data = parts[1];
        // substring(5) drops the "data:" prefix, so "data:image/png;base64" gives "image/png".
        // Only the text before the second comma is kept as payload, which holds because Base64 has
        // no commas.
        String mimeType = mimeTypeAndEncoding.contains(";") ? mimeTypeAndEncoding.split(";")[0].substring(5) : mimeTypeAndEncoding.substring(5);
        return new String[]{mimeType, base64Data};
    }

    private String getFileName(String url) {
        // Empty or null input still returns a usable name, so callers never get null.
        if (url == null || url.isEmpty()) {
            return "unknown";
        }
        // 检查是否为 Base64 数据 URI
        if (url.startsWith("data:") || isBase64(url)) {
            // Inline data has no name of its own, so the current millisecond time is used, e.g.
            // "file_1700000000000"; the caller adds the extension.
            return "file_" + System.currentTimeMillis(); // 使用时间戳生成唯一文件名
        }else {
            // http 或 https URL
            File file = new File(url);
            String fName = file.getName();
            // dotIndex > 0 keeps names that start with a dot: ".env" is returned whole, while
            // "report.pdf" gives "report".
            int dotIndex = fName.lastIndexOf(".");
            if (dotIndex > 0) {
                return fName.substring(0, dotIndex);
            }
            return fName;
        }
    }

    /**
     * 检查给定的字符串是否为 Base64 编码
     */
    private boolean isBase64(String str) {
        // Base64 编码字符串的长度应该是 4 的倍数
        // Base64 字符集
        if (str == null || str.length() < 4) {
            return false;
        }
        // Only the Base64 alphabet is allowed, with up to two '=' at the end; this also rejects
        // any string that holds "://" or ".".
        if (!str.matches("^[a-zA-Z0-9+/]*={0,2}$")) {
            return false;
        }
        // Example: "QUJD" (length 4) gives 0 and passes; a 7-character string gives 3 and fails.
        // Lengths with remainder 1 or 2 pass only if they end in '='.
        int padding = str.length() % 4;
        return  padding == 0 || (
                str.endsWith("=") && (padding == 1 || padding == 2));
    }

    private String getExtensionForMimeType(String mimeType) {
        switch (mimeType) {
            case "image/png":
                return "png";
            case "image/jpeg":
                return "jpg";
            case "image/gif":
                return "gif";
            case "image/webp":
                return "webp";
            case "application/pdf":
                return "pdf";
            default:
                return "dat"; // 默认扩展名
        }
    }

    /**
     * 判断路径是否位于保存目录之内
     */
    private boolean isInSaveDir(String path) {
        try {
            // getCanonicalPath resolves ".." and links, so "save/../x" is compared by its real
            // location, not its spelling.
            String base = new File(saveDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/save2" from matching base
            // "/data/save". The base itself is not accepted, only paths below it.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Runs one download off the UI thread; the result is the saved file name relative to saveDir,
     * or null if any step throws.
     */
    public class FileDownloadTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            try {
                String url = params[0];
                // Any URL starting with "http" is fetched over the network; all others are treated
                // as data URIs and decoded in place.
                if (url.startsWith("http")) {
                    // http 或 https 下载：按地址中的文件名保存
                    String name = FileUtils.checkName(Uri.parse(url).getLastPathSegment());
                    FileUtils.downFile(url, getSaveDir(MainActivity.this) + name);
                    return name;
                }
                //生成文件
                String[] dataUriParts = splitDataUri(url);
                String mimeType = dataUriParts[0];
                String base64Data = dataUriParts[1];
                //1、生成文件名称
                String fileName = getFileName(url);
                //2、文件后缀名
                String ext = getExtensionForMime(MainActivity.this, mimeType);
                byte[] fileData = decodeBase64Bytes(base64Data);
                //创建目录
                File directory = new File(getSaveDir(MainActivity.this));
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // 3. 保存文件
                String filePath = getSaveDir(MainActivity.this) +  fileName + "." + ext;
                FileUtils.saveFile(fileData, filePath);
                return fileName + "." + ext;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is shown
            // before any network work starts.
            showProgress(MainActivity.this);
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            dismissProgress(MainActivity.this);
            if (s == null) {
                Toast toast = Toast.makeText(context, "连接错误！请稍后再试！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // The name is resolved against saveDir the same way doInBackground built the path, so
            // the viewer opens the file just written.
            File file = new File(getSaveDir(MainActivity.this), s);

            Intent intent = createOpenFileIntent(file);
            startActivity(intent);
        }

    }

    /**
     * Downloads each mail attachment into saveDir, then builds the send intent with the files
     * attached. doInBackground returns the whole mailto URL so onPostExecute can parse it again.
     */
    public class EmailAttachmentTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            try {
                String data = params[0];
                //1、拆分取出文件参数
                String temp = data.substring(data.indexOf("attach="), data.length());
                String str2 = temp.substring(7);
                // Attachments are ';'-separated "path,encodedName" pairs. Example:
                // "/myDoip/upload/a.pdf,report.pdf;/b.png,pic.png" gives two entries, and each
                // path is prefixed with the server origin.
                String[] strs1 = str2.split(";");
                temp = "";

                for (String str : strs1) {
                    temp = temp + "https://app-server.example" + str + ";";
                }
                String[] strs2 = temp.split(";");
                //遍历逐一下载文件
                for (String str : strs2) {
                    String[] strs3 = str.split(",");
                    String url = strs3[0].toString();
                    // 解码后名称
                    String fileName = FileUtils.checkName((URLDecoder.decode(strs3[1].toString(), "utf-8")));
                    //生成文件
                    String path = getSaveDir(MainActivity.this) + "/" + fileName;
                    // Skips any entry whose decoded name resolves outside saveDir, e.g. one with
                    // "../", so writes stay inside the save folder.
                    if (!isInSaveDir(path)) {
                        continue;
                    }

                    FileUtils.downFile(url, path);

                }
                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress(MainActivity.this);
        }

        @Override
        public void onPostExecute(String data) {
            super.onPostExecute(data);
            dismissProgress(MainActivity.this);
            if (data == null) {
                Toast t = Toast.makeText(context, "连接错误！请稍后再试！", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return;
            }
            // Parses the same recipients, subject and body as the shouldOverrideUrlLoading mailto
            // branch, because the task only carries the raw URL.
            String str = data.substring(data.indexOf("mailto:"), data.indexOf("?subject="));
            String str1 = str.substring(7);
            String sub = data.substring(data.indexOf("subject="), data.indexOf("&body="));
            String subject = sub.substring(8);
            if (subject != null && !"".equals(subject)) {
                try {
                    subject = URLDecoder.decode(subject, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            String bod = data.substring(data.indexOf("body="), data.indexOf("&attach="));
            String body = bod.substring(5);
            if (body != null && !"".equals(body)) {
                try {
                    body = URLDecoder.decode(body, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            String temp = data.substring(data.indexOf("attach="), data.length());
            String str2 = temp.substring(7);
            String[] strs1 = str2.split(";");
            temp = str2.replaceAll("/myDoip/upload",
                    "https://app-server.example/myDoip/upload");
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            // Re-derives each attachment's local path with the same decoding and name check used
            // when downloading, so the Uris point at the files just written.
            for (String item : strs1) {
                String[] strs2 = item.split(",");
                temp = temp + "https://app-server.example" + item + ";";
                String fileName = null;
                try {
                    fileName = FileUtils.checkName(URLDecoder.decode(strs2[1], "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String path = getSaveDir(MainActivity.this) + "/" + fileName;
                // The same containment check as in doInBackground; names it skipped there are
                // skipped here too, so only files inside saveDir are attached.
                if (!isInSaveDir(path)) {
                    continue;
                }
                imageUris.add(Uri.parse("file://" + path));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            String[] tos = str1.split(",");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            intent.setType("application/octet-stream");
            MainActivity.this.startActivity(intent);

        }

    }



    public class DownloadHandler implements DownloadListener {
        /**
         * 处理下载，将数据保存到本地
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads need mounted external storage; otherwise the user gets a toast and nothing
            // is fetched.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast t = Toast.makeText(context, "需要SD卡。", Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
                return;
            }
            FileDownloadTask task = new FileDownloadTask();
            // 传入可变参数
            task.execute(url);
        }
    }

    /**
     * WebView js交互调用Android
     */
    private class JsBridge {

        /**
         * 扫描二维码
         *
         * @param productId
         */
        @JavascriptInterface
        public void doScanCode(String productId) {
            // Only the flag "0" starts a scan; any other value is ignored, and the result comes
            // back through setScanCode.
            if ("0".equals(productId)) {
                openScanner(MainActivity.this);
            }
        }

        @JavascriptInterface
        public void enterFullscreen() {
            // Bridge calls arrive off the UI thread, and window flags and views may only be
            // changed on it, so the call is posted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enterFullscreenMode();
                }
            });
        }

        @JavascriptInterface
        public void exitFullscreen() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitFullscreenMode();
                }
            });
        }

        @JavascriptInterface
        public String getLocation(String productId) {
            //如果发送Flag为0，则立即调用Android方法获取位置，并发送到JS
            if ("0".equals(productId)) {
                // The string returned holds whatever location is known when requestLocation
                // returns. The address found later is pushed separately through setLocation.
                return getLocationInfo(MainActivity.this);
            }
            return "";
        }


        @SuppressLint("WrongConstant")
        @JavascriptInterface
        public void jumpActivity(String refresh) {
            // Only "0" or "1" closes the activity; the caller gets result code 2 with userid,
            // position and the isrefresh flag.
            if ("0".equals(refresh) || "1".equals(refresh)) {
                Intent intent = new Intent();
                intent.putExtra("userid", getUserId(MainActivity.this));
                intent.putExtra("position", getPosition(MainActivity.this));
                intent.putExtra("isrefresh", refresh);
                MainActivity.this.setResult(2, intent);
                MainActivity.this.finish();
            }
        }

        @JavascriptInterface
        public void jumpActivityByurl(String url) {
            if (StringUtil.isEmpty(url)) {
                return;
            }
            // Opens the given URL in YwhShowActivity; empty input is ignored.
            MainActivity.this.startActivity(new Intent(MainActivity.this, YwhShowActivity.class).putExtra("url", url));
        }

        @JavascriptInterface
        public void goZwdl(String flag) {
            if ("0".equals(flag)) {
                Intent intent = new Intent(MainActivity.this, SetFingerprintActivity.class);
                // Request code 1 goes back to onActivityResult, which has no branch for it, so
                // that result is not handled here.
                startActivityForResult(intent, 1);
            }
        }

        @JavascriptInterface
        public void returnLogin(String flag) {
            if ("0".equals(flag)) {
                //调用接口
                HttpRequestWithHeaders req = HttpClient.newRequest("https://app-server.example/biz-mydoip/auth/logout");
                req.addHeader("referer", "https://app-server.example/biz-mydoip/auth/logout");
                // The server logout is authorised by the same token that was put in the start URL.
                req.addHeader("token", getMobileToken(MainActivity.this));
                req.execute(new HttpCallback() {
                    @Override
                    public void onError(HttpRequestInfo request, HttpResponse response, Exception e) {
                        Toast.makeText(MainActivity.this,"退出失败..请检查网络",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String result, HttpRequestInfo request, HttpResponse response) {
                        Toast.makeText(MainActivity.this,"退出成功！",Toast.LENGTH_SHORT).show();
                        // On success the shared socket is disconnected and the login screen
                        // replaces the whole task; on error the user stays logged in here.
                        SocketManager.socket.disconnect();
                        MainActivity.this.startActivity(new Intent(MainActivity.this, Activity_login.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
            }
        }
    }

    @TargetApi(21)
    public void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        // Only answers pendingFileCallback; the code 100 path in onActivityResult serves
        // filePathCallback instead.
        if (requestCode == 51 && pendingFileCallback != null) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When the data string is set, it replaces any ClipData list built above, so such
                // a result holds one Uri.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // null on cancel tells the caller nothing was picked, and the callback is cleared so
            // it is answered once.
            pendingFileCallback.onReceiveValue(results);
            pendingFileCallback = null;
        }
    }

    /**
     * 读写文件时需要获取动态权限
     */
    public void requestStoragePermissions() {
        //请求权限
        String[] permission = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // PermissionHelper.checkPermissions runs before the request is built and sent with code
        // 100.
        PermissionHelper.checkPermissions(true, this, permission);
        PermissionRequest request = PermissionRequest.with(this);
        request.addRequestCode(100);
        request.permissions(permission);
        request.request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded first so the PermissionRequest helper sees every result, including the code
        // 100 request from requestStoragePermissions.
        PermissionRequest.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (requestCode == 1024) {

            // Under code 1024 both storage permissions are checked again, and a toast appears if
            // either is still missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "存储权限获取失败", Toast.LENGTH_SHORT).show();
            }
        }
        // Code 1 is the onCreate request; only the first permission's grant is checked before the
        // save folder is made.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File path1 = new File(saveDir + "/");
                if (!path1.exists()) {
                    path1.mkdirs();
                }
            }
        }
    }

    /**
     * 提交定位数据到JS
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void sendLocation(String location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //发送数据到JS，数据转义为字符串字面量
                    getWebView(MainActivity.this).evaluateJavascript("setLocation(" + JSONObject.quote(location) + ")", null);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 执行定位操作
     *
     * @return
     */
    private String requestLocation() {
        // A one-element array lets the anonymous callback write a value the enclosing method can
        // read.
        final String[] location = {""};
        //实例化Location工具类
        LocationUtils locationUtils = LocationUtils.getInstance(MainActivity.this);
        //设置位置回调
        locationUtils.setAddressCallback(new LocationUtils.AddressCallback() {
            @Override
            public void onGetLocation(double latitude, double longitude) {
            }

            @Override
            public void onGetAddress(Address address) {
                // Example result: "Main St 1;latitude=31.2;longitude=121.5", with address line,
                // latitude and longitude joined by ';'.
                location[0] = address.getAddressLine(0) + ";" + "latitude=" + address.getLatitude() + ";" + "longitude=" + address.getLongitude();

                MainActivity.this.sendLocation(location[0]);
            }
        });
        // Returns the value at return time; unless the address arrived during setAddressCallback,
        // this is the initial empty string.
        return location[0];
    }

    /**
     * 打开扫描二维码
     */
    private void openScannerActivity() {
        // Without camera permission only the request is made with code 0x1111, and the scanner
        // does not open until the page calls again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //弹出请求权限的对话框
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0x1111);
        } else {
            Intent intent = new Intent(this, CustomScannerActivity.class);
            // Request code 0 is the one onActivityResult treats as a scan result.
            startActivityForResult(intent, 0);
        }
    }

    private class AntiDebugMonitor implements Runnable {
        @Override
        public void run() {
            // Runs the three checks about every 10–15 seconds; any single hit ends the process
            // through killApp.
            while (!isExiting) {
                if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                    killApp();
                }

                if (AntiPtraceUtil.checkForPtrace()) {
                    killApp();
                }

                if (AntiPtraceUtil.checkFrida()) {
                    killApp();
                }

                try {
                    Thread.sleep(10000 + new Random().nextInt(5000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void killApp() {
        // isExiting is set first so the polling loops would stop even if the kill calls returned.
        isExiting = true;
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 延迟检查前台状态
        isForeground = false;
        // Callbacks are removed in both onResume and onDestroy, so a queued check never outlives
        // the activity.
        foregroundHandler.postDelayed(foregroundChecker, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        foregroundHandler.removeCallbacks(foregroundChecker);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            if (isTaskRoot()) {
                // 任务栈被清除，说明App被关闭
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the queued check before teardown, so it can't run after the activity is gone.
        foregroundHandler.removeCallbacks(foregroundChecker);
        // Both monitor threads see this on their next loop test, after their current sleep ends.
        isExiting = true; // 结束安全监控和反调试线程
        super.onDestroy();
        // 注销网络广播监听器
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }
}
