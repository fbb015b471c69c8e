/*
 * Shows one sensor of a hub: its saved name, whether it is open, a mute switch, a chosen icon and
 * the hub's history log. The hub ID and 1-based sensor index come from the launching intent. The
 * index builds the per-sensor preference keys ("Z<n>", "MUTE_Z<n>", "TYPE_Z<n>") and also picks
 * which field of the server's status line is read. onCreate loads the stored values and then
 * starts two asynchronous requests whose OkHttp callbacks pass results to the main thread.
 * fetchLogs is static and takes every dependency as a parameter, so it needs no instance state.
 */
package com.example.smarthomesecurity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SensorDetailActivity extends AppCompatActivity {

    private String deviceId;
    private int sensorIndex;
    
    /**
     * Holds the user-given sensor names, keyed "Z<n>".
     */
    private SharedPreferences namePrefs; 
    /**
     * Holds the per-sensor mute flags and icon types.
     */
    private SharedPreferences settingsPrefs; 
    
    private TextView txtName, txtStatus, txtLogs;
    private ImageView imgIcon;
    private Switch swMute;
    private OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp callbacks run off the main thread, so every view update they make is posted through
     * this main-looper handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_detail);

        deviceId = getIntent().getStringExtra("ID");
        // Defaults to 1 when the extra is missing, so such a launch shows sensor 1.
        sensorIndex = getIntent().getIntExtra("INDEX", 1);

        namePrefs = getSharedPreferences("SmartHomeNames", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("SmartHomeSettings", MODE_PRIVATE);

        txtName = findViewById(R.id.txtDetailName);
        txtStatus = findViewById(R.id.txtDetailStatus);
        txtLogs = findViewById(R.id.txtLogs);
        swMute = findViewById(R.id.swMute);
        imgIcon = findViewById(R.id.imgDetailIcon);
        Button btnClose = findViewById(R.id.btnClose);

        // 1. Load Name (keys "Z1", "Z2", ...)
        String key = "Z" + sensorIndex;
        // Falls back to "Sensor <n>" when no name has been saved for this index.
        String savedName = namePrefs.getString(key, "Sensor " + sensorIndex);
        txtName.setText(savedName);
        
        // 2. Mute Logic
        boolean isMuted = settingsPrefs.getBoolean("MUTE_Z" + sensorIndex, false);
        swMute.setChecked(isMuted);

        swMute.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saved on every toggle; apply() writes in the background without blocking the switch.
            settingsPrefs.edit().putBoolean("MUTE_Z" + sensorIndex, isChecked).apply();
        });
        
        // 3. Icon Logic
        String savedType = settingsPrefs.getString("TYPE_Z" + sensorIndex, "Default");
        // Any type that updateIconDisplay does not match, including "Default", gets the fallback
        // icon.
        updateIconDisplay(savedType);
        
        imgIcon.setOnClickListener(v -> showIconSelector());
        
        btnClose.setOnClickListener(v -> finish());

        // Both requests run in parallel and update different views, so the order in which they
        // finish does not matter.
        fetchData();
        fetchLogs(this, client, handler, deviceId, txtLogs);
    }

    private void showIconSelector() {
        String[] options = {"Door", "Window", "Safe", "Motion", "Shutter", "Default"};
        new AlertDialog.Builder(this)
            .setTitle("Select Sensor Icon")
            .setItems(options, (dialog, which) -> {
                // which is the tapped position in options, so the stored string is always one of
                // the six listed.
                String selected = options[which];
                settingsPrefs.edit().putString("TYPE_Z" + sensorIndex, selected).apply();
                updateIconDisplay(selected);
            })
            .show();
    }

    private void updateIconDisplay(String type) {
        // This starting value covers "Default" and any unrecognised type.
        int resId = android.R.drawable.ic_menu_crop;
        switch(type) {
            case "Door": resId = android.R.drawable.ic_menu_agenda; break; 
            case "Window": resId = android.R.drawable.ic_menu_gallery; break; 
            case "Safe": resId = android.R.drawable.ic_lock_idle_lock; break; 
            case "Motion": resId = android.R.drawable.ic_menu_mylocation; break; 
            case "Shutter": resId = android.R.drawable.ic_menu_sort_by_size; break; 
        }
        imgIcon.setImageResource(resId);
    }

    private void fetchData() {
        String url = ServerSettings.api(this) + "?device=read&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful() && response.body() != null) {
                    String raw = response.body().string().trim();
                    // Only the text before the first '|' is used, split on commas. For sensor 3
                    // this reads the field at position 7 (4 + 3).
                    String[] parts = raw.split("\\|")[0].split(",");
                    // Index is 4 + sensorIndex (e.g., Z1 is index 5)
                    int dataIndex = 4 + sensorIndex;
                    
                    // A reply with too few fields leaves the status text and icon tint unchanged.
                    if (parts.length > dataIndex) {
                        String val = parts[dataIndex];
                        handler.post(() -> {
                            // Only exactly "1" counts as open; any other value, even an empty
                            // field, shows as closed.
                            if (val.equals("1")) {
                                txtStatus.setText("CURRENTLY OPEN");
                                txtStatus.setTextColor(getColor(R.color.danger));
                                imgIcon.setColorFilter(getColor(R.color.danger));
                            } else {
                                txtStatus.setText("SECURE (CLOSED)");
                                txtStatus.setTextColor(getColor(R.color.success));
                                imgIcon.setColorFilter(getColor(R.color.text_secondary));
                            }
                        });
                    }
                }
                // Closes the response on every path, including unsuccessful ones whose body was
                // never read.
                response.close();
            }
        });
    }

    /** The hub's history into txtLogs; HistoryActivity shows it the same way. */
    static void fetchLogs(Context context, OkHttpClient client, Handler handler, String deviceId, TextView txtLogs) {
        String url = ServerSettings.api(context) + "?get_history=true&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only network failures show this message. A response with an error status leaves
                // the log text as it was.
                handler.post(() -> txtLogs.setText("Failed to load logs."));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful() && response.body() != null) {
                    String logs = response.body().string();
                    handler.post(() -> {
                        // An empty body is shown as "No recent activity." instead of a blank view.
                        if(logs.isEmpty()) txtLogs.setText("No recent activity.");
                        else txtLogs.setText(logs);
                    });
                }
                response.close();
            }
        });
    }
}
