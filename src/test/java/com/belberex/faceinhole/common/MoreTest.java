/*
 * Robolectric tests for the More menu's outbound links, store detection, push notifications and
 * in-app purchases. click() taps a view found by name and then waits. opened() takes the next
 * started-activity intent off the shadow's queue and reads its data URI, so each check must follow
 * the click that started the activity. The manufacturer and model set through ShadowBuild before
 * startMain decide which store the links use and which in-app implementation MainActivity builds.
 * The purchase tests call InAppsAndroid's billing callbacks directly to produce store answers.
 */
package com.belberex.faceinhole.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.inapps.InAppsAmazon;
import com.belberex.inapps.InAppsAndroid;
import com.belberex.inapps.InAppsOperation;
import com.belberex.utils.AppUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreTest extends AppTest {

    private MainActivity main;

    private void click(String id) {
        main.findViewById(AppUtils.getID(id, main)).performClick();
        waitFor(() -> true);
    }

    private String opened() {
        // The intent is consumed from the queue; if no activity was started, this fails with a
        // NullPointerException.
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    @Test
    public void moreRowsOpenTheAppOrItsPlayPageReviewAndFeedback() {
        main = startMain();
        // A launcher entry is registered only for the men's package, so that app counts as
        // installed. The women's app has no entry and must fall back to its store page.
        ResolveInfo men = new ResolveInfo();
        men.activityInfo = new ActivityInfo();
        men.activityInfo.packageName = "com.belberex.hairstyles.men";
        men.activityInfo.name = "com.belberex.hairstyles.men.Start";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(men.activityInfo.packageName), men);
        click("btMore");
        click("btHairWoman");
        assertEquals("https://play.google.com/store/apps/details?id=com.belberex.hairstyles", opened());
        click("btHairMan");
        Intent launch = shadowOf(main).getNextStartedActivity();
        // For the installed app, the row launches its launcher activity instead of opening a store
        // page.
        assertEquals(men.activityInfo.name, launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        click("btReview");
        assertEquals("https://play.google.com/store/apps/details?id=com.belberex.faceinhole", opened());
        click("btFeedback");
        // Feedback starts a chooser; the mail intent it wraps is read from EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(AppUtils.getIDString("feedback_email", main)), mail.getDataString());
    }

    @Test
    public void onAFireDeviceTheRowsOpenAmazonAndInAppsAreNotSetUp() {
        // These are set before startMain, so the activity detects this device as it starts up.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTRWI");
        main = startMain();
        assertFalse(main.getInAppInterface() instanceof InAppsAndroid);
        assertFalse(main.getInAppInterface().isSetupSuccessful());
        click("btMore");
        click("btHairWoman");
        assertEquals("amzn://apps/android?p=com.belberex.hairstyles", opened());
        click("btFun");
        // On this device the btFun row points to a different package id than the other rows use.
        assertEquals("amzn://apps/android?p=com.belberex.funtastic.kindle", opened());
        click("btReview");
        assertEquals("amzn://apps/android?p=com.belberex.faceinhole", opened());
        assertFalse(new InAppsAmazon(main).isSetupSuccessful());
    }

    @Test
    public void aPushPostsANotificationOpeningMainAndATokenIsKept() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Resolving the messaging action through the package manager shows that the service is
        // declared to receive pushes.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle push = new Bundle();
        // The gcm.notification keys are what RemoteMessage reads as the notification title and
        // body.
        push.putString("gcm.notification.title", "New scenarios");
        push.putString("gcm.notification.body", "Ten new holes");
        service.onMessageReceived(new RemoteMessage(push));
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted for one push.
        assertEquals(1, all.size());
        Notification n = all.get(0);
        assertEquals(app.getString(AppUtils.getIDString("default_notification_channel_id", app)), n.getChannelId());
        assertEquals(AppUtils.getIDDrawable("ic_stat_notify", app), n.getSmallIcon().getResId());
        assertEquals("New scenarios", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainActivity with the push title passed as the "title"
        // extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isImmutable()); // else Android 12+ throws
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("New scenarios", open.getStringExtra("title"));

        service.onNewToken("token-1");
        // A new token replaces whatever was kept in AppSettings.FIRToken.
        assertEquals("token-1", AppSettings.FIRToken);
    }

    @Test
    public void removeAdsUnpaidKeepsTheCellAndAPaidPurchaseTurnsAdsOff() throws Exception {
        main = startMain();
        RecyclerView list = main.findViewById(AppUtils.getID("recyclerView", main));
        // 1 + 30 is the remove-ads cell at position 0 plus 30 scenarios. The wait also requires
        // that cell's view holder to be bound, so its button can be found.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 30 && list.findViewHolderForAdapterPosition(0) != null);
        android.view.View bt = list.findViewHolderForAdapterPosition(0).itemView.findViewById(AppUtils.getID("bt", main));
        bt.performClick();
        waitFor(() -> true);
        // The purchase was not paid, so ads stay on and the cell stays in the list.
        assertTrue(AppSettings.useAds);
        assertEquals(1 + 30, list.getAdapter().getItemCount());

        // the store stand-in never pays; here the test is the store reporting a paid purchase
        bt.performClick();
        // An array holds the counter so that the anonymous observer can increment it.
        int[] redraws = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { redraws[0]++; }
        });
        // The purchase JSON carries a productId built as INAPPPREFIX + "noads", the id the app
        // checks for.
        Purchase paid = new Purchase("{\"productId\":\"" + AppSettings.INAPPPREFIX + "noads\",\"orderId\":\"o1\"}", "sig");
        ((InAppsAndroid) main.getInAppInterface()).onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(paid));
        assertFalse(AppSettings.useAds);
        // Exactly one full onChanged refresh follows the paid purchase.
        assertEquals(1, redraws[0]); // removeAds -> reloadPurchaseStatus
        // With ads off, the remove-ads cell goes and only the 30 scenarios remain.
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        assertFalse(ScenariosManager.sharedInstance(main).hasNoAds()); // NOADS row set: ads stay off
    }

    @Test
    public void inAppsAndroidReportsThroughTheListener() {
        main = startMain();
        InAppsAndroid inApps = (InAppsAndroid) main.getInAppInterface();
        assertTrue(inApps.isSetupSuccessful());
        List<InAppsOperation> got = new ArrayList<>();
        // Three operations are started in turn, and each result is added to the list as the
        // listener receives it. The asserts expect purchases, then inventory, then purchase.
        inApps.doQueryPurchases(got::add);
        ArrayList<String> skus = new ArrayList<>(Collections.singletonList(AppSettings.INAPPPREFIX + "noads"));
        inApps.doQueryInventory(1, got::add, skus);
        inApps.doPurchase(1, skus.get(0), got::add);
        waitFor(() -> got.size() == 3);
        assertEquals(InAppsOperation.INAPPS_PURCHASES, got.get(0).operation);
        assertTrue(got.get(0).isOk);
        // Nothing is owned at start, so the purchases query succeeds with an empty list.
        assertTrue(got.get(0).purchases.isEmpty());
        assertEquals(InAppsOperation.INAPPS_INVENTORY, got.get(1).operation);
        assertEquals(skus.get(0), got.get(1).skusDetail.get(0).sku);
        assertEquals(InAppsOperation.INAPPS_PURCHASE, got.get(2).operation);
        // The inventory answer lists the requested sku, but the purchase itself comes back not OK.
        assertFalse(got.get(2).isOk);
    }
}
