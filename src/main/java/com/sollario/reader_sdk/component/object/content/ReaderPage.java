/*
 * Adds a section name, a thumbnail URL and overlay regions to a page; ReaderEdition.setPages
 * derives the edition's sections from the section names.
 */
package com.sollario.reader_sdk.component.object.content;

import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.List;

/**
 * An edition page, stored in the content database (popup pages share its table).
 */
@Entity(tableName = "pages", primaryKeys = "mId")
public class ReaderPage extends BaseReaderPage {
    private String mSection;
    private String mThumbnailUrl;
    /**
     * Not a Room column, so pages read from the database have null media objects until they are
     * set.
     */
    @Ignore
    private List<MediaObject> mMediaObjects;

    public String getSection() {
        return mSection;
    }

    public void setSection(String section) {
        mSection = section;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public List<MediaObject> getMediaObjects() {
        return mMediaObjects;
    }

    public void setMediaObjects(List<MediaObject> mediaObjects) {
        mMediaObjects = mediaObjects;
    }
}
