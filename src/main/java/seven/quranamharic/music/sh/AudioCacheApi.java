/*
 * Read access to an entry's status and saved playback position.
 */
package seven.quranamharic.music.sh;

/**
 * What the audio cache answers for an entry, by key (the episode URI).
 */
public interface AudioCacheApi {
    CacheItem.CacheItemStatus getStatus(String key);

    int getPosition(String key);
}
