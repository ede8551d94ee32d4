/* Part of the stand-in for H365's SDK (see H365SDK), not the real SDK: events go to the log only. */
package games.h365.sdk;

import android.util.Log;

public class DataAnalystManager {
    private static final String TAG = "H365Analytics";

    public void completedRegistrationEvent() {
        Log.i(TAG, "completedRegistration");
    }

    public void loginEvent() {
        Log.i(TAG, "login");
    }

    public void levelAchievedEvent(int level, int score) {
        Log.i(TAG, "levelAchieved level=" + level + ", score=" + score);
    }
}
