/*
 * The entry screen: it gives ChaptersContainer the application context, opens the chapter list or
 * the contact screen, and shares the app as plain text. It starts every child with MY_REQUEST.
 * When a child returns EXIT_RESULT_CODE, it stops the player service, cancels the player
 * notification and finishes with that same code, which ends the exit chain.
 */
package zennoto.quranindonesian.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import zennoto.quranindonesian.R;
import zennoto.quranindonesian.data.ChaptersContainer;
import zennoto.quranindonesian.service.PlayerService;

public class MainActivity extends BaseActivity {

	/* Constant to be used in startActivityForResult() and onActivityResult() to indicate the exit has been requested */
	public final static int EXIT_RESULT_CODE = 10101;
	/**
	 * The request code for every child screen; onActivityResult here and in ChapterListActivity
	 * checks for an exit only when this code matches.
	 */
	public final static int MY_REQUEST = 10100;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An intent with EXIT set to true skips building the screen and exits straight away.
		if(getIntent().getBooleanExtra("EXIT", false)){
			exitActivity();
		}else{
			
			// Set before the layout is built, ahead of any child screen being started from here.
			ChaptersContainer.setContext(this.getApplicationContext());
			setContentView(R.layout.main);
			Button chapterListButton = (Button) findViewById(R.id.chapterListButton);
			Button contactButton = (Button) findViewById(R.id.contactButton);
			
			
			chapterListButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onChapterListButtonClicked();
				}
			});
			
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onContactButtonClicked();	
				}
			});
			
			registerForContextMenu(findViewById(R.id.chapterListButton));
			
			ImageView quranImage = (ImageView) findViewById(R.id.quranImage);
			// Tapping the image opens the chapter list, the same as the chapter list button.
			quranImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onChapterListButtonClicked();
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	private void onChapterListButtonClicked() {
		Intent intent = new Intent(this, ChapterListActivity.class);
		startActivityForResult(intent,
				MY_REQUEST);

	}
	
	private void onContactButtonClicked() {
		Intent intent = new Intent(this, ContactUsActivity.class);
		startActivityForResult(intent,
				MY_REQUEST);

	}
	
	  
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code is ignored and this screen stays open.
        if (requestCode == MY_REQUEST) {
           if (resultCode == EXIT_RESULT_CODE) {
        	   exitActivity();
           }
        }
    }
    
    /**
     * Either failure is caught, so the result is always set and the screen always finishes.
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
			Log.e("mp3 - main", "ERROR exit: ", e);
		}
		setResult(EXIT_RESULT_CODE);
		this.finish();
    }

	@Override
	public void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject is the title and description joined by a space; the body appends the share
        // URL string to the subject, and a chooser lets the user pick the target app.
        String shareSubject = getResources().getString(R.string.title) + " " + getResources().getString(R.string.description);
        String shareBody = shareSubject + " " + getResources().getString(R.string.share_app_url);            
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));		
	}
}
