/*
 * Shows a hub's activity log by passing the hub ID, this screen's OkHttp client, a main-thread
 * handler and the log text view to SensorDetailActivity.fetchLogs, which fills that view.
 */
package com.example.smarthomesecurity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;

/**
 * The activity log: the hub's history as the cloud keeps it.
 */
public class HistoryActivity extends AppCompatActivity {

    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        String deviceId = getIntent().getStringExtra("ID");
        // Without an "ID" extra the last connected hub saved in "SmartHomePrefs" is used, and
        // "SEC_DEVICE_01" when nothing is saved either.
        if (deviceId == null)
            deviceId = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", "SEC_DEVICE_01");
        SensorDetailActivity.fetchLogs(this, client, handler, deviceId, findViewById(R.id.txtLogContent));
    }
}
