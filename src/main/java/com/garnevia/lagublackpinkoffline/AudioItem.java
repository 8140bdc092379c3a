package com.garnevia.lagublackpinkoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track, as named in the track types array.
     */
    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The one instance empty() returns on every call; its uri is "", so isRemote and isAsset both
     * give false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String author;
    public String publisher;
    public String date;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String u = uri == null ? "" : uri.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A plain relative name, opened from the app's assets under the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean hasShareableUrl() {
        return isRemote();
    }

    /**
     * Trims the uri and drops a trailing slash, so two spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        String u = uri == null ? "" : uri.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // False when either item is null; two items whose uris are both null or blank normalize to
        // "" and so count as the same track.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        // Exact and case-sensitive on every field, so two items that isSameTrack matches can still
        // be unequal; hashCode uses the same fields to stay consistent.
        return Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(uri, other.uri) && Objects.equals(author, other.author)
                && Objects.equals(publisher, other.publisher) && Objects.equals(date, other.date)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, uri, author, publisher, date, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(author);
        dest.writeString(publisher);
        dest.writeString(date);
        // A null type is written as null; createFromParcel reads the strings back in this same
        // order.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.author = in.readString();
            item.publisher = in.readString();
            item.date = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException on a name that is not a constant of Type.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
