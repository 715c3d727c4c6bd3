/* Stand-in for Firebase Realtime Database: a small in-memory replacement, not the real library. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }
}
