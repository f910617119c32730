package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A fetch of a track's metadata in the background. The result goes to a listener in
 * onPostExecute, so a cancelled fetch reports nothing.
 */
abstract class MetadataFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The item's fields overlaid with what the retriever reads; the item's title is kept when the
     * file has none.
     */
    static AudioItem readMetadata(AudioItem item, MediaMetadataRetriever retriever) {
        AudioItem result = new AudioItem(item.uri, item.title, item.description, item.type);
        result.artist = item.artist;
        result.album = item.album;
        result.year = item.year;
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null && title.length() > 0) {
            result.title = title;
        }
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist != null) {
            result.artist = artist;
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        if (album != null) {
            result.album = album;
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year != null) {
            result.year = year;
        }
        return result;
    }
}
