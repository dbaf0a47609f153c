/*
 * Shows a header row in a menu. After the base class applies its styling, it fills a title
 * TextView from the PSConfigItemState's label and applies the state's text colour, size, font and
 * horizontal alignment. Recycling clears the title text after the base clears the stored state.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;

public class MenuViewHeaderVH extends MenuViewBaseVH {

    private final static String TAG = MenuViewHeaderVH.class.getSimpleName();

    /**
     * Null when the row layout lacks R.id.menu_title_tv, and binding and recycling then skip the
     * title.
     */
    private TextView mTitleTV;

    public MenuViewHeaderVH(View itemView, View.OnClickListener listener, PSConfigMenuSettings settings) {
        super(itemView, listener, settings);

        try {
            mTitleTV = itemView.findViewById(R.id.menu_title_tv);
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void bindDataToViewHolder(Object data, int pos) {
        super.bindDataToViewHolder(data, pos);
        try {
            if (data instanceof PSConfigItemState && mTitleTV != null) {

                //Check for text
                PSConfigItemState state = (PSConfigItemState) data;
                String text = state.label;
                // A null or empty label keeps the current text; since recycling sets "", a
                // recycled row bound without a label shows a blank title.
                if (!TextUtils.isEmpty(text)) {
                    mTitleTV.setText(text);
                }

                //Check for styling
                mTitleTV.setTextColor(state.textColor);
                // -1 keeps the current size; any other value goes to setTextSize, which reads it
                // as sp. The text colour above is applied in every case.
                if (state.fontSize != -1) {
                    mTitleTV.setTextSize(state.fontSize);
                }
                String fontName = state.font;
                // Only the name "System", in any letter case, changes the typeface, to bold
                // sans-serif. For example, "system" gives bold sans-serif, while any other name
                // leaves the current typeface.
                if (!TextUtils.isEmpty(fontName) && fontName.equalsIgnoreCase("System")) {
                    Typeface sysFont = Typeface.create("sans-serif", Typeface.BOLD);
                    mTitleTV.setTypeface(sysFont);
                }

                //Check for alignment
                if (!TextUtils.isEmpty(state.mTextAlignment)) {
                    // The cast expects the title's parent to be a ConstraintLayout. The bias
                    // places the title between its horizontal constraints: "start" gives 0, "end"
                    // gives 1, and "center" or any other value gives 0.5, so "left" centres it.
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mTitleTV.getLayoutParams();
                    switch (state.mTextAlignment) {
                        case "start":
                            params.horizontalBias = 0.0f;
                            break;
                        case "end":
                            params.horizontalBias = 1.0f;
                            break;
                        case "center":
                        default:
                            //Centered by default
                            params.horizontalBias = 0.5f;
                            break;
                    }
                    // Setting the params back makes the view lay out again with the new bias.
                    mTitleTV.setLayoutParams(params);
                }

            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }

    @Override
    public void recycleViewHolder() {
        super.recycleViewHolder();
        try {
            if (mTitleTV != null) {
                // Only the text is cleared; colour, size, typeface and bias stay until a later
                // bind sets them again.
                mTitleTV.setText("");
            }
        }catch (Exception ex){
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION,
                    TAG);
            contentException.setInternalException(ex);
            ReaderManager.getInstance().reportError(contentException);
        }
    }
}
