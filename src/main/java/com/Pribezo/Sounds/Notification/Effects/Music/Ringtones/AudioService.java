package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Its state changes, track changes, seeks and
 * errors are sent as local broadcasts; while playing it runs in the foreground.
 */
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    int resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The track the player holds, also after it stopped. */
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;

    /**
     * A PLAY for a playlist the service does not hold waits for that playlist to be loaded. The
     * activity's setAutoPlay(false) drops such a wait.
     */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Called by the playlist manager's worker with a freshly loaded playlist. */
    static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeReloadedPlaylist(loaded);
                }
            });
        }
    }

    /** Called by the playlist manager's worker after an expansion. */
    static void playlistExpanded(Playlist playlist) {
        playlistLoaded(playlist);
    }

    /**
     * Takes a reloaded copy of the playlist it holds, keeping the current item, or the playlist a
     * waiting PLAY asked for. An empty copy (a playlist not expanded yet) is not taken.
     */
    private void takeReloadedPlaylist(Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(autoPlayPlaylistId)) {
            autoPlay = false;
            playlist = loaded;
            play(autoPlayIndex);
            return;
        }
        if (playlist == null || playlist == loaded || !playlist.isSamePlaylist(loaded)
                || loaded.size() == 0) {
            return;
        }
        int index = -1;
        if (currentItem != null) {
            for (int i = 0; i < loaded.size() && index == -1; ++i) {
                AudioItem item = loaded.getItem(i);
                if (currentItem.equals(item)
                        || currentItem.uri != null && currentItem.uri.equalsIgnoreCase(item.uri)) {
                    index = i;
                }
            }
        }
        loaded.setCurrentIndex(index);
        loaded.shuffleMode = playlist.shuffleMode;
        loaded.repeatMode = playlist.repeatMode;
        loaded.playerState = state;
        playlist = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals(getPlayAction())) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent when a download finished: the playlist is loaded first, then the track plays.
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null && playlist.previous()) {
                prepareCurrent();
            }
        } else if (action.equals(getNextAction())) {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    /** Resumes the paused track at this index, or plays the track there from its start. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == State.Paused && player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (index == -1) {
            // No track chosen: the first one in play order.
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.setCurrentIndex(index);
        }
        prepareCurrent();
    }

    /** Moves on by the playlist's rules; at the end of the last track, when nothing repeats, stops. */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist != null && playlist.next(reason)) {
            prepareCurrent();
        } else if (reason == Playlist.AdvanceReason.TRACK_ENDED) {
            stop();
        }
    }

    /** Opens the playlist's current item: a bundled asset under the playlist's folder, or a web URL. */
    private void prepareCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        sendBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnSeekCompleteListener(seekCompleteListener);
        player.setOnErrorListener(errorListener);
        try {
            streaming = item.isWebUrl();
            if (streaming) {
                player.setDataSource(item.uri);
            } else {
                String filename = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    filename = playlist.folder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The track can't be played: stop and say so. */
    private void fail() {
        String text = getNowPlayingText();
        stop();
        sendBroadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, text));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Broadcasts the state and keeps the service in the foreground while playing. */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        } else {
            stopForeground(false);
        }
        Intent intent = broadcastIntent("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /** A tap on it reopens the screen, which then does not start playback by itself. */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio530568.class);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.Audio530568_activity_title))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = broadcastIntent(action);
        intent.putExtra(PREFIX + extra, value);
        broadcastManager.sendBroadcast(intent);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
                resumePosition = 0;
            }
            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            advance(Playlist.AdvanceReason.TRACK_ENDED);
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent intent = broadcastIntent("broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
            broadcastManager.sendBroadcast(intent);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /** Seeks the playing or paused track; POSITION_CHANGED follows when the seek is done. */
    void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
        }
    }

    /** -1 while no track is prepared. */
    int getCurrentPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is prepared, or for a stream of unknown length. */
    int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    boolean hasCurrentTrack() {
        return state != State.Stopped;
    }

    /** The current track's title, its URI without one, or the no_track text. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }
}
