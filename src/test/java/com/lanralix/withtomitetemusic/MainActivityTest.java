/*
 * Drives MainActivity under Robolectric against a local SoundCloudStub server, covering search,
 * playback, downloads, rating, the downloads dialog and the exit prompt. Each test starts with a
 * fresh stub and a fully set-up activity. AsyncTask work is parked on a paused executor, and `tap`
 * runs it together with the main looper, so every click ends with all posted work finished. Result
 * rows are read back through `row` and `search`, which depend on the card layout order: artwork,
 * then title, then buttons.
 */
package com.lanralix.withtomitetemusic;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.SoundCloudStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STREAM = "https://api.soundcloud.com/tracks/%s/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer stub;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Queues every AsyncTask on `background` until `tap` calls runAll, so the tests choose
        // when network work runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Started before the activity is built, so any request the activity makes on start reaches
        // the server.
        stub = SoundCloudStub.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Frees port 80 so the next test's `start` can bind it again.
        stub.stop(0);
    }

    @Test
    public void startShowsSearchAndMenuWithTheBarHidden() {
        assertNotNull(activity.getSupportActionBar());
        // No rows appear before any search, and all three views of the now-playing bar start
        // invisible.
        assertEquals(0, activity.resultsLayout.getChildCount());
        for (int id : new int[] {R.id.cImage, R.id.cMusic, R.id.cPlay}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.rate));
        assertNotNull(menu.findItem(R.id.downloadFolder));
    }

    @Test
    public void tappingTheFieldClearsIt() {
        TextView field = activity.findViewById(R.id.editText);
        field.setText("old words");
        tap(field);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void searchListsTheMatchesOfThreePagesAndReplacesThem() throws InterruptedException {
        // The stub answers at most 10 tracks per request, so 23 rows mean the activity requested
        // at least three pages and joined them in catalogue order.
        List<String> night = search("night");
        assertEquals(23, night.size());
        assertEquals("Night Drive", night.get(0));
        assertEquals("Night Moves", night.get(10));
        assertEquals("Night Drive Home", night.get(22));
        ImageView artwork = (ImageView) row(0).getChildAt(0);
        // The artwork arrives on a thread that `background` does not hold, so the test polls: it
        // sleeps 50 ms and then idles the looper, for at most 100 rounds (about 5 s of real time).
        for (int i = 0; i < 100 && artwork.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertNotNull(artwork.getDrawable());
        // The doubled space still yields only the titles that hold both words. The new rows
        // replace the 23 rows rather than adding to them.
        assertEquals(List.of("Night Drive", "Night Drive Home"), search("night  drive"));
        // An empty field leaves the previous two rows in place. At the stub, an empty `q` would
        // match the whole catalogue.
        assertEquals(List.of("Night Drive", "Night Drive Home"), search(""));
    }

    @Test
    public void searchWithNoMatchOrNoServerListsNothing() {
        assertEquals(List.of(), search("nothing-like-this"));
        // With the server down, the search completes with no rows and no crash.
        stub.stop(0);
        assertEquals(List.of(), search("night"));
    }

    @Test
    public void playShowsTheBarAndStopHidesIt() {
        search("night drive");
        for (String id : new String[] {"101", "123"}) {
            // ShadowMediaPlayer needs media info for every source it is given. Here each stream
            // gets 60000 ms of duration and no preparation delay; 101 and 123 are the ids behind
            // the two drive rows.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format(STREAM, id)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        View stop = activity.findViewById(R.id.cPlay);
        TextView nowPlaying = activity.findViewById(R.id.cMusic);
        // Pressing stop with nothing playing gives only a toast.
        tap(stop);
        assertEquals("No music is playing!", ShadowToast.getTextOfLatestToast());

        tap(row(0).findViewById(R.id.play));
        MediaPlayer first = activity.mediaPlayer;
        assertTrue(first.isPlaying());
        assertEquals("Night Drive", nowPlaying.getText().toString());
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cImage).getVisibility());
        assertEquals("Playing...", ShadowToast.getTextOfLatestToast());

        // Starting a second row halts the first player, and `activity.mediaPlayer` then refers to
        // a different, playing instance.
        tap(row(1).findViewById(R.id.play));
        assertFalse(first.isPlaying());
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("Night Drive Home", nowPlaying.getText().toString());

        tap(stop);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, stop.getVisibility());
        assertEquals(View.INVISIBLE, nowPlaying.getVisibility());

        // Setting this source now throws, so the activity toasts, leaves the player stopped and
        // keeps the bar hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource(String.format(STREAM, "101")), new IOException("unavailable"));
        tap(row(0).findViewById(R.id.play));
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals("Can't play this track!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesTheStream() {
        search("mix");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE));
        // Without the storage permission, the tap only requests it and enqueues nothing.
        tap(row(0).findViewById(R.id.download));
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        tap(row(0).findViewById(R.id.download));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // Track 120 is the first row for "mix".
        assertEquals(Uri.parse(String.format(STREAM, "120")), request.getUri());
        assertEquals("Night/Day Mix", request.getTitle());
        // The title keeps its slash, but the file name turns it into an underscore, so the slash
        // is not read as a folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Night_Day Mix.mp3");
        assertEquals(saved.getPath(), request.getDestination().getPath());
        assertEquals("Night/Day Mix Downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsItemShowsWhereTracksGo() {
        shadowOf(activity).clickMenuItem(R.id.downloadFolder);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog text is the `downloadIconButton` string resource.
        assertEquals(activity.getString(R.string.downloadIconButton), message.getText().toString());
    }

    @Test
    public void rateOpensTheStoreAppOrElseItsWebPage() {
        // Nothing resolves the web intent yet, so this records the market intent, pinned to the
        // Play Store package.
        rate();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.lanralix.withtomitetemusic"), market.getData());
        assertEquals("com.android.vending", market.getPackage());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanralix.withtomitetemusic"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. The market intent therefore fails, and the activity falls
        // back to the web page that the browser entry resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        rate();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backAsksBeforeExiting() {
        // The negative button dismisses the prompt and leaves the activity running; the positive
        // button finishes it.
        activity.onBackPressed();
        tap(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    private void rate() {
        // The rate item first opens a confirming dialog; its positive button starts the intent.
        shadowOf(activity).clickMenuItem(R.id.rate);
        tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the words and taps the search button, then returns the rows' titles. */
    private List<String> search(String words) {
        ((TextView) activity.findViewById(R.id.editText)).setText(words);
        // The results are read only after `tap` has run the search task and its result on the main
        // looper.
        tap(activity.findViewById(R.id.search));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.resultsLayout.getChildCount(); i++) {
            // Child 1 of the row is the title.
            titles.add(((TextView) row(i).getChildAt(1)).getText().toString());
        }
        return titles;
    }

    /** The content of row i's card: artwork, title, play and download. */
    private ViewGroup row(int i) {
        // Each result is a child of `resultsLayout` whose first child is the card, and the card's
        // first child holds the row's views.
        ViewGroup card = (ViewGroup) ((ViewGroup) activity.resultsLayout.getChildAt(i)).getChildAt(0);
        return (ViewGroup) card.getChildAt(0);
    }

    /** Clicks, then lets the background work and the main looper run. */
    private void tap(View view) {
        // The order matters: the background work must run first, so that the results it posts
        // reach the main looper before idle drains it.
        view.performClick();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
