package com.galrivio.salmanutaybiquran;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (under the playlist's assetFolder), a local
 * file path or an http(s) address, as the type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the entries of the track-types arrays. PLAYLIST is a remote .m3u/.pls
     * playlist that the PlaylistExpander replaces by the tracks it lists.
     */
    public enum Type {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public String author;
    public String pubDate;
    public int durationSeconds;
    public Type type;

    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "", "");

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        author = in.readString();
        pubDate = in.readString();
        durationSeconds = in.readInt();
        type = Type.valueOf(in.readString());
    }

    /**
     * The shared item that stands for "no track"; it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.PLAYLIST;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file of fixed length can be stored in the cache; a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * The same track: same type, uri and title. Tags filled in later (artist, duration) do not
     * count.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null
                && type == other.type
                && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(author);
        dest.writeString(pubDate);
        dest.writeInt(durationSeconds);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
