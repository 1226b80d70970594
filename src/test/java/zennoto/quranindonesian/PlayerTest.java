/*
 * Plays chapters through the real PlayerService and MediaPlayerActivity, with Robolectric's
 * ShadowMediaPlayer playing the media and the main looper's clock as time. openPlayer creates a
 * service, routes the screen's bind to that service's binder and then delivers the start intent,
 * so the test reaches the same service as the screen through player. Time moves only when a test
 * calls play or idles the looper. waitFor adds real sleeps for work done off the main thread. Each
 * source reports durationMs and needs PREPARATION_MS to prepare, and every service created is
 * destroyed after each test.
 */
package zennoto.quranindonesian;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennoto.quranindonesian.NavigationTest.text;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import zennoto.quranindonesian.activity.ChapterListActivity;
import zennoto.quranindonesian.activity.MainActivity;
import zennoto.quranindonesian.activity.MediaPlayerActivity;
import zennoto.quranindonesian.data.ChapterBean;
import zennoto.quranindonesian.data.ChaptersContainer;
import zennoto.quranindonesian.service.IPlayerService;
import zennoto.quranindonesian.service.PlayerService;

/** The player screen and PlayerService, bound and started as the phone does. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Preparation delay for every source. After each change of track, a test moves the clock on by
     * this much before playback starts.
     */
    private static final int PREPARATION_MS = 300;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<PlayerService>> services = new ArrayList<>();
    /**
     * Duration in ms reported for every source. JUnit makes a new instance per test, so one test
     * may change this before opening a chapter while the others keep 240,000, four minutes.
     */
    private int durationMs = 240_000;
    private IPlayerService player;
    /**
     * The last source the player was given, written by the provider. It is volatile so that a
     * write made on another thread is seen by the test thread.
     */
    private volatile DataSource lastSource;

    @Before
    public void giveMediaPlayerItsMedia() {
        // Called for each data source set on a shadowed MediaPlayer. It records the source and
        // answers with the current duration and preparation time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            lastSource = source;
            return new ShadowMediaPlayer.MediaInfo(durationMs, PREPARATION_MS);
        });
    }

    @After
    public void destroyServices() {
        // Runs onDestroy on each service. The list is cleared so that a test which calls this
        // itself is not destroyed twice by the @After run, while services made afterwards still
        // are.
        for (ServiceController<PlayerService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    /** Opens the player on an intent the app started, binding and starting a new PlayerService. */
    private MediaPlayerActivity openPlayer(Intent intent) throws Exception {
        // create runs onCreate, so the service exists before its binder is taken.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        services.add(service);
        Intent bind = new Intent(IPlayerService.class.getName()).setPackage(app.getPackageName());
        IBinder binder = service.get().onBind(bind);
        // From here on, Robolectric answers the screen's bindService for this intent with this
        // binder, so the screen and the test share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, PlayerService.class), binder);
        // player is a client of that same binder. Through it the test reads state and sends
        // commands.
        player = IPlayerService.Stub.asInterface(binder);
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // Runs the posted connection callback, so the screen is bound before the start intent is
        // delivered.
        shadowOf(getMainLooper()).idle();
        shadowOf(app).getNextStartedService(); // Robolectric records the bind among the started services
        // The next recorded intent is the one that started the service. startCommand hands it to
        // onStartCommand with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return activity;
    }

    private MediaPlayerActivity openChapter(int position) throws Exception {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        shadowOf((ListView) list.findViewById(R.id.chapterListView)).performItemClick(position);
        MediaPlayerActivity activity = openPlayer(shadowOf(list).getNextStartedActivity());
        play(PREPARATION_MS);
        // isPlaying turns true only after the preparation time has run on the clock.
        waitFor(() -> player.isPlaying());
        return activity;
    }

    /** Lets the clock of the main looper, and so of the player, run on by ms. */
    private void play(long ms) {
        // For example, play(65_000) moves a playing track from 0 to 65,000 ms, which the screen
        // shows as 1:05.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the player plays the chapter and its screen has saved it as the last played one. */
    private void waitForScreenOnChapter(int chapterId) throws Exception {
        // The preference key defaults to -1, which no chapter ID has, so a missing preference
        // never passes.
        waitFor(() -> player.isPlaying() && player.getChapterID() == chapterId
                && app.getSharedPreferences("chapterId.pref", 0).getInt("chapterId", -1) == chapterId);
    }

    /**
     * Checks first, then sleeps 50 ms and idles the main looper, at most 100 times, so it gives up
     * after about five seconds. The sleeps let the app's other threads run, and the idles run what
     * they posted. The final check makes a timeout fail with an assertion.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void openedChapterPlaysWithItsTitleTimesSeekBarAndAdvert() throws Exception {
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, which getTimeString writes as 1:02:05 because
        // hours is above zero.
        durationMs = 3_725_000;
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        shadowOf((ListView) list.findViewById(R.id.chapterListView)).performItemClick(1);
        MediaPlayerActivity activity = openPlayer(shadowOf(list).getNextStartedActivity());
        // Before the preparation time has passed, the screen shows its buffering text; it turns
        // invisible once playback starts.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bufferingTextView).getVisibility());
        assertEquals("https://www.ads-host.example/Flash/adsense.html",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());

        play(PREPARATION_MS);
        waitFor(() -> player.isPlaying());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bufferingTextView).getVisibility());
        // 65,000 ms gives 65 seconds, so minutes is 1 with 5 seconds left, and the progress shows
        // 1:05.
        play(65_000);
        waitFor(() -> "1:05".equals(text(activity, R.id.progressTextView)));
        assertEquals("1:02:05", text(activity, R.id.durationTextView));
        assertEquals("Al-Baqarah", text(activity, R.id.titleTextView));
        assertEquals("Sapi Betina", text(activity, R.id.translationTextView));
        // While the chapter plays, the play button is labelled with the pause string.
        assertEquals(activity.getString(R.string.pause), activity.findViewById(R.id.playButton).getContentDescription());

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The position is checked only after an ACTION_UP touch reaches the bar, as when a finger
        // lets go. 1,800,000 ms is 30 minutes.
        seekBar.setProgress(1_800_000);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= 1_800_000);

        // Reopened while it plays, the screen shows the pause button; destroyed, it lets go of the service
        ActivityController<MediaPlayerActivity> reopened = Robolectric.buildActivity(MediaPlayerActivity.class).setup();
        // Gives the reopened screen real time to read the service state before its button is
        // checked.
        Thread.sleep(1_000);
        assertEquals(activity.getString(R.string.pause), reopened.get().findViewById(R.id.playButton).getContentDescription());
        reopened.destroy();
        // Destroying the reopened screen unbinds its one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        Thread.sleep(600);
        // The stored position read after the unbind must stay the same through five more seconds
        // of playback, so the destroyed screen no longer writes it.
        int savedPosition = app.getSharedPreferences("chapterId.pref", 0).getInt("chapterLastPosition", -1);
        play(5_000);
        Thread.sleep(1_000);
        assertEquals(savedPosition, app.getSharedPreferences("chapterId.pref", 0).getInt("chapterLastPosition", -1));
        player.stop();
        assertFalse(player.isPlaying());
    }

    @Test
    public void playButtonPausesAndPlaysAgainTwice() throws Exception {
        MediaPlayerActivity activity = openChapter(0);
        View playButton = activity.findViewById(R.id.playButton);
        // Two rounds show that a resumed track pauses and plays again just as a freshly started
        // one does.
        for (int i = 0; i < 2; i++) {
            playButton.performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(player.isPlaying());
            playButton.performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(player.isPlaying());
            assertEquals(activity.getString(R.string.pause), playButton.getContentDescription());
        }
    }

    @Test
    public void nextAndPreviousFromPlayAllDoNothingBeforeTheFirstChapter() throws Exception {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        // Play all sends no chapterId, and the player starts at chapter 0.
        list.findViewById(R.id.playAllButton).performClick();
        MediaPlayerActivity activity = openPlayer(shadowOf(list).getNextStartedActivity());
        play(PREPARATION_MS);
        waitFor(() -> player.isPlaying());
        assertEquals(0, player.getChapterID());

        // At chapter 0, the previous button leaves the ID at 0 at once, with no track change to
        // wait for.
        activity.findViewById(R.id.rewButton).performClick();
        assertEquals(0, player.getChapterID());
        activity.findViewById(R.id.ffdButton).performClick();
        play(PREPARATION_MS);
        waitForScreenOnChapter(1);
        assertEquals("Al-Baqarah", text(activity, R.id.titleTextView));
        // From chapter 1, the previous button goes back to chapter 0, which must prepare again
        // before it plays.
        activity.findViewById(R.id.rewButton).performClick();
        play(PREPARATION_MS);
        waitFor(() -> player.isPlaying() && "Al-Fatihah".equals(text(activity, R.id.titleTextView)));
        assertEquals(0, player.getChapterID());
    }

    @Test
    public void replayLoopsAndAutoplayGoesOnFromTheLastChapterToTheFirst() throws Exception {
        // 113 is the last position, so autoplay later wraps from it to chapter 0.
        MediaPlayerActivity activity = openChapter(113);
        CheckBox replay = activity.findViewById(R.id.replayCheckBox);
        CheckBox autoplay = activity.findViewById(R.id.autoplayCheckBox);
        assertTrue(autoplay.isChecked());
        // Checking replay unchecks autoplay, and the reverse is asserted below.
        replay.performClick();
        assertFalse(autoplay.isChecked());
        // Runs 5,000 ms past the end of the track. With replay on, the player is still on chapter
        // 113 and playing, so it has started the same chapter again.
        play(durationMs + 5_000);
        Thread.sleep(700);
        assertTrue(player.isPlaying());
        assertEquals(113, player.getChapterID());

        autoplay.performClick();
        assertFalse(replay.isChecked());
        // With autoplay on, the end of chapter 113 moves the player to 0, and the end of 0 moves
        // it to 1.
        play(durationMs);
        waitFor(() -> player.getChapterID() == 0);
        play(PREPARATION_MS);
        waitFor(() -> player.isPlaying());
        play(durationMs);
        waitFor(() -> player.getChapterID() == 1);
    }

    @Test
    public void lastPlayedFooterResumesWherePlaybackStopped() throws Exception {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        // A fresh test has no stored last chapter, so the footer is gone.
        assertEquals(View.GONE, list.findViewById(R.id.last_played_footer).getVisibility());
        MediaPlayerActivity first = openChapter(2);
        play(30_000);
        waitFor(() -> "0:30".equals(text(first, R.id.progressTextView)));
        destroyServices();

        list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.last_played_footer).getVisibility());
        // After the service is destroyed, the new list shows chapter 2's name with its stopped
        // position of 30,000 ms formatted as 0:30.
        assertEquals("Ali 'Imran 0:30", text(list, R.id.last_played_chapter));
        list.findViewById(R.id.button_resume_last_played).performClick();
        openPlayer(shadowOf(list).getNextStartedActivity());
        play(PREPARATION_MS);
        // The resumed chapter must be playing from at least 30,000 ms once it has prepared.
        waitFor(() -> player.isPlaying() && player.getCurrentPosition() >= 30_000);
        assertEquals(2, player.getChapterID());
    }

    @Test
    public void saveToSdCardStoresTheMp3AndPreviousPlaysTheSavedCopyWithoutAnAnswer() throws Exception {
        byte[] mp3 = "ID3 Al-Fatihah".getBytes();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the chapter's
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/001.mp3", exchange -> {
            // The first two requests get a chunked reply (length 0), and the handler throws before
            // closing the exchange, so the body never ends. Later requests get the full body with
            // its length.
            boolean dropped = requests.getAndIncrement() < 2; // the first download's connection drops
            exchange.sendResponseHeaders(200, dropped ? 0 : mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.getResponseBody().flush();
            if (dropped) {
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        server.start();
        ChapterBean chapter = ChaptersContainer.getChapter(app, 0);
        String link = chapter.getUrl();
        // Points this chapter object's URL at the local server. The original link is put back in
        // finally.
        chapter.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/001.mp3");
        // A phone's storage root never moves; Robolectric gives each test a new one, so keep the chapters' own.
        Path saved = Paths.get(chapter.getLocalMP3FilePath());
        Files.createDirectories(saved.getParent().getParent());
        ShadowEnvironment.setExternalStorageDirectory(saved.getParent().getParent());
        try {
            MediaPlayerActivity activity = openChapter(0);
            // The first save meets a dropped connection: playback pauses, the progress bar goes
            // away, no toast shows and no file is written.
            activity.findViewById(R.id.saveToSDCard).performClick();
            assertFalse(player.isPlaying());
            waitFor(() -> activity.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
            assertNull(ShadowToast.getTextOfLatestToast());
            assertFalse(Files.exists(saved));

            // The second save succeeds and writes exactly the served bytes.
            activity.findViewById(R.id.saveToSDCard).performClick();
            waitFor(() -> "MP3 saved to /mnt/sdcard/MP3QuranIndonesian".equals(ShadowToast.getTextOfLatestToast()));
            assertArrayEquals(mp3, Files.readAllBytes(saved));
            services.get(0).get().onBufferingUpdate(null, 100); // the streaming player reports its buffer
            shadowOf(getMainLooper()).idle();
            // Playing is checked only after the full buffer report above.
            assertTrue(player.isPlaying());

            activity.findViewById(R.id.ffdButton).performClick();
            play(PREPARATION_MS);
            waitForScreenOnChapter(1);
            // Going back to chapter 0, which now has a saved copy, does not switch at once. The ID
            // stays 1 until about ten seconds pass with no answer, and then the player plays the
            // file on the phone.
            activity.findViewById(R.id.rewButton).performClick();
            assertEquals(1, player.getChapterID());
            Thread.sleep(10_000);
            waitFor(() -> player.getChapterID() == 0);
            // The last source given to a MediaPlayer is the saved file's path, not the server URL.
            assertEquals(DataSource.toDataSource(saved.toString()), lastSource);
            assertEquals("Playing from your local phone drive", text(activity, R.id.playFromTextView));
        } finally {
            // Restores the URL, stops the server without delay and removes the file, so other
            // tests see chapter 0 as not saved.
            chapter.setUrl(link);
            server.stop(0);
            Files.deleteIfExists(saved);
        }
    }

    @Test
    public void resetReleasesThePlayingPlayer() throws Exception {
        List<MediaPlayer> created = new ArrayList<>();
        // Records every MediaPlayer created from here on. The first one is the player of chapter
        // 0.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(mediaPlayer));
        openChapter(0);
        player.reset();
        // END is the state a MediaPlayer enters on release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created.get(0)).getState());
        assertFalse(player.isPlaying());
    }

    @Test
    public void ringingCallPausesPlaybackUntilTheCallEnds() throws Exception {
        openChapter(0);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        // Setting the call state notifies the listeners registered with the telephony manager.
        // Ringing must pause playback and idle must resume it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> !player.isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> player.isPlaying());
    }

    @Test
    public void backOpensTheChapterListAndExitClosesEveryScreen() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.chapterListButton).performClick();
        Intent listIntent = shadowOf(home).getNextStartedActivity();
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class, listIntent).setup().get();
        shadowOf((ListView) list.findViewById(R.id.chapterListView)).performItemClick(0);
        Intent playerIntent = shadowOf(list).getNextStartedActivity();
        MediaPlayerActivity activity = openPlayer(playerIntent);
        play(PREPARATION_MS);
        waitFor(() -> player.isPlaying());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // While the chapter plays, its notification carries FLAG_ONGOING_EVENT.
        assertEquals(Notification.FLAG_ONGOING_EVENT,
                shadowOf(notifications).getNotification(MediaPlayerActivity.NOTIFICATION_ID).flags & Notification.FLAG_ONGOING_EVENT);

        activity.findViewById(R.id.backToChapterList).performClick();
        assertEquals(ChapterListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Item 1 is exit, which finishes the player with EXIT_RESULT_CODE. Playback stops and the
        // notification is removed.
        NavigationTest.contextMenu(activity, R.id.playButton, 1);
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());
        assertEquals(0, shadowOf(notifications).size());
        // Each screen's result is handed down by hand. The list, given the exit code, finishes and
        // stops PlayerService, then passes the code on to the home screen, which finishes with it
        // as well.
        shadowOf(list).receiveResult(playerIntent, shadowOf(activity).getResultCode(), null);
        assertTrue(list.isFinishing());
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(home).receiveResult(listIntent, shadowOf(list).getResultCode(), null);
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.EXIT_RESULT_CODE, shadowOf(home).getResultCode());
    }
}
