/* Part of the stand-in for H365's SDK (see H365SDK), not the real SDK. */
package games.h365.sdk;

public interface HttpCallback {
    void onCallback(HttpResult httpResult);
}
