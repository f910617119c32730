/*
 * Checks setting a track as ringtone, notification or alarm sound from a row's context menu, and
 * sharing from the row and from the toolbar. setUp gives every test a phone with mounted storage,
 * the storage permission and writable settings. Individual tests take one of these away to reach
 * the dialog, toast or error paths. pick() drives the menu, SetRingtoneService does the work, and
 * awaitBroadcast() waits for its RINGTONE_SET or ERROR report. Results are then checked in the
 * host's media rows and in RingtoneManager's defaults.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    @Rule
    public final Host host = new Host();
    /**
     * The host's application, so the permissions, app ops and services set here apply to the
     * activity the host launches.
     */
    private final Application app = host.app;
    /**
     * Action strings of SetRingtoneService's reports, in arrival order; awaitBroadcast consumes
     * them from the front.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** A phone with storage mounted, the storage permission granted and settings writable. */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWrite(true);
        // Only the two report actions are recorded; CATEGORY_DEFAULT is listed so that intents
        // carrying it still match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachSoundItemMakesTheTracksCopyTheDefaultOfItsType() throws Exception {
        Audio530568 activity = host.launch(null);
        String[] files = activity.getResources().getStringArray(R.array.Audio530568_track_files);
        // The three arrays line up by group - 1: group 1 is the ringtone, 2 the notification sound
        // and 3 the alarm, each with its public folder and its media flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int group = 1; group <= 3; ++group) {
            // The row equals the group. For example, group 3 sets row 3 as the alarm, copying
            // files[3] into the public alarms folder and expecting IS_ALARM on its media row.
            int row = group;
            pick(activity, row, group);
            assertEquals(SetRingtoneService.RINGTONE_SET, awaitBroadcast());
            // The copy is expected under the type's public folder, with the asset's own file name.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), files[row]);
            // The default URI that RingtoneManager now returns must lead to a media row whose DATA
            // is the copy's path.
            ContentValues registered = host.media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
            assertEquals(copy.getPath(), registered.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(flags[group - 1], registered.getAsBoolean(flags[group - 1]));
            // The copy must match the bundled asset byte for byte.
            try (InputStream asset = app.getAssets().open(files[row])) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void withoutWriteSettingsOkOpensTheSettingsScreenAndTheSoundIsSetOnReturn() throws Exception {
        canWrite(false);
        Audio530568 activity = host.launch(null);
        // Row 0 with group 2 asks for the notification sound; without write access a dialog comes
        // up instead.
        pick(activity, 0, 2);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(Duration.ofMillis(50));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // Nothing is set while the user is away on the settings screen.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        canWrite(true);
        // Returning with RESULT_OK after access was granted resumes the request, which sets row
        // 0's chime.wav as the notification sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run(Duration.ofMillis(50));
        assertEquals(SetRingtoneService.RINGTONE_SET, awaitBroadcast());
        assertTrue(host.media.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))
                .getAsString(MediaStore.MediaColumns.DATA).endsWith("/chime.wav"));
    }

    @Test
    public void withoutStorageToastsAndSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio530568 activity = host.launch(null);
        pick(activity, 0, 3);
        // No broadcast is awaited here, since the service is not expected to report; 200 ms gives
        // any stray work time to show.
        host.run(Duration.ofMillis(200));
        // The toast names the sound type, here the alarm sound string.
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        assertTrue(host.media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * A missing asset, an unknown sound type, a missing track and a row the media provider refuses
     * each end in ERROR, with no default set.
     */
    @Test
    public void failedStepsBroadcastErrorAndSetNoDefault() throws Exception {
        host.launch(null);
        AudioItem chime = new AudioItem("chime.wav", "Chime", null, AudioItem.Type.ASSET);
        // The starts here must each report ERROR in turn: first a folder "nowhere" in which the
        // asset is not found, then type 0, which is none of RingtoneManager's type constants, then
        // no audio item at all.
        app.startService(serviceIntent(chime, "nowhere", RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.ERROR, awaitBroadcast());
        app.startService(serviceIntent(chime, null, 0));
        assertEquals(SetRingtoneService.ERROR, awaitBroadcast());
        app.startService(serviceIntent(null, null, RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.ERROR, awaitBroadcast());
        assertTrue(host.media.rows.isEmpty());

        // Registering this provider for the authority "media" makes every insert return null, so
        // the copy cannot be registered and no default is set.
        Robolectric.setupContentProvider(RefusingMediaProvider.class, "media");
        app.startService(serviceIntent(chime, null, RingtoneManager.TYPE_RINGTONE));
        assertEquals(SetRingtoneService.ERROR, awaitBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    static class RefusingMediaProvider extends MediaProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null result tells the caller that no row was created.
            return null;
        }
    }

    @Test
    public void shareSendsTheTracksLabelFromTheRowAndTheToolbar() throws Exception {
        Audio530568 activity = host.launch(null);
        // Row 1 with group 4 shares that row's track, Beep.
        pick(activity, 1, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Beep", send.getStringExtra(Intent.EXTRA_TEXT));

        // Nothing plays, so the toolbar's share names the list's current track, the first.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing there is no current track to scroll to, so a toast says so.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the row and taps the context menu's item of this group (group = action). */
    private void pick(Audio530568 activity, int row, int group) {
        // Index 0 of the array is never picked, because the groups passed in run from 1 to 4. For
        // example, group 3 taps the item labelled with audio_context_menu_alarm_sound.
        Host.pickInRowMenu(activity, row, activity.getString(new int[]{0, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share}[group]));
    }

    /** What the user chose on the system's write-settings screen (Settings.System.canWrite). */
    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED stands for a
        // refused grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent serviceIntent(AudioItem item, String folder, int type) {
        // An explicit intent goes straight to the service, skipping the screen, so each extra can
        // be given a bad value on its own.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        return intent;
    }

    /** Runs the host until SetRingtoneService reports, at most 10 s; gives and forgets the report. */
    private String awaitBroadcast() throws InterruptedException {
        host.runUntil(() -> !broadcasts.isEmpty());
        // Removing the report makes the next call wait for a new one instead of seeing this one
        // again.
        return broadcasts.remove(0);
    }
}
