/*
 * Turns one request into at most one local broadcast: the ringtone type picks the public folder
 * and the MediaStore flag column, the asset is copied there by copyAsset, the copy is registered
 * as a MediaStore row and the row's URI is made the default of that type. A request whose extras
 * reach the type check sends ERROR on any failure and RINGTONE_SET only once the new default has
 * been read back.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a bundled track into the public Ringtones, Notifications or Alarms folder, registers the
 * copy in MediaStore as that kind of sound and makes it the default of its type. Reports back with
 * a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String extraPrefix = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

	public static final String AUDIO_ITEM = extraPrefix + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = extraPrefix + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = extraPrefix + "RINGTONE_TYPE";

	// Broadcast actions.
	public static final String RINGTONE_SET = extraPrefix + "RINGTONE_SET";
	public static final String ERROR = extraPrefix + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing extra gives 0, which matches none of the three cases below, so the request
		// ends in ERROR.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);

		String directory;
		String flagColumn;
		// The same type value later selects which default setActualDefaultRingtoneUri changes, so
		// the folder, the flag column and the default always agree.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				broadcast(ERROR);
				return;
		}

		if (item == null || item.uri == null || "".equals(item.uri))
		{
			broadcast(ERROR);
			return;
		}

		// Asset paths are prefixed with the playlist folder, as for the track info.
		String assetName = item.uri;
		if (folder != null && !"".equals(folder))
			assetName = folder + "/" + assetName;

		File soundDir = Environment.getExternalStoragePublicDirectory(directory);
		// Only the uri's last path segment names the copy. For example, folder "a" and uri
		// "tones/bell.mp3" read the asset "a/tones/bell.mp3" and write "bell.mp3" into the chosen
		// folder, truncating any file already there.
		File soundFile = new File(soundDir, new File(item.uri).getName());
		try
		{
			if (!soundDir.isDirectory() && !soundDir.mkdirs())
				throw new IOException("Cannot create " + soundDir);
			copyAsset(assetName, soundFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcast(ERROR);
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// guessContentTypeFromName answers from the file extension and gives null for an extension
		// it does not know.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(soundFile.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Sets only the chosen kind of sound; the other kind columns are not written.
		values.put(flagColumn, true);

		// The media provider answers null when it refuses the row.
		Uri soundUri = getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values);
		if (soundUri == null)
		{
			broadcast(ERROR);
			return;
		}

		// setActualDefaultRingtoneUri returns nothing and skips a URI whose type it cannot read, so
		// the default is read back.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		if (soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
			broadcast(RINGTONE_SET);
		else
			broadcast(ERROR);
	}

	/**
	 * Reads until read returns -1. The nested finally blocks close the asset stream even when the
	 * output file cannot be opened.
	 */
	private void copyAsset(String assetName, File to) throws IOException
	{
		InputStream in = getAssets().open(assetName);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The broadcast carries only the action with no extras, so a receiver learns success or
	 * failure but not which track or type it concerns.
	 */
	private void broadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
