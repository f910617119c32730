/*
 * Drives one audio playlist screen: it builds or loads the playlist, lists it through
 * TrackListAdapter, and controls playback by sending intents to AudioService and by calling the
 * bound instance. A fixed playlist is built from resource arrays in onCreate. An expandable one
 * comes from Audio530568_PlaylistManager, whose broadcasts replace the playlist field and pass it
 * to the service through syncServicePlaylist. onStart binds the audio and cache services and
 * registers three local receivers, onStop undoes them, and the service fields stay null until a
 * connection arrives. Modes live in shared preferences; context menu actions set sounds after
 * permission steps or show fetched track info.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the track list of one audio playlist and controls its playback through
 * {@link AudioService}.
 */
public class Audio530568 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    /**
     * Read by both onStart and onStop: when true, onStart binds AudioCacheService and onStop
     * unbinds it, so the flag must keep one value across a start and stop pair or the unbind would
     * have no matching bind.
     */
    private static boolean cacheEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; TRACK_INFO_DIALOG shows the fetched details, and TRACK_INFO_WAIT_DIALOG is
     * the progress dialog whose preparation starts the fetch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * These three codes serve three roles at once: they are stored in pendingRequestCode, passed
     * as the runtime permission request code, and switched on in applyRingtoneWithPermission and
     * onRequestPermissionsResult to pick the RingtoneManager type. Their value 2 equals
     * TRACK_INFO_DIALOG, which does not matter because dialog ids and request codes are never
     * compared with each other.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; because it differs from 1 to 3,
     * onActivityResult can tell that result apart from the sound request codes.
     */
    private static final int REQUEST_CONFIRM_WRITE_SETTINGS = 50;

    /** Maximum age of a saved playlist before it is reloaded: one day. */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Set once in onCreate and used to register and unregister the three receivers in onStart and
     * onStop; its broadcasts stay inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label returned to the base class for analytics.
        return "Audio";
    }

    /** This identifies the activity for item click analytics. */
    private static String getAnalyticsEventName() {
        // Lower-cases the fixed type and appends a suffix, giving "audio_event"; the result
        // depends on no instance state.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource that onCreate puts on the toolbar.
        return getString(R.string.Audio530568_activity_title);
    }

    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads, saves and expands into through the
     * LOAD, SAVE and EXPAND intents and createLoadIntent; CACHE_FILENAME is this screen's own
     * cache file, which the cache connection merges into the shared cache file.
     */
    private static final String PLAYLIST_FILENAME = "Audio530568_playlist.json";
    private static final String CACHE_FILENAME = "Audio530568_cache.dat";

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE keys; this store is separate from getPreferences,
     * which saveListState and restoreListScroll use for the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        // Use a unique name to avoid collisions with other activities.
        return getSharedPreferences(Audio530568.class.getPackage().getName()
                + ".AudioActivity", MODE_PRIVATE);
    }

    /** True if the service is currently using this activity's playlist. */
    private boolean isOurPlaylistInService() {
        // True only when a service is held, a playlist exists and the service's playlist passes
        // isSamePlaylist; prev and next, the seek bar, the play and pause buttons and
        // AudioServiceReceiver all consult it, so playback of another playlist is not shown or
        // moved by those controls.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Replaced as a whole by the resource build in onCreate, by the service's copy on connection,
     * and by the manager's copy on the LOADED and EXPANDED broadcasts; other code only changes its
     * modes, shuffle order and current index.
     */
    private Playlist playlist;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches and is passed to ActivityTitles.getTitle for the share fallback
     * text.
     */
    int activityIndex = -1;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one still on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Remember which sound type (one of the REQUEST_ constants) and which track index a permission
     * flow is for, across the settings screen and the permission prompt; -1 in either means no
     * flow is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; fetch callbacks use it to touch dialogs and views from
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name, so only names written by setShuffleMode belong
     * under that key. Returns null only when getPrefs gives null, the one case in which
     * currentShuffleMode falls back to the playlist or service.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * SEQUENTIAL and any other mode restore the plain shuffle drawable tinted with tintColor;
     * SHUFFLE keeps the drawable and switches to accentColor. SRC_IN paints the chosen color
     * through the icon's alpha, so the shape stays and only its color changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, then to the icon, then to the preferences. The
     * activity playlist is shuffled first so its fresh order is ready to be copied to the service
     * below, keeping the order on screen and the playback order the same.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Share the activity's shuffle order with the service when both lists match.
                boolean copied = false;
                // The copy is taken only when the activity has an order whose size fits the
                // service's items, or when the service has no items yet. Example: an order of 5
                // entries and a service list of 5 tracks is copied; against 7 tracks it is not,
                // and the service shuffles its own list instead.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList, so later changes to one playlist's order do not show up in
                    // the other's.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread; the stored name is what
                // savedShuffleMode returns from now on, also after a restart.
                editor.commit();
            }
        }
        // Menu callers pass null, so only taps on the on-screen indicators produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as savedShuffleMode with the REPEAT_MODE key and OFF as default; an unknown
     * stored name throws from valueOf.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * OFF and unknown modes use the plain repeat drawable in tintColor; ONE_TRACK switches to the
     * repeat-one drawable in accentColor; ALL_TRACKS keeps the plain drawable and ends in
     * accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its setRepeatMode method rather than by
     * writing its playlist's field; the activity playlist, icon and preferences follow, and the
     * stored name is what currentRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws both indicators from currentShuffleMode and currentRepeatMode, so they show the
     * saved preference rather than whatever mode a newly adopted playlist carried.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * The current repeat mode. Start with the mode saved in shared preferences, fall back to the
     * playlist mode if any, or use a default if needed.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // The fallbacks run only when savedRepeatMode returns null, which happens only without a
        // preferences object; otherwise the stored value, or OFF if none is stored, wins even when
        // the playlist or service holds another mode.
        Playlist.RepeatMode modeOut = savedRepeatMode();
        if (modeOut == null) {
            if (playlist != null) {
                modeOut = playlist.repeatMode;
            } else if (audioService != null) {
                modeOut = audioService.getRepeatMode();
            } else {
                modeOut = Playlist.RepeatMode.OFF;
            }
        }
        return modeOut;
    }

    /**
     * The current shuffle mode. Start with the mode saved in shared preferences, fall back to the
     * playlist mode if any, or use a default if needed.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: the saved preference, with SEQUENTIAL as its default,
        // normally decides, and the playlist, service and SEQUENTIAL fallbacks apply only without
        // preferences.
        Playlist.ShuffleMode modeOut = savedShuffleMode();
        if (modeOut == null) {
            if (playlist != null) {
                modeOut = playlist.shuffleMode;
            } else if (audioService != null) {
                modeOut = audioService.getShuffleMode();
            } else {
                modeOut = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return modeOut;
    }

    /**
     * Start values until applyThemeColors, called at the end of onCreate and again when the
     * toolbar swatch arrives, replaces them; accentColor tints the main controls and active modes,
     * tintColor the inactive mode indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /** The list of tracks. */
    protected RecyclerView recyclerView;

    /** The layout manager of {@code recyclerView}, used to load and save its scroll position. */
    protected LinearLayoutManager layoutManager;

    /**
     * bindRequested is set before bindService so a second onStart does not bind again while the
     * connection is still pending; serviceBound is set only once onServiceConnected runs. onStop
     * unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /** True if the context menu supports ringtones. */
    private boolean allowRingtone = true;

    /** True if the context menu supports notification sounds. */
    private boolean allowNotificationSound = true;

    /** True if the context menu supports alarm sounds. */
    private boolean allowAlarmSound = true;

    /** True if the context menu supports share options. */
    private boolean allowShare = true;

    /** True if the action bar supports a share icon. */
    private boolean showShareIcon = true;

    /**
     * Builds the screen in order: inflates the control bar from its stub, wires the buttons and
     * list, finds this screen's index, restores saved state, reads the launch extras, then gets
     * the playlist either by building it from resources or by asking the playlist manager; theme
     * colors come last so they reach the views inflated here.
     */
    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530568_activity_title);

        // The control bar is inflated here from the stub, so every control lookup below must come
        // after it; keeping the layout's own id lets onToolbarSwatchReady find it again by its
        // music_controls id.
        ViewStub stubInclude = findViewById(R.id.music_controls);
        if (stubInclude != null) {
            stubInclude.setLayoutResource(R.layout.music_controls);
            stubInclude.setInflatedId(View.NO_ID); // Keep the layout's ID.
            View view = stubInclude.inflate();
            if (view == null) {
                stubInclude.setVisibility(View.GONE);
            }
        }

        // On a fresh instance these fields are still null, so the lookup runs; a missing button is
        // simply left without a listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is expected in the layout, since many later methods call
        // recyclerView.getAdapter without a null check. The layout manager is kept in a field so
        // the scroll position can be saved and restored.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares the runtime class name with the package name plus each array entry. Example:
        // with package p and entries {"A", "Audio530568"}, the second candidate "p.Audio530568"
        // matches and activityIndex becomes 1; with no match it stays -1.
        if (activityIndex == -1) {
            Resources res = getResources();
            String[] activityClasses =
                    res.getStringArray(R.array.activity_000_classes);
            String thisClassName = this.getClass().getName();
            String fullClassName = getPackageName() + ".";
            int result = -1;
            for (int i = 0, size = activityClasses.length; i < size; ++i) {
                String className = fullClassName + activityClasses[i];
                if (thisClassName.equals(className)) {
                    result = i;
                    break;
                }
            }
            activityIndex = result;
        }

        // Set when the restored state had the info dialog showing or a fetch pending; it later
        // shortens the load's maximum age to 0 instead of one day.
        boolean needStartProgress = false;

        // extras here is the saved instance state, so these keys mirror onSaveInstanceState; on a
        // first launch it is null and every field keeps its default.
        if (extras != null) {
            showingTrackInfo = extras.getBoolean(SI_SHOWING_TRACK_INFO);
            needStartProgress = showingTrackInfo;
            lastBadHtml = extras.getString(SI_LAST_BAD_7_HTML);
            pendingItem = extras.getParcelable(SI_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needStartProgress = true;
            }
            trackInfoTitle = extras.getString(SI_TRACK_INFO_TITLE);
            trackInfoAlbum = extras.getString(SI_TRACK_INFO_ALBUM);
            trackInfoArtist = extras.getString(SI_TRACK_INFO_ARTIST);
            trackInfoYear = extras.getString(SI_TRACK_INFO_YEAR);
            trackInfoShoutcast = extras.getString(SI_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = extras.getString(SI_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = extras.getInt(SI_TRACK_INFO_SCROLL_Y, 0);
            statusText = extras.getString(SI_STATUS_TEXT);
            // Puts the last title text back on screen at once, before any service connection can
            // update it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // progressPending and refreshNeeded take effect when onCreateOptionsMenu runs, since
            // the menu does not exist yet at this point.
            progressPending = extras.getBoolean(SI_START_PROGRESS_WHEN_READY);
            refreshNeeded = extras.getBoolean(SI_NEED_REFRESH_ACTION);
            playlistExpandable = extras.getBoolean(SI_PLAYLIST_IS_EXPANDABLE);
        }

        // autoPlayTrack is read from the launch intent on every create, including re-creation, and
        // is consumed by refreshPlaylistAdapter or the service connection once both the playlist
        // and the service are ready.
        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play of the first track applies only to a fresh launch that did not come from the
        // notification. Example: opening the screen from a launcher gives true; a rotation
        // restores state, so extras is non-null and it gives false.
        autoPlayOnStart = extras == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // file and arrives later as a PLAYLIST_LOADED broadcast; a fixed playlist is built here at
        // once from four parallel resource arrays and shown immediately.
        if (!Audio530568_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal start asks for a saved file no older than 86400000 ms; a
                // restore with a dialog in progress passes 0 instead.
                long maxAge = needStartProgress || showingTrackInfo ?
                        0L : PLAYLIST_MAX_AGE_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is given to the playlist that expandPlaylist builds.
                expander.id = Audio530568.class.getSimpleName() + "/playlist_0";
                expander.source = Playlist.PlaylistExpander.TrackSource.RESOURCE_ARRAYS;
                Resources res = getResources();
                expander.setTracks(
                        res.getStringArray(R.array.Audio530568_track_files),
                        res.getStringArray(R.array.Audio530568_track_titles),
                        res.getStringArray(R.array.Audio530568_track_descriptions),
                        res.getStringArray(R.array.Audio530568_track_types)
                );
                // Modes come from the saved preferences, so a rebuilt playlist starts in the last
                // chosen shuffle and repeat modes.
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Also attempts any pending auto-play, which happens here only if the service is
                // already bound; otherwise the service connection does it.
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already loading this playlist.
            if (extras == null) {
                // Only on a first create are the flags derived here; after re-creation they were
                // already restored from the saved state.
                refreshNeeded
                        = playlistExpandable
                        = Playlist.isExpandable(this);
            }
            // If the load in progress is an expansion, the refresh progress is shown, or marked
            // pending until the menu exists.
            if (Audio530568_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad helper and banner
        final LinearLayout layout = findViewById(R.id.contentAdLayout);
        // Loads the content ad into its placeholder; onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, layout);

        // Remember the current rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation goes into lastRotation; without a display it stays -1.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Formats a track for sharing as the listening_to string around a label. With a title, artist,
     * album and year follow in parentheses in that order, skipping empty ones: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Web URL items also get a space and
     * the uri. Without a title the uri alone is the label, and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String metadataTitle = item.title;
            boolean haveMetadataTitle = metadataTitle != null && metadataTitle.length() > 0;
            if (haveMetadataTitle) {
                label = metadataTitle;
                String metadataArtist = item.artist;
                String metadataAlbum = item.album;
                String metadataYear = item.year;
                boolean haveArtist = metadataArtist != null && metadataArtist.length() > 0;
                boolean haveAlbum = metadataAlbum != null && metadataAlbum.length() > 0;
                boolean haveYear = metadataYear != null && metadataYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";
                    if (haveArtist) {
                        label += metadataArtist;
                        if (haveAlbum) {
                            label += ", " + metadataAlbum;
                        }
                        if (haveYear) {
                            label += ", " + metadataYear;
                        }
                    } else if (haveAlbum) {
                        label += metadataAlbum;
                        if (haveYear) {
                            label += ", " + metadataYear;
                        }
                    } else if (haveYear) {
                        label += metadataYear;
                    }
                    label += ")";
                }
                if (item.isWebUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String rawName = item.uri;
                if (rawName != null && rawName.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrackAt, which also makes this
     * playlist the service's playlist.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as its item id and its action as the group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected gets both
     * back. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                // Track info is offered only when the item exists; the header then shows its
                // title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio; setAsSound repeats this
            // check before acting.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the track
     * index; an item id of -1 and unknown groups go to the base class, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Storing the item before showDialog matters: onPrepareDialog for the wait dialog
            // reads pendingItem to choose and start the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(TRACK_INFO_WAIT_DIALOG);
                    }
                }
                break;

            // Cases 1 to 3 differ only in the request code. Where writing system settings is not
            // yet allowed, the user is sent to the settings screen first, and onActivityResult
            // continues with the storage permission step.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndApply(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsAndApply(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsAndApply(REQUEST_ALARM, itemId);
                    }
                }
                break;

            // Shares plain text built by buildTrackLabel; a missing item or playlist shows an
            // error toast instead of starting the share.
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String trackName = buildTrackLabel(item);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a PLAY intent for AudioService with the track index, playlist id, manager
            // prefix, optional title and a PendingIntent that reloads the saved playlist, wraps it
            // in a PendingIntent, and gives it to the cache service so playback can start once the
            // download ends. Live streams and items that are not downloadable are skipped.
            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator because
                        // the system reuses a PendingIntent when the intent's action, data,
                        // component and the request code all match, and differing extras alone do
                        // not make them distinct.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio530568_PlaylistManager.getExtraPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio530568_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same uri and autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Without a PendingIntent playback cannot be scheduled, so an error
                            // toast is shown instead.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without auto-play, using the same bound-or-start choice as case 11 but with
            // AUTOPLAY false.
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            // Only a QUEUED or DOWNLOADING entry is cancelled; the cancel intent goes to
            // FileDownloader with the uri, the current time and the cache file the service has
            // open. Nothing happens while the cache service is unbound.
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = item.uri;
                        if (service.currentCache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.currentCache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both groups simply play the track at the item id.
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, and stop in case 17, act only when the service plays this playlist and the
            // item is its current track; resumePosition is cleared and auto-play turned off before
            // the action is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinds to 0. If the track is the one playing from this playlist, the player seeks
            // and the stored cache position is reset; otherwise only the stored position is reset.
            // The list redraws only when one of those happened.
            case 18:
                // Rewind the track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE intent when unbound.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Keys in the activity's own preferences file from getPreferences, not in getPrefs;
     * saveListState writes all three and restoreListScroll reads the list index.
     */
    private static String lastPlayerState = "playerState";
    private static String lastTrackIndex = "currentTrack";
    private static String lastListIndex = "listIndex";

    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back with the
     * same names in onCreate.
     */
    private static final String SI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SI_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SI_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SI_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SI_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SI_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SI_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SI_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SI_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SI_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SI_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SI_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SI_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SI_STATUS_TEXT = "StatusText";

    /** Blinks the current time while playback is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips currentTimeView between visible and invisible; blinkVisible holds the
            // state for the next run, and stopBlinking forces the view back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service. It is posted on the seek bar so it
     * runs on the main thread, and it reposts itself every 1000 ms only while the service is
     * playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int progress = audioService.getCurrentPosition();
            // -1 means the service has no position; SeekBar clamps the value to its range, and the
            // time text shows 0:00.
            if (progress != -1) {
                seekBar.setProgress(progress);
                String text = TimeFormatter.formatMillis(progress);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                final long delayMillis = 1000L;
                seekBar.postDelayed(progressUpdater, delayMillis);
            }
        }
    };

    /**
     * The playlist is handed over through the manager's static setLastPlaylist, while the intent
     * names only the file to write; onStop calls this for expandable playlists, and the LOADED
     * handler calls it after applying the current modes.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.action.SAVE",
                null, this, Audio530568_PlaylistManager.class);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio530568_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * -1 means no requested track; an index from the launch intent is attempted once, then reset.
     */
    private int autoPlayTrack = -1;

    /** When true, the first track is played once the playlist and the service are ready. */
    private boolean autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Nothing extra is restored here; onCreate reads every saved key from its bundle.
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the state onCreate reads back; a saved pendingItem makes onCreate set
        // needStartProgress. The dialog's scroll offset is read live from its scroll view only
        // while the info dialog is showing; otherwise no offset is saved and onCreate reads 0.
        super.onSaveInstanceState(outState);

        // The track info task can't be saved, so save the item instead.
        if (pendingItem != null) {
            outState.putParcelable(SI_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SI_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SI_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SI_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SI_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SI_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SI_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SI_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SI_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SI_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SI_START_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(SI_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SI_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SI_STATUS_TEXT, statusText);
    }

    /**
     * Pins the share action with its icon when showShareIcon is set, or removes it. The refresh
     * item is kept only when refreshNeeded; holding a reference here lets showRefreshAction expand
     * it, and a progress request made before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow
     * currentShuffleMode and currentRepeatMode; any shuffle mode other than SEQUENTIAL checks the
     * on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the refresh so the list can return to it when
            // the expanded playlist is shown.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries are handled only with a playlist; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Builds share text: when the service has a current track, its now-playing text unless
            // it is the no_track placeholder, plus the uri for web items; otherwise the activity
            // playlist's current item through buildTrackLabel; and as a last resort the
            // listening_to text around this screen's title.
            case R.id.share: {
                String trackName = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0
                            && !track.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, track);
                    }

                    AudioItem currentSource = audioService.getCurrentItem();
                    if (currentSource != null && currentSource.isWebUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentSource.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackName = buildTrackLabel(currentItem);
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The mode is applied, but handled stays false so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the stop action whenever a service reference is held, whichever playlist it is
            // playing.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The or short-circuits, so the base class is consulted only for items not consumed above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps from the control bar. Play hands this playlist to the service and starts at its
     * current index; pause and stop send the service's actions; prev and next move the service
     * only when it plays this playlist; the indicators cycle the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        trackIndex);
                playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // If the service plays this playlist it moves the track; otherwise only the activity's
            // current index moves and the list redraws, without starting playback. Next follows
            // the same rule below.
            if (isOurPlaylistInService()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isOurPlaylistInService()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on; any other mode turns it off.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode.
            switch (currentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;

    /**
     * The running metadata fetch, if any; cancelled when the wait dialog is cancelled or the
     * activity is destroyed, and cleared when its result arrives.
     */
    private MetadataFetchTask metadataTask;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The item whose info is being fetched. It is saved in the instance state, read by
     * onPrepareDialog to start the fetch, and cleared when the info is shown or the fetch fails.
     */
    AudioItem pendingItem;

    /**
     * Found lazily by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Updates the play and pause buttons according to the isPlaying flag. If isPlaying is true,
     * and the current playlist is the playing playlist, shows the paused button, and hides
     * the play button. In all other cases, shows the play button and hides the pause button.
     * @param isPlaying true if the current track is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only if it plays this playlist, so playback of another screen's
        // list leaves the play button showing here.
        isPlaying = isPlaying && isOurPlaylistInService();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh menu entry, whose action view shows loading progress; null until
     * onCreateOptionsMenu keeps it, and whenever the menu removes the entry.
     */
    private MenuItem refreshMenuItem;

    /** When true, start the refresh progress indicator when it's safe to
     * do so (i.e., when the action is ready to use). */
    private boolean progressPending;

    /** True if the options menu shows the refresh action. */
    private boolean refreshNeeded;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained over a configuration change; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again each time because
     * onStop clears it. With no service or another playlist playing, everything resets to the
     * no_track state; otherwise the seek bar's range and position, the times and, where needed,
     * the title are set from the service.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isOurPlaylistInService()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            boolean playing = audioService.hasCurrentTrack();
            if (playing) {
                seekBar.setMax(audioService.getDuration());
                // An existing title is kept unless it is missing or the no_track placeholder, so
                // text set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                String text;
                // -1 from getCurrentPosition, and below from getDuration, is shown as 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                int total = audioService.getDuration();
                text = total != -1 ? TimeFormatter.formatMillis(total) : "0:00";
                setTotalTimeText(text);

                // Starts the one-second updater while playing; it stops by itself once playback
                // stops.
                if (audioService.isPlaying()) {
                    final long delayMillis = 1000L;
                    seekBar.postDelayed(progressUpdater, delayMillis);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only when this playlist is the one playing; the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isOurPlaylistInService()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // The buttons follow the service's playing state, further limited to this playlist by
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The last text given to setTrackTitleText, kept even if the view is missing; it is saved in
     * the instance state and compared against the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * Records the text first so it survives in statusText even when the title view cannot be
     * found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;

    /**
     * Caches the view on first use; a missing view is skipped without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Resets the position display to 0 without changing the seek bar's range.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The running flag keeps a second call from posting another blink while one is scheduled; the
     * first toggle happens after the blinker's interval.
     */
    private void startBlinking() {
        if (blinker != null) {
            Blinker current = blinker;
            if (!current.running) {
                current.handler.postDelayed(current.blinkRunnable, current.intervalMillis);
                current.running = true;
            }
        }
    }

    /**
     * Acts only once the time view has been found; it forces the view visible so a stop during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** True if the blinking current time is shown on the next blink. */
    private boolean blinkVisible = false;

    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * cleared in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Returns true unless the device reports that it has no phone radio.
     */
    private boolean hasTelephony() {
        // A null TelephonyManager also counts as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From Android 6.0 (API 23) the user must allow modifying system settings for this app;
     * earlier versions grant it at install, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays, passed by
     * id, and to save it afterwards. A shell playlist with the fixed id, current modes and owner
     * class is stored first as the manager's last playlist; the result comes back as a
     * PLAYLIST_EXPANDED broadcast, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio530568_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = Audio530568.class.getSimpleName()
                + "/playlist_0";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio530568_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530568_track_files);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530568_track_titles);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530568_track_descriptions);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530568_track_types);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file within the given age; the answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMilllisecs) {
        final Intent intent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.action.LOAD",
                null, this, Audio530568_PlaylistManager.class);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilllisecs);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position and, when both the playlist and the service exist, runs any pending
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist));
        } else {
            TrackListAdapter adapter =
                    (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a reloaded playlist also returns to the saved scroll position.
        restoreListScroll();
        // Start a requested track once both the playlist and the service are available.
        if (playlist != null && audioService != null) {
            // A requested index plays only if the service is stopped, or paused on a different
            // playlist, so a playing track, or one paused from this same playlist, is not
            // restarted. Example: paused on this playlist with autoPlayTrack 3 gives playOk false;
            // the request is dropped and autoPlayTrack goes back to -1.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceIsExpanded =
                        playlist.isSamePlaylist(servicePlaylist);
                boolean playOk = false;
                if (audioService.isStopped()) {
                    // Not playing. We can always play.
                    playOk = true;
                } else if (audioService.isPaused() && !serviceIsExpanded) {
                    // Paused with a different playlist.
                    playOk = true;
                }

                if (playOk) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayOnStart) {
                // The first-track auto-play uses the same test with index 0.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceIsExpanded =
                        playlist.isSamePlaylist(servicePlaylist);
                boolean playOk = false;
                if (audioService.isStopped()) {
                    // Not playing. We can always play.
                    playOk = true;
                } else if (audioService.isPaused() && !serviceIsExpanded) {
                    // Paused with a different playlist.
                    playOk = true;
                }

                if (playOk) {
                    playTrackAt(0);
                }
            } else {
                // With no pending request autoPlayOnStart is already false, so nothing is left to
                // clear.
                return;
            }
            // Whichever branch ran, the fresh-launch auto-play is consumed here, so it is
            // attempted at most once per create.
            autoPlayOnStart = false;
        }
    }

    /**
     * Binds the audio service once, guarded by the two flags, binds the cache service when
     * enabled, registers the three local receivers, and redraws the controls from whatever service
     * reference is held; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (cacheEnabled) {
            bindService(new Intent("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores all of them unless this playlist is
            // playing.
            IntentFilter intentFilter = new IntentFilter("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been built yet,
     * the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the progress view if the item exists and drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * When returning from the stopped state with an expandable playlist, the manager's saved
     * status decides: EXPANDED expands again, SAVED reloads the file if it is at most a day old,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio530568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views, so onStart can set
     * everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio530568_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheEnabled) {
            unbindService(cacheServiceConnection);
            podcastCacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared, like seekBar below, so the next lookup finds the view again after a restart.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Taken from the binder on connection; onStop unbinds but keeps the reference, and only
     * onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Also read by CacheSyncTask through its activity field.
     */
    AudioCacheService audioCacheService;

    /**
     * On connection it stores the service, redraws the controls, starts blinking when this
     * playlist is paused, then reconciles playlists: a non-empty service playlist that is the same
     * as ours replaces ours, so both sides use one object; an empty or missing service playlist
     * receives ours. A different non-empty service playlist is left alone. Pending auto-play and
     * the mode icons follow.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName componentName,
                        IBinder iBinder) {
                    ServiceBinder binder = (ServiceBinder) iBinder;
                    // The binder carries the service through serviceRef; a null result leaves
                    // audioService null, and each service step below is skipped.
                    audioService = (AudioService) binder.serviceRef.get();

                    serviceBound = true;

                    refreshPlaybackUi();

                    if (audioService != null && isOurPlaylistInService()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null && currentPlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(currentPlaylist)) {
                                // Use the service's copy of this playlist.
                                playlist = currentPlaylist;
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);

                                TrackListAdapter adapter =
                                        (TrackListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        } else {
                            // There is no service playlist, or it's empty. Set the service's
                            // playlist to the activity playlist, and reset the playback state
                            // to the beginning.
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                        }

                        // Auto-play here runs whatever the service's state, unlike
                        // refreshPlaylistAdapter, which checks it first.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        } else if (autoPlayOnStart) {
                            playTrackAt(0);
                            autoPlayOnStart = false;
                        }
                    }

                    updateModeIcons();
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName componentName) {
                    // Only the bound flag is cleared; audioService keeps its last value.
                    serviceBound = false;
                }
            };

    /**
     * Sets the activity's current index, then, if the adapter has an item at that index and a
     * service is held, gives the service this playlist and sends a PLAY intent for the index. When
     * not yet bound it binds with the same intent; otherwise it redraws the controls. Without an
     * item only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem item
                = adapter != null ?
                adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * On connection it switches the service to the shared cache file, merges this screen's own
     * cache file into it, and starts a CacheSyncTask to match entries with files and playback.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName componentName,
                        IBinder iBinder) {
                    ServiceBinder binder = (ServiceBinder) iBinder;
                    audioCacheService = (AudioCacheService) binder.serviceRef.get();
                    podcastCacheBound = true;

                    // Switch the service to the shared cache file.
                    AudioCacheService service = audioCacheService;
                    final String localCache = "audio_cache.dat";
                    if (localCache.length() > 0) {
                        // Three cases: an open cache with no file name is switched with the second
                        // argument true; a cache under another name is saved and closed before
                        // switching; no open cache is simply switched. Nothing happens when the
                        // shared file is already open.
                        if (service.currentCache != null) {
                            if (!localCache.equals(service.currentFileName)) {
                                if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                                    service.switchToCache(localCache, true);
                                } else {
                                    service.saveCache(service.currentFileName);
                                    service.closeCache(service.currentFileName);
                                    service.switchToCache(localCache, false);
                                }
                            }
                        } else {
                            service.switchToCache(localCache, false);
                        }
                    }

                    // Merge this activity's old cache file into the shared one.
                    final String filename = Audio530568.CACHE_FILENAME;
                    // The activity's own cache file is merged into the shared one and deleted.
                    // This is skipped when isNotFound reports it, or when it is the file the
                    // service already has open.
                    if (filename.length() > 0 && !AudioCacheService.isNotFound(service, filename)
                            && !filename.equals(service.currentFileName)) {
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                                filename);
                        intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                                true);
                        service.startService(intent);
                    }
                    // A new task per connection; onStop cancels it.
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio530568.this;
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(
                        ComponentName componentName) {
                    podcastCacheBound = false;
                    // cacheCallback is reset together with the bound flag.
                    cacheCallback = null;
                }
            };

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheCallback;

    /**
     * Resolves the name through the cache service's file path; false with no service or a null or
     * empty name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads it without a null check and reaches the
         * activity's fields from the background thread.
         */
        Audio530568 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks every playlist track in the background, stopping early if cancelled, and returns
         * whether any cache entry changed. With the audio service it also fixes playback statuses;
         * without it only the local-file flags are checked.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                String externalState = Environment.getExternalStorageState();
                // Both mounted and mounted read-only count as available here.
                boolean externalStorageAvailable =
                        "mounted".equals(externalState) ||
                                "mounted_ro".equals(externalState);
                boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    AudioItem currentSource;
                    // When another playlist is playing, the playing-track test compares against
                    // AudioItem.empty() and weAreSourceForPlayingItem stays false.
                    boolean weAreSourceForPlayingItem =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (weAreSourceForPlayingItem) {
                        currentSource = activity.audioService.getCurrentItem();
                    } else {
                        currentSource = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numItems && !isCancelled(); ++trackIndex) {
                        AudioItem currentItem = activity.playlist.getItem(trackIndex);
                        if (currentItem == null) {
                            continue;
                        }
                        String audioUri = currentItem.uri;
                        boolean playingCurrent;
                        // Tracks match the playing item by normalized uri, ignoring case; a null
                        // uri on either side means no match.
                        if (currentSource != null && currentItem.uri != null && currentSource.uri != null) {
                            String currentUri = AudioItem.normalizeUri(currentItem.uri);
                            String sourceUri = AudioItem.normalizeUri(currentSource.uri);
                            playingCurrent = currentUri.equalsIgnoreCase(sourceUri);
                        } else {
                            playingCurrent = false;
                        }
                        if (activity.audioCacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                            // A local entry whose file is gone, or whose storage is unavailable,
                            // loses its local flag; a DOWNLOADED entry whose file exists gains it,
                            // and one whose file is missing falls back to NONE. Example: storage
                            // unmounted and a DOWNLOADED entry gives NONE.
                            if (cacheItem.isLocal) {
                                if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status mode = cacheItem.status;
                            // Once online, a QUEUED entry is resubmitted for download if it is
                            // downloadable and not a live stream; that path does not mark the list
                            // as changed.
                            if (connected && mode == CacheItem.Status.QUEUED) {
                                if (currentItem.isDownloadable() &&
                                        !currentItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(currentItem.uri);
                                }

                            } else if ((mode == CacheItem.Status.PLAYING || mode == CacheItem.Status.STREAMING)
                                    && (!weAreSourceForPlayingItem || !playingCurrent)) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The track actually playing takes its status from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused; other service states
                        // leave it as it is.
                        if (weAreSourceForPlayingItem && playingCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; continue skips entries
                    // that need no change, so changed becomes true only when a flag or status was
                    // written.
                    int numItems = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numItems && !isCancelled(); ++trackIndex) {
                        final AudioItem currentItem = activity.playlist.getItem(trackIndex);
                        if (currentItem == null) {
                            continue;
                        }
                        String audioUri = currentItem.uri;
                        if (activity.audioCacheService.containsItem(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                            if (cacheItem.isLocal) {
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(audioUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True between the cache connection and its disconnection or onStop.
     */
    private boolean podcastCacheBound;

    /**
     * The dialog work is posted to the handler, so it runs on the main thread whatever thread the
     * callback uses. With no stats, the title is the item title and the stats text is empty; with
     * stats, the server title follows after two line breaks, and the stats text lists online
     * status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared, the description comes from the item and the scroll resets to 0.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastStats stats) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(TRACK_INFO_WAIT_DIALOG);

                    String newShoutcast;
                    if (stats == null || stats == ShoutcastStats.empty()) {
                        trackInfoTitle = item.title;
                        newShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        String shoutcastName = stats.getServerTitle();
                        if (shoutcastName.length() > 0) {
                            trackInfoTitle = item.title + br + br + stats.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online text; 0 shows offline.
                        int id = stats.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        newShoutcast = getString(id) + br;
                        newShoutcast += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        newShoutcast += br;
                        newShoutcast += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        newShoutcast += br;
                        newShoutcast += getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        newShoutcast = newShoutcast + br
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    }

                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showingTrackInfo must be true before showDialog, since onPrepareDialog fills
                    // the view only when it is set.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** The address of the last stream whose status page could not be read. */
    private volatile String lastBadHtml;

    /**
     * True when the uri is non-null and differs from the last stream whose stats came back empty;
     * null gives false. Example: after a failed stats fetch for uri u, asking for u again gives
     * false, so onPrepareDialog shows empty stats without fetching.
     */
    private boolean isNewBadHtml(String newHtml) {
        return newHtml != null ?
                !newHtml.equals(lastBadHtml) : false;
    }

    /**
     * Both buttons call confirmHandler, which tells them apart by its which argument; dismissing
     * with back calls cancelHandler.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener confirmHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.ok, confirmHandler)
                .setNegativeButton(android.R.string.cancel, confirmHandler)
                .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Rotation recorded in onCreate; -1 until a display is found.
     */
    private int lastRotation = -1;

    /**
     * The scroll position of the track info dialog. This is wiped out when the dialog is dismissed,
     * so this value stores it for restoring later.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog is first created.
     */
    private View trackInfoView;

    /**
     * Info dialog contents, filled by showTrackInfo, saved and restored with the instance state,
     * and shown by onPrepareDialog, which hides each section whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last toolbar swatch color, applied to the control bar background.
     */
    private int toolbarColor;

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the text color always goes
     * to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textRgb);
    }

    /**
     * Applies the specified color (or the toolbar theme's color if it's -1) to the playback
     * controls, and derives the tint color of the shuffle and repeat indicators from it.
     */
    private void applyThemeColors(final int rgb) {
        // accentColor comes from the argument, or from the toolbar theme's primary text color when
        // the argument is -1; if no toolbar theme is set, the previous accentColor stays.
        if (rgb == -1) {
            int toolbarTheme
                    = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.obtainTheme(this, toolbarTheme));
            }

        } else {
            accentColor = rgb;
        }

        // tintColor starts equal to accentColor and is replaced by the theme's secondary text
        // color derived from it when a toolbar theme exists.
        tintColor = accentColor;

        int themeId
                = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor
                    = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // Main controls and time texts take accentColor; the shuffle and repeat indicators take
        // tintColor. The casts expect these ids to be image and text views in the layout.
        View v;
        v = findViewById(R.id.play);
        ImageView icon;
        if (v != null) {
            icon = (ImageView) v;
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null) {
            icon = (ImageView) v;
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.track_title);
        if (v != null) {
            TextView text = (TextView) v;
            text.setTextColor(accentColor);
        }
        v = findViewById(R.id.time_current);
        if (v != null) {
            TextView text = (TextView) v;
            text.setTextColor(accentColor);
        }
        v = findViewById(R.id.prev);
        if (v != null) {
            icon = (ImageView) v;
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.next);
        if (v != null) {
            icon = (ImageView) v;
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            icon = (ImageView) v;
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            icon = (ImageView) v;
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.time_total);
        if (v != null) {
            TextView text = (TextView) v;
            text.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a sound request is
     * pending, it continues with the storage permission step; if not, the pending request is
     * dropped. The call always goes on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONFIRM_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the permission request code back to a sound type and, if the first result is granted,
     * sets the pending track. Pending state is cleared afterwards in every case, including denial
     * and codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound once
     * WRITE_EXTERNAL_STORAGE is granted, asking for it first if needed.
     */
    private void applyRingtoneWithPermission(int requestCode, int requestArg) {
        // The pending values are stored first so the rationale dialog and
        // onRequestPermissionsResult can find the track.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // first; OK requests the permission with the pending code, and cancel or back drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio530568.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });

            } else {
                // Direct request; the result returns to onRequestPermissionsResult with the same
                // code.
                ActivityCompat.requestPermissions(Audio530568.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Already granted: the sound is set at once and the pending state cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /** Asks the user to allow modifying system settings. */
    private void requestWriteSettingsAndApply(int requestCode, int requestArg) {
        // Stores the request, then offers to open the system screen for this package's
        // write-settings permission; the result returns to onActivityResult under
        // REQUEST_CONFIRM_WRITE_SETTINGS, and declining drops the request.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package part of the data uri is the package of this class.
                                intent.setData(Uri.parse("package:"
                                        + Audio530568.class.getPackage().getName()));
                                startActivityForResult(intent, REQUEST_CONFIRM_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    @Override
    protected void setContentView() {
        // Overrides the base class hook with the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set from Playlist.isExpandable or restored state; decides whether the playlist goes through
     * the manager's load, save and expand steps in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, player state and current index every time the screen leaves
        // the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the base class reports a delayed load.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {

        // If state was saved before, that bundle already holds pendingItem, so clearing it here
        // does not affect a restore; the fetch task is cancelled and the service reference
        // dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            // Inflates the info layout into trackInfoView, which onPrepareDialog fills; OK and
            // cancel both clear showingTrackInfo so a later state save no longer records the
            // dialog as open.
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog ad;
                ad = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();

                dialog = ad;
                break;
            }

            // Indeterminate progress while the fetch runs; cancelling it stops a running fetch,
            // clears pendingItem and removes the dialog, and does nothing when no task is running.
            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog ad = new ProgressDialog(this);
                dialog = ad;

                ad.setMessage(getString(R.string.getting_track_info));
                ad.setIndeterminate(true);
                ad.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;

                                    pendingItem = null;
                                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                                }
                            }
                        });

                break;
            }

            default:
                // Other dialog ids go to the base class.
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    /**
     * Scrolls to the first fully visible index saved by saveListState, or 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt(lastListIndex, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Stores the first fully visible item index and, with a playlist, its player state name and
     * current index in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION means no item is fully visible; 0 is stored instead.
        int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompleteItem == RecyclerView.NO_POSITION) {
            firstCompleteItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(lastListIndex, firstCompleteItem);

                if (playlist != null) {
                    String stateName = playlist.playerState.name();
                    editor.putString(lastPlayerState, stateName);

                    int playingIndex = playlist.getCurrentIndex();
                    editor.putInt(lastTrackIndex, playingIndex);
                }

                // commit writes synchronously, here on the main thread.
                editor.commit();
            }
        }
    }

    /**
     * For the info dialog, fills the title and five optional sections, each shown with its heading
     * and divider only when its text is non-empty. For the wait dialog, chooses and starts the
     * fetch for pendingItem; with no item the dialog is removed on a later turn of the handler.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        if (which == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView t;
                t = trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // A null or empty title shows the track_has_no_title text.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    t.setText(text);
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a post so the new text is laid out before
                        // the scroll view moves.
                        final ScrollView scrollView
                                = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

        } else if (which == TRACK_INFO_WAIT_DIALOG) {
            // Live streams get server stats unless their uri last failed; other items get tag
            // metadata, from the app's assets or from the uri.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        final ShoutcastStatsListener listener = new ShoutcastStatsListener() {
                            @Override
                            public void onStatsAcquired(final ShoutcastStats stats) {
                                if (stats == null || stats == ShoutcastStats.empty()) {
                                    // An empty result records the uri so a later request for it
                                    // skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }
                        };

                        // pendingItem stays set while the fetch runs, so a state save during the
                        // wait keeps the request.
                        pendingItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastStats.empty());
                    }

                } else {
                    final AudioItem item = pendingItem;
                    final TrackInfoAcquiredListener listener = new TrackInfoAcquiredListener() {
                        @Override
                        public void onTrackInfoAcquired(final AudioItem result) {
                            // A result replaces pendingItem and is shown; a null result clears the
                            // state and, on the handler, removes the wait dialog and shows an
                            // error toast with the title.
                            if (result != null) {
                                metadataTask = null;
                                pendingItem = result;
                                showTrackInfo(result, null);

                            } else {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                                            showToast(getString(R.string.error_metadata_could_not_be_retrieved,
                                                    item.title));
                                        }
                                    });
                                }
                            }
                        }
                    };

                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetFetchTask task = new AssetFetchTask(item, listener);
                        metadataTask = task;

                        AssetFileDescriptor afd;
                        try {
                            // The asset path is the uri, prefixed by the playlist folder when
                            // there is one. Example: folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3".
                            String filename = item.uri;
                            String subdir;
                            if (playlist != null) {
                                subdir = playlist.folder;
                            } else {
                                subdir = null;
                            }
                            if (subdir != null && !"".equals(subdir)) {
                                filename = subdir + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch never starts; the state is
                            // cleared and the same error toast as a failed fetch is shown.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_WAIT_DIALOG);
                                        showToast(getString(R.string.error_metadata_could_not_be_retrieved,
                                                item.title));
                                    }
                                });
                            }
                        }

                    } else {
                        UrlFetchTask task = new UrlFetchTask(item, listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else {
                // With nothing to fetch, the dialog is removed in a post rather than during its
                // own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks in order: storage mounted for writing, a playlist, a valid index, not a live stream,
     * and for ringtones a phone radio; each failure shows its own toast. Then SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and its RINGTONE_SET and
     * ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        final Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            AudioItem currentItem = null;
            if (currentPlaylist.isValidIndex(position)) {
                currentItem = currentPlaylist.getItem(position);
            }
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                        currentItem);
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.folder);
                intent.putExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the read-write mounted state counts; read-only mounted, which CacheSyncTask
        // accepts, is refused here.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Gets the descriptive sound type name for a ringtone type.
     */
    private String getSoundTypeName(int ringtoneTypeBit) {
        // Only the three types used here have names; any other value throws
        // IllegalArgumentException. Every call site passes one of the three RingtoneManager
        // constants.
        String text;
        switch (ringtoneTypeBit) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneTypeBit);
        }
        return text;
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected
     * in it when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // Hands the manager's playlist to the service. If the service has a playlist, the activity
        // playlist is compared with it field by field; when they differ and the service's playlist
        // is not the same as the target, the service is left untouched. When they differ but it is
        // the same, the service's current track is located in the target so the selection carries
        // over. The player state is copied, then the target is set with resumePosition 0.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepareComparison();
                Playlist current = playlist;
                boolean playlistsEqual = true;
                if (current != servicePlaylist) {
                    // current is null only when no activity playlist exists, which counts as
                    // different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equals(servicePlaylist.type, current.type)
                                || !ObjectUtils.equals(servicePlaylist.id, current.id)
                                || !ObjectUtils.equals(servicePlaylist.title, current.title)
                                || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equals(servicePlaylist.source, current.source)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.version, current.version)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            playlistsEqual = false;
                        }
                    } else {
                        playlistsEqual = false;
                    }
                }

                if (!playlistsEqual) {
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    int sourceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item is the service's current
                    // item; otherwise the target is searched by equals, then by uri ignoring case.
                    // Example: if the service's index is -1 but its current item's uri sits at
                    // index 4 in the target, the uri search gives 4 and the target's current index
                    // becomes 4.
                    if (sourceIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(sourceIndex),
                            audioService.getCurrentItem())) {
                        sourceIndex = -1;
                        AudioItem sourceItem = audioService.getCurrentItem();
                        if (sourceItem != null) {
                            if (targetPlaylist.items != null) {
                                for (int i = 0, size = targetPlaylist.items.size(); i < size; ++i) {
                                    if (sourceItem.equals(targetPlaylist.items.get(i))) {
                                        sourceIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (sourceIndex == -1) {
                                String sourceUri = sourceItem.uri;
                                if (targetPlaylist.items != null && sourceUri != null) {
                                    for (int i = 0, size = targetPlaylist.items.size(); i < size; ++i) {
                                        if (sourceUri.equalsIgnoreCase(targetPlaylist.items.get(i).uri)) {
                                            sourceIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 or out of range leaves the target's own current index in
                    // place.
                    final boolean validSourceIndex
                            = targetPlaylist.isValidIndex(sourceIndex);
                    if (validSourceIndex) {
                        targetPlaylist.setCurrentIndex(sourceIndex);
                    }
                }

                // Keep the service's playback state in the new playlist.
                targetPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(targetPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * last playlist, reapply the preferred modes, sync the service and redraw; LOADED also saves
     * it and redraws the controls, while EXPANDED hides the refresh progress. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the playlist is replaced, so it tells whether the service had no
                // playlist or this screen's previous one.
                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist lastManagerPlaylist = Audio530568_PlaylistManager.getLastPlaylist();
                if (lastManagerPlaylist != null) {
                    playlist = lastManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();

                    // In that case the service gets the playlist again, even if
                    // syncServicePlaylist returned early.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isOurPlaylistInService()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist lastManagerPlaylist = Audio530568_PlaylistManager.getLastPlaylist();
                if (lastManagerPlaylist != null) {
                    playlist = lastManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();

            } else if (!"com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.Audio530568.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while this playlist is the one
     * playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isOurPlaylistInService()) {
                return;
            }

            if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);

                // State names map to AudioService.State with valueOf, which throws if the extra is
                // missing or unknown. Preparing shows the pause button and resets the position,
                // Stopped resets and clears a real title, Playing redraws the controls and
                // restarts the updater, Paused shows the play button and blinks the time; the list
                // redraws for every state.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitleText(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared to empty, while the no_track placeholder is
                        // kept.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(
                    action)) {

                // Moves the seek bar and time to the position in the broadcast, 0 if it is absent.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                }
            } else if ("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. Non-empty text is
                // blanked while the service is stopped and a real title is showing. Example:
                // stopped with title "Song" shown and new text "Next" gives an empty title.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if (!"com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title; TRACK_CHANGED changes nothing
                // here.
                String errorMessage = intent.getStringExtra("com.Pribezo.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
