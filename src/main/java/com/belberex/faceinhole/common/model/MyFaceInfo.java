/*
 * Plain holder for face data: two eye points, their midpoint and distance, plus a float bounding
 * box.
 */
package com.belberex.faceinhole.common.model;

import android.graphics.PointF;

public class MyFaceInfo {

    public PointF lefteye;
    public PointF righteye;
    public PointF midPoint;
    public float eyeDistance;

    public float x;
    public float y;
    public float width;
    public float height;
}
