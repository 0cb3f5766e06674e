/*
 * Launches MainActivity, waits for its gallery to fill, then draws the whole window into a bitmap
 * and saves it as a PNG. The service.port property is optional; when it is absent, the base
 * address AppTest set up is kept.
 */
package com.belberex.faceinhole.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belberex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: MainActivity against the stand-in service (the one started on
 * -Dservice.port, else one of its own), its first screen written to target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("service.port");
        if (port != null && !port.isEmpty()) {
            // Points every service call at localhost on the given port, under the /v1 path.
            com.belberex.faceinhole.common.core.WSManager.BASE = "http://127.0.0.1:" + port + "/v1";
            System.setProperty("http.proxyPort", port);
        }
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(AppUtils.getID("recyclerView", main));
        // More than one item means at least one scenario has arrived beside the first cell.
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Gives work still running after the first page about two seconds (100 × 20 ms) to finish
        // before the capture.
        for (int i = 0; i < 100; i++) { waitFor(() -> true); Thread.sleep(20); }
        View root = main.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing produce real pixels, and the bitmap matches the
        // window's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run.
        File out = new File("target/first-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("First screen written to " + out.getAbsolutePath());
    }
}
