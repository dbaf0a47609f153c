/*
 * Listens to reader actions and drives the feed app's own views in response. handleAction switches
 * on the action name and posts every view change to the UI thread, so it works from whatever
 * thread calls it. The font adjuster and the TTS panel exclude each other: opening one hides the
 * other. Nav-bar state is kept in mNavBarsAreVisible and copied onto the footer. A fragment
 * lifecycle callback hooks the current reader fragment's pager so the footer follows page changes.
 * When the reader fragment is replaced, setReaderFragment must be called, or the new pager is
 * never hooked.
 */
package com.sollario.feedapp.views.actions;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sollario.feedapp.R;
import com.sollario.feedapp.views.CustomToolbar;
import com.sollario.feedapp.views.NavigationFooterView;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;

import java.util.Map;
import java.util.Stack;

/**
 * Handles the reader's actions for the feed reader's own views: the font adjuster and the
 * text-to-speech bar open and close, the TTS bar follows the speech, the footer follows the nav
 * bars and shows the current page, and a page turn fetches new adverts. The reader itself (page
 * turns, nav bar, bookmarks, share, print, page browser) is handled by the reader activity and
 * its fragment.
 */
public class EditionPageActionHelper implements IActionListener {
    private static final String TAG = "PS_" + EditionPageActionHelper.class.getSimpleName();

    private final AppCompatActivity mActivity;
    private final FontAdjusterView mFontAdjuster;
    private final NavigationFooterView mFooter;
    private final PSTextToSpeechView mTextToSpeechView;
    private final IAdvertHandler mAdvertHandler;
    /**
     * GONE rather than INVISIBLE for a footer hidden without a VISIBILITY.
     */
    private final boolean mOverlayMode;
    /**
     * Flipped by a TOGGLE_NAVBAR_VISIBILITY that has no VISIBILITY param. It is read on the UI
     * thread when the footer update runs.
     */
    private boolean mNavBarsAreVisible;
    /**
     * Compared by identity in the lifecycle callback, so only this exact fragment's view gets its
     * pager hooked.
     */
    private PSPopupsReader mReaderFragment;

