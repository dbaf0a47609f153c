/*
 * Checks the reader's menu drawer and floating menu button against the menu from the server
 * config. setUp starts the SDK, takes the config menu, opens the sample edition and adds an
 * observer that records the name of every action sent, so the tests can tell when, and whether, a
 * row or a tap sent its action. settleDrawer steps the drawer's slide, because Robolectric draws
 * no frames, and touch builds raw motion events for the drag tests.
 */
package com.sollario.reader_sdk.activity.reader;

import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.EDITION;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.currentPage;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.settleDrawer;
import static com.sollario.reader_sdk.activity.reader.ReaderTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.SdkTestEnvironment;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.menu.PSMenuFAB;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 11: the reader's menu drawer and menu button, built from the config the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

    private ReaderManager mReaderManager;
    private PSConfigMenu mMenu;
    private ReaderContainerActivity mReader;
    /**
     * A copy-on-write list, so contains can run over it while the observer appends from whatever
     * thread notify uses.
     */
    private final List<Action.ActionName> mSent = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mReaderManager = SdkTestEnvironment.startSdk();
        mMenu = mReaderManager.getConfigManager().getConfig().menu;
        mReader = open(EDITION);
        // add on a list returns true, so the observer always returns false after recording the
        // name.
        mReaderManager.getActionManager().addObserver(action -> mSent.add(action.getName()) && false);
    }

    /** The toolbar's menu icon opens the drawer on the config's rows; a tapped row's action goes out once the drawer has closed. */
    @Test
    public void drawerListsConfigItemsAndSendsTappedActionAfterClosing() throws Exception {
        ArrayList<View> menuIcon = new ArrayList<>();
        // The menu icon is found by its content description, and exactly one view may carry it.
        mReader.mReaderToolbar.findViewsWithText(menuIcon, mReader.getString(R.string.open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, menuIcon.size());
        menuIcon.get(0).performClick();
        settleDrawer(mReader);
        assertTrue(mReader.mMenuDrawer.isDrawerOpen());

        List<String> expected = new ArrayList<>();
        // The drawer must list the header's current label first, then each item's current label,
        // in config order.
        expected.add(mMenu.header.getCurrentConfigItemState().label);
        for (PSConfigItem item : mMenu.items) {
            expected.add(item.getCurrentConfigItemState().label);
        }
        RecyclerView rows = mReader.mMenuDrawer.getMenuHelper().rightRecycler;
        List<String> shown = new ArrayList<>();
        View fitToWidth = null;
        View closeReader = null;
        // getChildCount counts only rows that are laid out, so every expected row has to fit on
        // screen for the lists to match.
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.menu_title_tv)).getText().toString());
            if ("Fit to width".equals(shown.get(i))) {
                fitToWidth = rows.getChildAt(i);
            } else if ("Close reader".equals(shown.get(i))) {
                closeReader = rows.getChildAt(i);
            }
        }
        assertEquals(expected, shown);

        // Waits until the pager shows its first position and position 1 holds the two-page spread
        // "2-3".
        waitFor(() -> "1".equals(currentPage(mReader)) && mReader.mReaderFragment.getPageNumberString(1).equals("2-3"));
        fitToWidth.performClick();
        // The action is not sent on the tap itself but only once the drawer has finished closing.
        assertFalse(mSent.contains(Action.ActionName.TOGGLE_FIT_TO_WIDTH));
        settleDrawer(mReader);
        assertFalse(mReader.mMenuDrawer.isDrawerOpen());
        assertTrue(mSent.contains(Action.ActionName.TOGGLE_FIT_TO_WIDTH));
        // With fit to width on, position 1 holds a single page instead of the spread.
        waitFor(() -> mReader.mReaderFragment.getPageNumberString(1).equals("2"));

        // with nothing over the reader, Close closes it
        mReader.mMenuDrawer.openDrawer();
        settleDrawer(mReader);
        closeReader.performClick();
        settleDrawer(mReader);
        // With no popup open, the Close row finishes the reader activity.
        assertTrue(mReader.isFinishing());
    }

    /** The button takes the config's colours and image, drags only within its parent, springs back, and a tap opens the menu. */
    @Test
    public void fabStyledFromConfigDragsWithinParentAndTaps() throws Exception {
        PSMenuFAB fab = mReader.mMenuFab;
        PSConfigItemState state = mMenu.fab.getCurrentConfigItemState();
        assertEquals(state.backgroundColor, fab.getBackgroundTintList().getDefaultColor());
        assertEquals(new PorterDuffColorFilter(state.tintColor, PorterDuff.Mode.SRC_ATOP), fab.getColorFilter());
        assertEquals(state.url, fab.getTag(R.id.tag_imageUrl));
        // The image named by the config URL is loaded on a later step, so the drawable appears
        // only after a wait.
        waitFor(() -> fab.getDrawable() != null);

        float[] start = fab.getInitialPosition();
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        touch(fab, MotionEvent.ACTION_DOWN, start[0] + 5, start[1] + 5);
        // Dragging far past the top-left corner must be clamped, so the button ends at its left
        // and top margins.
        touch(fab, MotionEvent.ACTION_MOVE, -1000, -1000);
        touch(fab, MotionEvent.ACTION_UP, -1000, -1000);
        // Runs a second of looper time so any settle animation ends before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(margins.leftMargin, fab.getX(), 0.5);
        assertEquals(margins.topMargin, fab.getY(), 0.5);
        // The tutorial's copy of the button follows the button's new height.
        assertEquals(fab.getY(), mReader.mTutorialView.findViewById(R.id.tutorial_fabButton).getY(), 0.5);
        // A drag is not a tap, so no TOGGLE_MENU is sent.
        assertFalse(mSent.contains(Action.ActionName.TOGGLE_MENU));

        // resetPosition animates back to the position recorded before the drag.
        fab.resetPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(start[0], fab.getX(), 0.5);
        assertEquals(start[1], fab.getY(), 0.5);

        touch(fab, MotionEvent.ACTION_DOWN, start[0] + 5, start[1] + 5);
        // A one-pixel move between down and up still counts as a tap, which sends TOGGLE_MENU and
        // opens the drawer.
        touch(fab, MotionEvent.ACTION_UP, start[0] + 6, start[1] + 5);
        settleDrawer(mReader);
        assertTrue(mSent.contains(Action.ActionName.TOGGLE_MENU));
        assertTrue(mReader.mMenuDrawer.isDrawerOpen());
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        // The raw coordinates become the event's x and y, with down time and event time both now
        // and no meta state.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
