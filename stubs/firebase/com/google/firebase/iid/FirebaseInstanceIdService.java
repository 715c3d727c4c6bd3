/* Stand-in for Firebase Instance ID: a small in-memory replacement, not the real library. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service whose token never changes, so onTokenRefresh is never called by this stand-in. */
public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
