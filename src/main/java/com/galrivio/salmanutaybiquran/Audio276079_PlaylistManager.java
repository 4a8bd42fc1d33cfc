/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE on the IntentService
 * worker thread, while onStartCommand handles CANCEL at once by flagging the current loader and
 * expander. Every step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so other components can query progress through the static readStatus,
 * isLoading, isSaving and isExpanding helpers. The static currentPlaylist links the actions: a
 * successful load or expand sets it before broadcasting, and a later EXPAND or SAVE works on
 * whatever it holds.
 */
package com.galrivio.salmanutaybiquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276079_PlaylistManager extends IntentService {

    private static final String BROADCAST_PREFIX = "com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.galrivio.salmanutaybiquran.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager.action.";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String SHARED_PREFS = "com.galrivio.salmanutaybiquran.Audio276079.PlaylistManager";
	private static final String STATUS_TAG = "STATUS";
	
    /**
     * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError, the not-loaded broadcast and onDestroy
     * read it instead of going back to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on the worker thread by each load or save, and marked cancelled from the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader; 
    private volatile Playlist.PlaylistExpander expander; 
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any one service instance; receivers of the loaded and
     * expanded broadcasts fetch it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    
    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * used whatever its age. An intent built without this extra gets the 24-hour default in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio276079_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Read the playlist with the fileName from disk.
     * Sets the status to PlaylistStatus.FRESH if successful,
     * otherwise to PlaylistStatus.STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The time is taken before open(), so time spent opening the file does not add to
	    		// the playlist's age.
	    		long now = System.currentTimeMillis();
	    		loader.open(this, fileName);
	    		// If the loader was cancelled or overwritten during open(), no status is set here
	    		// and null is returned, so the status stays LOADING unless the caller changes it.
	    		if (!loader.isCancelled() && !loader.isOverwritten()) {
		    		long lastUpdated = loader.lastUpdated;
		    		long playlistAge = now - lastUpdated;
		    		// A max age of 0 or less skips this check. With a max age of 86,400,000 ms and
		    		// a file last updated 25 hours ago, the age is 90,000,000 ms, so the status
		    		// becomes STALE and null is returned. A negative age, meaning a timestamp
		    		// later than now, is treated as stale too.
		    		if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return result;
		    		}
		   			result = loader.readPlaylist(this);
		   			setStatus(PlaylistStatus.FRESH);
		   			// Make the playlist available to the
		   			// AudioService
		   			AudioService.onPlaylistLoaded(result);
	    		}
	    	}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException ioe){
	    		ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
	    	}
    	}
    	return result;
    }
    
    /**
     * Reads the persisted status, so a caller does not need a reference to the running service. A
     * missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains(STATUS_TAG)) {
    			String statusStr = sp.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	return result;
    }

    public static String getPrefix() {
    	return SHARED_PREFS + ".";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Save the playlist to disk with the fileName.
     * Notify if successful. Otherwise set the 
     * status to PlaylistStatus.ERROR_SAVING and
     * broadcast an error.
     */
    private void savePlaylist(Playlist playlistVal, String fileName) {
    	// A null or empty file name, or no playlist, fails before any file work. The error
    	// broadcast omits the file name only when it is null.
    	if (playlistVal == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	// While the status is SAVING, onDestroy leaves the loader alone. A CANCEL received in
    	// onStartCommand still marks it cancelled.
    	setStatus(PlaylistStatus.SAVING);
    	// The loader field now holds this saving loader, replacing any earlier loading loader.
    	loader = new Playlist.PlaylistLoader(playlistVal);
    	if (loader != null) {
    		try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			} 
    		catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(fileName, null);
			}
    	}
    }
    
    /**
     * Updates both copies of the status. Because saveStatus uses commit(), readStatus calls made
     * after this returns see the new value.
     */
    private void setStatus(PlaylistStatus statusVal) {
    	status = statusVal;
    	saveStatus(STATUS_TAG, statusVal);
    }

    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void broadcastSaved(String newPlaylistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, newPlaylistFileName);
		broadcastManager.sendBroadcast(intent);    	
    }
    
    private void broadcastLoaded(Playlist newPlaylist, String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before broadcasting because the intent carries only the file
		// name and id.
		// Receivers fetch the playlist itself through getCurrentPlaylist().
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		// newPlaylist must be non-null; onHandleIntent only calls this once a playlist has been
		// read.
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);    	
    }
    
    private void broadcastExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist replaces the shared one before receivers are
		// told, and a following SAVE writes this expanded version.
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);    	
    }
    
    private void saveStatus(String tag, PlaylistStatus statusVal) {
    	SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS,Context.MODE_PRIVATE);
        if(sharedPrefs != null){
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null){
                editor.putString(tag, statusVal.name());
                // commit() writes synchronously on the calling thread, so the status is stored
                // before the method returns.
                editor.commit();
            }
        }    	
    }
    
    private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status attached is the in-memory value, so every caller sets the failure status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null names and ids are left out of the intent, so receivers get null when they read
		// these extras.
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    public Audio276079_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio276079_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, and onCreate runs before any intent is
    	// handled, so it is set before any broadcast is sent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override    
    public void onDestroy() {
    	if (status == PlaylistStatus.SAVING) {
    		// Don't cancel the saving
    	}
    	else if (loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the extras are read, so isLoading() is true for the
            	// whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Handle a load
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
            	
            	Playlist freshPlaylist = null;
            	// A null or empty name fails at once with ERROR_LOADING, and the error broadcast
            	// carries no file name when it is null.
            	if (fileName != null && !"".equals(fileName)) {
                	freshPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	
            	// Cancellation is checked after loading, so even a playlist that was read
            	// successfully is not broadcast if a CANCEL arrived meanwhile. AudioService may
            	// already have received it in loadPlaylist.
            	if (cancelled || 
            	  (loader != null && loader.isCancelled()) || 
            	  (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	else {
            		if (freshPlaylist != null) {
            			// The playlist has been loaded
            			broadcastLoaded(freshPlaylist, fileName);
            			return;
            		}
            		// broadcast a failure to load a fresh playlist. Pass
            		// the status so the receiver can interrogate it
            		Intent notLoadedIntent = new Intent();
            		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            		notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            		broadcastManager.sendBroadcast(notLoadedIntent);
            		return;
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	
            	// Handle an expand
        		setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the shared playlist, so a load must have succeeded or
                // setCurrentPlaylist must have been called first. Otherwise the status becomes
                // ERROR_EXPANDING.
                Playlist playlistToExpand = Audio276079_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                	playlistId = playlistToExpand.id;
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
            	// All four resource ids are required: with the default 0, getStringArray throws
            	// Resources.NotFoundException.
            	final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty name turns saving off. A null name with the flag set still passes
            	// here, and savePlaylist then sets ERROR_SAVING. For example, "" with the flag
            	// true gives false, and "list.json" with the flag true gives true.
            	final boolean saveAfterExpanding = !"".equals(saveFileName)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		Playlist result = null;            	

            	// After a cancel, result stays null and the branches below send nothing more,
            	// because each one needs a cancelled expander, a result or no cancel flag.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	else if (playlistToExpand != null) {
                	Resources res = getResources();
                	if (res != null) {
                		expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                			playlistToExpand.name);
	            		if (expander != null) {
	                		String[] tracks = res.getStringArray(tracksResId);
	                		String[] titles = res.getStringArray(titlesResId);
	                		String[] descriptions = res.getStringArray(descriptionsResId);
	                		String[] types = res.getStringArray(typesResId);
	                		expander.description = 
	                			playlistToExpand.description;
	                		expander.imageUrl = 
	                			playlistToExpand.imageUrl;
	                		expander.author = 
	                			playlistToExpand.author;
	                		expander.baseUrl = 
	                			playlistToExpand.baseUrl;
	                		// The expanded list keeps the screen it belongs to.
	                		expander.parentName = 
	                			playlistToExpand.activityName;
	                		// The new playlist takes its tracks from the four resource arrays and
	                		// its id, name and other details from the playlist being expanded.
	                		result = expander.addTracks(tracks, titles, descriptions, types).build();
	            		}
	            	}
            	}
            	
            	// Catches a cancel that arrives while tracks are being added or the playlist is
            	// being built.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	else if (result != null) {
            		
            		// The order is: store EXPANDED, notify AudioService, broadcast, and then save
            		// if asked. After a save the stored status is SAVED or ERROR_SAVING, not
            		// EXPANDED.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(result);
            		
            		if (result != null) {
            			// The currentPlaylist has been expanded
                		broadcastExpanded(playlistToExpand, result);
            		}
            		if (saveAfterExpanding) {
            			savePlaylist(result, saveFileName);
            		}
            		return;
            	}
            	else if (!cancelled) {
            		// That didn't work. Broadcast the error (a cancelled expansion has been
            		// reported already)
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            		return;
            	}
        	} 
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING if the shared playlist is null
            	// or the name is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(
            		Audio276079_PlaylistManager.currentPlaylist, 
            		intent.getStringExtra(EXTRA_FILENAME));
        	} 
            else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	            // This runs on the main thread, so it can take effect while the worker thread is
	            // still in the middle of a LOAD or EXPAND.
	            cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            // stopSelf() makes onDestroy run, and onDestroy cancels any loader or expander
	            // that is still pending or running.
	            stopSelf();
	    	}
    	}
		// Every intent, CANCEL included, is passed on so the IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
