/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart fetches
 * the playlist, loads the track by index, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so every service reference may be
 * null and is checked before use. Play requests go to the player service as intents, while
 * downloads and deletes go to the cache service directly when bound, or as start intents
 * otherwise. Broadcasts update the seek bar, status text, buttons and menu only when they name the
 * loaded track.
 */
package com.galrivio.salmanutaybiquran;

import android.annotation.SuppressLint;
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

import com.galrivio.salmanutaybiquran.AudioService.PlaybackState;

import java.util.Date;

/**
 * Detail screen built on AndromoActivity, which supplies setToolbarTitle, the three-argument
 * onCreateOptionsMenu and the swatch and ad callbacks overridden below.
 */
public class Podcast21041_Episode extends AndromoActivity
{
	/**
	 * Gates the download entries in both menus; while false, onPrepareOptionsMenu hides download,
	 * cancel and delete, and onCreateContextMenu leaves out items 11 and 12.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// --- State Fields ---
	private boolean serviceBindRequested;
	/**
	 * Position of this screen's parent class name in the activity_000_classes array, found once in
	 * onCreate and passed to AppDefaults.getParentName; stays -1 when no entry matches.
	 */
	int parentIndex = -1;
	/**
	 * Index in playlist of the episode on screen; -1 means nothing is loaded yet. loadTrack sets
	 * it only after finding an item at the index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Read by onCreateOptionsMenu; while false the share item is removed from the toolbar.
	 */
	private boolean shareEnabled = false;
	/**
	 * Playlist shown on this screen. It may be swapped for the service's own object in
	 * onServiceConnected, so that its current index and player state then follow the service.
	 */
	private Playlist playlist;
	/**
	 * Re-read from PodcastPreferences in each onStart; the play button and context item 15 pass it
	 * to playEpisode, while item 14 forces STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Bound cache service, null before its connection callback and after onStop; it answers cache
	 * state, saved positions and download requests for each URI.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True between the cache service's connected callback and its disconnect or onStop.
	 */
	private boolean cacheServiceConnected;
	/**
	 * Set before bindService so a second onStart does not bind again before the callback arrives;
	 * onStop unbinds only while it is true.
	 */
	private boolean cacheServiceBindRequested;

	// --- Handler & Appearance ---
	private final Handler handler = new Handler();
	/**
	 * Starting tint and text color; applyThemeColor replaces it with the toolbar theme's control
	 * color or the swatch text color.
	 */
	private int themeColor = 0xDFFFFFFF;

	// --- Toolbar Overflow Menu Items ---
	private MenuItem gotoCurrentTrackItem;
	/**
	 * The four toolbar items below are null until onCreateOptionsMenu finds them, so every user
	 * checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// ── AUDIO SERVICE CONNECTION ──

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Reconciles the screen's playlist with the one the service already holds, then refreshes
		// the seek bar and menu. Without a playlist of its own the screen instead adopts the
		// service's list when it belongs to this screen.
		@Override public void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// The binder holds a reference to the service; when that reference is empty nothing is
			// marked connected and the method returns.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			if (audioService == null) return;

			audioServiceConnected = true;
			// Runs before the playlists are reconciled, so its same-playlist check compares
			// against the service's list as it was on binding.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist current = audioService.getPlaylist();

				// An empty service takes this screen's list. Value 2 is the same player type this
				// screen puts in its PLAY and START intents and checks in STATE_CHANGED
				// broadcasts.
				if (current == null || current.size() == 0)
				{
					// No playlist loaded yet — set ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(current))
				{
					// Same playlist — sync reference
					playlist = current;
				}
				else if (current.playerState != PlaybackState.Preparing &&
						current.playerState != PlaybackState.Playing &&
						current.playerState != PlaybackState.Paused)
				{
					// Different playlist, not active — replace with ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Refresh toolbar menu after binding
				supportInvalidateOptionsMenu();

				// Already paused on our track
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
						stopTimeBlink();
				}
			}
			else
			{
				// No playlist loaded yet — adopt service's playlist if it's ours
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activeName = getClass().getName();
					if (activeName.equals(current.activityName) || activeName.contains(current.activityNamePart))
					{
						playlist = current;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears the reference but not serviceBindRequested, so onStop still unbinds and the next
		// onStart does not bind twice.
		@Override public void onServiceDisconnected(ComponentName componentName)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	private boolean audioServiceConnected;
	private AudioService audioService;

	// ── AUDIO CACHE SERVICE CONNECTION ──

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// Marked connected even if the reference is empty; every later use still checks
			// audioCacheService for null.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			cacheServiceConnected = true;

			if (audioCacheService != null)
			{
				// Selects the shared cache file and passes this screen's own cache file name to
				// mergeAndDelete; onStart repeats the same pair when the service is already bound.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast21041_cache.dat");

				if (playlist != null)
				{
					// Refreshes the status label from the cache state now that the cache service
					// can be queried.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						// When the player is on this track, its live position wins, so the saved
						// position is restored only for a track that is not playing.
						boolean isActiveTrack = audioService != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.playingTrackIndex == trackIndex;

						if (!isActiveTrack)
							restoreSeekProgress(item.uri);
					}
					// Runs only while a playlist is set, as the menu items depend on the loaded
					// track's cache state.
					updateMenuItems();
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName componentName)
		{
			// Clears the reference but not cacheServiceBindRequested, so onStop still unbinds.
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	// --- View References ---
	private ImageButton playButton;
	/**
	 * Shown instead of playButton while playing; both buttons open the context menu on long press.
	 */
	private ImageButton pauseButton;
	/**
	 * Container of the buttons; updatePlayPauseButtons sets its click listener to pause while
	 * playing and to play otherwise.
	 */
	private View controlsView;

