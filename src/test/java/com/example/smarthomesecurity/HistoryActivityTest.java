/*
 * Checks the log screen against the test server's history: after two actions the newest is shown
 * first, an empty history shows its own text, and a stopped server shows the failure text.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;

import org.junit.Test;

public class HistoryActivityTest extends Harness {

    @Test
    public void showsTheHubsHistoryNewestFirst() {
        hub("action=on");
        hub("action=off");
        HistoryActivity a = open(HistoryActivity.class, HUB);
        // Waits for the later, older entry to appear, so that both entries are on screen.
        waitFor(() -> text(a, R.id.txtLogContent).contains("Armed"));
        String log = text(a, R.id.txtLogContent);
        // "Disarmed" was recorded after "Armed", so it must come earlier in a log that lists the
        // newest first.
        assertTrue(log.indexOf("Disarmed") < log.indexOf("Armed"));
    }

    @Test
    public void emptyHistoryAndAFailureHaveTheirTexts() {
        HistoryActivity empty = open(HistoryActivity.class, HUB);
        waitFor(() -> text(empty, R.id.txtLogContent).equals("No recent activity."));
        // With the server stopped, the next screen's request fails.
        server.stop();
        HistoryActivity failed = open(HistoryActivity.class, HUB);
        waitFor(() -> text(failed, R.id.txtLogContent).equals("Failed to load logs."));
    }
}
