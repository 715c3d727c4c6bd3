/* Stand-in for Firebase Authentication: a small in-memory replacement, not the real library. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** One per process. Anonymous sign-in always succeeds with a new random uid. */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** Null until signed in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in at once (the current user is set before the task's listeners run). */
    public synchronized Task<AuthResult> signInAnonymously() {
        final FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
        currentUser = user;
        final AuthResult result = () -> user;
        return new Task<AuthResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public AuthResult getResult() {
                return result;
            }

            @Override
            public Exception getException() {
                return null;
            }
        };
    }
}
