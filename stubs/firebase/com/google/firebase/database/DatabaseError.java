/* Stand-in for Firebase Realtime Database: a small in-memory replacement, not the real library. */
package com.google.firebase.database;

/** A failed read. The in-memory database never produces one itself. */
public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
