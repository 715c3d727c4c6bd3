/*
 * Subclasses the Firebase instance-ID service with an empty token-refresh callback, so refreshed
 * tokens are ignored.
 */
package com.evbetec.mobil;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class XFirebaseInstaceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
    }
}
