/*
 * Queries and updates stored editions and pages. The page queries share one filter and one order,
 * so edition pages, popups and live lists are selected and sorted the same way.
 */
package com.sollario.reader_sdk.component.object.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.Date;
import java.util.List;

/**
 * Popup pages share the pages table (page type "popup") and are read back as PopupPage. An empty
 * or null edition guid matches every edition; false flags filter nothing.
 */
@Dao
public interface ContentDao {
    /**
     * Room binds booleans as 0 and 1, so bookmarked false makes its clause true. E.g. editionGuid
     * '' with bookmarked true returns the bookmarked pages of every edition.
     */
    String PAGE_FILTER = "(:editionGuid IS NULL OR :editionGuid = '' OR mParentId = :editionGuid)"
            + " AND (:bookmarked = 0 OR isBookmarked = 1) AND (:downloaded = 0 OR isDownloaded = 1)";
    /**
     * Groups pages by edition, then by page number within each edition.
     */
    String PAGE_ORDER = " ORDER BY mParentId, mPageNum";

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertPages(List<ReaderPage> pages);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertEdition(ReaderEdition edition);

    /**
     * IS NOT also keeps pages whose type is null, which != 'popup' would drop.
     */
    @Query("SELECT * FROM pages WHERE mPageType IS NOT 'popup' AND " + PAGE_FILTER + PAGE_ORDER)
    List<ReaderPage> getPages(String editionGuid, boolean bookmarked, boolean downloaded);

    @Query("SELECT * FROM pages WHERE mPageType = 'popup' AND " + PAGE_FILTER + PAGE_ORDER)
    List<PopupPage> getPopups(String editionGuid, boolean bookmarked, boolean downloaded);

    /**
     * A null page type returns every type, popups included.
     */
    @Query("SELECT * FROM pages WHERE (:pageType IS NULL OR mPageType = :pageType) AND " + PAGE_FILTER + PAGE_ORDER)
    LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType, boolean bookmarked, boolean downloaded);

    @Query("SELECT * FROM pages WHERE mPageType IS NOT 'popup' AND mId IN (:ids)")
    List<ReaderPage> getPagesById(List<String> ids);

    @Query("SELECT * FROM pages WHERE mPageType = 'popup' AND mId IN (:ids)")
    List<PopupPage> getPopupsById(List<String> ids);

    @Query("SELECT * FROM pages WHERE mFileName IS NOT NULL")
    List<ReaderPage> getPagesWithFiles();

    @Query("UPDATE editions SET isDownloaded = 1 WHERE mId = :editionGuid")
    void setEditionDownloaded(String editionGuid);

    @Query("DELETE FROM editions WHERE mId = :editionGuid")
    void deleteEdition(String editionGuid);

    /**
     * Keeps every page that is bookmarked or downloaded; the edition's other pages are removed.
     */
    @Query("DELETE FROM pages WHERE mParentId = :editionGuid AND isBookmarked = 0 AND isDownloaded = 0")
    void deleteUnkeptPages(String editionGuid);

    @Query("SELECT * FROM editions WHERE mId = :editionGuid")
    ReaderEdition getEdition(String editionGuid);

    /**
     * Returns only downloaded editions, newest first. A null from skips the date test; otherwise
     * from is inclusive and to is exclusive, compared as epoch milliseconds.
     */
    @Query("SELECT * FROM editions WHERE mParentId = :publicationGuid AND isDownloaded = 1"
            + " AND (:from IS NULL OR (mDate >= :from AND mDate < :to)) ORDER BY mDate DESC")
    List<ReaderEdition> getStoredEditions(String publicationGuid, Date from, Date to);
}
