/*
 * Gives the base URLs the app calls: the cloud server and its API from "SERVER_URL", and the hub's
 * local address from "HUB_URL", both kept in "SmartHomePrefs". Nothing is cached, so a changed
 * preference applies on the next call. The tests use this to point both URLs at their local
 * server.
 */
package com.example.smarthomesecurity;

import android.content.Context;

/**
 * The cloud's and the hub's addresses, read from "SmartHomePrefs" so that a run can point them at
 * another machine. Without a saved value they keep the addresses the app ships with.
 */
final class ServerSettings {
    private ServerSettings() {
    }

    /** The cloud server: webapp_control.php and the logo live under it. */
    static String server(Context context) {
        return context.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE)
                .getString("SERVER_URL", "https://smarthome.example");
    }

    /** The cloud API that every hub command and read goes through. */
    static String api(Context context) {
        // The path is appended as it stands, so a saved server URL is expected to have no trailing
        // slash.
        return server(context) + "/webapp_control.php";
    }

    /** The hub itself, reached on its own setup Wi-Fi. */
    static String hub(Context context) {
        return context.getSharedPreferences("SmartHomePrefs", Context.MODE_PRIVATE)
                .getString("HUB_URL", "http://192.168.4.1");
    }
}
