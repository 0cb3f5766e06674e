/*
 * Plain data record for a video item: numeric flags and order, title, and file, thumbnail, preview
 * and face-coordinate strings.
 */
package com.belberex.faceinhole.common.model;

public class Video {

    public int id;
    public int bought;
    public int free;
    public int order;
    public String title;
    public String zipfile;
    public String thumbnail;
    public String bigThumbnail;
    public String preview;
    public String faceCoords;
}
