/*
 * Drives the SDK's action bus with recording observers that append "name:ACTION" to mHeard, and
 * asserts the exact order of what they hear. The tests pin down duplicate registration, disabling
 * and re-enabling, forced notification of disabled observers, and ReaderActionListener injecting
 * parameters. They also cover changes to the observer list made during a notify. Thrown exceptions
 * and reported errors must become THROWN_ERROR actions, delivered to the observers inside the
 * notify that caused them. The last tests cover the debug-only toast for unsupported actions and
 * the mapping from system actions back to the user action behind them.
 */
package com.sollario.reader_sdk;

import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static org.junit.Assert.*;

import android.view.View;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.action.ReaderActionListener;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.Consts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: the SDK's action bus. */
@RunWith(RobolectricTestRunner.class)
public class PSActionManagerTest {

    /**
     * Taken from a started SDK before each test.
     */
    private IActionManager mBus;
    /**
     * The shared log all recording observers append to; the tests compare its order.
     */
    private final List<String> mHeard = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        mBus = SdkTestEnvironment.startSdk().getActionManager();
    }

    private IActionListener observer(String name) {
        // The lambda returns List.add's true. Later observers still hear after it, so this return
        // value does not stop delivery.
        return action -> mHeard.add(name + ":" + action.getName());
    }

    @Test
    public void clickedButtonReachesEnabledObservers() {
        IActionListener a = observer("a"), b = observer("b");
        mBus.addObserver(a);
        mBus.addObserver(b);
        // Registering a again must not make it hear twice.
        mBus.addObserver(a);
        View button = new View(app());
        // The click listener notifies the bus with this action on each click.
        button.setOnClickListener(mBus.getOnActionClickedListener(new Action(ActionName.OPEN_NEXT_PAGE, "test")));

        button.performClick();
        mBus.disableObserver(a);
        button.performClick();
        mBus.enableObserver(a);
        mBus.removeObserver(b);
        button.performClick();
        // Click 1 reaches a and b, click 2 only b (a disabled), click 3 only a (re-enabled, b
        // removed).
        assertEquals(Arrays.asList("a:OPEN_NEXT_PAGE", "b:OPEN_NEXT_PAGE", "b:OPEN_NEXT_PAGE", "a:OPEN_NEXT_PAGE"), mHeard);
        // An Action built with no name gets no click listener.
        assertNull(mBus.getOnActionClickedListener(new Action()));
    }

    @Test
    public void forcedActionReachesDisabledObserverAndReaderListenerAddsParamsFirst() {
        IActionListener a = observer("a");
        mBus.addObserver(a);
        // Observer a is disabled. The ReaderActionListener writes PAGE_NUM 4 in addParams and logs
        // nothing itself.
        mBus.disableObserver(a);
        mBus.addObserver(new ReaderActionListener() {
            @Override
            public void addParams(Action action) {
                action.addParam(Action.ActionParam.PAGE_NUM, 4);
            }

            @Override
            public boolean handleAction(Action action) {
                return false;
            }
        });
        Action action = new Action(ActionName.SHARE_PAGE, "test");
        mBus.notify(action);
        // An unforced action skips disabled a, and no other observer logs anything.
        assertTrue(mHeard.isEmpty());

        // Forcing makes the notify reach a even though it is disabled. The observer added next
        // reads PAGE_NUM, which shows addParams has already run.
        action.setForceNotify(true);
        mBus.addObserver(act -> mHeard.add("page " + act.getParams().get(Action.ActionParam.PAGE_NUM)));
        mBus.notify(action);
        assertEquals(Arrays.asList("a:SHARE_PAGE", "page 4"), mHeard);
    }

    @Test
    public void observerChangesDuringNotifyApplyAfterItEvenWhenAnObserverReportsAnError() {
        IActionListener late = observer("late");
        IActionListener gone = observer("gone");
        mBus.addObserver(observer("first"));
        mBus.addObserver(action -> {
            if (action.getName() == ActionName.OPEN_POPUP) {
                // The error is reported while OPEN_POPUP is still being delivered. Its
                // THROWN_ERROR must reach first, gone and last before the rest of the observers
                // hear OPEN_POPUP.
                ReaderManager.getInstance().reportError(new ContentException(ContentException.Reason.EXCEPTION, "test"));
            }
            return false;
        });
        mBus.addObserver(action -> {
            if (action.getName() == ActionName.OPEN_POPUP) {
                // Both changes are made mid-notify. gone still hears OPEN_POPUP, and late hears it
                // after everyone else.
                mBus.addObserver(late);
                mBus.removeObserver(gone);
            }
            return false;
        });
        mBus.addObserver(gone);
        mBus.addObserver(observer("last"));

        mBus.notify(new Action(ActionName.OPEN_POPUP, "test"));
        assertEquals(Arrays.asList("first:OPEN_POPUP", "first:THROWN_ERROR", "gone:THROWN_ERROR", "last:THROWN_ERROR",
                "gone:OPEN_POPUP", "last:OPEN_POPUP", "late:OPEN_POPUP"), mHeard);
        mHeard.clear();
        mBus.notify(new Action(ActionName.CLOSE_VIEW, "test"));
        // After the notify, gone is removed and late is registered last.
        assertEquals(Arrays.asList("first:CLOSE_VIEW", "last:CLOSE_VIEW", "late:CLOSE_VIEW"), mHeard);
    }

    @Test
    public void throwingObserverIsReportedAsThrownErrorAndOthersStillHear() {
        List<Object> errors = new ArrayList<>();
        mBus.addObserver(action -> {
            if (action.getName() == ActionName.THROWN_ERROR) {
                errors.add(action.getParams().get(Action.ActionParam.EXCEPTION));
                return true;
            }
            // The bus must catch this, wrap it in a ContentException and notify THROWN_ERROR
            // before other observers hear PRINT_PAGE.
            throw new IllegalStateException("broken observer");
        });
        mBus.addObserver(observer("other"));
        mBus.notify(new Action(ActionName.PRINT_PAGE, "test"));
        assertEquals(Arrays.asList("other:THROWN_ERROR", "other:PRINT_PAGE"), mHeard);
        assertEquals(1, errors.size());
        // The wrapped exception keeps the observer's original throwable as its internal exception.
        assertTrue(((ContentException) errors.get(0)).getInternalException() instanceof IllegalStateException);

        ContentException reported = new ContentException(ContentException.Reason.EXCEPTION, "test");
        ReaderManager.getInstance().reportError(reported);
        // reportError must pass the very same exception object as the EXCEPTION parameter.
        assertSame(reported, errors.get(1));
    }

    @Test
    public void notSupportedActionToastsOnlyInDebug() {
        // Counting toasts before and after tells whether this call showed one, whatever earlier
        // tests showed.
        int toasts = ShadowToast.shownToastCount();
        mBus.handleNotSupported(app(), new Action(ActionName.TOGGLE_TTS_DIALOG, "test"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Consts.isDebug is a static flag, so the finally block resets it for other tests.
        Consts.isDebug = true;
        try {
            mBus.handleNotSupported(app(), new Action(ActionName.TOGGLE_TTS_DIALOG, "test"));
            assertEquals("toggleTtsDialog not supported", ShadowToast.getTextOfLatestToast());
        } finally {
            Consts.isDebug = false;
        }
    }

    @Test
    public void systemActionsTranslateToTheUserActionsBehindThem() {
        // Each pair maps a system action to the user action expected from translation. A user
        // action maps to itself, and THROWN_ERROR maps to none.
        ActionName[][] pairs = {
                {ActionName.DOWNLOAD_EDITION, ActionName.DOWNLOAD_EDITION},
                {ActionName.UPDATED_FIT_TO_WIDTH, ActionName.TOGGLE_FIT_TO_WIDTH},
                {ActionName.DOWNLOAD_EDITION_STARTED, ActionName.DOWNLOAD_EDITION},
                {ActionName.DOWNLOAD_EDITION_FINISHED, ActionName.DOWNLOAD_EDITION},
                {ActionName.DOWNLOAD_EDITION_FAILED, ActionName.DOWNLOAD_EDITION},
                {ActionName.DELETED_EDITION, ActionName.DOWNLOAD_EDITION},
                {ActionName.BOOKMARK_ADDED, ActionName.ADD_BOOKMARK},
                {ActionName.BOOKMARK_REMOVED, ActionName.ADD_BOOKMARK},
                {ActionName.PAGE_SAVED, ActionName.DOWNLOAD_PAGE},
                {ActionName.PAGE_DELETED, ActionName.DOWNLOAD_PAGE},
                {ActionName.THROWN_ERROR, null}};
        for (ActionName[] pair : pairs) {
            // The message names the pair that failed.
            assertEquals(pair[0].name(), pair[1], mBus.translateSystemActionToUserAction(new Action(pair[0], "test")));
        }
    }
}
