/*
 * Chat screen for one contact whose name, id and list position come from intent extras. Every
 * action (camera, album, transfer or red packet) ends in sendMessage. sendMessage first inserts
 * the message into the local database as sent and read, then emits it on the socket that
 * MainService created. Camera results rely on photoFile being set by takePhoto before the camera
 * starts. Every way out passes through finish, which returns the position extra.
 */
package com.ralveto.it.gjzxApp.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.R;
import com.ralveto.it.gjzxApp.db.ctmessage;
import com.ralveto.it.gjzxApp.util.SocketManager;
import com.ralveto.it.gjzxApp.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import unnamed.ActionItem;
import unnamed.ActionMenuAdapter;

/**
 * Chat with one contact (extras userName, userid, position). Every action sends one message;
 * leaving returns result 1 with the position so the list reloads that row.
 */
public class ActivityChat extends AppCompatActivity {
    /**
     * These request codes let onActivityResult tell a camera result from an album pick.
     */
    public static final int REQ_CAMERA = 1;
    public static final int REQ_ALBUM = 2;

    public String userName;
    public String userid;
    public String position;
    /** Where the camera writes the picture being taken. */
    public File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        this.userName = getIntent().getStringExtra("userName");
        this.userid = getIntent().getStringExtra("userid");
        this.position = getIntent().getStringExtra("position");
        ((TextView) findViewById(R.id.tv_title)).setText(this.userName);
        ArrayList<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_action_photo, "拍照", 1));
        items.add(new ActionItem(R.drawable.ic_action_album, "相册", 2));
        items.add(new ActionItem(R.drawable.ic_action_transfer, "转账", 7));
        items.add(new ActionItem(R.drawable.ic_action_redpacket, "红包", 10));
        ((GridView) findViewById(R.id.gv_actions)).setAdapter(new ActionMenuAdapter(this, items));
    }

    public void takePhoto() {
        // The name is the current time in milliseconds, so successive captures do not overwrite
        // one another.
        this.photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
        // The camera app writes through a content uri from the FileProvider with this authority,
        // so it needs the write permission granted on the intent. The authority must match the
        // provider declared for this app.
        Uri uri = FileProvider.getUriForFile(this, "com.ralveto.it.gjzxApp.fileprovider", this.photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQ_CAMERA);
    }

    public void pickFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQ_ALBUM);
    }

    public void openZj() {
        askAmount("转账", 7);
    }

    public void sendRedPacket() {
        askAmount("红包", 10);
    }

    /** Asks for an amount and sends it as a message of this type; an empty amount sends nothing. */
    public void askAmount(String title, final int type) {
        final EditText amountEdit = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(amountEdit)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The dialog has already closed when this runs. An empty amount only shows a
                    // hint, and the user must open the action again; any other text is sent
                    // exactly as typed.
                    String amount = amountEdit.getText().toString();
                    if (StringUtil.isEmpty(amount)) {
                        Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sendMessage(amount, type);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Stores the message as sent and emits it to the contact on the chat socket. */
    public void sendMessage(String content, int type) {
        // Passes no id so the database assigns one. isSend 1 and status 0 mean it never counts as
        // unread, and the time is the current milliseconds.
        ctmessage m = new ctmessage(null, this.userid, content, type, 1, 0, System.currentTimeMillis());
        // The local row is written before the emit, so it exists whatever the socket does next.
        MyAppliction.getInstance().getDaoSession().getCtmessageDao().insert(m);
        JSONObject data = new JSONObject();
        try {
            data.put("talker", this.userid);
            data.put("content", content);
            data.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the static socket assigned by MainService. Here talker is the receiving contact's
        // id.
        SocketManager.socket.emit("message", data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or album pick returns without sending anything.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQ_CAMERA) {
            // Sends the local file path that takePhoto chose as the content of a type 2 picture
            // message.
            sendMessage(this.photoFile.getPath(), 2);
        } else if (requestCode == REQ_ALBUM) {
            // The picked content uri is resolved to a file path through the DATA column, else
            // the uri itself is sent.
            String path = data.getData().toString();
            // The cursor is null when the provider cannot be queried, and moveToFirst is false
            // when no row matches. In both cases the uri string is kept.
            Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                cursor.close();
            }
            sendMessage(path, 2);
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void finish() {
        // This is set here rather than in back, so the system back key, which also ends in finish,
        // returns the same result code 1 and position.
        setResult(1, new Intent().putExtra("position", this.position));
        super.finish();
    }
}
