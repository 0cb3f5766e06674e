/*
 * Wraps the Google Play BillingClient behind InAppsInterface and turns its callbacks into
 * InAppsOperation objects for a client listener. The constructor opens a connection. Each public
 * request goes through runWhenConnected, which runs it at once if the last setup succeeded, or
 * else reconnects and runs it only after an OK setup. Purchase lists are fetched synchronously,
 * SKU details arrive through an asynchronous callback, and purchase results come back through
 * onPurchasesUpdated to the listener stored by the latest doPurchase call. The setupComplete flag,
 * shared across these paths, is set on an OK setup and cleared on disconnect.
 */
package com.belberex.inapps;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InAppsAndroid implements PurchasesUpdatedListener, InAppsInterface {

    /**
     * Value setupResponseCode holds until the first setup callback reports a real code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private int                         setupResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Listener of the most recent doPurchase, and the one onPurchasesUpdated reports to, so a
     * newer purchase call takes over the result of an earlier one.
     */
    private InAppsClientInterface       responseListener;
    /**
     * True only between an OK setup callback and the next disconnect; runWhenConnected reads it to
     * decide whether to reconnect first.
     */
    private boolean                     setupComplete;
    private BillingClient               billingClient;
    /**
     * Held weakly so this object does not keep the Activity alive; get() returns null once the
     * Activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    public InAppsAndroid(Activity mainActivity) {
        this.activityRef = new WeakReference<>(mainActivity);
        // Registers this object as the purchases-updated listener, which is how purchase results
        // reach onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activityRef.get()).setListener(this).build();
        // Starts connecting right away with no queued work, so later requests can find
        // setupComplete already true.
        connectBilling(null);
    }

    private void connectBilling(final Runnable onConnected) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d("BillingManager", "Setup finished. Response code: " + billingResponseCode);

                // Only an OK code marks the client usable and runs the queued work; on any other
                // code the runnable is dropped and its listener gets no response.
                if (billingResponseCode == BillingResponse.OK) {
                    setupComplete = true;
                    if (onConnected != null) onConnected.run();
                }
                // Recorded for every code, OK or not, after any queued work has run.
                setupResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next request reconnect instead of calling a
                // disconnected client.
                setupComplete = false;
            }
        });
    }

    /**
     * Example: after a disconnect, doQueryPurchases finds setupComplete false, so it starts a new
     * connection, and its query runs inside the setup callback once the code is OK.
     */
    private void runWhenConnected(Runnable runnable) {
        if (this.setupComplete) {
            runnable.run();
        } else {
            connectBilling(runnable);
        }
    }


    @Override
    public void doQueryPurchases(final InAppsClientInterface listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                // Synchronous call whose result code alone decides isOk below, whatever the
                // subscription query returns.
                PurchasesResult purchasesResult = billingClient.queryPurchases(SkuType.INAPP);

                Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (isSubscriptionSupported()) {
                    PurchasesResult subscriptionResult
                            = billingClient.queryPurchases(SkuType.SUBS);
                    Log.i("BillingManager", "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                    Log.i("BillingManager", "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + subscriptionResult.getPurchasesList().size());

                    if (subscriptionResult.getResponseCode() == BillingResponse.OK) {
                        // Appends subscriptions to the in-app list so the conversion loop below
                        // reports both kinds in one response.
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                    } else {
                        // A failed subscription query is only logged; the response can still be OK
                        // and carry only in-app purchases.
                        Log.e("BillingManager", "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingResponse.OK) {
                    Log.i("BillingManager", "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w("BillingManager", "queryPurchases() got an error response code: " +
                            purchasesResult.getResponseCode());
                }
                InAppsOperation response = new InAppsOperation();
                response.operation = InAppsOperation.INAPPS_PURCHASES;

                if ((billingClient == null) || (purchasesResult.getResponseCode() != BillingResponse.OK)) {
                    Log.w("BillingManager", "Billing client was null or result code ("
                            + purchasesResult.getResponseCode()
                            + ") was bad - quitting");
                    // On failure the purchases list stays the empty list created by
                    // InAppsOperation.
                    response.isOk = false;
                    if (listener != null) listener.onInAppsResponse(response);
                    return;
                }
                Log.d("BillingManager", "Query purchases was successful.");
                response.isOk = true;
                response.purchases = new ArrayList<UserPurchase>();
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    response.purchases.add(toUserPurchase(purchase));
                }
                if (listener != null) listener.onInAppsResponse(response);
            }
        });
    }

    private UserPurchase toUserPurchase(Purchase purchase) {
        // Order id, SKU and raw JSON go through the constructor; the remaining fields are copied
        // one by one from the library's Purchase.
        UserPurchase prchs = new UserPurchase(purchase.getOrderId(), purchase.getSku(), purchase.getOriginalJson());
        prchs.isAutoRenew = purchase.isAutoRenewing();
        prchs.packageName = purchase.getPackageName();
        prchs.purchaseTime = purchase.getPurchaseTime();
        prchs.purchaseToken = purchase.getPurchaseToken();
        prchs.signature = purchase.getSignature();
        return prchs;
    }

    @Override
    public void doQueryInventory(final int type, final InAppsClientInterface listener, final ArrayList<String> skus) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Type 1 means one-time products; any other value, such as 0 or 2, queries
                // subscriptions.
                if (type == 1) {
                    params.setType(SkuType.INAPP);
                } else {
                    params.setType(SkuType.SUBS);
                }
                // With a null skus list, no SKU list is set on the params.
                if (skus != null) params.setSkusList(skus);

                // The answer arrives later through this callback, so the listener is called after
                // doQueryInventory has returned.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        Log.d("BillingManager", "Query inventory response code: " + responseCode);
                        InAppsOperation response = new InAppsOperation();
                        response.operation = InAppsOperation.INAPPS_INVENTORY;
                        if (responseCode == BillingResponse.OK) {
                            response.isOk = true;
                            response.skusDetail = new ArrayList<PurchaseDetail>();
                            for (SkuDetails det:skuDetailsList) {
                                response.skusDetail.add(toPurchaseDetail(det));
                            }
                        } else {
                            // On failure skusDetail keeps its empty initial list.
                            response.isOk = false;
                        }
                        if (listener != null) listener.onInAppsResponse(response);
                    }
                });

            }
        });
    }

    private PurchaseDetail toPurchaseDetail(SkuDetails det) {
        // Prices come both as formatted strings and as micros amounts, millionths of the currency
        // unit, so 0.99 appears as 990000 micros.
        PurchaseDetail pd = new PurchaseDetail(det.getType(), det.getSku());
        pd.description = det.getDescription();
        pd.trialPeriod = det.getFreeTrialPeriod();
        pd.introPrice = det.getIntroductoryPrice();
        pd.introPriceMicros = det.getIntroductoryPriceAmountMicros();
        pd.introPriceCycles = det.getIntroductoryPriceCycles();
        pd.introPricePeriod = det.getIntroductoryPricePeriod();
        pd.price = det.getPrice();
        pd.priceMicros = det.getPriceAmountMicros();
        pd.currencyCode = det.getPriceCurrencyCode();
        pd.title = det.getTitle();
        return pd;
    }



    @Override
    public void doPurchase(final int purchaseType, final String sku, InAppsClientInterface listener) {
        // Stored before connecting because the result comes through onPurchasesUpdated, not
        // through this runnable.
        this.responseListener = listener;
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                Log.d("BillingManager", "Launching in-app purchase flow. SKU? " + sku);
                // Same mapping as doQueryInventory: 1 buys a one-time product, anything else a
                // subscription.
                String type = purchaseType == 1 ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSku(sku)
                                .setType(type)
                                .build();
                // Opens the store's purchase screen over the Activity; nothing is sent to the
                // listener here.
                billingClient.launchBillingFlow(activityRef.get(), purchaseParams);
            }
        });
    }

    private boolean isSubscriptionSupported() {
        // Queried on every purchases lookup rather than cached.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingResponse.OK) {
            Log.w("BillingManager", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return (responseCode == BillingResponse.OK);
    }


    @Override
    public boolean isSetupSuccessful() {
        // Reports the live connection flag, so it turns false after a disconnect even if setup
        // once succeeded.
        return this.setupComplete;
    }

    @Override
    public void destroy() {
        Log.d("BillingManager", "Destroying the manager.");
        // The client is released only when it is ready; otherwise it is kept and its connection is
        // not ended.
        if (this.billingClient != null && this.billingClient.isReady()) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }


    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        InAppsOperation response = new InAppsOperation();
        response.operation = InAppsOperation.INAPPS_PURCHASE;

        // A destroyed client or any non-OK code, user cancellation included, gives a failed
        // response.
        if (billingClient == null || responseCode != BillingResponse.OK) {
            Log.w("BillingManager", "onPurchasesUpdated() got response code: " + responseCode);
            response.isOk = false;
            if (responseListener != null) responseListener.onInAppsResponse(response);
            return;
        }


        Log.d("BillingManager", "purchase was successful.");
        response.isOk = true;
        response.purchases = new ArrayList<UserPurchase>();
        // The library may pass a null list; the response then carries an empty purchases list
        // while isOk stays true.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                response.purchases.add(toUserPurchase(purchase));
            }
        }
        if (responseListener != null) responseListener.onInAppsResponse(response);
    }


}