	// ── TIME BLINK ──

	private boolean blinkVisible;

	/** Toggles the visibility of the current time text on each tick. */
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		// Flips the time text once per tick. blinkVisible starts false, so the first tick hides
		// the text and sets the flag, and the next tick shows it again.
		@Override public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// ── TOOLBAR COLORING ──

	private int toolbarColor;

	// ── PERIODIC POSITION UPDATE (AudioService path) ──

	private Runnable positionUpdater = new Runnable()
	{
		// Refreshes the seek bar once a second from the service while it plays, by posting itself
		// again after each run; once playback stops or pauses, no new run is posted and the loop
		// ends.
		@Override public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Position is copied only when the service is on this track of this playlist; on
				// another track the bar is left as is.
				boolean isActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex;
				if (isActive)
				{
					int position = audioService.getCurrentPosition();
					// A position of 0 or less shows "0:00" with the bar at its start.
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000L);
			}
		}
	};

	// ── BROADCAST MANAGER & RECEIVERS ──

	private LocalBroadcastManager broadcastManager;
	/**
	 * The three receivers are null while unregistered; onStart creates and registers each only
	 * when null, and onStop unregisters and clears them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	// === DOWNLOAD / PROGRESS UI ==========================================================================================

	private ProgressBar downloadProgress;

	// === STATUS TEXT =====================================================================================================

	private SeekBar seekBar;
	/**
	 * View lookups cached on first use; onStop clears seekBar and statusText, so they are found
	 * again after the next start.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * Finds the seek bar lazily; returns null when the layout has none, so callers check before
	 * use.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache's state for the URI and uses fallback when there is no cache service or
	 * the state is NONE. Example: while playing, a cache state of DOWNLOADED is shown; a state of
	 * NONE shows PLAYING.
	 */
	private CacheItem.Status resolveCacheState(String fileUri, CacheItem.Status fallback)
	{
		CacheItem.Status status = CacheItem.Status.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getItemState(fileUri);
		return status != CacheItem.Status.NONE ? status : fallback;
	}

	/**
	 * A color of -1 means derive it from the toolbar_theme attribute; if that attribute resolves
	 * to 0, the previous themeColor is kept. The chosen color then tints the two button icons and
	 * colors five text views.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				color = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, attrId));
				themeColor = color;
			}
		}
		else
			themeColor = color;

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(themeColor);

		TextView status = findViewById(R.id.status_text);
		if (status != null)
			status.setTextColor(themeColor);

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(themeColor);

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(themeColor);

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(themeColor);
	}

	/**
	 * Starts the service before binding, so it keeps running after onStop unbinds; when already
	 * bound only the seek bar is refreshed.
	 */
	private void startPlayerService(Intent intent)
	{
		startService(intent);

		if (!audioServiceConnected)
		{
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	// ═════════════════════════════════════════════════════════════════════════════════════════
	// ACTIVITY LIFECYCLE
	// ═════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * Called on back press; finishes the activity.
	 */
	@Override public void onBackPressed()
	{
		// Finishes the activity, then lets the base class handle back navigation.
		finish();
		super.onBackPressed();
	}

	// === CONTEXT MENU ====================================================================================================

	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Shared listeners; updatePlayPauseButtons swaps them on controlsView as playback starts and
	 * stops.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays in the mode chosen in preferences, which may be stream or download first.
		 */
		public void onClick(View view)
		{
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Skips an id already in the menu, so no entry is ever added twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int itemId, int labelResId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, Menu.NONE, labelResId);
	}

	/**
	 * STOPPED and READY show an empty label; every other status shows its own label from getLabel.
	 */
	private void setStatusText(CacheItem.Status status)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Starts playing the episode in the specified mode.
	 * @param targetMode STREAM or another mode (download, then play from the cache)
	 */
	private void playEpisode(PlayMode targetMode)
	{
		// Nothing is done when there is no playlist or setCurrentIndex rejects trackIndex.
		if (playlist == null || !playlist.setCurrentIndex(trackIndex))
			return;

		// The service gets the playlist before the PLAY intent, so its TRACK_INDEX extra refers to
		// this list.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayWhenReady(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Local files and assets play at once in the last branch. Remote, non-live items go
		// through the cache, and any other item reaches no branch, so nothing is sent.
		if (!item.isLocalFile() && !item.isAsset())
		{
			if (!item.type.isLiveStream() && item.isRemote())
			{
				if (audioCacheService != null)
				{
					// Already cached — play it
					if (audioCacheService.hasFile(item.uri))
					{
						Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 2);
						// The seek bar's position becomes the start point and is stored as the
						// URI's saved value, so the screen restores it next time.
						int seekPosition = getSeekPosition();
						intent.putExtra("com.galrivio.salmanutaybiquran.extra.SEEK_TO", seekPosition);
						audioCacheService.setItemValue(item.uri, seekPosition);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
						startPlayerService(intent);
						return;
					}

					// Stream mode plays from the network at once; the label reads PLAYING only if
					// the service is already playing this file locally.
					if (targetMode == PlayMode.STREAM)
					{
						Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.galrivio.salmanutaybiquran.extra.SEEK_TO", seekPosition);
						audioCacheService.setItemValue(item.uri, seekPosition);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
						startPlayerService(intent);
						return;
					}

					// Download first, then play from the cache
					if (canDownload(item.uri))
					{
						String fileUri = item.uri;
						if (fileUri != null && fileUri.length() > 0)
						{
							// A download with no external storage shows an error toast; a failed
							// start shows another.
							if (StorageUtils.isExternalStorageAvailable())
							{
								audioCacheService.setItemValue(item.uri, getSeekPosition());
								if (!audioCacheService.download(fileUri, true))
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								return;
							}
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
						return;
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Local and asset items need no cache, so the play intent goes out even without a
			// cache service.
			Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.galrivio.salmanutaybiquran.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setItemValue(item.uri, seekPosition);
			setStatusText(CacheItem.Status.PLAYING);
			startPlayerService(intent);
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// Does nothing unless the service is on this track; see pausePlayback.
			pausePlayback();
		}
	}

	/**
	 * Ids 11 to 19 are the ones added in onCreateContextMenu. Cases ending in break go on to the
	 * analytics title call and return true; the rest return at once.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// Download and play: a PendingIntent that plays this track is handed to the cache
			// service, directly when bound or as an extra of a DOWNLOAD start intent.
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						// A fresh RequestCodes code goes into the play PendingIntent. The cache
						// service gets that intent directly or as the AUTOPLAY_INTENT extra.
						int requestId = RequestCodes.next();
						PendingIntent playIntent = Podcast21041.createPlayIntent(this, playlist, trackIndex, track.title, requestId);
						if (audioCacheService != null)
						{
							audioCacheService.downloadWithOptions(getCurrentFileUri(), false, true, playIntent);
							break;
						}
						Intent downloadIntent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
						break;
					}
				}
				// Reached only when there is no playlist or no track at trackIndex; nothing is
				// downloaded.
				return true;

			// Plain download without autoplay, by direct call or by start intent.
			case 12:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUri(), false);
					return true;
				}
				intent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY", false);
				startService(intent);
				return true;

			// Cancel needs a bound cache service; otherwise nothing is sent.
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			// Streams now whatever the preferred mode.
			case 14:
				playEpisode(PlayMode.STREAM);
				break;

			case 15:
				playEpisode(playMode);
				break;

			// Pause only when the service is on this track.
			case 16:
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;

			// Stop is sent only when the service holds this screen's playlist.
			case 17:
				if (isPlaylistActive())
				{
					intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Rewind seeks the service to 0 and zeros the saved position of the playlist's current
			// item; the bar and time text reset only if the service is on this track.
			case 18:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
							audioCacheService.setItemValue(current.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			// Removes the cached file, by direct call or by DELETE start intent.
			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(getCurrentFileUri());
					return true;
				}
				intent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Builds the menu from the current state, only when both the cache service and a playlist are
	 * present; otherwise just the header is set. An uncached remote track gets download, cancel,
	 * stream, pause and stop entries; a cached or local one gets play, pause and stop.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.hasFile(getCurrentFileUri()))
			{
				if (downloadEnabled && canDownload(getCurrentFileUri()))
				{
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String fileUri = getCurrentFileUri();
				boolean canStream = false;
				if (audioCacheService != null)
				{
					CacheItem.Status status = audioCacheService.getItemState(fileUri);
					// Stream is offered only while the file is not already streaming, downloading,
					// downloaded, playing or paused.
					canStream = status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED;
				}
				if (canStream)
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);

				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind is offered once the bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete is offered whenever the file is in the cache, whatever branch ran above.
			if (audioCacheService.hasFile(getCurrentFileUri()))
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Receives intents when the activity is already running.
	 */
	@Override public void onNewIntent(Intent intent)
	{
		// Replaces the stored intent so later getIntent calls see the new one, takes the playlist
		// from the playlist manager if it has one, and loads TRACK_INDEX unless it is missing
		// (-1).
		if (intent != null)
		{
			setIntent(intent);
			Playlist loaded = Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist();
			if (loaded != null)
				playlist = loaded;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}

	// === OPTIONS MENU ====================================================================================================

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Keeps references to four items so their visibility can be changed without inflating
		// again.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Go-to-current-track shows when the service holds this list and its current track differs
	 * from the one on screen. Example: service on index 3, screen on 5, so it shows.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Here cancel shows for a queued or downloading file, and delete for any remote file
			// already cached.
			boolean isUncachedRemote = item != null && item.isRemote() && !audioCacheService.hasFile(fileUri);

			if (downloadItem != null)
				downloadItem.setVisible(isUncachedRemote && canDownload(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isUncachedRemote && isQueuedOrDownloading(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases ending in break start the built intent; the rest return true themselves.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUri());
				else
				{
					Intent deleteIntent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else
				{
					Intent downloadIntent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI", getCurrentFileUri());
					downloadIntent.putExtra("com.galrivio.salmanutaybiquran.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// Loads the playlist's current track, or shows a toast when there is no playlist or no
			// current index (-1).
			case R.id.goto_current_track:
			{
				int messageId;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
						return true;
					}
					messageId = R.string.no_current_track;
				}
				else
					messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}

			// Opens the podcast preferences screen.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// Same steps as context item 18.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem current = playlist.getCurrentItem();
						if (current != null)
							audioCacheService.setItemValue(current.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			// Builds "title (author, album, date) uri" from whichever parts exist. Example: title
			// "Ep", author "Ann", no album or date gives "Ep (Ann) " plus the uri.
			case R.id.share:
			{
				String shareText = "";
				String sharedTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						String name = track.title;
						String author = track.author;
						String album = track.album;
						String pubDate = track.pubDate;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;

						if (hasAuthor || hasAlbum || hasDate)
						{
							String details = name + " (";
							if (hasAuthor)
							{
								details = details + author;
								if (hasAlbum)
									details = details + ", " + album;
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAlbum)
							{
								details = details + album;
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							name = details + ")";
						}
						shareText = name + " " + track.uri;
					}
					// The activity title is shared only when there is no playlist.
					sharedTitle = shareText;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text goes into the listening_to string as its argument.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedTitle));
				break;
			}

			// Stop is sent only when the service holds this screen's playlist.
			case R.id.stop:
				if (isPlaylistActive())
					startService(new Intent("com.galrivio.salmanutaybiquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	// === LIFECYCLE =======================================================================================================

	/**
	 * Initializes the activity, sets up controls, restores state, and loads the track.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// Sets up views and parentIndex. On a new instance playlist is still null here, so the
		// track itself is loaded in onStart, using any trackIndex restored below.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21041_activity_title);

		// Inflates the episode controls into the stub; NO_ID keeps the inflated root's own id. The
		// stub is hidden if nothing was inflated.
		ViewStub controlStub = findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.episode_controls);
			controlStub.setInflatedId(View.NO_ID);
			View view = controlStub.inflate();
			if (view == null)
				controlStub.setVisibility(View.GONE);
		}

		// Each control is registered for the context menu so a long press opens it.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);
		if (controlsView != null)
			registerForContextMenu(controlsView);

		// Finds the parent's position by comparing package name plus each array entry with the
		// Podcast21041 class name; the loop stops at the first match.
		if (parentIndex == -1)
		{
			int parentFound = -1;
			for (final int arrayId : new int[] { R.array.activity_000_classes })
			{
				final String[] classNames = getResources().getStringArray(arrayId);
				final String packageName = getPackageName() + ".";
				for (int i = 0, count = classNames.length; i < count; i++)
				{
					String parentClass = classNames[i];
					String fullName = packageName + parentClass;
					if ("com.galrivio.salmanutaybiquran.Podcast21041".equals(fullName))
					{
						parentFound = i;
						break;
					}
				}
			}
			parentIndex = parentFound;
		}

		if (savedInstanceState != null)
		{
			// Restores the index saved under "Track" by onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyThemeColor derive the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Retries the ad in the same layout once the base class signals a delayed load.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
	}

	@Override public void onPause()
	{
		super.onPause();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the same episode shows after recreation.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the track, re-reads the play mode, binds both services, registers the receivers and
	 * refreshes the seek bar, in that order. onStop undoes each of these.
	 */
	@Override public void onStart()
	{
		super.onStart();

		// The shared playlist comes from the playlist manager when none is held yet.
		if (playlist == null)
			playlist = Audioplayer_1589060825_de82c05185_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			// A known track is reloaded on every start so the views catch up with changes made
			// while stopped.
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binds without starting; startPlayerService starts the service when the user plays.
		if (!audioServiceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.galrivio.salmanutaybiquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so downloads go on after this screen
		// unbinds.
		if (!cacheServiceConnected && !cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.galrivio.salmanutaybiquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && audioCacheService != null)
		{
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast21041_cache.dat");
		}

		// Each filter lists the actions its receiver handles; local broadcasts reach only this
		// app.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.broadcast.STATE_CHANGED");
			filter.addAction("com.galrivio.salmanutaybiquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrivio.salmanutaybiquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrivio.salmanutaybiquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrivio.salmanutaybiquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrivio.salmanutaybiquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.ERROR");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.galrivio.salmanutaybiquran.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Returns early while the audio service is not yet bound; onServiceConnected calls it
		// again.
		updateSeekBar();
	}

	@Override public void onStop()
	{
		super.onStop();

		// The save runs before unbinding, while audioCacheService still holds the bound instance.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Unbinds only what was bound and clears the flags, so the next onStart binds again.
		if (serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBindRequested)
		{
			unbindService(audioCacheServiceConnection);
			cacheServiceConnected = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		// All three receivers are unregistered, so no broadcast updates views while stopped.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These two views are looked up again after the next start.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A swatch of -1 leaves backgrounds unchanged; the text color still goes to applyThemeColor,
	 * where -1 means derive it from the theme.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	@Override protected void setContentView()
	{
		// Loads the episode screen's layout.
		setContentView(R.layout.audio_episode_main);
	}

	// ── ANALYTICS & NAVIGATION ──

	@Override protected String getActivityTitleForAnalytics()
	{
		// Also the toolbar title set in onCreate.
		return getString(R.string.Podcast21041_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public String[] getParentClassNamesArray()
	{
		// Same array that onCreate searches for parentIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity()
	{
		return true;
	}

	@Override protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	// ═════════════════════════════════════════════════════════════════════════════════════════
	// PLAYLIST LOADING
	// ═════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * Loads a track by index, updating all UI elements (title, description, metadata, cache status)
	 * and syncing playback UI if the audio service is already playing this track.
	 * @param trackIndex the zero-based track index to load
	 */
	@SuppressLint("SetTextI18n") private void loadTrack(int trackIndex)
	{
		// Returns without change when there is no playlist or no item at the index, so the
		// previous track stays shown. The field is set before the views, so getCurrentFileUri
		// refers to the new track.
		if (playlist == null) return;

		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) return;

		this.trackIndex = trackIndex;

		String title = track.title;
		String description = track.description;

		// --- Date parsing ---
		String pubDateText = "";
		// A date that parses shows as a relative span at minute resolution; one that does not
		// parse is shown as written; none hides the date view.
		if (track.pubDate != null && track.pubDate.length() > 0)
		{
			Date date = DateParser.parse(track.pubDate);
			Date now = new Date();
			if (date != null)
				pubDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				pubDateText = track.pubDate;
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		// === TRACK NUMBER ===
		TextView trackText = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null)
		{
			// The 0-based index is shown 1-based. Example: index 4 in a list of 12 passes 5 and 12
			// to x_of_y.
			String trackLine = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackLine);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null)
			trackText.setVisibility(View.GONE);

		TextView dateText = findViewById(R.id.date_text);
		if (pubDateText != null && pubDateText.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(pubDateText);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if (dateText != null)
			dateText.setVisibility(View.GONE);

		// === DESCRIPTION ===
		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			// A missing description shows the no_description string.
			if (description == null)
				description = getString(R.string.no_description);
			descriptionText.setText(description);
		}

		// === ARTIST === (no artist text is configured, so the section stays hidden)
		String artistInfo = "";

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);

		if (artistInfo.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistDivider != null)
				artistDivider.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artistInfo);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistDivider != null)
				artistDivider.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// === SHOW CACHE/DOWNLOAD STATUS ===
		String currentUri = track.uri;
		updateCacheStatus(currentUri);

		// The download bar stays visible only while this file is downloading.
		if (getCacheStatus(currentUri) != CacheItem.Status.DOWNLOADING)
			hideDownloadProgress();

		// === RESTORE SEEK POSITION ===
		restoreSeekProgress(currentUri);
		// Duration in seconds sets the total time and a millisecond range on the bar. Example: 90
		// seconds gives a max of 90000.
		if (track.durationSeconds > 0)
		{
			setTotalTimeText(TimeFormatter.formatDuration(track.durationSeconds));
			if (getSeekBar() != null)
				seekBar.setMax(track.durationSeconds * 1000);
		}

		updateGotoTrackItem();
		updateMenuItems();
		// Finally aligns buttons, blinking and status with the service.
		syncPlaybackState();

		String analyticsTitle = getActivityTitleForAnalytics();
		StringBuilder text = (new StringBuilder("Podcast (")).append(AppDefaults.getParentName(this, parentIndex)).append(")");
	}

	/** @return true if audio service exists and its current playlist matches our playlist */
	private boolean isPlaylistActive()
	{
		// True when the service holds the same playlist, whatever track it is on.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	// ═════════════════════════════════════════════════════════════════════════════════════════
	// HELPERS
	// ═════════════════════════════════════════════════════════════════════════════════════════

	// ── STATE QUERIES ──

	/** @return true if this file is currently being downloaded via audio cache */
	private boolean isDownloading(String fileUri)
	{
		// False when the cache service is not bound.
		if (audioCacheService == null) return false;
		return audioCacheService.getItemState(fileUri) == CacheItem.Status.DOWNLOADING;
	}

	/** @return true if the playlist's current index is the loaded track */
	private boolean isCurrentTrack()
	{
		// Compares the playlist's own current index, which follows the service once the playlists
		// are synced.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/** @return true if this file is queued or currently downloading */
	private boolean isQueuedOrDownloading(String fileUri)
	{
		// False when the cache service is not bound.
		if (audioCacheService == null) return false;
		CacheItem.Status status = audioCacheService.getItemState(fileUri);
		return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
	}

	/** @return true if the audio service has this track of our playlist selected */
	private boolean isCurrentTrackPlaying()
	{
		// Callers of this method can then use audioService without a null check.
		return audioService != null &&
				playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex;
	}

	/** @return true if the given file URI matches the currently loaded track */
	private boolean isCurrentFile(String fileUri)
	{
		// Empty or null URIs never match. So while no track is loaded, and getCurrentFileUri
		// returns "", no broadcast touches the screen.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/** @return cache status for the given file, NONE if cache service unavailable */
	private CacheItem.Status getCacheStatus(String fileUri)
	{
		// NONE when unbound, so loadTrack then hides the download bar.
		if (audioCacheService != null)
			return audioCacheService.getItemState(fileUri);
		return CacheItem.Status.NONE;
	}

	// ── PAUSE PLAYBACK (shared by pause button and context menu) ──

	private void pausePlayback()
	{
		// Pauses only when the service is on this track of this playlist; the cache entry is
		// marked PAUSED before the PAUSE intent goes out.
		boolean playingTrack = false;

		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex)
			playingTrack = true;

		if (!playingTrack)
			return;

		if (audioCacheService != null)
			audioCacheService.setItemState(getCurrentFileUri(), CacheItem.Status.PAUSED);

		startService(new Intent("com.galrivio.salmanutaybiquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}

	/** @return current seek bar progress in milliseconds, or 0 if unavailable */
	private int getSeekPosition()
	{
		// Seek bar progress is in milliseconds; 0 when the bar is missing.
		SeekBar sb = getSeekBar();
		return sb != null ? sb.getProgress() : 0;
	}

	/**
	 * Shows free text, while setStatusText shows a status label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Exactly one of play and pause is visible, and tapping the controls area does the action of
	 * the visible one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (controlsView == null)
			controlsView = findViewById(R.id.buttons);

		if (controlsView != null)
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/** @return false if download buttons should be hidden for this file */
	private boolean canDownload(String fileUri)
	{
		// False when unbound. Allowed for any state but queued, downloading, downloaded or
		// playing; for example PAUSED allows it.
		if (audioCacheService == null) return false;
		CacheItem.Status status = audioCacheService.getItemState(fileUri);
		return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
	}

	// ═════════════════════════════════════════════════════════════════════════════════════════
	// CACHE & MENU SYNC
	// ═════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * Returns the URI of the currently loaded track, or an empty string.
	 */
	private String getCurrentFileUri()
	{
		// Returns "" rather than null, so string comparisons never throw; the receivers and
		// isCurrentFile reject empty URIs.
		if (playlist != null) {
			AudioItem item = playlist.getItem(this.trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private void updateCacheStatus(String fileUri)
	{
		// With no cache service the label is left as is.
		if (audioCacheService != null)
			setStatusText(audioCacheService.getItemState(fileUri));
	}

	private void hideDownloadProgress()
	{
		// Looked up once and kept.
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void restoreSeekProgress(String fileUri)
	{
		// A saved value of 0 or less, or a missing seek bar, leaves the bar as is. Example: 65000
		// moves the bar to 65000 and shows its formatted time.
		if (audioCacheService == null) return;

		int savedPosition = audioCacheService.getItemValue(fileUri);
		if (savedPosition <= 0 || getSeekBar() == null) return;

		seekBar.setProgress(savedPosition);
		setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
	}

	/**
	 * Changes visibility and invalidates the menu only when the value differs, so repeated calls
	 * cost nothing.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem == null)
			return;

		boolean wasVisible = gotoCurrentTrackItem.isVisible();
		// Shows when the service holds this list but its current index is not the loaded track.
		boolean shouldShow = audioService != null && trackIndex != -1
				&& isPlaylistActive() && !isCurrentTrack();

		if (wasVisible != shouldShow)
		{
			gotoCurrentTrackItem.setVisible(shouldShow);
			supportInvalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Updates the visibility of the toolbar download/cancel/delete items based on current cache state.
	 */
	private void updateMenuItems()
	{
		// Each item is set only when its visibility changes, and the menu is invalidated at most
		// once. Cancel shows here only while downloading, not while queued.
		boolean needsInvalidate = false;

		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(this.trackIndex);
			boolean isUncachedRemote = item != null && item.isRemote() && !audioCacheService.hasFile(fileUri);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean shouldShow = isUncachedRemote && canDownload(fileUri);
				if (wasVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = isUncachedRemote && isDownloading(fileUri);
				if (wasVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean shouldShow = item != null && item.isRemote() && audioCacheService.hasFile(getCurrentFileUri());
				if (wasVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					needsInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}

		if (needsInvalidate)
			supportInvalidateOptionsMenu();
	}

	/** Sets the current playback time display */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Synchronizes the UI with the audio service's current playback state.
	 * Updates play/pause buttons and status text accordingly.
	 */
	private void syncPlaybackState()
	{
		// Sets buttons, blinking and status from the service's current state; does nothing while
		// unbound. STATE_CHANGED broadcasts run the same steps.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getPlaybackState();
			CacheItem.Status status = CacheItem.Status.NONE;

			// Playing refreshes the bar and starts the one-second updater; the label prefers the
			// cache state.
			if (state == PlaybackState.Playing)
			{
				updateSeekBar();
				startTimeBlink();

				String uri = getCurrentFileUri();
				status = resolveCacheState(uri, CacheItem.Status.PLAYING);
				setStatusText(status);
			}
			else if (state == PlaybackState.Paused)
			{
				// Paused keeps the time text shown steadily.
				stopTimeBlink();
				status = CacheItem.Status.PAUSED;
				setStatusText(status);
			}
			else if (state == PlaybackState.Stopped)
			{
				// Stopped resets the bar to 0 and starts blinking the time.
				resetProgress();
				startTimeBlink();

				String uri = getCurrentFileUri();
				status = resolveCacheState(uri, CacheItem.Status.STOPPED);
				setStatusText(status);
			}
			else if (state == PlaybackState.Preparing)
			{
				// Preparing shows buffering only for a remote file not in the cache.
				startTimeBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(this.trackIndex);
					if (item != null && item.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the seek bar range and current position based on the audio service state.
	 * Starts periodic position updates if currently playing.
	 */
	@SuppressLint("SetTextI18n") private void updateSeekBar()
	{
		// Looks up the seek bar on every call; nothing happens without the bar or a bound service.
		seekBar = findViewById(R.id.seekbar);
		if (this.seekBar == null || audioService == null) return;

		boolean isCurrentTrack = this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && audioService.playingTrackIndex == this.trackIndex;
		// Live values are shown only for a ready service on this track; otherwise the cached saved
		// position is shown.
		boolean showTimeText = audioService.isReady() && isCurrentTrack;

		if (showTimeText)
		{
			// getDuration and getCurrentPosition are milliseconds, the same unit as durationSeconds *
			// 1000 in loadTrack.
			this.seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();

			String currentTime = "0:00";
			if (position > 0)
			{
				this.seekBar.setProgress(position);
				currentTime = TimeFormatter.formatTime(position);
			}
			else
				this.seekBar.setProgress(0);
			setCurrentTimeText(currentTime);

			// A duration of 0 or less shows "0:00" as total time.
			int duration = audioService.getDuration();
			String totalTime = "0:00";
			if (duration > 0)
				totalTime = TimeFormatter.formatTime(duration);
			setTotalTimeText(totalTime);

			// Starts the position loop only while playing.
			if (audioService.isPlaying())
				this.seekBar.postDelayed(this.positionUpdater, 1000L);
		}
		else
		{
			AudioItem item = null;
			if (this.playlist != null)
				item = this.playlist.getItem(this.trackIndex);

			if (audioCacheService != null && item != null)
			{
				int position = audioCacheService.getItemValue(item.uri);
				String timeText = "0:00";
				if (position > 0) {
					this.seekBar.setProgress(position);
					timeText = TimeFormatter.formatTime(position);
				}
				else
					this.seekBar.setProgress(0);

				setCurrentTimeText(timeText);
			} else {
				// With no cache or item the bar resets to 0 and the time text keeps its value.
				this.seekBar.setProgress(0);
			}
		}

		// Seek bar manual drag handler
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Only user drags count. The service seeks only when on this track, but the new
			// position is saved for the URI either way, so the next play starts there through
			// getSeekPosition.
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					boolean isActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.playingTrackIndex == trackIndex;
					if (isActive)
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));

					if (audioCacheService != null)
						audioCacheService.setItemValue(getCurrentFileUri(), progress);
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		// Pause shows only while the service plays this track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/** Calls the blinker's stop and shows the time text, as the last tick may have hidden it. */
	private void stopTimeBlink()
	{
		// Checks timeBlinker for null before calling stop.
		if (timeBlinker != null)
			timeBlinker.stop();
		if (currentTimeText != null)
			currentTimeText.setVisibility(View.VISIBLE);
	}

	/** Calls the blinker's start and makes the time text visible. */
	private void startTimeBlink()
	{
		// Nothing is started while the time text view is not yet found.
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// ═════════════════════════════════════════════════════════════════════════════════════════
	// BROADCAST RECEIVERS
	// ═════════════════════════════════════════════════════════════════════════════════════════

	/**
	 * BroadcastReceiver for AudioService events — handles state changes, position updates,
	 * track changes, and errors from the audio playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each action is handled and returns; NOW_PLAYING_TEXT_CHANGED is ignored.
			String action = intent.getAction();

			// --- State changed (play, pause, stop, preparing) ---
			if ("com.galrivio.salmanutaybiquran.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.STATE");
				int playerType = intent.getIntExtra("com.galrivio.salmanutaybiquran.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.galrivio.salmanutaybiquran.extra.CURRENT_ITEM");

				// Applies only to player type 2 when the broadcast item is the playlist's current
				// item and that index is the loaded track; otherwise the screen falls back to a
				// stopped look.
				if (playerType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex &&
						item.isSameAs(playlist.getCurrentItem()) ) {
					// Update UI to reflect new playback state
					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);

					CacheItem.Status status = CacheItem.Status.NONE;

					// Update playing status to "playing"
					if (playbackState == PlaybackState.Playing)
					{
						updateSeekBar();
						startTimeBlink();
						String uri = getCurrentFileUri();
						status = resolveCacheState(uri, CacheItem.Status.PLAYING);
						setStatusText(status);
					}
					// Update playing status to "paused"
					else if (playbackState == PlaybackState.Paused)
					{
						stopTimeBlink();
						status = CacheItem.Status.PAUSED;
						setStatusText(status);
					}
					// Update playing status to "stopped"
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
						startTimeBlink();
						String uri = getCurrentFileUri();
						status = resolveCacheState(uri, CacheItem.Status.STOPPED);
						setStatusText(status);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startTimeBlink();
						if (playlist != null)
						{
							item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								boolean hasCache = audioCacheService != null && audioCacheService.hasFile(item.uri);
								if (!hasCache)
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Playing may mean another playlist track became current, so the go-to item is
					// re-checked.
					if (playbackState == PlaybackState.Playing)
					{
						// Show/hide "Go To Current Track" menu item based on matching playlist
						updateGotoTrackItem();
					}
				} else {
					// State of some other item: the bar resets, play shows and the time blinks.
					resetProgress();
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
				return;
			}

			// --- Position changed (periodic update during playback) ---
			if ("com.galrivio.salmanutaybiquran.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek position updates for this file move the bar and are stored as its saved
				// position.
				final String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FILE");
				if (isCurrentFile(fileUri)) {
					final int position = intent.getIntExtra("com.galrivio.salmanutaybiquran.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					// Save seek position to cache
					if (audioCacheService != null)
						audioCacheService.setItemValue(fileUri, position);
				}
				return;
			}

			// --- Now playing text changed (ignored) ---
			if ("com.galrivio.salmanutaybiquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				return;

			// --- Track changed (moved to a different track in playlist) ---
			if ("com.galrivio.salmanutaybiquran.broadcast.TRACK_CHANGED".equals(action))
			{
				// Reloads only on a real change in this screen's playlist.
				int newTrackIndex = intent.getIntExtra("com.galrivio.salmanutaybiquran.extra.TRACK_INDEX", -1);
				// Reloads only on a real change in this screen's playlist. loadTrack ignores an
				// index without an item.
				if (newTrackIndex != trackIndex && audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()))
					loadTrack(newTrackIndex);
				return;
			}

			// --- Error from audio service ---
			if ("com.galrivio.salmanutaybiquran.broadcast.ERROR".equals(action) && audioService != null)
			{
				// Audio errors show a label only while the service is bound.
				setStatusText(CacheItem.Status.ERROR);
			}
		}
	}

	/**
	 * BroadcastReceiver for FileDownloader events — tracks download progress, cancellation, and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each branch acts only when FROM_URI is the loaded track's URI and refreshes the menu
			// afterwards.
			String action = intent.getAction();

			// --- Download progress update ---
			if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.galrivio.salmanutaybiquran.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.galrivio.salmanutaybiquran.extra.TOTAL_BYTES", 0L);

					// With a known total the bar shows bytes done against total and hides once
					// progress reaches max; with an unknown total only the byte count text shows.
					if (totalBytes > 0) {
						String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);
						// Byte counts go through toProgressValue before reaching the int-based
						// bar.
						int progressValue = TimeFormatter.toProgressValue(progressBytes);
						int maxValue = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);
							int visibility = progressValue < maxValue ? View.VISIBLE : View.GONE;
							downloadProgress.setVisibility(visibility);
						}
					} else {
						String progressText = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressText);
					}
					updateMenuItems();
				}
				return;
			}

			// --- Download cancelled ---
			if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// A cancelled download shows CANCELLED and hides the bar.
					setStatusText(CacheItem.Status.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}

			// --- Download error ---
			if ("com.galrivio.salmanutaybiquran.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// A non-empty error message is shown in error_message; otherwise the ERROR
					// label shows.
					String errorMessage = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String text = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(text);
					} else {
						setStatusText(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
				return;
			}
		}
	}

	/**
	 * BroadcastReceiver for AudioCacheService events — tracks caching status, download completion, deletion, and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each branch returns; most act only when FROM_URI matches the loaded track.
			String action = intent.getAction();

			// --- Cache loaded ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FILENAME");
				// Reacts only to the two cache file names passed to switchFile and mergeAndDelete.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21041_cache.dat"))) {
					updateMenuItems();
				}
				return;
			}

			// --- Download starting ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// A starting download refreshes the menu so download hides and cancel can show.
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
					updateMenuItems();
				return;
			}

			// --- Download completed ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			    "com.galrivio.salmanutaybiquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A fresh download and a file already cached are handled alike: the bar hides, the
				// menu refreshes and DOWNLOADED shows.
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.Status.DOWNLOADED);

					if (audioCacheService != null && playlist != null)
					{
						// Update cached position and state
						int currentPosition = -1;
						// The live position is read only when the service is on this track.
						if (isCurrentTrackPlaying())
							currentPosition = audioService.getCurrentPosition();

						// -1 stands for an unbound audio service, or one on another track. Only
						// the state is then updated, and the saved position is kept.
						if (currentPosition != -1)
							audioCacheService.setItemValueAndState(fileUri, currentPosition, CacheItem.Status.DOWNLOADED);
						else
							audioCacheService.setItemState(fileUri, CacheItem.Status.DOWNLOADED);
					}
				}
				return;
			}

			// --- Cache entry deleted ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// Shows a deleted message and a toast, then after 4500 ms the label returns to
					// PLAYING, PAUSED or the cache state.
					setStatusMessage(context.getString(R.string.status_deleted));

					// After deletion, restore status to play/pause/cache state after 4.5 seconds
					if (handler != null)
					{
						// Posted on the activity's handler; the runnable reads the services when
						// it runs, so either may have become null.
						handler.postDelayed(new Runnable()
						{
							@Override public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.Status.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.Status.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getItemState(getCurrentFileUri()));
								} else if (audioCacheService != null)
									setStatusText(audioCacheService.getItemState(getCurrentFileUri()));

								updateMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast21041_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}

			// --- Download cancelled ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					setStatusText(CacheItem.Status.CANCELLED);
					// Same as a cancelled download from the downloader, without hiding the
					// progress bar.
					updateMenuItems();
				}
				return;
			}

			// --- Error from cache service ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// A non-empty message is shown in error_message; otherwise the ERROR label
					// shows.
					String errorMessage = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						String text = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(text);
					}
					else
						setStatusText(CacheItem.Status.ERROR);

					updateMenuItems();
				}
				return;
			}

			// --- Cache status changed (general status update) ---
			if ("com.galrivio.salmanutaybiquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the URI in the FILE extra, not FROM_URI.
				String fileUri = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					String statusName = intent.getStringExtra("com.galrivio.salmanutaybiquran.extra.STATUS");
					if (statusName != null)
					{
						// valueOf throws on a name that is not a CacheItem.Status constant.
						CacheItem.Status status = CacheItem.Status.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
				return;
			}
		}
	}
}
