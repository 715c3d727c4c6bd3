/*
 * Holds one row of a private message folder page as values set once by the constructor and read
 * back through one getter per field. There are no setters, and the read state is kept as a String
 * rather than a boolean.
 */
package com.evbetec.mobil;

/**
 * One row of a private message folder page.
 */
public class PrivateMessage {
    private int id;
    private String title;
    private String sender;
    private String time;
    private String hour;
    private String day;
    private String isRead;

    /**
     * Arguments are stored as given, without checks, so a null string passes straight through to
     * its getter.
     */
    public PrivateMessage(int id, String title, String sender, String time, String hour, String day, String isRead) {
        this.id = id;
        this.title = title;
        this.sender = sender;
        this.time = time;
        this.hour = hour;
        this.day = day;
        this.isRead = isRead;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSender() {
        return sender;
    }

    public String getTime() {
        return time;
    }

    public String getHour() {
        return hour;
    }

    public String getDay() {
        return day;
    }

    public String getIsRead() {
        return isRead;
    }
}
