/*
 * Exercises GameSdkActivity's bridge by feeding it the JSON messages a page would send, then
 * reading back what the activity answers. Most answers are read as the last JavaScript it
 * evaluated; pay answers are read as the latest toast. Behind the bridge sits the in-memory
 * H365SDK stub, so tokens, accounts and payment URLs come from it and no network is used. Every
 * test except the pre-init one calls init first, because the activity refuses login, logout and
 * pay until then.
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The H365 bridge: init, login, logout, pay and role data, driven as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkActivityTest {
    private GameSdkActivity activity;

    @Before
    public void setUp() {
        // A fresh activity for each test, taken through create, start and resume so its WebView
        // and bridge exist before any message arrives.
        activity = Robolectric.buildActivity(GameSdkActivity.class).create().start().resume().get();
    }

    /**
     * Wraps the three fields into one message and runs it. It then idles the main looper, so
     * JavaScript posted to the main thread is evaluated before it is read back. The shadow keeps
     * the last evaluated script across calls, so a call that evaluates nothing returns the
     * previous one.
     */
    private String call(String funName, String data, String callbackId) throws Exception {
        JSONObject msg = new JSONObject().put("funName", funName).put("data", data).put("callbackId", callbackId);
        activity.webFace.callFromWeb(msg.toString());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Pay failures are checked through toasts, so the callback id is left empty and the latest
     * toast text is returned. If this call showed no toast, that text may come from an earlier
     * call.
     */
    private String pay(String payParams) throws Exception {
        call("pay", payParams, "");
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void initAnswersOne() throws Exception {
        assertEquals("window.onNative_init(\"1\")", call("init", "", ""));
    }

    @Test
    public void loginSendsIdAndAccountOnceTokenIsValid() throws Exception {
        call("init", "", "");
        String js = call("login", "", "");
        // The pattern wants two non-empty fields free of # and quotes, then a final 0, all joined
        // by #. With the stub, the two fields are derived from the token it issued at login.
        assertTrue(js, js.matches("window\\.onNative_login\\(\"[^#\"]+#[^#\"]+#0\"\\)"));
    }

    @Test
    public void loginFailsWhenValidateRefusesToken() throws Exception {
        // The private SDK field is swapped by reflection for an anonymous subclass whose validate
        // always answers 401 with "token expired". This lets the test check that the failure text
        // reaches onNative_loginFail unchanged.
        Field sdk = GameSdkActivity.class.getDeclaredField("h365SDK");
        sdk.setAccessible(true);
        sdk.set(activity, new H365SDK(activity, "m", "s", "test") {
            @Override
            public void validate(String token, HttpCallback callback) {
                HttpResult result = new HttpResult();
                result.statusCode = 401;
                result.exception = "token expired";
                callback.onCallback(result);
            }
        });
        call("init", "", "");
        assertEquals("window.onNative_loginFail(\"token expired\")", call("login", "", ""));
    }

    @Test
    public void callsBeforeInitAreRefused() throws Exception {
        // Before init, login and logout fail through their JavaScript fail callbacks, while pay
        // reports through a toast; all three carry the same message.
        assertEquals("window.onNative_loginFail(\"sdk not initialized\")", call("login", "", ""));
        assertEquals("window.onNative_logoutFail(\"sdk not initialized\")", call("logout", "", ""));
        assertEquals("sdk not initialized", pay("{}"));
    }

    @Test
    public void logoutNotifiesPageReloadsAndClearsToken() throws Exception {
        call("init", "", "");
        call("login", "", "");
        // Besides the "1" answer, logout must reload the WebView exactly once. The pay that
        // follows must then fail on an empty token rather than on its params, which shows the
        // token was cleared.
        assertEquals("window.onNative_logout(\"1\")", call("logout", "", ""));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertEquals("pay token empty", pay(validPay("10")));
    }

    @Test
    public void logoutFailsWhenNobodyIsSignedIn() throws Exception {
        call("init", "", "");
        String js = call("logout", "", "");
        // The message text is not pinned; it is only required to be non-empty.
        assertTrue(js, js.startsWith("window.onNative_logoutFail(\"") && !js.contains("(\"\")"));
    }

    @Test
    public void payOpensPaymentPageWithUsdPriceToTheCent() throws Exception {
        call("init", "", "");
        call("login", "", "");
        pay(validPay("10"));
        // The stub's openPaymentURL starts an ACTION_VIEW intent, which Robolectric records
        // instead of launching.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        // Money "10" must come out as amount=1.39 in USD. The stub writes price times quantity
        // into the amount parameter, so this pins what the activity passed to it.
        assertTrue(url, url.contains("orderNo=A1") && url.contains("amount=1.39") && url.contains("currency=USD"));
    }

    @Test
    public void payWithBadParamsShowsToastAndOpensNothing() throws Exception {
        call("init", "", "");
        call("login", "", "");
        JSONObject noMoney = new JSONObject(validPay("10"));
        noMoney.remove("money");
        assertEquals("pay params invalid", pay(noMoney.toString()));
        // Both cases show the same text, so without this reset the second assertion could pass on
        // the first case's toast.
        ShadowToast.reset();
        assertEquals("pay params invalid", pay("not json"));
        // Neither rejected pay may start the payment page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void roleDataReportsAnalyticsEventByType() throws Exception {
        String js = call("commitRoleData", "{\"dataType\":0}", "r1");
        // The backslash-quote pairs are how the quotes of the JSON reply look once it is embedded
        // as a string literal in the evaluated script. The same applies in the other reply
        // assertions.
        assertTrue(js, js.contains("\\\"success\\\":true"));
        call("commitRoleData", "{\"dataType\":1}", "");
        call("commitRoleData", "{\"dataType\":2,\"role_level\":\"5\"}", "");
        call("commitRoleData", "{\"dataType\":3}", "");
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("H365Analytics")) {
            events.add(item.msg);
        }
        // The four messages must yield exactly three events, in this order: registration, login,
        // then a level event carrying the role_level of 5 that was sent as a string.
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("completedRegistration"));
        assertTrue(events.get(1), events.get(1).startsWith("login"));
        assertTrue(events.get(2), events.get(2).contains("level=5"));
    }

    /**
     * Builds the pay params the page sends, with a fixed order A1 and a local notify URL. Money is
     * the only argument, so tests can vary it or remove it.
     */
    private static String validPay(String money) throws Exception {
        return new JSONObject().put("orderno", "A1").put("prop_id", "p1").put("prop_name", "Gems")
                .put("money", money).put("notify_uri", "http://localhost/notify").toString();
    }
}
