/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD
 * goes through loadPlaylist; EXPAND builds a larger playlist from four string-array resources and
 * can chain into savePlaylist; SAVE writes the current playlist. Every status change goes through
 * setStatus, which also persists it, so the static readStatus, isLoading, isSaving and isExpanding
 * can report progress elsewhere. The static currentPlaylist hands data between requests, and
 * cancellation reaches the worker from onStartCommand through the volatile fields.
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

public class Audioplayer_1589060825_de82c05185_PlaylistManager extends IntentService {
	
	/**
	 * Last status set. broadcastError and PLAYLIST_NOT_LOADED copy its name into the STATUS extra,
	 * so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written by the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Once a CANCEL intent sets this, it stays set for the life of this service instance and
	 * affects every later LOAD and EXPAND it handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it; a successful LOAD or
	 * EXPAND replaces it, as does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, so a playlist of any age loads.
	 * The one-day default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
				"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1589060825_de82c05185_PlaylistManager.class);
		result.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	

	public Audioplayer_1589060825_de82c05185_PlaylistManager() {
		super("Audioplayer_1589060825_de82c05185_PlaylistManager");
	}

	/**
	 * Returns null on a stale, missing, failed, cancelled or unreadable playlist; the status tells
	 * these apart. A loader that fails without throwing gives ERROR_LOADING; if it reports
	 * cancelled, the status stays LOADING and the caller reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	
			try {
				long nowMillisecs = System.currentTimeMillis();
				
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with a max age of 86,400,000 and lastUpdated 90,000,000 ms before
					// now, the age is over the limit, so the result is STALE and null without
					// reading. A negative age, meaning a timestamp later than now, is also stale.
					long playlistAgeMillisecs = nowMillisecs - loader.lastUpdated;
							
					// Report stale playlist?
					if (maxAgeMillisecs > 0 && 
							(playlistAgeMillisecs < 0 ||
								playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result  = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before onHandleIntent replaces
					// currentPlaylist and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
	
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the name that setStatus stored under STATUS and falls back to UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(
		ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			context.
			getSharedPreferences("com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager", 
				MODE_PRIVATE);
		if (preferences != null) {
			final String key = "STATUS";
			if (preferences.contains(key)) {
				String statusName = preferences.getString(key,PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	/**
	 * Common prefix of the action and broadcast names used by this service.
	 */
	public static String getActionPrefix() {
		return "com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager" + '.';
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, still sends an ERROR broadcast; the FILENAME
		// extra is omitted only when the filename is null.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
				
		else {
			// While the status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a CANCEL or onDestroy now acts on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,  null);
				}
			}
		}
	}

	/**
	 * Each change is written through with a synchronous commit, so a readStatus call from another
	 * component sees it at once.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(
			"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	
	private void writeStatus(
		String valueKey,
		PlaylistStatus value) {
		final SharedPreferences preferences = 
			getSharedPreferences("com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager", 
				MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(valueKey, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Expansion errors pass a playlist id, while load and save errors pass a filename. A null
	 * argument leaves its extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
			"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(
		ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
			
	/**
	 * An expansion counts as loading here and also as saving in isSaving, because it may end in a
	 * save.
	 */
	static boolean isLoading(
		ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(
		ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Sending through LocalBroadcastManager keeps the broadcasts inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a reading or writing loader is marked
		// cancelled, and a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING &&
			null != loader &&
			(loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != builder &&
				(builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so isLoading holds for the whole load. It is still
				// set if loadPlaylist returns after the loader reports cancelled.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME");
				// The default of 1*24*60*60*1000 is 86,400,000 ms, one day, and it fits in an int.
				final long maxAgeMillisecs = intent.getLongExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 1*24*60*60*1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result, so a playlist that did load is still
					// reported as CANCELLED_LOADING. A builder cancelled during an earlier
					// expansion also counts here.
					if ( (cancelled || (null != loader) && (loader.isCancelled())) ||
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					else {
	
						if (playlist != null) {
							if (null != playlist) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(
										"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.broadcast.PLAYLIST_LOADED");
										resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// can fetch the new playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								resultIntent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", filename);
								resultIntent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
						
						else {
							// The STATUS extra, such as STALE, NOT_FOUND or ERROR_LOADING, lets
							// receivers tell why no playlist came back.
							final Intent resultIntent = new Intent();
							resultIntent.setAction(
									"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
									resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
									resultIntent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.STATUS", status.name());
									resultIntent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME", filename);
									broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
			}

			else if ("com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				Playlist result = null;
				String playlistId = null;
				
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist to expand, the error broadcast carries neither a filename
					// nor an id.
					broadcastError(null, null);
				}
								
				else {
					playlistId = playlist.id;
					
					// Each resource id is 0 when its extra is absent.
					final int filesResourceId = intent.getIntExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME");
					// A save follows only for a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// This checks cancellation only once, before the resources are read. A cancel
					// that arrives later shows up through builder.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					
					else {
						Resources resources = getResources();
						if (null != resources) {
							builder = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (null != builder) {
								final String[] filenames = 
										resources.getStringArray(
												filesResourceId);
								final String[] titles = 
										resources.getStringArray(
												titlesResourceId);
								final String[] descriptions = 
										resources.getStringArray(
												descriptionsResourceId);
								final String[] trackTypes = 
										resources.getStringArray(
												trackTypesResourceId);
								// The current track, shuffle and repeat modes and start position
								// carry over from the playlist being expanded.
								builder.currentTrack = 
										playlist.getCurrentIndex();
								builder.shuffleMode = 
										playlist.shuffleMode;
								builder.repeatMode = 
										playlist.repeatMode;
								builder.startPosition = 
										playlist.startPosition;
								// The expanded list keeps the screen it belongs to.
								builder.parentName = 
										playlist.activityName;
								result = builder.addTracks(
										filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled by onStartCommand or onDestroy during addTracks is
					// reported as CANCELLED_EXPANDING, even when build returned a playlist.
					if (null != builder && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					
					else if (null == result) {
						// A cancelled expansion has been reported already.
						if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					

					else { 
						

						// The order is status, then AudioService, then currentPlaylist with its
						// broadcast, then the optional save, which writes result directly.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(result);

						if (null != result) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(
									"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							resultIntent.putExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(result,  filename);
						}
					}
					
				}
			}
			else if ("com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds now. When it is null, the save fails
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.galrivio.salmanutaybiquran.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			
				
			else if ("com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.action.CANCEL".equals(action)) {
			}	
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives, while onHandleIntent would reach it only after the running request ends.
		if (intent != null && 
				"com.galrivio.salmanutaybiquran.Audioplayer_1589060825_de82c05185.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		 {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
