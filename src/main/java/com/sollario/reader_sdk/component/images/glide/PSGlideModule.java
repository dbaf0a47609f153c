package com.sollario.reader_sdk.component.images.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's annotation processor generate GlideApp, GlideRequests and GlideRequest here.
 */
@GlideModule
public final class PSGlideModule extends AppGlideModule {
}
