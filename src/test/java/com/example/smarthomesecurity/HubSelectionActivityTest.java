/*
 * Drives the hub picker through its add dialog. It checks that hubs are kept across screens, that
 * a blank ID is refused, that cards are sorted by ID, and that tapping a card opens MainActivity
 * with that card's ID.
 */
package com.example.smarthomesecurity;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class HubSelectionActivityTest extends Harness {

    /**
     * Fills the dialog's fields by position: the name first, then the ID.
     */
    private void add(HubSelectionActivity a, String name, String id) {
        a.findViewById(R.id.btnAddHub).performClick();
        Dialog d = dialog();
        fields(d).get(0).setText(name);
        fields(d).get(1).setText(id);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addsHubsThatStay_refusesAnEmptyId_openingOneStartsMainWithItsId() {
        HubSelectionActivity a = open(HubSelectionActivity.class, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNoHubs).getVisibility());
        add(a, "Office", "HUB2");
        // The padded ID is trimmed and stored as HUB1.
        add(a, "Home", " HUB1 ");
        // An ID of spaces only is refused, so the list keeps its two cards.
        add(a, "Nowhere", "  ");
        assertEquals("Enter the Hub ID", toast());
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.listHubs)).getChildCount());

        // A new screen reads the same preferences, so both hubs are still listed; HUB1 sorts
        // before HUB2, which puts "Home" first.
        HubSelectionActivity again = open(HubSelectionActivity.class, null);
        assertEquals(View.GONE, again.findViewById(R.id.txtNoHubs).getVisibility());
        View first = ((LinearLayout) again.findViewById(R.id.listHubs)).getChildAt(0);
        assertEquals("Home", ((TextView) first.findViewById(R.id.txtHubName)).getText().toString());
        assertEquals(HUB, ((TextView) first.findViewById(R.id.txtHubId)).getText().toString());
        while (started(MainActivity.class) != null) ;
        // The loop just above drains the starts recorded earlier, so started() now returns the
        // intent from this click.
        first.performClick();
        assertEquals(HUB, started(MainActivity.class).getStringExtra("ID"));
    }
}
