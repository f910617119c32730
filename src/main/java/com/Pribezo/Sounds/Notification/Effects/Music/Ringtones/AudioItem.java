/*
 * Holds one track's address, text metadata and source type, and carries it between components as a
 * Parcelable. Equality compares every field while the hash uses only the uri, so equal items
 * always hash alike. writeToParcel and CREATOR must keep the same field order, with the type sent
 * as its enum name.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** One track: a bundled asset, a web file or a live stream, with its metadata. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names, in lower case, are the values of the track types array. */
    public enum Type {
        ASSET, WEB, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    /**
     * Defaults to ASSET, so items made by the no-argument constructor or empty() count as assets.
     */
    Type type = Type.ASSET;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    /** The URI with its scheme in lower case, so that equal addresses compare equal. */
    static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equals(a, b);
    }

    boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isDownloadable() {
        // Depends only on the uri, so an http live stream counts as downloadable too.
        return isWebUrl();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Items that differ only in their metadata share a hash.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads uri, title and description in the order writeToParcel wrote them; the null
            // type is replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The enum name written by writeToParcel; a string that names no constant makes
            // valueOf throw.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
