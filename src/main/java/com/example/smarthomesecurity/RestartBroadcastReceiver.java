/*
 * Starts MonitorService again whenever this receiver fires, handing it the hub ID saved under "ID"
 * in the "SmartHomePrefs" preferences. If no ID was ever saved, nothing is started.
 */
package com.example.smarthomesecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class RestartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("RestartReceiver", "System tried to kill service. Restarting...");

        // 1. Get saved ID
        SharedPreferences prefs = context.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("ID", ""); 

        // 2. Restart the Service
        if (deviceId != null && !deviceId.isEmpty()) {
            Intent serviceIntent = new Intent(context, MonitorService.class);
            // Passes the saved ID along under the same "ID" key it was stored with.
            serviceIntent.putExtra("ID", deviceId);
            
            try {
                // For Android 8+ (Oreo and above)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8 on, a start from the background must go through
                    // startForegroundService; older versions use a plain startService.
                    context.startForegroundService(serviceIntent);
                } else {
                    // For Android 7 and below
                    context.startService(serviceIntent);
                }
            } catch (Exception e) {
                // A refused start is only logged, and nothing is retried.
                Log.e("RestartReceiver", "Failed to restart", e);
            }
        }
    }
}
