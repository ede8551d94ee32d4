/*
 * Stand-in for H365's sign-in and payment SDK, not the real SDK: no H365 service can be had here.
 * Each object keeps its players and payments in memory and talks to no server. It issues random
 * tokens, validates only those, creates payments that nothing ever marks paid, and opens the
 * payment page with an ACTION_VIEW intent.
 */
package games.h365.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import games.h365.sdk.payment.PaymentData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class H365SDK {
    private static final String TAG = "H365SDK";
    private final Activity activity;
    private final String environment;
    private final Set<String> tokens = new HashSet<>();
    private final DataAnalystManager dataAnalystManager = new DataAnalystManager();
    private String currentToken;
    private boolean signedInBefore;

    public H365SDK(Activity activity, String merchantId, String serviceId, String environment) {
        this.activity = activity;
        this.environment = environment;
        Log.i(TAG, "stand-in created: merchant=" + merchantId + ", service=" + serviceId + ", env=" + environment);
    }

    public void login(LoginCallback callback) {
        currentToken = UUID.randomUUID().toString().replace("-", "");
        tokens.add(currentToken);
        boolean isNewUser = !signedInBefore;
        signedInBefore = true;
        callback.onSuccess(currentToken, isNewUser);
    }

    public void validate(String token, HttpCallback callback) {
        if (!tokens.contains(token)) {
            callback.onCallback(unauthorized());
            return;
        }
        try {
            JSONObject user = new JSONObject()
                    .put("uuid", "u" + token.substring(0, 12))
                    .put("account", "player_" + token.substring(12, 20));
            callback.onCallback(ok(new JSONObject().put("data", user)));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public void logout(LogoutCallback callback) {
        if (currentToken == null) {
            callback.onFailure("no user is logged in");
            return;
        }
        tokens.remove(currentToken);
        currentToken = null;
        callback.onSuccess();
    }

    public void pay(PaymentData paymentData, String token, HttpCallback callback) {
        if (!tokens.contains(token)) {
            callback.onCallback(unauthorized());
            return;
        }
        String paymentId = UUID.randomUUID().toString();
        double amount = paymentData.item.price * paymentData.item.quantity;
        String url = "https://pay.h365-" + environment + ".invalid/checkout?paymentId=" + paymentId
                + "&orderNo=" + Uri.encode(paymentData.orderNo)
                + "&amount=" + amount
                + "&currency=" + Uri.encode(paymentData.currency);
        try {
            JSONObject payment = new JSONObject().put("paymentId", paymentId).put("transactionUrl", url);
            callback.onCallback(ok(new JSONObject().put("data", payment)));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public void openPaymentURL(String url, String paymentId) {
        Log.i(TAG, "open payment " + paymentId + ": " + url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public DataAnalystManager getDataAnalystManager() {
        return dataAnalystManager;
    }

    private static HttpResult ok(JSONObject body) {
        HttpResult result = new HttpResult();
        result.statusCode = 200;
        result.data = body.toString();
        return result;
    }

    private static HttpResult unauthorized() {
        HttpResult result = new HttpResult();
        result.statusCode = 401;
        result.exception = "invalid token";
        return result;
    }
}
