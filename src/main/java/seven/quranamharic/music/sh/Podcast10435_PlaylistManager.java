/*
 * Runs playlist work on one background worker thread. Each intent names an action: load, expand,
 * save or cancel. Load reads a playlist file and checks its age. Expand builds a new playlist from
 * string-array resources and the current playlist. Save writes the current playlist to private
 * storage. Each outcome goes out as a local broadcast, and setStatus writes the phase to shared
 * preferences, where the static isLoading, isSaving and isExpanding read it back from any context.
 * Cancel is caught in onStartCommand, so it can flag the PlaylistFile and PlaylistExpander that a
 * running request is using.
 */
package seven.quranamharic.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import seven.quranamharic.music.sh.Playlist.PlaylistExpander;
import seven.quranamharic.music.sh.Playlist.PlaylistExpander.ExpanderState;
import seven.quranamharic.music.sh.Playlist.PlaylistFile;
import seven.quranamharic.music.sh.Playlist.PlaylistFile.FileState;

/**
 * Background service that loads, expands and saves playlists, and reports the results through
 * local broadcasts. The current status is also kept in shared preferences so that it can be
 * queried through the static helpers.
 */
public class Podcast10435_PlaylistManager extends IntentService
{
        /**
         * Actions that onHandleIntent and onStartCommand compare against. Each is the shared
         * prefix plus a suffix, so a request matches only if it was built with these constants.
         */
        public static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
        public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
        public static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
        public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

        /**
         * Local broadcast actions sent when a request ends. Every one of them carries
         * CATEGORY_DEFAULT, and receivers must register through LocalBroadcastManager to get them.
         */
        public static final String BROADCAST_ERROR            = getPrefix() + "broadcast.ERROR";
        public static final String BROADCAST_PLAYLIST_LOADED  = getPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED   = getPrefix() + "broadcast.PLAYLIST_SAVED";


        /**
         * Extra keys for both the request intents and the broadcasts. EXTRA_STATUS carries a
         * PlaylistStatus name, which a receiver can turn back into the enum with valueOf.
         */
        protected static final String EXTRA_FILENAME  = "seven.quranamharic.music.sh.PlaylistManager.extra.FILENAME";
        protected static final String EXTRA_MAX_AGE_MILLISECS = "seven.quranamharic.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS";
        protected static final String EXTRA_TITLES_RES_ID = "seven.quranamharic.music.sh.PlaylistManager.extra.TITLES_RES_ID";
        protected static final String EXTRA_FILES_RES_ID  = "seven.quranamharic.music.sh.PlaylistManager.extra.FILES_RES_ID";
        protected static final String EXTRA_DESCRIPTIONS_RES_ID = "seven.quranamharic.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        protected static final String EXTRA_TRACK_TYPES_RES_ID = "seven.quranamharic.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        protected static final String EXTRA_SAVE_AFTER_EXPANDING =
                                                         "seven.quranamharic.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        protected static final String EXTRA_PLAYLIST_ID = "seven.quranamharic.music.sh.PlaylistManager.extra.PLAYLIST_ID";
        protected static final String EXTRA_STATUS    = "seven.quranamharic.music.sh.PlaylistManager.extra.STATUS";


        /**
         * Preference file and key shared by setStatus, which writes them, and readStatus, which
         * reads them. The last status therefore outlives this service instance and can be read
         * without one.
         */
        private static final String PREFS_NAME = "seven.quranamharic.music.sh.Podcast10435.PlaylistManager";
        private static final String STATUS_KEY = "STATUS";

        /**
         * Volatile because onStartCommand and onDestroy run on the main thread, while
         * onHandleIntent reads and replaces these fields on the worker thread.
         */
        private volatile PlaylistStatus   status;
        private volatile PlaylistFile     playlistFile;
        private volatile PlaylistExpander expander;
        /**
         * Set by a cancel intent and checked by the load and expand branches. Nothing in this
         * class sets it back to false, so it stays set for the rest of this service instance.
         */
        private volatile boolean cancelled;
        private LocalBroadcastManager broadcaster;
        /**
         * Static, so it outlives the service. A successful load or expand stores its result here,
         * and the expand and save requests start from whatever playlist is here.
         */
        private static Playlist currentPlaylist;


