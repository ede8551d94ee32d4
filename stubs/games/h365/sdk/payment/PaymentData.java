/* Part of the stand-in for H365's SDK (see H365SDK), not the real SDK: it keeps what pay reads. */
package games.h365.sdk.payment;

public class PaymentData {
    public final String orderNo;
    public final PaymentItem item;
    public final String currency;

    public PaymentData(String orderNo, String notifyUrl, String attach, PaymentItem item, String currency) {
        this.orderNo = orderNo;
        this.item = item;
        this.currency = currency;
    }
}
