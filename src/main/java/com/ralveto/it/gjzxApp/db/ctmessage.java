/*
 * Chat message entity mapped by ctmessageDao to table CTMESSAGE; the full constructor takes fields
 * in the same order as the columns the DAO reads back.
 */
package com.ralveto.it.gjzxApp.db;

/**
 * One chat message. talker is the other party's userid; isSend is 1 for sent messages; status 1
 * marks an unread received message.
 */
public class ctmessage {
    /**
     * Null until inserted; the DAO then writes the generated row id back into it.
     */
    private Long id;
    private String talker;
    private String content;
    /**
     * Values sent in this code are 2 for a picture, 7 for a transfer and 10 for a red packet.
     * dbManager also treats 3 to 6 and 9 as non-text.
     */
    private int type;
    private int isSend;
    /**
     * Stored as 0 for sent messages and 1 for received ones; dbManager counts rows with 1 as
     * unread.
     */
    private int status;
    /**
     * Milliseconds from System.currentTimeMillis for sent messages; received ones keep the
     * server's createTime as given.
     */
    private long createTime;

    public ctmessage(Long id, String talker, String content, int type, int isSend, int status, long createTime) {
        this.id = id;
        this.talker = talker;
        this.content = content;
        this.type = type;
        this.isSend = isSend;
        this.status = status;
        this.createTime = createTime;
    }

    /**
     * No-argument form for code that fills the fields through setters instead.
     */
    public ctmessage() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTalker() {
        return this.talker;
    }

    public void setTalker(String talker) {
        this.talker = talker;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsSend() {
        return this.isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
