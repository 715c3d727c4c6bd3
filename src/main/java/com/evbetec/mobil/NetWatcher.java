/*
 * Restarts AppService when a connectivity broadcast reports a connected active network, and stops
 * it when there is no connected network.
 */
package com.evbetec.mobil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network means no network at all; a non-null one that is not connected
            // is handled the same way.
            if(activeNetInfo != null && activeNetInfo.isConnected()) {
                Intent service = new Intent(context, AppService.class);
                // Stopping before starting makes a running instance go through a full restart
                // instead of only receiving another start command.
                context.stopService(service);
                context.startService(service);
            }else{
                Intent service = new Intent(context, AppService.class);
                context.stopService(service);
            }
        } catch (Exception e) {
                        e.printStackTrace();
        }
    }
}
