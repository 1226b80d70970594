/*
 * Drives the home screen, the contact form, the chapter list and the shared context menu under
 * Robolectric, and checks which screens they start and with which extras. Each test builds an
 * activity through setup, clicks its views, and then takes the started intents off the shadow's
 * queue one per call, so the checks must follow the order of the clicks. The player tests also use
 * the static helpers text and contextMenu. A test that creates a saved file for a chapter deletes
 * it again, so later tests see that chapter as not saved.
 */
package zennoto.quranindonesian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import zennoto.quranindonesian.activity.ChapterListActivity;
import zennoto.quranindonesian.activity.ContactUsActivity;
import zennoto.quranindonesian.activity.MainActivity;
import zennoto.quranindonesian.activity.MediaPlayerActivity;
import zennoto.quranindonesian.data.ChapterBean;

/** The home screen, contact, share, the chapter list and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Casts the view with this id to a TextView, so an id that belongs to a view of another kind
     * fails with a ClassCastException rather than an assertion.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses a view and picks an item of the context menu it opens, as a user does. */
    static void contextMenu(Activity activity, int viewId, int item) {
        // Robolectric shows the context menu that a long press opens as an alert dialog, so the
        // latest dialog is the menu. The item index follows the order in which BaseActivity adds
        // entries: 0 for Share and 1 for exit.
        activity.findViewById(viewId).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Runs the work that the click posted to the main looper, so the chosen item has been
        // handled when this returns.
        ShadowLooper.idleMainLooper();
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        // Takes the next started intent off the queue. When nothing was started it is null, and
        // the next line then throws a NullPointerException instead of failing an assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeScreenOpensChapterListFromButtonAndImage() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Holy Quran MP3", text(home, R.id.titleTextView));
        assertEquals("Chapter List", text(home, R.id.chapterListButton));
        home.findViewById(R.id.chapterListButton).performClick();
        nextStarted(home, ChapterListActivity.class);
        // The call above already took the first start, so this check sees only the start made by
        // the image.
        home.findViewById(R.id.quranImage).performClick();
        nextStarted(home, ChapterListActivity.class);
    }

    @Test
    public void contactSendsTheMessageToAMailAppAndCancelCloses() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.contactButton).performClick();
        // The same intent opens two contact screens below: one to send and one to cancel.
        Intent open = nextStarted(home, ContactUsActivity.class);

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, open).setup().get();
        ((EditText) contact.findViewById(R.id.messageTextField)).setText("Assalamualaikum");
        contact.findViewById(R.id.sendButton).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        // The mail intent arrives wrapped in a chooser. Its EXTRA_INTENT holds the ACTION_SEND
        // with the rfc822 type and the typed text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Assalamualaikum", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(contact.isFinishing());

        ContactUsActivity cancelled = Robolectric.buildActivity(ContactUsActivity.class, open).setup().get();
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());
        assertTrue(shadowOf(cancelled).getNextStartedActivity() == null);
    }

    @Test
    public void chapterListShowsEveryChapterAndOpensThePlayerOnTheTappedOne() {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.chapterListView);
        // There are 114 rows, at positions 0 to 113.
        assertEquals(114, listView.getAdapter().getCount());
        assertEquals("Al-Fatihah Pembukaan", listView.getAdapter().getItem(0).toString());
        assertEquals("An-Nas Manusia", listView.getAdapter().getItem(113).toString());
        // Position 35 maps to file 036.mp3, one higher and padded to three digits.
        assertEquals("https://server8.mp3quran.net/afs/036.mp3", ((ChapterBean) listView.getAdapter().getItem(35)).getUrl());

        // Tapping a chapter with no saved copy starts the player at once, with the row position as
        // chapterId and playfromSD false.
        shadowOf(listView).performItemClick(2);
        Intent player = nextStarted(list, MediaPlayerActivity.class);
        assertEquals(2, player.getIntExtra("chapterId", -1));
        assertFalse(player.getBooleanExtra("playfromSD", true));
    }

    @Test
    public void savedChapterAsksWhetherToPlayTheCopyOnThePhone() throws Exception {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.chapterListView);
        // An empty file at the chapter's local path is enough for the list to treat position 3 as
        // saved.
        File saved = new File(((ChapterBean) listView.getAdapter().getItem(3)).getLocalMP3FilePath());
        saved.getParentFile().mkdirs();
        assertTrue(saved.createNewFile());
        try {
            shadowOf(listView).performItemClick(3);
            // For a saved chapter the tap starts nothing and asks instead. The positive answer
            // plays the phone's copy and the negative one streams.
            assertTrue(shadowOf(list).getNextStartedActivity() == null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(nextStarted(list, MediaPlayerActivity.class).getBooleanExtra("playfromSD", false));

            shadowOf(listView).performItemClick(3);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(nextStarted(list, MediaPlayerActivity.class).getBooleanExtra("playfromSD", true));
        } finally {
            // Deleted in finally, so a failing check leaves no saved chapter behind for other
            // tests.
            saved.delete();
        }
    }

    @Test
    public void chapterListHomeAndPlayAllButtons() {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        list.findViewById(R.id.homeButton).performClick();
        nextStarted(list, MainActivity.class);
        list.findViewById(R.id.playAllButton).performClick();
        // Play all starts the player with no chapterId extra at all, unlike a tapped row.
        assertFalse(nextStarted(list, MediaPlayerActivity.class).hasExtra("chapterId"));
    }

    @Test
    public void shareFromTheContextMenuOffersTheAppLink() {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class).setup().get();
        // Item 0 is Share. Its chooser wraps a text/plain intent that carries the share_app_url
        // string.
        contextMenu(list, R.id.homeButton, 0);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(list.getString(R.string.share_app_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
