/*
 * Hosts a full-screen WebView game page that is loaded from a list of CDN base URLs, along with a
 * native video overlay and TapDB analytics. onCreate sets up the immersive window, the WebView and
 * its JavaScript bridge, builds the page query string, reads the CDN list from manifest meta-data
 * and initializes TapDB. The first onResume then loads the first CDN. A 10-second timeout and
 * main-frame load errors both move to the next CDN, wrapping around the list. Page scripts call
 * one JSON entry point, callFromWeb, and replies come back asynchronously through
 * window.onNative_* functions, matched by callbackId.
 */
package com.obririo.lin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.czt.util.WalleChannelReader;
import com.tds.tapdb.sdk.TapDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import wh.bing.lin.R;

public class MainActivity extends AppCompatActivity {
    private static final String TAPDB_CHANNEL_ASSET_PATH = "v2PackTool/channel.txt";
    /**
     * Set to this in onCreate; the bridge reaches the activity's methods through it, so it is null
     * until onCreate runs.
     */
    public MainActivity instance;
    private VideoView mVideoView;
    private ImageButton mBtnClose;
    private ImageView mImageView;
    public WebView webView;
    public WebAppInterface webFace;

    public String parameter;
    /**
     * Milliseconds a main-page load may stay below 100% progress before the next CDN is tried.
     */
    private static final int WEBVIEW_TIMEOUT = 10000; // 10 秒
    /**
     * Set right after each loadUrl in LoadNextCDN; onReceivedError measures its 60-second retry
     * window from this value.
     */
    private long startTime; // 当前页面加载开始时间
    /**
     * Created with the activity on the main thread, so the timeout runnables posted here, and the
     * LoadNextCDN calls they make, run on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable timeoutRunnable;
    /**
     * Callback id of the video request in progress. It is emptied once its single result is sent
     * and overwritten by each new playMP4 call, so an earlier request's result is then dropped.
     */
    private String currentVideoCallbackId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // requestWindowFeature has to run before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // layoutInDisplayCutoutMode exists only from Android P (API 28); SHORT_EDGES lets content
        // extend into the cutout area, and setAttributes applies the changed parameters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }
        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // The same immersive flags are reapplied in onResume and onWindowFocusChanged because the
        // system can clear them, for instance when another window such as the exit dialog takes
        // focus.
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webview);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Stays transparent until a page finishes, when onPageFinished switches it to black and
        // hides the placeholder image.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Creates webFace, which the close button and the video callbacks use to reply to the
        // page.
        initWebView();

        mVideoView = findViewById(R.id.videoView);
        mBtnClose = findViewById(R.id.btnClose);
        mImageView = findViewById(R.id.imageView);

        // The video, close button and image overlay start hidden and are shown and hidden together
        // everywhere in this class.
        mVideoView.setVisibility(View.INVISIBLE);
        mBtnClose.setVisibility(View.INVISIBLE);
        mImageView.setVisibility(View.INVISIBLE);

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rewinds and suspends the player so that its video resources are released; the
                // page then gets a success result with data "close".
                mVideoView.pause();
                mVideoView.seekTo(0);
                mVideoView.suspend();
                mVideoView.setVisibility(View.INVISIBLE);
                mBtnClose.setVisibility(View.INVISIBLE);
                mImageView.setVisibility(View.INVISIBLE);
                sendPlayMP4Callback(true, "close");
            }
        });

        // Seconds since the epoch, used as the v query value so the page URL differs on each
        // launch, e.g. index.html?channel=<channel>&app_version=<code>&v=<seconds>; LoadNextCDN
        // prefixes it with a CDN base.
        long t = System.currentTimeMillis() / 1000L;
        parameter = "index.html?channel=" + getBundleData("channel") + "&app_version=" + getBundleInt("app_version") + "&v=" + t;

        // Must run before the first onResume, because LoadNextCDN indexes into CDN.
        initCDNConfig();

        tapDBInit();
    }

    public String getChannel() {
        return getBundleData("channel");
    }

    /**
     * Reads the TapDB id and version from manifest meta-data and the channel through
     * getTapDBChannel's fallback chain, then initializes TapDB with this activity.
     */
    public void tapDBInit() {
        String tapdbId = getBundleData("tapDB_id");
        String tapdbVersion = getBundleData("tapDB_version");
        String tapdbChannel = getTapDBChannel();

        Log.d("tapDB：", "tapDBInit id：" + tapdbId + "   version:" + tapdbVersion + "   Channel:" + tapdbChannel);

        TapDB.init(instance, tapdbId, tapdbChannel, tapdbVersion);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the activity directly: only the positive button calls finish, and the
        // negative button just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getUrl is null until the first loadUrl, so only the first resume starts loading; later
        // resumes keep the current page.
        if (webView != null) {
            String curUrl = webView.getUrl();
            if (curUrl == null) {
                LoadNextCDN();
            }
        }

        View decorView = getWindow().getDecorView();
        int uiOptions =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when focus returns, for example after the exit dialog closes; the action bar
        // is hidden too in case the theme provides one.
        if (hasFocus) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            View decorView = getWindow().getDecorView();

            int uiOptions =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        // Cached resources are used even when expired; the per-launch v value keeps the index page
        // URL from matching a cache entry made under an older URL.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDatabaseEnabled(true);
        String userAgent = ws.getUserAgentString();

        // 在 User-Agent 后面追加一段特定的字符串
        String customUserAgent = userAgent + " Fantasy";

        // 设置自定义的 User-Agent
        ws.setUserAgentString(customUserAgent);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setAllowUniversalAccessFromFileURLs(true);

        webFace = new WebAppInterface(this, this.webView);
        WebView.setWebContentsDebuggingEnabled(true);
        // Page scripts reach webFace as window.AndroidBridge and can call only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(webFace, "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.d("WebView", "开始加载新页面时间: " + (System.currentTimeMillis() - startTime));
                Log.d("WebView", "开始加载新页面: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the CDN timeout once a page finishes, so a page that has loaded is not
                // replaced by the next CDN.
                cancelTimeoutTimer(); // 页面加载完成时取消定时器

                // Runs on every finished load; once hidden here, the placeholder is never shown
                // again.
                ImageView imageView = findViewById(R.id.placeholder);
                imageView.setVisibility(View.GONE);
                webView.setBackgroundColor(Color.BLACK);
                Log.d("WebView", "页面加载完成时间: " + (System.currentTimeMillis() - startTime));
                Log.d("WebView", "页面加载完成: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // With a null request, the error is treated as a main-frame error whose URL is
                // logged as the text "null".
                String url = "null";
                boolean isMainFrame = true; // 默认为主框架

                if (req != null && req.getUrl() != null) {
                    url = req.getUrl().toString();
                }
                if (req != null && !req.isForMainFrame()) {
                    isMainFrame = false; // 这不是主框架
                }

                Log.d("WebView", "页面加载错误时间: " + (System.currentTimeMillis() - startTime));
                Log.d("WebView", "页面加载错误: " + url + " errorcode:   " + rerr.getErrorCode() + " mainFrame: " + isMainFrame);

                if (!isMainFrame) {
                    // 子资源加载失败不切换 CDN
                    Log.d("WebView", "子资源加载错误，不切换CDN: " + url);
                    return;
                }

                // 错误码 -1 和 -10 忽略
                if (rerr.getErrorCode() != WebViewClient.ERROR_UNKNOWN && rerr.getErrorCode() != WebViewClient.ERROR_UNSUPPORTED_SCHEME) // 只有主框架错误才尝试切换CDN
                    if (System.currentTimeMillis() - startTime <= 60000) // 只有加载开始后一分钟内的错误才重试
                        LoadNextCDN();

            }
        });
    }

    public class WebAppInterface {
        private final Context ctx;
        private final WebView view;

        WebAppInterface(Context c, WebView v) {
            ctx = c;
            view = v;
        }

        // 统一入口：按 funName 分发网页调用，带 callbackId 时回调 JS
        @JavascriptInterface
        public void callFromWeb(String json) {
            try {
                // Expects input such as {"funName":"cdnRequest","callbackId":"7"}. A missing
                // funName throws JSONException, which is logged below, and nothing is sent back.
                JSONObject msg = new JSONObject(json);

                String funName = msg.getString("funName").trim();
                // data and callbackId fall back to "" when absent, so the callback steps skip
                // replying.
                String data = msg.optString("data", "");

                String callbackId = msg.optString("callbackId", "");

                switch (funName) {
                    case "init":
                        // The reply goes to window.onNative_init through notifyInitResult, not
                        // through the callbackId.
                        instance.initSDK();
                        break;

                    case "cdnRequest":
                        // Replies with the manifest CDN list joined by semicolons, not with
                        // entries set by saveCDN.
                        sendCallback(callbackId, true, instance.cdnRequest());
                        break;

                    case "saveCDN":
                        // No callback is sent here even when a callbackId is given; login, logout
                        // and pay below likewise send nothing back.
                        instance.saveCDN(data);
                        break;

                    case "playMP4":
                        // Posted because playMP4 changes views; its result arrives later through
                        // sendPlayMP4Callback with this callbackId.
                        runOnUiThread(() -> instance.playMP4(data, callbackId));
                        break;

                    case "login":
                        instance.login();
                        break;

                    case "logout":
                        instance.logout();
                        break;

                    case "pay":
                        instance.pay(data);
                        break;

                    case "commitRoleData":
                        instance.commitRoleData(data);
                        // The reply is sent right after the handler returns, with success true and
                        // empty data.
                        sendCallback(callbackId, true, "");
                        break;

                    case "tapdbEvent":
                        Log.d("TAG", "TapDB事件上报: " + data);
                        instance.TapdbEvent(data);
                        sendCallback(callbackId, true, "");
                        break;

                    case "consoleLog":
                        runOnUiThread(() -> Log.d("TAG", data));
                        break;

                    case "force_update_link": {
                        // force_update_link and openUrl pass the URL to any app handling
                        // ACTION_VIEW; if no app does, the ActivityNotFoundException is caught
                        // below and no callback is sent.
                        Uri uri = Uri.parse(data);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;
                    }

                    case "openUrl": {
                        // 调起浏览器（系统处理）
                        Log.d("TAG", "openURL: " + data);

                        Uri uri = Uri.parse(data);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;
                    }

                    case "showToast":
                        Toast.makeText(ctx, data, Toast.LENGTH_SHORT).show();
                        break;


                    default:
                        Log.d("TAG", "未定义的callFromWeb: " + funName);
                        // Only unknown names report failure, and only when a callbackId was
                        // supplied.
                        sendCallback(callbackId, false, "undefined method: " + funName);
                        break;
                }
            } catch (JSONException e) {
                Log.e("callFromWeb", "parse failed: " + json, e);
            } catch (ActivityNotFoundException e) {
                Log.e("callFromWeb", "no app opens: " + json, e);
            }
        }

        // showToast：不走 callback，网页不等待
        @JavascriptInterface
        public void showToast(String content) {
            Log.d("TAG", "showToast: " + content);
            Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void force_update_link(String url) {
            Log.d("JS2JAVA", "force_update_link: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("JS2JAVA", "no app opens: " + url, e);
            }
        }

        // Native -> JS ：触发 window.onNative_xxx
        public void callJs(String name, String data) {
            try {
                String js = String.format("window.onNative_%s(%s)", name, JSONObject.quote(data == null ? "" : data));
                // Posted because evaluateJavascript must run on the UI thread, while callJs is
                // reached from the bridge thread.
                runOnUiThread(() -> {
                    view.evaluateJavascript(js, null);
                    Log.d("JSBridge", "调用 JS: " + js);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Native callback -> JS : onNative_callback
        public void sendCallback(String callbackId, boolean success, String data) {
            // Does nothing when callbackId is null or empty, so calls made without an id get no
            // reply.
            if (callbackId == null || callbackId.length() == 0) return;
            try {
                JSONObject cb = new JSONObject();
                cb.put("callbackId", callbackId);
                cb.put("success", success);
                cb.put("data", data == null ? "" : data);
                // The page receives the JSON as a string, e.g.
                // window.onNative_callback("{\"callbackId\":\"7\",\"success\":true,\"data\":\"\"}"),
                // and has to parse it itself.
                callJs("callback", cb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Blanks and stops the page before detaching the clients, then destroys it. Nulling
        // webView makes a still-pending timeout runnable skip LoadNextCDN.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.removeJavascriptInterface("Android");
            webView.removeJavascriptInterface("AndroidBridge");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Reports success to the page at once with data "1" through window.onNative_init.
     */
    public void initSDK() {
        notifyInitResult(true, "1");
    }

    public void login() {
        Log.d("login", "MainActivity.login");
    }

    public void switchAccount() {

    }

    public void logout() {
        switchAccount();
    }

    public void pay(String productName) {

    }

    public void commit(String uid) {

    }

    public void commitRoleData(String StrJsonData) {
        savePlayerInfo(StrJsonData);
    }

    public void savePlayerInfo(String data) {

    }



    /**
     * Base URLs that LoadNextCDN tries in order; the array is {""} when no configured entry
     * contains "http".
     */
    private String[] CDN;
    /**
     * Starts at -1 so the first LoadNextCDN increments it to 0; after saveCDN it may exceed a
     * shorter list and is then wrapped to 0.
     */
    public int CDNIndex = -1;

    /**
     * Merges the meta-data keys CDN1 to CDN4 into one list.
     */
    private void initCDNConfig() {
        String strCDN = buildCDNString(
                getBundleData("CDN1"),
                getBundleData("CDN2"),
                getBundleData("CDN3"),
                getBundleData("CDN4")
        );
        Log.d("TAG", "安装包CDN = " + strCDN);

        if (!strCDN.contains("http")) {
            Log.d("TAG", "未找到可用CDN配置");
            CDN = new String[]{""};
        } else {
            CDN = strCDN.split(";");
            Log.d("TAG", "最终使用CDN = " + strCDN);
        }
    }

    private String buildCDNString(String... values) {
        StringBuilder builder = new StringBuilder();
        if (values == null) {
            return "";
        }
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value == null) {
                continue;
            }
            String[] parts = value.split(";");
            for (String part : parts) {
                String cleanPart = part == null ? "" : part.trim();
                if (cleanPart.contains("http")) {
                    Log.d("TAG", "CDN" + (i + 1) + " = " + cleanPart);
                    builder.append(cleanPart).append(";");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Changes only the in-memory list, and only if at least one entry qualifies. CDNIndex is kept,
     * so the next switch continues from that position in the new list.
     */
    private void saveCDN(String... cdn) {
        String strCDN = buildCDNString(cdn);
        Log.d("TAG", "收到前端CDN配置，仅更新本次运行内存，不写入本地缓存 = " + strCDN);
        if (strCDN.contains("http")) {
            CDN = strCDN.split(";");
        }
    }

    /**
     * Reads the meta-data again on every call, so it reflects only the manifest.
     */
    private String GetCDN() {
        return buildCDNString(
                getBundleData("CDN1"),
                getBundleData("CDN2"),
                getBundleData("CDN3"),
                getBundleData("CDN4")
        );
    }

    public String cdnRequest() {
        return GetCDN();
    }

    private void playMP4(String url, String callbackId) {
        // Stored before the path check so that a rejected path also reports to the page.
        currentVideoCallbackId = callbackId == null ? "" : callbackId;
        // url is a bare name: the video is cached as <filesDir>/<url>.mp4 and copied on first use
        // from the asset mp4/<url>.mp4.
        File mp4File = new File(getFilesDir(), url + ".mp4");
        // Example: url "../x" resolves outside filesDir and is rejected before any view is shown.
        if (!isInsideDir(getFilesDir(), mp4File)) {
            Log.e("mp4", "播放文件路径无效: " + url);
            sendPlayMP4Callback(false, "invalid path: " + url);
            return;
        }
        mVideoView.setVisibility(View.VISIBLE);
        mBtnClose.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.VISIBLE);
        // An existing file is reused, so the asset is copied only once per name.
        if (!mp4File.exists()) {
            try (InputStream is = getAssets().open("mp4/" + url + ".mp4");
                 FileOutputStream fos = new FileOutputStream(mp4File)) {

                byte[] buffer = new byte[8 * 1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            } catch (IOException e) {
                Log.e("mp4", "播放文件复制失败: " + url, e);
                // Deletes the partial copy so the next call copies again instead of playing a
                // truncated file.
                mp4File.delete();
                mVideoView.setVisibility(View.INVISIBLE);
                mBtnClose.setVisibility(View.INVISIBLE);
                mImageView.setVisibility(View.INVISIBLE);
                sendPlayMP4Callback(false, "copy failed: " + e.getMessage());
                return;
            }
        }
        // Listeners are registered before setVideoPath and start. Each one hides the overlay and
        // sends one result.
        mVideoView.setOnCompletionListener(mp -> {
            Log.d("mp4", "播放完毕");
            mVideoView.setVisibility(View.INVISIBLE);
            mBtnClose.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
            sendPlayMP4Callback(true, "complete");
        });
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            Log.e("mp4", "播放失败 what=" + what + ", extra=" + extra);
            mVideoView.setVisibility(View.INVISIBLE);
            mBtnClose.setVisibility(View.INVISIBLE);
            mImageView.setVisibility(View.INVISIBLE);
            sendPlayMP4Callback(false, "play error:" + what + "," + extra);
            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog.
            return true;
        });
        mVideoView.setVideoPath(mp4File.getAbsolutePath());
        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);
        mVideoView.start();
    }

    private boolean isInsideDir(File baseDir, File file) {
        try {
            // The trailing separator keeps a sibling such as files2 from matching files. Canonical
            // paths resolve ".." and symbolic links, and a path that cannot be resolved counts as
            // outside.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void sendPlayMP4Callback(boolean success, String data) {
        // Sends at most one result per request because the id is cleared before sending; e.g.
        // pressing close after a playback error reports nothing.
        if (currentVideoCallbackId == null || currentVideoCallbackId.length() == 0) return;
        String cb = currentVideoCallbackId;
        currentVideoCallbackId = "";
        if (webFace != null) {
            webFace.sendCallback(cb, success, data == null ? "" : data);
        }
    }

    /**
     * Example with three entries: successive calls move CDNIndex -1→0→1→2→0. If the chosen entry
     * is empty, the loop takes the next non-empty one, searching only toward the end of the list.
     * With {""} the URL is parameter alone.
     */
    private void LoadNextCDN() {
        CDNIndex++;
        if (CDNIndex >= CDN.length) {
            CDNIndex = 0;
        }

        // 若当前配置为空，向后查找下一个非空的 CDN；找不到时保留当前下标
        for (int i = CDNIndex; i < CDN.length; i++) {
            if (!CDN[i].isEmpty()) {
                CDNIndex = i;
                break;
            }
        }

        // The entry is concatenated directly with parameter, so it must already end with any
        // needed path separator.
        String strurl = CDN[CDNIndex] + parameter;

        Log.d("TAG", "loadUrl = " + strurl);
        // The timer is armed before loadUrl, so a stalled load always gets another attempt.
        startTimeoutTimer();

        webView.loadUrl(strurl);
        // Set after loadUrl returns, so the 60-second window in onReceivedError counts from here.
        startTime = System.currentTimeMillis(); // 记录当前页面加载开始时间
    }


    private void startTimeoutTimer() {
        // Cancelling first keeps at most one timeout pending, so a retry from onReceivedError does
        // not leave the old timer to switch CDN a second time.
        cancelTimeoutTimer();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Progress below 100 after 10 s moves to the next CDN, which arms a new timer, so
                // a failing list is cycled every 10 s until a page finishes.
                if (webView != null && webView.getProgress() < 100) {
                    LoadNextCDN();
                }
            }
        };
        handler.postDelayed(timeoutRunnable, WEBVIEW_TIMEOUT);
    }

    private void cancelTimeoutTimer() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }


    public void notifyInitResult(boolean bInit, String strUID) {
        // 通知 JS：window.onNative_init 或 window.onNative_initFail
        if (webFace != null)
            webFace.callJs(bInit ? "init" : "initFail", strUID == null ? "" : strUID);

    }

    /**
     * Any exception, such as a missing meta-data bundle, yields ""; an absent key yields null from
     * Bundle.getString.
     */
    public String getBundleData(String key) {
        String retString = "";
        try {
            retString = getPackageManager().
                    getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA).
                    metaData.
                    getString(key);
        } catch (Exception e) {
        }
        return retString;
    }

    /**
     * Returns 0 when the lookup fails or the key is absent.
     */
    public int getBundleInt(String key) {
        int data = 0;
        try {
            data = getPackageManager().
                    getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA).
                    metaData.
                    getInt(key);
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Priority order: the Walle channel embedded in the APK, then the asset channel file, then the
     * manifest channel value.
     */
    private String getTapDBChannel() {
        String walleChannel = WalleChannelReader.getChannel(this);
        if (walleChannel != null && !walleChannel.isEmpty()) {
            Log.d("tapDB：", "TapDB读取Walle分包渠道成功：" + walleChannel);
            return walleChannel;
        }

        // Strips a UTF-8 byte order mark (U+FEFF) and surrounding whitespace, because the text is
        // used as the channel name exactly as read.
        String assetChannel = readAssetText(TAPDB_CHANNEL_ASSET_PATH)
                .replace("\uFEFF", "")
                .trim();
        if (assetChannel.isEmpty()) {
            assetChannel = getBundleData("channel");
            Log.d("tapDB：", "TapDB未读取到Walle渠道，渠道文件为空，回退manifest channel：" + assetChannel);
        } else {
            Log.d("tapDB：", "TapDB未读取到Walle渠道，渠道文件读取成功：" + assetChannel);
        }
        return assetChannel;
    }

    /**
     * Returns the whole asset decoded as UTF-8, or "" when the asset is missing or unreadable,
     * which sends getTapDBChannel to its manifest fallback.
     */
    private String readAssetText(String path) {
        try (InputStream inputStream = getAssets().open(path);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return new String(outputStream.toByteArray(), "UTF-8");
        } catch (IOException e) {
            Log.d("tapDB：", "读取TapDB渠道文件失败：" + path + "，" + e.getMessage());
            return "";
        }
    }

    /**
     * dataType 1 sets user, name, server and level; dataType 2 updates only the level; anything
     * else, including a missing dataType (0), is ignored. Example: {"dataType":2,"role_level":15}
     * calls TapDB.setLevel(15).
     */
    public void TapdbEvent(String info) {
        try {
            JSONObject object = new JSONObject(info);
            int dataType = object.optInt("dataType", 0);
            Log.d("TAG", "TapDB事件解析: dataType=" + dataType + ", info=" + info);
            if (dataType == 1) {
                String serverId = object.optString("server_id", "");
                String userId = object.optString("role_id", "");
                String name = object.optString("role_name", "");
                int level = object.optInt("role_level", 0);
                Log.d("TAG", "TapDB进入游戏: serverId=" + serverId + ", userId=" + userId + ", name=" + name + ", level=" + level);
                // role_id serves as the TapDB user id, and missing fields are sent as "" or 0.
                TapDB.setUser(userId);
                TapDB.setName(name);
                TapDB.setServer(serverId);
                TapDB.setLevel(level);
            } else if (dataType == 2) {
                int level = object.optInt("role_level", 0);
                Log.d("TAG", "TapDB升级: level=" + level);
                TapDB.setLevel(level);
            } else {
                Log.d("TAG", "TapDB忽略事件: dataType=" + dataType);
            }
        } catch (JSONException e) {
            Log.e("TAG", "TapDB事件解析失败: " + info, e);
        }
    }
}
