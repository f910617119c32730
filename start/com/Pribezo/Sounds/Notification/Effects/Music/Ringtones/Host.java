package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, the host here, and no more: it starts the app's
 * launcher activity, hands bound clients their service, delivers started services' intents to one
 * instance per service class, and runs the main looper. As a test rule it ends the app after each
 * test, as the end of its process would: activities closed, services destroyed. For the start and
 * the tests it also reads the screen and does a user's pick in a row's menu.
 */
class Host extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** The launched activity's controller, to stop and restart it as the system does. */
    ActivityController<?> launched;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** The service of this class, created on first use, as the system keeps one per class. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Lets a client bind to the service of this class with an intent of this action. */
    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(app.getPackageName() + "." + action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** The device's media provider, registered by launch. */
    MediaProvider media;

    /** Registers the device's media provider for the "media" authority. */
    private void mediaProvider() {
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * The device's decoder: MediaPlayer learns each bundled wav's real length from its header (byte
     * rate at 28, the data chunk's size after the fmt chunk). An asset is known by its offset in
     * the apk, as "asset@" + offset.
     */
    private void decodeAssets() throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Map<DataSource, ShadowMediaPlayer.MediaInfo> infos = new HashMap<>();
        for (String name : app.getAssets().list("")) {
            if (!name.endsWith(".wav")) {
                continue;
            }
            byte[] header = new byte[44];
            try (InputStream in = app.getAssets().open(name)) {
                new DataInputStream(in).readFully(header);
            }
            java.nio.ByteBuffer wav = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int durationMs = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
                infos.put(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(infos::get);
    }

    /** Launches the activity that the manifest's launcher intent names, with these extras. */
    Audio530568 launch(Intent extras) throws ClassNotFoundException, IOException {
        mediaProvider();
        decodeAssets();
        bindable(AudioService.class, "audio.action.START");
        bindable(AudioService.class, "audio.action.PLAY");
        bindable(AudioCacheService.class, "AudioCache.action.START");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        launched = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activities.add(launched);
        run(Duration.ofMillis(100));
        return (Audio530568) launched.get();
    }

    @Override
    protected void after() {
        for (ActivityController<?> activity : activities) {
            activity.close();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for this long, delivering the intents of started services as they come. */
    void run(Duration duration) {
        for (long step = 0; step < duration.toMillis(); step += 50) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls;
                try {
                    cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                service(cls);
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, as work on other threads reports back; fails after 10 s. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            run(Duration.ofMillis(50));
        }
    }

    /** The user long-presses this row of the list and taps the item with this title in its context menu. */
    static void pickInRowMenu(Audio530568 activity, int row, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        if (!list.findViewHolderForAdapterPosition(row).itemView.performLongClick()) {
            throw new AssertionError("no menu on row " + row);
        }
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); ++i) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** What the screen shows: toolbar title, the list's rows and the now-playing line. */
    static String screen(Audio530568 activity) {
        StringBuilder text = new StringBuilder("title: " + activity.getSupportActionBar().getTitle() + "\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); ++i) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            text.append("row ").append(holder.getAdapterPosition()).append(": ")
                    .append(((TextView) holder.itemView.findViewById(R.id.track_list_title)).getText())
                    .append(" - ")
                    .append(((TextView) holder.itemView.findViewById(R.id.track_list_description)).getText())
                    .append(holder.itemView.isActivated() ? "  (current)" : "").append("\n");
        }
        text.append("now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append("\n");
        return text.toString();
    }
}
