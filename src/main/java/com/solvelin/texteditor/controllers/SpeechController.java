/*
 * Drives the editor's text-to-speech panel. The user picks a speech engine, a locale and a voice;
 * the selected text, or the text after the cursor, becomes a WAV file that is either played or
 * saved to the shared audio collection. Showing the panel creates a TextToSpeech instance whose
 * init callback fills the engine spinner and then the locale spinner. A locale choice fills the
 * voice spinner and sets the voice. Spinner listeners act only once ttsInitialized is set, so
 * selections made while an engine is starting are ignored. Generated audio is cached in one file
 * until the voice changes or a read asks for fresh audio.
 */
package com.solvelin.texteditor.controllers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ObjectArrayAdapter;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.texteditor.DEApplicationTab;
import com.solvelin.texteditor.DEEditorActivity;
import com.solvelin.texteditor.R;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.google.android.material.button.MaterialButton;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class SpeechController implements Serializable
{
	// ============================  vars ===============================
	
	private static final String GOOGLE_TTS_PACKAGE = "com.google.android.tts";
	
	/**
	 * Static counter for utterance ids. Each loadText call takes the current value and increments
	 * it, so ids differ across calls and across instances. Being static, it is not part of the
	 * serialized state.
	 */
	public static int UNQID = 1;
	
	private static final long serialVersionUID = -4640568868199836792L;
	
	/**
	 * Persisted flag for whether the panel is shown; setVisibility keeps it in step with
	 * speechOptionsHolder.
	 */
	public boolean visible = false;
	
	//  ---------- transient ----------  
	transient DEEditorActivity activity;
	/**
	 * Transient references are not serialized and stay null until initTransients reassigns them
	 * from the given tab.
	 */
	transient DEApplicationTab tab;
	transient HistoryEditText editor;
	
	/**
	 * Gate for the three spinner listeners. It is false while a TextToSpeech instance is starting
	 * and becomes true only after the instance's voices were read, so spinner callbacks in between
	 * only log.
	 */
	transient boolean ttsInitialized;
	transient TextToSpeech tts;
	
	transient LinearLayoutCompat speechOptionsHolder,
			voiceHolder,
			controlsLinearLayout, loadingLinearLayout;
	
	transient AppCompatSpinner enginesSpinner, localesSpinner, voicesSpinner;
	transient ArrayAdapter<Engine> enginesAdapter;
	transient ArrayList<Engine> enginesList;
	transient ArrayAdapter<Locale> localesAdapter;
	transient ArrayList<Locale> localesList;
	transient ArrayAdapter<Voice> voicesAdapter;
	transient ArrayList<Voice> voicesList;
	
	transient Engine defaultEngine, selectedEngine;
	
	/**
	 * Voices reported by the current engine. updateLocales and updateVoicesList read it, so the
	 * init callback must fill it before either runs.
	 */
	transient Set<Voice> engineVoices;
	
	transient MaterialButton voiceButton, readButton, pauseButton, downloadButton;
	
	//  ---------- persisted ----------  
	
	String selectedEngineId, selectedLocaleId, selectedVoiceId;
	/**
	 * Rebuilt from the persisted selectedLocaleId language tag. selectedEngineId, selectedLocaleId
	 * and selectedVoiceId above are the serialized choices, stored as package name, language tag
	 * and voice name.
	 */
	transient Locale selectedLocale;
	
	transient MediaPlayer mediaPlayer;
	/**
	 * Last successfully generated WAV file, or null. loadText hands it back without synthesizing
	 * again, and resetFileCache deletes it.
	 */
	transient File tmpFile;
	
	// ---------------------  TRANSIENTS: HELPER METHODS  ---------------------
	
	public void initTransients(DEApplicationTab tab)
	{
		// Rebuilds all transient state from the tab; a tab without an editor fails at once with an
		// Error. The lists are created only when null, so the adapters wrap lists that already
		// exist. Spinners, buttons and holders are looked up in the tab's content view, so that
		// view must already contain them.
		if (tab.editor == null) throw (new Error("Invalid tab.editor=" + tab.editor));
		if (enginesList == null) enginesList = new ArrayList<>();
		if (localesList == null) localesList = new ArrayList<>();
		if (voicesList == null) voicesList = new ArrayList<>();
		
		// The Locale object is transient, so it is restored from the persisted language tag, for
		// example "en-US".
		if (selectedLocaleId != null)
			selectedLocale = Locale.forLanguageTag(selectedLocaleId);
		
		this.tab = tab;
		activity = (DEEditorActivity) tab.getActivity();
		editor = tab.editor;
		View banner = tab.getContentView();
		speechOptionsHolder = banner.findViewById(R.id.speechOptionsHolder);
		
		enginesSpinner = banner.findViewById(R.id.enginesSpinner);
		enginesAdapter = new ObjectArrayAdapter<Engine>(activity, android.R.layout.simple_list_item_1, enginesList)
		{
			@Override
			protected String getLabel(Engine item)
			{
				return item.name;
			}
		};
		enginesSpinner.setAdapter(enginesAdapter);
		enginesSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						D.w("locale position=" + pos);
						// Selections made before the engine is ready are dropped. setEngine itself
						// ignores the engine that is already selected.
						if (ttsInitialized)
							setEngine(enginesList.get(pos));
						else D.w("tts not ready");
					}
					
					public void onNothingSelected(AdapterView<?> parent)
					{
						D.w("");
					}
				}
		);
		
		localesSpinner = banner.findViewById(R.id.localesSpinner);
		localesAdapter = new ObjectArrayAdapter<Locale>(activity, android.R.layout.simple_list_item_1, localesList) // voices locales
		{
			@Override
			protected String getLabel(Locale item)
			{
				// Labels a locale by its display language plus the country code in parentheses. On
				// an English device, en-US gives "English (US)", and a locale without a country
				// gives just "French".
				String countryTag = item.getCountry();
				if (countryTag.length() > 0)
					countryTag = " (" + countryTag + ")";
				return item.getDisplayLanguage() + countryTag;
			}
		};
		localesSpinner.setAdapter(localesAdapter);
		localesSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						D.w("locale position=" + pos);
						if (ttsInitialized)
							setLocale(localesList.get(pos));
						else D.w("tts not ready");
					}
					
					public void onNothingSelected(AdapterView<?> parent)
					{
						D.w("");
					}
				}
		);
		
		voicesSpinner = banner.findViewById(R.id.voicesSpinner);
		voicesAdapter = new ObjectArrayAdapter<Voice>(activity, android.R.layout.simple_list_item_1, voicesList)
		{
			@Override
			protected String getLabel(Voice item)
			{
				// Labels a voice by its name with the locale prefix removed. For a voice named
				// "en-us-x-abc-local" with locale en-US, localeCode is "en-us" and the name starts
				// with "en-us-", so "x-abc-local" remains before the "x-" cut. The alternative
				// code is tried first because some names use it: for locale ar, a name starting
				// "ar-xa-" is cut by "ar-xa".
				Locale locale = item.getLocale();
				String displayName = item.getName();
				String displayNameLower = displayName.toLowerCase();
				D.w("name=" + displayName);
				D.w("ISO3=" + locale.getISO3Language() + "-" + locale.getISO3Country());
				String localeCode = getLocaleCode(locale);
				String localeAltCode = getLocaleAlternativeCode(localeCode);
				D.w("localeCode=" + localeCode);
				D.w("localeAlternativeCode=" + localeAltCode);
				
				if (localeAltCode != null && displayNameLower.startsWith(localeAltCode + "-"))
					displayName = displayName.substring(localeAltCode.length() + 1);
				else if (displayNameLower.startsWith(localeCode + "-"))
					displayName = displayName.substring(localeCode.length() + 1);
				
				displayName = Str.cutPrefix("x-", displayName); //remove this prefix from 'x-deb#local'
				// Names that end up empty, equal to "language", or equal to the bare locale code
				// are shown as "Default". For example, a voice named "en-us" keeps its name
				// through the cuts and then matches localeCode.
				if (displayName.length() == 0 || "language".equals(displayName) || localeCode.equals(displayName))
					displayName = "Default";
				
				return displayName;
			}
		};
		voicesSpinner.setAdapter(voicesAdapter);
		voicesSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						D.w("voice position=" + pos);
						if (ttsInitialized)
							setVoice(voicesList.get(pos));
						else D.w("tts not ready");
					}
					
					public void onNothingSelected(AdapterView<?> parent)
					{
						D.w("");
					}
				}
		);
		
		voiceButton = banner.findViewById(R.id.voiceButton);
		voiceButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				D.w();
				// Toggles the voice options: they are shown when currently gone and hidden
				// otherwise.
				setVoiceHolder(voiceHolder.getVisibility() == View.GONE);
			}
		});
		
		readButton = banner.findViewById(R.id.readButton);
		readButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				D.w();
				// Stopping playback and dropping the cached file first forces fresh synthesis of
				// the current text, so edits made since the last read are heard.
				releaseMediaPlayer();
				resetFileCache();
				String text = getText();
				D.w("text=" + text);
				// loadText reports through the listener, and playback starts only when a file was
				// produced.
				loadText(text, new OnFinishedListener()
				{
					@Override
					public void onFinished(File file, boolean success)
					{
						D.w("success=" + success);
						if (success)
							playFile(Uri.fromFile(file));
					}
				});
			}
		});
		
		pauseButton = banner.findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				D.w();
				// There is nothing to pause before the first playback or after the player was
				// released.
				if (mediaPlayer == null) return;
				
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
					pauseButton.setIconResource(R.drawable.baseline_pause_circle_24);
				}
				else
				{
					mediaPlayer.start();
					pauseButton.setIconResource(R.drawable.baseline_pause_24);
				}
			}
		});
		
		downloadButton = banner.findViewById(R.id.downloadButton);
		downloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				D.w();
				// Unlike reading, this does not reset the cached file. Audio generated by an
				// earlier read or download is saved again without synthesizing.
				String text = getText();
				loadText(text, new OnFinishedListener()
				{
					@Override
					public void onFinished(File file, boolean success)
					{
						D.w("success=" + success);
						if (success)
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									promptToSaveAudioFile(file);
								}
							});
						else
							activity.showMessage("Error generating audio");
					}
				});
			}
		});
		
		voiceHolder = banner.findViewById(R.id.voiceHolder);
		controlsLinearLayout = banner.findViewById(R.id.controlsLinearLayout);
		loadingLinearLayout = banner.findViewById(R.id.loadingLinearLayout);
	}
	
	static String getLocaleCode(Locale locale)
	{
		// Builds a lowercase "language-country" code that voice labels are matched against. For
		// example, en_US gives "en-us", and a locale with only a language, such as fr, gives "fr".
		String code = locale.getLanguage().toLowerCase();
		String country = locale.getCountry().toLowerCase();
		if (country.length() > 0)
			code += "-" + country;
		return code;
	}
	
	// NOT USED
	static String getLocaleISO3Code(Locale locale)
	{
		String code = locale.getISO3Language().toLowerCase();
		String country = locale.getISO3Country().toLowerCase();
		if (country.length() > 0)
			code += "-" + country;
		return code;
	}
	
	static String getLocaleAlternativeCode(String localeCode)
	{
		// Maps a code from getLocaleCode to another prefix that some voice names carry, for
		// example "zh-cn" to "cmn-cn" and "iw-il" to "he-il". Any code not listed gives null, and
		// the caller then tries only the plain code.
		if ("ar".equals(localeCode))
			return "ar-xa";
		else if ("zh-cn".equals(localeCode))
			return "cmn-cn";
		else if ("zh-tw".equals(localeCode))
			return "cmn-tw";
		else if ("iw-il".equals(localeCode))
			return "he-il";
		else if ("in-id".equals(localeCode))
			return "id-id";
		else if ("eng-gbr".equals(localeCode))
			return "en-gb";
		else if ("eng-usa".equals(localeCode))
			return "en-us";
		else if ("fra-fra".equals(localeCode))
			return "fr-fr";
		else if ("deu-deu".equals(localeCode))
			return "de-de";
		else if ("ita-ita".equals(localeCode))
			return "it-it";
		else if ("por-bra".equals(localeCode))
			return "pt-br";
		else if ("rus-rus".equals(localeCode))
			return "ru-ru";
		else if ("spa-esp".equals(localeCode))
			return "es-es";
		else if ("spa-mex".equals(localeCode))
			return "es-mx";
		else
			return null;
	}
	
	// ---------------------  fragment normal functions  ---------------------
	
	private void promptToSaveAudioFile(File file)
	{
		// The prompt and the later messages need a live activity. Otherwise an app-level message
		// is shown and nothing is saved.
		if (!activity.isActive())
		{
			AH.showMessage(TEApplication.getApp(), "Activity is not active");
			return;
		}
		
		// The name field starts with the tab's base name; copyAudioFile turns the typed name into
		// a ".wav" file name.
		DialogPrompt.show(activity, "Save audio file", "File name",
				tab.baseName, 16, null,
				null, "Save", "Cancel",
				new DialogPrompt.OnConfirmListener()
				{
					@Override
					public boolean onConfirm(final String newFileBaseName)
					{
						// The copy runs inside the activity's permission callback, and only when
						// grantedAll is true.
						activity.runWithLegacyOnlyReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener()
						{
							@Override
							public void onPermissionsGranted(boolean grantedAll, int[] grantResults)
							{
								D.w("grantedAll=" + grantedAll);
								if (grantedAll)
									try
									{
										copyAudioFile(activity, file, newFileBaseName);
										String libraryName =
														Build.VERSION.SDK_INT >= 29 ? "Audio" : "Downloads";
										activity.showMessage("Saved to " + libraryName + " library");
										AH.runOnUIDelayed(1000, new Runnable()
										{
											@Override
											public void run()
											{
												KB.hideKeyboard(activity);
											}
										});
									}
									catch (Throwable e)
									{ activity.handleNonFatalException(e); }
								else activity.showMessage("Permission denied");
							}
						});
						
						return true;
					}
				}, null
		);
	}
	
	private void setVoiceHolder(final boolean visible)
	{
		// This may be called off the UI thread, so the view change is posted to it.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				voiceHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
				voiceButton.setIconResource(
						visible ? R.drawable.baseline_arrow_drop_down_24 : R.drawable.baseline_record_voice_over_24
				);
			}
		});
	}
	
	// ----------------------  text functions  ----------------------
	
	void setLoading(final boolean loading)
	{
		D.w("on=" + loading);
		// Switches between the playback controls and the progress row. Engine callbacks call this
		// too, hence the post to the UI thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				controlsLinearLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
				loadingLinearLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	void setPause(final boolean enabled)
	{
		D.w("on=" + enabled);
		// Enables or disables the pause button and always resets its icon to the pause image.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				pauseButton.setEnabled(enabled);
				pauseButton.setIconResource(R.drawable.baseline_pause_24);
			}
		});
	}
	
	String getText()
	{
		// Takes the selection, or, without one, the text from the cursor to the end. For "Hello
		// world" with the cursor at 6 this gives "world". With the cursor at the end the result is
		// empty after trimming, so the whole document is used instead.
		String text = editor.hasSelection() ? editor.getSelectedText() :
		              editor.getText().toString().substring(editor.getSelectionStart());
		text = text.trim();
		if (text.isEmpty())
			text = editor.getText().toString().trim();
		
		// Longer input would be refused by the engine, so the text is cut to the platform maximum
		// and the user is told.
		final int maxInputLen = TextToSpeech.getMaxSpeechInputLength();
		if (text.length() > maxInputLen)
		{
			text = text.substring(0, maxInputLen);
			activity.showMessage("Due to speech engine limitation, only first " + maxInputLen + " characters will be read");
		}
		// Empty text reaches this point only when the whole document is blank; returning null
		// makes loadText report that.
		if (text.isEmpty()) // after trim
		{
			activity.showMessage("No text to read");
			return null;
		}
		return text;
	}
	
	static Uri copyAudioFile(Context context, File src, String dstFileBaseName) throws IOException
	{
		// Writes the WAV through MediaStore into shared storage and returns the new content URI. A
		// null collection or a failed insert throws an Error, and a failed copy rethrows its
		// IOException.
		ContentResolver resolver = context.getContentResolver();
		
		// Find the URI for the audio collection
		Uri audioCollection = Build.VERSION.SDK_INT >= 29 ?
		                      MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
		                      MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		D.w("audioCollection=" + audioCollection);
		if (audioCollection == null)
			throw (new Error("Invalid audioCollection=" + audioCollection));
		
		String dstFileName = dstFileBaseName + ".wav";
		ContentValues cV = new ContentValues();
		// From API 29 the entry is marked pending while it is written. Before API 29,
		// SaveLocationHelper picks an unused name in Downloads, its path is stored in DATA, and
		// DISPLAY_NAME follows that chosen name.
		if (Build.VERSION.SDK_INT >= 29)
		{
			cV.put(MediaStore.Audio.Media.IS_PENDING, 1);
		}
		else
		{
			File dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			D.w("dstDir=" + dstDir);
			File dstFile = SaveLocationHelper.createNextNonExistentFile(dstDir, dstFileBaseName, ".wav");
			D.w("dstFile=" + dstFile);
			dstFileName = dstFile.getName();
			D.w("dstFilename=" + dstFileName);
			cV.put(MediaStore.Audio.Media.DATA, dstFile.getPath());
		}
		cV.put(MediaStore.Audio.Media.DISPLAY_NAME, dstFileName);
		
		// Keeps a handle to the new audio file's URI, it is updated later.
		Uri dstUri = resolver.insert(audioCollection, cV);
		D.w("dstUri=" + dstUri);
		
		if (dstUri == null)
			throw (new Error("Invalid dstUri=" + dstUri));
		
		FileInputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			out = resolver.openOutputStream(dstUri, "wt"); //OutputStream in case of file, not FileOutputStream
			IS.copyStream(in, out);
		}
		catch (IOException e)
		{
			// A failed copy removes the half-made entry, so no partial file stays in the
			// collection, and the exception then goes to the caller.
			resolver.delete(dstUri, null, null);
			throw e;
		}
		finally
		{
			// Both streams are closed whether or not the copy worked.
			if (in != null) IS.close(in);
			if (out != null) IS.close(out);
		}
		
		if (Build.VERSION.SDK_INT >= 29)
		{
			cV.clear();
			// Clearing the pending flag publishes the finished file.
			cV.put(MediaStore.Audio.Media.IS_PENDING, 0);
			resolver.update(dstUri, cV, null, null);
		}
		
		return dstUri;
	}
	
	// ============================================================================
	//                   LONG GENERATING SPEECH
	// ============================================================================
	
	public void setVisibility(boolean visible)
	{
		this.visible = visible;
		if (visible)
		{
			speechOptionsHolder.setVisibility(View.VISIBLE);
			// Each time the panel is shown, the engine is started again and every list is rebuilt,
			// so choices are reloaded from the persisted ids.
			init();
		}
		else
		{
			speechOptionsHolder.setVisibility(View.GONE);
		}
	}
	
	// --------------------------  global  tts  -------------------------------
	
	private void init()
	{
		D.wc("tts=" + tts);
		// An older instance is shut down before the new one replaces it. The engine list is
		// cleared as well, unlike in initEngine, which keeps it.
		if (tts != null)
		{
			tts.shutdown();
			setLoading(false); // a synthesis cut off by shutdown never reports back
		}
		ttsInitialized = false;
		enginesList.clear();
		enginesAdapter.notifyDataSetChanged();
		localesList.clear();
		localesAdapter.notifyDataSetChanged();
		voicesList.clear();
		voicesAdapter.notifyDataSetChanged();
		
		tts = new TextToSpeech(
				activity,
				new TextToSpeech.OnInitListener()
				{
					// On success fills locales spinner and engines spinner
					@Override
					public void onInit(final int status)
					{
						D.w("status=" + status);
						
						// The callback touches spinners and adapters, so its work is posted to the
						// UI thread.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (status != TextToSpeech.SUCCESS)
									tts = null;
								else if (tts != null)
								{
									// fill engines spinner
									updateEngines();
									
									// recreate tts with the right engine
									if (selectedEngine != null && selectedEngine != defaultEngine)
									{
										D.w("set previous engine=" + selectedEngine);
										initEngine(selectedEngine.packageName);
										return;
									}
									D.w("current engine package: " + tts.getDefaultEngine());
									
									engineVoices = tts.getVoices();
									D.w("engineVoices=" + engineVoices);
									// An engine that reports no voices is treated like a failed
									// start, so the missing-provider dialog is shown.
									if (engineVoices == null || engineVoices.size() <= 0)
										tts = null;
								}
								
								D.w("tts=" + tts);
								if (tts == null)
								{
									D.w("Speech unavailable or device must be restarted");
									showTtsMissingMessage();
									return;
								}
								
								D.w("getMaxSpeechInputLength=" + TextToSpeech.getMaxSpeechInputLength());
								
								// The flag is set only now, so the locale selection made by
								// updateLocales reaches setLocale through the spinner listener.
								ttsInitialized = true;
								updateLocales();
							}
						});
					}
				}
		);
	}
	
	private void updateEngines()
	{
		enginesList.clear();
		// Each start builds fresh Engine objects. The engine whose package is the instance's
		// default engine becomes defaultEngine.
		for (TextToSpeech.EngineInfo engineInfo : tts.getEngines())
		{
			D.w("engineInfo=" + engineInfo);
			D.w("engineInfo.label=" + engineInfo.label);
			D.w("engineInfo.name=" + engineInfo.name);
			Engine engine = new Engine(engineInfo.name, engineInfo.label);
			enginesList.add(engine);
			if (engine.packageName.equals(tts.getDefaultEngine()))
				defaultEngine = engine;
		}
		enginesAdapter.notifyDataSetChanged();
		
		// Sorting by label keeps the spinner order independent of the order in which engines are
		// listed.
		Collections.sort(enginesList, new Comparator<Engine>()
		{
			@Override
			public int compare(Engine e1, Engine e2)
			{
				return e1.name.compareTo(e2.name);
			}
		});
		D.w("enginesList=" + enginesList);
		enginesAdapter.notifyDataSetChanged();
		
		// select previously persisted or default engine
		D.w("selectedEngine=" + selectedEngineId);
		// Engines are compared by identity, so the selection is looked up by package name in the
		// new list. A persisted package that is no longer listed gives null, so indexOf returns -1
		// and the first entry is selected.
		selectedEngine = selectedEngineId != null ? getEngine(selectedEngineId) : defaultEngine;
		
		int index = enginesList.indexOf(selectedEngine);
		D.w("index=" + index);
		if (index < 0)
			index = 0;
		enginesSpinner.setSelection(index);
	}
	
	private Engine getEngine(String packageName)
	{
		for (Engine engine : enginesList)
			if (engine.packageName.equals(packageName))
				return engine;
		return null;
	}
	
	// Load new engine and rebuilds voices list
	private void setEngine(Engine newEngine)
	{
		D.w("newEngine=" + newEngine);
		// Identity check: the same object means this engine is already running, so reporting the
		// current selection again restarts nothing.
		if (newEngine == selectedEngine)
		{
			D.w("skip: same engine=" + selectedEngine);
			return;
		}
		
		selectedEngine = newEngine;
		selectedEngineId = newEngine.packageName;
		initEngine(newEngine.packageName); // recreate tts with the right engine
	}
	
	private void initEngine(String enginePackage)
	{
		D.wc("enginePackage=" + enginePackage);
		// Restarts speech bound to the given package. The engine list stays, while locales and
		// voices are cleared until the new voices arrive.
		if (tts != null)
		{
			tts.shutdown();
			setLoading(false); // a synthesis cut off by shutdown never reports back
		}
		ttsInitialized = false;
		localesList.clear();
		localesAdapter.notifyDataSetChanged();
		voicesList.clear();
		voicesAdapter.notifyDataSetChanged();
		
		// The trailing package argument binds the instance to that engine instead of the system
		// default.
		tts = new TextToSpeech(
				activity,
				new TextToSpeech.OnInitListener()
				{
					@Override
					public void onInit(final int status)
					{
						D.w("status=" + status);
						
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (status != TextToSpeech.SUCCESS)
									tts = null;
								else
								{
									D.w("current engine package: " + tts.getDefaultEngine());
									
									engineVoices = tts.getVoices();
									D.w("engineVoices=" + engineVoices);
									if (engineVoices == null || engineVoices.size() <= 0)
										tts = null;
								}
								
								D.w("tts=" + tts);
								if (tts == null)
								{
									D.w("Speech unavailable or device must be restarted");
									showTtsMissingMessage();
									return;
								}
								
								D.w("getMaxSpeechInputLength=" + TextToSpeech.getMaxSpeechInputLength());
								
								ttsInitialized = true;
								updateLocales();
							}
						});
					}
				}, enginePackage
		);
	}
	
	void showTtsMissingMessage()
	{
		// The dialog needs an active activity; otherwise nothing is shown.
		if (!activity.isActive()) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Missing voice");
		builder.setMessage("No text-to-speech provider is installed.");
		// The positive button passes a store listing address, built from GOOGLE_TTS_PACKAGE, to
		// AH.launchUrl.
		builder.setPositiveButton("Install Google voices",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						AH.launchUrl(activity, "https://play.google.com/store/apps/details?id="
												+ GOOGLE_TTS_PACKAGE);
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private boolean isSelectedLocale(Voice voice)
	{
		// This is an exact Locale match, so a voice for en-US does not match a selected en.
		return voice.getLocale().equals(selectedLocale);
	}
	
	private void updateLocales()
	{
		localesList.clear();
		D.w("tts=" + tts);
		// Collects each distinct locale once, in the order the voices are met, before sorting by
		// display name.
		for (Voice voice : engineVoices)
		{
			Locale locale = voice.getLocale();
			if (!localesList.contains(locale))
				localesList.add(locale);
		}
		
		Collections.sort(localesList, new Comparator<Locale>()
		{
			@Override
			public int compare(Locale e1, Locale e2)
			{ return e1.getDisplayName().compareTo(e2.getDisplayName()); }
		});
		D.w("localesList=" + localesList);
		localesAdapter.notifyDataSetChanged();
		
		// select previously persisted or default
		D.w("selectedLocale=" + selectedLocaleId);
		// Uses the persisted tag or else the device locale. If that locale is not in the list,
		// index 0 is selected, and the spinner listener then passes the entry actually shown to
		// setLocale.
		Locale selectedLocale2 = selectedLocaleId != null ? Locale.forLanguageTag(selectedLocaleId) : Locale.getDefault();
		selectedLocale = selectedLocale2;
		
		int index = localesList.indexOf(selectedLocale2);
		D.w("index=" + index);
		if (index < 0)
			index = 0;
		localesSpinner.setSelection(index);
	}
	
	private void setLocale(Locale newLocale)
	{
		selectedLocale = newLocale;
		// The tag is what gets serialized; toLanguageTag and forLanguageTag convert between it and
		// the Locale, for example en-US and "en-US".
		selectedLocaleId = newLocale.toLanguageTag();
		updateVoicesList();
	}
	
	// rebuilds voices list for the selected locale and selects a voice
	private void updateVoicesList()
	{
		try
		{
			// Keeps only the voices of the selected locale, sorted by name.
			voicesList.clear();
			for (Voice voice : engineVoices)
				if (isSelectedLocale(voice))
					voicesList.add(voice);
			
			Collections.sort(voicesList, new Comparator<Voice>()
			{
				@Override
				public int compare(Voice voice1, Voice voice2)
				{ return voice1.getName().compareTo(voice2.getName()); }
			});
			D.w("voiceList=" + voicesList);
			voicesAdapter.notifyDataSetChanged();
			
			// select previously persisted or default
			Voice selectedVoice2 = selectedVoiceId != null && containsVoiceName(selectedVoiceId) ? getVoice(selectedVoiceId) : voicesList.get(0);
			
			int index = voicesList.indexOf(selectedVoice2);
			D.w("index=" + index);
			if (index < 0)
				index = 0;
			voicesSpinner.setSelection(index);
			
			// The voice is set directly as well as through the spinner, so the engine gets it even
			// when the spinner position does not change.
			setVoice(selectedVoice2);
		}
		catch (Throwable e)
		{
			A.sendNonFatalException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches the filtered voicesList, so a name belonging to another locale is not found.
	 */
	boolean containsVoiceName(String voiceName)
	{
		for (Voice voice : voicesList)
			if (voice.getName().equals(voiceName))
				return true;
		return false;
	}
	
	Voice getVoice(String voiceName)
	{
		// Searches every engine voice; updateVoicesList checks containsVoiceName before calling
		// this.
		for (Voice voice : engineVoices)
			if (voice.getName().equals(voiceName))
				return voice;
		return null;
	}
	
	private void setVoice(Voice voice)
	{
		D.w("voice=" + voice);
		if (voice == null)
			throw (new Error("Invalid voice=" + voice));
		// The voice name is persisted so updateVoicesList can restore it.
		selectedVoiceId = voice.getName();
		tts.setVoice(voice);
		D.w("tts voice set to: " + voice.getName());
		// Audio made with the old voice is stopped and deleted, so the next read or download uses
		// the new voice.
		releaseMediaPlayer();
		resetFileCache();
	}
	
	public boolean getVisibility()
	{
		return visible;
	}
	
	public void loadText(String text, final OnFinishedListener onFinishListener)
	{
		// The checks run in order. A cached file is returned first, even when text is null or tts
		// is gone, and each early return still calls the listener.
		if (tmpFile != null)
		{
			onFinishListener.onFinished(tmpFile, true);
			return;
		}
		else if (text == null)
		{
			activity.showMessage("No text to read");
			onFinishListener.onFinished(null, false);
			return;
		}
		else if (tts == null)
		{
			activity.showMessage("Not initialized. Restart panel.");
			onFinishListener.onFinished(null, false);
			return;
		}
		
		D.w("generating text.length()=" + text.length());
		setLoading(true);
		// Removing the previous listener before stop keeps callbacks from a cut-off earlier
		// synthesis away from the earlier request's listener.
		tts.setOnUtteranceProgressListener(null);
		tts.stop(); //stop another process if executing
		
		// Each call gets a new utterance id, for example "1" and then "2", which onExportFinished
		// compares with the id that finished.
		final String uid = String.valueOf(UNQID++);
		D.w("uid=" + uid);
		// Every synthesis writes the same cache file, so only one generated audio exists at a
		// time.
		final File file = new File(activity.getCacheDir() + "/tmp_tts.wav");
		D.w("file=" + file);
		D.w("file.exists()=" + file.exists());
		
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onStart(String s)
			{
			}
			
			@Override
			public void onDone(String utteranceId)
			{
				// This is the success path. Only the onError overload with an errorCode ends the
				// request as a failure.
				onExportFinished(utteranceId, false);
			}
			
			@Override
			public void onError(String utteranceId)
			{
			}
			
			@Override
			public void onError(String utteranceId, int errorCode)
			{
				D.w("onError utteranceId=" + utteranceId + ", errorCode=" + errorCode);
				onExportFinished(utteranceId, true);
			}
			
			private void onExportFinished(String utteranceId, boolean error)
			{
				D.w("");
				// The loading row is cleared for both outcomes. On error the cache is dropped and
				// the listener gets null and false; on success the file is cached in tmpFile and
				// passed on with true.
				setLoading(false);
				D.w("error=" + error);
				if (error)
				{
					resetFileCache();
					activity.showMessage("Error generating audio");
					onFinishListener.onFinished(null, false);
				}
				else
				{
					D.w("");
					boolean sameUID = utteranceId.equals(uid);
					D.w("sameUtteranceId=" + sameUID);
					if (!sameUID)
					{
						D.w("handle err");
						resetFileCache();
						throw new Error("uid=" + uid + " must be equal to utteranceId=" + utteranceId);
					}
					tmpFile = file;
					D.w(">tmpFile=" + tmpFile);
					
					D.w("onFinishListener=" + onFinishListener);
					onFinishListener.onFinished(file, true);
				}
			}
		});
		
		// Synthesis runs in the background and its result arrives through the listener above. The
		// return value only tells whether the request was accepted.
		int added = tts.synthesizeToFile(text, new Bundle(), file, uid);
		D.w("added=" + added);
		if (added == TextToSpeech.ERROR)
			D.w("Error creating speech file for text.length():\n" + text.length());
	}
	
	/**
	 * Callback for loadText: it receives the file and true on success, or null and false
	 * otherwise.
	 */
	public interface OnFinishedListener
	{
		public void onFinished(File file, boolean success);
	}
	
	private void playFile(Uri uri)
	{
		D.w("uri=" + uri);
		// Creates and starts a player for the file and enables pause. On completion the player is
		// released, which disables pause again.
		mediaPlayer = MediaPlayer.create(activity, uri);
		mediaPlayer.start();
		setPause(true);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				D.w("play completed");
				releaseMediaPlayer();
			}
		});
	}
	
	private void releaseMediaPlayer()
	{
		// Pause is disabled first, even when no player exists.
		setPause(false);
		if (mediaPlayer != null)
		{
			// A playing player is stopped before release. Nulling the field turns later pause
			// clicks into no-ops.
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	private void resetFileCache()
	{
		D.wc("");
		// Deleting the file and nulling tmpFile makes the next loadText synthesize again.
		if (tmpFile != null)
		{
			boolean deleted = tmpFile.delete();
			D.w("deleted=" + deleted);
			tmpFile = null;
			D.w(">tmpFile" + tmpFile);
		}
	}
	
	/**
	 * One engine choice: packageName binds TextToSpeech and is what gets persisted, and name is
	 * the label shown in the spinner. equals is not overridden, so list lookups and comparisons go
	 * by identity.
	 */
	static class Engine
	{
		String packageName, name;
		
		public Engine(String packageName, String name)
		{
			this.packageName = packageName;
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return "Engine{" +
					"packageName='" + packageName + '\'' +
					", name='" + name + '\'' +
					'}';
		}
	}
}
