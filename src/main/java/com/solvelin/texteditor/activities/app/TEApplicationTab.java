/*
 * Base class for an editor tab that holds one text document. It reads content on background
 * threads, applies it to a HistoryEditText on the UI thread, tracks whether the document is saved,
 * and writes it back through subclass hooks. Loading runs loadContentAsync, _startLoadFileAsync,
 * loadFileAsync, loadContent, onFileContentLoaded, confirmIfLargeAndApplyContent,
 * applyContentOnUiThread, and then onFileContentApplied and onFinishedLoading. Read failures lead
 * to dialogs that offer to reopen, to retry in another format, or to remove the tab. Saving picks
 * a SaveFormat from the name extension and calls the abstract writeToUri. The isProcessing flag,
 * editorState and the scroll fields are shared by loading, editing, persisting and state restore.
 */
package com.solvelin.texteditor.activities.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.SuggestionSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseMainActivity;
import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.helper.ThreadHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.file.HtmlReader;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.OnFileLoadingListener;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.search.SearcherThread;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;

/**
 * APP is the concrete application type handed on to TEEditorActivity. Subclasses must supply
 * loadFileContent and writeToUri, and may override userCanFormatText, addExtraViews and
 * onFileContentAppliedOrRestored. The tab is its own OnFileLoadingListener, so progress reported
 * by loadFileContent arrives in onFileLoading.
 */
public abstract class TEApplicationTab<APP extends TEApplication> extends TabbedBaseApplicationTab<TEEditorActivity<APP>> implements OnFileLoadingListener
{
	private static final long serialVersionUID = -3807372923526995558L;

	public static String SAVE_FORMAT_RTD_DOC = "document.html";


	/**
	 * Read by createContentView: while this is false, the inflated tab root is given a software
	 * layer.
	 */
	public static final boolean useHardwareAcceleration = false;



	/**
	 * Drives updateViews: HIDDEN hides both panels, SEARCH shows only the search options, and
	 * SEARCH_REPLACE also shows the replace options.
	 */
	public enum SearchReplaceMode
	{
		HIDDEN,
		SEARCH,
		SEARCH_REPLACE,
	}


	/**
	 * In the shown code this field is read only by __getDeprecatedUri; everything else gets the
	 * location from getUri().
	 */
	@Deprecated
	public ObjectSerializable<Uri> uri;

	/**
	 * Charset name picked for this tab. save() copies it to the activity's userChosenCharset, and
	 * getUserSelectedCharset resolves it from there, so a null or unknown name ends up as the
	 * platform default.
	 */
	public String charset;

	/**
	 * prevSearchReplaceMode holds the mode that setFullscreen(true) hid, so that
	 * setFullscreen(false) can bring it back; both fields start as HIDDEN.
	 */
	public SearchReplaceMode searchReplaceMode = SearchReplaceMode.HIDDEN, prevSearchReplaceMode = searchReplaceMode;

	/**
	 * The view fields are transient and are rebuilt by createContentView; the text and undo
	 * history come back through editorState instead.
	 */
	public transient HistoryEditText editor;
	public transient FrameLayout editorFrameLayout;

	/**
	 * Set by loadFileAsync, and only for files that are not large. When it is true,
	 * onFileContentLoaded shows a warning and closes the tab instead of applying the content.
	 */
	public boolean hasVeryLongWord;
	/**
	 * In the shown code only loadFileAsync writes this field, and it only ever sets it to true.
	 * While it is true, content goes through the large-file confirmation and is applied under the
	 * showLoading overlay.
	 */
	public boolean isLargeFile;

    /**
     * Overlay that is shown while content is being loaded or applied; the button carries the
     * progress text and icon.
     */
    private transient LinearLayout processingLinearLayout;
    private transient MaterialButton processingMaterialButton;

	private transient ViewGroup searchReplaceOptions, replaceOptions;
	/**
	 * Created in createContentView. The text watcher passes the range of each edit to it, before
	 * and after the change.
	 */
	private transient SearcherThread searcherThread;

	/**
	 * The scroll offsets are captured by updatePersistScrollXY and reapplied by restoreScroll
	 * after a state restore; updateZoom recomputes fontSize.
	 */
	private int persistScrollX, persistScrollY, fontSize = TEApplication.DEFAULT_FONT_SIZE;
	private boolean textWrapped = true;
	public boolean sideScrollingEnabled = true;

	/**
	 * Snapshot of the editor state: updateEditorState writes it and restoreContentState reads it
	 * back.
	 */
	public AutoPersistable<HistoryEditText.State> editorState = new AutoPersistable<>(TEApplication.getApp());


	/**
	 * Set by showLoading when its work throws. After that, onFinishedLoading removes the tab and
	 * restoreContentState skips its finishing steps.
	 */
	boolean loadingFailed;

	public boolean useDelayedTextChangeLayoutRecreate = true;


	/**
	 * Passes the name and the edit icon to the base tab; the location and content are set later.
	 */
	public TEApplicationTab(String _name)
	{
		super(_name, R.drawable.edit_24px);
	}


	/**
	 * Uses the tab's current activity as the context for the two-argument overload.
	 */
	public void set(TextShare textShare)
	{
		set(getActivity(), textShare);
	}

	/**
	 * Points the tab at the shared Uri and copies the title, base name and extension; no content
	 * is loaded here.
	 */
	public void set(Context ctx, TextShare textShare)
	{
		D.w("textShare=" + textShare);
		setUri(ctx, textShare.getUri());
		setNameAndExtension(textShare.getTitle(), textShare.getBaseName(), textShare.getExtension());
	}

	/**
	 * Wraps the stored Uri in a new TextShare and starts the asynchronous load.
	 */
	@Override public void loadContentAsync()
	{
		_startLoadFileAsync(new TextShare(getUri(), -1, TEApplication.getApp()));
	}

