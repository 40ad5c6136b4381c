/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to in-process listeners through local broadcasts. A LOAD reads a stored playlist
 * and keeps it only when the age check passes or is turned off. An EXPAND builds a new playlist
 * from the loaded one plus four string-array resources and can chain into a save. A SAVE writes
 * the loaded playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers can query progress from any component, while a CANCEL is
 * acted on at once in onStartCommand by flagging the service and cancelling the current loader and
 * expander.
 */
package com.draderen.seanpauldailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on a worker thread while onCreate, onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are the ones read from both.
 */
public class Audio472461_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.example.seanpauldailyoffical.Audio472461.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.seanpauldailyoffical.PlaylistManager.";
    private static final String ACTION_ANDROID_INTENT_PREFIX = "android.intent.";
    /**
     * Broadcast actions are built on the action prefix, so they share its namespace with the
     * service actions.
     */
    private static final String INTENT_BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    // Service actions:
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Same string as the platform's default category; every broadcast here adds it, so a
     * receiver's IntentFilter must list it to match.
     */
    public static final String CATEGORY_DEFAULT = ACTION_ANDROID_INTENT_PREFIX + "category.DEFAULT";

    // Service intent extras:
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Each of these four extras is the int id of a string-array resource; EXPAND reads them and
     * passes the arrays to the expander in the order files, titles, descriptions, track types.
     */
    public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A long in milliseconds; zero or less turns the age check off, and a missing extra means one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    // Service broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = INTENT_BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_EXPANDED = INTENT_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    
    // Name of shared preferences used to read/write current status of this service
    private static final String PREFERENCES_FILENAME = "com.example.seanpauldailyoffical.Audio472461.PlaylistManager";
    
    // Current status of this service (can be read by other callers) during any async task:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    
    // Indicates that caller has requested this service be cancelled:
    private volatile boolean cancelled = false;
    
    // Local broadcast manager for sending messages to caller:
    private LocalBroadcastManager localBroadcastManager;

    // Object that can be used to cancel an in-progress loading or saving of a playlist:
    private volatile Playlist.PlaylistLoader storage;

    // Object that can be used to cancel an in-progress expanding of a playlist:
    private volatile Playlist.PlaylistExpander expander;

    // The single loaded or saved playlist brokered by this service:
    private static Playlist loadedPlaylist;

    /**
     * Returns the playlist only when the read succeeds, is not cancelled and passes the age check.
     * Other paths return null and leave NOT_FOUND, ERROR_LOADING or STALE for onHandleIntent to
     * report, except a cancelled read, which leaves LOADING for the caller to replace with
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long playlistMaxAgeMillis) 
    {    	
    	// Kept in the field rather than a local so onStartCommand and onDestroy can reach this
    	// loader and mark it cancelled mid-read.
    	storage = new Playlist.PlaylistLoader();
    	
        Playlist playlist = null;
        
        if (storage != null)
        {
            try 
            {
                // The time is taken before the read, so the age does not include the time
                // spent reading.
                long nowMillis = System.currentTimeMillis();
                
                storage.load(this, playlistFileName);
                // Failure shows up either as an exception or through hasFailed; both end in a
                // status other than FRESH.
                if (storage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    long ageMillis = nowMillis - storage.timestamp;
                    
                    // A max age of zero or less disables the check. A negative age, from a
                    // timestamp later than now, counts as stale. For example, with the one-day
                    // default of 86400000 ms, a file written 90000000 ms ago is STALE and is not
                    // read.
                    if (playlistMaxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= playlistMaxAgeMillis)))
                    {
                        // Only this branch builds a playlist; AudioService is told here, before
                        // onHandleIntent stores it in loadedPlaylist.
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);   
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } 
            catch (FileNotFoundException e) 
            {
                // This catch has to stay before the IOException one, because FileNotFoundException
                // is a subclass and a later catch would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) 
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads what setStatus persisted, so it answers from any component with a Context and no
     * running service. A missing key gives UNKNOWN; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audio472461_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            if (preferences.contains("STATUS")) 
            {
                currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return currentStatus;
    }

    public static String getActionPrefix() 
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that SAVE writes and EXPAND starts from; being static, it is shared by
     * every instance of this service and by the static accessors.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist; 
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING, as does an IOException from save. Success sets SAVED, sends the saved
     * broadcast with the filename and returns early so the error path below is not reached.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFileName)
    {
        if (playlistToSave != null && 
                playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field, so a CANCEL arriving during the write
            // reaches this save's loader; onDestroy, by contrast, leaves it alone while the status
            // is SAVING.
            storage = new Playlist.PlaylistLoader(playlistToSave);
            if (storage == null)
            {
                return;
            }
            try
            {
                storage.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFileName);
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Updates the field and persists the name under the STATUS key that readStatus reads. commit
     * writes synchronously, so a readStatus call after this returns sees the new value;
     * broadcastError reads the field, so the failure status must be set before calling it.
     */
    private void setStatus(PlaylistStatus currentStatus) 
    {
        this.status = currentStatus; 
        
        SharedPreferences preferences = getSharedPreferences(Audio472461_PlaylistManager.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", currentStatus.name());
                editor.commit();
            }
        }
        
        return;
    }

    /**
     * The status extra is whatever the field holds now. Filename and id extras are added only when
     * non-null: load and save errors carry the filename, expand errors the original playlist id,
     * and an expand with no loaded playlist carries neither.
     */
    private void broadcastError(String playlistFileName, String playlistId) 
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (playlistFileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(intent);
    }

	public Audio472461_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio472461_PlaylistManager");
	}
	
    /**
     * An explicit intent aimed at this service; starting it queues a LOAD that accepts a stored
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);  // disables the age check of the on-device file
        return intent;
    }
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;  
    }

    /**
     * These checks read the persisted status, not the field, so they work from outside the
     * service; a status left by a finished step, such as FRESH or SAVED, reads as neither loading,
     * saving nor expanding.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        
        return(currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        
        return(currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
        // Obtained here because onCreate runs before onHandleIntent and the helpers that broadcast
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still pending or running is marked CANCELLED unless the status is SAVING, so a
        // destroy during a save leaves that loader untouched; a busy expander is cancelled in
        // every case.
        if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
        {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	// IntentService hands queued intents here one at a time, so the actions below never
    	// overlap one another.
    	if (intent != null)
    	{
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before the filename check, so isLoadingOrExpanding reports true until
                // a later setStatus replaces LOADING.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);  
                // Default maximum age is one day
                long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING; for
                // null the error broadcast has no filename extra.
                if (playlistFileName != null && !"".equals(playlistFileName))
                {
                    Playlist playlist = loadPlaylist(playlistFileName, playlistMaxAgeMillis);
                    // Cancellation wins over any result: even a playlist read before the cancel
                    // arrived is not stored in loadedPlaylist and is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND starts from whatever LOAD, an earlier EXPAND or setLoadedPlaylist left in
                // the static field; with none, it fails at once with ERROR_EXPANDING and an error
                // broadcast carrying neither filename nor id.
                Playlist originalPlaylist = loadedPlaylist;
                
                if (originalPlaylist != null)
                {
                    Playlist playlist = null;
                    String originalPlaylistId = originalPlaylist.id;

                    // A missing id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a filename of "" forces no save even when the save extra is
                    // true, while a missing filename keeps the flag and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(playlistFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // Checked before any resource array is read, so a CANCEL that has already
                    // arrived skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel this
                            // expansion while expand runs.
                            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The id and name go through the constructor and these four fields
                                // are copied, so the expander carries the original playlist's
                                // metadata.
                                expander.author = originalPlaylist.author;
                                expander.artwork = originalPlaylist.artwork;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                
                                // If getResources returned null, playlist stays null and the
                                // ERROR_EXPANDING branch below runs.
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist, and that playlist is not stored.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist before loadedPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(CATEGORY_DEFAULT);
                                
                                loadedPlaylist = playlist;
                                
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            // The save uses the new playlist, moving the status from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpand)
                            {
                                savePlaylist(playlist, playlistFileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and decides the outcome; a null loadedPlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL
        // reaches work already running in onHandleIntent instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if (storage != null)
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy, when it runs, repeats its own cancel checks on
            // the loader and expander.
            stopSelf();
        }
        
        // The CANCEL intent is still passed to IntentService, which queues it; the CANCEL branch
        // in onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
