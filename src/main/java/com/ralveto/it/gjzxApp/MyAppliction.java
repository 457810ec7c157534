/*
 * Process-wide application object that stores itself statically and opens the local database once
 * in onCreate, so every screen and the service share one DaoSession.
 */
package com.ralveto.it.gjzxApp;

import android.app.Application;

import com.ralveto.it.gjzxApp.greendao.gen.DaoMaster;
import com.ralveto.it.gjzxApp.greendao.gen.DaoSession;

/**
 * The application: opens the local database once and keeps the current chat account and token.
 */
public class MyAppliction extends Application {
    private static MyAppliction instance;
    private DaoSession daoSession;
    private String account;
    private String token;

    public static MyAppliction getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // DevOpenHelper drops and recreates every table when the schema version changes, so stored
        // messages and contacts do not survive an upgrade.
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "gjzx.db").getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
