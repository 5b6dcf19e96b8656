/*
 * Mutable record for one billing product: its id, title, price and currency, order and token
 * strings, purchased and acknowledged flags, and the ProductDetails, which is null until set.
 */
package info.selmevia.force.rotation;

import com.android.billingclient.api.ProductDetails;

public class ProductItem {
    String productId;
    String title;
    String price;
    String currencyCode;
    String orderId;
    String token;
    boolean purchased = false;
    boolean acknowledged = false;
    ProductDetails details = null;
}
