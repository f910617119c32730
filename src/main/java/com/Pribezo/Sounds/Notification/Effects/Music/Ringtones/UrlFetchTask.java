package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** Smallest compiling form until issue 5 fills it. */
class UrlFetchTask extends MetadataFetchTask<String> {
    private final TrackInfoAcquiredListener listener;

    UrlFetchTask(TrackInfoAcquiredListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
