package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** Smallest compiling form until issue 5 fills it. */
class AssetFetchTask extends MetadataFetchTask<android.content.res.AssetFileDescriptor> {
    private final TrackInfoAcquiredListener listener;

    AssetFetchTask(TrackInfoAcquiredListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
