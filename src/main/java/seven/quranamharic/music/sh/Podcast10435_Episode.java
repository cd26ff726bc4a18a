/*
 * Shows one podcast episode taken from the shared playlist held by Podcast10435_PlaylistManager,
 * and lets the user play, pause, stop, rewind, seek, stream, download, cancel, delete and share
 * it. The episode on screen is selected by trackIndex. loadTrack renders that item, and most
 * helpers resolve its uri through getCurrentItemUri to query or update the AudioCacheService.
 * onStart binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so the service fields are only set
 * between those calls and code checks them for null first. Playback commands go to AudioService as
 * start intents, cache actions go to the bound cache service or, when it is unbound, to a start
 * intent, and service broadcasts drive the seek bar, labels, buttons and menu items.
 */
package seven.quranamharic.music.sh;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast10435_Episode extends AndromoActivity {

    /**
     * Position of this activity's class in the activity_000_classes array, found once in onCreate;
     * it stays -1 if no entry matches.
     */
    int activityIndex = -1;
    /**
     * Index into playlist of the episode on screen; -1 means none. loadTrack sets it only after
     * getItem returns an item, and onCreate restores it from the saved "Track" value.
     * getCurrentItemUri, both menus and all receivers read it to find the uri they act on.
     */
    private int trackIndex = -1;						// Current track index
    private int headerColor;

    // Menu items
    private MenuItem gotoCurrentMenuItem;
    /**
     * Like gotoCurrentMenuItem, these fields stay null until onCreateOptionsMenu looks them up,
     * and findItem can leave them null, so each visibility update checks them before use.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private boolean shareEnabled = true;						//Set to false to remove Share button
    
    // Audio playback
    private Playlist playlist = null;
    /**
     * Play mode used by the play button and the context menu Play entry. onStart replaces this
     * STREAM default with PodcastPreferences.getDefaultPlayMode, so the default only applies
     * before the first onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Main-thread handler that restores the status line a few seconds after a delete broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause icons and for the time, status, track and date labels. applyTint
     * overwrites it, and this literal is kept only when the toolbar theme attribute does not
     * resolve.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Flipped on every blink run, so while paused the current-time label alternates between
     * visible and invisible.
     */
    private boolean textBlinkVisible;

    // Service binding
    private boolean audioServiceBound;
    /**
     * Bound becomes true only in onServiceConnected. Requested is set as soon as bindService is
     * called, so a second onStart before the connection arrives does not bind twice. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private boolean cacheServiceConnected;
    /**
     * The cache service uses the same pair of flags as the audio service: connected in the
     * callback, requested at bindService, both cleared in onStop.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    
    /**
     * Static switch shared by all instances. When it is false, the download, cancel and delete
     * options are hidden in the options menu and the download entries are left out of the context
     * menu.
     */
    private static boolean downloadsEnabled = true;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    // UI elements
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Obtained in onCreate and used to register and unregister all three receivers, so they only
     * get broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One AdHelper shared by all instances; isAdEnabled asks it with the argument "none".
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons view's click handler
     * between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles the activity's playlist with the one the service already holds. If both exist and
     * match, the activity adopts the service's object so index and state are shared. If they
     * differ, the service takes the activity's playlist only when it is not preparing, playing or
     * paused, so a running episode keeps going. If the activity has none, it adopts the service's
     * playlist when the service was last driven with player type 2 from this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {

            // The binder exposes the service through serviceReference.get(), which can yield null;
            // in that case nothing is marked bound and the callback returns early.
            LocalBinder serviceBinder = (LocalBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();

            if (audioService == null) return;

            audioServiceBound = true;		// Flag for unbinding service later

            // updateSeekBar needs audioService, so only from here can it show the service's live
            // position for this track.
            updateSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service has a playlist loaded.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service playlist and the activity playlist are the same.
                        // We can use the service playlist instead.
                        playlist = servicePlaylist;
                    } else {
                        // The service playlist and the activity playlist are different.
                        // If the service is not preparing, playing or paused, simply replace
                        // its playlist.
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                && servicePlaylist.state != AudioService.PlaybackState.Playing
                                && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this activity stamps on the service. The
                            // state receiver ignores broadcasts tagged with any other type, and
                            // the reverse lookup below checks for it too.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service doesn't have a playlist.
                    // Hand the activity playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Re-runs onPrepareOptionsMenu so the goto-current item is recomputed now that
                // audioService is available.
                supportInvalidateOptionsMenu();
                // When the service is paused on the item shown, the time label starts blinking
                // here, which matches what a Paused state broadcast would do.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // The activity does not yet have a playlist.
                // Check whether the service has one.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // Make sure the service was playing from an Episode activity
                    final String activityClassName = Podcast10435_Episode.this.getClass().getName();
                    // Matches either the exact class name stored in the playlist or any class name
                    // containing its activityName. For example, a stored activityName of
                    // "Podcast10435" also matches
                    // "seven.quranamharic.music.sh.Podcast10435_Episode".
                    if (activityClassName.equals(servicePlaylist.activityClassName)
                            || (activityClassName.contains(servicePlaylist.activityName))) {

                        // The service is playing from this activity.
                        // Load the service track.
                        playlist = servicePlaylist;
                        // loadTrack changes the screen only if the service's current index finds
                        // an item in the adopted playlist.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once bound, this selects the cache files, shows the cached status and saved position for the
     * displayed item, and refreshes the download menu items. Connected is set even when the
     * reference is null, which keeps onStart from binding again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            LocalBinder cacheBinder = (LocalBinder) binder;

            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // setActiveFile comes before loadCache, here and in onStart. These two file names
                // are also the only ones the LOADED broadcast handler accepts.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast10435_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is applied only when the service is not on this exact
                        // track. When it is, updateSeekBar shows the live position instead, and
                        // the stored one could be behind.
                        if (audioService == null
                                || (!playlist.isSameAs(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)) {
                            updateProgressFromCache(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Each run toggles the current-time label. startBlinking posts it through the task's handler
     * after the task's delay and sets scheduled, so repeated calls do not post it twice.
     * stopBlinking removes it and forces the label visible.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (textBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Prefers the cache service's status for uri and falls back to currentStatus when the service
     * is unbound or reports NONE. For example, while playing, a uri whose cache status is
     * DOWNLOADED shows DOWNLOADED, but an uncached uri with NONE shows the PLAYING fallback.
     */
    private CacheItem.CacheItemStatus resolveCacheStatus(String uri, CacheItem.CacheItemStatus currentStatus) {

        CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheItemStatus.NONE) {
            status = currentStatus;
        }

        return status;
    }

    @Override
    protected final boolean usesThemeColors() {
        return true;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }
    
    @Override
    public final String[] getActivityClasses() {
        // The same array is scanned in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast10435_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        // After the superclass reload, the ad is loaded into the content ad layout, the same way
        // onCreate does it.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries added in onCreateContextMenu; the numeric ids 11 to 19 are the ones
     * passed to addMenuItem there, and any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final Intent intent;

        switch (item.getItemId()) {

            case 15:  // Play
                // Play or resume the selected track from the current position
                playEpisode(playMode);
                return true;

            case 14:  // Stream
                playEpisode(PlayMode.STREAM);
                return true;

            case 11:  // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code from RequestCodeGenerator goes into the
                        // PendingIntent, so it does not match one made earlier with a different
                        // code.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent autoplayIntent = Podcast10435.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // With the cache service bound, the download starts directly. Otherwise
                        // the service is started with a DOWNLOAD intent carrying the uri, the
                        // autoplay flag and the pending intent, so the request still reaches it.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentItemUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("seven.quranamharic.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", getCurrentItemUri());
                            intent.putExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", true);
                            intent.putExtra("seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent);
                        }
                    }
                }
    
                return true;

            case 12:  // Download only
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUri(), false);
                } else {
                    intent = new Intent("seven.quranamharic.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            // Cancel has no intent fallback, so with the cache service unbound nothing happens.
            case 13:  //  Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUri());
                }
                return true;

            case 19:  // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUri());
                } else {
                    intent = new Intent("seven.quranamharic.music.sh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", getCurrentItemUri());

                    startService(intent);
                }
                return true;

            case 18:  // Rewind
                // Rewind needs the service to hold this playlist. It seeks whatever track the
                // service is on to 0 and zeroes the saved position of the playlist's current item.
                // The seek bar is reset only when that current item is the one displayed.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Rewind the file in the cache DB
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setPosition(audioItem.uri, 0);
                        }
                    }

                    // Update the seek bar and time control
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 16:  // Pause
                // Acts only when the service is on the displayed track; otherwise the selection
                // does nothing.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case 17:  // Stop
                // Stop is sent as a STOP start intent to AudioService, not as a method call, and
                // only when the service holds this playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("seven.quranamharic.music.sh.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setUpActivity();

        // The controls layout is inflated into the music_controls stub. Because the inflated id is
        // View.NO_ID, the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedLayout = viewStub.inflate();
            if (inflatedLayout == null) viewStub.setVisibility(View.GONE);
        }

        // Each control both handles clicks and is registered for the context menu, so a long press
        // opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Scans each class array for the entry whose package-qualified name equals this podcast's
        // class name. For example, entry "Podcast10435" at index 3 becomes
        // "seven.quranamharic.music.sh.Podcast10435" and sets activityIndex to 3. The outer break
        // stops at the first array with a match.
        if (activityIndex == -1) {
	    	int[] classArrays = new int[] {
	    			R.array.activity_000_classes,
	    	};
	    	
	        String packageName = getPackageName() + '.';
	        for (int arrayId : classArrays) {
	        	String[] classNames = getResources().getStringArray(arrayId);
	
	            for (int index = 0; index < classNames.length; index++) {
	            	String packageClassName = packageName + classNames[index];
	            	
	                if ("seven.quranamharic.music.sh.Podcast10435".equals(packageClassName)) {
	                    activityIndex = index;
	                    break;
	                }
	            }
	            if (activityIndex != -1) break;
	        }
        }

        // Restores the index written by onSaveInstanceState. The track is rendered here only when
        // a playlist is already set; otherwise onStart loads it once the playlist comes from the
        // manager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Without a restored index, the TRACK_INDEX extra selects the track in the manager's
        // current playlist. A missing extra gives -1, and loadTrack then leaves the screen
        // unchanged if getItem finds no item.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast10435_PlaylistManager.getCurrentPlaylist();
                loadTrack(selectedTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdLoader.load(this, adLayout);

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyTint take the color from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu from the displayed item's state. An item that is not
     * downloadable, or is already cached, gets Play, Pause and Stop as playback allows. A
     * downloadable item not in the cache gets download, cancel and stream entries, plus Pause and
     * Stop. Rewind and Delete can appear in either case. Only the title is set until both the
     * cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
      
        if (audioCacheService != null && playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem == null || !audioItem.isDownloadable() || audioCacheService.isCachedFile(getCurrentItemUri())) {
                // isCurrentTrackActive is false when audioService is null, so Play is added here
                // and audioService is never dereferenced.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() &&
                            audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download entries need the downloads switch on and a cache status other than
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadsEnabled && canDownload(getCurrentItemUri())) {

                      addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                      addMenuItem(menu, 12, R.string.audio_context_menu_download);
                } 
                if (isDownloadInProgress(getCurrentItemUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentItemUri();
                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED. Without a cache
                // service it is not offered.
                boolean isAvailableForStreaming = false;
                if (audioCacheService != null) {
                    CacheItem.CacheItemStatus status = audioCacheService.getStatus(uri);
                    isAvailableForStreaming =
                            status != CacheItem.CacheItemStatus.STREAMING
                            && status != CacheItem.CacheItemStatus.DOWNLOADING
                            && status != CacheItem.CacheItemStatus.DOWNLOADED
                            && status != CacheItem.CacheItemStatus.PLAYING
                            && status != CacheItem.CacheItemStatus.PAUSED;
                }
                
                if (isAvailableForStreaming) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                
                // isCurrentTrackActive is false without a service, so the isPlaying and isPaused
                // calls after it only run with audioService set.
                if (isCurrentTrackActive() &&
                        audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears once the seek bar is past 0, whether the position came from playback
            // or from a saved cache position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, in either branch.
            if (audioCacheService.isCachedFile(getCurrentItemUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The inflated items are kept so their visibility can be changed later from helpers that
        // have no Menu reference. With sharing on, the share item is forced into the action bar
        // with its own icon; otherwise it is removed.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep references to the goto/download/cancel/delete menu items
        this.gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);
        
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The result of the superclass's createOptionsMenu decides whether the menu is shown.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras. The playlist is replaced only when the manager has one, and a TRACK_INDEX of
            // -1 keeps the current track.
            setIntent(intent);

            Playlist currentPlaylist = Podcast10435_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;
            int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedTrackIndex != -1) {
                loadTrack(selectedTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final Intent intent;
        final String dialogMessage;
        int currentPlaylistTrackIndex;

        switch (item.getItemId()) {

            case R.id.preferences:
            	intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A -1 index or a missing playlist shows a
                // toast instead.
                if (playlist != null) {
                    currentPlaylistTrackIndex = playlist.getCurrentIndex();
                    if (currentPlaylistTrackIndex != -1) {
                        loadTrack(currentPlaylistTrackIndex);
                        return true;
                    }

                    dialogMessage = getString(R.string.no_current_track);
                } else {
                    dialogMessage = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, dialogMessage, Toast.LENGTH_LONG).show();
                return true;

            case R.id.download:
                // Same request as the context menu's download-only entry, without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUri(), false);
                } else {
                    intent = new Intent("seven.quranamharic.music.sh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUri());
                } else {
                    intent = new Intent("seven.quranamharic.music.sh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", getCurrentItemUri());

                    startService(intent);
                }
                return true;

            case R.id.share:
                // Builds "title (country, location, date) uri" from the parts that are present.
                // The date is formatted as an abbreviated date and is left out when DateParser
                // returns null. For example, a country "X", no location and a parsable date gives
                // "title (X, <date>) uri". Without a playlist the activity title is used; with a
                // playlist but no item at trackIndex the subject is empty.
                String shareSubject = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        shareSubject = audioItem.title;
                        
                        final String countryName = audioItem.country;
                        final String locationName = audioItem.location;
                        final String dateStr = audioItem.date;
                        final boolean hasCountry = (countryName != null && countryName.length() > 0);
                        final boolean hasLocation = (locationName != null && locationName.length() > 0);
                        final boolean hasDate = (dateStr != null && dateStr.length() > 0);
                        if (hasCountry || hasLocation || hasDate) {
                            shareSubject =  shareSubject + " (";
                            if (hasCountry) {
                                shareSubject = shareSubject + countryName;
                                if (hasLocation) {
                                    shareSubject = shareSubject + ", " + locationName;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        final StringBuilder sb = new StringBuilder();
                                        shareSubject = sb.append(shareSubject)
                                                .append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL))
                                                .toString();
                                    }
                                }
                            } else if (hasLocation) {
                                shareSubject = shareSubject + locationName;
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        final StringBuilder sb = new StringBuilder();
                                        shareSubject = sb.append(shareSubject)
                                                .append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL))
                                                .toString();
                                    }
                                }
                            } else if (hasDate) {
                                final Date date = DateParser.parse(dateStr);
                                if (date != null) {
                                    shareSubject = shareSubject + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareSubject = shareSubject + ")";
                        }
                        shareSubject = shareSubject + " ";
                        shareSubject = shareSubject + audioItem.uri;
                    } else {
                        shareSubject = "";
                    }
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The subject is wrapped by the listening_to string and offered to any app that
                // accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));

                startActivity(sendIntent);
                return true;

            case R.id.rewind:
                // Same rewind as context menu entry 18: seek the service to 0, zero the cached
                // position, and reset the bar only for the displayed track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Rewind the file in the cache DB
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setPosition(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("seven.quranamharic.music.sh.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current is visible only when the service holds this playlist and its current index
        // is set and differs from the displayed track. Download shows for a downloadable, uncached
        // item whose status allows a download; cancel shows while it is queued or downloading;
        // delete shows once it is cached. All three hide without downloads enabled, a cache
        // service or a playlist.
        if (gotoCurrentMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                int currentPlaylistTrackIndex = playlist.getCurrentIndex();

                boolean gotoItemVisible =
                        playlistIsActive
                                && (currentPlaylistTrackIndex != -1)
                                && (currentPlaylistTrackIndex != trackIndex);

                gotoCurrentMenuItem.setVisible(gotoItemVisible);
            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {

            String uri = getCurrentItemUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to a downloadable item that is not yet in the cache,
            // delete only to a downloadable item that is in it.
            boolean isAudioAndNotInCache = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCachedFile(uri));

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(isAudioAndNotInCache && canDownload(uri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isAudioAndNotInCache && isDownloadInProgress(uri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.isCachedFile(getCurrentItemUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current track index
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this value back under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        // Takes the manager's playlist if none is held, renders the saved or requested track,
        // reads the play mode, then binds both services and registers the receivers. bindService
        // with BIND_AUTO_CREATE creates the audio service. The cache service is also started, so
        // it keeps running after onStop unbinds. Each receiver is created only when null, and
        // onStop nulls them, so a restart registers each one once.
        super.onStart();

	    if (playlist == null) {
            playlist = Podcast10435_PlaylistManager.getCurrentPlaylist();
        }
	    Intent intent = null;

        if (playlist != null) {
	        if (this.trackIndex != -1) {
	            loadTrack(this.trackIndex);
	        } else {
	            intent = getIntent();
 	            if (intent != null) {
	                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	                if (selectedTrackIndex != -1) {
	                    loadTrack(selectedTrackIndex);
	                }
	            }
	        }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            intent = new Intent("seven.quranamharic.music.sh.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("seven.quranamharic.music.sh.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            intent = new Intent("seven.quranamharic.music.sh.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast10435_cache.dat");
        }

        // Initialize the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.broadcast.STATE_CHANGED");
            filter.addAction("seven.quranamharic.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("seven.quranamharic.music.sh.broadcast.POSITION_CHANGED");
            filter.addAction("seven.quranamharic.music.sh.broadcast.TRACK_CHANGED");
            filter.addAction("seven.quranamharic.music.sh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("seven.quranamharic.music.sh.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("seven.quranamharic.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("seven.quranamharic.music.sh.AudioCache.broadcast.DELETED");
            filter.addAction("seven.quranamharic.music.sh.AudioCache.broadcast.CANCELLED");
            filter.addAction("seven.quranamharic.music.sh.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // It also runs from onServiceConnected; here it has an effect only if audioService is
        // already set.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before the reference is cleared below. Unbinding happens when either
        // flag is set, so a bind that is still pending is released too. statusText and seekBar are
        // dropped so the next calls look the views up again.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbind from services
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;

        seekBar = null;
    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // A background of -1 leaves the header and controls colors unchanged. textColor goes to
        // applyTint, where -1 again means using the toolbar theme.
        if (backgroundColor != -1) {
            headerColor = backgroundColor;
 
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(headerColor);
            }
            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(headerColor);
            }
        }

        applyTint(textColor);
    }

    private void applyTint(int textColor) {
        // Takes the toolbar theme's text color through ThemeUtils and passes it through
        // adjustColor. If the theme attribute resolves to 0, the previous tintColor stays. The
        // icons use SRC_IN, so only their shape is kept and it takes the tint.
        if (textColor == -1) {
            int newThemeId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (newThemeId != 0) {
                int newTextColor = ThemeUtils.getTextColor(this, newThemeId);
                newTextColor = ThemeUtils.adjustColor(newTextColor);
                tintColor = newTextColor;
            }
        } else {
            tintColor = textColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        // Adds the entry only when no item with that id exists, so adding the same action twice
        // leaves one entry.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId,Menu.NONE, stringId);
        }
    }

    private boolean isCurrentTrack(String uriString) {
        String currentItemUri = getCurrentItemUri();

        // Null or empty uris never match, so a broadcast without a uri cannot match the "" that
        // getCurrentItemUri returns when no track is shown.
        return uriString != null && uriString.length() > 0 && uriString.equals(currentItemUri);
    }

    private String getCurrentItemUri() {
        // Returns "" rather than null when there is no playlist or no item at trackIndex, so
        // callers can pass the result straight to the cache service and to string comparisons.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * True whenever the service holds this playlist at this index, whether playing, paused or
     * stopped.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlaylistActive() {
        // Broader than isCurrentTrackActive: true when the service holds this playlist at any
        // index.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void loadTrack(int trackIndex) {
        // If the playlist is null or has no item at the index, nothing changes, not even
        // trackIndex. Otherwise it fills the header fields, shows the cache status and saved
        // position, and with a bound service mirrors its playback state.
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {

                this.trackIndex = trackIndex;

                final String trackTitle = audioItem.title;
                final String trackDescription = audioItem.description;

                final String trackDate = audioItem.date;
                String trackDateStr = "";
                // A parsable date is shown relative to now, with minute resolution and abbreviated
                // units. An unparsable date is shown as the raw string.
                if (trackDate != null && trackDate.length() > 0) {
                    final Date date = DateParser.parse(trackDate);
                    final Date now = new Date();
                    if (date != null) {
                        trackDateStr = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();
                    } else {
                        trackDateStr = trackDate;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle);
                }

                textView = (TextView) findViewById(R.id.track_text);
                String trackCountText;
                if (this.trackIndex != -1 && playlist != null) {
                    // Shows a 1-based position. For example, index 0 in a 12-item playlist formats
                    // x_of_y with 1 and 12.
                    trackCountText = getString(
                            R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackCountText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (trackDateStr != null && trackDateStr.length() > 0) {
                    if (textView != null) {
                        textView.setText(trackDateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(trackDescription == null ? getString(R.string.no_description) : trackDescription);
                }

                String artistName = "";

                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artistName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                String uri = audioItem.uri;
                updateCacheStatus(uri);
                CacheItem.CacheItemStatus status = resolveCacheStatus(uri, CacheItem.CacheItemStatus.NONE);
                // The download bar is hidden unless the cache reports DOWNLOADING for this uri, so
                // a bar left over from another track does not stay on screen.
                if (status != CacheItem.CacheItemStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                updateProgressFromCache(uri);

                // Duration is in seconds, while the seek bar works in milliseconds, so 90 gives a
                // maximum of 90000. A duration of 0 leaves the previous maximum and total time in
                // place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoMenuItem();
                updateDownloadMenuItems();

                // Applies the same per-state updates as the STATE_CHANGED handler, taken from the
                // service's current state, so a newly shown track matches playback at once.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    // Playing: refresh the seek bar and stop blinking. The status prefers the
                    // cache's view, for example DOWNLOADED, over plain PLAYING.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        uri = getCurrentItemUri();
                        status = resolveCacheStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheItemStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped: progress returns to 0, and the status falls back to STOPPED,
                        // which showCacheStatus renders as an empty line.
                        resetProgress();
                        stopBlinking();
                        uri = getCurrentItemUri();
                        status = resolveCacheStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // Buffering is shown only for a downloadable item that the cache service
                        // does not hold as a cached file.
                        if (playlist != null) {
                            AudioItem playlistTrack = playlist.getItem(this.trackIndex);
                            if (playlistTrack != null && playlistTrack.isDownloadable()) {
                                boolean playFromCache = false;
                                if (audioCacheService != null && audioCacheService.isCachedFile(playlistTrack.uri)) {
                                    playFromCache = true;
                                }
                                if (!playFromCache) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            // Posting is skipped while scheduled is set, so repeated Paused updates do not queue
            // extra runs.
            if (!blinkTask.scheduled) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delay);
                blinkTask.scheduled = true;
            }
        }

    }

    private void stopBlinking() {
        // Needs currentTimeText. Before setCurrentTime has found the label, neither the callback
        // nor the scheduled flag is cleared.
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.scheduled = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar getSeekBar() {
        // Looked up lazily; onStop nulls the field, so the view is found again after a restart.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    private void startAudioService(Intent intent) {
        // A started service keeps running after this activity unbinds. Binding follows only when
        // not yet bound; otherwise the seek bar is refreshed now, since no connection callback
        // will do it.
        startService(intent);		// Make sure the service is started.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void updateSeekBar() {

        // Finds the seek bar again on every call. When the service is prepared on this track, max
        // and progress come from the service in milliseconds, and a 1 s refresh starts while
        // playing. Otherwise progress comes from the cached position, or 0. Each call also
        // re-attaches the drag listener and sets the play and pause buttons.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {

            boolean thisPlaylistIsActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean thisTrackIsActive = thisPlaylistIsActive && audioService.currentTrackIndex == trackIndex;
            boolean isMatch = audioService.isPrepared() && thisTrackIsActive;

            if (isMatch) {
                this.seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                String time = "0:00";
                if (seekPosition> 0) {
                    this.seekBar.setProgress(seekPosition);
                    time = TimeFormat.formatMillis(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                }

                setCurrentTime(time);
                time = "0:00";
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    time = TimeFormat.formatMillis(totalTime);
                }
                setTotalTime(time);

                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which reposts itself every 1000 ms while
                    // the service keeps playing.
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem playlistTrack = null;
                if (playlist != null) {
                    playlistTrack = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && playlistTrack != null) {
                    String time = "0:00";
                    int seekPosition = audioCacheService.getPosition(playlistTrack.uri);
                    if (seekPosition > 0) {
                        this.seekBar.setProgress(seekPosition);
                        time = TimeFormat.formatMillis(seekPosition);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    setCurrentTime(time);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // A user drag seeks the service only when it is on this track, but the label
                    // and the cached position always follow. The next play therefore starts from
                    // the dragged point through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean thisPlaylistIsActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean thisTrackIsActive = thisPlaylistIsActive && audioService.currentTrackIndex == trackIndex;
                        if (thisTrackIsActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatMillis(progress));

                        if (audioCacheService != null) {
                            String uriString = getCurrentItemUri();
                            audioCacheService.setPosition(uriString, progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The pause button shows only when the service is playing this exact track.
            boolean playing = audioService.isPlaying() && thisTrackIsActive;
            updatePlayPauseButtons(playing);
        }
    }

    private void playEpisode(PlayMode playMode) {

        final Intent intent;

        // Local or embedded items, and cached downloadable ones, go to AudioService in a PLAY
        // intent. Uncached downloadable items are streamed the same way in STREAM mode, or
        // downloaded otherwise. Live streams and other items match no branch, and nothing happens.
        // Each route stores the seek bar position in the cache, and PLAY intents also carry it as
        // SEEK_TO.
        boolean selectedTrackExists = playlist != null && playlist.isValidIndex(trackIndex);
        if (selectedTrackExists) {
            if (audioService != null) {
                // Set the service playlist to the current playlist and activate it
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {

                if (audioItem.isLocal() || audioItem.isEmbedded()) {
                    intent = new Intent("seven.quranamharic.music.sh.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("seven.quranamharic.music.sh.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("seven.quranamharic.music.sh.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("seven.quranamharic.music.sh.extra.SEEK_TO", seekPosition);

                    String uriString = audioItem.uri;
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(uriString, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheItemStatus.PLAYING);
                    
                    startAudioService(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                    // Remote episode
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String uriString = audioItem.uri;
                    if (audioCacheService.isCachedFile(uriString)) {
                        intent = new Intent("seven.quranamharic.music.sh.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("seven.quranamharic.music.sh.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("seven.quranamharic.music.sh.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("seven.quranamharic.music.sh.extra.SEEK_TO", seekPosition);

                        String selectedFileName = audioItem.uri;
                        audioCacheService.setPosition(selectedFileName, seekPosition);

                        // The label reads STREAMING if the service is already streaming this
                        // track, otherwise PLAYING.
                        boolean isStreaming = audioService != null
                                && isCurrentTrack(audioService.getCurrentItem().uri)
                                && audioService.isStreaming();
                        showCacheStatus(isStreaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                    
                        startAudioService(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        intent = new Intent("seven.quranamharic.music.sh.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("seven.quranamharic.music.sh.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("seven.quranamharic.music.sh.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("seven.quranamharic.music.sh.extra.SEEK_TO", seekPosition);

                        String selectedFileName = audioItem.uri;
                        audioCacheService.setPosition(selectedFileName, seekPosition);

                        // In stream mode the label reads PLAYING only when the service already
                        // plays this track from a local file.
                        boolean isPlaying = audioService != null
                                && isCurrentTrack(audioService.getCurrentItem().uri)
                                && audioService.isPlayingLocalFile();
                        showCacheStatus(isPlaying ? CacheItem.CacheItemStatus.PLAYING : CacheItem.CacheItemStatus.STREAMING);

                        startAudioService(intent);
                    } else {
                        // The download goes ahead only when canDownload allows it, the uri is
                        // non-empty and ConnectionUtil reports a connection. If download returns
                        // false, an error toast is shown.
                        if (canDownload(audioItem.uri)) {
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0) {
                                boolean connected = ConnectionUtil.isAvailable();
                                if (connected) {
                                    audioCacheService.setPosition(audioItem.uri, getSeekPosition());

                                    if (!audioCacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // Marks the cache entry PAUSED, then asks the service to pause through a start intent.
        // Nothing happens unless the service is on the displayed track.
        if (isCurrentTrackActive()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentItemUri(), CacheItem.CacheItemStatus.PAUSED);
            }

            final Intent intent = new Intent("seven.quranamharic.music.sh.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible, and a click on the surrounding buttons view
        // does the action of the visible one.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private int getSeekPosition() {
        // Returns the seek bar progress in milliseconds, or 0 when there is no seek bar view.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void showCacheStatus(CacheItem.CacheItemStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other status shows its display text.
            if (status == CacheItem.CacheItemStatus.STOPPED
                    || status == CacheItem.CacheItemStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Checks whether a specified file is queued or being downloaded.
    private boolean isDownloadInProgress(String uriString) {
        if (audioCacheService == null) return false;

        CacheItem.CacheItemStatus status = audioCacheService.getStatus(uriString);

        return status == CacheItem.CacheItemStatus.QUEUED
                || status == CacheItem.CacheItemStatus.DOWNLOADING;
    }

    private boolean canDownload(String uriString) {
        // Nothing is downloadable without a cache service. Statuses such as NONE, CANCELLED, ERROR
        // or PAUSED allow a download.
        if (audioCacheService == null) return false;

        CacheItem.CacheItemStatus status = audioCacheService.getStatus(uriString);

        return status != CacheItem.CacheItemStatus.QUEUED
                && status != CacheItem.CacheItemStatus.DOWNLOADING
                && status != CacheItem.CacheItemStatus.DOWNLOADED
                && status != CacheItem.CacheItemStatus.PLAYING;
    }

    private void updateCacheStatus(String uriString) {
        if (audioCacheService != null) {
            CacheItem.CacheItemStatus status = audioCacheService.getStatus(uriString);

            showCacheStatus(status);
        }
    }

    private void updateProgressFromCache(String uriString) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getPosition(uriString);
            // Only positive positions are applied, so a position of 0 leaves the seek bar and
            // label as they are.
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.formatMillis(seekPosition));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playEpisode(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private void updateGotoMenuItem() {
        // The goto item shows when the service holds this playlist and its current index differs
        // from the displayed one. The menu is invalidated only when the visibility actually
        // changes.
        if (gotoCurrentMenuItem != null) {
            boolean oldVisible = gotoCurrentMenuItem.isVisible();

            boolean gotoVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()
                        && (playlist == null || playlist.getCurrentIndex() != trackIndex)) {
                    gotoVisible = true;
                }
            }

            if (oldVisible != gotoVisible) {
                gotoCurrentMenuItem.setVisible(gotoVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadMenuItems() {
        // Uses the same visibility rules as onPrepareOptionsMenu, except that cancel here needs
        // DOWNLOADING and does not count QUEUED. supportInvalidateOptionsMenu runs only when at
        // least one item changed.
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentItemUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isAudioAndNotInCache = (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isCachedFile(uri));

            if (downloadMenuItem != null) {
                boolean oldVisible = downloadMenuItem.isVisible();
                boolean newVisible = isAudioAndNotInCache && canDownload(uri);
                if (oldVisible != newVisible) {
                    downloadMenuItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean oldVisible = cancelDownloadMenuItem.isVisible();
                boolean newVisible = isAudioAndNotInCache
                        && audioCacheService != null
                        && audioCacheService.getStatus(uri) == CacheItem.CacheItemStatus.DOWNLOADING;
                if (oldVisible != newVisible) {
                    cancelDownloadMenuItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean oldVisible = deleteMenuItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.isCachedFile(getCurrentItemUri());
                if (oldVisible != newVisible) {
                    deleteMenuItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reposts itself every 1000 ms only while the service is playing. It stops on pause or stop,
     * or once onStop clears seekBar or audioService, and it moves the bar only when the service is
     * on the displayed track.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean thisPlaylistIsActive = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist());
                    boolean thisTrackIsActive = thisPlaylistIsActive && audioService.currentTrackIndex == trackIndex;

                    if (thisTrackIsActive) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for state, position, track, now-playing-text and error broadcasts from
     * AudioService, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("seven.quranamharic.music.sh.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("seven.quranamharic.music.sh.extra.STATE");
                final int playerType = intent.getIntExtra("seven.quranamharic.music.sh.extra.PLAYER_TYPE", 0);
                AudioItem updatedAudioItem = intent.getParcelableExtra("seven.quranamharic.music.sh.extra.CURRENT_ITEM");
                // State is applied only when the broadcast is tagged with player type 2, the
                // playlist's current index is the displayed track, and the broadcast's item
                // matches that current item. Any other state change resets the shown controls to a
                // stopped look.
                if (playerType == 2
                        && playlist != null
                        && updatedAudioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && updatedAudioItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    String uri;
                    CacheItem.CacheItemStatus status;

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        uri = getCurrentItemUri();
                        status = resolveCacheStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheItemStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        uri = getCurrentItemUri();
                        status = resolveCacheStatus(
                                uri, CacheItem.CacheItemStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem playlistTrack = playlist.getItem(trackIndex);
                            if (playlistTrack != null && playlistTrack.isDownloadable()) {
                                boolean playFromCache = false;
                                if (audioCacheService != null) {
                                    playFromCache = audioCacheService
                                            .isCachedFile(playlistTrack.uri);
                                }
                                if (!playFromCache) {
                                    setStatusText(
                                            getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // A Playing state also refreshes the goto-current menu item.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("seven.quranamharic.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the displayed uri, and they are also written to
                // the cache, so the position is kept after the screen is left.
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILE");
                boolean isMatch = isCurrentTrack(uriString);

                if (isMatch) {
                    int position = intent.getIntExtra("seven.quranamharic.music.sh.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormat.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(uriString, position);
                    }
                }
            } else if ("seven.quranamharic.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("seven.quranamharic.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
    
                int selectedTrackIndex = intent.getIntExtra("seven.quranamharic.music.sh.extra.TRACK_INDEX", -1);
                // Loads the service's new track unless that track is already shown.
                if (selectedTrackIndex != trackIndex) {
                    loadTrack(selectedTrackIndex);
                }
            } else if ("seven.quranamharic.music.sh.broadcast.ERROR".equals(action)) {
                // An error status is shown only while bound to the audio service.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheItemStatus.ERROR);
                }
            }
        }
    }

    /**
     * Tracks byte progress, cancellation and errors reported for the displayed uri; broadcasts for
     * other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("seven.quranamharic.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                boolean isMatch = (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentItemUri()));
                if (isMatch) {
                    long progress = intent.getLongExtra("seven.quranamharic.music.sh.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("seven.quranamharic.music.sh.extra.TOTAL_BYTES", 0);

                    // With a known total, the status shows both sizes, and the bar uses kilobytes
                    // from TimeFormat.toKilobytes. The bar stays visible until progress reaches
                    // the total, then hides. A total of 0 means the size is unknown, so only the
                    // downloaded amount is shown.
                    if (total > 0) {
                        setStatusText(TimeFormat.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKBytes = TimeFormat.toKilobytes(progress);
                        int totalKBytes = TimeFormat.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKBytes);
                            downloadProgress.setProgress(progressKBytes);
                            downloadProgress.setVisibility(progressKBytes < totalKBytes ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormat.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("seven.quranamharic.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                boolean isMatch = (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentItemUri()));
                if (isMatch) {
                    showCacheStatus(CacheItem.CacheItemStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("seven.quranamharic.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                boolean isMatch = (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentItemUri()));
                if (isMatch) {
                    String errorMessage = intent.getStringExtra("seven.quranamharic.music.sh.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader replaces the generic ERROR
                    // text.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(
                                context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheItemStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the displayed uri by updating the status line, the
     * download bar and the options menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("seven.quranamharic.music.sh.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
                // Only the two cache files named in setActiveFile and loadCache trigger a menu
                // refresh.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast10435_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("seven.quranamharic.music.sh.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    boolean isMatch = uriString.equals(getCurrentItemUri());
                    if (isMatch) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("seven.quranamharic.music.sh.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "seven.quranamharic.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    boolean isMatch = uriString.equals(getCurrentItemUri());
                    if (isMatch) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showCacheStatus(CacheItem.CacheItemStatus.DOWNLOADED);
                        // The cache entry is marked DOWNLOADED. When bound, the audio service's
                        // current position is stored with it; otherwise the stored position is
                        // left as it is.
                        if (uriString != null
                                && audioCacheService != null
                                && playlist != null) {
                            int seekTo = -1;
                            if (audioService != null) {
                                seekTo = audioService.getCurrentPosition();
                            }
                            if (seekTo != -1) {
                                audioCacheService.setPositionAndStatus(
                                        uriString, seekTo, CacheItem.CacheItemStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(
                                        uriString, CacheItem.CacheItemStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("seven.quranamharic.music.sh.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    boolean isMatch = uriString.equals(getCurrentItemUri());
                    if (isMatch) {
                        // The deleted text and a toast appear at once. After 4500 ms the status
                        // line is restored to PLAYING or PAUSED from the service, or else to the
                        // cache status, and the menu items are refreshed.
                        final int delay = 4500;

                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheItemStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheItemStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(
                                                    audioCacheService.getStatus(getCurrentItemUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            showCacheStatus(
                                                    audioCacheService.getStatus(getCurrentItemUri()));
                                        }
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, delay);
                        }

                        Toast.makeText(Podcast10435_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("seven.quranamharic.music.sh.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    boolean isMatch = uriString.equals(getCurrentItemUri());
                    if (isMatch) {
                        // A cancellation from the cache service shows CANCELLED and refreshes the
                        // menu, but unlike the downloader's broadcast it does not hide the
                        // download bar.
                        showCacheStatus(CacheItem.CacheItemStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("seven.quranamharic.music.sh.AudioCache.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    boolean isMatch = uriString.equals(getCurrentItemUri());
                    if (isMatch) {

                        String errorMessage = intent.getStringExtra("seven.quranamharic.music.sh.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheItemStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("seven.quranamharic.music.sh.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the uri in the FILE extra, not FROM_URI as the others do,
                // and gives the new status as an enum constant name that valueOf maps back.
                String filename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    boolean isMatch = filename.equals(getCurrentItemUri());
                    if (isMatch) {
                        String statusName = intent.getStringExtra(
                                "seven.quranamharic.music.sh.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.valueOf(statusName);
                            showCacheStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
