/*
 * Public mutable fields with defaults: a caller makes one, changes only what differs and passes it
 * to a loadImage overload. A new instance uses the memory cache and the download cache and treats
 * the image as unencrypted.
 */
package com.sollario.reader_sdk.component.images;

import com.sollario.reader_sdk.R;

/**
 * How an image is looked up and shown.
 */
public class ImageOptions {

    public int placeholderResource = R.drawable.ui_image_placeholder;
    public int fallbackResource = R.drawable.ui_image_fallback;
    public boolean useMemCache = true;
    /** Look in the SDK's download cache before the network. */
    public boolean checkForDownloaded = true;
    /** Page images the server sends encrypted. */
    public boolean isEncrypted = false;
}
