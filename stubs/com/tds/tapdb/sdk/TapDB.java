/*
 * Small replacement for the TapDB analytics client, not the real SDK: no analytics server can be
 * had here, so it keeps what it is given and writes each call to the log.
 */
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

public final class TapDB {
    private static final String TAG = "TapDB";
    private static String clientId;
    private static String channel;
    private static String gameVersion;
    private static String user;
    private static String name;
    private static String server;
    private static int level;

    private TapDB() {
    }

    public static void init(Context context, String clientId, String channel, String gameVersion) {
        TapDB.clientId = clientId;
        TapDB.channel = channel;
        TapDB.gameVersion = gameVersion;
        Log.i(TAG, "init clientId=" + clientId + ", channel=" + channel + ", gameVersion=" + gameVersion);
    }

    public static void setUser(String user) {
        TapDB.user = user;
        Log.i(TAG, "setUser " + user);
    }

    public static void setName(String name) {
        TapDB.name = name;
        Log.i(TAG, "setName " + name);
    }

    public static void setServer(String server) {
        TapDB.server = server;
        Log.i(TAG, "setServer " + server);
    }

    public static void setLevel(int level) {
        TapDB.level = level;
        Log.i(TAG, "setLevel " + level);
    }
}