	public void _startLoadFileAsync(final TextShare textShare)
	{
		// loadFileAsync catches errors raised inside its own worker thread, so this catch only
		// sees failures thrown before that thread starts. If the user picks Close in the error
		// dialog, the drawer entry at the TextShare's recents position and this tab are removed on
		// the UI thread.
		ThreadHelper.runOnNewThreadHandled(TEApplication.getApp(), "loadFileAsyncThread", new Runnable() { @Override public void run()
		{
			try
			{
				loadFileAsync(textShare);
			}
			catch (Throwable e)
			{
				D.e(e);
				e.printStackTrace();
				_showLoadError(e, textShare, new CompletionListener() { @Override public void onComplete(boolean success, Throwable error)
				{
					D.w("BT called by _startLoadFileAsync()>_showLoadError()");
					((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable() { @Override public void run()
					{
						D.w("UIT called by _startLoadFileAsync()>_showLoadError()>onComplete()");
						// The activity is looked up again because it may have gone away while the
						// dialog was open.
						TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
						if (activity != null)
						{
							activity.removeDrawerItem(textShare.getRecentsListPos());
							activity.removeTab(TEApplicationTab.this);
						}
					}});
				}});
			}
		}});
	}


	/**
	 * Reports whether the text holds formatting that plain text would lose. Any alignment span
	 * counts, and so does any CharacterStyle that isAutomaticCharacterStyle does not accept.
	 * getRecommendedSaveFormat uses the result to choose HTML over TXT.
	 */
	public boolean hasStyling()
	{
        // Ends any keyboard composition first, so that spans tied to unfinished input are not
        // counted.
        editor.clearComposingText();

		Editable txt = editor.getText();
		// A null or empty text never has styling.
		if (txt == null || txt.length() == 0)
			return false;

		if (SpannedHelper.getSpans(editor.getText(), ExtStandardAlignmentSpan.class).length > 0)
			return true;

		CharacterStyle[] spans = SpannedHelper.getSpans(editor.getText(), CharacterStyle.class);
		if (spans.length > 0)
		{
			for (CharacterStyle span : spans)
				if (!isAutomaticCharacterStyle(span))
					return true;
		}

		return false;
	}

	/**
	 * Only SuggestionSpan qualifies, so spell-check suggestions alone do not make a document
	 * styled.
	 */
	private boolean isAutomaticCharacterStyle(CharacterStyle span)
	{
		if (span instanceof SuggestionSpan)
			return true;

		return false;
	}

	/**
	 * Dereferences editor, so createContentView must have run before this is called.
	 */
	public boolean hasImages()
	{
		return SpannedHelper.getSpans(editor.getText(), TEImageSpan.class).length > 0;
	}


	public SearchReplaceMode getSearchReplaceMode()
	{
		return searchReplaceMode;
	}

	/**
	 * Switches between HIDDEN and SEARCH. From SEARCH_REPLACE it goes to HIDDEN, because that mode
	 * is not HIDDEN.
	 */
	public void toggleSearch()
	{
		toggleSearch(searchReplaceMode == SearchReplaceMode.HIDDEN);
	}

	/**
	 * Sets the mode and refreshes the panel visibility at once.
	 */
	public void toggleSearch(boolean show)
	{
		searchReplaceMode = show ? SearchReplaceMode.SEARCH : SearchReplaceMode.HIDDEN;
		updateViews();
	}

	/**
	 * From SEARCH_REPLACE this goes to HIDDEN; from HIDDEN or SEARCH it goes to SEARCH_REPLACE.
	 */
	public void toggleReplace()
	{
		toggleReplace(searchReplaceMode != SearchReplaceMode.SEARCH_REPLACE);
	}

	/**
	 * Turning replace off hides search as well, rather than falling back to SEARCH.
	 */
	public void toggleReplace(boolean show)
	{
		searchReplaceMode = show ? SearchReplaceMode.SEARCH_REPLACE : SearchReplaceMode.HIDDEN;
		updateViews();
	}

	/**
	 * Scales the default size by the app-wide zoom and rounds the result; for example, a default
	 * of 16 at zoom 1.25 gives 20.
	 */
	public void updateZoom()
	{
		TEApplication app = TEApplication.getApp();
		fontSize = Math.round(TEApplication.DEFAULT_FONT_SIZE * app.zoom);
		editor.setTextSize(fontSize);
	}

	/**
	 * With wrapping off, the editor scrolls horizontally and is reattached with a fixed width of
	 * 1048576, so long lines run sideways inside the frame. With wrapping on, it matches the frame
	 * width. editorFrameLayout must already be set.
	 */
	public void setTextWrappedAndUpdateViewParents(boolean _textWrapped)
	{
		textWrapped = _textWrapped;
		editor.setHorizontallyScrolling(!_textWrapped);
		editorFrameLayout.setPadding(DIM.px(16f), 0, 0, 0);
		setParent(editor, editorFrameLayout, new ViewGroup.LayoutParams(textWrapped ? ViewGroup.LayoutParams.MATCH_PARENT : 1048576, ViewGroup.LayoutParams.MATCH_PARENT));
	}

    public boolean getTextWrapped(){
        return textWrapped;
    }

	/**
	 * Both variants stay multi-line. The numbers setting only adds the visible-password variation,
	 * and the same flag is passed on to the searcher.
	 */
	public void updateInputType()
	{
		TEApplication app = TEApplication.getApp();
		boolean numbers = app.kbNumbers;
		int inputType = numbers ?
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE :
				InputType.TYPE_CLASS_TEXT   | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		editor.setInputType(inputType);
		// TextView switches to a monospace typeface for password variations, so the default font
		// is set again after setInputType.
		updateDefaultFont();

		// On the first call from createContentView the searcher has not been created yet.
		if (searcherThread != null)
			searcherThread.setTextSuggestions(numbers);
	}

	/**
	 * Compares typefaces by reference and sets the new one only when it differs. Fonts inside the
	 * text are spans and are not touched.
	 */
	protected void updateDefaultFont()
	{
		if (editor != null)
		{
			Typeface typefaceToSet = FontListHelper.DEFAULT_TYPEFACE;
			if (editor.getTypeface() != typefaceToSet)
				editor.setTypeface(typefaceToSet);
		}
	}

	@Override public void applySettings()
	{
		super.applySettings();
		updateDefaultFont();
	}

	/**
	 * Takes the tab name from the content resolver's display name and changes nothing when there
	 * is none. The app's file item pattern splits that name: an empty filename or base name falls
	 * back to the whole display name, and an empty extension becomes null. If the pattern gives no
	 * parts, the name and base name are the display name and the extension is null.
	 */
	@Override protected void updateName(Context ctx)
	{
		String displayedUriName = DocumentHelper.getContentResolverUriDisplayName(ctx, getUri());
		if (displayedUriName == null) return;

		String _name = displayedUriName;
		String _baseName = displayedUriName;
		String _nameExt = null;

		TEApplication app = TEApplication.getApp();
		FilepathParts parts = FilepathParts.getFilepathParts(app.getFileItemPattern(), displayedUriName);
		if (parts != null)
		{
			_name = Str.isEmpty(parts.filename) ? displayedUriName : parts.filename;
			_baseName = Str.isEmpty(parts.baseName) ? displayedUriName : parts.baseName;
			_nameExt = Str.isEmpty(parts.extension) ? null : parts.extension;
		}

		setNameAndExtension(_name, _baseName, _nameExt);
	}


	/**
	 * True exactly when the tab has a Uri to write to.
	 */
	public boolean hasSaveLocation()
	{
		return getUri() != null;
	}

	/**
	 * Maps nameExtension to a format, using SaveFormat's fallback when the extension is not
	 * recognised.
	 */
	@NonNull public SaveFormat getSaveFormatOrDefault()
	{
		return SaveFormat.getByExtensionOrDefault(nameExtension);
	}

	/**
	 * The charset choice is copied into the activity first, because saveTxt reads it back through
	 * getUserSelectedCharset from the activity, not from this tab.
	 */
	@Override public void save(final LIS.OnFinishedSerializableListener onSaved)
	{
		D.w();

		((TEEditorActivity)getActivity()).userChosenCharset = charset;

		SaveFormat saveFormat = getSaveFormatOrDefault();
		save(saveFormat, onSaved);
	}


	/**
	 * Writes through the subclass's writeToUri on the calling thread, then reports isSaved() to
	 * onSaved. A write-permission denial or an IOException opens a dialog that offers Save As,
	 * plus a way to the file location for content Uris; onSaved then gets false. Any other error
	 * goes to the activity's exception handler and onSaved gets false.
	 */
	public void save(final SaveFormat saveFormat, final LIS.OnFinishedSerializableListener onSaved)
	{
		D.w("format=" + saveFormat);
		A.log("save format=" + saveFormat);

		// Precondition: hasSaveLocation() must be true. This throw sits outside the try below, so
		// in that case onSaved is never called and the caller receives the exception.
		if (getUri() == null) throw new RuntimeException("Invalid getUri()=" + getUri());



		try
		{
			final TEEditorActivity activity = (TEEditorActivity)getActivity();


			try
			{
				writeToUri(activity, getUri(), saveFormat);
				// Runs only when writeToUri returned normally; it marks the tab saved and tells
				// the user.
				onSaved(saveFormat);


			}
			catch (Throwable t)
			{
				A.log("save e=" + t);
				t.printStackTrace();
				// Cleared so that the isSaved() check after this catch reports failure to onSaved.
				setIsSaved(false);

				boolean isWritePermissionDenial = IS.isWritePermissionDenial(t);
				D.w("isWritePermissionDenial=" + isWritePermissionDenial);
				// Only these two cases get a recovery dialog. Rethrowing anything else skips the
				// isSaved() report and lands in the outer catch.
				if (isWritePermissionDenial || t instanceof IOException)
				{
					((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable()
					{
						@Override public void run()
						{
							String message = "Cannot save to " + getFilename() + ". \n\nSave as other file?";

							// Content Uris get an extra hint and a neutral button, since the
							// permission for them came from the app that shared the file.
							boolean isContentUri = StorageHelper.isContentUri(getUri());
							if (isContentUri)
							{
								message += "\n" + "\n" + "If you opened this file from a file manager app that did not give save permission, you can use Files Manager instead.";
							}

							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
							builder.setTitle(isWritePermissionDenial ? "Permission denied" : "Can not save");
							builder.setMessage(message);

							builder.setPositiveButton(activity.getString(R.string.t_SaveAsButton), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									A.log("save catch onClick");
									activity.showSaveAsNew(null);
								}
							});

							if (isContentUri)
								builder.setNeutralButton("Open from Files Manager", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// Resolves the Uri to a document path and opens its
										// location.
										String path = DocumentHelper.getDocumentPath(activity, getUri());
										AH.openFileLocation(activity, path);
									}
								});

							builder.create().show();
						}
					});
				}
				else throw t;

			}

