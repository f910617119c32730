/*
 * Exercises the Track info entry of a row's menu from the tap to the dialog, together with the
 * helpers behind it. The UI tests launch through Host, pick the entry with pickInRowMenu, and run
 * the looper until the info dialog or a failure toast appears, because the fetches report back
 * from other threads. For live streams a local HttpServer serves the status page and counts its
 * hits, which proves a failed page is remembered rather than fetched again. The last two tests
 * call ShoutcastStats.parse, HtmlFetchTask.statusPageUrl and MetadataFetchTask.readMetadata
 * directly.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void trackInfoOfBundledTrackShowsItsTitleAndDescription() throws Exception {
        Audio530568 activity = host.launch(null);

        Host.pickInRowMenu(activity, 0, "Track info");
        // The result arrives from a fetch off the main thread, so the test polls for the dialog
        // instead of running the looper for a fixed time.
        AlertDialog dialog = awaitInfoDialog(host);

        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A soft high chime", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableTrackShowsCouldNotBeRetrievedToast() throws Exception {
        Audio530568 activity = host.launch(null);
        // An asset that cannot be opened: the fetch never starts.
        item(activity, 1).uri = "missing.wav";
        Host.pickInRowMenu(activity, 1, "Track info");
        // No fetch thread is involved, so a short fixed run is enough for the toast.
        host.run(Duration.ofMillis(100));
        assertEquals("Could not get the track info for Beep", ShadowToast.getTextOfLatestToast());

        // An asset the retriever cannot read: the fetch hands null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetKey(activity, "bell.wav")),
                new IllegalArgumentException("unreadable"));
        Host.pickInRowMenu(activity, 2, "Track info");
        host.runUntil(() -> "Could not get the track info for Bell".equals(ShadowToast.getTextOfLatestToast()));

        // A web file the retriever cannot read: the same.
        AudioItem web = item(activity, 3);
        web.type = AudioItem.Type.WEB;
        web.uri = "http://localhost/alarm.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(web.uri),
                new IllegalArgumentException("unreadable"));
        Host.pickInRowMenu(activity, 3, "Track info");
        host.runUntil(() -> "Could not get the track info for Alarm".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is still the row menu, a platform AlertDialog, so no support-library
        // info dialog opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void liveStreamShowsServerStatsAndAFailedPageIsNotFetchedAgain() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // As statusPageParsing shows, the fields are current listeners, status, peak, maximum,
        // unique and bitrate, followed by a title that keeps its own commas.
        AtomicReference<String> page = new AtomicReference<>(
                "<html><body>3,1,10,100,2,128,Song, With Commas</body></html>");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            String body = page.get();
            // Once the page is set to null, the handler answers 404 with a short body instead of
            // the stats.
            byte[] bytes = (body != null ? body : "gone").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
                Audio530568 activity = host.launch(null);
            AudioItem live = item(activity, 3);
            live.type = AudioItem.Type.LIVE_STREAM;
            live.uri = base + "/stream";
            Host.pickInRowMenu(activity, 3, "Track info");
            AlertDialog dialog = awaitInfoDialog(host);
            String br = System.getProperty("line.separator");
            // The title shows the track name, a blank line and then the server title, joined with
            // the platform line separator.
            assertEquals("Alarm" + br + br + "Song, With Commas", text(dialog, R.id.title_text));
            assertEquals("Online" + br + "3 current listeners (2 unique)" + br + "Peak listeners: 10" + br
                    + "Maximum listeners: 100" + br + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

            // A page that fails shows the track without stats. A second activity, because
            // Robolectric prepares a managed dialog only when it first creates it.
            page.set(null);
            activity = host.launch(null);
            live = item(activity, 3);
            live.type = AudioItem.Type.LIVE_STREAM;
            live.uri = base + "/stream";
            Host.pickInRowMenu(activity, 3, "Track info");
            dialog = awaitInfoDialog(host);
            assertEquals("Alarm", text(dialog, R.id.title_text));
            // When the page fails, the stats view is hidden and the title holds only the track
            // name.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // There are two hits, one for each launch's fetch.
            assertEquals(2, hits.get());
            // The positive button closes the dialog, and the short run lets the dismissal take
            // effect before the check.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run(Duration.ofMillis(100));
            assertFalse(dialog.isShowing());

            // Asked again, that stream's dialog opens at once, without a fetch.
            Host.pickInRowMenu(activity, 3, "Track info");
            // Idling without advancing time finishes only work already queued on the main thread,
            // so the dialog must show without waiting for a fetch.
            shadowOf(Looper.getMainLooper()).idle();
            // The same dialog object is shown again and the hit count stays at 2, so no request
            // was made for this stream.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            assertTrue(dialog.isShowing());
            assertEquals(2, hits.get());
        } finally {
            // Stopping with no delay frees the port, and the finally block runs even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void statusPageParsing() throws Exception {
        // The trailing newline after the page is tolerated, and everything after the sixth number
        // is the title, "A, B,C", commas included.
        ShoutcastStats stats = ShoutcastStats.parse("<html><body>3,0,10,100,2,64,A, B,C</body></html>\n");
        assertEquals(3, stats.currentListeners);
        assertEquals(0, stats.status);
        assertEquals(10, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("A, B,C", stats.getServerTitle());
        // An empty field after the sixth comma gives an empty title rather than a failure.
        assertEquals("", ShoutcastStats.parse("<body>1,1,1,1,1,1,</body>").getServerTitle());

        // Five numbers, a non-numeric field, or no page at all each return the shared empty
        // instance, as assertSame checks.
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body>3,1,10,100,2</body></html>"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("<html><body>x,1,10,100,2,128,T</body></html>"));
        assertSame(ShoutcastStats.empty(), ShoutcastStats.parse("ICY 200 OK"));
        assertEquals("", ShoutcastStats.empty().getServerTitle());

        // The scheme, host and port are kept, and the path, including ";stream.mp3", is replaced
        // by /7.html.
        assertEquals("http://radio.example:8000/7.html", HtmlFetchTask.statusPageUrl("http://radio.example:8000/live;stream.mp3"));
        assertEquals("https://radio.example/7.html", HtmlFetchTask.statusPageUrl("https://radio.example/"));
    }

    @Test
    public void metadataOverlaysTheTrackAndKeepsItsTitleWhenTheFileHasNone() {
        // The track's own fields are what readMetadata falls back on.
        AudioItem track = new AudioItem("a.mp3", "Track", "Desc", AudioItem.Type.WEB);
        // The shadow retriever keys metadata by the string passed to setDataSource, so "tagged"
        // and "untitled" return different tags.
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("untitled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource("tagged");
        // Tags from the file replace the title, artist and year, while the description comes from
        // the track.
        AudioItem tagged = MetadataFetchTask.readMetadata(track, retriever);
        assertEquals("Tagged", tagged.title);
        assertEquals("Artist", tagged.artist);
        assertEquals("1999", tagged.year);
        assertEquals("Desc", tagged.description);

        retriever.setDataSource("untitled");
        AudioItem untitled = MetadataFetchTask.readMetadata(track, retriever);
        assertEquals("Track", untitled.title);
        assertEquals("Album", untitled.album);
        assertEquals("a.mp3", untitled.uri);
        assertEquals(AudioItem.Type.WEB, untitled.type);
        assertEquals("Track", track.title);
    }

    /** The retriever's key of a bundled file: Robolectric keys a descriptor by its offset. */
    private static String assetKey(Audio530568 activity, String asset) throws Exception {
        // This installs the same descriptor naming that Host uses, so the returned key matches
        // what the retriever sees for this asset.
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        try (AssetFileDescriptor afd = activity.getAssets().openFd(asset)) {
            return "asset@" + afd.getStartOffset();
        }
    }

    /** The playlist's item shown in this row. */
    private static AudioItem item(Audio530568 activity, int row) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static AlertDialog awaitInfoDialog(Host host) throws InterruptedException {
        // The row menu is a platform AlertDialog, so only a support AlertDialog that is showing
        // counts as the info dialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
