/*
 * Checks the image manager against a local test server inside Robolectric. Each load tags an
 * ImageView in a set-up activity, calls IImageManager.loadImage and polls until a callback has
 * arrived and the view's bitmap matches a predicate. The load helper requires exactly one callback
 * per load, so a load that both delivers and fails, or delivers twice, fails the test.
 * ImageOptions flags switch the memory cache off or turn on decryption, which steers where the
 * bytes come from. downloadImage is checked byte for byte against a direct HTTP fetch that sends
 * the same API key header.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
    /**
     * Every URL here is built on this base, so the tests need a server answering at it.
     */
    private static final String SERVER = "http://127.0.0.1:8089/api/";
    private static final String COVER = SERVER + "editions/5a3d7c10-0000-4000-8000-00000e001000/cover.jpg";
    /**
     * The exact pixel width the drawn cover must have; width(COVER_WIDTH) compares against it with
     * ==.
     */
    private static final int COVER_WIDTH = 297;

    private IImageManager mImages;
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets the manager from a started SDK and an activity
        // that is already created, started and resumed.
        mImages = SdkTestEnvironment.startSdk().getImageManager();
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Every callback of one load: the content delivered ("delivered" for null) or the failure. */
    private static class Calls implements IContentManager.IContentListener<ByteContent> {
        /**
         * Keeps callbacks in arrival order. Every access is synchronized because callbacks may
         * come on another thread while the test thread polls get().
         */
        private final List<Object> mCalls = new ArrayList<>();

        @Override
        public synchronized void deliverContent(ByteContent content) {
            // A null delivery is stored as a marker string, so a test can assertEquals on it and
            // tell it apart from a ByteContent.
            mCalls.add(content == null ? "delivered" : content);
        }

        @Override
        public synchronized void failed(ContentException exception) {
            mCalls.add(exception);
        }

        synchronized List<Object> get() {
            // Returns a copy, so the caller reads a snapshot while later callbacks can still add
            // to the list.
            return new ArrayList<>(mCalls);
        }
    }

    /** An ImageView shown in the activity, tagged with what it is to show, as callers do. */
    private ImageView view(String url) {
        ImageView iv = new ImageView(mActivity);
        iv.setTag(R.id.tag_imageUrl, url);
        // Each call replaces the activity's content, so the new view is the one attached to the
        // window.
        mActivity.setContentView(iv);
        return iv;
    }

    /** Loads until the view shows what is expected and returns the one callback the load gave. */
    private Object load(ImageView iv, String url, ImageOptions options, Predicate<ImageView> shown) throws Exception {
        Calls calls = new Calls();
        mImages.loadImage(iv, url, options, calls);
        // Waits for both conditions, because neither a callback alone nor a drawn bitmap alone
        // proves the load has finished.
        SdkTestEnvironment.waitFor(() -> !calls.get().isEmpty() && shown.test(iv));
        // The message is the whole callback list, so a failure shows every callback that came.
        assertEquals(calls.get().toString(), 1, calls.get().size());
        return calls.get().get(0);
    }

    private static Bitmap bitmap(ImageView iv) {
        Drawable d = iv.getDrawable();
        // Gives null when there is no drawable or it isn't a BitmapDrawable, so the predicates
        // treat the view as not yet shown.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static Predicate<ImageView> width(int width) {
        return iv -> bitmap(iv) != null && bitmap(iv).getWidth() == width;
    }

    private static Predicate<ImageView> drawable(int resId) {
        // Robolectric's shadow records which resource id a bitmap was decoded from, so the
        // fallback or a named drawable can be identified without comparing pixels.
        return iv -> bitmap(iv) != null && shadowOf(bitmap(iv)).getCreatedFromResId() == resId;
    }

    private static ImageOptions noMemoryCache() {
        ImageOptions options = new ImageOptions();
        // With the memory cache off, a repeat load can't be drawn from memory and must go to the
        // disk cache or the network, so its callback carries bytes.
        options.useMemCache = false;
        return options;
    }

    @Test
    public void anImageUrlShowsFromTheNetworkThenFromTheCaches() throws Exception {
        ByteContent fetched = (ByteContent) load(view(COVER), COVER, new ImageOptions(), width(COVER_WIDTH));
        // The first load of the cover has no cached copy, so its bytes must come from the network.
        assertFalse(fetched.isFromCache());

        // With the memory cache bypassed, the second load must be served from the disk cache with
        // the same bytes as the first.
        ByteContent cached = (ByteContent) load(view(COVER), COVER, noMemoryCache(), width(COVER_WIDTH));
        assertTrue(cached.isFromCache());
        assertArrayEquals(fetched.getContent(), cached.getContent());

        // from memory: drawn without bytes
        assertEquals("delivered", load(view(COVER), COVER, new ImageOptions(), width(COVER_WIDTH)));
    }

    @Test
    public void aBadUrlOrNameEndsInTheFallbackAndFailedAndANameShowsItsDrawable() throws Exception {
        String missing = SERVER + "pages/none/page.jpg";
        // The server can't serve this URL, so the view must end with the fallback drawable and the
        // one callback must be a ContentException.
        Object call = load(view(missing), missing, new ImageOptions(), drawable(R.drawable.ui_image_fallback));
        assertTrue(call instanceof ContentException);

        // A plain name that matches no drawable resource ends the same way as the bad URL.
        call = load(view("no_such_drawable"), "no_such_drawable", new ImageOptions(), drawable(R.drawable.ui_image_fallback));
        assertTrue(call instanceof ContentException);

        // A name that matches a drawable resource shows that resource and delivers with no
        // content.
        assertEquals("delivered", load(view("cover_placeholder"), "cover_placeholder", new ImageOptions(), drawable(R.drawable.cover_placeholder)));
    }

    @Test
    public void encryptedPageImagesAreDecrypted() throws Exception {
        String page = SERVER + "pages/5a3d7c10-0000-4000-8000-00000e001003/page.jpg";
        ImageOptions options = noMemoryCache();
        // The page bytes must be decrypted before decoding. Because the memory cache is off, the
        // callback must carry a ByteContent.
        options.isEncrypted = true;
        // a whole page is larger than the screen, so it is scaled to the screen's width
        int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(load(view(page), page, options, width(screenWidth)) instanceof ByteContent);
    }

    @Test
    public void downloadImageDeliversTheBytes() throws Exception {
        // Fetches the cover directly, with the API key header, to get the reference bytes the
        // manager's download must equal.
        HttpURLConnection connection = (HttpURLConnection) new URL(COVER).openConnection();
        connection.setRequestProperty("X-Api-Key", SdkTestEnvironment.apiKey());
        byte[] served = IOUtils.toByteArray(connection.getInputStream());

        Calls calls = new Calls();
        mImages.downloadImage(mActivity, COVER, calls);
        // No view is involved, so only the arrival of a callback is awaited.
        SdkTestEnvironment.waitFor(() -> !calls.get().isEmpty());
        assertEquals(1, calls.get().size());
        assertArrayEquals(served, ((ByteContent) calls.get().get(0)).getContent());
    }
}
