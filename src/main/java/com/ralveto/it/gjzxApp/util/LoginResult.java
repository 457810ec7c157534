/*
 * Serializable holder for the logged-in user, written and read as a whole by ObjectSaveUtil.
 * UpdateTimeActivity reads mobiletoken from it to send as the "token" header. fingerprintUser and
 * fingerprintEncryption hold the fingerprint login state alongside the account data.
 */
package com.ralveto.it.gjzxApp.util;

import java.io.Serializable;

/**
 * The saved login: who is logged in, the token for the server, and the fingerprint login state.
 */
public class LoginResult implements Serializable {
    /**
     * A fixed serialVersionUID lets saved files be read back after compatible class changes.
     * Changing it makes files saved earlier fail to read, and ObjectSaveUtil then returns null.
     */
    private static final long serialVersionUID = 1L;

    private String userid;
    private String userName;
    private String loginName;
    private String account;
    /**
     * sftype is a primitive int, so an unset value reads as 0 rather than null.
     */
    private int sftype;
    private String mobiletoken;
    private String fingerprintUser;
    private String fingerprintEncryption;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getSftype() {
        return sftype;
    }

    public void setSftype(int sftype) {
        this.sftype = sftype;
    }

    public String getMobiletoken() {
        return mobiletoken;
    }

    public void setMobiletoken(String mobiletoken) {
        this.mobiletoken = mobiletoken;
    }

    public String getFingerprintUser() {
        return fingerprintUser;
    }

    public void setFingerprintUser(String fingerprintUser) {
        this.fingerprintUser = fingerprintUser;
    }

    public String getFingerprintEncryption() {
        return fingerprintEncryption;
    }

    public void setFingerprintEncryption(String fingerprintEncryption) {
        this.fingerprintEncryption = fingerprintEncryption;
    }
}
