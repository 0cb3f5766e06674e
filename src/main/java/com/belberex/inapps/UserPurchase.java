/*
 * Holds one purchase's details: the constructor sets order id, SKU and raw JSON, and callers
 * assign the token, time, signature, package and auto-renew fields afterwards.
 */
package com.belberex.inapps;

public class UserPurchase {
    public String purchaseToken;
    public long purchaseTime;
    public String signature;
    public String packageName;
    public boolean isAutoRenew;
    public String orderID;
    public String originalJson;
    public String sku;

    public UserPurchase(String orderId, String sku, String originalJson) {
        this.orderID = orderId;
        this.originalJson = originalJson;
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + orderID + "):" + originalJson;
    }

}
