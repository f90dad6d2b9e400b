/*
 * Carries one video between screens as a Parcelable. The Parcel constructor reads back, field by
 * field and in the same order, what writeToParcel writes. Android rebuilds single objects and
 * arrays through CREATOR. The two field lists must stay in step: a field added to one and not the
 * other shifts every later field.
 */
package com.jalnerix.worldnews.tv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video as read from a feed or from SaveToDB. postDate holds epoch milliseconds as a string.
 * ArticleDetail hands it to each page as a Parcelable.
 */
public class ArticleData implements Parcelable {
    public String postId;
    public String postChannelId;
    public String postTitle;
    public String postAuthor;
    public String postDescription;
    public String postThumbUrl;
    public String postLink;
    public String postView;
    public String postDate;
    public boolean postFav;

    public ArticleData() {
    }

    /**
     * Used only by CREATOR. Each readString takes the next value in writeToParcel's order, so
     * postId is always read first and postFav last.
     */
    protected ArticleData(Parcel in) {
        postId = in.readString();
        postChannelId = in.readString();
        postTitle = in.readString();
        postAuthor = in.readString();
        postDescription = in.readString();
        postThumbUrl = in.readString();
        postLink = in.readString();
        postView = in.readString();
        postDate = in.readString();
        // postFav travels as one byte: true is written as 1, and any nonzero byte reads back as
        // true.
        postFav = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeString(postChannelId);
        dest.writeString(postTitle);
        dest.writeString(postAuthor);
        dest.writeString(postDescription);
        dest.writeString(postThumbUrl);
        dest.writeString(postLink);
        dest.writeString(postView);
        dest.writeString(postDate);
        dest.writeByte((byte) (postFav ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Creator<ArticleData> CREATOR = new Creator<ArticleData>() {
        @Override
        public ArticleData createFromParcel(Parcel in) {
            return new ArticleData(in);
        }

        @Override
        public ArticleData[] newArray(int size) {
            return new ArticleData[size];
        }
    };
}
