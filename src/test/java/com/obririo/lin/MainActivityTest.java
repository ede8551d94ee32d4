package com.obririo.lin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.game.sdk.GameSdkActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import wh.bing.lin.R;

/** The web shell: the game URL, CDN failover, the bridge, TapDB, MP4, exit and release. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first two failover hosts; the third and fourth, 8083 and 8084, appear inline in the
     * tests.
     */
    private static final String CDN1 = "http://127.0.0.1:8081/";
    private static final String CDN2 = "http://127.0.0.1:8082/";
    /**
     * Kept alongside the activity so a test can drive the later lifecycle steps, down to destroy.
     */
    private ActivityController<GameSdkActivity> controller;
    private GameSdkActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GameSdkActivity.class).create().start().resume();
        activity = controller.get();
    }

    private String call(String funName, String data, String callbackId) throws Exception {
        JSONObject msg = new JSONObject().put("funName", funName).put("data", data).put("callbackId", callbackId);
        activity.webFace.callFromWeb(msg.toString());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private String loadedUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Builds a fake request and error by hand and passes them straight to the activity's client.
     * The request reports the URL currently loaded, so the error looks like one for the page now
     * loading. mainFrame chooses whether it counts as a page or a subresource failure.
     */
    private void mainFrameError(int code, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(loadedUrl()); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
        client().onReceivedError(activity.webView, request, error);
    }

    @Test
    public void resumeLoadsFirstCdnWithManifestSettings() {
        // v=\d+ accepts any number, so the test does not depend on the value the activity appends.
        assertTrue(loadedUrl(), loadedUrl().matches(
                "http://127\\.0\\.0\\.1:8081/index\\.html\\?channel=h365&app_version=1&v=\\d+"));
    }

    @Test
    public void mainFrameErrorAndTimeoutLoadNextCdnWrappingRound() {
        // Trace: the page starts on 8081, and a host-lookup error moves it to 8082. A stalled
        // start moves it to 8083. One connect error moves it to 8084, and the next wraps round to
        // 8081.
        mainFrameError(WebViewClient.ERROR_HOST_LOOKUP, true);
        assertTrue(loadedUrl(), loadedUrl().startsWith(CDN2));
        client().onPageStarted(activity.webView, loadedUrl(), null);
        // Ten seconds of looper time after onPageStarted, with no onPageFinished, must count as a
        // failed load and move to the next host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(loadedUrl(), loadedUrl().startsWith("http://127.0.0.1:8083/"));
        mainFrameError(WebViewClient.ERROR_CONNECT, true);
        mainFrameError(WebViewClient.ERROR_CONNECT, true);
        assertTrue(loadedUrl(), loadedUrl().startsWith(CDN1));
    }

    @Test
    public void ignoredErrorsKeepCdnAndFinishedPageHidesPlaceholder() throws Exception {
        // None of these may move off the first CDN: an unknown error, an unsupported-scheme error,
        // a host-lookup error on a subresource, and a host-lookup error once startTime lies 61
        // seconds in the past.
        mainFrameError(WebViewClient.ERROR_UNKNOWN, true);
        mainFrameError(WebViewClient.ERROR_UNSUPPORTED_SCHEME, true);
        mainFrameError(WebViewClient.ERROR_HOST_LOOKUP, false);
        // startTime is declared on MainActivity, so it is looked up there even though the object
        // is a GameSdkActivity.
        Field startTime = MainActivity.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(activity, System.currentTimeMillis() - 61000);
        mainFrameError(WebViewClient.ERROR_HOST_LOOKUP, true);
        assertTrue(loadedUrl(), loadedUrl().startsWith(CDN1));

        // A finished load must leave the placeholder GONE.
        client().onPageFinished(activity.webView, loadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.placeholder).getVisibility());
    }

    @Test
    public void cdnRequestAnswersManifestCdnsAndSaveCdnReplacesFailoverList() throws Exception {
        String js = call("cdnRequest", "", "c1");
        // The reply must list the first and last hosts, 8081 and 8084.
        assertTrue(js, js.contains("\\\"success\\\":true") && js.contains("8081") && js.contains("8084"));

        // saveCDN takes hosts separated by semicolons. After it, a main-frame error must load the
        // second saved host, so the old list is no longer used.
        call("saveCDN", "http://127.0.0.1:9001/;http://127.0.0.1:9002/", "");
        mainFrameError(WebViewClient.ERROR_CONNECT, true);
        assertTrue(loadedUrl(), loadedUrl().startsWith("http://127.0.0.1:9002/index.html?"));
    }

    @Test
    public void tapdbGetsChannelFileAtStartAndRoleEvents() throws Exception {
        // TapDB must already be initialised at launch, before any message, with channel h365_pack
        // and version 1.0.0.
        assertTrue(tapdbLog(), tapdbLog().contains("init clientId=lin-tapdb-client, channel=h365_pack, gameVersion=1.0.0"));
        // dataType 1 must set user, name, server and level, in that order, from the role fields.
        // dataType 2 only sets the level again. endsWith is used because the log also holds the
        // init line.
        String js = call("tapdbEvent", "{\"dataType\":1,\"server_id\":\"s1\",\"role_id\":\"r1\",\"role_name\":\"Ann\",\"role_level\":3}", "t1");
        assertTrue(js, js.contains("\\\"success\\\":true"));
        assertTrue(tapdbLog(), tapdbLog().endsWith("setUser r1|setName Ann|setServer s1|setLevel 3|"));
        call("tapdbEvent", "{\"dataType\":2,\"role_level\":4}", "");
        assertTrue(tapdbLog(), tapdbLog().endsWith("setServer s1|setLevel 3|setLevel 4|"));
    }

    /**
     * Joins every TapDB log line with a trailing |, so assertions can match a run of calls in
     * order.
     */
    private static String tapdbLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapDB")) {
            log.append(item.msg).append('|');
        }
        return log.toString();
    }

    @Test
    public void playMp4PlaysNamedVideoAndReportsCompletion() throws Exception {
        // The video must already sit in the app's files dir under the given name plus .mp4. Four
        // zero bytes are enough, because the shadow VideoView only records the path.
        Files.write(new File(activity.getFilesDir(), "intro.mp4").toPath(), new byte[]{0, 0, 0, 0});
        call("playMP4", "intro", "v1");
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoPath().endsWith("/intro.mp4"));

        // Fires the completion listener by hand. The reply must then carry success and "complete",
        // and the view must be hidden again.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\\\"success\\\":true") && js.contains("complete"));
        assertEquals(View.INVISIBLE, video.getVisibility());
    }

    @Test
    public void playMp4RefusesMissingAssetAndPathOutsideFiles() throws Exception {
        String js = call("playMP4", "missing", "v1");
        // Without the file, "missing" must fail with a copy error. A name containing ".." must be
        // refused as an invalid path, with nothing shown. The backslashes in the expected text are
        // the escaping "../outside" picks up on its way into the reply.
        assertTrue(js, js.contains("\\\"success\\\":false") && js.contains("copy failed: "));
        js = call("playMP4", "../outside", "v2");
        assertTrue(js, js.contains("\\\"success\\\":false") && js.contains("invalid path: ..\\\\\\/outside"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.videoView).getVisibility());
    }

    @Test
    public void closeButtonStopsVideoWithClose() throws Exception {
        Files.write(new File(activity.getFilesDir(), "intro.mp4").toPath(), new byte[]{0, 0, 0, 0});
        call("playMP4", "intro", "v1");
        // The close button must stop playback and report "close" rather than "complete".
        activity.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\\\"success\\\":true") && js.contains("close"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.videoView).getVisibility());
    }

    @Test
    public void linksOpenBrowserToastsShowAndUnknownCallsFail() throws Exception {
        call("openUrl", "http://localhost/news", "");
        assertEquals("http://localhost/news", shadowOf(activity).getNextStartedActivity().getDataString());
        call("force_update_link", "http://localhost/apk", "");
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://localhost/apk", update.getDataString());
        // force_update_link is also a method of the bridge object itself, so it is called here
        // directly without a message.
        activity.webFace.force_update_link("http://localhost/apk2");
        assertEquals("http://localhost/apk2", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, Robolectric's startActivity throws when no activity can handle the intent.
        // The empty and unresolved links below must neither start anything nor let that exception
        // escape, or the test fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("openUrl", "", "");
        call("force_update_link", "http://localhost/none", "");
        activity.webFace.force_update_link("");
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        call("showToast", "hello", "");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // An unknown funName must answer its callback with a failure that names the method.
        String js = call("noSuchThing", "", "u1");
        assertTrue(js, js.contains("\\\"success\\\":false") && js.contains("undefined method: noSuchThing"));
    }

    @Test
    public void backAsksThenConfirmFinishes() {
        // Back must first show a confirmation dialog and leave the activity running; only the
        // positive button finishes it.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyReleasesWebView() {
        // The WebView is kept in a local because the activity's field must be null after destroy.
        WebView webView = activity.webView;
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(null, activity.webView);
    }
}
