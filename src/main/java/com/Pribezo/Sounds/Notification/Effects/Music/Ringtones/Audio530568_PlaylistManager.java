/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader, expand intents build a new playlist from the last one plus string-array
 * resources through Playlist.PlaylistExpander, and save intents write the last playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static readStatus helpers. Results go out as local
 * broadcasts carrying the file name, status or playlist id. The static lastPlaylist links the
 * steps: a load or expand stores its result there, and a later expand or save reads it. Cancel
 * intents act in onStartCommand by flagging the running loader or expander.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530568_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by the action names, broadcast actions, extra keys and the preferences file
	 * name.
	 */
	private static final String extraPrefix = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";
	private static final String PREFS_NAME = extraPrefix + "Audio530568.PlaylistManager";
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance within the process; it stays null until a load
	 * or expand succeeds or setLastPlaylist is called.
	 */
	private static Playlist lastPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only onStartCommand sets this, to true. A new instance starts false, but once set, later
	 * load intents on this instance end as CANCELLED_LOADING, and expand intents with a previous
	 * playlist end as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// Custom Intent actions received by the service.
	public static final String ACTION_LOAD =
			extraPrefix + "Audio530568.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			extraPrefix + "Audio530568.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			extraPrefix + "Audio530568.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			extraPrefix + "Audio530568.PlaylistManager.action.CANCEL";

	// Intent that asks the service to load the given playlist file.
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530568_PlaylistManager.class);

		intent.putExtra(extraPrefix + "PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, which applies only when the
		// limit is above 0; intents without this extra get one day instead.
		intent.putExtra(extraPrefix + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxMillisecondsAge)
	{
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark this loader CANCELLED while
		// load runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so time spent in load is not counted toward
				// the playlist's age.
				long nowMilliseconds = System.currentTimeMillis();

				playlistLoader.load(this, fileName);

				// Only build a playlist if loading was neither cancelled nor failed.
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
					playlist = null;
				else
				{
					// Example: now 100000 and timestamp 40000 give an age of 60000, which passes a
					// one-day limit; a timestamp after now gives a negative age and is rejected
					// whenever a limit is set.
					long millisecondsAge = nowMilliseconds - playlistLoader.timestamp;

					// Reject playlists older than the allowed age.
					if (maxMillisecondsAge > 0 &&
						(millisecondsAge < 0 || millisecondsAge > maxMillisecondsAge))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// Build the playlist from the loaded data.
						playlist = new Playlist(playlistLoader, this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioExceptionLoad)
			{
				ioExceptionLoad.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Works from any context, not just the running service, because it reads the persisted value;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getExtraPrefix()
	{
		// Action and broadcast names begin with this string, while extra keys use extraPrefix
		// followed by PlaylistManager.extra. instead.
		return extraPrefix + "Audio530568.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Starts true, so null or empty arguments and a thrown IOException both end in
		// ERROR_SAVING with an error broadcast.
		boolean error = true;

		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Copy the playlist into a loader, which writes it to disk.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try
			{
				if (false) throw new IOException();	// To allow catching IOException.
				playlistLoader.save(this, fileName);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
			}
			catch (IOException ioExceptionSave)
			{
				ioExceptionSave.printStackTrace();
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new status as
		// soon as this returns.
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();

		intent.setAction(extraPrefix + "Audio530568.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraPrefix + "PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String extraKey, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(extraKey, status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistID)
	{
		Intent intent = new Intent();

		intent.setAction(extraPrefix + "Audio530568.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before broadcasting the error.
		intent.putExtra(extraPrefix + "PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra(extraPrefix + "PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null)
			intent.putExtra(extraPrefix + "PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		// EXPANDING counts as saving here and as loading in isLoading.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	public Audio530568_PlaylistManager()
	{
		super("Audio530568_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, which is only available after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) // Saving cannot be cancelled.
		{
			if (playlistLoader != null)
			{
				// Only a pending or running loader is flagged, so a finished loader keeps its
				// final state.
				if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
					playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, the expander is cancelled even while a save is under way.
		if (playlistExpander != null)
		{
			if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
				playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the file name is checked, so a missing name shows
				// LOADING briefly and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(extraPrefix + "PlaylistManager.extra.FILENAME");
				long maxMillisecondsAge = intent.getLongExtra(extraPrefix + "PlaylistManager.extra.MAX_AGE_MILLISECS",
							AlarmManager.INTERVAL_DAY);

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxMillisecondsAge);

				// Report a cancellation that happened while loading.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Null covers stale, not found, IO error and failed or cancelled loads; the status
				// extra carries whatever loadPlaylist left, for example STALE or NOT_FOUND, or
				// still LOADING when the loader reports FAILED.
				if (playlist == null)
				{
					Intent notificationIntent = new Intent();

					notificationIntent.setAction(extraPrefix + "Audio530568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notificationIntent.putExtra(extraPrefix + "PlaylistManager.extra.STATUS", status.name());
					notificationIntent.putExtra(extraPrefix + "PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notificationIntent);
				}
				else
				{
					if (playlist != null)
					{
						Intent notificationIntent = new Intent();

						notificationIntent.setAction(extraPrefix +
								"Audio530568.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver can fetch the playlist at once
						// with getLastPlaylist.
						lastPlaylist = playlist;

						notificationIntent.putExtra(extraPrefix +
								"PlaylistManager.extra.FILENAME", fileName);
						notificationIntent.putExtra(extraPrefix +
								"PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(notificationIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the last loaded playlist.
				Playlist previousPlaylist = lastPlaylist;
				if (previousPlaylist != null)
				{
					// Captured so that the cancellation and error broadcasts after expansion still
					// name the source playlist.
					String previousPlaylistID = previousPlaylist.id;
					Playlist playlist = null;

					// Resource ids of the string arrays that describe the tracks.
					int filesResId = intent.getIntExtra(extraPrefix +
							"PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(extraPrefix +
							"PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(extraPrefix +
							"PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(extraPrefix +
							"PlaylistManager.extra.TRACK_TYPES_RES_ID",	0);
					String fileName = intent.getStringExtra(extraPrefix +
							"PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check; if saving is requested,
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(fileName) &&
							intent.getBooleanExtra(extraPrefix +
									"PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
					}
					else if (previousPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander =
									new Playlist.PlaylistExpander(
											previousPlaylist.id,
											previousPlaylist.contents);
							if (playlistExpander != null)
							{
								String files[] =
										resources.getStringArray(filesResId);
								String titles[] =
										resources.getStringArray(titlesResId);
								String descriptions[] =
										resources.getStringArray(descriptionsResId);
								String types[] =
										resources.getStringArray(typesResId);

								// Expand the tracks.
								playlistExpander.options = previousPlaylist.options;
								playlistExpander.extras = previousPlaylist.extras;
								playlistExpander.presets = previousPlaylist.presets;
								playlistExpander.settings = previousPlaylist.settings;
								playlist = playlistExpander.expand(
										files,
										titles,
										descriptions,
										types).build();
							}
						}
					}

					// A cancel that arrived during expand discards the result even when a playlist
					// was built.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistID);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);

						if (playlist != null)
						{
							Intent notificationIntent = new Intent();

							notificationIntent.setAction(extraPrefix + "Audio530568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast, so receivers and a following save see
							// the expanded playlist.
							lastPlaylist = playlist;

							notificationIntent.putExtra(extraPrefix + "PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}

						// On success the status moves from EXPANDED to SAVING, then to SAVED.
						if (save)
							savePlaylist(playlist, fileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, previousPlaylistID);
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
				// If no playlist has been loaded yet, savePlaylist gets null and ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(extraPrefix + "PlaylistManager.extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action))
				return;		// Handled by onStartCommand.
			else
				return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread as soon as the intent arrives, so the cancel reaches
			// work already running instead of waiting in the worker queue behind it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// stopSelf leads to onDestroy, which cancels the loader and expander again;
				// super.onStartCommand still queues this intent, and onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
