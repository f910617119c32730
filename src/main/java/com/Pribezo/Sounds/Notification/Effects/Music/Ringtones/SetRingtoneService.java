package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Smallest compiling form until issue 6 fills it. */
public class SetRingtoneService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
