/*
 * Makes a floating action button that can be dragged around inside its parent and still responds
 * to taps. onTouch records where a press starts, then moves the button with the finger, kept
 * within the parent's bounds minus the button's margins. On release, a movement within the system
 * touch slop counts as a click, and anything larger counts as a finished drag, reported through
 * the notifyDragComplete hook. Dragging can be switched off, and touches then go to the normal
 * button handling.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    private static final String TAG = MovableFloatingActionButton.class.getSimpleName();
    private float dX;
    private float dY;
    private float downRawX;
    private float downRawY;
    private boolean mDragEnabled = true;
    /**
     * Static, so all instances share it; each init overwrites it with the touch slop for the
     * context being created.
     */
    private static float CLICK_DRAG_TOLERANCE;

    public MovableFloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        this.setOnTouchListener(this);
        CLICK_DRAG_TOLERANCE = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            if (mDragEnabled) {
                final ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // Offset from the finger to the view's position. Adding it to later raw
                    // coordinates keeps the same grip point and cancels out where the parent sits
                    // on screen.
                    dX = view.getX() - downRawX;
                    dY = view.getY() - downRawY;
                    return true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    int viewWidth = view.getWidth();
                    int viewHeight = view.getHeight();
                    View viewParent = (View) view.getParent();
                    int parentWidth = viewParent.getWidth();
                    int parentHeight = viewParent.getHeight();
                    float newX = event.getRawX() + dX;
                    newX = Math.max(lParams.leftMargin, newX);
                    // Clamp example: a parent 1000 px wide, a button 100 px wide and margins of 16
                    // px give an x range of 16 to 884.
                    newX = Math.min(parentWidth - viewWidth - lParams.rightMargin, newX);
                    float newY = event.getRawY() + dY;
                    newY = Math.max(lParams.topMargin, newY);
                    newY = Math.min(parentHeight - viewHeight - lParams.bottomMargin, newY);
                    // A zero-duration animation moves the view at once.
                    view.animate().x(newX).y(newY).setDuration(0).start();
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    float upRawX = event.getRawX();
                    float upRawY = event.getRawY();
                    float upDX = upRawX - downRawX;
                    float upDY = upRawY - downRawY;
                    // Both axes must stay below the slop for a click, so a release after a real
                    // drag does not click.
                    if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) {
                        return performClick();
                    } else {
                        notifyDragComplete();
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
        // When dragging is disabled, or for any other action such as cancel, the button's normal
        // touch handling takes over. A failed cast of the layout params to MarginLayoutParams also
        // ends here, after the error is reported.
        return super.onTouchEvent(event);
    }

    /**
     * Empty hook called once after each drag ends; subclasses override it.
     */
    protected void notifyDragComplete() {

    }

    public void disableDrag() {
        mDragEnabled = false;
    }

    public void enableDrag() {
        mDragEnabled = true;
    }
}
