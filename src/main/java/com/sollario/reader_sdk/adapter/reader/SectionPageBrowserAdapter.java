/*
 * Shows sections as text rows, one per ReaderSection. The row whose name matches selectedSection
 * is underlined in white, and every other row is gray. Each row gets the single click listener
 * passed to the constructor. Binding tags the row view with its section under R.id.tag_metaItem,
 * so that listener can tell which section was tapped. Every position reports view type 1, so rows
 * use the section item layout.
 */
package com.sollario.reader_sdk.adapter.reader;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderSection;

import java.util.List;

public class SectionPageBrowserAdapter extends BaseRecyclerViewAdapter<ReaderSection, SectionPageBrowserAdapter.SectionViewHolder>
{
    private static final String TAG = SectionPageBrowserAdapter.class.getSimpleName();

    public boolean mOrientationLand = false;
    /**
     * Compared case-insensitively with each section name while binding. Changing it restyles rows
     * only when they are bound again, since nothing here triggers a refresh.
     */
    public String selectedSection = "";

    public SectionPageBrowserAdapter(View.OnClickListener listener, List<ReaderSection> list)
    {
        super(listener);
        setItems(list);
    }

    @Override
    public int getLayout(int viewType)
    {
        // Any type other than 1 falls back to the simple text layout; getItemViewType here always
        // returns 1.
        if (viewType == 1)
        {
            return R.layout.pagebrowser_section_item;
        }
        else
        {
            return R.layout.view_simple_text;
        }
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position)
    {
        try
        {
            // Errors during binding, such as a null item at this position, are reported to
            // ReaderManager rather than thrown, so the row keeps whatever it had already been
            // given.
            holder.bindDatatoViewHolder(position, mList.get(position), selectedSection);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }
    }

    @Override
    protected SectionViewHolder getViewHolder(View view, int viewType)
    {
        try
        {
            if (viewType == 1)
            {
                return new SectionViewHolder(view, mItemClickListener);
            }

            // Use Default viewholder
            return new SectionViewHolder(view, mItemClickListener);
        }
        catch (Exception e)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(e);
            ReaderManager.getInstance().reportError(error);
        }

        return new SectionViewHolder(view, mItemClickListener);
    }

    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder
    {
        public View.OnClickListener onClickListener;
        public TextView sectionText;

        public SectionViewHolder(View itemView, View.OnClickListener clickListener)
        {
            super(itemView);
            try
            {
                onClickListener = clickListener;
                // sectionText is null if the inflated layout has no R.id.section_text view.
                sectionText = itemView.findViewById(R.id.section_text);

                // With a null listener, the row gets no click handling from this holder.
                if (onClickListener != null)
                {
                    itemView.setOnClickListener(onClickListener);
                }
            }
            catch (Exception e)
            {
                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                error.setInternalException(e);
                ReaderManager.getInstance().reportError(error);
            }
        }

        public void bindDatatoViewHolder(int position, ReaderSection item, String selectedSection)
        {
            try
            {
                // Tagging the section on the row view lets the shared click listener read back
                // which item was tapped.
                itemView.setTag(R.id.tag_metaItem, item);

                String sectionTitle = item.name;

                // Case-insensitive match: with selectedSection "Sport", a section named "SPORT" is
                // underlined across its full length and shown in white. A section with a null name
                // throws here, and the catch below reports it.
                if (sectionTitle.equalsIgnoreCase(selectedSection)) {
                    SpannableString content = new SpannableString(sectionTitle);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    if (sectionText != null) {
                        sectionText.setText(content);
                        sectionText.setTextColor(Color.WHITE);
                    }
                }
                else {
                    sectionText.setText(sectionTitle);
                    sectionText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.gray));
                }
            }
            catch (Exception e)
            {
                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                error.setInternalException(e);
                ReaderManager.getInstance().reportError(error);
            }
        }
    }
}
