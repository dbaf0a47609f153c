/*
 * Supplies ViewModelProvider with BookmarksViewModel instances tied to one content manager.
 */
package com.sollario.reader_sdk.component.object.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.sollario.reader_sdk.component.content.IContentManager;

/**
 * Builds the BookmarksViewModel on the given content manager.
 */
public class BookmarksViewModelFactory implements ViewModelProvider.Factory {

    private final IContentManager mContentManager;

    public BookmarksViewModelFactory(Application application, IContentManager contentManager) {
        mContentManager = contentManager;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // A BookmarksViewModel is built whatever class is asked for, so this factory serves that
        // class only.
        return (T) new BookmarksViewModel(mContentManager);
    }
}
