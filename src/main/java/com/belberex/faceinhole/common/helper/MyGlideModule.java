/*
 * Configures Glide so that URL-based image loads go through an OkHttp client instead of Glide's
 * default network stack.
 */
package com.belberex.faceinhole.common.helper;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@GlideModule
public class MyGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient okhttp = new OkHttpClient();

        // replace swaps out the existing GlideUrl-to-InputStream loaders rather than adding
        // another one, so OkHttp serves these requests.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okhttp));
    }

}
