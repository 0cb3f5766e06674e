package com.belberex.faceinhole.common;

import android.app.Dialog;
import android.os.Looper;

import com.belberex.faceinhole.common.core.DataBaseHelper;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.VideoManager;
import com.belberex.faceinhole.common.core.WSManager;
import com.bumptech.glide.Glide;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.ServiceServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in service, points the app at it and starts MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ServiceServer server;

    @Before
    public void pointAtServer() throws Exception {
        // a fresh service for every test: what one test uploads or reports stays out of the next
        server = ServiceServer.start(0);
        WSManager.BASE = "http://127.0.0.1:" + server.port() + "/v1";
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // the app's singletons outlive a test; each test starts from the packaged database
        for (Class<?> c : new Class<?>[]{DataBaseHelper.class, ScenariosManager.class, VideoManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field f = DataBaseHelper.class.getDeclaredField("filesDir");
        f.setAccessible(true);
        f.set(null, null);
        // FileProvider keeps each authority's roots in a static map, but every test gets new folders
        f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        server.stop();
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets background work and the main looper run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not met in time");
    }

    /** How many global-layout listeners the activity's window holds. */
    protected static int layoutListeners(MainActivity main) throws Exception {
        java.lang.reflect.Field f = android.view.ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        f.setAccessible(true);
        Object list = f.get(main.getWindow().getDecorView().getViewTreeObserver());
        if (list == null) return 0;
        java.lang.reflect.Method size = list.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(list);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
