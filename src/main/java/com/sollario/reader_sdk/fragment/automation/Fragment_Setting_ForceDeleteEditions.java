/*
 * Lets the user choose the auto-cleaner's purge interval and then, optionally, run a clean-up
 * straight away. The delay button, wired in onActivityCreated, opens a dialog of radio buttons
 * built from a string array. The checked index is kept in mForceClearOption. The OK handler turns
 * that index into a setPurgeTimeInDays call, and promptUserToClearNow later uses the same index to
 * look up the day count for its message. Unless a flag in private preferences says otherwise, a
 * second dialog offers an immediate clean-up, shown under a progress dialog until the cleaner's
 * callback arrives. Exceptions are wrapped in ContentException and passed to
 * ReaderManager.reportError rather than propagating.
 */
package com.sollario.reader_sdk.fragment.automation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.fragment.BaseFragment;

public class Fragment_Setting_ForceDeleteEditions extends BaseFragment
{
    private static final String TAG = Fragment_Setting_ForceDeleteEditions.class.getSimpleName();

    /**
     * Name of the private SharedPreferences file that holds the "don't show again" flag;
     * hasDontShowBeenSet reads it and setDontShow writes it.
     */
    protected static final String FILE_DONTSHOW = "dontShowPrompts";
    /**
     * Boolean key in that file; once it is true, promptUserToClearNow shows nothing.
     */
    protected static final String PREFS_DONTSHOW_CLEARNOW = "dontShowClearNow";

    /**
     * Created by clearNow and held in a field so that the cleaner's completion callback can
     * dismiss it.
     */
    protected ProgressDialog mProgressDialog;

    protected TextView mDescription;
    protected Button mDelayButton;

    /**
     * Reloaded each time the options dialog opens; index i becomes both the label and the tag of
     * the i-th radio button.
     */
    protected String[] delayOptions;
    /**
     * Radio index shared by the options dialog and promptUserToClearNow: 0, 1 and 2 stand for 3, 7
     * and 30 days, and 3 means purging is off.
     */
    protected int mForceClearOption;

    /**
     * Checkbox from the clear-now dialog; setDontShow reads it, so it is only set once
     * promptUserToClearNow has built that dialog.
     */
    protected CheckBox mDontShowThisAgain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class inflates the layout from getLayout; if that view is null the lookups are
        // skipped and both fields stay null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null)
        {
            try
            {
                mDescription = view.findViewById(R.id.settings_description);
                mDelayButton = view.findViewById(R.id.forceClear_delayButton);
            }
            catch (Exception e)
            {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }

        return view;
    }

