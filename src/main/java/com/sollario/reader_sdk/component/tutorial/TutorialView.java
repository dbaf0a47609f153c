/*
 * Provides a full-size overlay that inflates the tutorial layout into itself, fades in and out
 * over the platform's long animation time, and tells an optional listener when it is shown or
 * hidden. A tap on the inflated root hides it. The host can move the button container vertically
 * with updatePosition. On a configuration change, the layout's constraints are reapplied from the
 * layout resource with a transition. Exceptions are reported through ReaderManager and not thrown.
 */
package com.sollario.reader_sdk.component.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class TutorialView extends RelativeLayout {

    private final static String TAG = TutorialView.class.getSimpleName();

    /**
     * Both callbacks fire as soon as the fade starts, not when it ends.
     */
    public interface TutorialListener{
        void shown();
        void hidden();
    }

    public TutorialView(Context context) {
        super(context);
        init(context);
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Fade length in milliseconds, read in init; it stays 0 when init is skipped, and the fades
     * are then instant.
     */
    protected int mDuration;
    /**
     * Set by the host; when it is null, no callbacks are made.
     */
    public TutorialListener mTutorialListener;
    protected ConstraintLayout mRootView;
    protected ImageView mSwipeLeftArrow;
    protected ImageView mSwipeRightArrow;
    protected TextView mSwipeTextView;
    protected ImageView mArticleTapImage;
    protected TextView mArticleTapTextView;
    protected ImageView mPinchZoomImage;
    protected TextView mPinchZoomTextView;
    protected View mFabContainer;

    /**
     * All three constructors call this. It does nothing in the layout editor preview, which leaves
     * every view field null.
     */
    protected void init(Context context){
        if (isInEditMode() == false) {
            try {
                // Inflated with attachToRoot false so it can be added as the single child on the
                // next line.
                mRootView = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.ps_reader_tutorial, this, false);
                if (mRootView != null){
                    addView(mRootView);
                    mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);

                    // A tap on the overlay's background hides it; children that consume their own
                    // clicks do not trigger this.
                    mRootView.setOnClickListener(v -> {
                        hideTutorial();
                    });

                    mSwipeLeftArrow = mRootView.findViewById(R.id.tutorial_swipeLeftArrowImage);
                    mSwipeRightArrow = mRootView.findViewById(R.id.tutorial_swipeRightArrowImage);
                    mSwipeTextView = mRootView.findViewById(R.id.tutorial_swipeText);
                    mArticleTapImage = mRootView.findViewById(R.id.tutorial_tapArticleImage);
                    mArticleTapTextView = mRootView.findViewById(R.id.tutorial_tapArticleText);
                    mPinchZoomImage = mRootView.findViewById(R.id.tutorial_pinchZoomImage);
                    mPinchZoomTextView = mRootView.findViewById(R.id.tutorial_pinchZoomText);
                    // updatePosition is the only method that uses one of these views again, and it
                    // uses only this container.
                    mFabContainer = mRootView.findViewById(R.id.tutorial_fabButton);

                }
            }catch (Exception ex){
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                        TAG);
                contentException.setInternalException(ex);
                ReaderManager.getInstance().reportError(contentException);
            }
        }
    }

    /**
     * Hides the Tutorial
     */
    public void hideTutorial(){
        try {
            // The fade runs only when the view is not already GONE, and the view becomes GONE only
            // when the fade ends, so isHidden still returns false during the fade.
            if (getVisibility() != View.GONE){
                animate().alpha(0.0f).setDuration(mDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        try {
                            setVisibility(View.GONE);
                        }catch (Exception ex){
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                                    TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                });
            }
            if (mTutorialListener != null){
                mTutorialListener.hidden();
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Shows the Tutorial
     */
    public void showTutorial(){
        try {
            // After hideTutorial the alpha is 0 and the view is GONE; here the view becomes
            // VISIBLE at the start of the fade, and the alpha goes from 0 to 1 over mDuration, so
            // the fade can be seen.
            if (getVisibility() != View.VISIBLE){
                animate().alpha(1.0f).setDuration(mDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        try {
                            setVisibility(View.VISIBLE);
                        }catch (Exception ex){
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                                    TAG);
                            contentException.setInternalException(ex);
                            ReaderManager.getInstance().reportError(contentException);
                        }
                    }
                });
            }
            // shown() fires even when the view was already visible and no animation ran.
            if (mTutorialListener != null){
                mTutorialListener.shown();
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * INVISIBLE and GONE both count as hidden; a view that is fading out is still VISIBLE and so
     * reports false.
     */
    public boolean isHidden(){
        return getVisibility() != View.VISIBLE;
    }

    /**
     * Only y is used; x is ignored. The container's y, in its parent's coordinates, is animated to
     * the given value over mDuration.
     */
    public void updatePosition(float x, float y){
        try {
            if (mFabContainer != null) {
                mFabContainer.animate().setDuration(mDuration).y(y).start();
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Rebuilds a ConstraintSet from the same layout resource, so the constraints come from the
     * resource variant chosen for the new configuration; applying them after
     * beginDelayedTransition animates the change. If mRootView is null, the failure is caught and
     * reported.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ConstraintSet cs = new ConstraintSet();
            cs.clone(getContext(), R.layout.ps_reader_tutorial);
            TransitionManager.beginDelayedTransition(mRootView);
            cs.applyTo(mRootView);
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
}
