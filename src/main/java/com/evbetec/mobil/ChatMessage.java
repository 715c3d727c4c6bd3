/*
 * Holds one chat message as a sender name, url, text, date string and deleted and banned flags,
 * fixed at construction and read through getters; nothing changes them afterwards.
 */
package com.evbetec.mobil;

public class ChatMessage {
    private String user,msg,date,url;
    private Boolean deleted;
    private Boolean banned;


    /**
     * Leaves every field null.
     */
    public ChatMessage() {
    }

    /**
     * Takes its arguments in the order user, url, msg, date, which differs from the field order.
     */
    public ChatMessage(String user, String url, String msg, String date, Boolean deleted, Boolean banned) {
        this.user = user;
        this.msg = msg;
        this.date = date;
        this.url = url;
        this.deleted = deleted;
        this.banned = banned;
    }

    public String getUser() {
        return user;
    }

    public String getMsg() {
        return msg;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }


    public Boolean getDeleted() {
        return deleted;
    }

    public Boolean getBanned() {
        return banned;
    }
}
