/* Stand-in for Firebase Authentication: a small in-memory replacement, not the real library. */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
