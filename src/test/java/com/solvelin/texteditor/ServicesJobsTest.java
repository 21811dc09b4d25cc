/*
 * Checks how the app meets outside services that are absent in a test run. Billing setup ends as
 * unavailable and nothing counts as purchased, asset packs count as not installed, the premium
 * pack switches, template and fonts show the not-from-Play message, and saving with three open
 * documents requests a Play review whose failure lands in the log. startMain gives the device
 * memory before the main screen starts, and snackbar advances the looper clock before reading the
 * text.
 */
package com.solvelin.texteditor;

import static com.solvelin.texteditor.EditorWindow.find;
import static com.solvelin.texteditor.EditorWindow.idle;
import static com.solvelin.texteditor.EditorWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.play.core.review.ReviewException;
import com.solvelin.appsupport.components.menu.ExtMenuToolbar;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.texteditor.activities.app.TEApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The outside services as a new user meets them: billing unavailable, asset packs not from Google Play, Play review. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

	/**
	 * The message every premium path is expected to show when the packs are unavailable.
	 */
	private static final String NOT_FROM_PLAY = "This Premium content is not available if the app was not installed from Google Play";

	/**
	 * Unlike EditorWindow, this starts only the main screen and does not open any document.
	 */
	private static DEMainActivity startMain() {
		EditorWindow.giveDeviceMemory();
		DEMainActivity main = Robolectric.buildActivity(DEMainActivity.class).setup().get();
		idle();
		return main;
	}

	/** The snackbar's text, once the one before it is gone */
	private static String snackbar(Activity a) {
		// Advancing the looper clock by 500 ms lets a hiding snackbar finish and the new one show;
		// the method returns null when no snackbar text view is present.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TextView text = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void startAnswersUnpaidAndPacksNotInstalled() throws Exception {
		// as in a new process, the application's billing setup runs from pending (the state is static: it outlives
		// Robolectric's app restarts, while an answer still queued when a test ends is dropped with its looper)
		Class state = Class.forName(InAppBillingHelper.class.getName() + "$SetupState");
		ReflectionHelpers.setStaticField(InAppBillingHelper.class, "mSetupState", Enum.valueOf(state, "PENDING"));
		InAppBillingHelper.startSetup(RuntimeEnvironment.getApplication());
		startMain();
		// The state is compared as a string, so the nested enum type is not needed here.
		assertEquals("ERROR_BILLING_UNAVAILABLE", String.valueOf(InAppBillingHelper.getSetupState()));
		assertFalse(InAppBillingHelper.noAdsPurchased());
		assertFalse(InAppBillingHelper.noAdsSubPurchased());
		assertFalse(TEApplication.getApp().packManager.isReady("pack_fonts"));
		assertFalse(TEApplication.getApp().packManager.isReady("pack_samples"));
	}

	@Test
	public void packSwitchesInSettingsSayNotFromPlayAndStayOff() {
		DEMainActivity main = startMain();
		main.menu.performIdentifierAction(R.id.actionSettings, 0);
		DEPreferenceActivity p = Robolectric.buildActivity(DEPreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		PreferenceFragmentCompat f = (PreferenceFragmentCompat) p.getSupportFragmentManager().findFragmentByTag("frag");
		for (String key : new String[]{"fontsPack", "samplesPack"}) {
			SwitchPreferenceCompat pack = f.findPreference(key);
			// Both pack switches start out reading "Not installed".
			assertEquals("Not installed", pack.getSummary());
			pack.performClick();
			idle();
			assertEquals(key, NOT_FROM_PLAY, snackbar(p));
			// Clicking the switch shows the message but leaves it unchecked.
			assertFalse(key, pack.isChecked());
		}
	}

	@Test
	public void premiumTemplateSaysNotFromPlay() {
		DEMainActivity main = startMain();
		main.menu2.performIdentifierAction(R.id.chooseTemplate, 0);
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.listView);
		// The last row of the template list is the one picked.
		int brochure = list.getCount() - 1;
		list.performItemClick(null, brochure, list.getItemIdAtPosition(brochure));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(NOT_FROM_PLAY, snackbar(main));
		// No activity is started for that template.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void premiumFontsInTheFontListSayNotFromPlay() {
		EditorWindow w = new EditorWindow();
		w.menu(R.id.toggleStylingToolbar);
		Menu toolbar = ((ExtMenuToolbar) w.activity.findViewById(R.id.stylingOptions)).getMenu();
		// The Font item is found by its title, including inside sub-menus.
		toolbar.performIdentifierAction(find(toolbar, "Font").getItemId(), 0);
		idle();
		ListView list = ((ListPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getListView();
		// The footer is the adapter's last row, and its position also serves as the item id.
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(null, footer, footer); // "Load Premium fonts"
		idle();
		// The footer row is rebuilt from the adapter so its status text reflects the click; a
		// trailing space follows the message.
		View row = list.getAdapter().getView(footer, null, list);
		assertEquals(NOT_FROM_PLAY + " ", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
		assertTrue(TEApplication.getApp().getFontInfoList().stream().noneMatch(font -> font.isPackFont));
	}

	@Test
	public void saveWithThreeOpenDocumentsAsksForAPlayReview() throws Exception {
		// Two new-document windows come first, so the opened file is the third open document.
		new EditorWindow();
		new EditorWindow();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "review.html");
		try (FileOutputStream os = new FileOutputStream(file)) {
			os.write("<html><body><div>Draft</div></body></html>".getBytes("UTF-8"));
		}
		EditorWindow w = new EditorWindow(file);
		// One typed character gives the document changes to save.
		w.type("!");
		w.menu(R.id.actionSaveOver);
		waitFor(() -> "Saved".equals(snackbar(w.activity)));
		// The snackbar's action button is clicked after "Saved" shows.
		w.activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		// With no Play services, the review flow fails, and the test waits for the logged
		// ReviewException with code -1.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("requestReviewFlow exception=" + ReviewException.class.getName() + ": -1")));
	}
}
