/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * file and rejects it when too old, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes it out. Each step records a PlaylistStatus in a field and in private
 * preferences, which the static helpers read. Results go out as local broadcasts, and loaded or
 * expanded playlists also go to AudioService and into the static currentPlaylist that EXPAND and
 * SAVE use.
 */
package com.caldedex.koplojaranan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load and save playlists in the background.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Shared by all instances and by getCurrentPlaylist callers; replaced only after a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once CANCEL sets this, later LOAD and EXPAND intents on the same instance also end as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1613705960_54bd68003c_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Acting here, on the main thread, lets CANCEL reach a job already running on the
			// worker thread.
			if ("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in use while SAVING is left alone, so stopping the service does not interrupt a
		// save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Every action except CANCEL reports its outcome by a status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than 86400000 ms (24 hours) are stale;
				// createLoadIntent passes 0, which turns the check off.
				final long maxAge = intent.getLongExtra("com.caldedex.koplojaranan.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation may come from the flag, the loader's state or an expander left by
				// an earlier EXPAND.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means stale, missing or unreadable; NOT_LOADED carries the
				// status name, such as STALE or NOT_FOUND, so receivers can tell which.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			} else if ("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already held from an earlier LOAD or setCurrentPlaylist.
				final Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = original.id;
				// All four ids must be supplied: a missing extra gives 0, which getStringArray
				// cannot resolve.
				final int filesResId = intent.getIntExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.caldedex.koplojaranan.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descrsResId = intent.getIntExtra("com.caldedex.koplojaranan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.caldedex.koplojaranan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String newFilename = intent.getStringExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null one still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = "".equals(newFilename) ? false : intent.getBooleanExtra("com.caldedex.koplojaranan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (original != null) {

					final Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the original id and title; the other metadata is
						// copied before tracks are added.
						expander = new Playlist.PlaylistBuilder(original.id, original.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descrs = resources.getStringArray(descrsResId);
							final String[] types = resources.getStringArray(trackTypesResId);

							expander.description = original.description;
							expander.artwork = original.artwork;
							expander.author = original.author;
							expander.genre = original.genre;
							newPlaylist = expander.addTracks(files, titles, descrs, types).build();
						}
					}
				}
				// A cancel during building wins over a built playlist, so nothing is reported as
				// expanded or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, so playback uses its tracks.
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only here, so a failed or cancelled expansion keeps the loaded
					// playlist current.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// Saving follows the EXPANDED broadcast, moving status on to SAVED or
					// ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(newPlaylist, newFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if ("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	/**
	 * The PlaylistFile is kept in loader so CANCEL and onDestroy can reach it; returns null when
	 * cancelled, failed, stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				// With maxAge 86400000 and a timestamp 25 hours old, age is 90000000 and the
				// playlist is STALE; a future timestamp gives a negative age and is stale too.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of a fresh load before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it is caught first to report NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in loader while status is SAVING, which lets onDestroy skip cancelling it.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name is always sent; filename and playlist id only when given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Mirrors the status into preferences so other components can read it through getStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(
				"com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, value.name());
				// commit writes synchronously, so an immediate getStatus sees the new value.
				settingsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN until a status is stored; stored values are constant names from setStatus,
	 * as valueOf needs.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = ctx.getSharedPreferences(
				"com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent result = new Intent("com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.action.LOAD",
				null, ctx, AudioplayerPlaylistManager.class);
		result.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means the file is used however old it is.
		result.putExtra("com.caldedex.koplojaranan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.caldedex.koplojaranan.Audioplayer_1613705960_54bd68003c.PlaylistManager.";
	}

}
