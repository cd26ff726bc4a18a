package seven.quranamharic.music.sh;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes in order, with the index of the track that AudioService plays (-1 until a
 * track is current) and its playback state.
 */
public class Playlist {

    public String playlistId;
    public String folder;
    public String title;
    public String mode;
    public String source;
    public int flags;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String activityClassName = "";
    public String activityName = "";

    private final List<AudioItem> items;
    private int currentIndex = -1;

    public Playlist(PlaylistFile file, Context context) {
        this(file.playlistId, file.folder, file.items);
        title = file.title;
        mode = file.mode;
        source = file.source;
        flags = file.flags;
        activityClassName = file.activityClassName;
        activityName = file.activityName;
    }

    private Playlist(String playlistId, String folder, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.folder = folder;
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist: the same id and the same episodes in the same order.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null || other.size() != size()
                || (playlistId == null ? other.playlistId != null : !playlistId.equals(other.playlistId))) {
            return false;
        }
        for (int index = 0; index < size(); index++) {
            if (!items.get(index).isSameAs(other.items.get(index))) return false;
        }
        return true;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(value);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * A playlist as saved in the app's private files. timestamp is the time it was written.
     */
    public static class PlaylistFile {

        public enum FileState { NEW, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        private static final int FILE_MAGIC = 0x504c5331;

        public volatile FileState state = FileState.NEW;
        public long timestamp;

        private String playlistId;
        private String folder;
        private String title;
        private String mode;
        private String source;
        private int flags;
        private String activityClassName = "";
        private String activityName = "";
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            playlistId = playlist.playlistId;
            folder = playlist.folder;
            title = playlist.title;
            mode = playlist.mode;
            source = playlist.source;
            flags = playlist.flags;
            activityClassName = playlist.activityClassName;
            activityName = playlist.activityName;
            items.addAll(playlist.items);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads what write wrote. A missing file throws FileNotFoundException, a damaged one an
         * IOException; both leave the state at ERROR unless the load was cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != FILE_MAGIC) throw new IOException("Not a playlist file");
                timestamp = in.readLong();
                playlistId = readString(in);
                folder = readString(in);
                title = readString(in);
                mode = readString(in);
                source = readString(in);
                flags = in.readInt();
                activityClassName = in.readUTF();
                activityName = in.readUTF();
                int count = in.readInt();
                if (count < 0) throw new IOException("Damaged playlist file");
                items.clear();
                for (int index = 0; index < count; index++) {
                    items.add(AudioItem.read(in));
                }
            } catch (IOException e) {
                if (state == FileState.LOADING) state = FileState.ERROR;
                throw e;
            }
            if (state == FileState.LOADING) state = FileState.LOADED;
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(FILE_MAGIC);
            out.writeLong(timestamp);
            writeString(out, playlistId);
            writeString(out, folder);
            writeString(out, title);
            writeString(out, mode);
            writeString(out, source);
            out.writeInt(flags);
            out.writeUTF(activityClassName);
            out.writeUTF(activityName);
            out.writeInt(items.size());
            for (AudioItem item : items) {
                item.write(out);
            }
        }
    }

    /**
     * Builds a playlist from a podcast's four parallel string arrays, one AudioItem per file.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { START, RUNNING, DONE, CANCELLED }

        public String title;
        public String mode;
        public String source;
        public int flags;
        public volatile ExpanderState state = ExpanderState.START;

        private final String playlistId;
        private final String folder;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * An entry missing from titles, descriptions or trackTypes gives a null title, a null
         * description and a remote track. A cancel stops the expansion between entries.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.START) state = ExpanderState.RUNNING;
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                items.add(new AudioItem(files[index],
                        index < titles.length ? titles[index] : null,
                        index < descriptions.length ? descriptions[index] : null,
                        index < trackTypes.length ? trackTypes[index] : AudioItem.TRACK_TYPE_REMOTE));
            }
            if (state == ExpanderState.RUNNING) state = ExpanderState.DONE;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, folder, items);
            playlist.title = title;
            playlist.mode = mode;
            playlist.source = source;
            playlist.flags = flags;
            return playlist;
        }
    }
}