        /**
         * The action and broadcast constants call this during static initialisation, so it must
         * stay static and must not use instance state.
         */
        public static String getPrefix()
        {
                return "seven.quranamharic.music.sh.Podcast10435.PlaylistManager.";
        }


        /**
         * Builds a load request with a maximum age of 0, which turns off the staleness check. A
         * load intent without that extra gets the one-day default in onHandleIntent instead.
         */
        static Intent createLoadIntent(Context context, String filename)
        {
                Intent intent = new Intent(ACTION_LOAD, null, context, Podcast10435_PlaylistManager.class);
                intent.putExtra(Podcast10435_PlaylistManager.EXTRA_FILENAME, filename);
                intent.putExtra(Podcast10435_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
                return (intent);
        }


        /**
         * Loads a playlist from the given file name.
         *
         * @param filename  The saved playlist file name.
         * @param maxAge The maximum age in milliseconds that the playlist file may be before it is
         *               considered stale. Use 0 to make the playlist never expire.
         *
         * @return The requested playlist, or null if it could not be loaded or is invalid.
         */
        private Playlist loadPlaylist(String filename, long maxAge)
        {
                Playlist playlist = null;


                // Stored in the field before reading starts, so a cancel arriving mid-load can
                // mark this same object cancelled.
                playlistFile = new PlaylistFile();

                // Read the playlist file from disk, then build the playlist object from it.
                try
                {
                        if (null != playlistFile)
                        {
                                long   age;
                                long   timestamp;
                                long   now;

                                // The clock is read before load, so the age is measured from when
                                // the request began, not from when reading finished.
                                now = System.currentTimeMillis();
                                playlistFile.load(this, filename);

                                // A cancelled or failed read returns null without setting a
                                // status. The status stays at LOADING, which onHandleIntent set
                                // before calling.
                                if (playlistFile.isCancelled() || (FileState.ERROR == playlistFile.state))
                                        return (null);

                                timestamp = playlistFile.timestamp;
                                age       = now - timestamp;

                                // A maxAge of 0 or less skips the check. With a one-day limit of
                                // 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A
                                // timestamp in the future gives a negative age, which is also
                                // STALE.
                                if (maxAge > 0L)
                                {
                                        if ((age < 0L) || (age > maxAge))
                                        {
                                                setStatus(PlaylistStatus.STALE);
                                                return (null);
                                        }
                                }

                                // Reached only for a file that was read and is within age.
                                // AudioService hears of it before onHandleIntent makes it current
                                // and broadcasts it.
                                playlist = new Playlist(playlistFile, this);
                                setStatus(PlaylistStatus.FRESH);

                                // Notify any interested parties that the playlist
                                // is loaded.
                                AudioService.onPlaylistLoaded(playlist);
                        }
                } catch (FileNotFoundException e)
                {
                        // This catch must stay before IOException, its superclass; otherwise a
                        // missing file would be reported as ERROR_LOADING. Either way null is
                        // returned, and onHandleIntent sends PLAYLIST_NOT_LOADED with this status.
                        setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e)
                {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return (playlist);
        }


        /**
         * Broadcasts an action in response to an error condition. A problem encountered with loading,
         * saving, or expanding a playlist is sent through a {@link LocalBroadcastManager}
         * for consumption by parties that are interested in these events.
         *
         * @param filename   The filename associated with the playlist, or null.
         * @param playlistId The ID of the playlist for which there was an error, or null.
         */
        private void broadcastError(String filename, String playlistId)
        {
                // The status extra comes from the field, so each caller sets the specific failure
                // status before calling. The filename and ID extras are left out when they are
                // null.
                Intent notification = new Intent();

                notification.setAction(BROADCAST_ERROR);
                notification.addCategory(Intent.CATEGORY_DEFAULT);

                notification.putExtra(EXTRA_STATUS, status.name());

                if (null != filename)
                        notification.putExtra(EXTRA_FILENAME, filename);

                if (null != playlistId)
                        notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);

                broadcaster.sendBroadcast(notification);
        }


        /**
         * Replaces the playlist that later expand and save requests work from.
         */
        static void setCurrentPlaylist(Playlist playlist)
        {
                currentPlaylist = playlist;
        }


        /**
         * Writes the playlist to a private file named filename, replacing any earlier contents,
         * then broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or any
         * IOException ends in ERROR_SAVING and an error broadcast.
         */
        private void savePlaylist(Playlist playlist, String filename)
        {
                if ((null == playlist) || (null == filename) || ("".equals(filename)))
                {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);

                        return;
                }

                setStatus(PlaylistStatus.SAVING);
                // Stored in the field so that onDestroy can see its state. onDestroy leaves the
                // state alone while status is SAVING.
                playlistFile = new PlaylistFile(playlist);

                if (null == playlistFile)
                        return;

                try
                {
                        playlistFile.state = FileState.SAVING;
                        DataOutputStream ostream = null;

                        try
                        {
                                ostream =
                                    new DataOutputStream(new BufferedOutputStream(
                                                         openFileOutput(filename, MODE_PRIVATE)));
                                playlistFile.write(ostream);
                                playlistFile.state = FileState.SAVED;

                        } catch (IOException e)
                        {
                                playlistFile.state = FileState.ERROR;
                                // Rethrown after the state is marked, so the outer catch reports
                                // the failure. The finally block below still closes the stream
                                // first.
                                throw e;
                        } finally
                        {
                                // Flush sits in try and close in finally, so the stream is closed
                                // even if flushing throws. An IOException from either one reaches
                                // the outer catch.
                                if (null != ostream)
                                {
                                        try
                                        {
                                                ostream.flush();
                                        } finally
                                        {
                                                ostream.close();
                                        }
                                }
                        }

                        // Notify any interested parties that the playlist
                        // is saved.
                        setStatus(PlaylistStatus.SAVED);

                        // Reached only when the write, flush and close all succeeded.
                        Intent notification = new Intent();

                        notification.setAction(BROADCAST_PLAYLIST_SAVED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notification);

                        return;
                } catch (IOException e)
                {
                        e.printStackTrace();
                }

                // Reached only through the outer catch, because the success path returns above.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }


        /**
         * Updates the field and the stored preference together. commit writes synchronously, so a
         * readStatus call made after this returns sees the new value.
         */
        private void setStatus(PlaylistStatus newStatus)
        {
                status = newStatus;

                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                if (null != prefs)
                {
                        SharedPreferences.Editor editor = prefs.edit();

                        if (null != editor)
                        {
                                editor.putString(STATUS_KEY, newStatus.name());
                                editor.commit();
                        }
                }
        }


        /**
         * Reads the stored status, not the field, so it can be called without a service instance.
         */
        static boolean isExpanding(ContextWrapper context)
        {
                PlaylistStatus status = readStatus(context);

                return (status == PlaylistStatus.EXPANDING);
        }


        static Playlist getCurrentPlaylist()
        {
                return (currentPlaylist);
        }


        /**
         * Also true while expanding, so a caller sees the service busy in either phase.
         */
        static boolean isLoading(ContextWrapper context)
        {
                PlaylistStatus status = readStatus(context);

                return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        }


        /**
         * Also true while expanding, because an expand request can go on to save the playlist it
         * built.
         */
        static boolean isSaving(ContextWrapper context)
        {
                PlaylistStatus status = readStatus(context);

                return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        }


        /**
         * Returns UNKNOWN if no status was ever stored. A stored string that is not a
         * PlaylistStatus name makes valueOf throw IllegalArgumentException.
         */
        private static PlaylistStatus readStatus(ContextWrapper context)
        {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

                if ((null != prefs) && prefs.contains(STATUS_KEY))
                        status =
                            PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));

