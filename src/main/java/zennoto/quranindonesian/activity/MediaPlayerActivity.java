/*
 * Plays Quran chapters through a remote player service and mirrors its state on screen. On create
 * it reads the chapter id and source flags from the launching intent, binds to the service with a
 * callback, and starts the service with those flags. The callback may be called off the UI thread,
 * so most of its view changes are posted to the Handler as Messages whose arg1 picks the action.
 * Views are cached in static ViewHolder fields by fillViewHolder, which must run before any
 * handler case or listener touches them. A download thread saves the current chapter's MP3 to
 * external storage; while it runs, buffering updates are suppressed, and the next buffering update
 * after it ends restarts playback.
 */
package zennoto.quranindonesian.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import zennoto.quranindonesian.R;
import zennoto.quranindonesian.data.ChapterBean;
import zennoto.quranindonesian.data.ChaptersContainer;
import zennoto.quranindonesian.service.IPlayerService;
import zennoto.quranindonesian.service.PlayerService;
import zennoto.quranindonesian.service.callback.IPlayerServiceCallback;
import zennoto.quranindonesian.utils.DialogUtils;

public class MediaPlayerActivity extends BaseActivity{
	/**
	 * Index of the shown chapter. It starts from the intent extra (-1 if absent) and is refreshed
	 * from the service in updateBufferingState and servicecontrol; saveToSDCard and the
	 * next/previous bounds check both read it.
	 */
	private int chapterId;
	/**
	 * Message codes carried in Message.arg1 and dispatched by the handler switch; arg2 carries the
	 * payload (chapter id, time or percent) where one is needed.
	 */
	private static final int PAUSE2PLAY =0;
	private static final int PLAY2PAUSE =1;
	private static final int CHAPTER_CHANGE =2;
	private static final int PERCENT_CHANGE =3;
	private static final int DISMISS_MP3 =4;
	private static final int TOAST_MP3 =5;
	private static final int UPDATE_TIME =6;
	private static final int DURATION =7;
	private static final int START_BUFFERING =8;
	private static final int STOP_BUFFERING =9;
	private static final String TAG = "zennoto.quranindonesian.activity.MediaPlayerActivity";
    public static final int NOTIFICATION_ID = 1010;
    /**
     * Last buffered percent forwarded to the handler. updateBufferingState posts only when a new
     * percent differs, so a sequence 40, 40, 41 posts twice.
     */
    private int bufferingstate=0;
    /**
     * Null until the first saveToSDCard call; onPercentChange's catch absorbs the
     * NullPointerException raised before any download has started.
     */
    private Mp3Downloader downloader;
    /**
     * True while a download runs, so buffering callbacks are ignored; the download thread resets
     * it when it ends.
     */
    private boolean stopupdatebuff=false;
    /**
     * Passed to the service at start and changed by the next/previous choices; setButtonStates
     * renders the controls from it.
     */
    private boolean playFromSD=false;
    private boolean resumeFromLastPosition=false;
    /**
     * Set when the service is already playing at bind time; servicecontrol then does one full
     * resync of the controls and clears it.
     */
    public boolean updateInfoFromPlayer = false;
	/**
	 * Static fields are shared by every instance of this activity, so a new instance's
	 * fillViewHolder replaces the views an older one cached.
	 */
	private static class ViewHolder{
		private static ImageButton playButton;
		private static ImageButton rewButton;
		private static ImageButton ffdButton;
		private static CheckBox replayCheckBox;
		private static TextView titleTextView;
		private static TextView translationTextView;
		private static SeekBar progressBar;
		private static CheckBox autoplayCheckBox;
		private static Button backToChapterList;
		private static TextView saveToSDCard;
		private static ProgressBar progressBarSaveToSD;
		private static TextView progressTextView;
		private static TextView durationTextView;
		private static TextView bufferingTextView;
		private static TextView playFromTextView;
	}
	
    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread; it is the single place where posted view changes are applied.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
			// Codes not listed here are ignored; arg2 is read only by the cases that carry a
			// payload.
			switch (msg.arg1) {
			case PAUSE2PLAY:
				ViewHolder.playButton.setImageDrawable
					(getResources().getDrawable(R.drawable.play_icon));
				ViewHolder.playButton.setContentDescription(getResources().getString(R.string.play));
				break;
			case PLAY2PAUSE:
				ViewHolder.playButton.setImageDrawable
					(getResources().getDrawable(R.drawable.pause_icon));
				ViewHolder.playButton.setContentDescription(getResources().getString(R.string.pause));
				break;
			case CHAPTER_CHANGE:
				ViewHolder.titleTextView.setText(ChaptersContainer
						.getChapter(getApplicationContext(), msg.arg2).getTitle());
				ViewHolder.translationTextView.setText(ChaptersContainer
						.getChapter(getApplicationContext(), msg.arg2).getMeaning());
				break;
			// The percent in arg2 is not displayed; this case only lets onPercentChange check
			// whether a download has just finished.
			case PERCENT_CHANGE:
			    onPercentChange();
				break;
			case DISMISS_MP3:
				ViewHolder.progressBarSaveToSD.setVisibility(View.GONE);				
				break;
			case TOAST_MP3:
				Toast.makeText(getApplicationContext(), "MP3 saved to /mnt/sdcard/MP3QuranIndonesian", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_TIME:
				ViewHolder.progressTextView.setText(DialogUtils.getTimeString(msg.arg2));
				break;
			case DURATION:
				ViewHolder.durationTextView.setText(DialogUtils.getTimeString(msg.arg2));
				break;
			case START_BUFFERING:
				ViewHolder.bufferingTextView.setVisibility(View.VISIBLE);
				break;
			case STOP_BUFFERING:
				ViewHolder.bufferingTextView.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};
	private IPlayerService playerService;
	/**
	 * Implementation of the service's callback interface; each method turns a service event into a
	 * Message for the handler.
	 */
	private IPlayerServiceCallback callback = new IPlayerServiceCallback.Stub() {
        
        @Override
        public void changeBufferingText(boolean bufferingStart) throws RemoteException {
            Message msg = handler.obtainMessage();
            msg.arg1 = bufferingStart?START_BUFFERING:STOP_BUFFERING;
            handler.sendMessage(msg);
        }

        @Override
        public void updateProgressBar(int timeElapsed) throws RemoteException {
                Log.d("mp3", "updateProgressBar..."+Integer.toString(timeElapsed));
                if(playerService!=null)
                    ViewHolder.progressBar.setMax(playerService.getDuration());
                ViewHolder.progressBar.setProgress(timeElapsed);
                // Persisted on every tick so a later launch can resume this chapter at this
                // position.
                saveLastPlayedChapterId(chapterId, timeElapsed);
                Message msg = handler.obtainMessage();
                msg.arg1 = UPDATE_TIME;
                msg.arg2 = timeElapsed;
                handler.sendMessage(msg);
                Message msg2 = handler.obtainMessage();
                msg2.arg1 = DURATION;
                msg2.arg2 = playerService.getDuration();
                handler.sendMessage(msg2);
                servicecontrol();

        }

        @Override
        public void changePlayButton() throws RemoteException {
                // Only switches to the pause icon while the service reports playing;
                // changePauseButton below switches back unconditionally.
                if (playerService.isPlaying()) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = PLAY2PAUSE;
                    handler.sendMessage(msg);
                }
        }

        @Override
        public void changePauseButton() throws RemoteException {
            Message msg = handler.obtainMessage();
            msg.arg1 = PAUSE2PLAY;
            handler.sendMessage(msg);
        }

        @Override
        public void changeChapter(int chapterId) throws RemoteException {
            Message msg = handler.obtainMessage();
            msg.arg1 = CHAPTER_CHANGE;
            msg.arg2 = chapterId;
            handler.sendMessage(msg);
        }

        @Override
        public void updateBufferingState(int percent) throws RemoteException {
            // Skipped while a download runs or when the percent is unchanged, which keeps the
            // handler from being flooded with identical updates.
            if(!stopupdatebuff && bufferingstate != percent){
                // Refreshes chapterId from the service so a later download or next/previous step
                // uses the chapter actually playing.
                chapterId = playerService.getChapterID();
                Message msg = handler.obtainMessage();
                msg.arg1 = PERCENT_CHANGE;
                msg.arg2 = percent;
                handler.sendMessage(msg);
                bufferingstate=percent;
                servicecontrol();
            }
        }
    };
    /**
     * Connects the bound service: on connect it registers the callback and checks whether playback
     * is already running; on disconnect it drops the proxy.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Converts the raw binder into the IPlayerService proxy used by every call in this
            // activity.
            playerService = IPlayerService.Stub.asInterface(service);
            try {
                if (playerService != null){
                    playerService.registerCallback(callback);
                    try{
                        boolean isplaying = playerService.isPlaying();
                        // Playback already running at bind time means the controls are stale, so
                        // the next servicecontrol call does a full resync.
                        if(isplaying)
                            updateInfoFromPlayer = true;
                    }catch (Exception e) {
                        Log.e("mpc.onservconn", e.getLocalizedMessage());
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared so the null checks guarding service calls skip them until a reconnect.
            playerService = null;
        }
    };
    
    
    /**
     * Shows an ongoing notification that reopens this activity when tapped, or removes it;
     * disabling uses cancelAll, which clears every notification this app has posted, not only
     * NOTIFICATION_ID.
     */
    private void triggerNotification(boolean enable){
        CharSequence from = "Holy Quran";
        CharSequence message = "Holy Quran MP3 library";
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.icon;
        CharSequence tickerText = "Holy Quran";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        // FLAG_ONGOING_EVENT keeps the notification listed as ongoing so the user cannot clear it
        // while the player is open.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        Intent notificationIntent = new Intent(this, MediaPlayerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, from, message, contentIntent);
        if(enable)
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        else
            mNotificationManager.cancelAll();
    }
	
