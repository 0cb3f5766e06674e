/*
 * Result record handed to listeners: operation holds one of three distinct tag constants, isOk the
 * outcome, and both lists start empty so failed responses carry no null lists.
 */
package com.belberex.inapps;

import java.io.Serializable;
import java.util.ArrayList;

public class InAppsOperation implements Serializable {

    public static final int INAPPS_PURCHASES = 8848;
    public static final int INAPPS_PURCHASE = 4496;
    public static final int INAPPS_INVENTORY = 13200;

    public int operation;
    public boolean isOk;
    public ArrayList<UserPurchase>      purchases = new ArrayList<>();
    public ArrayList<PurchaseDetail>    skusDetail = new ArrayList<>();
}