                return (status);
        }


        /**
         * The name given to super becomes the worker thread's name. UNKNOWN is set only in memory;
         * the stored preference keeps whatever was last written.
         */
        public Podcast10435_PlaylistManager()
        {
                super("Podcast10435_PlaylistManager");

                status = PlaylistStatus.UNKNOWN;
        }


        @Override
        public void onCreate()
        {
                super.onCreate();
                // Fetched in onCreate rather than in a field initialiser, because the service
                // context can be used only once creation has begun.
                broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy()
        {
                // On teardown, an in-progress load is marked cancelled, and so is a save unless
                // status is SAVING. A starting or running expansion is cancelled, so the worker
                // can stop early.
                if ((status != PlaylistStatus.SAVING) && (null != playlistFile) &&
                    ((playlistFile.state == FileState.LOADING) || (playlistFile.state == FileState.SAVING)))
                {
                        playlistFile.state = FileState.CANCELLED;
                }

                if (null != expander)
                {
                        if ((expander.state == ExpanderState.RUNNING) || (expander.state == ExpanderState.START))
                        {
                                expander.cancel();
                        }
                }

                super.onDestroy();
        }


        @Override
        protected void onHandleIntent(Intent intent)
        {
                // A null intent does nothing.
                if (null == intent)
                        return;

                String action = intent.getAction();

                if (ACTION_LOAD.equals(action))
                {
                        // LOADING is stored before the filename is checked, so isLoading reports
                        // true even for a request rejected just below.
                        setStatus(PlaylistStatus.LOADING);

                        final String filename =
                                    intent.getStringExtra(EXTRA_FILENAME);

                        // Playlists expire after one day unless the caller says otherwise.
                        long         maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                        // Only accept non-empty filenames when loading playlists.
                        if ((null == filename) || ("".equals(filename)))
                        {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                broadcastError(filename, null);

                                return;
                        }

                        // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves
                        // LOADING if the read was cancelled or failed. PLAYLIST_NOT_LOADED passes
                        // that status on.
                        Playlist newPlaylist = loadPlaylist(filename, maxAge);

                        // Unless the work was cancelled, report whether the playlist was loaded.
                        if (!cancelled &&
                            ((null == playlistFile) || !playlistFile.isCancelled()) &&
                            ((null == expander) || !expander.isCancelled()))
                        {
                                // A loaded playlist becomes the current one, which later expand
                                // and save requests start from.
                                if (null != newPlaylist)
                                {
                                        Intent notification = new Intent();

                                        notification.setAction(BROADCAST_PLAYLIST_LOADED);
                                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                                        currentPlaylist = newPlaylist;
                                        notification.putExtra(EXTRA_FILENAME, filename);
                                        notification.putExtra(EXTRA_PLAYLIST_ID,
                                                              newPlaylist.playlistId);
                                        broadcaster.sendBroadcast(notification);
                                }
                                else
                                {
                                        // Covers stale, missing and unreadable files alike;
                                        // EXTRA_STATUS tells receivers which one it was.
                                        Intent notification = new Intent();

                                        notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                                        notification.putExtra(EXTRA_STATUS, status.name());
                                        notification.putExtra(EXTRA_FILENAME, filename);
                                        broadcaster.sendBroadcast(notification);
                                }
                        }
                        else
                        {
                                // Any cancel seen during or before the load turns the result into
                                // an error broadcast, even if a playlist was read.
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                        }
                }

                else if (ACTION_EXPAND.equals(action))
                {
                        setStatus(PlaylistStatus.EXPANDING);

                        Playlist newPlaylist = null;
                        // Works from the current playlist, so a load or setCurrentPlaylist must
                        // come first. Without a current playlist the request fails at once.
                        Playlist playlist    = currentPlaylist;

                        if (null == playlist)
                        {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);

                                return;
                        }

                        String   playlistId  = playlist.playlistId;

                        // All four IDs must name string-array resources. Each one falls back to 0
                        // when its extra is missing.
                        int      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String   filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean  saveAfterExpanding = false;

                        // An empty filename turns saving off. A null filename still reads the
                        // flag, and savePlaylist then rejects the null name with ERROR_SAVING.
                        if (!"".equals(filename))
                                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                            false);

                        // A cancel that came before expansion started stops the request here,
                        // before any resources are read.
                        if (cancelled)
                        {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlist.playlistId);

                                return;
                        }
                        else if (null != playlist)
                        {
                                Resources resources = getResources();

                                if (null != resources)
                                {
                                        // Stored in the field so that a cancel intent or onDestroy
                                        // can stop the expansion while expand runs.
                                        expander = new PlaylistExpander(playlist.playlistId, playlist.folder);

                                        if (null != expander)
                                        {
                                                String[] files = resources.getStringArray(filesResId);
                                                String[] titles =
                                                    resources.getStringArray(titlesResId);
                                                String[] descriptions =
                                                    resources.getStringArray(descriptionsResId);
                                                String[] trackTypes =
                                                    resources.getStringArray(trackTypesResId);

                                                expander.title  = playlist.title;
                                                expander.mode   = playlist.mode;
                                                expander.source = playlist.source;
                                                expander.flags  = playlist.flags;

                                                // The new playlist keeps the old one's ID, folder,
                                                // title, mode, source and flags, plus the tracks
                                                // built from the four arrays.
                                                newPlaylist =
                                                    expander.expand(files, titles, descriptions,
                                                                    trackTypes).build();
                                        }
                                }
                        }

                        // If everything went well, the playlist is available and ready to be
                        // played.
                        if ((null != expander) && expander.isCancelled())
                        {
                                // Cancellation is checked before the result, so a playlist
                                // finished just as a cancel arrived is thrown away.
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                        else if (null != newPlaylist)
                        {
                                setStatus(PlaylistStatus.EXPANDED);

                                // Notify any interested parties that the playlist
                                // is staged for playback.
                                AudioService.onPlaylistExpanded(newPlaylist);

                                Intent notification = new Intent();

                                notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                notification.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist, so a later save request writes
                                // the expanded version.
                                currentPlaylist = newPlaylist;
                                notification.putExtra(EXTRA_PLAYLIST_ID,
                                                      newPlaylist.playlistId);
                                broadcaster.sendBroadcast(notification);

                                // The save runs on the same worker thread after the EXPANDED
                                // broadcast, so receivers get that broadcast before the SAVED or
                                // error one.
                                if (saveAfterExpanding)
                                {
                                        savePlaylist(newPlaylist, filename);
                                }
                        }
                        else
                        {
                                // Reached when no resources were available or the build produced
                                // no playlist.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                }

                else if (ACTION_SAVE.equals(action))
                {
                        // SAVING is set here and again inside savePlaylist. A missing current
                        // playlist or filename ends in ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                }

                else if (ACTION_CANCEL.equals(action))
                {
                        // Cancellation is handled in onStartCommand().
                }
        }


        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
                // Runs on the main thread before the intent is queued. A cancel therefore flags
                // the running load or expansion at once, instead of waiting behind it.
                if (null != intent)
                {
                        String action = intent.getAction();

                        if (ACTION_CANCEL.equals(action))
                        {
                                cancelled = true;

                                if (null != playlistFile)
                                {
                                        playlistFile.state = FileState.CANCELLED;
                                }

                                if (null != expander)
                                {
                                        expander.cancel();
                                }

                                // Asks the service to stop, which leads to onDestroy and its own
                                // cancel steps. The cancel intent is still passed to super, and
                                // onHandleIntent does nothing with it.
                                stopSelf();
                        }
                }

                return (super.onStartCommand(intent, flags, startId));
        }
}
