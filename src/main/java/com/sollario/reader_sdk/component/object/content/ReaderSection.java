/*
 * Holds a section name and its start page. It is Parcelable, for ReaderEdition's parcel, and also
 * Serializable.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A section of an edition: its name and the number of the page it starts on.
 */
public class ReaderSection implements Parcelable, Serializable {
    public String name;
    /**
     * A page number as given by BaseReaderPage.getPageNum, not an index into the page list.
     */
    public int startPage;

    public ReaderSection(String name, int startPage) {
        this.name = name;
        this.startPage = startPage;
    }

    /**
     * Reads name and then startPage, the order writeToParcel writes them; ReaderEdition uses
     * CREATOR to rebuild its section list.
     */
    protected ReaderSection(Parcel in) {
        name = in.readString();
        startPage = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(startPage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReaderSection> CREATOR = new Creator<ReaderSection>() {
        @Override
        public ReaderSection createFromParcel(Parcel in) {
            return new ReaderSection(in);
        }

        @Override
        public ReaderSection[] newArray(int size) {
            return new ReaderSection[size];
        }
    };
}