    @Override
    public int getLayout()
    {
        return R.layout.fragment_setting_forcecleareditions;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // Null when the layout has no such button or the lookup failed; the dialog then cannot
            // be opened.
            if(mDelayButton != null)
            {
                mDelayButton.setOnClickListener(view -> {
                    try
                    {
                        showForceClearOptions();
                    }
                    catch (Exception e)
                    {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                });
            }
        }
        catch(Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Builds and shows the delay dialog: a vertical RadioGroup inside a LinearLayout, with one
     * button per label and the button matching the cleaner's current interval checked. An empty
     * label array shows nothing.
     */
    protected void showForceClearOptions()
    {
        try
        {
            delayOptions = getResources().getStringArray(R.array.forceClear_delayOptions);
            if(delayOptions.length > 0)
            {
                int optionHeight = getResources().getDimensionPixelSize(R.dimen.options_height);
                LinearLayout linearLayout = new LinearLayout(getLifecycleActivity());
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                linearLayout.setLayoutParams(linearParams);

                RadioGroup rgp = new RadioGroup(getLifecycleActivity());
                rgp.setOrientation(RadioGroup.VERTICAL);
                linearLayout.addView(rgp);

                int padding = getResources().getDimensionPixelSize(R.dimen.options_margin);
                int padding_half = getResources().getDimensionPixelSize(R.dimen.options_halfMargin);

                LinearLayout.LayoutParams paramsRadioGroup = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                paramsRadioGroup.setMargins(padding * 2, 0, padding * 2, 0);
                rgp.setLayoutParams(paramsRadioGroup);

                //create a dialog and set layout
                AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
                builder.setView(linearLayout);

                builder.setMessage(R.string.forceClear_dialog_message);
                builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                    try
                    {
                        dialogInterface.dismiss();
                    }
                    catch (Exception e)
                    {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                });

                builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    try
                    {
                        // Turns the index into a purge setting: for example, index 1 calls
                        // setPurgeTimeInDays(true, 7, ...), while 3 or any index without its own
                        // case turns purging off with -1 days. The position of the default label
                        // does not affect matching, so 0 still reaches its own case.
                        switch (mForceClearOption)
                        {
                            case 1:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(true, 7, false, null);
                                break;
                            case 2:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(true, 30, false, null);
                                break;
                            default:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(false, -1, false, null);
                                break;
                            case 0:
                                mReaderManager.getAutoCleaner().setPurgeTimeInDays(true, 3, false, null);
                                break;
                        }

                        // Only an enabled interval leads to the clean-now prompt; index 3 (off)
                        // skips it.
                        if(mForceClearOption != 3)
                        {
                            promptUserToClearNow();
                        }

                        dialogInterface.dismiss();
                    }
                    catch (Exception e)
                    {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                });

                // One LayoutParams instance is shared by every radio button, giving each the fixed
                // options_height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        optionHeight
                );
                params.leftMargin = padding;
                params.rightMargin = padding;

                // The listener is attached before rgp.check below, so that initial check also
                // stores the preselected index. After that, each tap replaces mForceClearOption
                // with the tag of the checked button.
                rgp.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                    try
                    {
                        // The tag is the Integer index set in the loop below, unboxed to int here.
                        mForceClearOption = (int)radioGroup.findViewById(checkedId).getTag();
                    }
                    catch (Exception e)
                    {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                });

                for(int i = 0; i < delayOptions.length; i++)
                {
                    RadioButton rdbtn = new RadioButton(getLifecycleActivity());
                    // Removing the transformation method shows each label exactly as written in
                    // the array, with no all-caps or other text transformation.
                    rdbtn.setTransformationMethod(null);
                    rdbtn.setLayoutParams(params);
                    rdbtn.setGravity(Gravity.CENTER_VERTICAL);
                    rdbtn.setPadding(padding, padding_half, padding, padding_half);
                    rdbtn.setTag(i);
                    rdbtn.setText(delayOptions[i]);
                    rgp.addView(rdbtn);
                }

                // Maps the cleaner's stored interval back to a button index: 3, 7 and 30 give 0, 1
                // and 2, and any other value gives 3.
                switch (mReaderManager.getAutoCleaner().getSelectedInterval())
                {
                    case 3:
                        mForceClearOption = 0;
                        break;
                    case 7:
                        mForceClearOption = 1;
                        break;
                    case 30:
                        mForceClearOption = 2;
                        break;
                    default:
                        mForceClearOption = 3;
                        break;
                }
                // RadioGroup gives each child added without an id a generated one, so the id can
                // be read here. The array needs at least mForceClearOption + 1 entries; with
                // fewer, getChildAt returns null and the exception is reported before the dialog
                // is shown.
                int id = rgp.getChildAt(mForceClearOption).getId();
                rgp.check(id);

                //Show dialog
                builder.show();
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Offers an immediate clean-up for the interval just chosen, unless the user earlier ticked
     * the don't-show box. Both buttons first store that box's state, and only OK then starts
     * clearNow.
     */
    protected void promptUserToClearNow()
    {
        try
        {
            if(!hasDontShowBeenSet())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
                View view =  LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.dialog_donotshowagain, null, false);
                mDontShowThisAgain = view.findViewById(R.id.dontShowThisAgain);
                builder.setView(view);

                builder.setTitle(R.string.forceClear_clearNow_title);

                // The {DAYS} placeholder is filled from the int array at the same index as the
                // chosen label, so the two arrays must line up; for example, index 2 shows the
                // value at position 2.
                int dayOption = getResources().getIntArray(R.array.forceClear_intValues)[mForceClearOption];
                builder.setMessage(
                        getString(R.string.forceClear_clearNow_message)
                                .replace(
                                        "{DAYS}",
                                        Integer.toString(dayOption)
                                )
                );

                builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                    try
                    {
                        setDontShow();
                        dialogInterface.dismiss();
                    }
                    catch (Exception e)
                    {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                });

                builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    try
                    {
                        setDontShow();
                        clearNow();
                        dialogInterface.dismiss();
                    }
                    catch (Exception e)
                    {
                        ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ce.setInternalException(e);
                        ReaderManager.getInstance().reportError(ce);
                    }
                });

                //Show dialog
                builder.show();
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    protected void clearNow()
    {
        try
        {
            // Each call makes a new indeterminate dialog and overwrites the field; touching
            // outside the dialog does not close it.
            mProgressDialog = new ProgressDialog(getLifecycleActivity());
            mProgressDialog.setMessage(getString(R.string.forceClear_deletingEditions));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            // Once cleanUp calls back, the progress dialog is dismissed; the callback's argument
            // is not read.
            mReaderManager.getAutoCleaner().cleanUp(args -> {
                try
                {
                    //Complete
                    if(mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                    }
                }
                catch (Exception e)
                {
                    ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ex.setInternalException(e);
                    ReaderManager.getInstance().reportError(ex);
                }
            });
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    /**
     * Returns false when the key is absent. If reading fails, the error is reported and false is
     * returned, so the prompt is still shown.
     */
    protected boolean hasDontShowBeenSet()
    {
        try
        {
            SharedPreferences prefs = getLifecycleActivity().getSharedPreferences(FILE_DONTSHOW, Context.MODE_PRIVATE);
            return prefs.getBoolean(PREFS_DONTSHOW_CLEARNOW, false);
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }

        return false;
    }

    protected void setDontShow()
    {
        try
        {
            // The flag is only stored when the box is ticked, so closing the dialog with it
            // unticked brings the prompt back next time. commit writes synchronously before the
            // caller dismisses the dialog.
            if(mDontShowThisAgain.isChecked())
            {
                SharedPreferences prefs = getLifecycleActivity().getSharedPreferences(FILE_DONTSHOW, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(PREFS_DONTSHOW_CLEARNOW, true).commit();
            }
        }
        catch (Exception e)
        {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }
}
