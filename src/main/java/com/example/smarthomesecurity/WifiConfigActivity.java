/*
 * Sends home Wi-Fi credentials straight to the hub over its own setup Wi-Fi network, or asks the
 * cloud API to reset the hub. On open it requests a Wi-Fi network that need not have internet
 * access. Once that network is available, it binds the whole process to it so that local requests
 * reach the hub. Pressing save requests the network again and sends the credentials once it is
 * bound. Factory reset first drops that binding so the cloud request can use a normal connection.
 * A two-minute countdown runs alongside, and onDestroy cancels the timer and releases the binding.
 */
package com.example.smarthomesecurity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WifiConfigActivity extends AppCompatActivity {

    private EditText inpSsid, inpPass;
    private Button btnSave, btnFactoryReset;
    private TextView txtConnectionStatus, txtTimer;
    
    private String deviceId;
    private Handler handler = new Handler(Looper.getMainLooper());
    private CountDownTimer timer;
    
    /**
     * Used only for requests to the hub, with 15-second limits on connect, write and read.
     */
    private OkHttpClient localClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
            
    /**
     * Used for the cloud reset request, with OkHttp's default timeouts.
     */
    private OkHttpClient cloudClient = new OkHttpClient();
    
    /**
     * Only one callback is kept at a time: each new request unregisters the previous one, and
     * releaseNetworkBinding sets it to null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_wifi_config);

            deviceId = getIntent().getStringExtra("ID");
            // Without an intent extra, the ID saved in "SmartHomePrefs" is used, and
            // "SEC_DEVICE_01" when none is saved.
            if (deviceId == null) {
                SharedPreferences p = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE);
                deviceId = p.getString("ID", "SEC_DEVICE_01");
            }

            inpSsid = findViewById(R.id.inpSsid);
            inpPass = findViewById(R.id.inpPass);
            btnSave = findViewById(R.id.btnSaveWifi);
            btnFactoryReset = findViewById(R.id.btnFactoryReset);
            txtConnectionStatus = findViewById(R.id.txtConnectionStatus);
            txtTimer = findViewById(R.id.txtTimer);

            // 2 * 60 * 1000 = 120000 ms, a two-minute countdown.
            startTimer(2 * 60 * 1000);

            // Start hunting for the Hub WiFi
            forceWifiUsageAndSend(null, null, false);

            btnSave.setOnClickListener(v -> {
                // Both fields are trimmed, so leading or trailing spaces are never sent.
                String ssid = inpSsid.getText().toString().trim();
                String pass = inpPass.getText().toString().trim();
                
                // Only the SSID is required; an empty password is sent as an empty value.
                if (ssid.isEmpty()) {
                    Toast.makeText(this, "Enter Wi-Fi Name", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Requests the network anew instead of reusing the current binding, so the
                // credentials go out only after onAvailable fires.
                forceWifiUsageAndSend(ssid, pass, true);
            });

            btnFactoryReset.setOnClickListener(v -> {
                new AlertDialog.Builder(this)
                    .setTitle("Factory Reset Hub")
                    .setMessage("This will wipe all Sensors, Remotes, and Wi-Fi settings from the Hub. Are you sure?")
                    .setPositiveButton("YES, WIPE", (dialog, which) -> {
                        // 1. Release Wifi binding so we can use Data
                        releaseNetworkBinding();
                        // 2. Send Cloud Command
                        sendCloudReset();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            });

        } catch (Exception e) {
            // Any exception during setup is shown as a toast instead of ending the activity.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startTimer(long duration) {
        // Cancels any earlier timer so that only one countdown writes to txtTimer.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(duration, 1000) {
            public void onTick(long millisUntilFinished) {
                // Converts to whole minutes and seconds; for example, 95400 ms gives 95 s, shown
                // as "01:35".
                long minutes = (millisUntilFinished / 1000) / 60;
                long seconds = (millisUntilFinished / 1000) % 60;
                txtTimer.setText(String.format("%02d:%02d", minutes, seconds));
                // The countdown turns red once less than 30 seconds remain.
                if (millisUntilFinished < 30000) txtTimer.setTextColor(Color.RED);
                else txtTimer.setTextColor(Color.parseColor("#2196F3"));
            }
            public void onFinish() {
                // Only the labels change when the countdown ends; no other action is taken here.
                txtTimer.setText("00:00");
                txtConnectionStatus.setText("TIMEOUT - REBOOTING");
                txtConnectionStatus.setTextColor(Color.RED);
            }
        }.start();
    }

    private void forceWifiUsageAndSend(String ssid, String pass, boolean shouldSend) {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Dropping the internet capability lets the request match a Wi-Fi network with no internet
        // access, such as a hub's own network.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        
        // Unregister old callback if exists
        if (networkCallback != null) {
            // Unregistering a callback that is no longer registered throws, so that error is
            // ignored.
            try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception e) {}
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable runs on a ConnectivityManager thread, so the label change is posted
                // to the main thread.
                handler.post(() -> { 
                    txtConnectionStatus.setText("CONNECTED TO HUB"); 
                    txtConnectionStatus.setTextColor(Color.parseColor("#4CAF50")); 
                });
                // Binding the process sends all new sockets, including localClient's, over this
                // network; this is what lets the hub URL be reached.
                cm.bindProcessToNetwork(network);
                
                if (shouldSend) {
                    // ssid and pass are captured by the callback, so the same credentials are sent
                    // each time onAvailable fires while it stays registered.
                    handler.post(() -> sendLocalConfig(ssid, pass));
                }
            }
            @Override
            public void onLost(Network network) {
                handler.post(() -> { 
                    txtConnectionStatus.setText("DISCONNECTED"); 
                    txtConnectionStatus.setTextColor(Color.RED); 
                });
            }
        };
        // The request stays active until the callback is unregistered.
        cm.requestNetwork(builder.build(), networkCallback);
    }
    
    private void releaseNetworkBinding() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Passing null removes the binding, so traffic goes back to the default network.
        cm.bindProcessToNetwork(null);
        if (networkCallback != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {}
            // Set to null so that later calls skip unregistering.
            networkCallback = null;
        }
    }

    private void sendLocalConfig(String ssid, String pass) {
        // Uri.encode percent-encodes both values, so spaces or '&' in them cannot break the query.
        String url = ServerSettings.hub(this) + "/save?ssid=" + Uri.encode(ssid) + "&pass=" + Uri.encode(pass);
        Request req = new Request.Builder().url(url).build();
        handler.post(() -> Toast.makeText(this, "Sending credentials...", Toast.LENGTH_SHORT).show());

        localClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> Toast.makeText(WifiConfigActivity.this, "Failed. Check connection to 'AlarmHub-Setup'", Toast.LENGTH_LONG).show());
            }
            @Override
            public void onResponse(Call call, Response response) {
                // Closing first is fine because only the status code is read afterwards.
                response.close();
                if (!response.isSuccessful()) {
                    // An HTTP error status goes through the same failure toast as a network error.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                handler.post(() -> { 
                    Toast.makeText(WifiConfigActivity.this, "Saved! Hub Rebooting...", Toast.LENGTH_LONG).show(); 
                    // The binding is released before finish(), so the process goes back to the
                    // default network.
                    releaseNetworkBinding();
                    finish(); 
                });
            }
        });
    }
    
    private void sendCloudReset() {
        // This relies on releaseNetworkBinding having run first; otherwise the request could go
        // out over the hub's network.
        String url = ServerSettings.api(this) + "?action=RESET_WIFI&id=" + deviceId;
        Request req = new Request.Builder().url(url).build();
        
        Toast.makeText(this, "Sending Reset Command...", Toast.LENGTH_SHORT).show();
        
        cloudClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> Toast.makeText(WifiConfigActivity.this, "Failed. Need Internet.", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (!response.isSuccessful()) {
                    // An error status is treated like a network failure.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                handler.post(() -> {
                    Toast.makeText(WifiConfigActivity.this, "Reset Command Sent!", Toast.LENGTH_LONG).show();
                    finish(); 
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
        // Releases the binding even when the user leaves without saving, so the process is not
        // left tied to the hub's network.
        releaseNetworkBinding();
    }
}
