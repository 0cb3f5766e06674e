package com.belberex.faceinhole.common;

import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;

import java.util.HashMap;

/**
 * Values shared by every screen. MainActivity sets them at start.
 */
public class AppSettings {

    public static int screenWidth;
    public static int screenHeight;
    public static int statusBarHeight;
    public static int navigationHeight;
    public static int barsHeight;
    public static int contentHeight;
    public static float appScale;
    public static float density;

    public static Typeface fontLight;
    public static Typeface fontBold;
    public static Typeface fontSF;

    // Set on views that must swallow clicks so they do not reach the views behind them.
    public static View.OnClickListener emptyClick = v -> {};

    public static boolean isTablet;
    public static boolean isKindle;
    public static boolean useAds;
    public static boolean useAmazonServices;

    public static String INAPPPREFIX;
    public static String FIRToken;

    public static Point previewRefSize = new Point();
    public static Point previewVideoRefSize = new Point();

    // Filter value -> label text
    public static HashMap<Integer, String> catsLabels = new HashMap<>();
    public static HashMap<Integer, String> holesLabels = new HashMap<>();
    public static HashMap<Integer, String> skinLabels = new HashMap<>();
    public static HashMap<Integer, String> genderLabels = new HashMap<>();
}
