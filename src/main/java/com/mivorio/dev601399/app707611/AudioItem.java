/*
 * Describes one playable track, with a TrackType that tells how its uri is opened and whether it
 * may be cached, shared or treated as live. Tracks are compared in two ways: isSameTrack and
 * areSameTrack match on uri alone, while equals also compares every text and the type. Items can
 * travel as Parcelables, which write the type by its constant name rather than its code.
 */
package com.mivorio.dev601399.app707611;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset name under the playlist's asset folder, a local file
 * path or an http URL, as trackType says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in a track types array. The array holds each constant's code.
     */
    public enum TrackType {
        // A file under the playlist's asset folder
        ASSET("asset"),
        // A file on this device
        FILE("file"),
        // A track downloaded or streamed over http
        STREAM("stream"),
        // A live stream, which has no end and can't be downloaded
        LIVE_STREAM("live"),
        // A feed listing tracks; expanding a playlist replaces it by those tracks
        FEED("feed");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Matches codes exactly and case-sensitively. An unknown or null code throws rather than
         * defaulting: for example, "Live" fails where "live" gives LIVE_STREAM.
         */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + code);
        }
    }

    /**
     * Returned by empty() each time, so every caller gets this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The item that stands for no track: it is the same track as no playlist item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a track fetched over http can be kept in the audio cache; a live stream never ends.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.STREAM;
    }

    /**
     * The uri of a track on the web means something to whoever the text is shared with; an asset
     * name or a local path does not.
     */
    public boolean shouldShareUri() {
        return trackType == TrackType.STREAM || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * Two items are the same track when they play the same uri, whatever their texts.
     */
    public boolean isSameTrack(AudioItem other) {
        // Null uris match each other, so two items with no uri count as the same track.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null against an item never does, in either order.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return same(uri, other.uri) && same(title, other.title) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album) && same(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Uses only uri and title, both of which equals compares, so equal items always hash
        // alike.
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum's name, not its code, is written, and a null type stays null.
        dest.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.trackType = (type == null ? null : TrackType.valueOf(type));
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
