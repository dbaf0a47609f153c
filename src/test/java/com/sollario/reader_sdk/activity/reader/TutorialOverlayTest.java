package com.sollario.reader_sdk.activity.reader;

import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.EDITION;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sollario.reader_sdk.SdkTestEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Job 12: the tutorial over the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialOverlayTest {

    /** Shown over the first reader, gone after a tap, and not shown over the next reader. */
    @Test
    public void showsOnFirstUseAndHidesOnTap() throws Exception {
        SdkTestEnvironment.startSdk();
        ReaderContainerActivity reader = open(EDITION);
        assertFalse(reader.mTutorialView.isHidden());
        assertEquals(1f, reader.mTutorialView.getAlpha(), 0f);

        reader.mTutorialView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, reader.mTutorialView.getVisibility());

        assertTrue(open(EDITION).mTutorialView.isHidden());
    }
}
