/* Part of the stand-in for H365's SDK (see H365SDK), not the real SDK. */
package games.h365.sdk.payment;

public class PaymentItem {
    public final String id;
    public final String name;
    public final double price;
    public final int quantity;
    public final String imageUrl;
    public final String description;

    public PaymentItem(String id, String name, double price, int quantity, String imageUrl, String description) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.imageUrl = imageUrl;
        this.description = description;
    }
}
