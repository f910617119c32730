package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/** A fetch of a track's metadata. Smallest compiling form until issue 5 fills it. */
abstract class MetadataFetchTask<Params> extends AsyncTask<Params, Void, Void> {
}
