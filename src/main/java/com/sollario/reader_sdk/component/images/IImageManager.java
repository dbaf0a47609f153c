/*
 * Interface for the SDK's image work. The four loadImage overloads differ only in whether
 * ImageOptions and a ByteContent listener are passed. getDrawable comes in two forms that resolve
 * a drawable by name, the kind of value PSConfigItemState.url may hold instead of a URL.
 * downloadImage fetches raw bytes for a listener, and tint colours a view. Each load depends on
 * the view's URL tag being set first.
 */
package com.sollario.reader_sdk.component.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;

/**
 * Shows images from URLs or drawable names in views, and fetches raw image bytes. The view must
 * carry its URL as the R.id.tag_imageUrl tag before a load.
 */
public interface IImageManager {

    void loadImage(ImageView imageView, String imageUrl);

    void loadImage(ImageView imageView, String imageUrl, ImageOptions options);

    void loadImage(ImageView imageView, String imageUrl, IContentManager.IContentListener<ByteContent> contentListener);

    void loadImage(ImageView imageView, String imageUrl, ImageOptions options, IContentManager.IContentListener<ByteContent> contentListener);

    Drawable getDrawable(Context context, String drawableName);

    Drawable getDrawable(Context context, String drawableName, IContentManager.IContentListener<ByteContent> listener);

    void downloadImage(Context context, String url, IContentManager.IContentListener<ByteContent> contentListener);

    void tint(ImageView imageView, int color);
}
