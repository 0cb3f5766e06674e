/*
 * Wraps Log.d behind a global static LEVEL, so messages print only while LEVEL is below Log.ERROR.
 * The one-argument overloads use logName as the tag.
 */
package com.belberex.utils;

import android.util.Log;

public class MyLog {
    public static int LEVEL = Log.DEBUG;

    public static String logName = "MyLog";

    public static void  d(String TAG, Throwable t, String message, Object... args){
        if (LEVEL < Log.ERROR)
            Log.d(TAG,message);
    }

    public static void  d(String TAG, String message, Object... args){
        if (LEVEL < Log.ERROR)
            Log.d(TAG,message);
    }

    public static void d(String message){
        d(logName, message);
    }

    public static void d(String message, Throwable t){
        d(logName, t, message);
    }
}
