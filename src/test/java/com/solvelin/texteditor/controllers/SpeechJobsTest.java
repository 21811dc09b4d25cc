/*
 * Exercises the speech toolbar of the editor's DEApplicationTab through its SpeechController.
 * Robolectric's text-to-speech, media player and content resolver shadows act as the device. Each
 * test types text, sets up voices, engines or playable audio on the shadows, then opens the
 * toolbar from the menu and reports the engine ready through its init listener. Tests then click
 * toolbar and panel buttons and pick spinner items by label. They check the engine's current
 * voice, the synthesized text, the player's state, the media store insert and the dialogs shown.
 */
package com.solvelin.texteditor.controllers;

import static com.solvelin.texteditor.EditorWindow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.texteditor.DEApplicationTab;
import com.solvelin.texteditor.EditorWindow;
import com.solvelin.texteditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechJobsTest {

	private EditorWindow w;
	private SpeechController speech;

	@Before
	public void typeText() {
		w = new EditorWindow();
		w.type("Hello world");
		// The tab's controller, kept so its mediaPlayer can be checked after playback starts.
		speech = ((DEApplicationTab) w.tab).speechController;
	}

	/** The user opens the speech toolbar from the editor menu; the device's engine then reports it is ready */
	private ShadowTextToSpeech openSpeechToolbar() {
		w.menu(R.id.toggleSpeechToolbar);
		return engineReady();
	}

	private static ShadowTextToSpeech engineReady() {
		// The toolbar created an engine, and the last instance is that one. Its init listener is
		// called by hand with success, then the idle lets the toolbar react.
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		return engine;
	}

	/** The device's engine has these voices; each voice carries its own (equal) Locale object */
	private static void deviceVoices(String... names) {
		for (String name : names) {
			// A name such as fr-fr-x-b is split on hyphens: the first part is the language and the
			// second, upper-cased, the country. So fr-fr gives language fr and country FR.
			String[] tag = name.split("-");
			ShadowTextToSpeech.addVoice(new Voice(name, new Locale(tag[0], tag[1].toUpperCase()), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>()));
		}
	}

	/** The device plays the audio file the engine writes */
	private void devicePlaysSpeech() {
		// Registers a 1000 ms medium with no preparation delay for tmp_tts.wav in the cache dir,
		// the file the player is expected to open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(w.activity, Uri.fromFile(new File(w.activity.getCacheDir(), "tmp_tts.wav"))),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A speech engine app installed on the device */
	private static void installEngine(String packageName, String label) {
		ServiceInfo service = new ServiceInfo();
		service.packageName = packageName;
		service.name = packageName + ".TtsService";
		service.nonLocalizedLabel = label;
		service.applicationInfo = new android.content.pm.ApplicationInfo();
		service.applicationInfo.packageName = packageName;
		// A service that answers the TTS service intent in the default category, so engine queries
		// list it under its label.
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(service);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(new ComponentName(packageName, service.name), filter);
	}

	/** What a spinner of the voice panel lists */
	private List<String> shown(int spinnerId) {
		Spinner spinner = w.activity.findViewById(spinnerId);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			labels.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
		return labels;
	}

	private void select(int spinnerId, String label) {
		((Spinner) w.activity.findViewById(spinnerId)).setSelection(shown(spinnerId).indexOf(label));
		idle();
	}

	private void click(int buttonId) {
		w.activity.findViewById(buttonId).performClick();
		idle();
	}

	@Test
	public void voicePanelListsEnginesLocalesAndTheLocalesVoices() throws Exception {
		installEngine("org.example.voices", "Example voices");
		installEngine("org.example.speech", "Another speech");
		// The default engine is org.example.speech, whose label is Another speech. It is listed
		// first and is the engine the toolbar starts.
		Settings.Secure.putString(w.activity.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "org.example.speech");
		// Two French voices and one US English voice; the French ones are added b first.
		deviceVoices("fr-fr-x-b", "fr-fr-x-a", "en-us-x-a");
		ShadowTextToSpeech first = openSpeechToolbar();
		click(R.id.voiceButton);
		assertEquals(List.of("Another speech", "Example voices"), shown(R.id.enginesSpinner));
		assertEquals(List.of("English (US)", "French (FR)"), shown(R.id.localesSpinner));
		// Only a is shown: the one voice of English (US), the first locale. Voice labels show the
		// last part of the voice name.
		assertEquals(List.of("a"), shown(R.id.voicesSpinner));

		select(R.id.localesSpinner, "French (FR)");
		// French lists a before b, though the device added b first.
		assertEquals(List.of("a", "b"), shown(R.id.voicesSpinner));
		select(R.id.voicesSpinner, "b");
		// Picking a voice sets it on the running engine at once.
		assertEquals("fr-fr-x-b", first.getCurrentVoice().getName());

		select(R.id.enginesSpinner, "Example voices"); // the other engine starts
		ShadowTextToSpeech second = engineReady();
		// Switching engines makes a new engine object.
		assertNotSame(first, second);
		assertEquals(List.of("English (US)", "French (FR)"), shown(R.id.localesSpinner));

		w.menu(R.id.toggleSpeechToolbar); // hidden and shown again: the chosen engine stays
		w.menu(R.id.toggleSpeechToolbar);
		engineReady();
		// Reads the label at the engine spinner's selected position after the toolbar is reopened.
		assertEquals("Example voices", shown(R.id.enginesSpinner).get(((Spinner) w.activity.findViewById(R.id.enginesSpinner)).getSelectedItemPosition()));
	}

	@Test
	public void readAloudPlaysTheSpokenDocument() {
		deviceVoices("en-us-x-a");
		devicePlaysSpeech();
		ShadowTextToSpeech engine = openSpeechToolbar();
		// Synthesis success is set before Read is clicked, so the file write completes and
		// playback can start.
		engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		click(R.id.readButton);
		assertEquals("Hello world", engine.getLastSynthesizeToFileText());
		assertTrue(speech.mediaPlayer.isPlaying());
		// Pause must be enabled while speech plays.
		assertTrue(w.activity.findViewById(R.id.pauseButton).isEnabled());
	}

	@Test
	public void pauseThenResume() {
		deviceVoices("en-us-x-a");
		devicePlaysSpeech();
		openSpeechToolbar().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		click(R.id.readButton);
		// The same pause button toggles: the first click pauses and the second resumes.
		click(R.id.pauseButton);
		assertFalse(speech.mediaPlayer.isPlaying());
		click(R.id.pauseButton);
		assertTrue(speech.mediaPlayer.isPlaying());
	}

	@Test
	public void saveTheAudioFileToTheAudioLibrary() {
		deviceVoices("en-us-x-a");
		openSpeechToolbar().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		ByteArrayOutputStream library = new ByteArrayOutputStream(); // the device's media store
		ShadowContentResolver mediaStore = shadowOf(w.activity.getContentResolver());
		// Captures writes to the audio Uri with id 1, the one the shadow's first insert is
		// expected to return.
		mediaStore.registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), library);
		click(R.id.voiceButton);
		// Download from the voice panel asks for a name.
		click(R.id.downloadButton);

		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.input_value)).setText("Greeting");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The typed name, with .wav added, is the display name of the first insert.
		assertEquals("Greeting.wav", mediaStore.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
		// The library holds exactly what the shadow engine wrote, so the file was copied
		// unchanged.
		assertEquals("Hello world\n", library.toString()); // what the engine wrote
		// The confirmation is a snackbar in the activity's window.
		TextView message = w.activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals("Saved to Audio library", message.getText().toString());
	}

	@Test
	public void noVoicesOffersToInstallThem() {
		// No voices were added, so opening the toolbar shows the dialog about the missing
		// provider.
		openSpeechToolbar();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No text-to-speech provider is installed.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts a view of a speech engine's store page.
		Intent market = shadowOf(w.activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts", market.getDataString());
	}
}
