package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The tracks of one screen, with the current track, the play order and the repeat rule. */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /** MANUAL is a user's next; TRACK_ENDED is the end of a track. */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    String id;
    String title;
    String folder;
    PlaylistType type;
    PlaylistExpander.TrackSource source;
    int version;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /** The play order in SHUFFLE mode: every index of items once. */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    Object contents;
    Object options;
    Object extras;
    Object presets;
    Object settings;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist from the loaded data. */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject data = loader.data;
        id = data.optString("id", null);
        title = data.optString("title", null);
        folder = data.optString("folder", null);
        type = PlaylistLoader.valueOf(PlaylistType.class, data, "type");
        source = PlaylistLoader.valueOf(PlaylistExpander.TrackSource.class, data, "source");
        version = data.optInt("version");
        shuffleMode = PlaylistLoader.valueOf(ShuffleMode.class, data, "shuffleMode");
        repeatMode = PlaylistLoader.valueOf(RepeatMode.class, data, "repeatMode");
        currentIndex = data.optInt("currentIndex", -1);
        JSONArray order = data.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); ++i) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        JSONArray tracks = data.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); ++i) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null),
                    PlaylistLoader.valueOf(AudioItem.Type.class, track, "type"));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
    }

    /**
     * Tracks that are not bundled assets (web files, live streams) may change, so such a playlist
     * is expanded by the playlist manager, kept in a file and refreshed. Bundled assets are listed
     * at once.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio530568_track_types)) {
            if (AudioItem.Type.valueOf(type.toUpperCase(Locale.ROOT)) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are compared field by field with equals, which needs nothing prepared. */
    static void prepareComparison() {
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random order of all tracks. */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The track indexes in play order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK keeps the current
     * one. After the last track only ALL_TRACKS wraps to the first; otherwise nothing changes and
     * false is returned.
     */
    boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track only ALL_TRACKS wraps to
     * the last; otherwise nothing changes and false is returned.
     */
    boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex != -1) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Builds a playlist from the four track arrays. */
    public static class PlaylistExpander {

        public enum TrackSource {
            RESOURCE_ARRAYS
        }

        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        String id;
        TrackSource source;
        PlaylistType type;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        Object contents;
        Object options;
        Object extras;
        Object presets;
        Object settings;
        volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, Object contents) {
            this.id = id;
            this.contents = contents;
        }

        /**
         * One track per entry of files, with the entries of the other arrays at its index. A
         * cancel stops it.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT))));
            }
        }

        /**
         * Runs on the manager's worker thread; cancel() may come from the main thread meanwhile
         * and is never overwritten.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveState(ExpanderState.PENDING, ExpanderState.RUNNING);
            source = TrackSource.RESOURCE_ARRAYS;
            setTracks(files, titles, descriptions, types);
            moveState(ExpanderState.RUNNING, ExpanderState.FINISHED);
            return this;
        }

        private synchronized void moveState(ExpanderState from, ExpanderState to) {
            if (state == from) {
                state = to;
            }
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.contents = contents;
            playlist.options = options;
            playlist.extras = extras;
            playlist.presets = presets;
            playlist.settings = settings;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /** Reads and writes a playlist file in the app's files. */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        /** What load() read; the Playlist constructor takes it from here. */
        private JSONObject data;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved playlist from the app's files. A missing file throws
         * FileNotFoundException; a cancel (state set to CANCELLED) stops the reading.
         */
        void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(fileName), StandardCharsets.UTF_8));
            try {
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
            state = LoaderState.FINISHED;
        }

        /** Writes the playlist given to the constructor, with the current time, to the app's files. */
        void save(Context context, String fileName) throws IOException {
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("type", name(playlist.type));
                json.put("source", name(playlist.source));
                json.put("version", playlist.version);
                json.put("shuffleMode", name(playlist.shuffleMode));
                json.put("repeatMode", name(playlist.repeatMode));
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); ++i) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", name(item.type));
                    tracks.put(track);
                }
                json.put("items", tracks);
            } catch (JSONException e) {
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }

        /** A null value is left out of the file, as JSONObject.put drops it. */
        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        static <E extends Enum<E>> E valueOf(Class<E> type, JSONObject json, String key) {
            return json.has(key) ? Enum.valueOf(type, json.optString(key)) : null;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