			// Reached both after a successful write and after a handled permission or IO failure;
			// isSaved() tells the two apart.
			LIS.run(onSaved, getActivity(), isSaved());
		}
		catch (Throwable e)
		{
            ((TEEditorActivity) getActivity()).handleException(e);
			LIS.run(onSaved, getActivity(), false);
		}
	}

	/**
	 * Writes the editor text to the Uri in the charset resolved from the activity's
	 * userChosenCharset, which save() sets just before. A null Editable is treated as an Error
	 * rather than written as an empty file.
	 */
	protected void saveTxt(Context ctx, Uri destinationUri) throws JSONException, IOException
	{
		D.w("#TXT");
		Editable inputSpanned = editor.getText();
		D.w("output text=" + AH.shrink(inputSpanned, 100));

		if (inputSpanned == null) throw new Error("Invalid text=" + inputSpanned);

		IS.writeToUri(destinationUri, inputSpanned, ctx, getUserSelectedCharset());
	}


	/**
	 * Marks the tab saved and adds the Uri to the recent files. The app-rating prompt is offered
	 * only when the app allows it and either the format is TXT or at least three tabs are open;
	 * otherwise a plain saved message is shown.
	 */
	private void onSaved(SaveFormat saveFormat)
	{
		final TEEditorActivity activity = (TEEditorActivity)getActivity();
		setIsSaved(true);
		TEApplication.getApp().addToLastOpenedListAndRefreshAsync(getUri());

		boolean veryInformedUser = saveFormat == SaveFormat.TXT || activity.getTabs().size() >= 3;
		if (activity.app.canPromptUserToReviewApp() && veryInformedUser)
		{
			AH.showActionMessage(activity.getWindow().getDecorView(), activity.getString(R.string.t_Saved), "OK", new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					activity.app.promptUserToReviewApp(activity);
				}
			});
		}
		else
			activity.showMessage(R.string.t_Saved);
	}


	/**
	 * Reads the charset name from the activity, not from this tab's charset field.
	 */
	public Charset getUserSelectedCharset()
	{
		String charsetName = ((TEEditorActivity)getActivity()).userChosenCharset;
		return getCharsetOrDefault(charsetName);
	}

	/**
	 * Returns Charset.defaultCharset() for null and for any name Charset.forName rejects; for
	 * example, "UTF-8" gives UTF-8, while null or "no-such-set" gives the default. The second null
	 * check also covers the case where forName threw.
	 */
	public Charset getCharsetOrDefault(String charsetName)
	{
		Charset _charset = null;
		if (charsetName == null)
		{
			_charset = Charset.defaultCharset();
		}
		else
		{
			try
			{
				_charset = Charset.forName(charsetName);
			}
			catch (Throwable e)
			{
				A.sendNonFatalException(new Error("Invalid charsetName=" + charsetName, e));
			}
		}

		if (_charset == null)
			_charset = Charset.defaultCharset();

		D.w("_charset=" + _charset);
		return _charset;
	}

	/**
	 * Returns HTML when hasStyling finds an alignment span or a non-automatic character span, and
	 * TXT otherwise.
	 */
	public SaveFormat getRecommendedSaveFormat()
	{
		if (hasStyling())
			return SaveFormat.HTML;
		else
			return SaveFormat.TXT;
	}

	/**
	 * Stores the base name, extension and display name. Empty or null inputs are accepted, and a
	 * null base name becomes empty. When TEApplication.removeFilenameExtension is set, the display
	 * name is the base name. The tabs and title are refreshed only while an activity is attached.
	 */
	public void setNameAndExtension(@Nullable String _filename, @Nullable String _baseName, @Nullable String _nameExt){
		if (_filename == null || _filename.equals("")) D.c(99, "WARNING: name="+_filename);
		if (_baseName == null || _baseName.equals("")) D.c(99, "WARNING: baseName="+_baseName);
		if (_nameExt == null || _nameExt.equals("")) D.c(99, "WARNING: nameExtension="+_nameExt+",");

		// \p{C} covers control, format, private-use, surrogate and unassigned code points. For
		// example, "notes" followed by a zero-width space becomes "notes", because that space is a
		// format character.
		_baseName = _baseName != null ? _baseName.replaceAll("\\p{C}+", "") : "";

		baseName = _baseName;
		nameExtension = _nameExt;
		name = TEApplication.removeFilenameExtension ? baseName : (_filename != null ? _filename.replaceAll("\\p{C}+", "") : "");

		TEEditorActivity activity = (TEEditorActivity) getActivityIfAny();
		if (activity != null){
			activity.updateTabs();
			((TEEditorActivity)getActivity()).updateTitle();
		}
	}

	/**
	 * Builds the suggested save name without an extension. From a base name it strips one trailing
	 * extension together with any " digits" suffix before it, so "report 2.txt" and "report.txt"
	 * both give "report". Without a base name it uses the Uri's display name minus any path and
	 * extension, or DEFAULT_TAB_NAME. Each run of control characters or of \ / : * ? " < > | then
	 * becomes one underscore, so "a:b?c" gives "a_b_c".
	 */
	public String getSaveBaseFilename(){
        String documentName = null;
        if (baseName != null && baseName.length () > 0){
            documentName = baseName.replaceFirst("( \\d*)?\\.(\\w+)$", "");
        }
        else{
            String title = null;
            if (getUri() != null)
                title = DocumentHelper.getUriDisplayName(getActivity(), getUri());

            if (title == null || title.length() == 0)
                documentName = DEFAULT_TAB_NAME;
            else{
                documentName = title.replaceFirst("^.*/", "");
                documentName = documentName.replaceFirst("\\.\\w+$", "");
            }
        }
		documentName = documentName.replaceAll("[\\p{C}\\\\/:*?\"<>|]+", "_");
		return documentName;
	}

	/**
	 * Subclass views are added first, so that updateViews sets panel visibility on the finished
	 * view tree.
	 */
	@Override public void addExtraContentView(){
		addExtraViews();
		updateViews();
	}

	/**
	 * Called from loadContent on the loader thread; the listener receives progress percentages.
	 */
	public abstract CharSequence loadFileContent(TEApplicationTab textEditor, TextShare textShare, OnFileLoadingListener listener) throws IOException;

	/**
	 * Called by save() with the format it chose; any exception drives save()'s error handling.
	 */
	public abstract void writeToUri(Context ctx, Uri destinationUri, SaveFormat saveFormat) throws JSONException, IOException;

	/**
	 * Rebuilds the editor from editorState after recreation. With a saved state, it applies the
	 * state under the loading overlay and keeps the saved flag as it was before. Then, on the UI
	 * thread, it clears isRestoringState, runs the queued UI-ready callbacks, restores the scroll
	 * position, and asks the user if a stored document came back empty. Without a state, it offers
	 * to reopen the last save or to close, and only when no UI-ready callbacks are queued.
	 */
	@Override public void restoreContentState(){
		isRestoringState = true;
		final HistoryEditText.State hetState = editorState.get();

		TEEditorActivity activity = (TEEditorActivity) getActivityIfAny();
		if (activity == null){
			D.w("no activity; cancel restoring state");
			return;
		}

		if (hetState != null){
			// A null baseName means the name fields were never split. The old name becomes the
			// base name and the extension is appended, so name "notes" with extension "txt" gives
			// "notes.txt".
			if (baseName == null){
				baseName = name;
				name += "."+nameExtension;
				D.w("this.name="+name);
			}

			showLoading(new Runnable(){ @Override public void run() {
				// Applying the state can clear the saved flag through the span-change listener, so
				// the earlier value is captured here and put back afterwards.
				boolean isSaved = isSaved();
				editor.setState(hetState);
				onFileContentAppliedOrRestored();
				addMissingTypefacesFromDocumentFonts(editor.getText(), documentFonts);
				if (isSaved != isSaved()) setIsSaved(isSaved);
			}}, new Runnable() { @Override public void run() {
				// After a failed apply, onFinishedLoading has already removed the tab, so the
				// remaining steps are skipped.
				if (loadingFailed) return;
				AH.runOnUI(new Runnable() { @Override public void run() {
					isRestoringState = false;
					D.w(">isRestoringState=" + isRestoringState);

					runOnUIReadyListeners();
					restoreScroll();

					// An empty restored editor for a document that is not a new file can mean its
					// changes were lost.
					if (editor.length() == 0 && !isUnsavedNewFile())
						DialogConfirm.show(getActivity(), "Was this document empty?", "If this open document has content, then changes were not saved and were lost, and you should reopen last save.", "Reopen last save", "It was empty", new LIS.OnFinishedListener() { @Override public void onFinished(boolean isOpenLastSave)
						{
							if (isOpenLastSave)
								revert();
						}});
				}});
			}} );
		}
		else{
			isRestoringState = false;
			if (onUIReadyRunnables == null || onUIReadyRunnables.isEmpty())
				DialogConfirm.show(getActivity(), "Error restoring changes", "Changes were not saved.", "Reopen last save", "Close", new LIS.OnFinishedListener() { @Override public void onFinished(boolean isOpenLastSave)
				{
					if (isOpenLastSave)
						revert();
					else
						removeTabOnUI();
				}});
		}
	}

	/**
	 * For each TETypefaceSpan with no fontInfo, looks up its family in documentFonts and
	 * initialises the span with the match. Families that are not found leave the span unchanged.
	 */
	public static void addMissingTypefacesFromDocumentFonts(Spanned spanned, List<FontItem> documentFonts)
	{
		TETypefaceSpan[] spans = SpannedHelper.getSpans(spanned, TETypefaceSpan.class);

		for (TETypefaceSpan span : spans)
		{
			if (span.fontInfo == null)
			{
				String family = span.getFamily();

				FontItem fontInfo = FontListHelper.getFontInfo(documentFonts, family);
				if (fontInfo != null)
				{
					span.init(family, fontInfo);
					D.w("restored deleted user font: " + family);
					A.sendBehaviorEvent("restored deleted font " + family);
				}
				else
				{
					D.wc("ERROR: could not restore deleted user font: " + family);
					A.sendNonFatalException(new Error("Could not restore deleted user font: " + family));
				}
			}
		}
	}




	/**
	 * Shows the overlay at once with a warning text and keeps the screen on. Setting isProcessing
	 * stops the text watcher from marking the tab unsaved while content is applied.
	 */
	private void onStartLargeFileLoading(){
		D.startBenchmark("onStartLargeFileLoading");
		isProcessing = true;
		processingLinearLayout.setVisibility(View.VISIBLE);
		AH.setKeepScreenOn(getActivity(), true);

		processingMaterialButton.setText("Loading…\nDo not touch or close screen\nor app will freeze!");
		processingMaterialButton.setIcon(ATR.getDrawable(getActivity(), R.drawable.schedule_24px));
		D.endBenchmark("onStartLargeFileLoading");
	}

	/**
	 * Sets isProcessing now but shows the overlay only after 500 ms, so loads that finish sooner
	 * never show it. If hideLoading has cleared the flag by then, nothing appears.
	 */
	public void showProcessingInfoIfTakesTime(final String progress){
		isProcessing = true;
		AH.runOnUIDelayed(500, new Runnable() { @Override public void run() {
			showProcessingInfoNow(progress);
		}});
	}

	/**
	 * Returns early when the overlay is already visible, so text set by onStartLargeFileLoading is
	 * not replaced.
	 */
	private void showProcessingInfoNow(String progress){
		if (!isProcessing || processingLinearLayout.getVisibility() == View.VISIBLE)
			return;

		processingLinearLayout.setVisibility(View.VISIBLE);
		processingMaterialButton.setText(progress);
		processingMaterialButton.setIcon(AH.getProgressIndicatorDrawable(getActivity().app));
	}

	/**
	 * Clearing isProcessing lets edits mark the document unsaved again; any alert about closing
	 * during processing is also closed.
	 */
	public void hideLoading(){
		isProcessing = false;
		processingMaterialButton.setIcon(null);
		processingLinearLayout.setVisibility(View.GONE);

		TEEditorActivity activity = (TEEditorActivity) getActivityIfAny();
		if (activity != null) activity.closeConfirmCloseWhileProcessingAlert();
	}

	/**
	 * The button can still be null when the content view was never created.
	 */
	@Override public void onActivityDestroyed(){
		if (processingMaterialButton != null) processingMaterialButton.setIcon(null);
		super.onActivityDestroyed();
	}

	/**
	 * Progress only updates the text of an overlay that is already visible, for example "Loading…
	 * 42%"; earlier updates are dropped.
	 */
	private void showLoadingPercent(int percent)
	{
		if (!isProcessing || processingLinearLayout.getVisibility() != View.VISIBLE)
			return;

		processingMaterialButton.setText("Loading… " + percent + "%");
	}

	/**
	 * Turns off keep-screen-on before the shared end-of-load handling.
	 */
	private void onEndLargeFileLoading(){
		AH.setKeepScreenOn(getActivity(), false);
		onFinishedLoading();
	}


	/**
	 * Shared end of a load. If loadingFailed is set, the tab is removed. Otherwise the overlay is
	 * hidden, the editor becomes visible through onReady, a stored file is added to recent files,
	 * and the save prompt and memory check run.
	 */
	@Override public void onFinishedLoading(){
		if (loadingFailed)
			((TEEditorActivity)getActivity()).removeTab(this);
		else{
			hideLoading();

			Editable text = editor.getText();
			// The size is in KiB of characters, not bytes; for example, 3072 characters give 3.0.
			float sizeKb = text != null ? (text.length() / 1024f) : 0;
			A.sendEvent("openedTxtKb", String.valueOf(MH.getBase2ExponentialInt(sizeKb)));

			onReady();
			if ((TEEditorActivity) getActivityIfAny() != null && !isUnsavedNewFile())
				TEApplication.getApp().addToLastOpenedListAndRefreshAsync(getUri());
			onFinishedLoadingOrOnResume();
		}
	}

	/**
	 * Once any save prompt completes, checkLowMemory runs with the activity it is handed.
	 */
	@Override public void onFinishedLoadingOrOnResume(){
		promptIfSaveIsNeeded(new LIS.OnFinishedSerializableListener() { @Override public void onFinished(BaseActivity activity, boolean success)
		{
			checkLowMemory(activity);
		}} );
	}

	/**
	 * The editor is made visible before the base class's ready handling runs.
	 */
	@Override public void onReady(){
		editor.setVisibility(View.VISIBLE);
		super.onReady();
	}

	/**
	 * Offers to free memory when usage is above 75% of the per-app maximum; for example,
	 * usedPercent 0.82 shows "82%". After freeing, the usage is measured again and shown.
	 */
	private static void checkLowMemory(final BaseActivity activity)
	{
		PreferenceBaseActivity.RuntimeMemoryData start = new PreferenceBaseActivity.RuntimeMemoryData();
		final double maxUsagePercent = 0.75;
		if (start.usedPercent > maxUsagePercent){
			DialogConfirm.show(activity, "", "App is using " + (Math.round(start.usedPercent * 100))+"% of the maximum Android memory per app (" + start.maxMb + " MB).\n\nThe app will slow down and become unresponsive.\n\nTry to close some open documents and press 'Free memory' bellow.", "Free memory", "Cancel", new LIS.OnFinishedListener(){ @Override public void onFinished(boolean success)
			{
				if (success) {
					AH.freeMemory_mightTakeManySeconds();
					PreferenceBaseActivity.RuntimeMemoryData end = new PreferenceBaseActivity.RuntimeMemoryData();
					activity.showMessage("Memory freed, Usage now at: " + Math.round(end.usedPercent * 100) + "%");
				}
			}});
		}
	}

	/**
	 * Shows the overlay immediately, then 100 ms later on the UI thread runs the work, ends the
	 * load and runs the finishing step. onFinishedRunnable may be null.
	 */
	private void showLoading(final Runnable onLoadingRunnable, final Runnable onFinishedRunnable){
		onStartLargeFileLoading();
		AH.runOnUIDelayed(100, new Runnable(){ @Override public void run(){
            try{
				onLoadingRunnable.run();
				onEndLargeFileLoading();
				if (onFinishedRunnable != null)
					onFinishedRunnable.run();
			}
			catch (Throwable e){
				// loadingFailed is set before the dialog, so the end-of-load call after the dialog
				// removes the tab, and the finishing runnable can check the flag. An
				// OutOfMemoryError gets a memory message instead of its own text.
				e.printStackTrace();
				loadingFailed = true;
				D.w(">loadingFailed=" + loadingFailed);

				final String errMsg = e instanceof OutOfMemoryError ? getOOMMessage() : e.getMessage();

				DialogInfo.show(getActivity(), "Error loading", errMsg, new CompletionListener() { @Override public void onComplete(boolean success, Throwable e)
				{
					onEndLargeFileLoading();
					if (onFinishedRunnable != null)
						onFinishedRunnable.run();
				}} );
			}
		}});
	}

	/**
	 * With no tabs open, the file alone is reported as too big; otherwise the user is told to
	 * close other documents.
	 */
	private static String getOOMMessage(){
		return TEApplication.getApp().getTabs().isEmpty() ? "File is too big to load on this device." : "Not enough app memory. Close open documents and try again.";
	}

	/**
	 * Inflates the tab layout and wires up the editor: formatting permission, side scrolling,
	 * input type and font, paste handling, wrapping, zoom, out-of-memory handling, text and span
	 * watchers, and the searcher. editorFrameLayout must be found before
	 * setTextWrappedAndUpdateViewParents, which attaches the editor to it.
	 */
	@Override public View createContentView(ViewGroup container)
	{
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.tab, null);
		if (!useHardwareAcceleration)
			root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		editor = root.findViewById(R.id.editor);
		editor.userCanFormatText = userCanFormatText();
		editor.setSideScrollingEnabled(sideScrollingEnabled);
		updateInputType();

		// Turns off the view's own saved-state handling; content comes back from editorState
		// instead.
		editor.setSaveEnabled(false);

		initPasteHandling();

		processingLinearLayout = root.findViewById(R.id.processingLinearLayout);
		processingMaterialButton = root.findViewById(R.id.processingMaterialButton);
		editorFrameLayout = root.findViewById(R.id.editorFrameLayout);
		setTextWrappedAndUpdateViewParents(TEApplication.getApp().textWrapped);

		updateZoom();

		// When the editor runs out of memory, the tab is closed and the app returns to the main
		// activity. Four seconds later a message with a Close action is shown there, if that
		// activity exists.
		editor.setOnOomRunnable(new Runnable() {
			@Override public void run() { D.w();
				((TEEditorActivity)getActivity()).removeTab(TEApplicationTab.this);
				AH.showMessage(TEApplication.getApp(), getOOMMessage());
				TEApplication.getApp().switchToMainActivity(getActivity());

				AH.runOnUIDelayed(4000, () -> {
					TabbedBaseMainActivity activity = TEApplication.getApp().mainActivity;
					if (activity != null)
						activity.showActionMessage(getOOMMessage(), "Close");
				});

			}

		});

		editor.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Edits made while content is being applied do not mark the document unsaved, but
				// every change range still reaches the searcher.
				if (!isProcessing)
					setIsSaved(false);
				searcherThread.onTextChanged(start, start + count);
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Errors the searcher raises before a change are given to the activity's handler
				// instead of propagating into the edit.
				try
				{
					searcherThread.beforeTextChanged(start, start + count);
				}
				catch (Throwable e)
				{
					((TEEditorActivity)getActivity()).handleException(e, false);
				}
			}

			@Override public void afterTextChanged(Editable s)
			{
			}
		});

		// Span-only changes such as formatting mark the tab unsaved even while isProcessing is
		// set.
		editor.setOnSpansChangedListener(new HistoryEditText.OnSpansChangedListener()
		{
			@Override public void onSpansChanged()
			{
				setIsSaved(false);
			}
		});

		searcherThread = new SearcherThread(this, root);

		searchReplaceOptions = root.findViewById(R.id.options_search_replace);
		replaceOptions = root.findViewById(R.id.options_replace);

		return root;
	}

	private void initPasteHandling(){
		String[] MIME_TYPES = new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_HTML,
		                                    "text/*"};
		ViewCompat.setOnReceiveContentListener(editor, MIME_TYPES, (v, payload) -> {
			D.w("payload=" + payload);
			ContentInfoCompat handled = payload;

			boolean isFromClipboard = payload.getSource() == ContentInfoCompat.SOURCE_CLIPBOARD;
			if (isFromClipboard) {
				ClipData clip = payload.getClip();
				if (clip != null && clip.getItemCount() > 0) {
					CharSequence pastedText = clip.getItemAt(0).coerceToText(editor.getContext());
					D.w("pastedText=" + SD.getDebug(pastedText));

					// Only a SpannableString can be cleaned in place; other CharSequence types are
					// inserted as they are.
					if (pastedText instanceof SpannableString) {
						SpannableString spannableString = (SpannableString) pastedText;
						cleanPastedText(spannableString);
						D.w(">spannableString=" + SD.getDebug(spannableString));
					}
				D.w("pastedText=" + SD.getDebug(pastedText));

					insertTextIntoEditText(editor, pastedText);

					handled = null;
				}
			}

			return handled;
		});
	}

	/**
	 * Each span keeps its range. The replacement is exclusive at the start and inclusive at the
	 * end, so text typed right after it takes the same font.
	 */
	private void cleanPastedText(SpannableString spannableString) {
		TypefaceSpan[] spans = SpannedHelper.getSpans(spannableString, TypefaceSpan.class);
		for (TypefaceSpan span : spans)
		{
			int start = spannableString.getSpanStart(span);
			int end = spannableString.getSpanEnd(span);
			spannableString.removeSpan(span);
			spannableString.setSpan(new TETypefaceSpan(span.getFamily()), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		D.w();
	}

	/**
	 * Replaces the selection after putting its two ends in order and clamping -1 to 0, then places
	 * the cursor after the inserted text. For example, a selection from 10 to 4 with 3 pasted
	 * characters replaces 4..10 and puts the cursor at 7.
	 */
	private void insertTextIntoEditText(EditText editor, CharSequence pastedText) {
		Editable editable = editor.getText();
		if (editable == null)
			return;

		int selectionStart = editor.getSelectionStart();
		int selectionEnd = editor.getSelectionEnd();

		int start = Math.max(0, Math.min(selectionStart, selectionEnd));
		int end = Math.max(0,Math.max(selectionStart, selectionEnd));

		editable.replace(start, end, pastedText);

		Selection.setSelection(editable, start + pastedText.length());
	}


	/**
	 * Empty hook for subclasses, called by addExtraContentView before updateViews.
	 */
	public void addExtraViews(){
		}





	/**
	 * Captures the scroll position only when the editor exists.
	 */
	void updatePersistScrollXY()
	{
		if (editor != null)
		{
			persistScrollX = editor.getScrollX();
			persistScrollY = editor.getScrollY();
		}
	}

	/**
	 * Captures the scroll position and, unless content is still being applied, the editor state.
	 */
	@Override
	public void onPersistState()
	{
		updatePersistScrollXY();
		updateEditorState();
	}


	/**
	 * Whitespace-only text counts as empty. If reading the editor throws, for example before it
	 * exists, the tab is treated as having content.
	 */
	@Override public boolean hasContent()
	{
		try{
			Editable editable = editor.getText();
			return editable != null && String.valueOf(editable).trim().length() > 0;
		}
		catch (Throwable e){
			return true;
		}
	}

	/**
	 * Clears the text first and the undo history after it, so the clearing cannot be undone.
	 */
	@Override public void clearContent()
	{
		editor.setText("");
		editor.clearHistory();
	}


	/**
	 * Without a Uri this falls back to promptToRevertToSaved. With one, it closes this tab and
	 * passes a TextShare with the same Uri, name, base name and extension to the app's loadFile.
	 */
	@Override
	public void revert()
	{
		final Uri fileUri = getUri();
		if (fileUri == null)
		{
			promptToRevertToSaved();
		}
		else
		{
			final TEEditorActivity activity = (TEEditorActivity)getActivity();
			activity.removeTab(this);

			activity.runOnUiThread(new Runnable() { @Override public void run()
			{
				TextShare ts = new TextShare(fileUri, 0, TEApplicationTab.this.getActivity());
				ts.setTitle(name);
				ts.setBaseName(baseName);
				ts.setExtension(nameExtension);
				TEApplication.getApp().loadFile(ts);
			}} );
		}
	}

	/**
	 * Returns null when there is no base name; otherwise the base name plus ".ext" if there is an
	 * extension, so "notes" and "md" give "notes.md".
	 */
	@Nullable public String getFilename()
	{
		if (baseName == null)
			return null;
		String filename = baseName + (nameExtension != null ? "." + nameExtension : "");
		return filename;
	}

	/**
	 * Subclasses return false to turn off formatting in the editor.
	 */
	protected boolean userCanFormatText()
	{
		return true;
	}

	/**
	 * Explains the keyboard's text-correction setting and runs checkGrammar when the user
	 * confirms.
	 */
	public void showGrammarCheckDialog()
	{
		final TEEditorActivity activity = (TEEditorActivity)getActivity();
		String msg = "To automatically underline NEW words with red if misspelled, make sure you have enabled '" + "Text correction" + "' in your keyboard settings located at:\n\n" + "Android Settings > System > Languages & Input > " + "On-screen keyboard" + " > keyboard name > " + "Text correction" + ".";
		DialogConfirm.show(activity, "Grammar check", msg, "Check", activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener()
		{
			@Override
			public void onFinished(boolean success)
			{
				if (success)
					checkGrammar();
			}
		});
	}

	/**
	 * Sets the text to itself so that all existing content is taken in again as if newly entered.
	 */
	void checkGrammar()
	{
		Editable text = editor.getText();
		editor.setText(text);
	}


	/**
	 * Entering fullscreen hides the search panels and the keyboard and remembers the mode; leaving
	 * restores that mode. The activity's back handling is updated in both cases.
	 */
	public void setFullscreen(boolean fullscreen){
		if (fullscreen){
			prevSearchReplaceMode = searchReplaceMode;
			searchReplaceMode = SearchReplaceMode.HIDDEN;
			updateViews();
			KB.hideKeyboard(editor);
		}
		else{
			searchReplaceMode = prevSearchReplaceMode;
			updateViews();
		}
		((TEEditorActivity)getActivity()).updateOnBackPressed();
	}

	/**
	 * Completes setup for content given directly. A new unsaved file only becomes ready; any other
	 * file runs the full onFinishedLoading. Non-null content is set, and onFileContentApplied then
	 * clears history and marks the tab saved before the editor takes focus with the keyboard
	 * shown.
	 */
	public void finishAndSetContent(CharSequence content)
	{
		if (isUnsavedNewFile())
			onReady();
		else
			onFinishedLoading();

		if (content != null)
		{
			editor.setText(content);
			AH.runOnUIDelayed(100, new Runnable() { @Override public void run()
			{
				editor.setSelection(0);
			}});
		}

		onFileContentApplied();
		editor.requestFocusFromTouch();
		KB.showKeyboard(getActivity(), editor);
	}

	/**
	 * Changes only the extension; the name and base name keep their values.
	 */
	public void setExtension(SaveFormat saveFormat)
	{
		nameExtension = saveFormat.getDefaultExtension();
	}




	/**
	 * Takes content from the first source available: plain text carried by the intent, HTML
	 * carried by the intent, or the subclass's loadFileContent with this tab as the progress
	 * listener. An invalid TextShare throws.
	 */
	public CharSequence loadContent(TEApplicationTab tab, TextShare textShare) throws IOException{
		CharSequence result;

		if (!textShare.isValid())
			throw new RuntimeException("Invalid text share");

		if (textShare.intentPlainContent != null){
			D.w("return textShare.intentPlainContent");
			result = textShare.intentPlainContent;
		}
		else if (textShare.intentHtmlContent != null){
			D.w("return  textShare.intentHtmlContent");
			Context ctx = tab.getActivity();
			result = TextShare.fromHtmlNative(ctx, textShare.intentHtmlContent);
		}
		else{
			result = loadFileContent(tab, textShare, this);
		}

		return result;
	}


	/**
	 * Called from the loader thread, so the UI update is posted.
	 */
	@Override public void onFileLoading(final int percent){
		AH.runOnUI(() -> showLoadingPercent(percent));
	}


	/**
	 * Returns true as soon as a run of characters between spaces, tabs, CR or LF grows past
	 * maxWordLength. Null text or a negative limit give false. With a limit of 3, "ab abcd"
	 * returns true at the fourth letter of "abcd", while "abc ab" returns false. Other whitespace
	 * counts as part of a word.
	 */
	public static boolean hasVeryLongWord(CharSequence text, int maxWordLength)
	{
		if (text == null || maxWordLength < 0)
			return false;

		int len = text.length(), curr = 0, max = 0;
		for (int i = 0, ch; i < len; ++i)
			if ((ch = text.charAt(i)) == ' ' || ch == '\n' || ch == '\r' || ch == '\t')
			{
				max = Math.max(max, curr);
				curr = 0;
			}
			else if (++curr > maxWordLength)
				return true;
		return false;
	}

	/**
	 * Returns without loading when no activity is attached. Otherwise it schedules the delayed
	 * overlay and reads on a new thread: large-file detection by length, the long-word check for
	 * the rest, then onFileContentLoaded unless the tab was closed meanwhile. On failure, an
	 * invalid RTD offers a TXT retry, an invalid XHTML offers a native HTML retry, a permission or
	 * path problem offers the file picker, and anything else gets the generic error dialog.
	 */
	private void loadFileAsync(final TextShare textShare)
	{
		final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
		if (activity == null)
		{
			D.e("aborting: no activity");
			return;
		}

		showProcessingInfoIfTakesTime("Loading…");

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					long millis = System.currentTimeMillis();
					CharSequence inputSpanned = loadContent(TEApplicationTab.this, textShare);

					if (inputSpanned == null)
						throw new Error("Invalid content=" + inputSpanned + " for textShare="+ textShare);

					// The test is >=, so with a threshold of 1,000,000 a file of exactly 1,000,000
					// characters counts as large.
					if (!isLargeFile && inputSpanned.length() >= TEApplication.getApp().getMinLargeFileLength())
						isLargeFile = true;

					// Large files skip the word scan, so hasVeryLongWord keeps its previous value
					// for them.
					if (!isLargeFile)
						hasVeryLongWord = hasVeryLongWord(inputSpanned, TEApplication.getApp().getMinLongWordLength());

                    // isClosed keeps content from being applied to a tab that was closed during
                    // the read.
                    if (!isClosed)
                        onFileContentLoaded(inputSpanned);
				}
				catch (final Throwable e)
				{
					D.e(e);
					e.printStackTrace();
					A.sendNonFatalException(e);

					if (e instanceof TextShare.InvalidZipError)
						showInvalidRtdMessage(activity, textShare);
					else if (e instanceof HtmlReader.XhtmlReadError)
						showInvalidXhtmlMessage(activity, textShare);
					else
					{
						final boolean isWrongPath = IS.isWrongPath(e);
						final boolean isReadPermissionDenial = IS.isReadPermissionDenial(e);
						if (isReadPermissionDenial || isWrongPath)
						{
							((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable() { @Override public void run()
							{
								// The Uri is dropped from recent files. Choosing Open switches to
								// the main activity and starts its file picker one second later.
								TEApplication.getApp().removeFromLastOpenedList(getUri());
								DialogConfirm.show(activity,
									isReadPermissionDenial ? "Permission denied" : "Wrong file location",
									"Permission to open file might have expired. It was opened from:\n" +
										AH.getReadableUriPath(getUri()) + "\n\n" +
										TEApplication.getLostFileInstructions(activity),
									activity.getString(R.string.t_Open) , activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() { @Override public void onFinished(boolean success) {
									if (success){
										D.w();
										TEApplication.getApp().switchToMainActivity(getActivity());
										AH.runOnUIDelayed(1000, new Runnable(){
											@Override public void run(){
												if (TEApplication.getApp().mainActivity != null)
													TEApplication.getApp().mainActivity.startFilePickerToOpenFile();
											}
										});
									}
									// The tab is removed whichever button was chosen.
									removeTabOnUI();
								}});

							}});
						}
						else
							_showLoadError(e, textShare, new CompletionListener() { @Override public void onComplete(boolean success, Throwable e)
							{
								D.w("called by loadFileAsync()>run()>_showLoadError()");
								removeTabOnUI();
							}
						});

					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Posts tab removal to the UI thread, so loader threads and dialog callbacks can call it.
	 */
	void removeTabOnUI(){
		D.w();
		((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable(){ @Override public void run()
		{
			((TEEditorActivity)getActivity()).removeTab(TEApplicationTab.this);
		}});
	}

	/**
	 * Offers to read the same source as plain text on a new thread. A successful read goes through
	 * the normal onFileContentLoaded path. A failed read shows an error dialog and removes the tab
	 * once it is acknowledged, and declining the offer removes the tab too.
	 */
	private void showInvalidRtdMessage(final TEEditorActivity activity, final TextShare textShare){
		D.w();
		AH.runOnUI(new Runnable(){ @Override public void run()
		{
			D.w("UIT called by showInvalidRtdMessage()");
			DialogConfirm.show(activity, "Error", "Invalid RTD file", "Try to open as TXT (plain text) format", activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() { @Override public void onFinished(boolean success)
			{
				if (success)
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								String txtContent = TextShare.readTxt(TEApplicationTab.this, textShare, TEApplicationTab.this);
								if (!isClosed)
									onFileContentLoaded(txtContent);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
								A.sendNonFatalException(e);
								DialogInfo.show(activity, "Error loading", "Content could not be read:\n\n" + AH.getErrorFullMessage(e), new CompletionListener()
								{
									@Override
									protected void onSuccess()
									{
										removeTabOnUI();
									}
								});
							}
						}
					}

					).

						start();
				}
				else
				{
					removeTabOnUI();
				}
			}

			});

		}});
	}

	/**
	 * Offers to read the same source with TextShare.readHtmlNative on a new thread. The result
	 * goes through onFileContentLoaded; a failure or declining the offer removes the tab, as in
	 * the RTD case.
	 */
	private void showInvalidXhtmlMessage(final TEEditorActivity activity, final TextShare textShare){
		D.w();
		AH.runOnUI(new Runnable(){ @Override public void run()
		{
			D.w("UIT called by showInvalidXhtmlMessage()");
			DialogConfirm.show(activity, "Error", "Invalid HTML file", "Try to open as native HTML format", activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() { @Override public void onFinished(boolean success)
			{
				D.w("called by showInvalidXhtmlMessage(); confirmed=" + success);
				if (success)
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{

								CharSequence htmlContent = TextShare.readHtmlNative(TEApplicationTab.this, textShare, TEApplicationTab.this);
								if (!isClosed)
									onFileContentLoaded(htmlContent);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
								A.sendNonFatalException(e);
								DialogInfo.show(activity, "Error loading", "Content could not be read:\n\n" + AH.getErrorFullMessage(e),
									new CompletionListener() { @Override protected void onSuccess()
									{
										removeTabOnUI();
									}});
							}
						}
					}).start();
				}
				else{
					removeTabOnUI();
				}
			} });
		}});
	}


	/**
	 * Sits between reading and applying. A very long word leads to a warning and closes the tab
	 * without applying; otherwise the content goes to the large-file check.
	 */
	public void onFileContentLoaded(CharSequence content){
		if (hasVeryLongWord) {
			DialogInfo.show(getActivity(), "Very long word", "This file contains a word with more than " + TEApplication.getApp().getMinLongWordLength() + " characters and will freeze the app while editing.", "Close", new CompletionListener() { @Override public void onComplete(boolean success, Throwable e){
				AH.runOnUiThread(getActivity(), new Runnable() { @Override public void run() {
					D.w("UIT called by onFileContentLoaded()");
					TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
					if (activity != null) activity.removeTab(TEApplicationTab.this);
					D.w("end");
				}} );
			} } );
		}
		else
			confirmIfLargeAndApplyContent(content, isLargeFile);
	}

	/**
	 * Skipped while isProcessing is set, so the snapshot is never taken from text that is still
	 * being applied.
	 */
	private void updateEditorState(){
		if (editor != null && !isProcessing)
		{
			HistoryEditText.State state = editor.getState();
			editorState.set(state);
		}
	}

	/**
	 * Normalises spans, moves the cursor to the start and clears undo history, so the loaded text
	 * becomes the baseline. It then snapshots the state and marks the tab saved, because the
	 * editor now matches the file. setIsSaved(true) has to come after setText, whose span changes
	 * mark the tab unsaved.
	 */
	protected void onFileContentApplied()
	{
		editor.normalizeSpans();
		editor.setSelection(0);
		editor.clearHistory();
		updateEditorState();
		setIsSaved(true);

		onFileContentAppliedOrRestored();
	}

	/**
	 * Empty hook that runs after both a fresh load and a state restore.
	 */
	protected void onFileContentAppliedOrRestored()
	{
	}




	/**
	 * Small content is applied right away. Large content needs the openLargeFiles setting: with
	 * it, the user confirms or closes, and both Close and cancelling remove the tab. Without it,
	 * an info dialog explains the setting and the tab is removed.
	 */
	protected void confirmIfLargeAndApplyContent(final CharSequence characters, final boolean isLarge){
		if (isLarge){
			final TEEditorActivity activity = (TEEditorActivity)getActivity();

			final String msg = "The file is very large and will freeze app if screen is touched or closed while loading." + (TEApplication.getApp().openLargeFiles ? "" : "\n\nYou can enable opening large files from Settings.");

			if (TEApplication.getApp().openLargeFiles){
				AH.runOnUiThread(activity, new Runnable()
				{
					@Override
					public void run()
					{
						// The dialog is skipped when the activity is finishing or destroyed.
						if (!activity.isFinishingOrDestroyed())
						{
							new MaterialAlertDialogBuilder(activity).setTitle("Large file").setMessage(msg).setPositiveButton("Open (do not touch screen)", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									applyContentOnUiThread(characters);

									dialog.dismiss();
								}
							}).setNegativeButton("Close", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// cancel() is used rather than dismiss() so that the cancel
									// listener removes the tab.
									dialog.cancel();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
									if (activity != null)
										activity.removeTab(TEApplicationTab.this);
								}
							}).create().show();
						}

					}
				});
			}
			else
				DialogInfo.show(activity, "Large file", msg, "Close", new CompletionListener() { @Override public void onComplete(boolean success, Throwable e)
				{
					AH.runOnUiThread(activity, new Runnable()
					{
						@Override
						public void run()
						{
							D.w("UIT called by confirmIfLargeAndApplyContent()");
							TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
							if (activity != null)
								activity.removeTab(TEApplicationTab.this);
							D.w("end");
						}
					});
				}
			});
		}
		else
			applyContentOnUiThread(characters);
	}

	/**
	 * Sets the text with ignoreTextChanges raised, then runs onFileContentApplied. Large files are
	 * applied through showLoading, which ends with onFinishedLoading itself; other files are
	 * applied and finished directly on the UI thread.
	 */
	private void applyContentOnUiThread(final CharSequence characters){
		final TEEditorActivity activity = (TEEditorActivity)getActivity();
		final Runnable applyContentRunnable = new Runnable(){ @Override public void run(){

			editor.ignoreTextChanges = true;
			editor.setText(characters);
			editor.ignoreTextChanges = false;
			onFileContentApplied();
		}};

		int contentLen = characters.length();
		float kb = contentLen / 1024f;
		int kbExp = MH.getBase2ExponentialInt(kb);
		if (isLargeFile)
		{
			// The threshold is 10 * 1024 characters, so a 12,000-character large file is recorded
			// and a 9,000-character one is not.
			if (contentLen > 10 * 1024)
				A.sendEvent("opened_large_file_kb", String.valueOf(kbExp));

			activity.runOnUiThread(new Runnable(){ @Override public void run(){ showLoading(applyContentRunnable, null); } } );
		}
		else
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					applyContentRunnable.run();
					onFinishedLoading();
				}
			});
		}
	}

	/**
	 * A view cannot have two parents, so it is removed from its current one first. It is then
	 * added at index 0, which puts it below the parent's other children; a null parent only
	 * detaches it.
	 */
	private static void setParent(View view, ViewGroup parent, ViewGroup.LayoutParams layoutParams)
	{
		ViewParent oldParent = view.getParent();
		if (oldParent != null)
			((ViewGroup)oldParent).removeView(view);
		if (parent != null)
			parent.addView(view, 0, layoutParams);
	}

	/**
	 * Lets the user open content flagged as possibly invalid, which continues into the large-file
	 * check, or close the tab.
	 */
	protected void _showPossiblyInvalidFileDialog(final CharSequence characters, final boolean isLarge){
		final TEEditorActivity activity = (TEEditorActivity)getActivity();

		final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity).setTitle("Possibly invalid text file").setMessage("The file seems to contain many invalid characters, do you want to try to open it anyway?").setPositiveButton("Open anyway", new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface dialog, int which){
			confirmIfLargeAndApplyContent(characters, isLarge);
			dialog.dismiss();
		} } ).setNegativeButton("Close", new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface dialog, int which){
			TEEditorActivity activity = (TEEditorActivity) getActivityIfAny();
			if (activity != null){
				activity.removeTab(TEApplicationTab.this);
				dialog.dismiss();
			}
		}});
		AH.runOnUiThread(activity, new Runnable()
		{
			@Override
			public void run()
			{
				if (!activity.isFinishingOrDestroyed())
					dialog.create().show();
			}
		});
	}

	/**
	 * Builds an HTML message that names the file and its path when there is a Uri. It says "File
	 * not found" when the root cause is a FileNotFoundException and adds the error text in gray
	 * italics. Reopen calls revert, and Close runs the completion.
	 */
	private void _showLoadError(final Throwable e, final TextShare textShare, final CompletionListener completion){
		D.wc("exception=" + e);

		final TEEditorActivity activity = (TEEditorActivity)getActivity();

		e.printStackTrace();

		@Nullable
		Uri uri = textShare.getUri();
		String q = uri != null ?
					"'" + DocumentHelper.getUriDisplayName(activity, uri) + "' from:\n<br/>" + uri.getPath()
				: null;
		String msg1 = "Could not open file";
		if (AH.getRootError(e) instanceof FileNotFoundException)
			msg1 = "File not found";
		msg1 = textShare.getUri() != null ? msg1 + " " + q : msg1;

		msg1 += "<br><br><i><font color=gray>" + e.getMessage() + "</font></i>";
		final Spanned errorMessageSpanned = Html.fromHtml(msg1);

		AH.runOnUI(new Runnable(){ @Override public void run()
		{
			D.w("called by _showLoadError()");
			DialogConfirm.show(activity, "Could not open", errorMessageSpanned, "Reopen", activity.getText(R.string.t_Close), new LIS.OnFinishedListener() { @Override public void onFinished(boolean success)
			{
				D.w("success=" + success);
				if (success)
					revert();
				else
					completion.run();
			}});
		}});
	}

	/**
	 * Does nothing until createContentView has found both panels.
	 */
	public void updateViews()
	{
		if (searchReplaceOptions != null && replaceOptions != null)
		{
			searchReplaceOptions.setVisibility(searchReplaceMode != SearchReplaceMode.HIDDEN ? View.VISIBLE : View.GONE);
			replaceOptions.setVisibility(searchReplaceMode == SearchReplaceMode.SEARCH_REPLACE ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reapplies the offsets captured by updatePersistScrollXY.
	 */
	private void restoreScroll()
	{
		editor._scrollTo(persistScrollX, persistScrollY);
	}

	@Override public String getPropertiesDebug()
	{
		String debug = super.getPropertiesDebug()  +", editorState="+ editorState;
		return debug;
	}

	/**
	 * Gives access to the deprecated uri field.
	 */
	public ObjectSerializable<Uri> __getDeprecatedUri()
	{
		return uri;
	}

}
