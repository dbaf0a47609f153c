/*
 * Models an edition and its pages for Room, for passing in a Parcel, and for sorting. setPages
 * copies the pages, sets the page count and rebuilds the section list. Pages, popups and sections
 * are not Room columns, so an edition read back from the database has null pages and popups and an
 * empty section list until they are set again. The parcel carries all of them, written and read in
 * one fixed order.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An edition of a publication (its parent). Stored in the content database once fetched with its
 * pages; isDownloaded marks one whose files were downloaded. Editions are equal when their guids
 * are, and sort by date, oldest first.
 */
@Entity(tableName = "editions", primaryKeys = "mId")
public class ReaderEdition extends PageCollection implements Parcelable, Comparable<ReaderEdition> {
    private String mPublicationName;
    private Date mDate;
    private String mCoverUrl;
    private int mPageCount;
    @Ignore
    private ArrayList<BaseReaderPage> mPages;
    @Ignore
    private ArrayList<PopupPage> mPopups;
    @Ignore
    private ArrayList<ReaderSection> mSections = new ArrayList<>();

    public ReaderEdition() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every later field.
     */
    @Ignore
    @SuppressWarnings("unchecked")
    protected ReaderEdition(Parcel in) {
        setId(in.readString());
        setParentId(in.readString());
        setName(in.readString());
        setUrl(in.readString());
        setIsDownloaded(in.readByte() != 0);
        mPublicationName = in.readString();
        long date = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null date.
        mDate = date == Long.MIN_VALUE ? null : new Date(date);
        mCoverUrl = in.readString();
        mPageCount = in.readInt();
        mPages = (ArrayList<BaseReaderPage>) in.readSerializable();
        mPopups = (ArrayList<PopupPage>) in.readSerializable();
        mSections = in.createTypedArrayList(ReaderSection.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getParentId());
        dest.writeString(getName());
        dest.writeString(getUrl());
        dest.writeByte((byte) (isDownloaded() ? 1 : 0));
        dest.writeString(mPublicationName);
        dest.writeLong(mDate == null ? Long.MIN_VALUE : mDate.getTime());
        dest.writeString(mCoverUrl);
        dest.writeInt(mPageCount);
        dest.writeSerializable(mPages);
        dest.writeSerializable(mPopups);
        dest.writeTypedList(mSections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReaderEdition> CREATOR = new Creator<ReaderEdition>() {
        @Override
        public ReaderEdition createFromParcel(Parcel in) {
            return new ReaderEdition(in);
        }

        @Override
        public ReaderEdition[] newArray(int size) {
            return new ReaderEdition[size];
        }
    };

    public String getPublicationName() {
        return mPublicationName;
    }

    public void setPublicationName(String publicationName) {
        mPublicationName = publicationName;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    /**
     * Absolute URL of the edition's cover image.
     */
    public String getCoverUrl() {
        return mCoverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }

    /**
     * The edition pages in reading order; null until the edition's pages are known.
     */
    public List<BaseReaderPage> getPages() {
        return mPages;
    }

    /**
     * Sets the pages and the page count, and derives the sections: a section starts at each page
     * whose section name differs from the page before.
     */
    public void setPages(List<? extends BaseReaderPage> pages) {
        // The list is copied, so later changes to the caller's list don't reach the edition; pages
        // must not be null.
        mPages = new ArrayList<>(pages);
        mPageCount = pages.size();
        mSections = new ArrayList<>();
        String current = null;
        for (BaseReaderPage page : pages) {
            // Only a ReaderPage, and so a PopupPage, has a section; any other page counts as
            // having none.
            String section = page instanceof ReaderPage ? ((ReaderPage) page).getSection() : null;
            // Pages with sections News, News, Sport, empty, Sport give News at page 1, Sport at
            // page 3 and Sport again at page 5, because an empty section resets the name compared
            // against. The start page is the page's own number, not its position in the list.
            if (!TextUtils.isEmpty(section) && !section.equals(current)) {
                mSections.add(new ReaderSection(section, page.getPageNum()));
            }
            current = section;
        }
    }

    public List<PopupPage> getPopups() {
        return mPopups;
    }

    public void setPopups(List<PopupPage> popups) {
        mPopups = new ArrayList<>(popups);
    }

    public ArrayList<ReaderSection> getSections() {
        return mSections;
    }

    @Override
    public boolean equals(Object o) {
        // Unlike BaseReaderPage.equals, this accepts subclasses; only the guid counts.
        return o instanceof ReaderEdition && getId().equals(((ReaderEdition) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public int compareTo(@NonNull ReaderEdition other) {
        // An edition without a date counts as Long.MIN_VALUE, so undated editions sort first.
        long mine = mDate == null ? Long.MIN_VALUE : mDate.getTime();
        long theirs = other.mDate == null ? Long.MIN_VALUE : other.mDate.getTime();
        return Long.compare(mine, theirs);
    }
}