    /**
     * toolbarActions, toolbar, readerManager, edition and actionStack are not used: the activity
     * and the reader act on those themselves.
     */
    public EditionPageActionHelper(AppCompatActivity activity, Map<String, ReaderActions> toolbarActions, FontAdjusterView fontAdjuster,
                                   NavigationFooterView footer, CustomToolbar toolbar, PSPopupsReader readerFragment, ReaderManager readerManager,
                                   ReaderEdition edition, Stack<Action> actionStack, boolean navBarsAreVisible, boolean overlayMode,
                                   PSTextToSpeechView textToSpeechView, IAdvertHandler advertHandler) {
        mActivity = activity;
        mFontAdjuster = fontAdjuster;
        mFooter = footer;
        mReaderFragment = readerFragment;
        mNavBarsAreVisible = navBarsAreVisible;
        mOverlayMode = overlayMode;
        mTextToSpeechView = textToSpeechView;
        mAdvertHandler = advertHandler;

        // The footer shows the pager's page; the pager exists once the reader fragment's view does
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment fragment, @NonNull View view, @Nullable Bundle savedInstanceState) {
                // The callback is registered non-recursively, so only fragments held directly by
                // the activity's manager are seen. Any other fragment, or a view without
                // reader_pager, gives a null pager and nothing is hooked.
                ViewPager pager = fragment == mReaderFragment ? view.findViewById(R.id.reader_pager) : null;
                if (pager != null) {
                    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            showPage(pager);
                        }
                    });
                    // Posted so the footer also gets the starting page, which onPageSelected does
                    // not report.
                    pager.post(() -> showPage(pager));
                }
            }
        }, false);
    }

    /**
     * The next view created for this fragment is the one whose pager gets hooked, and the advert
     * count starts again.
     */
    public void setReaderFragment(PSPopupsReader readerFragment) {
        mReaderFragment = readerFragment;
        if (mAdvertHandler != null) {
            mAdvertHandler.resetAdCount();
        }
    }

    private void showPage(ViewPager pager) {
        // Skips a pager with no adapter or no pages, so the footer is never given item 0 of an
        // empty pager.
        if (mFooter != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
            mFooter.setCurrentPage(pager.getCurrentItem());
        }
    }

    @Override
    public boolean handleAction(Action action) {
        try {
            switch (action.getName()) {
                // Toggles the adjuster and always hides the TTS panel, so at most one of the two
                // panels is shown.
                case FONT_ADJUSTER:
                    mActivity.runOnUiThread(() -> {
                        toggle(mFontAdjuster);
                        hide(mTextToSpeechView);
                    });
                    // Only the two panel toggles return true; every other case returns false, even
                    // after acting on the action.
                    return true;
                case TOGGLE_TTS_DIALOG:
                    mActivity.runOnUiThread(() -> {
                        toggle(mTextToSpeechView);
                        hide(mFontAdjuster);
                    });
                    return true;
                case TTS_SPEAK:
                    Object popupId = action.getParams().get(Action.ActionParam.POPUP_ID);
                    Object speech = action.getParams().get(Action.ActionParam.TTS_SPEECH);
                    // instanceof rejects a missing (null) or wrongly typed param, so such an
                    // action changes nothing.
                    if (mTextToSpeechView != null && popupId instanceof String && speech instanceof String) {
                        mActivity.runOnUiThread(() -> mTextToSpeechView.setSpeech((String) popupId, (String) speech));
                    }
                    return false;
                case TTS_ICONCHANGE:
                    Object speaking = action.getParams().get(Action.ActionParam.TTS_BOOLEAN);
                    if (mTextToSpeechView != null && speaking instanceof Boolean) {
                        mActivity.runOnUiThread(() -> mTextToSpeechView.setSpeaking((Boolean) speaking));
                    }
                    return false;
                case TOGGLE_NAVBAR_VISIBILITY:
                    Object param = action.getParams().get(Action.ActionParam.VISIBILITY);
                    // Without a VISIBILITY param the state flips; with one, the bars count as
                    // visible only for View.VISIBLE. A non-Integer param throws
                    // ClassCastException, which the catch reports.
                    mNavBarsAreVisible = param == null ? !mNavBarsAreVisible : (Integer) param == View.VISIBLE;
                    // Value used when hidden: the param itself (VISIBILITY=INVISIBLE stays
                    // INVISIBLE), or, for a plain toggle, GONE in overlay mode and INVISIBLE
                    // otherwise.
                    int hidden = param == null ? (mOverlayMode ? View.GONE : View.INVISIBLE) : (Integer) param;
                    if (mFooter != null) {
                        // The lambda reads mNavBarsAreVisible when it runs, not when it is posted.
                        mActivity.runOnUiThread(() -> mFooter.setVisibility(mNavBarsAreVisible ? View.VISIBLE : hidden));
                    }
                    return false;
                case OPEN_NEXT_PAGE:
                case OPEN_PREVIOUS_PAGE:
                    // Every page turn, forward or back, asks the advert handler for a new ad.
                    if (mAdvertHandler != null) {
                        mActivity.runOnUiThread(mAdvertHandler::fetchAd);
                    }
                    return false;
            }
        } catch (Exception e) {
            // A failure in any case is wrapped and reported instead of thrown to the caller, and
            // the method then returns false.
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
        return false;
    }

    private static void toggle(View view) {
        if (view != null) {
            // VISIBLE becomes GONE; INVISIBLE or GONE becomes VISIBLE.
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Supplied by the host; this class calls only fetchAd and resetAdCount.
     */
    public interface IAdvertHandler {
        void showAdvert(boolean show);

        void fetchAd();

        void resetAdCount();
    }
}
