/*
 * A plain value type that moves between components as a Parcelable and to storage through write
 * and read; the is* checks compare trackType with the four type constants. The two formats differ:
 * write puts each string behind a presence flag and duration last, while the Parcel keeps
 * writeToParcel's order.
 */
package seven.quranamharic.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One episode of a playlist. Its track type says where the audio lives: "remote" (downloadable
 * from uri), "local" (a file path on the device), "embedded" (a resource URI of the app) or "live"
 * (a live stream). duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    public static final String TRACK_TYPE_REMOTE = "remote";
    public static final String TRACK_TYPE_LOCAL = "local";
    public static final String TRACK_TYPE_EMBEDDED = "embedded";
    public static final String TRACK_TYPE_LIVE = "live";

    /**
     * Empty rather than null by default, since isSameAs calls uri.equals.
     */
    public String uri = "";
    public String title;
    public String description;
    public String date;
    public int duration;
    public String country;
    public String location;
    public String trackType = TRACK_TYPE_REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isDownloadable() {
        return TRACK_TYPE_REMOTE.equals(trackType);
    }

    public boolean isLocal() {
        return TRACK_TYPE_LOCAL.equals(trackType);
    }

    public boolean isEmbedded() {
        return TRACK_TYPE_EMBEDDED.equals(trackType);
    }

    public boolean isLiveStream() {
        return TRACK_TYPE_LIVE.equals(trackType);
    }

    /**
     * The same episode: the same URI and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    void write(DataOutputStream out) throws IOException {
        // Each string is preceded by a flag, so null survives the round trip; read depends on this
        // order of seven strings, then duration.
        for (String value : new String[] {uri, title, description, date, country, location, trackType}) {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }
        out.writeInt(duration);
    }

    static AudioItem read(DataInputStream in) throws IOException {
        String[] values = new String[7];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean() ? in.readUTF() : null;
        }
        // The array index follows write's order: 0 uri, 1 title, 2 description, 3 date, 4 country,
        // 5 location, 6 trackType. A missing uri becomes "", while a null trackType stays null, so
        // every is* check returns false.
        AudioItem item = new AudioItem(values[0] != null ? values[0] : "", values[1], values[2], values[6]);
        item.date = values[3];
        item.country = values[4];
        item.location = values[5];
        item.duration = in.readInt();
        return item;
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
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(country);
        dest.writeString(location);
        dest.writeString(trackType);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // trackType is passed as null here and set from the parcel last, matching
            // writeToParcel's order.
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
            item.date = source.readString();
            item.duration = source.readInt();
            item.country = source.readString();
            item.location = source.readString();
            item.trackType = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
