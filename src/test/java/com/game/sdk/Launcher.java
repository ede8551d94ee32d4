/*
 * Runs as a single Robolectric test, so the app can be started and fed messages by hand without a
 * device. Without the messages property it stops after reporting the loaded URL.
 */
package com.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obririo.lin.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part under Robolectric. Builds SplashActivity, follows the intent it
 * starts, and prints the URL the WebView loaded. With -Dmessages=FILE (one callFromWeb JSON message
 * a line) it hands each line to webFace.callFromWeb and prints each JavaScript the app evaluated,
 * each toast and each activity it started. Run: mvn test -Dtest=Launcher -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("started: " + next.getComponent().getClassName());
        // The started class is loaded by name and must extend MainActivity, because the webView
        // and webFace fields used below are declared there. Any other class fails with
        // ClassCastException.
        Class<? extends MainActivity> type =
                Class.forName(next.getComponent().getClassName()).asSubclass(MainActivity.class);
        // The splash's intent is passed on, so the game activity starts with the same extras and
        // data the splash gave it.
        MainActivity game = Robolectric.buildActivity(type, next).create().start().resume().get();
        System.out.println("loaded: " + shadowOf(game.webView).getLastLoadedUrl());

        String file = System.getProperty("messages");
        if (file == null || file.isEmpty()) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // These counts are taken before the call, so only the log lines and toasts this
            // message produced are printed. Both lists keep growing for the whole run.
            int logs = ShadowLog.getLogsForTag("JSBridge").size();
            int toasts = ShadowToast.shownToastCount();
            game.webFace.callFromWeb(line);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("JSBridge");
            for (ShadowLog.LogItem item : items.subList(logs, items.size())) {
                // Prints each new bridge log line from its "window." part onward, dropping
                // whatever precedes the script.
                System.out.println("js: " + item.msg.substring(item.msg.indexOf("window.")));
            }
            // Only the newest toast is printed, so two toasts from one message show as one.
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Drains every started intent, so none carries over into the next message's output.
            for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started.getAction() + " " + started.getDataString());
            }
        }
    }
}
