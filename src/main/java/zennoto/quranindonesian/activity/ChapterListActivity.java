/*
 * Shows the chapter list, starts the player screen for a tapped chapter, and shows a footer for
 * resuming the last played chapter from saved preferences. The list view is kept in a static field
 * of the nested holder; onCreate sets it and the item click handler reads the tapped chapter from
 * its adapter. Every child screen is started with MainActivity.MY_REQUEST. When a child returns
 * EXIT_RESULT_CODE, this screen stops the player service, cancels the player notification and
 * returns the same code to its own caller, so the exit passes back through each screen.
 */
package zennoto.quranindonesian.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import zennoto.quranindonesian.R;
import zennoto.quranindonesian.data.ChapterBean;
import zennoto.quranindonesian.data.ChaptersContainer;
import zennoto.quranindonesian.service.PlayerService;
import zennoto.quranindonesian.utils.DialogUtils;

public class ChapterListActivity extends BaseActivity {
	Intent mpintent = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent with EXIT set to true finishes the screen at once, without building the layout
		// or listeners.
		if(getIntent().getBooleanExtra("EXIT", false)){
			Log.d("mp3 chapter", "exiting app...");
			exitActivity();
		}else{
			setContentView(R.layout.chapterlist);
			Button homeButton = (Button) findViewById(R.id.homeButton);
			Button playAllButton = (Button) findViewById(R.id.playAllButton);
			registerForContextMenu(findViewById(R.id.homeButton));
			// Must be set before any item click, because onListItemClicked reads the tapped
			// chapter through this static field.
			ViewHolder.listView = (ListView) findViewById(R.id.chapterListView);
			homeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onHomeButtonClicked();				
				}
			});
			playAllButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onPlayAllButtonClicked();
				}
			});
			
			ViewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listView, View view,
						int position, long id) {
					onListItemClicked(position, view);
				}	
			});
			// The adapter's items are the ChapterBean objects that onListItemClicked gets back by
			// position; each row shows the bean's toString text.
			ViewHolder.listView.setAdapter(new ArrayAdapter<ChapterBean>(this, R.layout.list_item, ChaptersContainer.getChapters(getApplicationContext())));
		}
	}
	
	
	/**
	 * The list position is sent as the chapterId, so row order must match the ids the player
	 * expects; tapping the third row sends chapterId 2.
	 */
	private void onListItemClicked(int position, View view) {
		Log.d("mp3_list", "position selected: " + position);
		
		// Kept in a field so the dialog callbacks, which run later, can add playfromSD to the same
		// intent; a second tap before answering replaces it.
		mpintent = new Intent(this, MediaPlayerActivity.class);
		mpintent.putExtra("chapterId", position);
		mpintent.putExtra("resumeFromLastPosition", false);
		
		ChapterBean chapter = (ChapterBean)ViewHolder.listView.getAdapter().getItem(position);
		// A local file only triggers a question; either answer starts the player, with playfromSD
		// set to true for Yes and false for No.
		if(chapter.localMP3FileExists()){
			new AlertDialog.Builder(this)
	        .setTitle("MP3 already downloaded")
	        .setMessage("Would you like to play this MP3 from your phone instead of the internet ?")
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	          
	            	mpintent.putExtra("playfromSD", true);                    
	            	startActivityForResult(mpintent, MainActivity.MY_REQUEST);
	            	
	            }
	        })
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	        
	            	mpintent.putExtra("playfromSD", false);                    
	            	startActivityForResult(mpintent, MainActivity.MY_REQUEST);
	            }
	        })
	        .show(); 
		}else{		
			mpintent.putExtra("playfromSD", false);                    
        	startActivityForResult(mpintent, MainActivity.MY_REQUEST);
        	
		}
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = getSharedPreferences("chapterId.pref",
				MODE_PRIVATE);
		// A chapterId of -1 means nothing is stored, so the footer is hidden. With chapterId 5 and
		// position 90000, the footer shows chapter 5's title followed by DialogUtils' time string
		// for 90000.
		final int lastChapterId = pref.getInt("chapterId", -1);
		int lastPlayingPosition = pref.getInt("chapterLastPosition", 0);
		if (lastChapterId < 0) {
			findViewById(R.id.last_played_footer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.last_played_footer).setVisibility(View.VISIBLE);
			ChapterBean ch = ChaptersContainer.getChapter(getApplicationContext(),
					lastChapterId);
			TextView tv = (TextView) findViewById(R.id.last_played_chapter);
			tv.setText(ch.getTitle() + " " + DialogUtils.getTimeString(lastPlayingPosition));
			Button b = (Button) findViewById(R.id.button_resume_last_played);
			
			// Rebuilt on every resume, so the button always resumes from the values just read; it
			// is final so the click listener can capture it.
			final Intent intent = new Intent(this, MediaPlayerActivity.class);
			intent.putExtra("chapterId", lastChapterId);
			intent.putExtra("chapterLastPosition", lastPlayingPosition);
			intent.putExtra("resumeFromLastPosition", true);
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		        	startActivityForResult(intent, MainActivity.MY_REQUEST);
				}
			});
		}
		
	}
	private void onHomeButtonClicked() {		
		Intent intent = new Intent(this, MainActivity.class);
		startActivityForResult(intent,
				MainActivity.MY_REQUEST);

	}
	private void onPlayAllButtonClicked() {
		// This intent carries no chapter extras, unlike the row and resume intents.
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		startActivityForResult(intent,
				MainActivity.MY_REQUEST);
	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a MY_REQUEST result carrying EXIT_RESULT_CODE closes this screen; any other result
        // leaves the list showing.
        if (requestCode == MainActivity.MY_REQUEST) {
           if (resultCode == MainActivity.EXIT_RESULT_CODE) {
        	   exitActivity();
           }
        }
    }
    
    /**
     * A failure to stop the service is ignored and a failure to cancel the notification is only
     * logged, so setResult and finish always run and the exit keeps moving up the chain.
     */
    protected void exitActivity(){
    	try {
    		Intent intentPlayer = new Intent(this, PlayerService.class);
			stopService(intentPlayer);
		} catch (Exception e) {
		}
		try {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(MediaPlayerActivity.NOTIFICATION_ID);
		} catch (Exception e) {
			Log.e("mp3 - chapters", "ERROR exit: ", e);
		}
		setResult(MainActivity.EXIT_RESULT_CODE);
		this.finish();
    }
    
    /**
     * Nested class which holds the reference to the list view widget.
     */
    private static class ViewHolder   {
        /**
         * Static, so one reference is shared by all instances and is replaced each time onCreate
         * builds the layout.
         */
        private static ListView listView;
    }
}
