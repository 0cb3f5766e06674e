package com.belberex.utils;

import android.net.Uri;

import java.io.File;

/**
 * A file together with the Uri other apps are given for it.
 */
public class MyFile {
    public File file;
    public Uri fileUri;
}
