/*
 * Shows a list of saved bookmark pages that it observes through a view model, converts them into
 * the recycler adapter's content list, and turns taps and long presses into reader actions.
 * newInstance stores the content id and, for an edition, hands the edition over through the
 * courier manager. setupArguments reads it back into mEdition, which bulk removals pass to the
 * bookmark manager. A long press sets isEditing, which switches taps from opening a bookmark to
 * selecting it, and actOnSelection removes the selected bookmarks.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSBookmarksListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModel;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModelFactory;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

import java.util.ArrayList;
import java.util.List;

public class PSBookmarksFragment extends  RecycledContentFragment<IContent, BookmarkVH> {

    private static final String TAG = "PS_" + PSBookmarksFragment.class.getSimpleName();

    /**
     * Created in setupAdapterListeners and handed to the adapter together with the click listener.
     */
    protected View.OnLongClickListener mItemLongClickListener;

    /**
     * Edition received through the courier manager. It stays null when the source was not a
     * ReaderEdition or no courier manager existed.
     */
    protected ReaderEdition mEdition;

    private BookmarksViewModel mBookmarksVM;


    /**
     * Creates a new popup bookmark fragment for the supplied source
     */
    public static PSBookmarksFragment newInstance(IContent source) {
        try {
            Bundle args = new Bundle();
            // A null source yields a fragment with empty arguments.
            if (source != null) {
                // Store the content id
                args.putString(ARG_CONTENT_ID, source.getId());

                // An edition is passed as an object through the courier manager under its edition
                // guid rather than being written into the bundle; setupArguments reads it back
                // with obtainObjectFromBundle.
                if (source instanceof ReaderEdition) {
                    // Convert source to an edition
                    ReaderEdition edition = (ReaderEdition) source;

                    if(mReaderManager.getCourierManager() != null) {

                        // Use the edition guid as the unique id
                        String uniqueId = edition.getEditionGuid();

                        // Put it into the manager and our bundle
                        mReaderManager.getCourierManager().passObjectViaBundle(args, edition, uniqueId);
                    }
                }
            }

            PSBookmarksFragment fragment = new PSBookmarksFragment();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            // On any exception the failure is reported and null is returned, so the caller gets no
            // fragment.
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return null;
    }

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null) {
            try {
                // Read the edition passed to this fragment
                if (mReaderManager.getCourierManager() != null) {
                    Object object = mReaderManager.getCourierManager().obtainObjectFromBundle(args);
                    // Anything other than a ReaderEdition from the courier is ignored, which
                    // leaves mEdition unchanged.
                    if (object instanceof ReaderEdition) {
                        mEdition = (ReaderEdition) object;
                    }
                }
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    @Override
    protected void setupAdapterListeners() {
        try {
            mItemClickListener = v -> {
                // Outside editing mode a tap opens the tagged bookmark. Inside it, the tap selects
                // the row by the position stored in its tag.
                try {
                    // If action is editing, check for selection
                    if (!isEditing) {
                        // Read meta item from view's tag
                        Object itemTag = v.getTag(R.id.tag_metaItem);
                        if (itemTag instanceof ReaderPage) {
                            // Deploy action
                            ReaderPage bookmark = (ReaderPage) itemTag;
                            Action action = new Action();
                            // Bookmarks of page type "normal" open as an edition page; any other
                            // type opens as a popup and also carries the id as POPUP_ID. Both
                            // kinds of action carry the bookmark id, page type, edition guid and
                            // page number.
                            if ("normal".equals(bookmark.getPageType())) {
                                action.setName(Action.ActionName.OPEN_BOOKMARK);
                            } else {
                                action.setName(Action.ActionName.OPEN_POPUP);
                                action.addParam(Action.ActionParam.POPUP_ID, bookmark.getId());
                            }
                            action.addParam(Action.ActionParam.BOOKMARK, bookmark.getId());
                            action.addParam(Action.ActionParam.PAGE_TYPE, bookmark.getPageType());
                            action.addParam(Action.ActionParam.EDITION_GUID, bookmark.getEditionGuid());
                            action.addParam(Action.ActionParam.PAGE_NUM, bookmark.getPageNum());
                            mReaderManager.getActionManager().notify(action);
                        }
                    }else{
                        // Read meta position from view's tag
                        Object positionTag = v.getTag(R.id.tag_metaPosition);
                        if (positionTag instanceof Integer) {
                            int position = (int) positionTag;
                            mAdapter.selectItem(position);
                        }
                    }
                }catch(Exception e){
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);
                }
            };
            // Define L/C interactions
            mItemLongClickListener = v -> {
                try{
                    // Editing mode starts before the tag is checked. Returning true consumes the
                    // long press, while false reports it as unhandled to the view.
                    isEditing = true;
                    // Read meta item from view's tag
                    Object itemTag = v.getTag(R.id.tag_metaItem);
                    if (itemTag instanceof ReaderPage) {
                        // Deploy action
                        ReaderPage bookmark = (ReaderPage) itemTag;
                        Action action = new Action();
                        action.setName(Action.ActionName.LONG_PRESS_BOOKMARK);
                        action.addParam(Action.ActionParam.POPUP_ID, bookmark.getId());
                        mReaderManager.getActionManager().notify(action);
                        return true;
                    }
                }catch(Exception e){
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);
                }
                return false;
            };
        }catch(Exception e){
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public void setupComponents(){
        super.setupComponents();
    }

    @Override
    @LayoutRes
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }

    @Override
    protected PSConfigGenericViewSettings getSettings() {
        // If any link in the config chain is missing, the resulting exception is reported and null
        // is returned as the settings.
        try {
            // Apply settings
            return mReaderManager.getConfigManager().getConfig().getBookmarks().getSettings();
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return null;
    }

    @Override
    public void loadContent() {
        // Runs only when usable() is true. The view model is created with the hosting activity
        // cast to AppCompatActivity, so the host must be of that type.
        if (usable()) {
            BookmarksViewModelFactory factory = new BookmarksViewModelFactory(mReaderManager.getApplicationContext(), mReaderManager.getContentManager());
            mBookmarksVM = BookmarksViewModel.create((AppCompatActivity) getLifecycleActivity(), factory);

            // Each emission replaces the list contents. An empty bookmark list converts to null,
            // and that null is what setContents receives.
            Observer<List<ReaderPage>> observer = bookmarks -> {
                try{
                    setContents(convertPageToIContent(bookmarks));
                    updateItems();
                }catch(Exception e){
                    ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ce.setInternalException(e);
                    ReaderManager.getInstance().reportError(ce);
                }
            };

            try{
                // With an empty content id, bookmarks are observed by page type alone; otherwise
                // by mContentId and page type. Passing this fragment as owner ties the observation
                // to its lifecycle.
                if (TextUtils.isEmpty(mContentId)) {
                    mBookmarksVM.getLiveBookmarksForPageType(mPageType).observe(this, observer);
                } else {
                    mBookmarksVM.getLiveBookmarksForEdition(mContentId, mPageType).observe(this, observer);
                }
            }catch(Exception e){
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
    }

    /**
     * Keeps only ReaderPage elements, in their order, and returns null for a null or empty input.
     * For example, three items of which two are ReaderPage give a list of two.
     */
    protected List<ReaderPage> convertIContentToPage (List<IContent> contents) {
        try {
            if (contents != null && contents.size() > 0) {
                List<ReaderPage> pages = new ArrayList<ReaderPage>();
                for (Object content : contents) {
                    if (content instanceof ReaderPage) {
                        pages.add((ReaderPage) content);
                    }
                }
                return pages;
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return null;
    }

    /**
     * Inverse of convertIContentToPage with the same rules: elements that are not IContent are
     * dropped, and a null or empty list gives null rather than an empty list.
     */
    protected List<IContent> convertPageToIContent (List<ReaderPage> pages) {
        try {
            if (pages != null && pages.size() > 0) {
                List<IContent> contents = new ArrayList<IContent>();
                for (Object page : pages) {
                    if (page instanceof IContent) {
                        contents.add((IContent) page);
                    }
                }
                return contents;
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
        return null;
    }

    @Override
    protected BaseRecyclerViewAdapter<IContent, BookmarkVH> getAdapter() {
        // The listeners are read when the adapter is built, so setupAdapterListeners must have
        // assigned them first; otherwise the fields' current values, possibly null, are passed.
        return new PSBookmarksListAdapter(mItemClickListener, mItemLongClickListener);
    }

    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            try {
                Action.ActionName name = action.getName();
                // A null action name makes the enum switch throw; the exception is caught and
                // reported before the call falls through to the parent.
                switch (name) {

                    case REMOVE_ALL_BOOKMARKS:
                    case REMOVE_ALL_BOOKMARKS_FOR_EDITION:
                        // Both remove-all actions remove every item currently listed in the
                        // adapter for mEdition and consume the action. Any other action goes to
                        // the parent.
                        mReaderManager.getBookmarkManager().removeBookmarks(mAdapter.getList(), mEdition, true, null);
                        Log.d(TAG, "Action: " + name);
                        return true;
                }
            } catch (Exception e) {
                ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ce.setInternalException(e);
                ReaderManager.getInstance().reportError(ce);
            }
        }
        return super.handleAction(action);
    }

    @Override
    public void actOnSelection(List<IContent> items) {
        // The parent runs first. The selected items are then removed, and the selection is
        // cancelled only when an adapter exists.
        super.actOnSelection(items);

        try {
            if (items != null) {
                mReaderManager.getBookmarkManager().removeBookmarks(items, mEdition, true, null);
            }
            if (mAdapter != null) {
                cancelSelection(items);
            }
        } catch (Exception e) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(e);
            ReaderManager.getInstance().reportError(ce);
        }
    }

    @Override
    public boolean decrypt() {
        // Always reports success; no decryption step is performed for this list.
        return true;
    }
}
