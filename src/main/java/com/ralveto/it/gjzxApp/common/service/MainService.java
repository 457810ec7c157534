/*
 * Service that reads the saved login on creation and opens a socket.io connection to the chat
 * server, passing the user id as query. It publishes the socket through SocketManager so
 * ActivityChat can emit on it. Each "message" event is stored as a received, unread row, followed
 * by an app-only broadcast carrying the new row id. A saved login must exist before the service is
 * created.
 */
package com.ralveto.it.gjzxApp.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralveto.it.gjzxApp.MyAppliction;
import com.ralveto.it.gjzxApp.db.ctmessage;
import com.ralveto.it.gjzxApp.util.LoginResult;
import com.ralveto.it.gjzxApp.util.ObjectSaveUtil;
import com.ralveto.it.gjzxApp.util.SocketManager;

import org.json.JSONObject;

import java.net.URI;

import io.socket.client.IO;

import unnamed.AppConfig;

/**
 * Keeps the chat socket of the logged-in user connected. Each incoming message is stored as unread
 * and its id broadcast inside the app as ACTION_MESSAGE.
 */
public class MainService extends Service {
    public static final String ACTION_MESSAGE = "com.ralveto.it.gjzxApp.MESSAGE";

    @Override
    public void onCreate() {
        super.onCreate();
        LoginResult loginResult = (LoginResult) ObjectSaveUtil.readObject(this);
        IO.Options options = new IO.Options();
        options.query = "userid=" + loginResult.getUserid();
        SocketManager.socket = IO.socket(URI.create(AppConfig.chatServer()), options);
        // The listener is registered before connect, so events arriving right after connecting are
        // not missed.
        SocketManager.socket.on("message", args -> {
            JSONObject data = (JSONObject) args[0];
            // optString, optInt and optLong give "" or 0 for missing keys, so an incomplete
            // payload still stores a row. isSend 0 with status 1 marks it received and unread.
            ctmessage m = new ctmessage(null, data.optString("talker"), data.optString("content"),
                    data.optInt("type"), 0, 1, data.optLong("createTime"));
            MyAppliction.getInstance().getDaoSession().getCtmessageDao().insert(m);
            // insert has already written the generated id into m, so receivers can load this exact
            // row. setPackage keeps the broadcast inside this app.
            sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(getPackageName()).putExtra("id", m.getId()));
        });
        SocketManager.socket.connect();
    }

    @Override
    public void onDestroy() {
        // The shared socket closes with the service; ActivityChat emits on it only while it is
        // connected.
        SocketManager.socket.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
