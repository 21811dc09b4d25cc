/*
 * An activity for editing user translations of the app's English strings into the configured
 * language, shown as a searchable list. initListView loads every translatable item, fills its
 * saved and app-provided strings, marks items that have a stored preference as translated, and
 * binds a filtered copy of the list to the adapter. Saving resolves a non-English target language,
 * writes changed items to preferences, bumps a persisted version counter, writes a JSON file into
 * a Translations directory and then starts a server upload. Imports from that file or from a
 * server task overwrite matching items in memory. Static helpers move preferences stored under
 * "en" to another language.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.TranslationActivityState;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.TranslationAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.adapter.worker.TranslationImportFromServerTask;
import com.solvelin.appsupport.adapter.worker.TranslationSaveChangesToServerTask;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmWithCheckbox;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.util.ArrayList;

public class TranslationActivity extends BaseActivity<BaseApplication, TranslationActivityState>
{
	/**
	 * The extension is used both to look up the MIME type and to build the file name that import
	 * looks for, so the two stay consistent.
	 */
	public static final String TRANSLATION_FILE_EXT = "json";
	/**
	 * Resolved once when the class loads and passed to IS.generateFile both when exporting and
	 * when looking up the import file.
	 */
	public static final String TRANSLATION_FILE_MIMETYPE = MimeTypeMap.getSingleton().getMimeTypeFromExtension(TRANSLATION_FILE_EXT);
	
	/**
	 * allTranslationItems holds every item and drives saving, export and import.
	 * displayedTranslationItems is the adapter's backing list, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	ArrayList<TranslationItem> allTranslationItems, displayedTranslationItems;
	TranslationAdapter translationAdapter;
	
	/**
	 * Stored in lowercase by the search listener; null or empty means no filter.
	 */
	String query; // search
	/**
	 * Taken from app.settLanguage whenever the list is built. It is the key prefix for reading
	 * preferences, the default export language and part of the local file name.
	 */
	String configLangCode;
	
	/**
	 * Rebuilds the displayed subset from allTranslationItems using the current query and then
	 * notifies the adapter. It does nothing until initListView has created both the list and the
	 * adapter.
	 */
	private void updateTranslationsList()
	{
		// list not initialized yet
		if (allTranslationItems == null || translationAdapter == null)
			return;
		
		// filter stage
		displayedTranslationItems.clear();
		
		// The already lowercased query is passed to item.contains; the matching rules live in
		// TranslationItem.
		for (TranslationItem item : allTranslationItems)
			if (query == null || query.length() == 0 || item.contains(query))
				displayedTranslationItems.add(item);
		
		// final stage
		translationAdapter.notifyDataSetChanged();
	}
	
	@Override
	public String getActionbarTitle()
	{
		return "Edit Translation";
	}
	
	@Override
	protected boolean hasDrawer()
	{
		return false;
	}
	
	@Override
	public Class<?> getPreferenceClass()
	{
		return null;
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_edit_translation;
	}
	
	@Override
	protected void initContentLayout()
	{
		super.initContentLayout();
		
		// With pending changes the activity closes only after a successful save; with none it
		// finishes at once.
		final FloatingActionButton doneFloatingActionButton = findViewById(R.id.doneFloatingActionButton);
		doneFloatingActionButton.setImageResource(R.drawable.baseline_check_24);
		doneFloatingActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// commit and close activity
				if (isAtLeastOneChange())
					saveChangesAndApplyToActivity(true);
				else
					finish();
			}
		});
		
		// Runs after super.initContentLayout because it looks up views inside getContainerView.
		initListView();
	}
	
	/**
	 * Builds all list state from scratch and is also called on configuration change. Each call
	 * replaces allTranslationItems with a fresh list from LG, so edits held on the previous items
	 * are not carried over.
	 */
	void initListView()
	{
		final ViewGroup containerView = getContainerView();
		
		configLangCode = app.settLanguage;
		
		// all translatable english strings
		allTranslationItems = LG.getEnglishTranslatableStrings(this);
		
		// all items in the adapter, to be filtered by query
		displayedTranslationItems = new ArrayList<>();
		
		int translationsCount = 0;
		// For each item, the saved string comes from current resources and appForeignString from
		// BaseResources. The item is marked translated only when a preference exists for
		// configLangCode, and translationsCount counts those items.
		for (int nameIndex = 0; nameIndex < allTranslationItems.size(); nameIndex++)
		{
			TranslationItem item = allTranslationItems.get(nameIndex);
			
			int resId = item.resourceId;
			item.setSavedString(getString(resId));
			item.appForeignString = BaseResources.getAppTranslatedString(this, resId);
			
			// The key is built from the resource entry name; a null result means no user
			// translation is stored for this language.
			String savedForeignString = AH.getSettings(this).getString(LG.getTranslationPreferenceKeyFromResourceName(configLangCode, getResources().getResourceEntryName(resId)), null);
			if (savedForeignString == null)
				item.setTranslated(false);
			else
			{
				item.setTranslated(true);
				translationsCount++;
			}
		}
		
		ListView lv = containerView.findViewById(R.id.language_strings);
		translationAdapter = new TranslationAdapter(this, R.layout.translation_schema, displayedTranslationItems);
		lv.setAdapter(translationAdapter);
		lv.setItemsCanFocus(true);
		
		((TextView)containerView.findViewById(R.id.to_language_column_name)).setText("ENGLISH");
		((TextView)containerView.findViewById(R.id.from_language_column_name)).setText(new Languages(app).getLanguageTitle(configLangCode).toUpperCase());
		
		// The first fill applies any query that is already set.
		updateTranslationsList();
		
		// Copied into a final local so the anonymous classes below can capture it.
		final int finalTranslationsCount = translationsCount;
		// Once the read/write permission is handled, the Android 11 location notice is shown.
		// After it closes, an import is offered only if this language has no stored translations,
		// for example when a language is opened for the first time.
		runHandledWithReadWritePermissions(new Runnable()
		{
			@Override
			public void run()
			{
				// warn about Android 11 translation file location change
				showApi30TranslationLocationChangedWarning(new CompletionListener()
				{
					@Override
					public void onComplete(boolean success, Throwable t)
					{
						// The success flag and throwable are ignored; only the count decides
						// whether to offer an import.
						if (finalTranslationsCount == 0)
							importPreviousTranslations();
					}
				});
			}
		});
	}
	
	/**
	 * Linear search that returns the first item whose name matches, or -1. Each call is O(n), so
	 * an import of m entries costs O(n·m).
	 */
	int getTranslationNameIndex(String name)
	{
		for (int i = 0; i < allTranslationItems.size(); i++)
			if (allTranslationItems.get(i).name.equals(name))
				return i;
		
		return -1;
	}
	
	/**
	 * True as soon as any item is flagged modified or its foreignString differs from
	 * savedForeignString. savedForeignString must be non-null for every item because equals is
	 * called on it.
	 */
	public boolean isAtLeastOneChange()
	{
		if (allTranslationItems != null)
			for (int i = 0; i < allTranslationItems.size(); i++)
			{
				TranslationItem item = allTranslationItems.get(i);
				if (item.modified || !item.savedForeignString.equals(item.foreignString))
				{
					D.w("CHANGE FOUND: item.savedForeignString=" + item.savedForeignString + ", item.foreignString=" + item.foreignString);
					return true;
				}
			}
		
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// Yes saves and finishes only if the save succeeds; No falls through to the default back
		// behaviour and drops the edits.
		if (isAtLeastOneChange())
		{
			DialogConfirm.show(this, "Changes unsaved", "Want to save changes?", "Yes", "No", new LIS.OnFinishedListener()
			{
				@Override
				public void onFinished(boolean b)
				{
					if (b)
						saveChangesAndApplyToActivity(true);
					else
						TranslationActivity.super.onBackPressed();
				}
			});
		}
		else
			super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The views are rebuilt after the superclass has handled the change, which reloads items
		// from resources.
		super.onConfigurationChanged(newConfig);
		// rebuild adapter views
		initListView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Search
		final MenuItem searchItem = menu.add("Search");
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchItem.setIcon(DH.getDrawableTintedMenuAction(this, android.R.drawable.ic_menu_search));
		
		// Each search stores the lowercased query, or null, and refilters the list at once.
		WH.initSearchView(this, state, searchItem, new WH.OnSearchListener()
		{
			@Override
			public void onSearch(String query, Boolean lastSubmissionTypeSubmit)
			{
				TranslationActivity.this.query = query != null ? query.toLowerCase() : null;
				updateTranslationsList();
			}
		});
		
		// Save: save and restart to apply translation
		final MenuItem saveItem = menu.add("Save");
		// Saving with false restarts the activity after a successful save so the new translation
		// takes effect.
		saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				saveChangesAndApplyToActivity(false);
				return false;
			}
		});
		
		// Undo: discard unsaved changes by restarting
		final MenuItem undoItem = menu.add("Undo");
		// Undo discards edits by asking to restart and reloading; it does not reset items in
		// place.
		undoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (isAtLeastOneChange())
					DialogConfirm.show(TranslationActivity.this, "Undo unsaved changes", "Lose all unsaved changes?", new Runnable()
					{
						public void run()
						{
							applyChangesToActivity(false);
						}
					});
				else
					showMessage("You have made no changes to your translations");
				return false;
			}
		});
		
		// Import/restore user saved translations
		final SubMenu importSubmenu = menu.addSubMenu("Import your translations...");
		
		// Imports the server copy for the configured language.
		final MenuItem developersItem = importSubmenu.add("...sent to developers");
		developersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				importFromServer(configLangCode);
				return false;
			}
		});
		
		// Reads the JSON file written by exportToFile for the configured language.
		final MenuItem localFileItem = importSubmenu.add("...saved to local file");
		localFileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				importFromFile();
				return false;
			}
		});

		// View device information sent to server
		final MenuItem parametersItem = menu.add("View sent device information");
		parametersItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The dialog lists exactly the values assembled here: language, device name,
				// Android release and SDK, and Android id.
				DialogInfo.show(TranslationActivity.this, "View sent device information", "language: " + configLangCode + "\ndevice: " + D._getDeviceName() +
					"\nandroid: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\nid: " + D.getAndroidId(TranslationActivity.this) + "\n\n" +
					"Note: your public IP is always known by the servers or websites you access and can be used to filter spam.", "Close", null);
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Resolves the export language first; a null code means the user cancelled, and the callback
	 * gets false. A different code is returned only when configLangCode is "en" and another
	 * language was picked. In that case the app language is switched and translated items are
	 * written too. For example, with "en" configured and "fr" chosen, items translated under "en"
	 * are saved under "fr" keys.
	 */
	public void saveChanges(final Runnable1<Boolean> onFinishedRunnable)
	{
		validateExportLanguage(configLangCode, new Runnable1<String>()
		{
			@Override
			public void run(String langCode)
			{
				// cancelled
				if (langCode == null)
				{
					onFinishedRunnable.run(false);
					return;
				}
				
				if (!langCode.equals(configLangCode))
				{
					app.setLanguageAndUpdateContext(langCode);
					
					// language changed: also save already translated strings under the new language
					exportChanges(langCode, true, onFinishedRunnable);
				}
				else
					exportChanges(langCode, false, onFinishedRunnable);
			}
		});
	}
	
	/**
	 * Save the edited strings to preferences for the given language, then export them to file and server.
	 *
	 * @param includeTranslated If false: only modified strings are saved to preferences. If true: unmodified but translated strings are saved too
	 */
	public void exportChanges(final String exportLangCode, boolean includeTranslated, final Runnable1<Boolean> onFinishedRunnable)
	{
		// English is rejected outright; through saveChanges the code has already been checked by
		// validateExportLanguage.
		if (exportLangCode.equals("en"))
			throw new Error("Invalid exportLangCode=" + exportLangCode);
		
		SharedPreferences.Editor editor = AH.getSettings(this).edit();
		
		// Only modified items go into the server payload; includeTranslated affects preferences
		// only.
		final Changes changes = new Changes(exportLangCode);
		for (int i = 0; i < allTranslationItems.size(); i++)
		{
			TranslationItem item = allTranslationItems.get(i);
			// validateForeignString runs before the modified and translated flags are read; its
			// effect is defined in TranslationItem.
			item.validateForeignString();
			
			if (item.modified)
			{
				D.w("added to changes: item.name=" + item.name);
				changes.items.add(item);
			}
			
			String prefKey = LG.getTranslationPreferenceKey(exportLangCode, item.name);
			// && binds tighter than ||, so this reads as modified || (includeTranslated &&
			// translated).
			if (item.modified || includeTranslated && item.translated)
			{
				// An empty translation removes the key, so on the next load the item counts as
				// untranslated.
				if (item.foreignString.equals(""))
					editor.remove(prefKey);
				else
				{
					D.w("saving to pref: key=" + prefKey + ", item.foreignString=" + item.foreignString);
					editor.putString(prefKey, item.foreignString);
				}
				// Commits synchronously after each written item rather than once at the end.
				editor.commit();
			}
		}
		
		// The version is bumped before, and regardless of, the file export result.
		updateTranslationVersion(this);
		
		// The server upload and the success callback run inside the file export callback, and
		// only when the file export reports success.
		exportToFile(exportLangCode, new Runnable1<Boolean>()
		{
			@Override
			public void run(Boolean success)
			{
				if (!success)
				{
					onFinishedRunnable.run(false);
					return;
				}
				
				exportToServer(changes);
				
				// successful save
				onFinishedRunnable.run(true);
			}
		});
	}
	
	/**
	 * Increments the activity's counter and persists it under "user_translation_version".
	 */
	static void updateTranslationVersion(BaseActivity a)
	{
		// increment and persist the user translation version
		a.currentUserTranslationVersion += 1;
		AH.setSetting(a, "user_translation_version", a.currentUserTranslationVersion);
	}
	
	/**
	 * Payload for the server task: the target language and the items modified in this session.
	 */
	public static class Changes
	{
		public String langCode;
		
		public ArrayList<TranslationItem> items;
		
		public Changes(String pLangCode)
		{
			langCode = pLangCode;
			items = new ArrayList<>();
		}
	}
	
	/**
	 * The upload runs as a separate task and is not awaited; the save callback in exportChanges
	 * runs right after it starts.
	 */
	void exportToServer(final Changes changes)
	{
		if (changes.langCode.equals("en"))
			throw new Error("Invalid changes.langCode=" + changes.langCode);
		
		new TranslationSaveChangesToServerTask(TranslationActivity.this).execute(changes);
	}
	
	/**
	 * Builds the name without an extension; for package com.example.app and "fr" it gives
	 * "translation_com.example.app_fr".
	 */
	private static String getTranslationsFilename(BaseActivity a, String langCode)
	{
		return "translation_" + a.getPackageName() + "_" + langCode;
	}
	
	/**
	 * Finds or creates the "Translations" directory under the storage root. It throws an Error if
	 * the directory cannot be created or is not writable, which callers catch as a Throwable.
	 */
	public static DocumentFile getTranslationsDir(final BaseActivity a)
	{
		DocumentFile documentFile = StorageHelper.getStorageDocumentFile(a);
		
		final String translationsDirName = "Translations";
		DocumentFile translationsFile = documentFile.findFile(translationsDirName);
		if (translationsFile == null)
			translationsFile = documentFile.createDirectory(translationsDirName);
		
		if (translationsFile == null)
			throw new Error("Could not create translationsDirName=" + translationsDirName);
		if (!translationsFile.canWrite())
			throw new Error("Can not write to translationsDocumentFile=" + translationsFile);
		
		return translationsFile;
	}
	
	/**
	 * Save app translation file for current actual language
	 */
	private void exportToFile(final String langCode, final Runnable1<Boolean> onFinishedRunnable)
	{
		// Same English guard as exportChanges, because export only targets a non-English language.
		if (langCode.equals("en"))
			throw new Error("Invalid exportLangCode=" + langCode);
		
		try
		{
			// The same ImportData shape is used as the file format, so importFromFile can parse it
			// with getImportData.
			final TranslationImportFromServerTask.ImportData data = new TranslationImportFromServerTask.ImportData();
			
			// count exported translations. note: deleted translations are not saved to file
			int translationsCount = 0;
			// Items that are translated or modified go into the file; deleted ones are left out
			// and are not counted.
			for (TranslationItem item : allTranslationItems)
				if ((item.translated || item.modified) && !item.isDeleted())
				{
					TranslationImportFromServerTask.ImportTranslation importTranslation = new TranslationImportFromServerTask.ImportTranslation();
					importTranslation.name = item.name;
					importTranslation.translation = item.foreignString;
					
					data.translations.add(importTranslation);

					translationsCount++;
				}
			
			// Serialized before the permission request, so the file holds the state as it was when
			// export was called.
			final String fileContent = new Gson().toJson(data);
			final int finalTranslationsCount = translationsCount;
			IS.requestStoragePermissionAndRun(this, new Runnable()
			{
				@Override
				public void run()
				{
					// save to filesystem
					final DocumentFile translationsFilename = getTranslationsDir(TranslationActivity.this);
					// The failure callback below only shows a message and does not call
					// onFinishedRunnable.
					IS.exportToFileHavingPermission(TranslationActivity.this, IS.generateFile(translationsFilename, getTranslationsFilename(TranslationActivity.this, langCode), TRANSLATION_FILE_MIMETYPE).getUri(), fileContent, new Runnable1<String>()
					{
						@Override
						public void run(String filename)
						{
							showMessage(finalTranslationsCount + " translations exported to " + filename);
							
							onFinishedRunnable.run(true);
						}
					}, new Runnable1<Throwable>()
					{
						@Override
						public void run(Throwable t)
						{
							showMessage("Error exporting translations to file: " + t.getMessage());
						}
					});
				}
				
			});
			
		}
		catch (Throwable t)
		{
			// Failures raised while building the data or during this call report false to the
			// caller.
			showMessage("Error exporting translations to file. " + t.getMessage());
			onFinishedRunnable.run(false);
			return;
		}
	}
	
	/**
	 * Moves every user translation key of the previous language to the new one and removes the old
	 * key. Key "ut_en_app_name" split with limit 3 gives ["ut", "en", "app_name"], so names
	 * containing underscores stay whole. It commits only if at least one key moved, returns that
	 * flag, and throws on null or equal codes.
	 */
	private static boolean changeSavedTranslationsLanguage(BaseActivity a, String prevLangCode, String actualLangCode)
	{
		if (prevLangCode == null || actualLangCode == null || prevLangCode.equals(actualLangCode))
			throw new Error("invalid parameters: fromLangCode=" + prevLangCode);
		
		SharedPreferences sp = AH.getSettings(a);
		SharedPreferences.Editor editor = sp.edit();
		
		boolean transfered = false;
		// Iterates the map returned by getAll while queuing edits; nothing changes until commit.
		for (String key : sp.getAll().keySet())
			if (key.startsWith("ut_")) // user translation key
			{
				String[] sa = key.split("_", 3);
				if (!sa[1].equals(prevLangCode))
					continue;
				
				String translationName = sa[2];
				String translatedValue = sp.getString(key, null);
				String newKey = LG.getTranslationPreferenceKey(actualLangCode, translationName);
				
				editor.putString(newKey, translatedValue);
				editor.remove(key);
				transfered = true;
			}
		
		if (transfered)
			editor.commit();
		
		return transfered;
	}
	
	/**
	 * Move translations saved as English to a language chosen by the user
	 */
	public static void fixTranslations(final BaseActivity activity, final Runnable1<Boolean> onFinishedRunnable)
	{
		// Runs only when the app reports user translations for "en"; otherwise it reports false
		// immediately. A null choice shows a message and returns false without calling
		// onFinishedRunnable.
		if (activity.app.isUserTranslatedLanguageCode("en"))
			DialogChooseLocale.show(activity, "Your translations language",
				"Please choose your translations language.\nYour translations will be moved from English to the actual language.",
				new Function1<Boolean, LanguageItem>()
				{
					@Override
					public Boolean run(LanguageItem langItem)
					{
						if (langItem == null)
						{
							activity.showMessage("You must choose a language");
							return false;
						}
						
						String langCode = langItem.code;
						boolean transfered = changeSavedTranslationsLanguage(activity, "en", langCode);
						if (transfered)
						{
							// After a move, bumps the version, refreshes the app's translated
							// language codes and sets the new language on the activity, the
							// application and both of its contexts.
							updateTranslationVersion(activity);
							activity.app.updateTranslatedLanguageCodes();
							activity.app.setLanguageAndUpdateContext(langCode);
							LG.setContextLanguage(activity, langCode);
							LG.setContextLanguage(activity.app, langCode);
							LG.setContextLanguage(activity.app.getBaseContext(), langCode);
							LG.setContextLanguage(activity.app.getApplicationContext(), langCode);
						}
						onFinishedRunnable.run(transfered);
						return true;
					}
				}
			);
		else
			onFinishedRunnable.run(false);
	}
	
	/**
	 * Ask for a non-English export language when the configured language is English, otherwise use the proposed one
	 */
	public void validateExportLanguage(final String proposedLangCode, final Runnable1<String> onFinishedRunnable)
	{
		// The choice depends on configLangCode, not on proposedLangCode. Picking "en" shows a
		// message and returns false without a callback, and a null choice passes null on as a
		// cancellation.
		if (configLangCode.equals("en"))
			DialogChooseLocale.show(TranslationActivity.this, "Choose translations language",
				"Note for existing users: English to English translations are no longer allowed",
				new Function1<Boolean, LanguageItem>()
				{
					public Boolean run(LanguageItem langItem)
					{
						if (langItem == null)
							onFinishedRunnable.run(null);
						else
						{
							if (langItem.code.equals("en"))
							{
								showMessage("English to English translations are not valid and are no longer allowed");
								return false;
							}
							
							onFinishedRunnable.run(langItem.code);
						}
						return true;
					}
				}
			);
		else
			onFinishedRunnable.run(proposedLangCode);
	}
	
	/**
	 * Get the local translation file for the configured language, optionally creating it
	 */
	DocumentFile getLocalImportFile(boolean createFileIfNotExists)
	{
		// Looks up the configured language's file; unlike export, the extension is appended here
		// explicitly.
		final DocumentFile translationsDir = getTranslationsDir(this);
		
		// exportToFile's createFile adds the extension of the MIME type to the name
		final String langFilename = getTranslationsFilename(this, configLangCode) + "." + TRANSLATION_FILE_EXT;
		final DocumentFile file = IS.generateFile(translationsDir, langFilename, createFileIfNotExists, TRANSLATION_FILE_MIMETYPE);
		// Throws only when creation was requested; a plain lookup may return null.
		if (createFileIfNotExists && file == null)
			throw new Error("Could not create langFilename=" + langFilename + " inside " + translationsDir);
		
		return file;
	}
	
	/**
	 * Same as getLocalImportFile(false), but returns null on error
	 */
	DocumentFile getLocalImportFileOrNull()
	{
		// Also catches the Error from getTranslationsDir, reports it as non-fatal and returns
		// null.
		try
		{
			return getLocalImportFile(false);
		}
		catch (Throwable t)
		{
			A.sendNonFatalException(t);
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * If a local backup exists, offers a file import; otherwise offers a server import. Ticking
	 * the checkbox imports the translations stored under "en" instead of the configured language.
	 */
	private void importPreviousTranslations()
	{
		final DocumentFile file = getLocalImportFileOrNull();
		if (file != null && file.exists())
			DialogConfirm.show(this, "Import from local file", "It seems you have a local back-up. Do you want to import your previous translations?", "Yes", "No",
				new LIS.OnFinishedListener()
				{
					public void onFinished(boolean success)
					{
						if (success)
							importFromFile();
					}
				});
		else
			DialogConfirmWithCheckbox.show(this, "Import from developers", "Have you translated this language before?\n\nClick Yes to import your previous translations sent to developers.",
				null,
				"Yes", "No",
				new Runnable2<Boolean, Boolean>()
				{
					public void run(Boolean confirmed, Boolean associateCheckbox)
					{
						if (confirmed)
							importFromServer(associateCheckbox ? "en" : configLangCode);
					}
				});
	}

	/**
	 * After the storage permission, reads and parses the local file and merges it. Any failure is
	 * reported and shown with the file or the expected path.
	 */
	private void importFromFile()
	{
		IS.requestStoragePermissionAndRun(this, new Runnable()
		{
			@Override
			public void run()
			{
				// the file, will use to read data
				DocumentFile file = null;

				try
				{
					file = getLocalImportFile(false);
					if (file == null || !file.exists())
					{
						// file may be null here, and the message then shows "null".
						showMessage("No translation file for language '" + configLangCode + "' found: " + file);
						return;
					}

					// Parsed with the same reader the server task uses, since export wrote the
					// same ImportData format.
					final TranslationImportFromServerTask.ImportData importData = TranslationImportFromServerTask.getImportData(IS.getInputStream(TranslationActivity.this, file.getUri()));
					importTranslations(importData);
				}
				catch (Throwable t)
				{
					A.sendNonFatalException(t);
					t.printStackTrace();
					if (file != null)
						showMessage("Error " + t.getMessage() + " while importing from file " + file);
					else
						showMessage("Error " + t.getMessage() + " while importing from file " + getTranslationsDir(TranslationActivity.this) + "/" + getTranslationsFilename(TranslationActivity.this, configLangCode));
				}
			}
		});
	}
	
	/**
	 * Null data means the load failed: a message is shown and nothing changes. Each entry updates
	 * only an item with the same name and a different translation; unknown names are logged and
	 * skipped. For example, with three entries (one unknown, one identical, one new), count is 1.
	 * The changes stay in memory until the user saves.
	 */
	void importTranslations(TranslationImportFromServerTask.ImportData importData)
	{
		if (importData != null)
		{
			D.w("database RETRIEVE succeeded");
			showMessage("Translations found: " + importData.translations.size());
		}
		else
		{
			D.w("error on database RETRIEVE");
			showMessage("Error opening translation back-up");
			return;
		}
		
		int count = 0;
		for (TranslationImportFromServerTask.ImportTranslation resultTranslation : importData.translations)
		{
			int importedNameIndex = getTranslationNameIndex(resultTranslation.name);
			if (importedNameIndex > -1)
			{
				TranslationItem importedTranslationItem = allTranslationItems.get(importedNameIndex);
				if (!importedTranslationItem.foreignString.equals(resultTranslation.translation))
				{
					importedTranslationItem.setForeignString(resultTranslation.translation);
					count++;

				}
				else
					D.w("same translation: ignored, for : " + resultTranslation.name);
			}
			else
				D.w("WARNING: translation entry not found: " + resultTranslation.name);
		}
		
		// refresh only if something changed
		if (count > 0)
			translationAdapter.notifyDataSetChanged();
		
		showMessage(count + " translations changed");
	}

	// import from server methods
	private void importFromServer(String importLangCode)
	{
		// Overrides the task's result hook to merge the data; null data leads to the error message
		// in importTranslations.
		new TranslationImportFromServerTask(this)
		{
			@Override
			protected void onPostExecute(TranslationImportFromServerTask.ImportData importData)
			{
				importTranslations(importData);
			}
		}.execute(importLangCode);
	}

	/**
	 * The activity is closed or restarted only when the save reports success.
	 */
	private void saveChangesAndApplyToActivity(final boolean closeInsteadOfRestart)
	{
		saveChanges(new Runnable1<Boolean>()
		{
			@Override
			public void run(Boolean success)
			{
				if (success)
					applyChangesToActivity(closeInsteadOfRestart);
			}
		});
	}

	/**
	 * Closing finishes directly; restarting reloads only if the permission callback returns true.
	 */
	protected void applyChangesToActivity(boolean closeInsteadOfRestart)
	{
		if (closeInsteadOfRestart)
			finish();
		else
			// reload into new language
			requestRestartActivityPermission(new Runnable1<Boolean>()
			{
				@Override
				public void run(Boolean b)
				{
					if (b)
						reload();
				}
			});
	}

	/**
	 * Shows the old external-storage path next to the new storage path and calls the listener when
	 * the dialog completes.
	 */
	void showApi30TranslationLocationChangedWarning(CompletionListener onCompletionListener)
	{
		DialogInfo.show(this, "Recover saved translation files",
			"Due to Android 11 restrictions, save and import location for translation files has changed:" +
				"\n\nOld location:" +
				"\n" + Environment.getExternalStorageDirectory() + File.separator + "Translations" +
				"\n\nNew location:" +
				"\n" + StorageHelper.getStorageUri(this).getPath() + "" + "/Translations" +
				"\n\nIf you want to import old local translation file, use a file manager app to move the translations file from the old location to the new location",
			onCompletionListener);
	}
}
