/*
 * Loads images into ImageViews and fetches raw image bytes for the reader. Each request tries its
 * sources in turn: an in-memory LruCache of bitmaps, then the cache manager's downloaded copies,
 * then the content manager's fetch, and for strings that are not URLs, app drawable resources.
 * Lookups run on a private HandlerThread, and every Glide into() call is posted to the main
 * looper. Before each display step, the view's R.id.tag_imageUrl tag must still equal the
 * requested URL, so callers set that tag before loading and a rebound view drops stale results.
 * Failures are wrapped in ContentException, reported through ReaderManager, and forwarded to the
 * caller's listener where one is given.
 */
package com.sollario.reader_sdk.component.images;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.images.glide.GlideApp;
import com.sollario.reader_sdk.component.images.glide.GlideRequest;
import com.sollario.reader_sdk.component.images.glide.GlideRequests;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.io.ByteArrayOutputStream;

/**
 * One instance owns one background HandlerThread and one bitmap cache for its whole life, and
 * every loadImage and downloadImage call shares both.
 */
public class PSImageManager implements IImageManager {

    //Constants
    final static String TAG = "PS_"+ PSImageManager.class.getSimpleName();

    //Private Global Variables
    private final Application mApplication;
    /**
     * Handler on the background looper made in the constructor. loadImage and downloadImage post
     * their cache and source lookups here, so the calling thread returns at once.
     */
    private final Handler mHandler;
    /**
     * Main-looper handler. Glide's into() and the direct fallback setImageDrawable are posted
     * through it because views may only be touched on the UI thread.
     */
    final Handler mUiHandler;
    /**
     * Bitmaps keyed by the exact requested URL string and weighed in kilobytes. Entries are
     * written only by loadImage, and only when ImageOptions.useMemCache is set and a byte-array
     * load reaches onResourceReady.
     */
    private final LruCache<String, Bitmap> mMemCache;
    /**
     * Base Glide options that each request's own placeholder and error options are applied on top
     * of. It stays null if the constructor's try block throws before reaching it.
     */
    private RequestOptions mDefaultRequestOptions;
    /**
     * Screen width at index 0 and height at index 1, used as the size limit when decoding
     * byte-array images in the Glide helper.
     */
    private int[] mScreenSize;

    //Reference Variables
    ReaderManager mReaderManager;


