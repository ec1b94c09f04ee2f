/*
 * Robolectric tests of the compass screen's options menu, each started by selecting a menu item on
 * a launched compass. The design chooser is checked from its list through the saved preference to
 * the compass reloading its design, and a preference with any other key is refused. Help is
 * checked for the page matching the default locale, for the links between the English and Japanese
 * pages, and for back navigation. The version dialog is checked for its title and close button.
 * The default Locale is restored after each test because the help tests change it.
 */
package jp.gr.java_conf.flt.fltCompass;

import static jp.gr.java_conf.flt.fltCompass.CompassScreenTest.backImageOf;
import static jp.gr.java_conf.flt.fltCompass.CompassScreenTest.backgroundOf;
import static jp.gr.java_conf.flt.fltCompass.CompassScreenTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * JUnit builds a new instance for each test, so this holds the default from before that test.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	static void select(Activity a, int itemId) {
		// The handler must report that it consumed the item.
		assertTrue(a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(itemId)));
	}

	@Test
	public void choosingADesignSavesItClosesAndReloadsTheCompass() throws Exception {
		FltCompassActivity compass = launch().get();
		select(compass, R.id.item1);
		IntentForResult started = shadowOf(compass).getNextStartedActivityForResult();
		assertEquals(SelectCompass.class.getName(), started.intent.getComponent().getClassName());

		// Builds the chooser from the very intent the compass started.
		SelectCompass select = Robolectric.buildActivity(SelectCompass.class, started.intent).setup().get();
		select.getListView().performItemClick(null, 0, 0);  // opens the list of designs
		ShadowLooper.idleMainLooper();
		// The third entry, which the next assertions show to be the modern design.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowLooper.idleMainLooper();
		assertTrue(select.isFinishing());
		assertEquals("modern", PreferenceManager.getDefaultSharedPreferences(select).getString("list_compass", null));

		// Hands the chooser's result code back to the compass, which must then reload and show the
		// new design.
		shadowOf(compass).receiveResult(started.intent, shadowOf(select).getResultCode(), null);
		assertEquals(Color.rgb(100, 100, 40), backgroundOf(compass));
		assertEquals(R.drawable.modern_back, backImageOf(compass));
	}

	@Test
	public void aChangeOfAnyOtherKeyIsRefused() {
		SelectCompass select = Robolectric.setupActivity(SelectCompass.class);
		Preference other = new Preference(select);
		other.setKey("other");
		// Only the design key is accepted; another key is refused and the screen stays open.
		assertFalse(select.onPreferenceChange(other, "modern"));
		assertFalse(select.isFinishing());
	}

	static HelpActivity openHelp() throws Exception {
		FltCompassActivity compass = launch().get();
		select(compass, R.id.item2);
		// Help is started as a plain activity, not for a result.
		Intent intent = shadowOf(compass).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	static String urlOf(HelpActivity help) {
		return shadowOf(help.webView1).getLastLoadedUrl();
	}

	static void pressBack(Activity a) {
		// Sends a full press, down then up, as a real key would.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void helpOpensInEnglishOrJapaneseAndEachPageLinksTheOther() throws Exception {
		Locale.setDefault(Locale.US);
		HelpActivity help = openHelp();
		assertEquals("file:///android_asset/help/index.html", urlOf(help));
		Locale.setDefault(Locale.JAPAN);
		// Each call launches a fresh compass, so the new default locale decides the page.
		assertEquals("file:///android_asset/help/index_ja.html", urlOf(openHelp()));

		for (String[] page : new String[][] {{"index.html", "index_ja.html"}, {"index_ja.html", "index.html"}}) {
			try (InputStream in = help.getAssets().open("help/" + page[0])) {
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// The link must appear in exactly this form, with double quotes around the file
				// name.
				assertTrue(page[0], html.contains("href=\"" + page[1] + "\""));
			}
		}
	}

	@Test
	public void backGoesBackThroughThePagesThenClosesTheHelp() throws Exception {
		Locale.setDefault(Locale.US);
		HelpActivity help = openHelp();
		// The WebView records each page it shows: the first one, then the linked one.
		shadowOf(help.webView1).pushEntryToHistory(urlOf(help));
		shadowOf(help.webView1).pushEntryToHistory("file:///android_asset/help/index_ja.html");
		pressBack(help);
		// The first back steps back in the WebView and leaves the activity open; the second closes
		// it.
		assertEquals("file:///android_asset/help/index.html", help.webView1.getUrl());
		assertFalse(help.isFinishing());
		pressBack(help);
		assertTrue(help.isFinishing());
	}

	@Test
	public void versionDialogShowsNameAndVersionAndCloses() throws Exception {
		FltCompassActivity compass = launch().get();
		select(compass, R.id.item3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title joins the name and version; the button label is checked in the default English
		// strings.
		assertEquals("fltCompass 1.0", shadowOf(dialog).getTitle().toString());
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}
}
