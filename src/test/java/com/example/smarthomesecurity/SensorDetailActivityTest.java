/*
 * Opens SensorDetailActivity for zone 2 after the hub reports that zone open, and checks the shown
 * name, the live status and the log text. It then checks that the mute switch writes MUTE_Z2 and
 * the icon dialog writes TYPE_Z2 into SmartHomeSettings.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SensorDetailActivityTest extends Harness {

    @Test
    public void showsNameLiveStateAndLog_setsMuteAndIconType() {
        prefs("SmartHomeNames").edit().putString("Z2", "Back Door").commit();
        hub("/hub?id=HUB1&zone=2&open=1");
        Intent i = new Intent(app, SensorDetailActivity.class).putExtra("ID", HUB).putExtra("INDEX", 2);
        SensorDetailActivity a = track(Robolectric.buildActivity(SensorDetailActivity.class, i)).setup().get();
        assertEquals("Back Door", text(a, R.id.txtDetailName));
        waitFor(() -> text(a, R.id.txtDetailStatus).equals("CURRENTLY OPEN"));
        waitFor(() -> text(a, R.id.txtLogs).contains("Zone 2 opened"));

        a.findViewById(R.id.swMute).performClick();
        assertTrue(prefs("SmartHomeSettings").getBoolean("MUTE_Z2", false));

        ImageView icon = a.findViewById(R.id.imgDetailIcon);
        icon.performClick();
        AlertDialog d = (AlertDialog) dialog();
        // List position 1 is the second choice. The test expects it to store Window and to show
        // the stock gallery drawable on the icon.
        d.getListView().performItemClick(null, 1, 1);
        assertEquals("Window", prefs("SmartHomeSettings").getString("TYPE_Z2", null));
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
