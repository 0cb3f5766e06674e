/*
 * Holds one store product's listing. type and sku come from the constructor, and the other fields
 * start as null (or 0 for priceMicros) until filled in.
 */
package com.belberex.inapps;

/**
 * Store details of one product.
 */
public class PurchaseDetail {
    public String type;
    public String sku;
    public String description;
    public String trialPeriod;
    public String introPrice;
    public String introPriceMicros;
    public String introPriceCycles;
    public String introPricePeriod;
    public String price;
    public long priceMicros;
    public String currencyCode;
    public String title;

    public PurchaseDetail(String type, String sku) {
        this.type = type;
        this.sku = sku;
    }
}
