/*
 * Runs the audio cache as an Android service. It holds one current AudioCacheMap and a
 * process-wide registry of maps by cache name, and it starts the downloader, loader, saver and
 * updater services with intents. Four inner receivers take those services' local broadcasts,
 * update item status in the current map and send this service's own broadcasts. startDownload
 * raises activeDownloads and goes foreground. Each finished, cancelled or failed download that is
 * counted calls finishDownload, which saves changed data and leaves the foreground once the count
 * reaches zero. Status changes stamp lastChangeTime, and a save runs only when that stamp is newer
 * than lastSaveTime.
 */
package seven.quranamharic.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Handles downloader broadcasts. An event is acted on when its AUDIO_CACHE_FILENAME extra
	 * matches the current cache name, or when its source URI already has an entry in the current
	 * map. A finished download for another cache name is forwarded to the updater service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheName = intent.getStringExtra("seven.quranamharic.music.sh.extra.AUDIO_CACHE_FILENAME");
			// A missing cache-name extra never counts as the current file, so such events pass
			// only through the hasEntry test.
			final boolean forCurrentFile = cacheName != null
			                               && cacheName.equals(currentFilename);
			if ("seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
				if (fromPath != null
				    && fromPath.length() > 0
				    && (forCurrentFile || cacheMap.hasEntry(fromPath))) {
					final String toPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.TO_PATH");
					cacheMap.setStatus(fromPath, CacheItem.CacheItemStatus.DOWNLOADING);
					// The key goes into the downloading set, which ignores duplicates.
					// activeDownloads is not raised here; only startDownload raises it.
					addDownloading(fromPath);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", fromPath);
					downloadingIntent.putExtra("seven.quranamharic.music.sh.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
				if (fromPath != null && fromPath.length() > 0) {
					if (forCurrentFile || cacheMap.hasEntry(fromPath)) {
						final String toPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.TO_PATH");
						// The item is pinned first and then its status is set. The status change
						// reaches statusChangeListener, which stamps lastChangeTime so the next
						// saveIfChanged writes the map.
						cacheMap.setPinned(fromPath, true);
						cacheMap.setStatus(fromPath, CacheItem.CacheItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent =
									intent.getParcelableExtra("seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {}
							}
						}
						// This must be read before removeDownloading. Afterwards isDownloading
						// would be false, finishDownload would be skipped, and activeDownloads
						// would stay high with the service held in the foreground.
						boolean wasCounted = forCurrentFile || isDownloading(fromPath);
						removeDownloading(fromPath);
						broadcastDownloaded(fromPath, toPath);
						if (wasCounted) {
							finishDownload();
						}
					}
					// This runs even when the block above also ran for a key in the current map.
					// When the cache-name extra is null or empty, startCacheUpdate returns without
					// doing anything.
					if (!forCurrentFile) {
						// Downloads for another cache file are recorded by the updater service
						final String toPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.TO_PATH");
						startCacheUpdate(AudioCacheService.this, cacheName, fromPath, toPath,
						                 intent);
					}
				}
			}
			else if ("seven.quranamharic.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
				if (fromPath != null
				    && fromPath.length() > 0
				    && (forCurrentFile || cacheMap.hasEntry(fromPath))) {
					// A missing extra reads as 0, so a progress event without sizes shows a bar
					// with a maximum of 0.
					final long progressBytes =
							intent.getLongExtra("seven.quranamharic.music.sh.extra.PROGRESS_BYTES", 0);
					final long totalBytes =
							intent.getLongExtra("seven.quranamharic.music.sh.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.TO_PATH");
					// Only the last path segment is shown, for example "c.mp3" for
					// ".../audio/c.mp3".
					final String filename = toPath != null ? fileName(toPath) : "";
					// Reuses the shared builder and the notification id that startForeground used,
					// so each progress event replaces the foreground notification rather than
					// adding one.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("seven.quranamharic.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
				if (fromPath != null
				    && fromPath.length() > 0
				    && (forCurrentFile || cacheMap.hasEntry(fromPath))) {
					cacheMap.setStatus(fromPath, CacheItem.CacheItemStatus.CANCELLED);
					// Events for the current file call finishDownload even when the key was not in
					// the set. finishDownload clamps the count at zero, so an uncounted call
					// cannot drive it negative.
					if (forCurrentFile || isDownloading(fromPath)) {
						removeDownloading(fromPath);
						finishDownload();
					}
				}
			}
			if ("seven.quranamharic.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
				if (fromPath != null
				    && fromPath.length() > 0
				    && (forCurrentFile || cacheMap.hasEntry(fromPath))) {
					cacheMap.setStatus(fromPath, CacheItem.CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("seven.quranamharic.music.sh.extra.ERROR_MESSAGE");
					// With a message, receivers get both the key and the text. Without one, the
					// generic error carries an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("seven.quranamharic.music.sh.extra.FILE", fromPath);
						errorIntent.putExtra("seven.quranamharic.music.sh.extra.ERROR_MESSAGE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					// As with cancellation, the count is released only for the current file or for
					// a tracked key.
					if (forCurrentFile || isDownloading(fromPath)) {
						removeDownloading(fromPath);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles saver results. Only the result for the save in flight, named by savingFilename, is
	 * acted on; others are ignored. Every outcome clears savingFilename and starts any pending
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("seven.quranamharic.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				if (audioFilename != null && audioFilename.equals(savingFilename)) {
					// lastSaveTime moves only on success. After a cancel or error, isChanged stays
					// true, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("seven.quranamharic.music.sh.extra.FILENAME", audioFilename);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Clearing the name lets startSaving accept the same cache name again, since
					// it skips a name equal to savingFilename.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				if (audioFilename != null && audioFilename.equals(savingFilename)) {
					broadcastCancelled(audioFilename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				if (audioFilename != null && audioFilename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE, which loadCache sets, an older
	 * cache is folded into the current one. Without it, the result completes a normal load of the
	 * current file, started by startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				if (audioFilename != null && audioFilename.length() > 0) {
					if (intent.getBooleanExtra("seven.quranamharic.music.sh.extra.MERGE_AND_DELETE", false)) {
						// Merge-mode results do not touch loadingFilename, because loadCache never
						// sets it.
						if (mergeCache(audioFilename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(audioFilename);
						}
					}
					else if (audioFilename.equals(currentFilename)) {
						// setCurrentFile looks the name up in the registry. If a map is found, the
						// interim current map is merged into it and it becomes current. If none is
						// found, a fresh map is made and a loader is requested.
						setCurrentFile(audioFilename, true);
						if (audioFilename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(audioFilename);
						// This is cleared only after setCurrentFile. If that call asks for another
						// load of the same name, startLoader still sees the name as loading and
						// starts no second loader.
						loadingFilename = "";
					}
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				if (audioFilename != null && audioFilename.equals(loadingFilename)) {
					broadcastCancelled(audioFilename);
					loadingFilename = "";
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				// A merge-mode miss records a notfound_ flag, and loadCache then never asks for
				// that cache name again.
				if (intent.getBooleanExtra("seven.quranamharic.music.sh.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, audioFilename);
				}
				else if (audioFilename != null && audioFilename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String audioFilename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
				// Errors in merge mode produce no broadcast and change no state.
				if (intent.getBooleanExtra("seven.quranamharic.music.sh.extra.MERGE_AND_DELETE", false)) {}
				else if (audioFilename != null && audioFilename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads that were recorded into another cache file. The
	 * active-download count is released only for keys this instance still tracks as downloading.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String audioKey = intent.getStringExtra("seven.quranamharic.music.sh.extra.KEY");
				if (audioKey != null && audioKey.length() > 0) {
					final String toPath = intent.getStringExtra("seven.quranamharic.music.sh.extra.PATH");
					if (intent.getBooleanExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent =
								intent.getParcelableExtra("seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}
					// The key leaves the set before finishDownload so the set and the count agree
					// when finishDownload may save and stop the foreground.
					if (isDownloading(audioKey)) {
						removeDownloading(audioKey);
						broadcastDownloaded(audioKey, toPath);
						finishDownload();
					}
					else {
						// An untracked key still gets a DOWNLOADED broadcast, but the count is
						// left alone.
						broadcastDownloaded(audioKey, toPath);
					}
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String audioKey = intent.getStringExtra("seven.quranamharic.music.sh.extra.KEY");
				if (audioKey != null && audioKey.length() > 0 && isDownloading(audioKey)) {
					removeDownloading(audioKey);
					finishDownload();
				}
			}
			else if ("seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String audioKey = intent.getStringExtra("seven.quranamharic.music.sh.extra.KEY");
				if (audioKey != null && audioKey.length() > 0 && isDownloading(audioKey)) {
					removeDownloading(audioKey);
					finishDownload();
				}
			}
		}
	}

	/**
	 * This preferences file also holds the notfound_ flags written by markNotFound and read by
	 * loadCache.
	 */
	static final String PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Start actions handled by onStartCommand. START and SET_ITEM are accepted there but do
	 * nothing.
	 */
	public static final String ACTION_START =
			"seven.quranamharic.music.sh.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE =
			"seven.quranamharic.music.sh.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE =
			"seven.quranamharic.music.sh.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM =
			"seven.quranamharic.music.sh.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD =
			"seven.quranamharic.music.sh.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE =
			"seven.quranamharic.music.sh.AudioCache.action.DELETE";

	/**
	 * Events sent through LocalBroadcastManager, so only receivers in the same process get them.
	 */
	public static final String BROADCAST_LOADED =
			"seven.quranamharic.music.sh.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED =
			"seven.quranamharic.music.sh.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED =
			"seven.quranamharic.music.sh.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED =
			"seven.quranamharic.music.sh.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING =
			"seven.quranamharic.music.sh.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE =
			"seven.quranamharic.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE =
			"seven.quranamharic.music.sh.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED =
			"seven.quranamharic.music.sh.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ERROR =
			"seven.quranamharic.music.sh.AudioCache.broadcast.ERROR";

	/**
	 * Shared by every instance of the service in the process. It is created lazily as a
	 * ConcurrentHashMap on the first registerCacheMap call.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * With a live service, the save runs directly. Otherwise the service is started with
	 * ONLY_IF_CHANGED, and onStartCommand then saves only when isChanged is true.
	 */
	static void saveCache(Context context, AudioCacheService service) {
		if (context != null) {
			if (service != null) {
				service.saveIfChanged();
			}
			else {
				Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null,
				                               context.getApplicationContext(),
				                               AudioCacheService.class);
				saveIntent.putExtra("seven.quranamharic.music.sh.extra.ONLY_IF_CHANGED", true);
				context.startService(saveIntent);
			}
		}
	}

	/**
	 * Sets the notfound_ flag for a cache name; apply writes it in the background. A null or empty
	 * name is ignored.
	 */
	private static void markNotFound(final Context context, final String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + cacheName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Passing a null map removes the name from the registry. A null or empty name is ignored.
	 */
	public static void registerCacheMap(String cacheName, @Nullable AudioCacheMap map) {
		if (cacheName != null && cacheName.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (map != null) {
				cacheMaps.put(cacheName, map);
			}
			else {
				cacheMaps.remove(cacheName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(final String cacheName) {
		if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(cacheName);
		}
		else {
			return null;
		}
	}

	/**
	 * The map all accessors work on. It is null after onDestroy, which is why every public method
	 * checks it first.
	 */
	AudioCacheMap cacheMap;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys whose download this instance has started or seen begin. The set is created lazily and
	 * set back to null when it empties; isDownloading handles the null.
	 */
	private Set<String> downloadingUris;
	/**
	 * An empty string means no cache file has been selected.
	 */
	private String currentFilename = "";
	/**
	 * Names of the single save and load in flight. Both are set to "" in onCreate when their
	 * receivers are registered, and cleared when a result arrives.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * Wall-clock times in milliseconds. A save is due when the last change is newer than the last
	 * successful save.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private String pendingFilename = "";
	/**
	 * Counts startDownload calls that have not yet been matched by finishDownload. It never drops
	 * below zero.
	 */
	private int activeDownloads;

	private StatusListener statusListener;

	/**
	 * Turns a map's file-deletion result into a DELETED broadcast or an error broadcast with a
	 * localized message.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(@NonNull String key,
		                                @NonNull String filepath,
		                                final boolean successful) {
			if (successful) {
				broadcastDeleted(key, filepath);
			}
			else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filepath));
			}
		}
	};

	private void saveIfChanged()
	{
		if (isChanged()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves the current map under the given name whether or not anything changed. The name may
	 * differ from currentFilename.
	 */
	private void saveFile(final String cacheName) {
		startSaving(cacheName, cacheMap);
	}

	private boolean isChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Makes the named map current. If the name is not registered yet, an empty map is registered
	 * under it and a loader is started. If it is registered, this service's listeners are attached
	 * to it and, when merge is set, the old current map is merged into it.
	 */
	private void setCurrentFile(final String cacheName, final boolean merge) {
		AudioCacheMap map = getCacheMap(cacheName);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusChangeListener;
			registerCacheMap(cacheName, cacheMap);
			// The empty map is registered before the load starts. When LOADED arrives,
			// setCurrentFile finds this map through getCacheMap.
			startLoader(cacheName);
		}
		else {
			map.mapListener = mapListener;
			map.statusListener = statusChangeListener;
			// Merging is skipped when the registered map is already the current one, so a map is
			// never merged into itself.
			if (merge && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = cacheName;
	}

	private boolean mergeCache(final String oldFilename) {
		//
		// Merge an old cache into the current cache map and then delete it
		//

		boolean merged = false;
		// Returns true only when the old name differs from the current one and has a registered
		// map. Example: with current "b" and old "a", the map registered as "a" takes in the
		// current entries and is re-registered as "b". File "a" is then deleted, notfound_a is
		// set, and "a" is dropped from the registry.
		if (oldFilename != null && oldFilename.length() > 0
		    && !oldFilename.equals(currentFilename)) {
			AudioCacheMap map = getCacheMap(oldFilename);
			if (map != null) {
				map.mapListener = this.mapListener;
				map.statusListener = statusChangeListener;
				if (map != cacheMap && cacheMap != null) {
					map.mergeFrom(cacheMap);
				}
				cacheMap = map;
				registerCacheMap(currentFilename, cacheMap);
				merged = true;
				// getFileStreamPath resolves the name inside the app's private files directory.
				File file = getFileStreamPath(oldFilename);
				final String oldPath = file.getAbsolutePath();
				if (file.exists()) {
					new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean successful) {
							// Ignore result
						}
					}).execute(oldPath);
				}
				// Flagging the old name stops loadCache from requesting it again after its file is
				// gone.
				markNotFound(AudioCacheService.this, oldFilename);
				if (cacheMaps != null) cacheMaps.remove(oldFilename);
			}
		}
		return merged;
	}

	private void finishDownload() {
		--activeDownloads;
		// The clamp absorbs extra calls. When nothing is counted, pending changes are saved and
		// stopForeground(true) removes the download notification.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * The map created here exists before onCreate. onCreate replaces it only when it is null or
	 * AudioCacheMap.DEFAULT.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(mapListener);
		activeDownloads = 0;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for clients that bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Channels are required from Android O on. The id "audio_cache" must match the one in
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
					                        getString(R.string.audio_manager_notification_channel),
					                        NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// From here on, status changes on the current map stamp lastChangeTime and are broadcast.
		if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusChangeListener;

		// Each receiver is registered only once per instance. The field stays set until onDestroy
		// unregisters it.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.PROGRESS");
			filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("seven.quranamharic.music.sh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("seven.quranamharic.music.sh.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no late broadcast can change state
		// while it runs.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This save needs cacheMap, so it must come before the listeners are detached and the
		// field is cleared.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY below means the system does not recreate the service with a null intent
		// after killing it.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache name.
			if ((filename == null || filename.length() == 0)
			    && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// The save runs unless ONLY_IF_CHANGED is set and nothing has changed since the last
			// successful save.
			if (!intent.getBooleanExtra("seven.quranamharic.music.sh.extra.ONLY_IF_CHANGED", false)
			    || isChanged()) {
				saveFile(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("seven.quranamharic.music.sh.extra.FILENAME");
			// As with saving, an empty name falls back to the current file. startLoader skips the
			// request if the same name is already loading.
			if ((filename == null || filename.length() == 0)
			    && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			// The key is the source URI. The AUTOPLAY_INTENT extra, if present, is passed on to
			// the downloader.
			final String fromUri = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("seven.quranamharic.music.sh.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", false);
			final PendingIntent autoPlayIntent =
										intent.getParcelableExtra("seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra("seven.quranamharic.music.sh.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Nullable
	public final CacheItem getCacheItem(@NonNull final String key) {
		// Without a map, the result is CacheItem.empty() rather than null.
		CacheItem item = CacheItem.empty();
		if (cacheMap != null) {
			item = cacheMap.getItem(key);
		}
		return item;
	}

	@Nullable
	@Override
	public final CacheItem.CacheItemStatus getStatus(@NonNull final String key) {
		// Returns NONE when there is no current map.
		CacheItem.CacheItemStatus result = CacheItem.CacheItemStatus.NONE;
		if (cacheMap != null) {
			result = cacheMap.getStatus(key);
		}
		return result;
	}

	public final void setStatus(@NonNull final String key,
	                            final CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final int getPosition(@NonNull final String key) {
		// Returns -1 when there is no current map.
		int position = -1;
		if (cacheMap != null) {
			position = cacheMap.getPosition(key);
		}
		return position;
	}

	public final void setPosition(@NonNull final String key, final int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(key, position);
		}
	}

	public final void setPositionAndStatus(@NonNull final String key, final int position,
	                                       final CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setPositionAndStatus(key, position, status);
		}
	}

	@Nullable
	public final String getFilePath(@NonNull final String key) {
		// Returns an empty path when there is no current map.
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getFilePath(key);
		}
		return path;
	}

	public final boolean isCachedFile(@NonNull final String key) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isCached(key);
		}
		return result;
	}

	public final boolean hasCacheEntry(@NonNull final String key) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.hasEntry(key);
		}
		return result;
	}

	/**
	 * Switches the current cache. If none was selected, the interim map is merged into the named
	 * one so its entries survive. If another name was current, that map is registered and saved
	 * under its own name, and the switch happens without merging. After onDestroy, when cacheMap
	 * is null, the switch also happens without merging.
	 */
	public final void setActiveFile(@NonNull final String cacheName) {
		if (cacheName.length() > 0) {
			if (cacheMap != null) {
				if (!cacheName.equals(currentFilename)) {
					if (currentFilename == null || currentFilename.length() <= 0) {
						setCurrentFile(cacheName, true);
					}
					else {
						registerCacheMap(currentFilename, cacheMap);
						saveFile(currentFilename);
						setCurrentFile(cacheName, false);
					}
				}
			}
			else {
				setCurrentFile(cacheName, false);
			}
		}
	}

	/**
	 * A plain download: no overwrite and no autoplay PendingIntent.
	 */
	public final boolean download(@NonNull final String key, final boolean autoPlay) {
		return startDownload(key, false, autoPlay, null);
	}

	/**
	 * Returns true when the key is already downloading, already cached with its file present, or
	 * handed to the downloader. Returns false when there is no map, the key is empty, or there is
	 * no connection.
	 */
	public final boolean startDownload(@NonNull final String key, final boolean overwrite,
	                                   final boolean autoPlay, final PendingIntent autoPlayIntent) {
		boolean success = false;

		// A repeat request for a key in flight changes neither the count nor the notification.
		if (isDownloading(key)) {
			success = true;
		}
		else {
			// The count rises and the service goes foreground for every call past the duplicate
			// check. A call that starts no downloader, such as one answered from the cache below,
			// ends its count at once.
			Notification notification =
					getNotificationBuilder().setContentText("").build();
			// The count rises and the service goes foreground for every call past the duplicate
			// check. A call that starts no downloader, such as one answered from the cache below,
			// ends its count at once.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			if (cacheMap != null) {
				if (key != null && key.length() > 0) {
					// An entry marked cached whose file is missing falls through to a new download
					// instead.
					if (!overwrite && cacheMap.isCached(key)) {
						final String path = cacheMap.getFilePath(key);
						File file = new File(path);
						if (file.exists()) {
							cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
							Intent intent = new Intent();
							intent.setAction(BROADCAST_ALREADY_IN_CACHE);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", key);
							intent.putExtra("seven.quranamharic.music.sh.extra.TO_PATH", path);
							localBroadcastManager.sendBroadcast(intent);
							success = true;
						}
					}
					if (!success) {
						// When offline, success stays false and the count is released at the end
						// of the method.
						if (ConnectionUtil.isConnected()) {
							cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);

							File dir = new File(cacheMap.getDirectory());
							// mkdirs also returns false when the directory already exists, so its
							// result is not checked.
							dir.mkdirs();
							// The path is stored in the map before the downloader starts, so
							// TO_PATH below reads it back from the map.
							final String path = cacheMap.makePath(key);
							cacheMap.setPath(key, path);

							Intent intent = new Intent(this, FileDownloader.class);
							intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", key);
							intent.putExtra("seven.quranamharic.music.sh.extra.TO_PATH", cacheMap.getFilePath(key));
							intent.putExtra("seven.quranamharic.music.sh.extra.ACCEPT_HEADER", "audio/*");
							intent.putExtra("seven.quranamharic.music.sh.extra.AUTOPLAY", autoPlay);
							// The downloader echoes this name in its broadcasts.
							// FileDownloaderReceiver compares it with currentFilename to decide
							// whether an event belongs to the current file.
							intent.putExtra("seven.quranamharic.music.sh.extra.AUDIO_CACHE_FILENAME", currentFilename);
							intent.putExtra("seven.quranamharic.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
							if (autoPlayIntent != null) {
								intent.putExtra("seven.quranamharic.music.sh.extra.AUTOPLAY_INTENT", autoPlayIntent);
							}
							intent.putExtra("seven.quranamharic.music.sh.extra.OVERWRITE", overwrite);
							// Tells the downloader to treat an HTML response as unacceptable for
							// an audio download.
							ArrayList<String> types = new ArrayList<>();
							types.add("text/html");
							intent.putStringArrayListExtra("seven.quranamharic.music.sh.extra.UNACCEPTABLE_MIME_TYPES",
							                               types);
							startService(intent);
							// Adding the key after the downloader starts makes isDownloading true,
							// so the check below keeps the count. A downloader or updater result
							// releases it later.
							addDownloading(key);
							success = true;
						}
					}
				}
			}
			// Example: with the count at 0, a cache hit raises it to 1, and this call drops it
			// back to 0, which saves changes and removes the foreground notification.
			if (!isDownloading(key)) {
				finishDownload();
			}
		}

		return success;
	}

	/**
	 * Returns true for any key the map marks as cached, even when the path is empty or the later
	 * delete fails. The real outcome arrives as a DELETED or ERROR broadcast. The request is
	 * ignored when there is no connection.
	 */
	public final boolean deleteCachedFile(@NonNull final String key) {
		boolean success = false;
		if (cacheMap != null) {
			if (key != null && key.length() > 0 && ConnectionUtil.isConnected()) {
				if (cacheMap.isCached(key)) {
					final String path = cacheMap.getFilePath(key);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							final AudioCacheMap map = cacheMap;
							// Runs later, on the map the delete started on, even when this service
							// has ended by then.
							new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
								@Override
								public void onResult(boolean successful) {
									// Runs later, on the map the delete started on, even when
									// this service has ended by then.
									if (successful) {
										map.setPinned(key, false);
										map.setStatus(key, CacheItem.CacheItemStatus.READY);
										broadcastDeleted(key, path);
									}
									else {
										broadcastErrorFor(key,
										                  getString(R.string.unable_to_delete_file,
										                            path));
									}
								}
							}).execute(path);
						}
						else {
							// With the file already gone, the entry is just unpinned and reset.
							// The only broadcast is the status change.
							cacheMap.setPinned(key, false);
							cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Only queued or active downloads are cancelled. Counters are not touched here; they are
	 * released when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(@NonNull final String key) {
		if (cacheMap != null) {
			if (key != null && key.length() > 0) {
				final CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
				if (status == CacheItem.CacheItemStatus.QUEUED
				    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
					Intent intent = new Intent("seven.quranamharic.music.sh.FileDownloader.action.CANCEL", null,
					                           getApplicationContext(), FileDownloader.class);
					intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", key);
					intent.putExtra("seven.quranamharic.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("seven.quranamharic.music.sh.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Asks the loader to merge an older cache into the current one. Names flagged not found, and
	 * the current name itself, are skipped. loadingFilename is not set, so this can run alongside
	 * a normal load.
	 */
	public final void loadCache(@NonNull final String cacheName) {
		if (cacheName.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + cacheName, false);
			}
			if (!notFound && !cacheName.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("seven.quranamharic.music.sh.extra.FILENAME", cacheName);
				intent.putExtra("seven.quranamharic.music.sh.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public final void setPinned(@NonNull final String key, final boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(key, pinned);
		}
	}

	/**
	 * Starts a normal load, skipping a name that is already loading. The name is recorded before
	 * the service starts so that a repeat call is rejected.
	 */
	final void startLoader(final String cacheName) {
		if (cacheName != null
		    && cacheName.length() > 0
		    && !cacheName.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("seven.quranamharic.music.sh.extra.FILENAME", cacheName);
			loadingFilename = cacheName;
			startService(intent);
			if (cacheName.equals(pendingFilename)) pendingFilename = "";
		}
	}

	/**
	 * Registers the map under the name before the saver starts. A second save of a name already in
	 * flight is skipped until the saver reports back.
	 */
	private void startSaving(final String cacheName,
	                         final AudioCacheMap map) {
		if (cacheName != null
		    && cacheName.length() > 0
		    && map != null
		    && !cacheName.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(cacheName, map);
			intent.putExtra("seven.quranamharic.music.sh.extra.FILENAME", cacheName);
			savingFilename = cacheName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Passes a download that finished for another cache file to the updater service. Nothing is
	 * sent unless the cache name, key and path are all non-empty.
	 */
	private static void startCacheUpdate(final AudioCacheService service, final String audioCacheName,
	                                     final String audioCacheKey, final String destinationPath,
	                                     final Intent intent) {
		if (audioCacheName == null || audioCacheName.isEmpty()) return;
		if (audioCacheKey == null || audioCacheKey.isEmpty()) return;
		if (destinationPath == null || destinationPath.isEmpty()) return;

		final Intent updaterIntent =
				new Intent("seven.quranamharic.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				           service.getApplicationContext(),
				           AudioCacheUpdater.class);
		// All the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first. The
		// putExtra calls after it replace any same-named keys.
		if (intent != null) updaterIntent.putExtras(intent.getExtras());
		updaterIntent.putExtra("seven.quranamharic.music.sh.extra.AUDIO_CACHE_FILENAME", audioCacheName);
		updaterIntent.putExtra("seven.quranamharic.music.sh.extra.KEY", audioCacheKey);
		updaterIntent.putExtra("seven.quranamharic.music.sh.extra.PATH", destinationPath);

		ContextCompat.startForegroundService(service, updaterIntent);
	}

	final void broadcastLoaded(@NonNull final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.quranamharic.music.sh.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(@NonNull final String filename) {
		final Intent cancelIntent = new Intent();
		cancelIntent.setAction(BROADCAST_CANCELLED);
		cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelIntent.putExtra("seven.quranamharic.music.sh.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cancelIntent);
	}

	final void broadcastDownloaded(@NonNull final String key, @NonNull final String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", key);
		intent.putExtra("seven.quranamharic.music.sh.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(@NonNull final String key, @NonNull final String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.quranamharic.music.sh.extra.FROM_URI", key);
		intent.putExtra("seven.quranamharic.music.sh.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error with an empty FILE extra, for failures not tied to one key.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.quranamharic.music.sh.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(@NonNull final String file,
	                             @NonNull final String message) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.quranamharic.music.sh.extra.ERROR_MESSAGE", message);
		intent.putExtra("seven.quranamharic.music.sh.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the text after the last separator. A forward slash wins whenever one exists:
	 * "a/b/c.mp3" gives "c.mp3", "a\\c.mp3" gives "c.mp3", and "a/b\\c" gives "b\\c". A null path
	 * gives "".
	 */
	private static String fileName(final String path) {
		String result = "";
		if (path != null) {
			int slash = path.lastIndexOf('/');
			int backslash = path.lastIndexOf('\\');
			int sep = slash >= 0 ? slash : backslash;
			result = sep >= 0 ? path.substring(sep + 1) : path;
		}
		return result;
	}

	private void addDownloading(final String audioUri) {
		if (downloadingUris == null) {
			downloadingUris = new android.support.v4.util.ArraySet<>();
		}
		downloadingUris.add(audioUri);
	}

	/**
	 * The set is dropped when it becomes empty so the next addDownloading starts with a fresh one.
	 */
	private void removeDownloading(final String audioUri) {
		if (downloadingUris != null) {
			downloadingUris.remove(audioUri);
			if (downloadingUris.isEmpty()) {
				downloadingUris = null;
			}
		}
	}

	final boolean isDownloading(final String audioUri) {
		return downloadingUris != null
		               && audioUri != null
		               && downloadingUris.contains(audioUri);
	}

	/**
	 * Every status change on an attached map stamps lastChangeTime, so the next saveIfChanged
	 * writes the map. It also broadcasts the key and the status name, then forwards the change to
	 * statusListener when one is set.
	 */
	private StatusListener statusChangeListener =
			new StatusListener() {
				@Override
				public final void onStatusChanged(final String key,
				                           CacheItem.CacheItemStatus status) {
					lastChangeTime = System.currentTimeMillis();
					Intent intent = new Intent();
					intent.setAction(BROADCAST_STATUS_CHANGE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("seven.quranamharic.music.sh.extra.STATUS", status.name());
					intent.putExtra("seven.quranamharic.music.sh.extra.FILE", key);
					localBroadcastManager.sendBroadcast(intent);
					if (statusListener != null) {
						statusListener.onStatusChanged(key, status);
					}
				}
			};

	/**
	 * The builder is created once and shared. setContentText changes it for every later build, so
	 * startDownload resets the text to "" before going foreground.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
					                               "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
