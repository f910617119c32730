package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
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
        throw new UnsupportedOperationException("not written yet");
    }

    static boolean isExpandable(Context context) {
        return false;
    }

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

        /** One track per entry of files, with the entries of the other arrays at its index. */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT))));
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        void cancel() {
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
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
        }

        void load(Context context, String fileName) throws IOException {
            throw new FileNotFoundException(fileName);
        }

        void save(Context context, String fileName) {
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
