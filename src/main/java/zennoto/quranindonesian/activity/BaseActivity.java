package zennoto.quranindonesian.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import zennoto.quranindonesian.R;

/**
 * Base of every screen: the context menu (share the app, exit) and what it calls.
 */
public class BaseActivity extends Activity {

	private static final int MENU_SHARE = 1;
	private static final int MENU_EXIT = 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, MENU_SHARE, 0, "Share");
		menu.add(0, MENU_EXIT, 1, R.string.exit_button);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHARE:
			shareApp();
			return true;
		case MENU_EXIT:
			exitActivity();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/* Closes this screen with the result that asks the screens below it to close too */
	protected void exitActivity() {
		setResult(MainActivity.EXIT_RESULT_CODE);
		finish();
	}

	public void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_url));
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}
}
