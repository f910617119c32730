package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's metadata; the result is null when the file cannot be read. */
class AssetFetchTask extends MetadataFetchTask<AssetFileDescriptor, AudioItem> {
    private final AudioItem item;
    private final TrackInfoAcquiredListener listener;

    AssetFetchTask(AudioItem item, TrackInfoAcquiredListener listener) {
        this.item = item;
        this.listener = listener;
    }

    /** The descriptor is closed here, as the caller hands it over. */
    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(item, retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing was written, so a failed close loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        listener.onTrackInfoAcquired(result);
    }
}
