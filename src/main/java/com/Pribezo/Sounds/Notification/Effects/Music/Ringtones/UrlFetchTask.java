package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the metadata of a track at a web URL; the result is null when it cannot be read. */
class UrlFetchTask extends MetadataFetchTask<String, AudioItem> {
    private final AudioItem item;
    private final TrackInfoAcquiredListener listener;

    UrlFetchTask(AudioItem item, TrackInfoAcquiredListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes a network address; the plain form takes only file paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(item, retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Releasing a retriever frees memory only.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        listener.onTrackInfoAcquired(result);
    }
}
