/*
 * Lists the hubs stored in the "SmartHomeHubs" preferences as one inflated card each, sorted by
 * hub ID, and adds hubs through a dialog with a name field and an ID field. The preferences file
 * is the only state: saving writes an ID-to-name pair and then rebuilds every card from that file.
 * Tapping a card starts MainActivity with the card's ID as its "ID" extra.
 */
package com.example.smarthomesecurity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.TreeMap;

/**
 * The hub picker: the hubs saved on the phone ("SmartHomeHubs", hub ID to name), one card each.
 * Opening a card connects MainActivity to that hub.
 */
public class HubSelectionActivity extends AppCompatActivity {

    private SharedPreferences hubPrefs;
    private LinearLayout listHubs;
    private TextView txtNoHubs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hub_selection);

        hubPrefs = getSharedPreferences("SmartHomeHubs", MODE_PRIVATE);
        listHubs = findViewById(R.id.listHubs);
        txtNoHubs = findViewById(R.id.txtNoHubs);
        findViewById(R.id.btnAddHub).setOnClickListener(v -> showAddDialog());

        showHubs();
    }

    /**
     * Clears the list and builds it again from the stored map, so calling it after each save never
     * leaves stale or doubled cards.
     */
    private void showHubs() {
        listHubs.removeAllViews();
        // The preferences map has no order, so it is copied into a TreeMap to sort the cards by
        // ID; for example "HUB1" is listed before "HUB2" whatever order they were added in.
        Map<String, ?> hubs = new TreeMap<>(hubPrefs.getAll());
        txtNoHubs.setVisibility(hubs.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (Map.Entry<String, ?> hub : hubs.entrySet()) {
            // Held in a local so that each card's click listener opens its own hub rather than the
            // last one in the loop.
            String id = hub.getKey();
            View card = inflater.inflate(R.layout.item_hub_card, listHubs, false);
            ((TextView) card.findViewById(R.id.txtHubName)).setText(String.valueOf(hub.getValue()));
            ((TextView) card.findViewById(R.id.txtHubId)).setText(id);
            card.setOnClickListener(v -> {
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("ID", id);
                startActivity(i);
            });
            listHubs.addView(card);
        }
    }

    /**
     * The form is built in code: the name field comes first and the ID field second, and the tests
     * rely on that order.
     */
    private void showAddDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);
        EditText inpName = new EditText(this);
        inpName.setHint("Hub Name");
        EditText inpId = new EditText(this);
        inpId.setHint("Hub ID");
        layout.addView(inpName);
        layout.addView(inpId);

        new AlertDialog.Builder(this).setTitle("Add Hub").setView(layout)
                .setPositiveButton("Save", (dialog, which) -> {
                    String name = inpName.getText().toString().trim();
                    // Both values are trimmed, so " HUB1 " is stored as "HUB1", and an ID made
                    // only of spaces ends up empty.
                    String id = inpId.getText().toString().trim();
                    // A blank ID shows a toast and saves nothing, but the dialog still closes
                    // because the positive button dismisses it.
                    if (id.isEmpty()) {
                        Toast.makeText(this, "Enter the Hub ID", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A hub without a name is listed under its ID.
                    hubPrefs.edit().putString(id, name.isEmpty() ? id : name).apply();
                    // Saving an ID that is already stored replaces its name, so the list still
                    // shows one card for that hub.
                    showHubs();
                }).setNegativeButton("Cancel", null).show();
    }
}
