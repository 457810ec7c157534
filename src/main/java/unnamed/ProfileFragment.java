/*
 * Profile screen: once the activity exists, it reads the saved login result and shows the name,
 * account, fingerprint status and the rows for the user's sftype, loads the avatar URL stored in
 * the local contact row, and sends row clicks to other screens, to a logout request or to the
 * avatar flow. Changing the avatar is a chain through onActivityResult: the picker opens the
 * camera or gallery, their result opens a system crop, and the crop's returned bitmap is saved
 * under avatarDir, uploaded, and then written to the contact row and the view. The fields
 * imageFileName, cameraFile, avatarDir, token, userId and contactDao carry state between these
 * steps. loadProfile must therefore run before any click, and a picker option must set
 * imageFileName before the crop result arrives.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.activity.Activity_login;
import com.ralveto.it.gjzxApp.activity.TermsActivity;
import com.ralveto.it.gjzxApp.activity.YwhShowActivity;
import com.ralveto.it.gjzxApp.db.rcontact;
import com.ralveto.it.gjzxApp.greendao.gen.rcontactDao;
import com.ralveto.it.gjzxApp.personal.SetFingerprintActivity;
import com.ralveto.it.gjzxApp.personal.UpdateTimeActivity;
import com.ralveto.it.gjzxApp.util.CheckNotifyPermissionUtils;
import com.ralveto.it.gjzxApp.util.ImageUtils;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;
import com.ralveto.it.gjzxApp.util.SocketManager;

import org.greenrobot.greendao.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Whenever checkPermission finds any one permission missing, it requests this whole array
     * together; showAvatarPicker checks only indexes 0 to 2.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    /**
     * Returns true only if the given permission is already granted. Otherwise it asks for every
     * entry in PERMISSIONS under requestCode and returns false at once; the user's answer arrives
     * later in the activity's permission callback, not here.
     */
    public final boolean checkPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ProfileFragment.this.getActivity(), PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    public final Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(ProfileFragment.this.getActivity(),
                    ProfileFragment.this.getActivity().getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * For example, 14:07:09.123 on March 5 formats as "0305140709123": "SS" prints all three
     * millisecond digits. The result has no year and repeats within the same millisecond.
     */
    public final String createTimestamp() {
        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmssSS");
        return sdf.format(d);
    }

    /**
     * These request codes pair startActivityForResult calls with the switch in onActivityResult;
     * the fingerprint screen is also started with code 1.
     */
    public static final int REQ_CAMERA = 1;  //请求相机
    public static final int REQ_PICTURE = 2;  //请求相册
    public static final int REQ_CROP = 3;    //请求裁剪

    /**
     * Set only on the API 30+ camera path, where it is the content URI of cameraFile passed as the
     * camera's output; elsewhere only the static accessors read it.
     */
    public Uri cropUri;
    public ImageView avatarView; //头像视图
    /**
     * Set in loadProfile and refreshed when a started screen returns result code 2.
     */
    public TextView fingerprintView;
    /**
     * Mobile token from the saved login; sent as a header on logout and appended to the web page
     * URLs built in onClick.
     */
    public String token;
    public String userId;

    /**
     * Assigned in loadProfile; both upload methods dereference it, so they rely on loadProfile
     * having run first.
     */
    public rcontactDao contactDao;
    //创建一个以当前时间为名称的文件
    public String imageFileName;
    /**
     * Empty until loadProfile sets it to a path ending in "/", so callers can append a file name
     * directly, e.g. avatarDir + "0305140709123.png".
     */
    public String avatarDir = "";  //头像存储路径

    /**
     * Absolute file path read from the MediaStore DATA column of the gallery pick.
     */
    public String picturePath;
    /**
     * API 30+ camera output in the app's own Pictures folder; onActivityResult rebuilds the crop
     * URI from it.
     */
    public File cameraFile;

    /**
     * Grant flags on an intent cover only its data and ClipData, not a URI placed in an extra such
     * as EXTRA_OUTPUT. So this resolves the first matching activity, grants that package read and
     * write access to uri directly, and pins the intent to that component so the granted package
     * is the one that runs. If nothing matches, the intent keeps only the added flags.
     */
    public final void grantIntentUriPermission(Intent intent, Uri uri) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // 只处理第一个能响应的Activity
        if (!resInfoList.isEmpty()) {
            ResolveInfo resolveInfo = resInfoList.get(0);
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(null);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        }
    }

    /**
     * Needs getView() to be non-null and ObjectSaveUtil to return a LoginResult; onActivityCreated
     * calls it after onCreateView has inflated the layout.
     */
    public final void loadProfile() {
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(getActivity());
        String loginName = loginResult.getLoginName();
        String UserName = loginResult.getUserName();
        userId = loginResult.getUserid();
        int sftype = loginResult.getSftype();
        String account = loginResult.getAccount();
        String fingerprintUser = loginResult.getFingerprintUser();
        token = loginResult.getMobiletoken();

        contactDao = MyAppliction.getInstance().getDaoSession().getRcontactDao();

        // Index 0 is the primary app-specific DCIM folder, which needs no storage permission;
        // creating it here lets the later bitmap save under avatarDir write into an existing
        // folder.
        avatarDir = ContextCompat.getExternalFilesDirs(getActivity(), Environment.DIRECTORY_DCIM)[0].getAbsolutePath() + "/hbfy/avatar/";//头像所在文件夹
        File file = new File(avatarDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        avatarView = getView().findViewById(R.id.iv_avatar);
        TextView tvName = getView().findViewById(R.id.tv_name);
        TextView tvLoginName = getView().findViewById(R.id.tv_loginid);
        fingerprintView = getView().findViewById(R.id.tv_fingerprint);
        RelativeLayout bingzhuang = getView().findViewById(R.id.re_setTime);
        RelativeLayout ywhgrzxws = getView().findViewById(R.id.re_grxxws);

        // Shown as enabled only when the stored fingerprint user equals this user's id; a null
        // value or another user's id shows it as disabled.
        if (fingerprintUser != null && fingerprintUser.equals(userId)) {
            fingerprintView.setText("已开启");
            fingerprintView.setTextColor(Color.parseColor("#00ff00"));
        } else {
            fingerprintView.setText("未开启");
        }

        // sftype 1 to 7 reveals the time-setting row, and 8 or 9 reveals the personal-info row;
        // any other value leaves both as the layout defines them.
        if (sftype == 1 || sftype == 2 || sftype == 3 || sftype == 4 || sftype == 5 || sftype == 6 || sftype == 7) {
            bingzhuang.setVisibility(View.VISIBLE);
        }
        if (sftype == 8 || sftype == 9) {
            ywhgrzxws.setVisibility(View.VISIBLE);
        }

        // greenDAO's unique() returns null when no row matches and throws when more than one row
        // has this userId.
        QueryBuilder<rcontact> qb = MyAppliction.getInstance().getDaoSession().getRcontactDao().queryBuilder();
        qb.where(rcontactDao.Properties.Userid.eq(userId));
        final rcontact contact = qb.unique();
        if (contact!=null){
            // Reserved1 holds the server-relative url that uploadAvatar stored; the default head
            // image is shown while loading and if the load fails.
            Glide.with(getActivity()).load(AppConfig.url("https://service.example"+contact.getReserved1())).placeholder(R.drawable.top_head).error(R.drawable.top_head).into(avatarView);

        }

        tvName.setText(UserName);
        // A null or empty account shows "未设置" instead of a blank field.
        tvLoginName.setText(account == null || account.isEmpty() ? "未设置" : account);

    }

    /**
     * Every listed view reports to onClick; each id must exist in contentfragment4, or
     * findViewById returns null and the call throws.
     */
    public final void bindClickListeners() {
        getView().findViewById(R.id.re_myinfo).setOnClickListener(this);
        getView().findViewById(R.id.re_jcbb).setOnClickListener(this);
        getView().findViewById(R.id.re_yhxy).setOnClickListener(this);
        getView().findViewById(R.id.set_update_pass).setOnClickListener(this);
        getView().findViewById(R.id.btn_exit).setOnClickListener(this);
        getView().findViewById(R.id.re_setTime).setOnClickListener(this);
        getView().findViewById(R.id.rl_fingerprint).setOnClickListener(this);
        getView().findViewById(R.id.set_update_pass).setOnClickListener(this);
        getView().findViewById(R.id.re_tsjb).setOnClickListener(this);
        getView().findViewById(R.id.re_notify).setOnClickListener(this);
        getView().findViewById(R.id.re_grxxws).setOnClickListener(this);
    }

    /**
     * The checks short-circuit: the camera permission is checked only if audio is granted, and
     * storage only if both are. Any missing one requests all four, and the dialog is shown without
     * waiting for the user's answer.
     */
    public final void showAvatarPicker() {

        if (checkPermission(PERMISSIONS[0], 22) && checkPermission(PERMISSIONS[1], 22)) {
            checkPermission(PERMISSIONS[2], 22);
        }

        List<String> list = new ArrayList<>();
        list.add("拍照");
        list.add("相册");

        new OptionDialog(getActivity(), null, list)
                .setOnOptionSelectedListener(new OptionDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int position) {

                        // Position follows the list order above: 0 is the camera and 1 is the
                        // gallery.
                        switch (position) {

                            case 0:
                                //创建一个以当前时间为名称的文件
                                imageFileName = createTimestamp() + ".png";
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Below API 30 the camera writes straight into avatarDir, where
                                // cropImage later reads and overwrites it. From API 30 the output
                                // goes through the FileProvider, and cameraFile is kept so
                                // onActivityResult can rebuild the same URI.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(avatarDir, imageFileName)));
                                } else {
                                    cameraFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                            imageFileName);
                                    cropUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", cameraFile);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                                }
                                startActivityForResult(cameraIntent, REQ_CAMERA);
                                break;

                            case 1:
                                // Set here as well, because the gallery path also ends in the same
                                // REQ_CROP save.
                                imageFileName = createTimestamp() + ".png";
                                Intent photoIntent = new Intent(Intent.ACTION_PICK, null);
                                photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(photoIntent, REQ_PICTURE);
                                break;
                        }

                    }
                });
    }

    /**
     * Used for the API 30+ camera photo and for gallery picks. "return-data" asks the crop screen
     * to return the bitmap in the "data" extra, which the REQ_CROP case reads; the timestamped
     * temp file given as EXTRA_OUTPUT is not read anywhere in this class.
     */
    public final void cropAvatar(Uri selectedImage) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(selectedImage, "image/*");
        // 开启裁剪：打开的Intent所显示的View可裁剪
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);

        // Devices whose model contains, or whose manufacturer equals, the checked string get a
        // 9998:9999 frame; all other devices get 1:1.
        if (Build.MODEL.contains("HUAWEI") || Build.MANUFACTURER.equals("HUAWEI")) {
            intent.putExtra("aspectX", 9998);
            intent.putExtra("aspectY", 9999);
        } else {
            //裁剪框的比例，1：1
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }


        //裁剪后output图片的宽高均为300
        intent.putExtra("outputX", 300);
        // A 300 by 300 output keeps the bitmap returned in the extras small.
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);

        // 设置输出信息

        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DCIM), System.currentTimeMillis() + "_crop_temp.png");

        // The temp file sits under the app-specific DCIM folder, so the FileProvider paths must
        // include it.
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Must come after setDataAndType, because resolving the target uses the action and the
        // image type. After this call the intent is explicit with no action, and the extras added
        // below still reach the same component.
        grantIntentUriPermission(intent, uri);

        //裁剪图片的格式（默认Bitmap）
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        //取消人脸识别
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, REQ_CROP);
    }


    /**
     * Used for camera photos below API 30, with an outputSize of 480 from the caller. On those
     * versions the crop writes over avatarDir/imageFileName, the file the camera produced, and
     * createNewFile runs only when that file is missing. From API 30 no EXTRA_OUTPUT is set, so
     * only the bitmap returned in the "data" extra comes back.
     */
    public final void cropImage(Uri uri, int outputSize) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);
        intent.putExtra("outputY", outputSize);
        intent.putExtra("return-data", true);
        //uri为图片
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File cropFile = new File(avatarDir, imageFileName);
            if (!cropFile.exists()) {
                try {
                    cropFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Uri saveUri = Uri.fromFile(cropFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        }

        //设置裁剪后的图片类型
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        //取消人脸识别
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, REQ_CROP);

    }

    /**
     * Handles two modes chosen by type: "exit" logs out, and "avatar" uploads fileName. An empty
     * type or fileName returns before any dialog is shown, which is why onClick passes "11" for
     * exit.
     */
    public final void logoutOrUploadAvatar(String type, final String fileName) {

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(fileName)) return;

        // The dialog cannot be dismissed by an outside touch; each network callback below
        // dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage(type.equals("exit") ? "正在退出中..." : "正在更新...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        List<File> files = new ArrayList<>();
        // On success, the socket is disconnected and the login screen starts with
        // NEW_TASK|CLEAR_TASK, which removes this task so Back cannot return to the profile. On
        // error, the user stays here.
        if (type.equals("exit")) {
            HttpRequest request = HttpClient.get("https://service.example/biz-mydoip/auth/logout");
            request.addHeader("referer", "https://service.example/biz-mydoip/auth/logout");
            request.addHeader("token", token);
            request.execute(new HttpCallback() {
                        @Override
                        public void onSuccess(String response, HttpRequestInfo request, HttpResponse info) {
                            Toast.makeText(getActivity(), "退出成功！", Toast.LENGTH_SHORT).show();
                            SocketManager.socket.disconnect();
                            startActivity(new Intent(ProfileFragment.this.getActivity(), Activity_login.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(HttpRequestInfo request, HttpResponse info, Exception e) {
                            Toast.makeText(getActivity(), "退出失败..请检查网络", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    });
        }

        // This query runs for "exit" as well, so contactDao must already be set even for logout;
        // its result is used only by the avatar branch.
        QueryBuilder<rcontact> qb = contactDao.queryBuilder();
        qb.where(rcontactDao.Properties.Userid.eq(userId));
        final rcontact contact = qb.unique();
        if (type.equals("avatar")) {
            if (type.equals("avatar")) {
                File file = new File(fileName);
                if (file.exists()) {
                    files.add(file);
                }
            }
            HttpRequest uploadRequest = HttpClient.get("https://service.example/im/fileUpload?1=1");
            uploadRequest.addParam("infoid", userId);
            // The cast succeeds only if the object that HttpClient.get returns is a
            // PostHttpRequest; otherwise it throws ClassCastException.
            PostHttpRequest postRequest = (PostHttpRequest) uploadRequest;
            postRequest.addParam("fileType", "0801");
            postRequest.addParam("creator", userId);
            postRequest.addFile("file", files.get(0));
            postRequest.addHeader("referer", "https://service.example/im/fileUpload?1=1");
            postRequest.execute(new HttpCallback() {
                        @Override
                        public void onSuccess(String response, HttpRequestInfo request, HttpResponse info) {
                            // A "status" of "ok" means "message" holds a nested JSON string with
                            // "url". Any other status shows the server's message as the toast.
                            JSONObject jsonObject = JSON.parseObject(response);
                            String status = jsonObject.getString("status");
                            if ("ok".equals(status)) {
                                String message = jsonObject.getString("message");
                                JSONObject messageMap = JSON.parseObject(message);
                                String url = messageMap.getString("url");
                                contact.setReserved1(url);
                                contact.setReserved2(fileName);
                                Bitmap localbitmap = BitmapFactory.decodeFile(avatarDir + fileName);
                                avatarView.setImageBitmap(localbitmap);
                                contactDao.update(contact);
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "头像更换成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                String message = jsonObject.getString("message");
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(HttpRequestInfo request, HttpResponse info, Exception e) {
                            Toast.makeText(getActivity(), "更新失败..请检查网络", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    });
        }

    }

    /**
     * The upload used by the crop result. It returns before showing a dialog if the saved file is
     * missing. Unlike the avatar mode above, it sends no creator parameter and skips the row
     * update when no contact exists.
     */
    public final void uploadAvatar(String type, final File file) {
        if (!file.exists()) return;

        final ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setMessage("正在更新...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // The contact is looked up before the request so the callback can update that same row.
        QueryBuilder<rcontact> qb = contactDao.queryBuilder();
        qb.where(rcontactDao.Properties.Userid.eq(userId));
        final rcontact contact = qb.unique();
        if (type.equals("avatar")) {
            HttpRequest uploadRequest = HttpClient.get("https://service.example/im/fileUpload?1=1");
            uploadRequest.addParam("infoid", userId);
            PostHttpRequest postRequest = (PostHttpRequest) uploadRequest;
            postRequest.addParam("fileType", "0801");
            postRequest.addFile("file", file);
            postRequest.addHeader("referer", "https://service.example/im/fileUpload?1=1");
            postRequest.execute(new HttpCallback() {
                        @Override
                        public void onSuccess(String response, HttpRequestInfo request, HttpResponse info) {
                            JSONObject jsonObject = JSON.parseObject(response);
                            String status = jsonObject.getString("status");
                            // On success the server's "message" is itself a JSON string that holds
                            // "url". Reserved1 stores that url, which loadProfile appends to the
                            // host. Reserved2 stores the local path; with no contact row only the
                            // view changes. The dialog is dismissed on every callback path.
                            if ("ok".equals(status)) {
                                String message = jsonObject.getString("message");
                                JSONObject messageMap = JSON.parseObject(message);
                                String url = messageMap.getString("url");
                                if (contact != null) {
                                    contact.setReserved1(url);
                                    contact.setReserved2(file.getPath());
                                    contactDao.update(contact);
                                }
                                Bitmap localbitmap = BitmapFactory.decodeFile(file.getPath());
                                avatarView.setImageBitmap(localbitmap);
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "头像更换成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                String message = jsonObject.getString("message");
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError(HttpRequestInfo request, HttpResponse info, Exception e) {
                            Toast.makeText(getActivity(), "更新失败..请检查网络", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                    });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadProfile();
        bindClickListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery or crop screen falls through to the code below, which does
        // nothing here.
        if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK is -1, so this chain never overlaps with the result-code-2 check below.
            switch (requestCode) {
                //在相机里面点击确定的回调
                case REQ_CAMERA:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Uri camerauri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", cameraFile);
                        cropAvatar(camerauri);
                    } else {
                        Uri uri = Uri.fromFile(new File(avatarDir, imageFileName));
                        cropImage(uri, 480);  //系统裁剪图片
                    }
                    break;
                //从相册选取
                case REQ_PICTURE:
                    // The DATA column turns the picked content URI into a file path, which
                    // getFileUri converts back into a URI that the crop app can open.
                    Cursor cursor = this.getActivity().getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        picturePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();

                        File file = new File(picturePath);
                        Uri uri = getFileUri(file);
                        cropAvatar(uri);
                    }
                    break;
                case REQ_CROP:
                    // The crop screen's returned bitmap in "data" is saved to avatarDir +
                    // imageFileName, e.g. ".../hbfy/avatar/0305140709123.png", and the File that
                    // ImageUtils returns is uploaded.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bitmap = extras.getParcelable("data");
                        String filePath = avatarDir + imageFileName;
                        File savedFile = ImageUtils.saveBitmapFile(bitmap, filePath);
                        uploadAvatar("avatar", savedFile);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The fingerprint screen may change the saved fingerprint user, so the login result is
        // read again. The else branch also resets the color to black, which loadProfile never
        // sets.
        if (resultCode == 2) {
            LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(getActivity());
            String userid = loginResult.getUserid();
            String fingerprintUser = loginResult.getFingerprintUser();
            if (fingerprintUser != null && fingerprintUser.equals(userid)) {
                fingerprintView.setText("已开启");
                fingerprintView.setTextColor(Color.parseColor("#00ff00"));
            } else {
                fingerprintView.setText("未开启");
                fingerprintView.setTextColor(Color.parseColor("#000000"));
            }
        } else if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain every id used in loadProfile and bindClickListeners.
        return inflater.inflate(R.layout.contentfragment4, container, false);
    }


    @Override
    public void onClick(View view) {
        // The three web rows build a relative toPage URL from an encoded path plus the token and
        // open it in YwhShowActivity through the "url" extra.
        switch (view.getId()) {
            default:
                break;
            case R.id.btn_exit: {
                // "11" is passed only so the empty-argument check in logoutOrUploadAvatar lets the
                // exit request through.
                logoutOrUploadAvatar("exit", "11");
                break;
            }

            case R.id.re_grxxws: {
                String path = "%2Fdk%2F%23%2FpersonalInformation-edit";
                String url = "/myDoip/yhzxMobileHome/toPage?path=" + path +"&token="+token;
                startActivity(new Intent(getActivity(), YwhShowActivity.class).putExtra("url", url));
                break;
            }

            case R.id.re_tsjb: {
                String path = "%2Fapp%2F%23%2FcomplaintAndReport";
                String url = "/myDoip/yhzxMobileHome/toPage?path=" + path +"&token="+token;
                startActivity(new Intent(getActivity(), YwhShowActivity.class).putExtra("url", url));
                break;
            }

            case R.id.rl_fingerprint: {
                // Started with code 1, the same value as REQ_CAMERA. The camera case runs only on
                // RESULT_OK, while this screen's label refresh keys on result code 2.
                startActivityForResult(new Intent(getActivity(), SetFingerprintActivity.class), 1);
                break;
            }
            case R.id.re_setTime: {
                startActivity(new Intent(getActivity(), UpdateTimeActivity.class));
                break;
            }
            case R.id.set_update_pass: {
                String path = "app%2F%23%2FupdatePassword";
                String url = "/myDoip/yhzxMobileHome/toPage?path=" + path +"&token="+token;
                startActivity(new Intent(getActivity(), YwhShowActivity.class).putExtra("url", url));
                break;
            }
            case R.id.re_myinfo: {
                // Tapping the profile row starts the avatar change chain.
                showAvatarPicker();
                break;
            }
            case R.id.re_jcbb: {
                Toast.makeText(getActivity(), "已是最新版！", Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.re_yhxy: {
                startActivity(new Intent(getActivity(), TermsActivity.class));
                break;
            }
            case R.id.re_notify: {
                CheckNotifyPermissionUtils.tryJumpNotifyPage(getActivity());
                break;
            }

        }
    }

    /**
     * These static accessors read or write the fields of the given instance; each setter returns
     * the value it stored.
     */
    public static Uri getCropUri(ProfileFragment profileFragment) {
        return profileFragment.cropUri;
    }

    public static Uri setCropUri(ProfileFragment profileFragment, Uri uri) {
        profileFragment.cropUri = uri;
        return uri;
    }

    public static ImageView getAvatarView(ProfileFragment profileFragment) {
        return profileFragment.avatarView;
    }

    public static rcontactDao getContactDao(ProfileFragment profileFragment) {
        return profileFragment.contactDao;
    }

    public static String getImageFileName(ProfileFragment profileFragment) {
        return profileFragment.imageFileName;
    }

    public static String setImageFileName(ProfileFragment profileFragment, String fileName) {
        profileFragment.imageFileName = fileName;
        return fileName;
    }

    /**
     * Unlike the other accessors, this makes a new timestamp name on each call instead of reading
     * a field.
     */
    public static String getTimestampName(ProfileFragment profileFragment) {
        return profileFragment.createTimestamp();
    }

    public static String getAvatarDir(ProfileFragment profileFragment) {
        return profileFragment.avatarDir;
    }

    /**
     * Returns null until the API 30+ camera option has been chosen.
     */
    public static File getCameraFile(ProfileFragment profileFragment) {
        return profileFragment.cameraFile;
    }

    public static File setCameraFile(ProfileFragment profileFragment, File file) {
        profileFragment.cameraFile = file;
        return file;
    }
}
