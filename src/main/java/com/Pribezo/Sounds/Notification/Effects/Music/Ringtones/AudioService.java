package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the tracks of a playlist. Smallest compiling form until issue 3 fills it. */
public class AudioService extends Service {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    int resumePosition;
    private Playlist playlist;

    static void playlistLoaded(Playlist playlist) {
    }

    static void playlistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";
    }

    String getNextAction() {
        return "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    }

    void seekTo(int position) {
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isStreaming() {
        return false;
    }

    boolean hasCurrentTrack() {
        return false;
    }

    String getNowPlayingText() {
        return "";
    }

    AudioItem getCurrentItem() {
        return null;
    }

    State getState() {
        return State.Stopped;
    }
}
