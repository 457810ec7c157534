/*
 * Contact entity found by userid rather than by row id. Login creates the user's own row, and
 * dbManager reads its name, account type and avatar path into list rows.
 */
package com.ralveto.it.gjzxApp.db;

/**
 * One known contact. accountType 0 is a person, 1 a service account; reserved1 holds the avatar
 * path on the chat server and reserved2 the local avatar file.
 */
public class rcontact {
    /**
     * Row key, null until the row is inserted.
     */
    private Long id;
    /**
     * Every query shown matches on this value with unique(), so it must not repeat across rows.
     */
    private String userid;
    private String username;
    private int accountType;
    private String reserved1;
    private String reserved2;

    public rcontact(Long id, String userid, String username, int accountType, String reserved1, String reserved2) {
        this.id = id;
        this.userid = userid;
        this.username = username;
        this.accountType = accountType;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
    }

    public rcontact() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public int getAccountType() {
        return this.accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getReserved1() {
        return this.reserved1;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getReserved2() {
        return this.reserved2;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }
}
