/* Part of the stand-in for H365's SDK (see H365SDK), not the real SDK: it keeps what pay reads. */
package games.h365.sdk.payment;

public class PaymentItem {
    public final double price;
    public final int quantity;

    public PaymentItem(String id, String name, double price, int quantity, String imageUrl, String description) {
        this.price = price;
        this.quantity = quantity;
    }
}
