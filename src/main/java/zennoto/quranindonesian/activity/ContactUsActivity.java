/*
 * Shows a message form whose send button hands the typed text to an email app through a chooser
 * and then closes the screen, while cancel only closes it; the share and exit context menu comes
 * from BaseActivity.
 */
package zennoto.quranindonesian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import zennoto.quranindonesian.R;

public class ContactUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us);
		Button sendButton = (Button) findViewById(R.id.sendButton);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendButtonClicked();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClicked();
			}
		});
	}

	private void onSendButtonClicked() {
		// The field is read at click time, so an empty field sends an empty body.
		EditText messageTextField = (EditText) findViewById(R.id.messageTextField);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.title));
		emailIntent.putExtra(Intent.EXTRA_TEXT, messageTextField.getText().toString());
		startActivity(Intent.createChooser(emailIntent, "Send mail"));
		// Closing right after launching the chooser means returning from the mail app skips this
		// form.
		this.finish();
	}

	private void onCancelButtonClicked() {
		this.finish();
	}
}
