/*
 * A Parcelable bag of public request fields, so the options can be written to and rebuilt from a
 * Parcel. The Parcel constructor must read in exactly the order writeToParcel writes: three
 * strings, two booleans, two strings, two booleans, two strings, two ints. A field added to one
 * must be added to the other at the same position.
 */
package com.sollario.reader_sdk.component.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.component.images.ImageOptions;

/**
 * What a content request asks for and how its result is to be stored. A null or zero field sets no
 * filter.
 */
public class ContentOptions implements Parcelable
{
    public String apiKey;
    public String cacheStrategy;
    /**
     * Directory the downloaded file goes to instead of the cache's own.
     */
    public String requestedPath;
    /**
     * These two start true; the other booleans start false.
     */
    public boolean shouldWriteFile = true;
    public boolean shouldSaveRecord = true;

    /**
     * The publication's (or edition's) unique id.
     */
    public String uniqueId;
    /**
     * Date filter, formatted dd/MM/yy.
     */
    public String date;
    public boolean downloaded;
    public boolean bookmarked;
    public String pageType;
    public String pageId;
    public int pageNum;
    /**
     * Id of the container view the reader is placed in.
     */
    public int layoutId;

    public ContentOptions()
    {
    }

    /**
     * For an image download; the image options play no part in it.
     */
    public ContentOptions(ImageOptions imageOptions)
    {
    }

    protected ContentOptions(Parcel in)
    {
        apiKey = in.readString();
        cacheStrategy = in.readString();
        requestedPath = in.readString();
        // Booleans travel as one byte each, and any non-zero byte reads as true.
        shouldWriteFile = in.readByte() != 0;
        shouldSaveRecord = in.readByte() != 0;
        uniqueId = in.readString();
        date = in.readString();
        downloaded = in.readByte() != 0;
        bookmarked = in.readByte() != 0;
        pageType = in.readString();
        pageId = in.readString();
        pageNum = in.readInt();
        layoutId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must be the read order of the Parcel constructor; a mismatch shifts
        // every later field.
        dest.writeString(apiKey);
        dest.writeString(cacheStrategy);
        dest.writeString(requestedPath);
        dest.writeByte((byte) (shouldWriteFile ? 1 : 0));
        dest.writeByte((byte) (shouldSaveRecord ? 1 : 0));
        dest.writeString(uniqueId);
        dest.writeString(date);
        dest.writeByte((byte) (downloaded ? 1 : 0));
        dest.writeByte((byte) (bookmarked ? 1 : 0));
        dest.writeString(pageType);
        dest.writeString(pageId);
        dest.writeInt(pageNum);
        dest.writeInt(layoutId);
    }

    @Override
    public int describeContents()
    {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<ContentOptions> CREATOR = new Creator<ContentOptions>()
    {
        @Override
        public ContentOptions createFromParcel(Parcel in)
        {
            return new ContentOptions(in);
        }

        @Override
        public ContentOptions[] newArray(int size)
        {
            // The array holds nulls for the caller to fill.
            return new ContentOptions[size];
        }
    };
}
