/*
 * Builds an error card inside a given parent view. The constructor stores the parent and two click
 * handlers. setupErrorCard inflates the card layout straight into the parent, replaces the title
 * and retry texts with translated strings when they exist, and wires the retry button. Subclasses
 * can swap the layout through getErrorCardLayout and can react to configuration changes through
 * onConfigurationChanged.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSLanguageTranslations;
import com.sollario.reader_sdk.util.PSUtils;

public class ErrorCardVH {

    private final static String TAG = ErrorCardVH.class.getSimpleName();

    protected ViewGroup mParentView;
    protected View.OnClickListener mOnRefreshClicked;
    protected View.OnClickListener mOnDismissClicked;

    /**
     * Only stores the references; nothing is inflated until setupErrorCard is called.
     */
    public ErrorCardVH(ViewGroup parentView, View.OnClickListener onRefreshClicked, View.OnClickListener onDismissClicked){
        try {
            mParentView = parentView;
            mOnRefreshClicked = onRefreshClicked;
            mOnDismissClicked = onDismissClicked;
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * A subclass that returns another layout must keep these view ids, because lookups that find
     * nothing are skipped and leave the layout's own text and button unwired.
     */
    protected int getErrorCardLayout(){
        return R.layout.reader_errorcard;
    }

    public void setupErrorCard(){
        try {
            // With attachToRoot true, inflate returns the parent itself, so the lookups below
            // search the whole parent and not just the card; each call adds another card to the
            // parent.
            View view = LayoutInflater.from(mParentView.getContext()).inflate(getErrorCardLayout(), mParentView, true);
            final PSLanguageTranslations language = PSLanguageTranslations.getInstance();
            if (view != null) {
                final CardView cardView = view.findViewById(R.id.reader_error_cardview);
                final ImageView imageView = view.findViewById(R.id.reader_error_image);
                final TextView title = view.findViewById(R.id.reader_error_title);
                // Text is replaced only when a translation instance exists and the string passes
                // isValidString; otherwise the layout's own text stays.
                if (title != null) {
                    // Set language translation
                    if (language != null && PSUtils.isValidString(language.noInternet)) {
                        title.setText(language.noInternet);
                    }
                }
                final TextView retryButton = view.findViewById(R.id.reader_error_refreshbtn);
                if (retryButton != null) {
                    // Set language translation
                    if (language != null && PSUtils.isValidString(language.tryRefresh)) {
                        retryButton.setText(language.tryRefresh);
                    }
                    // When mOnRefreshClicked is null, this removes any click listener the button
                    // had.
                    retryButton.setOnClickListener(mOnRefreshClicked);
                }
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    /**
     * Empty by default; subclasses override it.
     */
    public void onConfigurationChanged(Configuration newConfig){
        //Override
    }
}
