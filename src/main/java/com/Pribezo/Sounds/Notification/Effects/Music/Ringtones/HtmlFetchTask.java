package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** Smallest compiling form until issue 5 fills it. */
class HtmlFetchTask extends MetadataFetchTask<String> {
    private final ShoutcastStatsListener listener;

    HtmlFetchTask(ShoutcastStatsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
