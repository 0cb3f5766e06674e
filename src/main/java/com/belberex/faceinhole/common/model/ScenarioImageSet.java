/*
 * Pairs a scenario image with per-hole rectangles and mask bitmaps; both lists are empty rather
 * than null after construction.
 */
package com.belberex.faceinhole.common.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public class ScenarioImageSet {

    public Bitmap image;
    public ArrayList<Rect> holesRects;
    public ArrayList<Bitmap> holesMasks;

    public ScenarioImageSet() {
        holesRects = new ArrayList<>();
        holesMasks = new ArrayList<>();
    }
}
