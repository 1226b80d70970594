/*
 * Plays chapter audio as a sticky, bindable Android service, streaming from a chapter's URL or
 * reading its local MP3 when playFromSD is set and the file exists. onStartCommand and the
 * binder's next and previous pick a chapter index and call playChapter, which resets the
 * MediaPlayer and prepares it asynchronously. onPrepared then starts playback, may seek to a saved
 * position, and launches a thread that reports progress, pauses during phone calls and moves on
 * near the end of the track. Clients control the player through the binder stub and get UI updates
 * through one registered callback. The player, wifiLock, currentChapter and the flags are shared
 * by the binder, the MediaPlayer listeners and that thread.
 */
package zennoto.quranindonesian.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import zennoto.quranindonesian.data.ChapterBean;
import zennoto.quranindonesian.data.ChaptersContainer;
import zennoto.quranindonesian.service.callback.IPlayerServiceCallback;

public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    // ==============================================//
    // CONSTANTS
    // ==============================================//
    private static final String TAG = "com.dsy.quran.service.PlayerService";

    // ==============================================//
    // FIELDS
    // ==============================================//

    private MediaPlayer player = null;
    /**
     * Set by registerCallback and cleared by unregisterCallback; calls on it are wrapped in null
     * checks or exception catches.
     */
    private IPlayerServiceCallback playerCallback;

    /**
     * -1 means no chapter has been played yet; onStartCommand then defaults to chapter 0.
     */
    private int currentChapter = -1;
    /**
     * Last value from onBufferingUpdate, returned by getBufferedPercent.
     */
    private int bufferedPercent;
    /**
     * Overwritten by each start intent and by setPlayFromSD; the local file is used only if it
     * also exists.
     */
    private boolean playFromSD = false;
    /**
     * One-shot flag: onPrepared clears it once it has seeked.
     */
    private boolean resumeFromLastPosition = false;
    WifiManager.WifiLock wifiLock;

    /**
     * When true, the progress thread starts the next chapter, or wraps to 0, once a track reaches
     * its end.
     */
    private boolean autoplayNext = true;

    // ==============================================//
    // SERVICES
    // ==============================================//
    @Override
    public IBinder onBind(Intent arg0) {

        // The same stub instance is returned to every binding client.
        return mBinder;
    }

    /**
     * Polled by the progress thread to detect ringing or off-hook calls.
     */
    TelephonyManager mTM;

    // ==============================================//
    // SERVICE METHODS
    // ==============================================//
    @Override
    public void onCreate() {
        // Hands the application context to ChaptersContainer before any chapter is looked up.
        ChaptersContainer.setContext(this.getApplicationContext());

        // playChapter's retry path calls onCreate again; this guard keeps an existing player, so a
        // repeat call only sets the context again.
        if (player == null) {
            Log.d("mp3", "No media player, creating a new one...");
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnBufferingUpdateListener(this);
            // The partial wake lock keeps the CPU running for playback while the screen is off.
            player.setWakeMode(this.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.dsy.player");
            // Not reference counted, so one release undoes any number of acquire calls.
            wifiLock.setReferenceCounted(false);
            bufferedPercent = 0;
            mTM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        }
    }

    @Override
    public void onDestroy() {
        try {
            player.stop();
            player.release();
            wifiLock.release();
        } catch (Exception e) {
            Log.e("mp3", "ERROR onDestroy():", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // With no extra the default is the current chapter, or 0 when none has played; e.g.
            // currentChapter -1 gives chapterId 0.
            int chapterId = intent.getIntExtra("chapterId", (currentChapter >= 0 ? currentChapter
                    : 0));

            this.playFromSD = intent.getBooleanExtra("playfromSD", false);
            this.resumeFromLastPosition = intent.getBooleanExtra("resumeFromLastPosition", false);

            // A negative extra is treated as if no chapter were given.
            if (chapterId < 0) {
                chapterId = (currentChapter >= 0 ? currentChapter : 0);
            }
            Log.d("mp3", "chapter called: " + chapterId + ", crt chapter: "
                    + currentChapter);

            // Requests for the chapter already selected are ignored, so a repeated start intent
            // does not restart it; e.g. currentChapter 3 and chapterId 3 does nothing.
            if (chapterId != currentChapter) {
                Log.e("mp3", "Play chapter called from onstart");
                playChapter(chapterId);
            }

        } catch (Exception e) {
            Log.e(PlayerService.TAG, "ERROR onStartCommand(): " + e);

        }

        // START_STICKY asks the system to recreate the service after it is killed; a null intent
        // then throws in getIntExtra and ends in the catch above.
        return START_STICKY;
    }

    private void playChapter(int chapter) {
        try {

            ChapterBean chapterToPlay = ChaptersContainer.getChapter(this.getApplicationContext(),
                    chapter);

            // Held while streaming; pause, stop and reset release it.
            wifiLock.acquire();

            // stop then reset returns the player to the idle state, where setDataSource is
            // allowed.
            player.stop();
            player.reset();

            try {

                Log.e(PlayerService.TAG,
                		"Play from SD: "+playFromSD);
                // The local file wins only when it exists and playFromSD is true; otherwise the
                // chapter's remote URL is used.
                if (chapterToPlay.localMP3FileExists() && playFromSD) {
                    player.setDataSource(chapterToPlay.getLocalMP3FilePath());
                } else {
                    // Set the data source to the remote URL
                    player.setDataSource(chapterToPlay.getUrl());
                }

                // Returns at once; playback begins when the player calls onPrepared.
                player.prepareAsync();
                // Runs after prepareAsync, so an exception here also sends control to the retry
                // block, which resets and prepares the player again.
                playerCallback.changeBufferingText(true);

            } catch (Exception e) {
                Log.e(PlayerService.TAG,
                        "ERROR playChapter(): There was an error, retrying play: "
                                + e);

                try {
                    // Re-runs initialization; with a player already present it only sets the
                    // ChaptersContainer context again.
                    this.onCreate();

                    player.reset();

                    if (chapterToPlay.localMP3FileExists() && playFromSD) {
                        player.setDataSource(chapterToPlay.getLocalMP3FilePath());
                    } else {
                    	// Set the data source to the remote URL
                        player.setDataSource(chapterToPlay.getUrl());
                    }

                    player.prepareAsync();
                    playerCallback.changeBufferingText(true);
                } catch (Exception e0) {
                    Log.e(PlayerService.TAG,
                    "ERROR playChapter(): "
                            + e0, e0);

                }
            }

        } catch (Exception e) {

        }
        // Updated even when preparation failed, so next and previous count from the requested
        // chapter.
        currentChapter = chapter;
        try {
            if (playerCallback != null) {
                this.playerCallback.changeChapter(currentChapter);
            }

        } catch (Exception e) {
        	Log.e(PlayerService.TAG, e.getMessage(), e);

        }
		Log.i(PlayerService.TAG, "step3 "
				+ chapter);
    }

    // ==============================================//
    // LISTENERS
    // ==============================================//
    @Override
    public void onPrepared(MediaPlayer mp) {

    	try {
    		if (this.playerCallback != null) {
    			this.playerCallback.changeBufferingText(false);
    		}
    	} catch(RemoteException e0) {
    		Log.e(PlayerService.TAG, e0.getMessage(), e0);
    	}
        // Shared by the real prepare callback and the binder's start method.
        player.start();

        // Getting the last chapter info
        SharedPreferences pref = this.getSharedPreferences("chapterId.pref",
                Context.MODE_PRIVATE);
        // Defaults of -1 mean no saved chapter or position.
        int lastChapterId = pref.getInt("chapterId", -1);
        int lastPosition = pref.getInt("chapterLastPosition", -1);
        Log.w("mp3", "lastChapterId = "+Integer.toString(lastChapterId));
        Log.w("mp3", "lastPosition = "+Integer.toString(lastPosition));
        Log.w("mp3", "currentChapter = "+Integer.toString(currentChapter));

        // Seeks only when the saved chapter equals the current one, the saved position is positive
        // and resume was requested; e.g. saved chapter 5 at 120000 ms with chapter 5 now prepared
        // seeks two minutes in.
        if (lastChapterId >= 0) {
            if (currentChapter == lastChapterId) {
                if (lastPosition > 0 && this.resumeFromLastPosition) {
                    player.seekTo(lastPosition);
                    // Cleared so later preparations of the same chapter start from the beginning.
                    this.resumeFromLastPosition = false;
                }
            }
        }

        if (playerCallback != null) {
            try {
                playerCallback.changePlayButton();
            } catch (Exception e) {
            	Log.e(PlayerService.TAG, e.getMessage(), e);
            }
        }

        // Reports progress while playing and pauses playback during phone calls
        Thread t = new Thread() {
            public void run() {
                try {
	                // Read before the loop, so each report sends the position taken on the
	                // previous pass, about 500 ms old.
	                int position = player.getCurrentPosition();
	                while (player.isPlaying()) {
                        if (mTM.getCallState() == TelephonyManager.CALL_STATE_RINGING
                                || mTM.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {


                            Log.d("mp3", "income call");
                            // The inner loop then polls every 500 ms until the phone is idle,
                            // waits one more second and resumes.
                            player.pause();

                            while (mTM.getCallState() == TelephonyManager.CALL_STATE_RINGING
                                    || mTM.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    Log.e("mpc.call", e.getLocalizedMessage());
                                }
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (Exception e1) {
                                Log.e("mpc.calle1", e1.getLocalizedMessage());
                            }
                            player.start();
                        }

	                	try {
	                		if (playerCallback != null) {
	                           // Errors from the callback are ignored so a failing client does not
	                           // stop the loop.
	                           playerCallback.updateProgressBar(position);

	                        }
	                	} catch (Exception e) {
	                    }
	                    position = player.getCurrentPosition();
	                    // Paces the loop at roughly two progress reports per second.
	                    try { Thread.sleep(500); } catch (Exception e) {}
	                }

        			Log.d(PlayerService.TAG,
        					"Autoplay set to " + autoplayNext);
        			Log.d(PlayerService.TAG,
        					"loop is " + player.isLooping());

        			// A position of 0 once playing stops is taken as no finished playback, and the
        			// thread exits without advancing or updating buttons.
        			if (player.getCurrentPosition() == 0) {
        				return;

        			}
        			// The check below treats a position of at least 98% of the duration as the end
        			// of the track; e.g. 294000 ms of a 300000 ms track counts, while pausing at
        			// 200000 ms leads to the play-button branch.
        			Log.i(PlayerService.TAG,
        					"Current position is "
        					+ player.getCurrentPosition()
        					+ " | Duration is " + player.getDuration()
        					+ " | Threshold is "
        					+ 0.99 * player.getDuration());

                    // The track has finished, so we allow the user to press play
                    if (player.getCurrentPosition() >= 0.98 * player.getDuration() && autoplayNext) {

                        // After the last chapter playback wraps around to chapter 0.
                        if (currentChapter + 1 < ChaptersContainer.getChapters(getApplicationContext()).size()){
                            Log.d("mp3", "Playing next chapter "+Integer.toString(currentChapter + 1));
                            playChapter(currentChapter + 1);

                        } else {
                            try {
                                Log.d("mp3", "Playing chapter 0");
                                playChapter(0);
                            } catch (Exception e) {

                            }
                        }


                    } else {
                        // Playback stopped before the end or autoplay is off, so the client is
                        // only told to show its play button.
                        if (playerCallback != null) {
                            try {
                                playerCallback.changePlayButton();
                            } catch (Exception e) {
                            	Log.e(PlayerService.TAG, e.getMessage(), e);
                            }
                        }
                    }


                } catch (IllegalStateException e) {
                } catch (Exception e) {
                	Log.e(PlayerService.TAG,
  						e.toString());

                }

            }
        };

        // Each onPrepared call starts its own thread, which ends once the player stops playing.
        t.start();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	Log.e("mp3.OnError",
    			"onError");
        // Puts the player back into the idle state so a later playChapter can set a new data
        // source.
        mp.reset();
        return false; // true if the method handled the error, false if it didn't.
        // Returning false, or not having an OnErrorListener at all, will
        // cause the OnCompletionListener to be called.
    }

    /**
     * Binder methods run on binder threads, concurrently with the progress thread.
     */
    private final IPlayerService.Stub mBinder = new IPlayerService.Stub() {
        public void start() throws RemoteException {

            // Reuses onPrepared: starts the player, may seek, and launches another progress
            // thread.
            onPrepared(player);

            try {
                playerCallback.changePlayButton();
            } catch (Exception e) {
                Log.e(PlayerService.TAG, e.getMessage(), e);

            }
        }

        public void pause() throws RemoteException {
            try {
                playerCallback.changePauseButton();
            } catch (Exception e) {
                Log.e(PlayerService.TAG, e.getMessage(), e);

            }

            // The Wi-Fi lock is dropped while paused; playChapter acquires it again.
            player.pause();
            wifiLock.release();
        }

        public void stop() throws RemoteException {
            try {
                playerCallback.changePauseButton();
            } catch (Exception e) {
                Log.e(PlayerService.TAG, e.getMessage(), e);

            }
            // After stop the player must be prepared again; playChapter does this with reset and
            // prepareAsync.
            player.stop();
            wifiLock.release();
        }

        public int getDuration() throws RemoteException {
            return player.getDuration();
        }

        public int getCurrentPosition() throws RemoteException {
            return player.getCurrentPosition();
        }

        public void seekTo(int msec) throws RemoteException {
            player.seekTo(msec);
        }

        public boolean isPlaying() throws RemoteException {
            return player.isPlaying();
        }

        public void registerCallback(IPlayerServiceCallback cb) throws RemoteException {
            // Replaces any earlier callback, so only the latest client gets updates.
            playerCallback = cb;
        }

        public void unregisterCallback() throws RemoteException {
            playerCallback = null;
        }

        public void next() throws RemoteException {
            // Unlike autoplay, manual next does nothing at the last chapter instead of wrapping.
            if (currentChapter + 1 < ChaptersContainer.getChapters(getApplicationContext()).size()) {
                Log.d("mp3", "Next called");
                playChapter(currentChapter + 1);
            }
        }

        public void previous() throws RemoteException {

            // Does nothing at chapter 0.
            if (currentChapter > 0) {
                Log.d("mp3", "Previous called");
            	playChapter(currentChapter -1);
            }
        }

        public void setLooping(boolean loop) throws RemoteException {
            // With looping on, the track restarts instead of ending, so the progress thread keeps
            // reporting rather than advancing.
            player.setLooping(loop);
        }

        public void setAutoplayNext(boolean autonext) throws RemoteException {
            autoplayNext = autonext;
        }

        public void setPlayFromSD(boolean playFromSD) throws RemoteException {
            PlayerService.this.playFromSD = playFromSD;
        }

        public void reset() throws RemoteException {
            // Discards the current player and builds a new one with the same listeners and wake
            // mode as onCreate; currentChapter is kept.
            player.release();
            wifiLock.release();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(PlayerService.this);
            player.setOnBufferingUpdateListener(PlayerService.this);
            player.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.dsy.player");
            wifiLock.setReferenceCounted(false);
            wifiLock.release();
        }

        public int getChapterID() throws RemoteException {
            // -1 until the first chapter is played.
            return PlayerService.this.currentChapter;
        }

        public int getBufferedPercent() throws RemoteException {
            return PlayerService.this.bufferedPercent;
        }

    };

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

        try {
            // The stored percent changes only if this callback call succeeds.
            this.playerCallback.updateBufferingState(percent);
            this.bufferedPercent = percent;

        } catch (Exception e) {}

    }

}
