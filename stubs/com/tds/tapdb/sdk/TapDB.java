/*
 * Small replacement for the TapDB analytics client, not the real SDK: no analytics server can be
 * had here, so it writes each call to the log.
 */
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

public final class TapDB {
    private static final String TAG = "TapDB";

    private TapDB() {
    }

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        Log.i(TAG, "init clientId=" + clientId + ", channel=" + channel + ", gameVersion=" + gameVersion);
    }

    public static void setUser(String user) {
        Log.i(TAG, "setUser " + user);
    }

    public static void setName(String name) {
        Log.i(TAG, "setName " + name);
    }

    public static void setServer(String server) {
        Log.i(TAG, "setServer " + server);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "setLevel " + level);
    }
}