    /**
     * Syncs controls with the service in two modes: after a bind to an already playing service it
     * copies icon, duration, buffered percent, position and chapter texts once; otherwise it posts
     * the current chapter and, if playing, the pause icon.
     */
    private void servicecontrol() {

        if(updateInfoFromPlayer){
            Log.w("mp3.sctrl", "updating info from player");
            // Cleared before the calls below, so a failure part way through is not retried on the
            // next tick.
            updateInfoFromPlayer=false;
            try{
                // update the play/pause button
                if(playerService.isPlaying()){
                    ViewHolder.playButton.setImageDrawable
                        (getResources().getDrawable(R.drawable.pause_icon));
                    ViewHolder.playButton.setContentDescription(getResources().getString(R.string.pause));
                }
                int dur = playerService.getDuration();
                // Reset from the service so the next updateBufferingState compares against the
                // real current percent.
                bufferingstate = playerService.getBufferedPercent();
                ViewHolder.progressBar.setMax(dur);
                ViewHolder.progressBar.setProgress(playerService.getCurrentPosition());
                chapterId = playerService.getChapterID();
                ViewHolder.titleTextView.setText(ChaptersContainer
                        .getChapter(getApplicationContext(), chapterId).getTitle());
                ViewHolder.translationTextView.setText(ChaptersContainer
                        .getChapter(getApplicationContext(), chapterId).getMeaning());
                Log.w("mp3.sctrl", "last chapter was:" + chapterId);
            }catch (Exception e) {
            }
        }else{
            // Normal path on each tick: the texts and icon go through the handler instead of being
            // set here.
            try{
                chapterId = playerService.getChapterID();
                Message msg = handler.obtainMessage();
                msg.arg1 = CHAPTER_CHANGE;
                msg.arg2 = chapterId;
                handler.sendMessage(msg);
                if(playerService.isPlaying()){
                    Message msg2 = handler.obtainMessage();
                    msg2.arg1 = PLAY2PAUSE;
                    handler.sendMessage(msg2);
                }
            }catch (Exception e) {
            }
        }
        
    }