    //Constructor
    public PSImageManager(Application application){
        // The Application context, not a view's, is later used to resolve placeholder and fallback
        // drawables before any view work is posted.
        mApplication = application;

        //Start additional thread for handling image related tasks
        HandlerThread ht = new HandlerThread(PSImageManager.class.getSimpleName()+ mApplication.getPackageName());
        // The thread is started before getLooper(), which waits until the looper exists, so
        // mHandler can accept posts as soon as the constructor returns.
        ht.start();
        Looper looper = ht.getLooper();
        mHandler = new Handler(looper);

        //Retain reference to UI Handler for adding work to the UI thread.
        mUiHandler = new Handler(Looper.getMainLooper());
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // LruCache evicts least recently used entries once the summed sizeOf values pass
        // cacheSize. For example, a 256 MB heap gives maxMemory 262144 KB, so cacheSize is 32768
        // KB.
        mMemCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                try {
                    // Worked example: a 1000x800 ARGB_8888 bitmap has 3,200,000 bytes, which is
                    // 3125 KB here.
                    int size = bitmap.getByteCount()/1024;
                    // A bitmap under 1 KB would otherwise weigh 0 and never count toward eviction,
                    // so each successfully measured entry weighs at least 1.
                    if(size == 0)size = 1;
                    return size;
                }
                catch (Exception e){
                    // A bitmap whose byte count cannot be read is reported, and the entry is then
                    // weighed as 0 KB by the return below.
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);
                }
                // Reached only after the catch above.
                return 0;
            }
        };

        // If any step in this block throws, the fields it has not yet set stay null and the error
        // is reported, not rethrown, so construction always completes. mReaderManager is fetched
        // once here and reused by every load and download.
        try {
            //Get screen size for image scaling.
            mScreenSize = DeviceUtils.getScreenSize(mApplication);

            //Get Reader Manager object.
            mReaderManager = ReaderManager.getInstance();

            //Setup Base Request Options for Glide Requests
            mDefaultRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.IMMEDIATE)
                    .skipMemoryCache(true);
        }
        catch (Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }


    /**
     * Add image to in-memory cache.
     * @param key - Reference to image in cache.
     * @param bitmap - Bitmap to cache.
     */
    public void addToMemCache(String key, Bitmap bitmap) {
        // The check and the put run under one lock on mMemCache. So when two addToMemCache calls
        // race on the same key, only the first bitmap is stored.
        try {
            synchronized (mMemCache) {
                // An existing entry is left in place, so the first bitmap stored for a URL stays
                // until it is evicted. A later call with a newer bitmap for that URL changes
                // nothing.
                if (getBitmapFromMemCache(key) == null) {
                    mMemCache.put(key, bitmap);
                }
            }
        }
        catch (Exception e){
            // LruCache rejects a null key or null bitmap with NullPointerException. That lands
            // here and is only reported, and nothing is cached.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Check to see if the image tag on the view matches the image we are waiting on.
     * @param imageView - View that was passed into method.
     * @param imageUrl - Image URL that was passed into method.
     * @return True if the image matches.
     */
    public boolean checkTag(View imageView, String imageUrl){
        // Returns true only when the view's R.id.tag_imageUrl tag equals imageUrl by equals(). A
        // null view, or any other exception, is reported and treated as a mismatch.
        try {
            //Check to make sure the image view matches url we've been told to load.
            Object imageUrlObject = imageView.getTag(R.id.tag_imageUrl);


            //If there was no expected image url, log error and return.
            if (imageUrlObject == null) {
                // A view that was never tagged never shows anything loaded through this class,
                // because every display step calls this check first.
                Log.e(TAG, "Missing tag on image, expected: " + imageUrl);
                return false;

                //If the image urls do not match, log error and return.
            } else if (!imageUrlObject.equals(imageUrl)) {
                // This case arises when a view was rebound to another URL while this load was in
                // flight. The stale result is then dropped without telling any listener.
                Log.e(TAG, "Tag does not match: " + imageUrl);
                return false;
            }
        }
        catch (Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
            return false;
        }
        return true;
    }

    /**
     * Get bitmap from memory cache.
     * Note: It may be null if it's not cached.
     *
     * @param key - Reference to image in cache we want to check.
     * @return - Cached image.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        // A hit also moves the entry to most recently used, which delays its eviction. Unlike
        // addToMemCache, the read takes no lock of its own.
        return mMemCache.get(key);
    }

    /**
     * Load image from URL onto ImageView.
     * @param imageView - Image view to display / load image into.
     * @param imageUrl - Image URL of image we want to display.
     */
    @Override
    public void loadImage(ImageView imageView, String imageUrl) {
        // Uses default ImageOptions and no listener, so the outcome is seen only on the view. The
        // four-argument overload does all the work.
        try {
            loadImage(imageView, imageUrl, new ImageOptions());
        }
        catch (Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Load image from URL onto ImageView.
     * @param imageView - Image view to display / load image into.
     * @param imageUrl - Image URL of image we want to display.
     * @param options - {@link ImageOptions Attributes related to how the image should be displayed on the {@link ImageView Image View}.}
     */
    @Override
    public void loadImage(ImageView imageView, String imageUrl, ImageOptions options) {
        // Passes a null listener, so failures and successes show only as the fallback or the
        // loaded image on the view.
        try {
            loadImage(imageView, imageUrl, options, null);
        }
        catch (Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Load image from URL onto ImageView.
     * @param imageView - Image view to display / load image into.
     * @param imageUrl - Image URL of image we want to display.
     * @param contentListener - Listener to process the results from our HTTP request.
     */
    @Override
    public void loadImage(ImageView imageView, String imageUrl, IContentManager.IContentListener<ByteContent> contentListener) {
        // Default ImageOptions supply the placeholder, fallback, memory-cache and downloaded-copy
        // settings for this load.
        try {
            loadImage(imageView, imageUrl, new ImageOptions(), contentListener);
        }
        catch (Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Load image from URL onto ImageView.
     * @param iv - ImageView that loaded image will be loaded onto.
     * @param url - URL of image we want to display on the Image View.
     * @param options - {@link ImageOptions Attributes related to how the image should be displayed on the {@link ImageView Image View}.}
     * @param imageContentListener - Listener to process the results from our HTTP request.
     */
    @Override
    public void loadImage(final ImageView iv, final String url, final ImageOptions options, final IContentManager.IContentListener<ByteContent> imageContentListener){
        // The work is split in two. This method builds options and drawables on the calling
        // thread, then posts the lookup to mHandler. The caller returns before anything is shown
        // and learns the outcome only through imageContentListener. options must not be null,
        // because its fields are read before posting.
        try {
            // Glide shows placeholderResource while loading, and fallbackResource both for a null
            // model and after a failed load.
            final RequestOptions ro = new RequestOptions()
                    .placeholder(options.placeholderResource)
                    .fallback(options.fallbackResource)
                    .error(options.fallbackResource);

            //Get our drawable resources.
            final Drawable placeHolderDrawable = ContextCompat.getDrawable(mApplication, options.placeholderResource);
            final Drawable fallBackDrawable = ContextCompat.getDrawable(mApplication, options.fallbackResource);

            //Create our listener
            final IContentManager.IContentListener<ByteContent> contentListener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent byteContent) {
                    try {
                        if (imageContentListener != null)
                            imageContentListener.deliverContent(byteContent);
                    }
                    catch (Exception e){
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }

                @Override
                public void failed(ContentException contentException) {
                    try {
                        // When fallBackDrawable is null, the helper builds no request, because
                        // null is neither a byte array, a Bitmap nor a Drawable. The exception is
                        // still forwarded.
                        loadImage(iv, url, ro, options, fallBackDrawable, null);
                        if (imageContentListener != null)
                            imageContentListener.failed(contentException);
                    }
                    catch (Exception e){
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }
            };

            // Runs on the background thread in this order: tag check, placeholder, memory cache,
            // then either the downloaded-copy and network lookup for URLs or a drawable resource
            // lookup for other strings.
            mHandler.post(() -> {
                try {
                    //Check the tag to make sure it matches.
                    boolean tagMatches = checkTag(iv, url);
                    // A view that was rebound before this task ran gets nothing, not even the
                    // placeholder, and no listener is called.
                    if (!tagMatches)
                        return;

                    //If it's the correct image, set the placeholder.
                    if (placeHolderDrawable != null)
                        loadImage(iv, url, ro, options, placeHolderDrawable, null);

                    //Check the in-memory cache first.
                    Bitmap memCacheBitmap = null;
                    // With useMemCache off, the cache is neither read here nor written after
                    // decoding.
                    if (options.useMemCache)
                        memCacheBitmap = getBitmapFromMemCache(url);

                    //If we weren't able to load memory cache image
                    if (memCacheBitmap == null) {
                        //Define our image listener for fetching images from our API.
                        final IContentManager.IContentListener<ByteContent> imageListener = new IContentManager.IContentListener<ByteContent>() {
                            // Receives bytes from either the cache manager or the content manager.
                            // The bytes go to the helper for decryption, sizing and decoding. The
                            // caller is told of success only after Glide has a bitmap ready, not
                            // when the bytes arrive.
                            @Override
                            public void deliverContent(ByteContent content) {
                                try {
                                    //Make sure the image isn't null
                                    if (content != null) {
                                        byte[] imageContent = content.getContent();
                                        // A ByteContent without a byte array is treated like a
                                        // missing ByteContent, and both fail with INVALID_IMAGE
                                        // without any decode attempt.
                                        if (imageContent != null) {
                                            // The helper casts this listener to
                                            // RequestListener<Bitmap>, which matches the
                                            // asBitmap() request it builds for byte arrays.
                                            loadImage(iv, url, ro, options, imageContent, new RequestListener<Bitmap>() {
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                    try {
                                                        // Decode failures are reported as CONNECTION_ERROR
                                                        // carrying Glide's exception. They go through
                                                        // contentListener, which also requests the fallback.
                                                        if (contentListener != null)
                                                            contentListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                                    }
                                                    catch (Exception ex) {
                                                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                                        ce.setInternalException(ex);
                                                        ReaderManager.getInstance().reportError(ce);
                                                    }
                                                    // Returning false lets Glide go on to show the error
                                                    // drawable set in ro.
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                    try {
                                                        // Glide's into(ImageView) uses a ViewTarget, so this
                                                        // is the branch normally taken. Any other target
                                                        // type skips both caching and the listener call.
                                                        if (target instanceof ViewTarget) {
                                                            // The cache key is the requested URL, whatever
                                                            // the view shows now. If the view's tag has been
                                                            // cleared, nothing is cached and the listener gets
                                                            // no deliverContent.
                                                            String tag = (String) ((ViewTarget) target).getView().getTag(R.id.tag_imageUrl);
                                                            if (!TextUtils.isEmpty(tag)) {
                                                                if (options.useMemCache) {
                                                                    //Add image to memory cache
                                                                    addToMemCache(url, Bitmap.createBitmap(resource));
                                                                }

                                                                //Pass it back to origin
                                                                if (contentListener != null)
                                                                    contentListener.deliverContent(content);
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                        ce.setInternalException(e);
                                                        ReaderManager.getInstance().reportError(ce);
                                                    }
                                                    // Returning false lets Glide set the bitmap on the
                                                    // view itself.
                                                    return false;
                                                }
                                            });
                                        } else {
                                            if (contentListener != null)
                                                contentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                        }
                                    } else {
                                        if (contentListener != null)
                                            contentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                    }
                                } catch (Exception e) {
                                    // An exception while handing the bytes to the helper is
                                    // reported. The caller then sees a generic UNKNOWN failure
                                    // instead of the original exception.
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                    if (contentListener != null)
                                        contentListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                }
                            }

                            // Source lookup failed. The fallback is set directly on the UI thread
                            // here, and contentListener.failed then also requests it through the
                            // Glide helper, so the view is given the fallback by both paths.
                            @Override
                            public void failed(ContentException contentException) {
                                try {
                                    if (fallBackDrawable != null)
                                        mUiHandler.post(() -> {
                                            if (iv != null)
                                                iv.setImageDrawable(fallBackDrawable);
                                        });

                                    Log.e(TAG, "Failed to load image: " + url);
                                    if (contentListener != null)
                                        contentListener.failed(contentException);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }
                        };

                        //Check to see if we can directly fetch a URL for our image.
                        if (PSUtils.isValidUrl(url)) {

                            //If our download options are set to check for our downloaded version of the images.
                            if (options != null && options.checkForDownloaded) {
                                // The stored copy is tried first. Every path through success and
                                // failure that does not deliver cached bytes falls back to the
                                // content manager fetch.
                                mReaderManager.getCacheManager().getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener(){
                                    //Override Success
                                    @Override
                                    public void success(CachedObject cachedObject) {
                                        //If the object was available
                                        if (cachedObject != null) {
                                            try {
                                                //An expired object that is not from a zip is fetched again.
                                                if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                                    // Objects from a zip skip this refetch even when
                                                    // expired and go on to the checks below.
                                                    mReaderManager.getContentManager().getImage(url, new ContentOptions(options), imageListener);
                                                    return;
                                                }
                                                // Flagged before wrapping, so both delivery paths
                                                // below hand imageListener a ByteContent built from
                                                // an object marked as cached.
                                                cachedObject.setIsFromCache(true);
                                                // Bytes already held on the object are used without
                                                // reading the disk.
                                                if(cachedObject.data != null){
                                                    final ByteContent byteContent = new ByteContent(cachedObject);
                                                    imageListener.deliverContent(byteContent);
                                                    return;
                                                }
                                                // An object with neither in-memory bytes nor a
                                                // directory path falls through to the network fetch
                                                // below.
                                                if(!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                    //Read the cached bytes from disk.
                                                    cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                                    // A null or zero-length read counts as a miss and
                                                    // also falls through to the fetch.
                                                    if(cachedObject.data != null && cachedObject.data.length > 0) {
                                                        final ByteContent byteContent = new ByteContent(cachedObject);
                                                        imageListener.deliverContent(byteContent);
                                                        return;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Errors while using the stored copy are reported
                                                // and then fall through to the content manager
                                                // fetch. downloadImage instead fails its listener at
                                                // this point.
                                                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                ce.setInternalException(e);
                                                ReaderManager.getInstance().reportError(ce);
                                            }
                                        }
                                        // Reached when cachedObject is null, has no usable bytes,
                                        // or threw while being read.
                                        try {
                                            //Try to pull image from content manager
                                            mReaderManager.getContentManager().getImage(url, new ContentOptions(options), imageListener);
                                        }
                                        catch (Exception e){
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                            ce.setInternalException(e);
                                            ReaderManager.getInstance().reportError(ce);
                                        }
                                    }

                                    //Override Failure
                                    @Override
                                    public void failure(String info) {
                                        // The failure's info string is dropped, and the image is
                                        // simply fetched from the content manager.
                                        try {
                                            //Try to pull image from content manager
                                            mReaderManager.getContentManager().getImage(url, new ContentOptions(options), imageListener);
                                        }
                                        catch (Exception e){
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                            ce.setInternalException(e);
                                            ReaderManager.getInstance().reportError(ce);
                                        }
                                    }
                                });
                            } else {
                                //Try to pull image from content manager
                                mReaderManager.getContentManager().getImage(url, new ContentOptions(options), imageListener);
                            }
                        } else {

                            //Not a URL, so try to resolve it as a local drawable resource.
                            Drawable drawable = getDrawable(iv.getContext(), url, null);
                            // Strings that fail PSUtils.isValidUrl are looked up as drawable
                            // resource names. The null listener means an unknown name returns null
                            // with no callback, so the else branch below reports INVALID_IMAGE
                            // itself.
                            if(drawable != null){
                                // The helper builds an asDrawable request at original size for
                                // this Drawable, so the listener type here is
                                // RequestListener<Drawable>.
                                loadImage(iv,url, ro, options, drawable, new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        try {
                                            if(contentListener != null)
                                                contentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG, e));
                                        } catch (Exception e1) {
                                            // If the caller's failed handler throws here, the
                                            // error is only printed, not reported.
                                            e1.printStackTrace();
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        try {
                                            if(contentListener != null) {
                                                // A resource drawable has no bytes, so success is
                                                // signalled with null content. Callers must accept a
                                                // null ByteContent.
                                                contentListener.deliverContent(null);
                                            }
                                        }
                                        catch (Exception e){
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                            ce.setInternalException(e);
                                            ReaderManager.getInstance().reportError(ce);
                                        }
                                        return false;
                                    }
                                });
                            } else { //If there is still no local drawable
                                if (contentListener != null)
                                    contentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                            }
                        }
                    } else {
                        // Memory-cache hit. The cached Bitmap is shown at its original size,
                        // nothing is fetched, and success again delivers null content. If the
                        // bitmap has been recycled, the helper builds no request and neither
                        // listener method is called.
                        loadImage(iv, url, ro, options, memCacheBitmap, new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                try {
                                    if (contentListener != null)
                                        contentListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                }
                                catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                try {
                                    if(contentListener != null)
                                        contentListener.deliverContent(null);
                                }
                                catch (Exception e){
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                                return false;
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception in the posted task is reported and then forwarded through
                    // contentListener, which also requests the fallback. A throw from that
                    // listener is only reported.
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);

                    try {
                        if (contentListener != null)
                            contentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    } catch (Exception listenerException) {
                        ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(listenerException);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }
            });

        }
        catch (Exception e){
            // Exceptions before posting, such as a null options, go straight to the caller's
            // listener, bypassing the wrapper, so no fallback is requested.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
            if(imageContentListener != null){
                try {
                    imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION,TAG, e));
                }
                catch (Exception e1){
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Implement hook with Glide.
     * @param imageView - Image View that loaded image will be loaded onto.
     * @param imageUrl - URL of image we want to display on the Image View.
     * @param imageOptions - {@link ImageOptions Attributes related to how the image should be displayed on the {@link ImageView Image View}.}
     */
    final void loadImage(ImageView imageView, final String imageUrl, RequestOptions baseRo, ImageOptions imageOptions, Object resource, RequestListener<?> listener){
        // Builds one Glide request for a byte array, Bitmap or Drawable and posts its into() call
        // to the UI thread. Any other resource, including null, produces no request and calls no
        // listener. The listener's generic type must match the resource: Bitmap for byte arrays
        // and Bitmaps, Drawable for Drawables.
        try {
            //Get context from ImageView.
            final Context context = imageView.getContext();

            //If the context isn't destroyed.
            if (!PSUtils.isDestroyed(context)) {
                //Check the tag to make sure it matches.
                boolean tagMatches = checkTag(imageView, imageUrl);
                // The tag is checked here, by the caller before this, and again right before
                // into(), because the view can be rebound between any two of these steps.
                if (!tagMatches)
                    return;

                GlideRequest request;
                // mDefaultRequestOptions (no disk cache, immediate priority, memory cache skipped)
                // is set first, and baseRo's placeholder, fallback and error are applied on top of
                // it.
                GlideRequests requests = GlideApp.with(context)
                        .setDefaultRequestOptions(mDefaultRequestOptions)
                        .applyDefaultRequestOptions(baseRo);

                if (resource instanceof byte[]) {
                    byte[] content = (byte[]) resource;
                    // Only byte arrays are decrypted. The key comes from a page id read out of
                    // imageUrl.
                    if (imageOptions != null && imageOptions.isEncrypted) {
                        //Get decryption key
                        String key = PSEncryptionManager.getDecryptionKey(PSEncryptionManager.getPageGuidFromUri(imageUrl));
                        // The decrypted bytes replace content for both the bounds decode and the
                        // Glide load below.
                        content = mReaderManager.getEncryptionManager().decryptImage(content, key);
                    }

                    // Get the dimensions of the Bitmap
                    final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeByteArray reads only the header into
                    // outWidth and outHeight and allocates no pixels. Bytes that cannot be decoded
                    // leave both at -1.
                    bmOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeByteArray(content, 0, content.length, bmOptions);
                    int height = bmOptions.outHeight;
                    int width = bmOptions.outWidth;

                    // Scaling applies when either side reaches the screen's. The side with the
                    // smaller screen-to-image ratio is pinned to the screen, and the other keeps
                    // the aspect ratio. Example on a 1080x1920 screen: a 2160x1440 image gives
                    // ratios 0.5 and 1.33, so width becomes 1080 and height round(1080 × 0.667) =
                    // 720.
                    if(width >= mScreenSize[0] || height >= mScreenSize[1]){
                        float widthPercent = (float)mScreenSize[0]/width;
                        float heightPercent = (float)mScreenSize[1]/height;

                        // Equal ratios pin the width.
                        if(widthPercent <= heightPercent){
                            double aspectRatio = (double)height / (double)width;
                            width =  mScreenSize[0];
                            height = (int)Math.round(width * aspectRatio);
                        }
                        else{
                            // Example on a 1080x1920 screen: a 1000x3840 image gives ratios 1.08
                            // and 0.5, so height becomes 1920 and width round(1920 × 0.2604) =
                            // 500.
                            double aspectRatio = (double)width / (double)height;
                            width = (int)Math.round(mScreenSize[1] * aspectRatio);
                            height = mScreenSize[1];
                        }
                    }

                    // Undecodable bytes (-1) and zero sizes skip the request. No listener is
                    // called, and the placeholder already shown stays.
                    if(width > 0 && height > 0) {
                        // The computed size goes to override(), so Glide decodes the bytes to fit
                        // within it rather than to the view's laid-out size.
                        request = requests.asBitmap()
                                .addListener((RequestListener<Bitmap>) listener)
                                .load(content)
                                .override(width, height);
                    }
                    else {
                        Log.e(TAG, "loadImage - bitmap width: " + width + " height: " + height);
                        request = null;
                    }


                } else if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;
                    // A recycled bitmap cannot be drawn, so no request is built for it.
                    if(bitmap.isRecycled())
                        request = null;
                    else
                        request = requests.asBitmap()
                            .addListener((RequestListener<Bitmap>) listener)
                            .load(bitmap)
                            .override(Target.SIZE_ORIGINAL);
                } else if (resource instanceof Drawable) {
                    Drawable drawable = (Drawable) resource;
                    request = requests.asDrawable()
                            .addListener((RequestListener<Drawable>) listener)
                            .load(drawable)
                            .override(Target.SIZE_ORIGINAL);
                } else {
                    request = null;
                }

                //If this is a request
                if(request != null) {
                    //Set downsample strategy
                    final GlideRequest glideRequest = request.downsample(DownsampleStrategy.FIT_CENTER)
                            .transition(GenericTransitionOptions.with(android.R.anim.fade_in));

                    //Perform load on UI thread
                    mUiHandler.post(() -> {
                        try {
                            // The context may have been destroyed, or the view rebound, while this
                            // post waited in the main queue, so both checks are repeated just
                            // before into().
                            if (!PSUtils.isDestroyed(context)) {
                                //Check the tag to make sure it matches.
                                boolean tagStillMatches = checkTag(imageView, imageUrl);
                                if (tagStillMatches)
                                    glideRequest.into(imageView);
                            }
                        }
                        catch (Exception e){
                            ContentException ce1 = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                            ce1.setInternalException(e);
                            ReaderManager.getInstance().reportError(ce1);
                        }
                    });
                }
            }
        }
        catch (Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Get drawable from local resources.
     * @param context The context we are working with.
     * @param drawableName The name of the drawable referenced.
     * @return The drawable, or null if it could not be found.
     */
    @Override
    public Drawable getDrawable(Context context, String drawableName){
        // An unknown name returns null with no callback, because no listener is passed.
        return getDrawable(context, drawableName, null);
    }

    /**
     * getIdentifier returns 0 when the context's package has no drawable of that name, so only
     * positive ids are loaded. An unknown name or a null drawable calls listener.failed with
     * INVALID_IMAGE, and the method returns null. Exceptions are only reported, without calling
     * the listener.
     */
    @Override
    public Drawable getDrawable(Context context, String drawableName, IContentManager.IContentListener<ByteContent> listener){
        try {
            //Check the drawable name.
            int resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (resourceId > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                } else {
                    if(listener != null)
                        listener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                }
            } else {
                if(listener != null)
                    listener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return null;
    }

    /**
     * Follows the same source order as loadImage, but with default ImageOptions, no view and no
     * decoding. The caller gets raw ByteContent, or PNG bytes re-encoded from a memory-cache hit.
     * Results are delivered from the background thread or from the cache and content managers'
     * callbacks, and are never posted to the UI thread here.
     */
    @Override
    public void downloadImage(Context context, final String url, final IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            // The defaults decide whether the memory cache and downloaded copies are checked, and
            // this method gives callers no way to change them.
            final ImageOptions imageOptions = new ImageOptions();
            //Get our drawable resources.
            final Drawable fallBackDrawable = ContextCompat.getDrawable(mApplication, imageOptions.fallbackResource);

            //Create our listener
            final IContentManager.IContentListener<ByteContent> contentListener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent byteContent) {
                    try {
                        if (imageContentListener != null)
                            imageContentListener.deliverContent(byteContent);
                    }
                    catch (Exception e){
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }

                @Override
                public void failed(ContentException contentException) {
                    try {
                        if (imageContentListener != null)
                            imageContentListener.failed(contentException);
                    }
                    catch (Exception e){
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                }
            };

            mHandler.post(() -> {
                try {

                    //Check the in-memory cache first.
                    Bitmap memCacheBitmap = null;
                    if (imageOptions.useMemCache)
                        memCacheBitmap = getBitmapFromMemCache(url);

                    //If we weren't able to load memory cache image
                    if (memCacheBitmap == null) {
                        //Define our image listener for fetching images from our API.
                        final IContentManager.IContentListener<ByteContent> imageListener = new IContentManager.IContentListener<ByteContent>() {
                            // Passes bytes straight to the caller. Nothing is decoded, decrypted
                            // or stored in mMemCache, so downloads never fill the memory cache.
                            @Override
                            public void deliverContent(ByteContent content) {
                                try {
                                    //Make sure the image isn't null
                                    if (content != null) {
                                        byte[] imageContent = content.getContent();
                                        if (imageContent != null) {
                                            //If our listener is set
                                            if (imageContentListener != null)
                                                imageContentListener.deliverContent(content);
                                        } else {
                                            if (imageContentListener != null)
                                                imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                        }
                                    } else {
                                        if (imageContentListener != null)
                                            imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                    }
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                    if (imageContentListener != null)
                                        imageContentListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                }
                            }

                            @Override
                            public void failed(ContentException contentException) {
                                try {
                                    Log.e(TAG, "Failed to load image: " + url);
                                    if (imageContentListener != null)
                                        imageContentListener.failed(contentException);
                                } catch (Exception e) {
                                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    ce.setInternalException(e);
                                    ReaderManager.getInstance().reportError(ce);
                                }
                            }
                        };

                        //Check to see if we can directly fetch a URL for our image.
                        if (PSUtils.isValidUrl(url)) {

                            //If our download options are set to check for our downloaded version of the images.
                            if (imageOptions != null && imageOptions.checkForDownloaded) {
                                // Follows the same stored-copy rules as loadImage, except that an
                                // exception while using the stored copy fails the listener and
                                // stops, with no fallback to the fetch.
                                mReaderManager.getCacheManager().getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener(){
                                    //Override Success
                                    @Override
                                    public void success(CachedObject cachedObject) {
                                        //If the object was available
                                        if (cachedObject != null) {
                                            try {
                                                //An expired object that is not from a zip is fetched again.
                                                if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                                    mReaderManager.getContentManager().getImage(url, new ContentOptions(imageOptions), imageListener);
                                                    return;
                                                }
                                                cachedObject.setIsFromCache(true);
                                                if(cachedObject.data != null){
                                                    final ByteContent byteContent = new ByteContent(cachedObject);
                                                    imageListener.deliverContent(byteContent);
                                                    return;
                                                }
                                                if(!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                    //Read the cached bytes from disk.
                                                    cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                                    if(cachedObject.data != null && cachedObject.data.length > 0) {
                                                        final ByteContent byteContent = new ByteContent(cachedObject);
                                                        imageListener.deliverContent(byteContent);
                                                        return;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                ce.setInternalException(e);
                                                ReaderManager.getInstance().reportError(ce);
                                                try {
                                                    if (imageContentListener != null)
                                                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                                } catch (Exception ex) {
                                                    ContentException ce1 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                    ce1.setInternalException(ex);
                                                    ReaderManager.getInstance().reportError(ce1);
                                                }
                                                return;
                                            }
                                        }
                                        try {
                                            //Try to pull image from content manager
                                            mReaderManager.getContentManager().getImage(url, new ContentOptions(imageOptions), imageListener);
                                        }
                                        catch (Exception e){
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                            ce.setInternalException(e);
                                            ReaderManager.getInstance().reportError(ce);
                                        }
                                    }

                                    //Override Failure
                                    @Override
                                    public void failure(String info) {
                                        try {
                                            //Try to pull image from content manager
                                            mReaderManager.getContentManager().getImage(url, new ContentOptions(imageOptions), imageListener);
                                        }
                                        catch (Exception e){
                                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
                                            ce.setInternalException(e);
                                            ReaderManager.getInstance().reportError(ce);
                                        }
                                    }
                                });
                            } else {
                                //Try to pull image from content manager
                                mReaderManager.getContentManager().getImage(url, new ContentOptions(imageOptions), imageListener);
                            }
                        } else {
                            // Any string that fails PSUtils.isValidUrl, resource names included,
                            // is rejected with an EXCEPTION reason, because this method does no
                            // drawable lookup.
                            if (imageContentListener != null)
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, new Exception("Empty Image URL")));
                        }
                    } else if (memCacheBitmap != null) {
                        try {
                            // PNG is lossless, so the quality of 100 has no effect. The bytes are
                            // a fresh encoding of the cached bitmap, not the originally fetched
                            // file, and may differ from it in size and format.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            //Blocking call
                            memCacheBitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
                            byte[] imageContent = stream.toByteArray();

                            // Built with the no-argument constructor and only its content set,
                            // unlike the stored-copy path, which wraps a CachedObject.
                            ByteContent byteContent = new ByteContent();
                            byteContent.setContent(imageContent);
                            //If our listener is set
                            if (imageContentListener != null)
                                imageContentListener.deliverContent(byteContent);
                        } catch (Exception e) {
                            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            ce.setInternalException(e);
                            ReaderManager.getInstance().reportError(ce);
                            if (imageContentListener != null)
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                } catch (Exception e) {
                    // Exceptions in the posted task fail the listener with the original exception
                    // attached.
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);
                    if (imageContentListener != null)
                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            });
        }
        catch (Exception e){
            // Exceptions before posting are only reported. Unlike loadImage, the caller's listener
            // is not called here.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION,TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void tint(ImageView imageView, int color){

    }
}
