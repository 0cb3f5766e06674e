/*
 * Holds four image adjustment levels, each starting at 50; the constructor and reset() set
 * identical values.
 */
package com.belberex.faceinhole.common.model;

public class ImageAdjusts {

    public int brightness;
    public int saturation;
    public int contrast;
    public int hue;

    public ImageAdjusts() {
        brightness = 50;
        saturation = 50;
        contrast = 50;
        hue = 50;
    }

    public void reset() {
        brightness = 50;
        saturation = 50;
        contrast = 50;
        hue = 50;
    }
}
