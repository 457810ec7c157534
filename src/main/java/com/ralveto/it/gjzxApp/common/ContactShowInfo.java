/*
 * Plain holder for one conversation-list row, filled only by dbManager. username falls back to the
 * talker id, headImage is a full address and lastMsgTime is already formatted text. For non-text
 * message types, lastMsg may hold a name instead of the content.
 */
package com.ralveto.it.gjzxApp.common;

/**
 * One row of the conversation list. read holds the number of unread messages.
 */
public class ContactShowInfo {
    private String userid;
    private String username;
    private String headImage;
    /**
     * Copied from rcontact; it stays 0 when the talker has no contact row.
     */
    private int accountType;
    private String lastMsg;
    private String lastMsgTime;
    /**
     * Type of the newest message, which decides whether lastMsg holds content or a name.
     */
    private int type;
    private int read;

    public String getUserid() {
        return this.userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHeadImage() {
        return this.headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public int getAccountType() {
        return this.accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getLastMsg() {
        return this.lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public String getLastMsgTime() {
        return this.lastMsgTime;
    }

    public void setLastMsgTime(String lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the unread count, not a flag; 0 means every message from this talker is read.
     */
    public int isRead() {
        return this.read;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
