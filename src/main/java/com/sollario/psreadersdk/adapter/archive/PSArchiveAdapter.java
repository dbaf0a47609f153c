/*
 * Binds a list of editions to archive grid rows, each showing the edition's cover and its
 * medium-format date. All rows share one click listener, which finds the tapped edition through
 * the position tag set at bind time. Binding errors are reported through ReaderManager instead of
 * thrown.
 */
package com.sollario.psreadersdk.adapter.archive;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.psreadersdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.text.DateFormat;
import java.util.List;

/**
 * Archive grid: one cover and issue date per edition. Rows carry their position under
 * R.id.tag_metaPosition for the click listener.
 */
public class PSArchiveAdapter extends RecyclerView.Adapter<PSArchiveAdapter.EditionVH> {

    private static final String TAG = "PS_" + PSArchiveAdapter.class.getSimpleName();

    /**
     * Held as passed in, not copied, so changes to this list show up once the caller notifies the
     * adapter.
     */
    private final List<ReaderEdition> mEditions;
    private final View.OnClickListener mClickListener;

    public PSArchiveAdapter(List<ReaderEdition> editions, View.OnClickListener clickListener) {
        mEditions = editions;
        mClickListener = clickListener;
    }

    @Override
    public EditionVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ps_archive_item, parent, false);
        // Set once per created view, not per bind, because the listener reads the row's position
        // from its tag.
        view.setOnClickListener(mClickListener);
        return new EditionVH(view);
    }

    @Override
    public void onBindViewHolder(EditionVH holder, int position) {
        try {
            ReaderEdition edition = mEditions.get(position);
            holder.itemView.setTag(R.id.tag_metaPosition, position);
            // A null date gives an empty string, so a recycled row never keeps the previous
            // edition's date.
            holder.mDate.setText(edition.getDate() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(edition.getDate()) : "");
            String coverUrl = edition.getCoverUrl();
            // Cleared first, so a recycled row shows no old cover while the new one loads, or at
            // all when the edition has no cover URL.
            holder.mCover.setImageDrawable(null);
            // Records the URL this view now expects, null included.
            holder.mCover.setTag(R.id.tag_imageUrl, coverUrl);
            if (coverUrl != null) {
                ReaderManager.getInstance().getImageManager().loadImage(holder.mCover, coverUrl);
            }
        } catch (Exception e) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(e);
            ReaderManager.getInstance().reportError(ex);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return mEditions != null ? mEditions.size() : 0;
    }

    static class EditionVH extends RecyclerView.ViewHolder {
        final ImageView mCover;
        final TextView mDate;

        EditionVH(View itemView) {
            super(itemView);
            mCover = itemView.findViewById(R.id.archive_cover);
            mDate = itemView.findViewById(R.id.archive_date);
        }
    }
}
