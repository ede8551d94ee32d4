/*
 * Bridges a web-based game to the SDK. onCreate builds the SDK object and initSDK reports whether
 * that worked; login, logout/switchAccount and pay refuse to run until initSDK has set sdkInited.
 * Login has two steps: the SDK login yields a token, validateLoginToken checks it over HTTP and
 * fills userId and userAccount, and callbackLogin sends them to the page as one '#'-joined string.
 * Payment needs the stored loginToken, turns the page's JSON order into USD-priced PaymentData,
 * and opens the returned transaction URL. Results go back to the page through webFace.callJs
 * events, or as toasts for payment.
 */
package com.game.sdk;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obririo.lin.MainActivity;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdkActivity extends MainActivity {

    private static final String TAG = "H365GameSdk";
    private static final String DEFAULT_MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String DEFAULT_SERVICE_ID = "YOUR_SERVICE_ID";
    private static final String DEFAULT_ENVIRONMENT = "production";

    /**
     * Null when construction in onCreate threw; initSDK then reports a failed init.
     */
    private H365SDK h365SDK = null;
    /**
     * Set only by initSDK on the UI thread; ensureSdkInited checks it, so calls made before
     * initSDK are rejected even if h365SDK already exists.
     */
    private boolean sdkInited = false;

    /**
     * Token from the SDK login callback; pay aborts while it is empty, and handleLogout clears it
     * along with userId and userAccount.
     */
    private String loginToken = "";
    private String userId = "";
    private String userAccount = "";
    private String lastRoleData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before the base class's onCreate runs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        Log.i(TAG, "H365 Activity 创建，已强制竖屏");
        try {
            // The exception is caught rather than propagated, so the activity still starts and the
            // failure surfaces later as a false init result.
            h365SDK = new H365SDK(this, DEFAULT_MERCHANT_ID, DEFAULT_SERVICE_ID, DEFAULT_ENVIRONMENT);
            Log.i(TAG, "H365 SDK 对象创建完成");
        } catch (Exception error) {
            h365SDK = null;
            Log.e(TAG, "H365 SDK 对象创建失败", error);
        }
    }

    @Override
    public void initSDK() {
        runOnUiThread(() -> {
            // Init succeeds exactly when the object was created; the second argument is "1" on
            // success, otherwise an error text.
            sdkInited = h365SDK != null;
            Log.i(TAG, "H365 SDK 初始化结果=" + sdkInited);
            notifyInitResult(sdkInited, sdkInited ? "1" : "H365SDK create failed");
        });
    }

    @Override
    public void login() {
        Log.i(TAG, "发起登录");
        // The guard runs on the calling thread before anything is posted, so an uninitialised SDK
        // reports loginFail straight away.
        if (!ensureSdkInited("login")) {
            return;
        }

        runOnUiThread(() -> {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.i(TAG, "开始调用 H365 SDK 登录");
                h365SDK.login(new LoginCallback() {
                    @Override
                    public void onSuccess(String token, boolean isNewUser) {
                        // A null token becomes "", which validateLoginToken then rejects with
                        // loginFail.
                        loginToken = safeString(token);
                        Log.i(TAG, "H365 SDK 登录成功，开始验证 token，isNewUser=" + isNewUser);
                        validateLoginToken(loginToken);
                    }

                    @Override
                    public void onFailure(String message) {
                        String errorMessage = safeString(message);
                        Log.w(TAG, "H365 SDK 登录失败: " + errorMessage);
                        webFace.callJs("loginFail", errorMessage);
                    }
                });
            } catch (Exception error) {
                Log.e(TAG, "H365 SDK 登录异常", error);
                webFace.callJs("loginFail", safeString(error.getMessage()));
            }
        });
    }

    @Override
    public void logout() {
        // Logout and account switching share one path: both sign out through the SDK and clear
        // local login state on success.
        switchAccount();
    }

    @Override
    public void switchAccount() {
        // Passes "logout" so the guard reports logoutFail instead of a toast.
        if (!ensureSdkInited("logout")) {
            return;
        }

        runOnUiThread(() -> {
            try {
                Log.i(TAG, "开始调用 H365 SDK 登出");
                h365SDK.logout(new LogoutCallback() {
                    @Override
                    public void onSuccess() {
                        handleLogout();
                    }

                    @Override
                    public void onFailure(String message) {
                        String errorMessage = safeString(message);
                        Log.w(TAG, "H365 SDK 登出失败: " +errorMessage);
                        webFace.callJs("logoutFail", errorMessage);
                    }
                });
            } catch (Exception error) {
                Log.e(TAG, "H365 SDK 登出异常", error);
                webFace.callJs("logoutFail", safeString(error.getMessage()));
            }
        });
    }

    @Override
    public void pay(String payParamsJson) {
        if (!ensureSdkInited("pay")) {
            return;
        }

        runOnUiThread(() -> {
            try {
                // Payment needs a prior successful login; here only a toast is shown and no page
                // event is sent.
                if (isEmpty(loginToken)) {
                    Log.w(TAG, "支付时登录 token 为空，终止 H365 支付");
                    showToast("pay token empty");
                    return;
                }

                // Malformed JSON throws JSONException, which is caught below with its own message.
                JSONObject payParams = new JSONObject(payParamsJson);
                String orderNo = optString(payParams, "orderno", "");
                String propId = optString(payParams, "prop_id", "");
                String propName = optString(payParams, "prop_name", "");
                String priceText = optString(payParams, "money", "");
                // Quantity defaults to "1" when absent, and the description falls back to the
                // product name.
                String quantityText = optString(payParams, "prop_quantity", "1");
                String description = optString(payParams, "prop_desc", propName);
                String attach = optString(payParams, "attach", "");
                // notify_url is read only when notify_uri is absent.
                String notifyUrl = optString(payParams, "notify_uri", optString(payParams, "notify_url", ""));
                // These locals shadow the userId field and are used only for logging.
                String userId = optString(payParams, "userId", "");
                String serverId = optString(payParams, "serverId", "");
                String roleName = optString(payParams, "name", "");
                String roleLevel = optString(payParams, "level", "");


                Log.i(TAG, "TS 支付字段:" +payParamsJson);
                // Only logs absent keys; the check below decides whether payment goes ahead.
                warnMissingPayFields(payParams);
                if (isEmpty(orderNo) || isEmpty(propId) || isEmpty(propName) || isEmpty(priceText) || isEmpty(notifyUrl)) {
                    Log.e(TAG, "支付必要参数缺失，终止 H365 SDK 支付。orderno=" + orderNo
                            + ", prop_id=" + propId
                            + ", prop_name=" + propName
                            + ", money=" + priceText
                            + ", notifyUrl=" + notifyUrl);
                    showToast("pay params invalid");
                    return;
                }

                // An unparsable price becomes 0.0 instead of aborting, and an invalid or
                // non-positive quantity becomes 1.
                double usdPrice = parsePriceToUsd(priceText);
                int quantity = parseQuantity(quantityText);
                PaymentItem paymentItem = new PaymentItem(propId, propName, usdPrice, quantity, "", description);
                PaymentData paymentData = new PaymentData(orderNo, notifyUrl, attach, paymentItem, "USD");

                Log.i(TAG, "开始调用 H365 SDK 支付, order=" + orderNo
                        + ", propId=" + propId
                        + ", propName=" + propName
                        + ", price=" + priceText
                        + ", usdPrice=" + usdPrice
                        + ", quantity=" + quantity
                        + ", userId=" + userId
                        + ", serverId=" + serverId
                        + ", roleName=" + roleName
                        + ", roleLevel=" + roleLevel
                        + ", notifyUrl=" + notifyUrl);

                // The SDK answers asynchronously; handlePayResult opens the payment page only when
                // the response carries the needed fields.
                h365SDK.pay(paymentData, loginToken, new HttpCallback() {
                    @Override
                    public void onCallback(HttpResult httpResult) {
                        handlePayResult(httpResult);
                    }
                });
            } catch (JSONException error) {
                Log.e(TAG, "支付参数解析失败: " + payParamsJson, error);
                showToast("pay params invalid");
            } catch (Exception error) {
                Log.e(TAG, "支付异常", error);
                showToast("pay failed");
            }
        });
    }

    @Override
    public void savePlayerInfo(String itemsJson) {
        // Stored before parsing, so a non-JSON payload is still kept and logged.
        lastRoleData = safeString(itemsJson);
        Log.i(TAG, "H365 角色数据提交: " + lastRoleData);

        try {
            JSONObject roleData = new JSONObject(lastRoleData);
            // dataType selects the event: 0 registration, 1 login, 2 level-up; -1 when the key is
            // absent, and any other value sends nothing.
            int dataType = roleData.optInt("dataType", -1);
            // parseQuantity turns an unparsable or non-positive level into 1, so the default "0"
            // reports level 1.
            int level = parseQuantity(optString(roleData, "role_level", "0"));

            // Parsing happens first, so invalid JSON is logged as such even when analytics is
            // unavailable.
            if (h365SDK == null || h365SDK.getDataAnalystManager() == null) {
                Log.w(TAG, "H365 数据分析组件未就绪，跳过角色事件上报");
                return;
            }

            if (dataType == 0) {
                Log.i(TAG, "H365 上报创角事件");
                h365SDK.getDataAnalystManager().completedRegistrationEvent();
            } else if (dataType == 1) {
                Log.i(TAG, "H365 上报进入游戏事件");
                h365SDK.getDataAnalystManager().loginEvent();
            } else if (dataType == 2) {
                Log.i(TAG, "H365 上报升级事件，level=" + level);
                // The same level is passed as both arguments.
                h365SDK.getDataAnalystManager().levelAchievedEvent(level, level);
            }
        } catch (JSONException error) {
            Log.w(TAG, "角色数据不是 JSON，已仅记录不阻断: " + lastRoleData, error);
        } catch (Exception error) {
            Log.e(TAG, "H365 角色数据上报异常", error);
        }
    }

    private void validateLoginToken(String loginValidateToken) {
        if (isEmpty(loginValidateToken)) {
            Log.w(TAG, "H365 SDK 登录成功但 token 为空");
            webFace.callJs("loginFail", "login token empty");
            return;
        }

        h365SDK.validate(loginValidateToken, new HttpCallback() {
            @Override
            public void onCallback(HttpResult httpResult) {
                // A null result, an exception text, a non-2xx status or an empty body all count as
                // failure.
                if (!isHttpSuccess(httpResult)) {
                    String errorMessage = httpResult == null ? "validate result empty" : safeString(httpResult.exception);
                    Log.w(TAG, "H365 登录验证失败: " +errorMessage);
                    webFace.callJs("loginFail", errorMessage);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(httpResult.data);
                    JSONObject data = getDataObject(json);
                    // Identity falls back step by step: uuid, then userId, then the token itself;
                    // account uses account, then username, then the resolved user id.
                    userId = optString(data, "uuid", optString(data, "userId", loginValidateToken));
                    userAccount = optString(data, "account", optString(data, "username", userId));

                    // A key that is present but holds an empty value skips the defaults above,
                    // hence these second fallbacks.
                    if (isEmpty(userId)) {
                        userId = loginValidateToken;
                    }
                    if (isEmpty(userAccount)) {
                        userAccount = userId;
                    }

                    Log.i(TAG, "H365 登录验证成功，userId=" + userId + ", account=" + userAccount);
                    // The fields are assigned before this call, which reads them instead of taking
                    // parameters.
                    callbackLogin();
                } catch (Exception error) {
                    Log.e(TAG, "H365 登录验证数据解析失败: " + safeString(httpResult.data), error);
                    webFace.callJs("loginFail", "validate data invalid");
                }
            }
        });
    }

    private void callbackLogin() {
        // Repeats the fallbacks, so the page gets a non-empty id and account whenever any
        // credential exists.
        String webUserId = isEmpty(userId) ? loginToken : userId;
        String webAccount = isEmpty(userAccount) ? webUserId : userAccount;
        if (isEmpty(webUserId)) {
            Log.w(TAG, "H365 SDK 登录成功但登录凭证为空");
            webFace.callJs("loginFail", "login credential empty");
            return;
        }

        // The page receives id#account#0, e.g. "u42#alice#0".
        String eventInfo = webUserId + "#" + webAccount + "#0";
        Log.i(TAG, "回调前端登录成功，info=" + eventInfo);
        webFace.callJs("login", eventInfo);
    }

    private void handleLogout() {
        // State is cleared before the page is told, so the next login starts from empty fields.
        loginToken = "";
        userId = "";
        userAccount = "";
        Log.i(TAG, "H365 登出成功");
        webFace.callJs("logout", "1");

        // The reload is posted to the UI thread after the logout event, and it is skipped when
        // webView is null.
        runOnUiThread(() -> {
            if (webView != null) {
                webView.reload();
            }
        });
    }

    private void handlePayResult(HttpResult httpResult) {
        // A null result logs status -1 and empty strings instead of throwing.
        int status = httpResult == null ? -1 : httpResult.statusCode;
        String data = httpResult == null ? "" : safeString(httpResult.data);
        String exception = httpResult == null ? "" : safeString(httpResult.exception);

        Log.i(TAG, "支付状态 statusCode: " + status);
        Log.i(TAG, "支付状态 data: " + data);
        Log.i(TAG, "支付状态 exception: " + exception);

        if (!isHttpSuccess(httpResult)) {
            Log.w(TAG, "H365 支付失败");
            showToast("pay failed");
            return;
        }

        try {
            // isHttpSuccess has ensured data is non-empty; getDataObject unwraps an optional
            // "data" wrapper.
            JSONObject response = new JSONObject(httpResult.data);
            JSONObject responseData = getDataObject(response);
            String transactionUrl = optString(responseData, "transactionUrl", "");
            String paymentId = optString(responseData, "paymentId", "");
            if (isEmpty(transactionUrl) || isEmpty(paymentId)) {
                Log.w(TAG, "H365 支付返回缺少 transactionUrl/paymentId");
                showToast("pay data invalid");
                return;
            }

            Log.i(TAG, "打开 H365 支付页面, paymentId=" + paymentId);
            // Both values must be present before the SDK is asked to open the payment page.
            h365SDK.openPaymentURL(transactionUrl, paymentId);
        } catch (Exception error) {
            Log.e(TAG, "H365 支付返回解析失败", error);
            showToast("pay data invalid");
        }
    }

    private boolean ensureSdkInited(String apiName) {
        if (sdkInited && h365SDK != null) {
            return true;
        }

        Log.w(TAG, apiName + " 在 SDK 初始化完成前被调用，已拦截");
        // login and logout report through page events so the page can react; other callers, such
        // as pay, only get a toast.
        if ("login".equals(apiName)) {
            webFace.callJs("loginFail", "sdk not initialized");
        } else if ("logout".equals(apiName)) {
            webFace.callJs("logoutFail", "sdk not initialized");
        } else {
            showToast("sdk not initialized");
        }
        return false;
    }

    private boolean isHttpSuccess(HttpResult httpResult) {
        return httpResult != null
                && isEmpty(httpResult.exception)
                && httpResult.statusCode >= 200
                && httpResult.statusCode < 300
                && !isEmpty(httpResult.data);
    }

    /**
     * Handles three shapes: "data" as a nested object, "data" as a non-empty JSON string that is
     * parsed (throwing if invalid), or no usable "data", in which case the whole object is
     * returned.
     */
    private JSONObject getDataObject(JSONObject json) throws JSONException {
        Object data = json.opt("data");
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String && ((String) data).length() > 0) {
            return new JSONObject((String) data);
        }
        return json;
    }

    private String optString(JSONObject json, String key, String defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        // A null JSONObject yields the default, and a null from optString is mapped back to it.
        String value = json.optString(key, defaultValue);
        return value == null ? defaultValue : value;
    }

    private boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private void warnMissingPayFields(JSONObject payParams) {
        // Used only for diagnostics: absent keys are joined with commas into one warning, e.g.
        // "sign,level".
        String[] expectedFields = new String[]{
                "orderno", "money", "prop_id", "prop_name", "prop_price", "prop_quantity",
                "prop_desc", "attach", "notify_uri", "sign", "userId", "serverId",
                "name", "level"
        };
        StringBuilder missingFields = new StringBuilder();
        for (String field : expectedFields) {
            if (!payParams.has(field)) {
                if (missingFields.length() > 0) {
                    missingFields.append(",");
                }
                missingFields.append(field);
            }
        }
        if (missingFields.length() > 0) {
            Log.w(TAG, "TS 支付字段缺失: " + missingFields);
        }
    }

    private double parsePriceToUsd(String priceText) {
        try {
            // 人民币按 7.2 换算为美元，四舍五入保留两位小数
            float rmb = Float.parseFloat(priceText);
            // e.g. "6" gives 6 / 7.2 = 0.8333, 83.33 cents rounds to 83 and the result is 0.83;
            // unparsable text returns 0.
            float usd = rmb / 7.2f;
            int cent = Math.round(usd * 100.0f);
            return cent / 100.0D;
        } catch (Exception error) {
            Log.w(TAG, "支付金额解析失败: " + priceText, error);
            return 0D;
        }
    }

    private int parseQuantity(String quantityText) {
        try {
            int quantity = Integer.parseInt(quantityText);
            // Zero, negative and unparsable text all give 1, e.g. "0" gives 1 and "3" gives 3.
            return quantity > 0 ? quantity : 1;
        } catch (Exception error) {
            return 1;
        }
    }

    private String safeString(String value) {
        return value == null ? "" : value;
    }

    private void showToast(String message) {
        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }
}
