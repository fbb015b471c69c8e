/*
 * Runs DevicesActivity against the test server for HUB1. It covers cached and live counts, names
 * read from the server, renaming and uploading names, a paired sensor, a duplicate pairing, a wipe
 * behind the biometric prompt, and name sync. Each test first sets up the server's state with
 * hub(...) calls, opens the screen, and then uses waitFor to wait for replies that arrive on
 * background threads.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;

public class DevicesActivityTest extends Harness {

    /**
     * Reads the name label of the card at the given position in the given grid.
     */
    private static String name(DevicesActivity a, int grid, int index) {
        return ((TextView) ((GridLayout) a.findViewById(grid)).getChildAt(index).findViewById(R.id.txtName)).getText().toString();
    }

    /**
     * Types the name into the first field of the latest dialog and presses its positive button.
     */
    private static void rename(String name) {
        Dialog d = dialog();
        fields(d).get(0).setText(name);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void cachedCountsShowFirst_thenTheHubsCardsAndNames_aRenamedCardUploadsAllNames() {
        // Cached counts are stored first so the screen has numbers to show before any network
        // reply arrives.
        prefs("SmartHomeCounts").edit().putString("R_COUNT", "1").putString("S_COUNT", "0").commit();
        // These calls leave the server with two remotes, one sensor and the name "Key Fob" for R2,
        // sent URL-encoded as "R2:Key Fob|".
        hub("action=PAIR_R");
        hub("action=PAIR_R");
        hub("action=PAIR_S");
        hub("set_names=R2%3AKey%20Fob%7C");
        // Only create() runs, so the first assertions see the cached counts before the server's
        // reply.
        DevicesActivity a = track(Robolectric.buildActivity(DevicesActivity.class,
                new Intent(app, DevicesActivity.class).putExtra("ID", HUB))).create().get();
        assertEquals("Remotes: 1  |  Sensors: 0", text(a, R.id.txtCounts));
        // One cached remote draws one remote card at once.
        assertEquals(1, ((GridLayout) a.findViewById(R.id.gridRemotes)).getChildCount());

        waitFor(() -> text(a, R.id.txtCounts).equals("Remotes: 2  |  Sensors: 1"));
        waitFor(() -> name(a, R.id.gridRemotes, 1).equals("Key Fob"));
        assertEquals("Sensor 1", name(a, R.id.gridSensors, 0));

        ((GridLayout) a.findViewById(R.id.gridSensors)).getChildAt(0).performClick();
        // The click on the first sensor card above opens the rename dialog.
        rename("Porch");
        assertEquals("Porch", name(a, R.id.gridSensors, 0));
        // The upload carries every saved name in one "ID:name|" list, the old R2 name as well as
        // the new Z1 name.
        waitFor(() -> hub("get_names=true").equals("R2:Key Fob|Z1:Porch|"));
    }

    @Test
    public void aPairedSensorOpensTheRenameDialog() {
        DevicesActivity a = open(DevicesActivity.class, HUB);
        a.findViewById(R.id.btnAddSensor).performClick();
        waitFor(() -> text(a, R.id.txtAnimStatus).equals("SUCCESS!"));
        // The main looper is moved on by 1.5 seconds so that the work delayed after "SUCCESS!"
        // runs and the rename dialog opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        rename("Porch");
        waitFor(() -> name(a, R.id.gridSensors, 0).equals("Porch"));
        // The read's third field, the sensor count, is now 1.
        assertTrue(hub("device=read").startsWith("0,0,1,"));
    }

    @Test
    public void aDuplicateShowsItsDialogAndEndsPairing() {
        // A call to the hub side of the test server; after it, pairing answers "Already paired.".
        hub("/hub?id=HUB1&duplicate=1");
        DevicesActivity a = open(DevicesActivity.class, HUB);
        a.findViewById(R.id.btnAddRemote).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("Already paired.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Pairing is still ended on the server after a duplicate, as the history entry shows.
        waitFor(() -> hub("get_history=true").contains("Pairing ended"));
    }

    @Test
    public void wipeRunsOnlyAfterTheBiometricCheck() {
        hub("action=PAIR_R");
        hub("action=EXIT_PAIR");
        DevicesActivity a = open(DevicesActivity.class, HUB);
        waitFor(() -> text(a, R.id.txtCounts).equals("Remotes: 1  |  Sensors: 0"));
        a.findViewById(R.id.btnDelRemotes).performClick();
        idle();
        // A failed authentication only shows a toast, and the read still reports one remote
        // ("0,1,").
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
        idle();
        assertEquals("Auth Error: Too many attempts", toast());
        assertTrue(hub("device=read").startsWith("0,1,"));

        a.findViewById(R.id.btnDelRemotes).performClick();
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // This text appears as soon as the check succeeds, before the server confirms the wipe.
        assertEquals("PURGING...", text(a, R.id.txtDeleteStatus));
        // The server's remote count has reached zero.
        waitFor(() -> hub("device=read").startsWith("0,0,"));
        // The poll sees the count reach zero, or the six-second fallback completes the wipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Remotes: 0  |  Sensors: 0", text(a, R.id.txtCounts));
    }

    @Test
    public void syncUploadsTheNames_closeEndsPairing() {
        prefs("SmartHomeNames").edit().putString("R1", "Key").commit();
        DevicesActivity a = open(DevicesActivity.class, HUB);
        a.findViewById(R.id.btnSyncCloud).performClick();
        waitFor(() -> "Synced!".equals(toast()));
        assertEquals("R1:Key|", hub("get_names=true"));
        a.findViewById(R.id.btnStopPair).performClick();
        // Closing the pairing screen finishes the activity, and the end of pairing is then sent to
        // the server.
        assertTrue(a.isFinishing());
        waitFor(() -> hub("get_history=true").contains("Pairing ended"));
    }

    @Test
    public void aRefusedSyncIsNotReportedAsSynced() {
        prefs("SmartHomeNames").edit().putString("R1", "Key").commit();
        // "NOPE" is not a hub the server knows, so the name upload is refused.
        DevicesActivity a = open(DevicesActivity.class, "NOPE");
        a.findViewById(R.id.btnSyncCloud).performClick();
        // A fixed wait, because a refused sync leaves nothing on screen to wait for.
        pause(500);
        idle();
        // No toast at all: the refusal must not be reported as "Synced!".
        assertNull(toast());
    }
}
