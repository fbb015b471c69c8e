package com.example.smarthomesecurity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity log: the hub's history as the cloud keeps it.
 */
public class HistoryActivity extends AppCompatActivity {

    private TextView txtLogContent;
    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        txtLogContent = findViewById(R.id.txtLogContent);

        String deviceId = getIntent().getStringExtra("ID");
        if (deviceId == null)
            deviceId = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", "SEC_DEVICE_01");

        String url = ServerSettings.api(this) + "?get_history=true&id=" + deviceId;
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> txtLogContent.setText("Failed to load logs."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    String logs = response.body().string();
                    handler.post(() -> txtLogContent.setText(logs.isEmpty() ? "No recent activity." : logs));
                }
            }
        });
    }
}
