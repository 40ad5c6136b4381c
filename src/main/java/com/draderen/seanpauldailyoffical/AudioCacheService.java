/*
 * Keeps one audio cache map in memory, queues downloads into it, and saves or loads it by starting
 * separate saver, loader and updater services. Caches are shared by filename through a static
 * registry, and startSave and switchCache register a map there before a helper needs it. The
 * helpers answer with local broadcasts, which four inner receivers turn into item status changes,
 * queue and download-count updates, and this service's own broadcasts. While downloads run the
 * service stays in the foreground; when the count reaches zero it saves the cache if it changed
 * since the last save and leaves the foreground. Save replies, and load cancel, not-found and
 * error replies, are dropped unless their filename matches the operation in flight.
 */
package com.draderen.seanpauldailyoffical;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps the audio cache in memory and downloads files into it.
 * It saves the cache using AudioCacheSaver and loads it using AudioCacheLoader.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Receivers for the helper services' local broadcasts; each is created and registered in
     * onCreate only while null, and unregistered and set back to null in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used both to send this service's broadcasts and to register the receivers; it is set in
     * onCreate, so no broadcast helper can run before that.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name the in-memory cache is saved under; empty means the cache is unnamed, and switchTo then
     * merges it into the next cache instead of saving it first.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the current save; the saver receiver starts it on SAVED, CANCELLED or
     * ERROR, and startLoad clears it once that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight, or empty; startSave refuses a second save of this name, and the
     * saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Name of the regular load in flight, or empty; startLoad refuses a second load of this name,
     * and the loader receiver's cancel, not-found and error branches match against it.
     */
    private String loadingFilename;

    /**
     * URIs handed to the downloader and not finished yet; kept null rather than empty, so every
     * removal sets it to null once it empties and each reader checks for null first.
     */
    private Set<String> queuedUris;
    /**
     * Millisecond times compared by hasChanged: status changes and loads move lastChangeTime, a
     * SAVED reply moves lastSaveTime; two events in the same millisecond count as no change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Downloads started by download(); replies for queued or current-cache URIs lower it, and it
     * is clamped at zero, where the cache is saved if changed and the foreground notification
     * removed.
     */
    private int activeDownloads;

    /**
     * The builder is made once and reused, so the foreground notification and progress updates
     * share the same settings and id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Registry of caches by filename, shared by every instance through the static accessors; it is
     * created on first registration, and a ConcurrentHashMap keeps concurrent reads and writes
     * consistent.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Registers a cache under its filename, or removes the entry when the cache is null.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Until the first registration the map stays null and getCache answers null for every
        // name.
        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
        }
        if (cacheMap == null) {
            return;
        }
        // A null cache means unregister; ConcurrentHashMap rejects null values, so it can't be
        // stored anyway.
        if (cache != null) {
            cacheMap.put(filename, cache);
        }
        else {
            cacheMap.remove(filename);
        }
    }

    /**
     * Null means the cache isn't in memory: an empty name, no registration yet, or no entry;
     * switchCache reacts to null by starting a load.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMap == null) {
            return null;
        }
        return cacheMap.get(filename);
    }

    /**
     * Helper method to save the cache only if it has been changed since the last save.
     */
    private void saveIfChanged() {
        // Saves under currentFilename; when that name is empty startSave returns at once, so an
        // unnamed cache isn't written by this path.
        if (this.hasChanged()) {
            this.startSave(this.currentFilename, this.cache);
        }
    }

    /**
     * Keeps track of files that have been deleted so that they aren't considered by the loader.
     */
    private static void markNotFound(final Context context, final String filename) {
        // Stores a "notfound_" flag in this service's private preferences, which preload reads so
        // it won't ask the loader for that file again.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                     Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following preload already sees the flag.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Common implementation for starting a cache save operation (used by this class.)
     */
    private void startSave(final String filename, final AudioCacheMap cache) {
        // A save is refused for an empty name, a null cache, or a name already being saved; a save
        // of another name still starts and replaces savingFilename, so replies for the earlier
        // save are then ignored.
        if (filename == null
            || filename.length() <= 0
            || cache == null
            || filename.equals(this.savingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // register the cache for later access to the data:
        AudioCacheService.registerCache(filename, cache);
        // send the name of the cache with the intent:
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME", filename);
        // Set before the saver starts so a repeated call for the same name returns early; the
        // saver receiver clears it when the matching reply arrives.
        this.savingFilename = filename;
        // startForegroundService lets the saver start while the app is in the background on
        // Android O and later; the started service has to call startForeground soon after.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Helper method to switch to the cache registered under the filename, or to start loading it
     * if it isn't in memory.
     */
    private void switchCache(final String filename, final boolean isNew) {
        // When the name isn't in memory, an empty map becomes current and is registered at once,
        // so status changes and reads have a target while the loader runs; the LOADED reply calls
        // this again with isNew set.
        final AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(this.cacheMapListener);
            this.cache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCache(filename, this.cache);
            this.startLoad(filename);
        }
        else {
            // A found cache takes over this service's listeners, so its delete results and status
            // changes are broadcast from here.
            cache.deleteListener = this.cacheMapListener;
            cache.statusListener = this.cacheStatusListener;
            // With isNew set, items in the map being replaced are merged into the found one
            // instead of being dropped; the identity check keeps a map from merging into itself.
            if (isNew && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // The name changes even while a load is still pending, so later downloads are tagged with
        // the new cache name.
        this.currentFilename = filename;
    }

    /**
     * Checks whether the cache has changed since the last time it was last saved.
     */
    private boolean hasChanged() {
        // Example: change at 5000 and save at 4000 gives true; a save reply at 6000 makes it false
        // until the next status change.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Built once on the "audio_cache" channel, which must match the channel created in onCreate or
     * nothing shows on Android O and later; ongoing and alert-once, so progress updates replace it
     * quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            final Context context = this.getApplicationContext();
            this.notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current cache under the given filename.
     */
    private void saveCache(final String filename) {
        // Saves the current map under the given name, which may differ from currentFilename; an
        // empty name makes startSave do nothing.
        this.startSave(filename, this.cache);
    }

    /**
     * Keeps track of file uri's that are in the download queue.
     */
    private void addQueued(final String fileUri) {
        // Created on demand because every removal nulls the set once it is empty; adding a URI
        // already present leaves the set unchanged.
        if (this.queuedUris == null) {
            this.queuedUris = new ArraySet<>();
        }
        this.queuedUris.add(fileUri);
    }

    /**
     * Broadcasts the result of deleting a cached file.
     */
    private AudioCacheMap.CacheDeleteListener cacheMapListener =
            new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(final String uri, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                final String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, message);
            }
        }
    };

    /**
     * Declared after cacheMapListener because field initialisers run in textual order; moved above
     * it, the map would be built with a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheMapListener);
    /**
     * Optional listener told of each status change after the local broadcast; while it is null
     * only the broadcast goes out.
     */
    private CacheStatusListener apiListener;

    /**
     * Keeps track of status changes to the file urls in the cache.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.Status status) {
            // Each status change marks the cache as changed, which is what lets saveIfChanged
            // write it later.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver can turn it back with valueOf.
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.STATUS", status.name());
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);
            if (apiListener != null) {
                apiListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Send an error broadcast.
     */
    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so receivers can't tell which
        // item failed.
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set up the load operation.
     */
    final void startLoad(final String filename) {
        // Skips an empty name or a load of the same name already in flight; the loader receiver
        // clears loadingFilename on a matching reply.
        if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME", filename);
        this.loadingFilename = filename;
        this.startService(intent);
        // A load that was waiting on a save stops being pending once it is started here.
        if (filename.equals(this.pendingFilename)) {
            this.pendingFilename = "";
        }
    }

    /**
     * Update the progress state for a file in the cache in memory
     */
    @Override
    public final void setProgress(final String uri, final int percent) {
        // Delegates to the current map; with no cache, as after onDestroy, the update is dropped.
        if (this.cache != null) {
            this.cache.setProgress(uri, percent);
        }
    }

    /**
     * Update the status for a file in the cache in memory
     */
    @Override
    public final void setStatus(final String uri, final CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    /**
     * Send a download broadcast.
     */
    final void broadcastDownloaded(final String fileUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI", fileUri);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH", filePath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Update the downloaded flag on a file in the cache.
     */
    @Override
    public final void setDownloaded(final String uri, final boolean flag) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, flag);
        }
    }

    /**
     * Queues a download of the uri with the FileDownloader, unless it is already queued or cached.
     */
    @Override
    public final boolean download(final String uri,
                                  final boolean overwrite,
                                  final boolean playAfter,
                                  final PendingIntent pendingIntent) {
        // A URI already queued counts as success with no second downloader request, so callers may
        // repeat the call; isQueued also copes with a null URI.
        if (this.isQueued(uri)) {
            return true;
        }
        // Without a cache or a URI the download fails; this check comes after the queue test,
        // which never throws on null.
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // check if already cached
        if (!overwrite && this.cache.isCached(uri)) {
            final String toPath = this.cache.getPath(uri);
            final File file = new File(toPath);
            if (file.exists()) {
                this.cache.setStatus(uri, CacheItem.Status.READY);
                final Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH", toPath);
                this.broadcaster.sendBroadcast(cachedIntent);
                return true;
            }
        }

        // With no network the method returns false and the item's status is left unchanged.
        if (NetworkUtil.isAvailable()) {
            this.cache.setStatus(uri, CacheItem.Status.QUEUED);
            // create cache storage folder in case it's not there:
            final File cacheDir = new File(this.cache.getDirectory());
            cacheDir.mkdirs();
            // The cache chooses the target path and stores it before the intent is built, so the
            // downloader writes to the path the cache later reports.
            final String uriToPath = this.cache.createPath(uri);
            this.cache.setPath(uri, uriToPath);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI", uri);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH", this.cache.getPath(uri));
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY", playAfter);
            // The cache name goes with the request so replies can be matched to the current cache,
            // or written into another cache's file by the updater.
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.OVERWRITE", overwrite);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.exampledev.seanpauldailyoffical.extra.UNACCEPTABLE_MIME_TYPES",
                                           unacceptableMimeTypes);
            final NotificationCompat.Builder builder = this.getNotificationBuilder();
            final Notification notification = builder.setContentText("").build();
            // Counted for every new download, and each call reuses one notification id, so several
            // downloads share one foreground notification instead of stacking.
            this.activeDownloads += 1;
            this.startForeground(R.id.audio_download_notification, notification);
            this.startService(intent);
            // Marked queued after the request is sent, so a repeat call for the same URI returns
            // true early.
            this.addQueued(uri);
            return true;
        }
        return false;
    }

    /**
     * Send the broadcast that the uri was successfully deleted.
     */
    final void broadcastDeleted(final String fileUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI", fileUri);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH", filePath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Set up loader to load another cache in the background and merge it into the current one.
     */
    @Override
    public final void preload(final String filename) {
        // Empty names are ignored; the preference lookup below uses the same "notfound_" key
        // markNotFound writes.
        if (filename.length() <= 0) {
            return;
        }

        // we will skip loading on files that are known to not exist:
        boolean prevNotFound = false;

        if (filename.length() > 0) {
            final SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Names flagged by markNotFound are skipped, so a file known to be gone isn't
                // handed to the loader again.
                prevNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        // The current cache is never preloaded into itself; MERGE_AND_DELETE makes the loader
        // receiver merge the result into the current cache and delete its file, and
        // loadingFilename isn't set, so this doesn't block a regular load.
        if (!prevNotFound && !filename.equals(this.currentFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME", filename);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Send an error broadcast with a specified message.
     */
    final void broadcastErrorMessage(final String fileUri, final String errorMsg) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILE", fileUri);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Switch to a cache with the specified filename. If we are already on that cache, return. If
     * a named cache is in use, it is saved first.
     */
    public final void switchTo(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        // Four cases: no cache switches at once, the same name does nothing, a named cache is
        // saved and then switched away from, and an unnamed cache is switched with merging so its
        // items join the target when that target is already in memory.
        if (this.cache == null) {
            // nothing to save, switch right away
            this.switchCache(filename, false);
        }
        else if (filename.equals(this.currentFilename)) {
            // we don't need to change
            return;
        }
        else if (this.currentFilename != null && this.currentFilename.length() > 0) {
            // currently have a cache in use, save that one first
            AudioCacheService.registerCache(this.currentFilename, this.cache);
            // The save only starts here and runs in the background; switchCache then replaces
            // this.cache, and the saver reads the old map through the registry entry set just
            // above.
            this.saveCache(this.currentFilename);
            this.switchCache(filename, false);
        }
        else {
            // nothing to save, switch right away
            this.switchCache(filename, true);
        }
    }

    /**
     * Check if a file uri is in the download queue.
     */
    final boolean isQueued(final String uri) {
        return (this.queuedUris != null) && (uri != null) && this.queuedUris.contains(uri);
    }

    /**
     * Helper method to start a download without overwrite or autoplay.
     */
    @Override
    public final boolean downloadFile(final String uriToDownload) {
        return this.download(uriToDownload, false, false, null);
    }

    /**
     * Helper method to use the service intent to tell the FileDownloader to cancel the file uri
     * download.
     */
    @Override
    public final void cancelDownload(final String uriToCancel) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the downloader's CANCELLED reply
        // then updates the status and the download count.
        if (this.cache == null || uriToCancel == null || uriToCancel.length() <= 0) {
            return;
        }
        final CacheItem.Status status = this.cache.getStatus(uriToCancel);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // Action, no data URI, and an explicit component, so the cancel goes straight to
            // FileDownloader.
            final Intent intent = new Intent("com.exampledev.seanpauldailyoffical.FileDownloader.action.CANCEL",
                                             null,
                                             this.getApplicationContext(),
                                             FileDownloader.class);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI", uriToCancel);
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.exampledev.seanpauldailyoffical.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            this.startService(intent);
        }
    }

    @Override
    public final boolean deleteItem(final String uri) {
        // True means the delete started or nothing needed deleting; false means no cache, no URI,
        // no network, or a URI that isn't cached. The outcome of a started delete arrives later as
        // DELETED or ERROR.
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // no deletion without network
        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        if (!this.cache.isCached(uri)) {
            return false;
        }

        final String filePath = this.cache.getPath(uri);
        if (filePath == null || filePath.length() <= 0) {
            // Return true because we don't need to update the "downloaded" flag or status since
            // this is not downloaded anywhere.
            return true;
        }

        final File file = new File(filePath);
        if (!file.exists()) {
            // In this case we are simply notifying the cache since it already has been deleted.
            this.cache.setDownloaded(uri, false);
            this.cache.setStatus(uri, CacheItem.Status.READY);
            return true;
        }

        // The listener reads the cache field when the task finishes, so its result goes to
        // whatever cache is current then, which may differ after a switch; uri and filePath are
        // captured as finals.
        final DeleteFileTask.DeleteResultListener resultListener
                = new DeleteFileTask.DeleteResultListener() {
            @Override
            public void onResult(final boolean result) {
                if (result) {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastDeleted(uri, filePath);
                }
                else {
                    final String errorString = getString(R.string.unable_to_delete_file, filePath);
                    broadcastErrorMessage(uri, errorString);
                }
            }
        };
        final DeleteFileTask deleteTask = new DeleteFileTask(resultListener);
        deleteTask.execute(filePath);
        // Returns before the delete completes; callers learn the result only from the broadcast.
        return true;
    }

    @Override
    public final CacheItem getItem(final String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        // An empty item rather than null when there is no cache.
        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(final String uri) {
        if (this.cache != null) {
            return this.cache.isDownloaded(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCachedPath(final String uri) {
        if (this.cache != null) {
            return this.cache.getPath(uri);
        }
        // Empty string, not null, when there is no cache; otherwise the map's own answer is
        // returned unchanged.
        return "";
    }

    /**
     * Send a loaded broadcast.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Send a cancelled broadcast.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder per bind wraps this service, through which bound clients call the CacheApi
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run first: every receiver registration below and every broadcast helper uses
        // broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; this one is low importance, secret on the lock
        // screen, and without badge, lights or vibration, so download progress stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing cache or the shared EMPTY map with a fresh one, so later writes never
        // land in that shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.cacheMapListener);
        }
        // The constructor takes only the delete listener, so the status listener is attached here
        // to track changes and broadcast them.
        this.cache.statusListener = this.cacheStatusListener;
        // Each receiver is registered only while its field is null; the saver and loader branches
        // also set the in-flight names to empty, so those guards start cleared rather than null.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so replies to that save or to running
        // downloads no longer reach this instance.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save still registers the map under its name, so the saver can read it after
        // this.cache is set to null below.
        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // From here on every CacheApi query returns its no-cache default and every update is
        // dropped.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Routes started-service actions by name; START_NOT_STICKY means the system won't recreate the
     * service just to redeliver nothing after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.exampledev.seanpauldailyoffical.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.exampledev.seanpauldailyoffical.AudioCache.action.SAVE_CACHE")) {
            // A missing FILENAME falls back to the current cache name; with both empty, saveCache
            // does nothing.
            String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");

            // ONLY_IF_CHANGED makes the save depend on hasChanged; without it the save runs
            // whenever a name is known.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.ONLY_IF_CHANGED", false);
            if ((filename == null || filename.length() == 0) && this.currentFilename != null
                    && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            if (!onlyIfChanged || this.hasChanged()) {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.exampledev.seanpauldailyoffical.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && this.currentFilename != null
                    && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.startLoad(filename);
        }
        else if (action.equals("com.exampledev.seanpauldailyoffical.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.exampledev.seanpauldailyoffical.AudioCache.action.DOWNLOAD")) {
            // Same path as the API download; the boolean result is discarded, so a refused
            // download gives no feedback here.
            this.download(intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI"),
                          intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.exampledev.seanpauldailyoffical.AudioCache.action.DELETE")) {
            this.deleteItem(intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }


    /**
     * Turns downloader broadcasts into cache updates and this service's broadcasts. A reply
     * belongs to the current cache when its AUDIO_CACHE_FILENAME equals currentFilename; each
     * action is tested in turn, and a return ends handling of the whole broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename
                    = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under cache "a" whose reply arrives after switchTo("b")
            // gives false here.
            final boolean isCurrentFile = (audioCacheFilename != null
                    && audioCacheFilename.equals(currentFilename));

            if ("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI");
                // Replies for another cache still count when the current cache already marks the
                // URI downloaded.
                if (fileUri == null || fileUri.length() <= 0
                    || !(isCurrentFile || cache.isDownloaded(fileUri))) {
                    return;
                }
                final String filePath = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH");
                cache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
                // Puts the URI back in the queue, so isQueued keeps download() from asking for it
                // a second time while it runs.
                addQueued(fileUri);
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI", fileUri);
                downloadingIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH", filePath);
                broadcaster.sendBroadcast(downloadingIntent);
            }

            if ("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                boolean wasQueued = false;

                // For the current cache the item is marked downloaded and the optional autoplay
                // intent fires before the queue bookkeeping.
                if (isCurrentFile || cache.isDownloaded(fileUri)) {
                    final String filePath = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH");
                    cache.setDownloaded(fileUri, true);
                    cache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                    final boolean autoplay
                            = intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // start the play service
                                pendingIntent.send();
                            }
                            catch (final PendingIntent.CanceledException cle) {
                                // A cancelled PendingIntent only skips playback; the download is
                                // still treated as finished.
                                ;
                            }
                        }
                    }
                    // Read before the URI is removed; the count moves only for URIs this instance
                    // queued or that belong to the current cache.
                    wasQueued = (isCurrentFile || isQueued(fileUri));
                    if (queuedUris != null) {
                        queuedUris.remove(fileUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    broadcastDownloaded(fileUri, filePath);
                    if (wasQueued) {
                        --activeDownloads;
                        // Example: two downloads give a count of 2; the first finish leaves 1, the
                        // second reaches 0, saves if changed and removes the foreground
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrentFile) {
                    final String filePath = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH");
                    // The updater needs all three values; if any is missing, the other cache's
                    // file isn't updated.
                    if (audioCacheFilename == null
                            || audioCacheFilename.isEmpty()
                            || fileUri == null
                            || fileUri.isEmpty()
                            || filePath == null
                            || filePath.isEmpty()) {
                        return;
                    }
                    // update the cache file on storage with this entry so that it is set when
                    // that cache is loaded
                    final Intent updaterIntent = new Intent("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                            null,
                                                            AudioCacheService.this.getApplicationContext(),
                                                            AudioCacheUpdater.class);
                    // we pass on all the extras from the calling intent in
                    // case some of them are needed:
                    if (intent != null) {
                        // Copying every extra carries AUTOPLAY and the autoplay intent along,
                        // which the updater receiver looks for on the SAVED reply.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.AUDIO_CACHE_FILENAME",
                                           audioCacheFilename);
                    updaterIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.KEY", fileUri);
                    updaterIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.PATH", filePath);
                    // Started in the foreground like the saver, so the update can run while the
                    // app is in the background.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the download notification with the file name and progress
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0
                    || !(isCurrentFile || cache.isDownloaded(fileUri))) {
                    return;
                }

                // Both byte counts default to 0 and are cast to int for setProgress; a total of 0
                // with indeterminate false removes the progress bar.
                final long progress = intent.getLongExtra("com.exampledev.seanpauldailyoffical.extra.PROGRESS_BYTES", 0);
                final long total = intent.getLongExtra("com.exampledev.seanpauldailyoffical.extra.TOTAL_BYTES", 0);
                final String filePath = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.TO_PATH");

                // Shows only the file name: "/data/cache/song.mp3" becomes "song.mp3"; a backslash
                // is tried when there is no slash, and a path with neither is shown whole.
                String from = "";
                if (filePath != null) {
                    from = filePath;
                    int slashIndex = filePath.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = filePath.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        from = filePath.substring(slashIndex + 1);
                    }
                }

                final NotificationCompat.Builder builder = getNotificationBuilder();
                final Notification notification = builder.setContentText(from)
                        .setProgress((int) total, (int) progress, false).build();
                // Posted with the same id as the startForeground notification, so it updates that
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0
                    || !(isCurrentFile || cache.isDownloaded(fileUri))) {
                    return;
                }
                boolean didCancel = false;

                // Every reply that passed the guard is marked CANCELLED, even when the count below
                // doesn't move.
                cache.setStatus(fileUri, CacheItem.Status.CANCELLED);

                if (isCurrentFile || isQueued(fileUri)) {
                    didCancel = true;
                    if (queuedUris != null) {
                        queuedUris.remove(fileUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                }

                if (didCancel) {
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.exampledev.seanpauldailyoffical.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0
                    || !(isCurrentFile || cache.isDownloaded(fileUri))) {
                    return;
                }

                boolean didError = false;

                // The item is marked ERROR first; the downloader's message is passed on when
                // present, otherwise the generic error without a file.
                cache.setStatus(fileUri, CacheItem.Status.ERROR);

                // pass on the downloader's error message if there is one
                final String errMsg = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    broadcastErrorMessage(fileUri, errMsg);
                }
                else {
                    broadcastError();
                }

                if (isCurrentFile || isQueued(fileUri)) {
                    didError = true;
                    if (queuedUris != null) {
                        queuedUris.remove(fileUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                }

                if (didError) {
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every outcome for the matching save clears the in-flight name and then starts any load that
     * was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Only SAVED moves lastSaveTime, so after a cancelled or failed save hasChanged
                // stays true and the next chance saves again.
                lastSaveTime = System.currentTimeMillis();
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.exampledev.seanpauldailyoffical.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                savingFilename = "";
                // The waiting load starts only after the save's outcome; startLoad already clears
                // pendingFilename for this name, and the next line clears it either way.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
            if ("com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
            if ("com.exampledev.seanpauldailyoffical.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles both regular loads and MERGE_AND_DELETE preloads, told apart by that extra on the
     * reply.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (!intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.MERGE_AND_DELETE", false)) {
                    // regular load
                    if (!filename.equals(currentFilename)) {
                        return;
                    }
                    // With isNew set, anything recorded in the interim map is merged into the
                    // loaded one if they differ; lastChangeTime then moves so the merged result
                    // counts as unsaved.
                    AudioCacheService.this.switchCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    loadingFilename = "";
                    return;
                }

                // merge the loaded cache into the current one and delete its file
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (filename.equals(currentFilename)) {
                    return;
                }

                // The loaded map is looked up by the preloaded name; with none registered there is
                // nothing to merge and the reply is dropped.
                final AudioCacheMap cache = AudioCacheService.getCache(filename);

                if (cache == null) {
                    return;
                }

                // The preloaded map becomes current, the previous current map is merged into it,
                // and it is registered under the current name, so its items are later saved under
                // currentFilename.
                cache.deleteListener = AudioCacheService.this.cacheMapListener;
                cache.statusListener = AudioCacheService.this.cacheStatusListener;
                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                    cache.merge(AudioCacheService.this.cache);
                }

                AudioCacheService.this.cache = cache;
                AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cache);

                // getFileStreamPath resolves the name inside the app's private files folder, where
                // the preloaded cache file is looked for.
                final File cacheFile = getFileStreamPath(filename);
                final String filePath = cacheFile.getAbsolutePath();

                // delete the merged cache file from storage
                if (cacheFile.exists()) {
                    final DeleteFileTask.DeleteResultListener resultListener =
                            new DeleteFileTask.DeleteResultListener() {
                        @Override
                        public void onResult(final boolean result) {
                            // Do nothing, not used.
                        }
                    };
                    final DeleteFileTask deleteFileTask = new DeleteFileTask(resultListener);
                    deleteFileTask.execute(filePath);
                }

                // Flagged so preload won't load this merged-away file again.
                markNotFound(AudioCacheService.this, filename);

                // delete the other cache from memory since we are merging
                // it:
                if (filename != null
                    && filename.length() > 0
                    && AudioCacheService.cacheMap != null) {
                    // Drops the entry under the preloaded name, so getCache no longer returns the
                    // now-current map for it.
                    AudioCacheService.cacheMap.remove(filename);
                }

                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                // The LOADED broadcast carries the preloaded name, not currentFilename.
                AudioCacheService.this.broadcastLoaded(filename);
            }

            if ("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                loadingFilename = "";
            }

            if ("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                // For a preload, a missing file is remembered so preload skips it from now on, and
                // no error is broadcast.
                if (intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                loadingFilename = "";
            }

            if ("com.exampledev.seanpauldailyoffical.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.FILENAME");
                // Preload errors are dropped without a flag, so a later preload of the same name
                // tries again.
                if (intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles replies from the updater started for downloads that belonged to another cache; for a
     * URI still queued here, each reply removes it and lowers the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.KEY");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }
                final String filePath = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.PATH");

                // Autoplay works here only when the reply carries the AUTOPLAY extras copied from
                // the download reply.
                if (intent.getBooleanExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY", false)) {
                    final PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.exampledev.seanpauldailyoffical.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // start the play service
                            pendingIntent.send();
                        }
                        catch (final PendingIntent.CanceledException cle) {
                            ;
                        }
                    }
                }

                // DOWNLOADED is broadcast whether or not the URI was queued here, but the queue
                // and count change only for queued URIs.
                final boolean wasQueued = isQueued(fileUri);
                if (wasQueued) {
                    if (queuedUris != null) {
                        queuedUris.remove(fileUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fileUri, filePath);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    AudioCacheService.this.broadcastDownloaded(fileUri, filePath);
                }
            }

            if ("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.KEY");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                // Cancelled or failed updates broadcast nothing; they only free the queue entry
                // and lower the count, saving if it reaches zero.
                final boolean wasQueued = isQueued(fileUri);
                if (wasQueued) {
                    if (queuedUris != null) {
                        queuedUris.remove(fileUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.exampledev.seanpauldailyoffical.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.exampledev.seanpauldailyoffical.extra.KEY");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }

                final boolean wasQueued = isQueued(fileUri);
                if (wasQueued) {
                    if (queuedUris != null) {
                        queuedUris.remove(fileUri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
