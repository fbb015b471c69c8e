/*
 * Shows the remotes and sensors paired to one security device as two grids of cards, and lets the
 * user pair new ones, rename them, wipe one type after a biometric check, and sync names with the
 * server. A background thread polls the device's read endpoint every 500 ms. fetchData parses the
 * counts and a status code from each reply, stores them in currentR/currentS and the count cache,
 * and posts the pairing and wipe outcomes to the main thread. Device commands are sent as
 * fire-and-forget GET requests. Display names live in local preferences under keys R<n> and Z<n>:
 * they are downloaded at start and uploaded after each rename or wipe.
 */
package com.example.smarthomesecurity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DevicesActivity extends AppCompatActivity {

    /**
     * Taken from the launching intent's "ID" extra, else from the saved preferences with a fixed
     * default. Every request URL carries it as the id parameter.
     */
    private String deviceId;
    private TextView txtCounts;
    private GridLayout gridRemotes, gridSensors;
    private OkHttpClient client = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by the polling thread on each pass and cleared in onDestroy, so it is volatile to make
     * the change visible across threads.
     */
    private volatile boolean isActivityActive = true;

    /**
     * prefs holds display names keyed R<n> for remotes and Z<n> for sensors. countPrefs caches the
     * last counts as strings so the grid can be drawn before the first poll returns.
     */
    private SharedPreferences prefs, countPrefs;

    // UI Animation
    private FrameLayout layoutAnimation;
    private ImageView ivScanner, ivPulseRing, ivSuccess;
    private TextView txtAnimStatus;

    private ImageView ivMotherBird, ivChildBird;

    /**
     * These flags are written on the main thread and read by the polling thread to decide whether
     * a reply ends a pairing or a wipe.
     */
    private volatile boolean isPairing = false;
    private volatile boolean isDeleting = false;
    private ObjectAnimator rotateAnim, pulseAnim, deleteAnim;
    /**
     * The latest known counts, written by fetchData on the polling thread and by the pairing and
     * wipe handlers on the main thread. Redraws that follow a rename or name download use them.
     */
    private int currentR = 0, currentS = 0;
    private int startRCount = 0, startSCount = 0;
    /**
     * Set to "R" or "S" by the pairing or wipe that is running, so the shared result handlers know
     * which count and which name prefix to touch.
     */
    private String activeType = "";

    // Wipe Anim UI
    private FrameLayout layoutDeleteAnim;
    private ImageView ivVortex;
    private TextView txtDeleteStatus;

    /**
     * While true, poll replies do not overwrite the counts. This stops an old nonzero count from
     * redrawing cards during a wipe and for 1.5 s after it.
     */
    private volatile boolean blockPolling = false;
    /**
     * The counts last drawn, starting at -1 so the first call always draws. Callers set
     * lastRenderedR to -1 to force a redraw when only names changed.
     */
    private int lastRenderedR = -1;
    private int lastRenderedS = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_devices);

            // The intent extra wins; when it is missing, the stored ID is used, or "SEC_DEVICE_01"
            // if none is stored.
            deviceId = getIntent().getStringExtra("ID");
            if (deviceId == null)
                deviceId = getSharedPreferences("SmartHomePrefs", MODE_PRIVATE).getString("ID", "SEC_DEVICE_01");
            prefs = getSharedPreferences("SmartHomeNames", MODE_PRIVATE);
            countPrefs = getSharedPreferences("SmartHomeCounts", MODE_PRIVATE);

            // Map Views
            txtCounts = findViewById(R.id.txtCounts);
            gridRemotes = findViewById(R.id.gridRemotes);
            gridSensors = findViewById(R.id.gridSensors);

            layoutAnimation = findViewById(R.id.layoutAnimation);
            ivScanner = findViewById(R.id.ivScanner);
            ivPulseRing = findViewById(R.id.ivPulseRing);
            ivSuccess = findViewById(R.id.ivSuccess);
            txtAnimStatus = findViewById(R.id.txtAnimStatus);

            ivMotherBird = findViewById(R.id.ivMotherBird);
            ivChildBird = findViewById(R.id.ivChildBird);

            layoutDeleteAnim = findViewById(R.id.layoutDeleteAnim);
            ivVortex = findViewById(R.id.ivVortex);
            txtDeleteStatus = findViewById(R.id.txtDeleteStatus);

            // Drawing the cached counts first gives the user cards at once, before either the name
            // download or the first poll finishes.
            loadCachedCounts();
            downloadNames(); // Sync

            findViewById(R.id.btnAddRemote).setOnClickListener(v -> startPairingSequence("R"));
            findViewById(R.id.btnAddSensor).setOnClickListener(v -> startPairingSequence("S"));

            View btnCancel = findViewById(R.id.btnCancelAnim);
            if (btnCancel != null)
                btnCancel.setOnClickListener(v -> {
                    stopPairingAnimation();
                    // Cancelling hides the overlay locally and also tells the device to leave
                    // pairing mode.
                    sendCommand("EXIT_PAIR");
                });

            // This button ends pairing on the device and then closes the screen.
            findViewById(R.id.btnStopPair).setOnClickListener(v -> {
                sendCommand("EXIT_PAIR");
                finish();
            });

            findViewById(R.id.btnDelRemotes).setOnClickListener(v -> authenticateForDelete("CLEAR_R", "R"));
            findViewById(R.id.btnDelSensors).setOnClickListener(v -> authenticateForDelete("CLEAR_S", "S"));
            findViewById(R.id.btnSyncCloud).setOnClickListener(v -> uploadNames());

            // The loop polls every 500 ms, and refreshNow fetches once right away on its own
            // thread, so the first reply does not wait for the loop's schedule.
            startPollingLoop();
            refreshNow();

        } catch (Exception e) {
            // Any failure during setup, such as a missing view, is shown as a toast instead of
            // crashing the activity.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // --- GRID LOGIC ---
    private void updateDeviceGrids(int rCount, int sCount) {
        // Skips the rebuild when neither count changed, because the poller calls this every 500
        // ms. For example, counts of (2, 3) twice in a row rebuild the cards only once.
        if (rCount == lastRenderedR && sCount == lastRenderedS)
            return;
        lastRenderedR = rCount;
        lastRenderedS = sCount;

        LayoutInflater inflater = LayoutInflater.from(this);

        if (gridRemotes != null) {
            gridRemotes.removeAllViews();
            // Indexes run from 1 to the count, matching the numbering of the name keys, so card i
            // reads "R" + i and falls back to "Remote i".
            for (int i = 1; i <= rCount; i++) {
                final int idx = i;
                View card = inflater.inflate(R.layout.item_sensor_card, gridRemotes, false);
                TextView name = card.findViewById(R.id.txtName);
                TextView state = card.findViewById(R.id.txtState);
                ImageView icon = card.findViewById(R.id.imgIcon);

                name.setText(prefs.getString("R" + i, "Remote " + i));
                state.setText("PAIRED");
                state.setTextColor(0xFF2563EB);
                icon.setImageResource(android.R.drawable.ic_lock_power_off);
                icon.setColorFilter(0xFF2563EB);

                // idx is a final copy of the loop counter so that each card's click opens the
                // rename dialog for its own number.
                card.setOnClickListener(v -> showRenameDialog(idx, "R"));
                gridRemotes.addView(card);
            }
        }

        if (gridSensors != null) {
            gridSensors.removeAllViews();
            for (int i = 1; i <= sCount; i++) {
                final int idx = i;
                View card = inflater.inflate(R.layout.item_sensor_card, gridSensors, false);
                TextView name = card.findViewById(R.id.txtName);
                TextView state = card.findViewById(R.id.txtState);
                ImageView icon = card.findViewById(R.id.imgIcon);

                // Sensor names use the prefix "Z", not "S", and the wipe and encode code use the
                // same prefix.
                name.setText(prefs.getString("Z" + i, "Sensor " + i));
                state.setText("ACTIVE");
                state.setTextColor(0xFF059669);
                icon.setImageResource(android.R.drawable.ic_menu_crop);
                icon.setColorFilter(0xFF059669);

                card.setOnClickListener(v -> showRenameDialog(idx, "S"));
                gridSensors.addView(card);
            }
        }
    }

    private void showRenameDialog(int index, String type) {
        EditText input = new EditText(this);
        input.setHint("Enter Name");
        String title = (type.equals("R") ? "Remote " : "Sensor ") + index;
        new AlertDialog.Builder(this)
                .setTitle("Rename " + title)
                .setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String val = input.getText().toString();
                    if (!val.isEmpty()) {
                        // Maps the dialog type to the storage prefix, so renaming sensor 4 writes
                        // key Z4. An empty entry saves nothing.
                        String key = (type.equals("R") ? "R" : "Z") + index;
                        prefs.edit().putString(key, val).apply();
                        uploadNames();
                        // The counts have not changed, so the unchanged-count check would skip the
                        // redraw. Resetting lastRenderedR forces the new name to appear.
                        lastRenderedR = -1;
                        updateDeviceGrids(currentR, currentS);
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    // --- CLOUD SYNC ---
    private void downloadNames() {
        Request request = new Request.Builder()
                .url(ServerSettings.api(this) + "?get_names=true&id=" + deviceId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    // The reply is expected as "key:value" entries joined by '|'. Entries that do
                    // not split into exactly two parts, such as a value containing ':', are
                    // skipped.
                    String data = response.body().string();
                    if (!data.isEmpty()) {
                        String[] items = data.split("\\|");
                        SharedPreferences.Editor editor = prefs.edit();
                        for (String s : items) {
                            String[] pair = s.split(":");
                            if (pair.length == 2)
                                editor.putString(pair[0], pair[1]);
                        }
                        editor.apply();
                        // OkHttp calls back on a worker thread, so the grid rebuild is posted to
                        // the main looper.
                        handler.post(() -> {
                            lastRenderedR = -1;
                            updateDeviceGrids(currentR, currentS);
                        });
                    }
                }
                response.close();
            }
        });
    }

    private void uploadNames() {
        // The encoded string is appended as the set_names value. A network failure is dropped
        // silently, and only a successful reply shows "Synced!".
        String data = encodeNames(prefs);
        Request request = new Request.Builder()
                .url(ServerSettings.api(this) + "?set_names=" + data + "&id=" + deviceId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                if (response.isSuccessful())
                    handler.post(() -> Toast.makeText(DevicesActivity.this, "Synced!", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /** The name store as the server takes it with set_names; the dashboard uploads it too. */
    static String encodeNames(SharedPreferences prefs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            String r = prefs.getString("R" + i, "");
            if (!r.isEmpty())
                sb.append("R").append(i).append(":").append(r).append("|");
        }
        for (int i = 1; i <= 55; i++) {
            String s = prefs.getString("Z" + i, "");
            if (!s.isEmpty())
                sb.append("Z").append(i).append(":").append(s).append("|");
        }
        // Percent-encode so names with '&', '#' or '=' cannot break the query
        return Uri.encode(sb.toString());
    }

    /**
     * The counts default to "0" when nothing is cached. If a cached value does not parse, the
     * exception is swallowed and the grid is left undrawn until the first poll.
     */
    private void loadCachedCounts() {
        String r = countPrefs.getString("R_COUNT", "0");
        String s = countPrefs.getString("S_COUNT", "0");
        txtCounts.setText("Remotes: " + r + "  |  Sensors: " + s);
        try {
            currentR = Integer.parseInt(r);
            currentS = Integer.parseInt(s);
            updateDeviceGrids(currentR, currentS);
        } catch (Exception e) {
        }
    }

    /**
     * fetchData makes a blocking network call, so it has to run off the main thread.
     */
    private void refreshNow() {
        new Thread(this::fetchData).start();
    }

    // --- SECURITY ---
    private void authenticateForDelete(String cmd, String type) {
        // The callbacks run on the main executor, so startDeleteSequence can touch views directly.
        // Only a successful check starts the wipe; errors and failed attempts just show a toast.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(DevicesActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        startDeleteSequence(cmd, type);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        Toast.makeText(getApplicationContext(), "Auth Error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        Toast.makeText(getApplicationContext(), "Auth Failed", Toast.LENGTH_SHORT).show();
                    }
                });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("Security Check")
                .setSubtitle("Verify identity to wipe database").setNegativeButtonText("Cancel").build();
        biometricPrompt.authenticate(promptInfo);
    }

    // --- ANIMATIONS ---

    private void startPairingSequence(String type) {
        // Sets the flag and type before the command goes out, so the first poll reply that reports
        // a pairing result is routed to this sequence.
        activeType = type;
        isPairing = true;
        startRCount = currentR;
        startSCount = currentS;

        layoutAnimation.setVisibility(View.VISIBLE);
        ivScanner.setVisibility(View.VISIBLE);
        ivPulseRing.setVisibility(View.VISIBLE);
        ivSuccess.setVisibility(View.GONE);
        txtAnimStatus.setText("SCANNING...");

        rotateAnim = ObjectAnimator.ofFloat(ivScanner, "rotation", 0f, 360f);
        rotateAnim.setDuration(2000);
        rotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.start();

        pulseAnim = ObjectAnimator.ofPropertyValuesHolder(ivPulseRing,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        pulseAnim.setDuration(1500);
        pulseAnim.setRepeatCount(ObjectAnimator.INFINITE);
        pulseAnim.start();

        // This sends PAIR_R or PAIR_S. The result arrives only through the status field that
        // fetchData reads.
        sendCommand("PAIR_" + type);
    }

    /**
     * newCount is the poll's count for the type being paired, and it doubles as the new device's
     * index. For example, a remote count of 3 updates currentR and then opens "Rename Remote 3",
     * which writes key R3.
     */
    private void onPairSuccess(int newCount) {
        isPairing = false;
        if (rotateAnim != null)
            rotateAnim.cancel();
        if (pulseAnim != null)
            pulseAnim.cancel();

        ivScanner.setVisibility(View.GONE);
        ivPulseRing.setVisibility(View.GONE);
        ivSuccess.setVisibility(View.VISIBLE);
        txtAnimStatus.setText("SUCCESS!");

        if (activeType.equals("R"))
            currentR = newCount;
        if (activeType.equals("S"))
            currentS = newCount;
        updateDeviceGrids(currentR, currentS);

        // Leaves "SUCCESS!" on screen for 1.5 s before closing the overlay and asking for a name.
        new Handler().postDelayed(() -> {
            stopPairingAnimation();
            showRenameDialog(newCount, activeType.equals("R") ? "R" : "S");
        }, 1500);
    }

    private void onPairDuplicate() {
        stopPairingAnimation();
        // After a duplicate, the device is told to leave pairing mode, and the user is informed by
        // a dialog.
        sendCommand("EXIT_PAIR");
        new AlertDialog.Builder(this).setTitle("Duplicate").setMessage("Already paired.")
                .setPositiveButton("OK", null).show();
    }

    private void stopPairingAnimation() {
        layoutAnimation.setVisibility(View.GONE);
        isPairing = false;
        if (rotateAnim != null)
            rotateAnim.cancel();
        if (pulseAnim != null)
            pulseAnim.cancel();
    }

    // WIPE ANIMATION
    private void startDeleteSequence(String cmd, String type) {
        activeType = type;
        isDeleting = true;
        // Both flags are set before the command is sent. The poller keeps reading because
        // isDeleting is true, but it stops overwriting the counts because blockPolling is true.
        blockPolling = true; // Pause data updates

        layoutDeleteAnim.setVisibility(View.VISIBLE);
        txtDeleteStatus.setText("PURGING...");

        deleteAnim = ObjectAnimator.ofFloat(ivVortex, "rotation", 0f, 360f);
        deleteAnim.setDuration(500); // Fast spin
        deleteAnim.setRepeatCount(ObjectAnimator.INFINITE);
        deleteAnim.setInterpolator(new LinearInterpolator());
        deleteAnim.start();

        sendCommand(cmd);

        // Force success after 6 sec if no echo received
        new Handler().postDelayed(() -> {
            if (isDeleting)
                onDeleteSuccess();
        }, 6000);
    }

    private void onDeleteSuccess() {
        isDeleting = false;
        if (deleteAnim != null)
            deleteAnim.cancel();

        // The count is zeroed locally instead of taken from a poll, because blockPolling is still
        // true and the poller is not updating currentR/currentS.
        if (activeType.equals("R"))
            currentR = 0;
        if (activeType.equals("S"))
            currentS = 0;

        txtCounts.setText("Remotes: " + currentR + "  |  Sensors: " + currentS);
        countPrefs.edit().putString("R_COUNT", String.valueOf(currentR))
                .putString("S_COUNT", String.valueOf(currentS)).apply();

        SharedPreferences.Editor editor = prefs.edit();
        String prefix = activeType.equals("R") ? "R" : "Z";
        // Removes names 1 to 55 for the wiped prefix, then uploads the remaining names so the
        // server list matches.
        for (int i = 1; i <= 55; i++)
            editor.remove(prefix + i);
        editor.apply();
        uploadNames();
        lastRenderedR = -1;
        updateDeviceGrids(currentR, currentS);

        txtDeleteStatus.setText("WIPE COMPLETE");

        // Polling updates resume only after the overlay is hidden, 1.5 s later. Until then, a
        // stale nonzero count cannot redraw the cards.
        new Handler().postDelayed(() -> {
            layoutDeleteAnim.setVisibility(View.GONE);
            blockPolling = false; // Resume data updates
        }, 1500);
    }

    // --- NETWORKING ---
    private void sendCommand(String cmd) {
        // The command and id go into the URL as given. The reply body and any network failure are
        // both ignored.
        String url = ServerSettings.api(this) + "?action=" + cmd + "&id=" + deviceId;
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    private void startPollingLoop() {
        new Thread(() -> {
            // The loop runs until onDestroy clears isActivityActive, checking it once per 500 ms
            // pass.
            while (isActivityActive) {
                // A wipe still reads, so that fetchData sees its count reach zero.
                if (!blockPolling || isDeleting)
                    fetchData();
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void fetchData() {
        try {
            Request request = new Request.Builder()
                    .url(ServerSettings.api(this) + "?device=read&id=" + deviceId).build();
            // A synchronous call, so this method must only run on a background thread, such as the
            // poller or refreshNow.
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                // The reply is comma-separated with at least five fields: index 1 holds the remote
                // count, 2 the sensor count, and 3 the status. For example, "x,3,5,1,y" gives 3
                // remotes, 5 sensors and status "1".
                String[] parts = response.body().string().trim().split(",");
                if (parts.length >= 5) {
                    int rCount = Integer.parseInt(parts[1]);
                    int sCount = Integer.parseInt(parts[2]);
                    String status = parts[3];

                    // The shared counts and the cache are written here, but the view updates are
                    // posted to the main thread.
                    if (!blockPolling) {
                        currentR = rCount;
                        currentS = sCount;
                        handler.post(() -> {
                            txtCounts.setText("Remotes: " + rCount + "  |  Sensors: " + sCount);
                            updateDeviceGrids(rCount, sCount);
                        });
                        countPrefs.edit().putString("R_COUNT", String.valueOf(rCount))
                                .putString("S_COUNT", String.valueOf(sCount)).apply();
                    }

                    // While pairing, status "2" ends in the duplicate dialog and status "1" ends
                    // in success with the count of the type being paired. Any other status keeps
                    // the scan running.
                    if (isPairing) {
                        if (status.equals("2"))
                            handler.post(this::onPairDuplicate);
                        else if (status.equals("1")) {
                            if (activeType.equals("R"))
                                handler.post(() -> onPairSuccess(rCount));
                            else
                                handler.post(() -> onPairSuccess(sCount));
                        }
                    }

                    // A wipe is complete once the wiped type's count reads zero, even though
                    // blockPolling kept those counts from being applied above.
                    if (isDeleting) {
                        boolean finished = false;
                        if (activeType.equals("R") && rCount == 0)
                            finished = true;
                        if (activeType.equals("S") && sCount == 0)
                            finished = true;
                        if (finished)
                            handler.post(this::onDeleteSuccess);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The polling thread sees this flag at its next check and exits, at most about one sleep
        // period later.
        isActivityActive = false;
    }
}