	/**
	 * Opens the chapter list with MY_REQUEST; finishActivity(0) targets an activity this one
	 * started with request code 0, so this activity stays and receives the list's result in
	 * onActivityResult.
	 */
	private void returnToChapterList(){
		Intent intent = new Intent(this, ChapterListActivity.class);
		startActivityForResult(intent, MainActivity.MY_REQUEST);
		finishActivity(0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An exit result from the chapter list is passed back up with the same code before this
		// activity closes itself.
		if(requestCode ==MainActivity.MY_REQUEST && resultCode==MainActivity.EXIT_RESULT_CODE){
			setResult(MainActivity.EXIT_RESULT_CODE);
			exitActivity();
		}
	}
	/**
	 * Runs on the UI thread for each buffering update. Downloader state is 0 while running, 1 when
	 * just finished and 2 once handled, so playback is restarted and the bar hidden exactly once
	 * per download.
	 */
	public void onPercentChange(){
	    try{
            if(downloader.finished==1){
                try {
                    playerService.start();
                } catch (RemoteException e) {
                    Log.e("mpc.percchg", e.getLocalizedMessage());
                }
                ViewHolder.progressBarSaveToSD.setVisibility(View.GONE);
                downloader.finished=2;
                
            }
	    }catch (Exception e) {
        }
	}
	/**
	 * Pauses playback, suppresses buffering updates, shows the download bar and starts a
	 * downloader thread for the current chapter's URL behind a modal progress dialog.
	 */
	private void saveToSDCard() {
		if (playerService != null) {
			try {
				if (playerService.isPlaying())
					playerService.pause();				
			} catch (RemoteException e) {
                Log.e("mpc.savetosd", e.getLocalizedMessage());
			}
		}
		// Set before the thread starts so no buffering update can restart playback during the
		// download.
		stopupdatebuff=true;
		ViewHolder.progressBarSaveToSD.setVisibility(View.VISIBLE);	
		ViewHolder.progressBarSaveToSD.setProgress(0);
		String targetUrl = ChaptersContainer.getChapter(getApplicationContext(), chapterId).getUrl();
		downloader = new Mp3Downloader();
		downloader.chapterId=chapterId;
		downloader.targetUrl=targetUrl;
		downloader.mpa=this;
		// The dialog is indeterminate and not cancelable, so the user waits until the thread
		// dismisses it.
		downloader.pd=ProgressDialog.show(this, "Holy Quran MP3 library", "Downloading MP3 ...", true,false);
		downloader.start();
	}
    // Downloads the chapter MP3 to external storage, then resumes playback via the handler.
    public class Mp3Downloader extends Thread{
        /**
         * Set by saveToSDCard before start(); the thread reads them only inside run.
         */
        public MediaPlayerActivity mpa;
        public ProgressDialog pd;
        public int chapterId;
        public String targetUrl;
        
        int length=0;
        /**
         * Read buffer size in bytes; each loop iteration copies at most this many bytes.
         */
        int aReasonableSize = 10240;
        URL   url = null;
        InputStream input = null;
        int file_size=0;
        /**
         * Download state read by onPercentChange: 0 running, 1 finished (whether or not the file
         * was saved), 2 already handled.
         */
        public int finished= 0;
        @Override
        public void run(){
            finished=0;
            boolean saved=false;
            try {
				
                url =	new URL(targetUrl);
                // file_size is still 0 here; the real maximum is set after the connection reports
                // a length.
                ViewHolder.progressBarSaveToSD.setMax(file_size);
                URLConnection  ucon = url.openConnection();
                    ucon.connect();
                    // getContentLength returns -1 when the server sends no length.
                    file_size=ucon.getContentLength();
                ViewHolder.progressBarSaveToSD.setMax(file_size);
                // openStream opens a second connection, separate from ucon, so the data and the
                // reported length come from two requests.
                input = url.openStream();
                File storagePath = Environment.getExternalStorageDirectory();
                File direct = new File( storagePath +
                        "/MP3QuranIndonesian");

                // mkdir creates only this one directory level and its result is not checked.
                if(!direct.exists()) {
                    direct.mkdir();
                }   
                // The file is named after the chapter title, so downloading the same chapter again
                // overwrites the earlier file.
                File mp3File = new File(storagePath + "/MP3QuranIndonesian/" + ChaptersContainer.getChapter(getApplicationContext(), chapterId).getTitle()+".mp3");
                OutputStream output = new FileOutputStream (mp3File);
                try {
                    byte data[] = new byte[aReasonableSize];
                    int count;
                    // read returns -1 at end of stream; a count of 0 just writes nothing and loops
                    // again.
                    while ((count = input.read(data, 0, data.length)) >= 0) {
                        output.write(data,0,count);
                        // The bar advances by bytes written, so it reaches its maximum when the
                        // whole content length has been copied.
                        ViewHolder.progressBarSaveToSD.setProgress(ViewHolder.progressBarSaveToSD.getProgress()+count);
                    }
                } catch (IOException e) {
                    mp3File.delete();
                    throw e;
                } finally {
                    output.close();
                }
                saved=true;
            } catch (Exception e) {
                Log.e("mpc.bw", e.getLocalizedMessage());
            }finally{
                try {
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    Log.e("mpc.bw", e.getLocalizedMessage());
                }
            }
            // Reached after both success and failure, so the dialog is always dismissed and
            // buffering updates are re-enabled.
            pd.dismiss();
            stopupdatebuff=false;
            // The next buffering update that passes the guard in updateBufferingState now makes
            // onPercentChange restart playback.
            finished=1;
            
            Message dismissMsg = handler.obtainMessage();
            dismissMsg.arg1 = DISMISS_MP3;
            dismissMsg.arg2 = 0;
            handler.sendMessage(dismissMsg);
            Message toastMsg = handler.obtainMessage();
            toastMsg.arg1 = TOAST_MP3;
            // The DISMISS message is always sent, but the success toast only when the file was
            // fully written.
            if (saved)
                handler.sendMessage(toastMsg);
        }
    }
	/**
	 * Caches the views, hides the download bar, binds to the service by its interface name
	 * restricted to this package, then starts it with the chapter id and source flags as extras.
	 */
	public void onCreateHelper(int chapterId){
	    try {
	        Log.d("mp3", "onCreatehelper: "+chapterId);
            fillViewHolder();
            ViewHolder.progressBarSaveToSD.setVisibility(View.GONE);
            Intent intentPlayer = new Intent(this, PlayerService.class);
            intentPlayer.putExtra("chapterId", chapterId);
            intentPlayer.putExtra("playfromSD", playFromSD);
            intentPlayer.putExtra("resumeFromLastPosition",resumeFromLastPosition);
            // BIND_AUTO_CREATE creates the service if it is not already running; the callback is
            // registered only once onServiceConnected fires.
            bindService(new Intent(IPlayerService.class.getName()).setPackage(getPackageName()), playerServiceConnection, Context.BIND_AUTO_CREATE);
            startService(intentPlayer);
        } catch (Exception e) {
            Log.e(TAG, "ERROR onCreateHelper():", e);
        }	    
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chapterId=getIntent().getIntExtra("chapterId", -1);
		playFromSD=getIntent().getBooleanExtra("playfromSD", false);
		resumeFromLastPosition=getIntent().getBooleanExtra("resumeFromLastPosition", false);
		setContentView(R.layout.player);
		// The notification is posted on every create and removed only by exitActivity.
		triggerNotification(true);		
		onCreateHelper(chapterId);
		// Must follow onCreateHelper, because setButtonStates uses the views that fillViewHolder
		// caches.
		setButtonStates();
        WebView w = (WebView)findViewById(R.id.webview);
        WebSettings webSettings = w.getSettings();
        webSettings.setJavaScriptEnabled(true);
        w.loadUrl("https://www.ads-host.example/Flash/adsense.html");
		registerForContextMenu(findViewById(R.id.playButton));
		// Shared by the forward and rewind buttons; the view id picks the direction, and one Timer
		// serves all auto-answer tasks of this listener.
		View.OnClickListener playListener = new View.OnClickListener(){
			public Timer t = new Timer();
			public TimerTask timerTask;
			
			// Called once the source is chosen: cancels any pending auto-answer, tells the service
			// the source before next/previous so it loads from the right place, then refreshes the
			// controls.
			public void playChapter(View v,boolean fromSD){
				try {
				    // timerTask is set before the dialog that can call this method, and cancel is
				    // a no-op when the task has already run.
				    timerTask.cancel();
				    
					if (playerService != null) {
						playFromSD=fromSD;
						playerService.setPlayFromSD(playFromSD);
						if (v.getId() == ViewHolder.ffdButton.getId())
							playerService.next();
						else
							playerService.previous();						
						setButtonStates();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onClick(final View view) {	
				// Ignores a step past either end: with 10 chapters and chapterId 9, forward gives
				// 10 >= 10 and returns; with chapterId 0, rewind returns.
				if (view.getId()==ViewHolder.ffdButton.getId() ? chapterId+1 >= ChaptersContainer.getChapters(getApplicationContext()).size() : chapterId <= 0)
					return;
				// Both primary and secondary progress are cleared so the bar starts empty for the
				// new chapter.
				ViewHolder.progressBar.setProgress(0);
				ViewHolder.progressBar.setSecondaryProgress(0);
				ChapterBean chapter ;
				if(view.getId()==ViewHolder.ffdButton.getId())
					chapter = ChaptersContainer.getChapter(getApplicationContext(), chapterId+1);
				else
					chapter = ChaptersContainer.getChapter(getApplicationContext(), chapterId-1);
				if(playerService!=null){
					// With a local copy of the target chapter the user picks the source; otherwise
					// the service streams it.
					if (chapter.localMP3FileExists()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MediaPlayerActivity.this);
						builder.setTitle("MP3 already downloaded")
								.setMessage("Would you like to play this MP3 from your phone instead of the internet ? Message closes in 10 seconds automatically")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												playChapter(view,true);
											}

										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												playChapter(view,false);
											}

										});
						final AlertDialog dlg = builder.create();
						dlg.show();
						
						// without an answer, play the local file after 10 seconds
						timerTask = new TimerTask() {
							@Override
							public void run() {									
							        // Timer tasks run on the Timer's own thread, so the dismissal
							        // and service calls are moved to the UI thread.
							        runOnUiThread(new Runnable() {
							            @Override
							            public void run() {
											dlg.dismiss();
											playChapter(view,true);
							            }
							        });
							}
						};
						// Delay of 10000 ms, matching the 10 seconds promised in the dialog text.
						t.schedule(timerTask, 10000);
					} else {
						try {
							if(view.getId()==ViewHolder.ffdButton.getId())
								playerService.next();
							else
								playerService.previous();
						} catch (RemoteException e) {
							e.printStackTrace();
						}	
						// Streaming path: the source flag is reset here, without calling
						// setPlayFromSD on the service.
						playFromSD=false;
						setButtonStates();
					}
				}
			}
		};
		// Toggles playback; starting also pushes the autoplay checkbox state to the service.
		ViewHolder.playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					if (playerService != null
							&& playerService.isPlaying()) { 
						playerService.pause();
					} else {
						if (playerService != null){
							playerService.start();
							playerService.setAutoplayNext(ViewHolder.autoplayCheckBox.isChecked());
						}
					}
					
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
		ViewHolder.backToChapterList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToChapterList();
			}
		});	
		ViewHolder.saveToSDCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveToSDCard();			
			}
		});
		ViewHolder.ffdButton.setOnClickListener(playListener);
		ViewHolder.rewButton.setOnClickListener(playListener);
		// The listener runs before the SeekBar handles the event, so each seek uses the progress
		// left by the previous event; returning false lets the SeekBar then move its thumb.
		ViewHolder.progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {			
				try {
					if(playerService!=null)
						playerService.seekTo(ViewHolder.progressBar.getProgress());
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return false;
	         }
		});
		// Replay and autoplay exclude each other: checking one unchecks the other, whose listener
		// then gets false and does not recheck, so the pair settles after one round.
		ViewHolder.replayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				try {
					if(playerService!=null)
						playerService.setLooping(isChecked);
					if(isChecked)
						ViewHolder.autoplayCheckBox.setChecked(!isChecked);
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}					
			}
		});	
		ViewHolder.autoplayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				try {
					if(playerService!=null)
						playerService.setAutoplayNext(isChecked);
					if(isChecked)
						ViewHolder.replayCheckBox.setChecked(!isChecked);
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}					
			}
		});	
	}
	/**
	 * Must run after setContentView, since each lookup searches the current layout.
	 */
	private void fillViewHolder(){
		ViewHolder.rewButton = (ImageButton) findViewById(R.id.rewButton);
		ViewHolder.playButton = (ImageButton) findViewById(R.id.playButton);
		ViewHolder.ffdButton = (ImageButton) findViewById(R.id.ffdButton);				
		ViewHolder.progressBar = (SeekBar)findViewById(R.id.seekBar);
		ViewHolder.titleTextView = (TextView) findViewById(R.id.titleTextView);
		ViewHolder.translationTextView = (TextView) findViewById(R.id.translationTextView);
		ViewHolder.replayCheckBox = (CheckBox) findViewById(R.id.replayCheckBox);
		ViewHolder.autoplayCheckBox = (CheckBox) findViewById(R.id.autoplayCheckBox);	
		ViewHolder.backToChapterList = (Button) findViewById(R.id.backToChapterList);
		ViewHolder.saveToSDCard = (Button) findViewById(R.id.saveToSDCard);
		ViewHolder.progressBarSaveToSD = (ProgressBar) findViewById(R.id.progressBar1);
		ViewHolder.progressTextView = (TextView) findViewById(R.id.progressTextView);
		ViewHolder.durationTextView = (TextView) findViewById(R.id.durationTextView);
		ViewHolder.bufferingTextView = (TextView) findViewById(R.id.bufferingTextView);
		ViewHolder.playFromTextView = (TextView) findViewById(R.id.playFromTextView);
	}
	/**
	 * Unregisters the callback before unbinding so the service stops calling into this activity.
	 */
	@Override
	protected void onDestroy() {
	    try {
	        if (playerService != null)
	            playerService.unregisterCallback();
	    } catch (RemoteException e) {
	        Log.e(TAG, e.getMessage(), e);
	    }
	    unbindService(playerServiceConnection);
	    super.onDestroy();
	}
	@Override
	protected void onStop() {
	    Log.w("mp3", "Stopping activity");
		super.onStop();
	}
	@Override
	protected void onPause() {
	    Log.w("mp3", "Pause activity");
		super.onPause();
	}
	/**
	 * Stops playback if running, removes the notification, reports EXIT_RESULT_CODE to the caller
	 * and finishes.
	 */
	@Override
	protected void exitActivity() {
	    try{
	        if(playerService!=null){
	            if(playerService.isPlaying())
	            playerService.stop();
	        }
	    }catch (Exception e) {
        }
		triggerNotification(false);
		setResult(MainActivity.EXIT_RESULT_CODE);
		finish();
	}
	/**
	 * Stores the chapter and position under the keys chapterId and chapterLastPosition in private
	 * preferences; commit writes synchronously on every progress tick.
	 */
	private void saveLastPlayedChapterId(int chapterId, int lastposition){
	    try{
            SharedPreferences pref = getSharedPreferences(
                    "chapterId.pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("chapterId", chapterId);
            editor.putInt("chapterLastPosition", lastposition);
            editor.commit();
}catch (Exception e) {
    Log.e("saveLastPlayedChapterId", e.getMessage());
}
	}
	/**
	 * Local playback disables saving and turns replay on and autoplay off; streaming enables
	 * saving with autoplay on and replay off. Each setChecked fires the checkbox listeners, which
	 * forward looping and autoplay to the service when it is bound.
	 */
	private void setButtonStates() {
		if (playFromSD) {
			ViewHolder.saveToSDCard.setEnabled(false);
			ViewHolder.autoplayCheckBox.setChecked(false);
			ViewHolder.replayCheckBox.setChecked(true);
			ViewHolder.playFromTextView.setText("Playing from your local phone drive");
		} else {
			ViewHolder.saveToSDCard.setEnabled(true);
			ViewHolder.autoplayCheckBox.setChecked(true);
			ViewHolder.replayCheckBox.setChecked(false);
			ViewHolder.playFromTextView.setText("Phone internet is being used");
		}		
	}
	
}
