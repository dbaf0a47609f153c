/*
 * Serves live bookmark lists to the UI: each call builds ContentOptions with bookmarked set and
 * the requested page type, then asks the content manager for a live page list, so views update as
 * bookmarks change.
 */
package com.sollario.reader_sdk.component.object.viewmodel;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

/**
 * Live lists of bookmarked pages from the content database. A null page type means every type.
 */
public class BookmarksViewModel extends ViewModel {

    private final IContentManager mContentManager;

    /**
     * Package-private, so instances come from BookmarksViewModelFactory through create.
     */
    BookmarksViewModel(IContentManager contentManager) {
        mContentManager = contentManager;
    }

    /**
     * The view model lives as long as the activity, so every fragment of it shares one.
     */
    public static BookmarksViewModel create(AppCompatActivity activity, BookmarksViewModelFactory factory) {
        // ViewModelProvider returns the existing instance on later calls and keeps it across
        // configuration changes; the factory runs only the first time.
        return new ViewModelProvider(activity, factory).get(BookmarksViewModel.class);
    }

    /**
     * Bookmarks of every edition.
     */
    public LiveData<List<ReaderPage>> getLiveBookmarksForPageType(String pageType) {
        return getLiveBookmarksForEdition(null, pageType);
    }

    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(String editionGuid, String pageType) {
        ContentOptions options = new ContentOptions();
        options.bookmarked = true;
        options.pageType = pageType;
        return mContentManager.getLivePageListFromDb(editionGuid, options);
    }
}
