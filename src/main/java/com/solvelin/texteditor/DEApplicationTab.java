/*
 * Represents one editor tab for rich documents. It loads content by choosing a reader from the
 * declared save format or the file extension, and saves through writeToUri, which picks an HTML,
 * native HTML, RTD zip, RTF or plain-text writer. saveFormat follows the tab's name and extension
 * and is exposed through getSaveFormat. After loading, content that looks mostly non-text, or that
 * carries a whole-document font span, triggers a dialog before it is handed to the base class.
 * While editing, a text watcher keeps image spans one character long, and the styling and speech
 * controllers are hidden and restored around fullscreen mode.
 */
package com.solvelin.texteditor;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.components.helper.FontItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.subclasses.ZipWriter;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.controllers.SpeechController;
import com.solvelin.texteditor.controllers.StylingController;
import com.solvelin.texteditor.file.HtmlWriter;
import com.solvelin.texteditor.file.RtfReader;
import com.solvelin.texteditor.file.RtfWriter;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.helpers.OnFileLoadingListener;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DEApplicationTab extends TEApplicationTab<DEApplication> {

	private static final long serialVersionUID = 3053813779535907639L;

	public StylingController stylingController = new StylingController();
	public SpeechController speechController = new SpeechController();
	/**
	 * Holds the visibility of the two controllers, saved on entering fullscreen and restored on
	 * leaving it.
	 */
	public boolean prevStylingVisible, prevSpeechVisible;
	
	/**
	 * Set from the extension or by setExtension, and TXT when the extension is unrecognised.
	 */
	SaveFormat saveFormat;

	/**
	 * Snapshot of all image spans, taken in onTextChanged and read in afterTextChanged. It is
	 * transient, so it is not serialized with the tab.
	 */
	private transient ImageSpan[] trackedImageSpans;
	
	public DEApplicationTab(String fullPathToExternalFile) {
		super(fullPathToExternalFile);
	}
	
	@Override
	public View createContentView(ViewGroup container) {
		View res = super.createContentView(container);
		
		editor.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				D.startBenchmark("DE:afterTextChanged");
				// Each span captured in onTextChanged is checked. A span whose length is no longer
				// 1, for example one collapsed to 5..5 by an edit, is pinned back to 5..6. A span
				// removed from the text reports start -1 and is skipped.
				for(ImageSpan span : trackedImageSpans) {
					final int start = editable.getSpanStart(span);
					final int end = editable.getSpanEnd(span);

					if(end - start != 1 && start >= 0) {
						// Remove the span, and re-add it covering a single character
						editable.removeSpan(span);
						editable.setSpan(span, start, start+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					
				}
				D.endBenchmark("DE:afterTextChanged");
			}

			public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {}

			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				D.startBenchmark("DE:onTextChanged");
				Editable ed = editor.getText();
				final long startTime = System.currentTimeMillis();
				// Timed because collecting spans over the whole text runs on every change; any
				// call taking 1 ms or more is logged as a warning.
				trackedImageSpans = ed.getSpans(0, ed.length(), ImageSpan.class);
				final long len = System.currentTimeMillis() - startTime;
				if(len > 0)
					D.w("WARNING: calling getSpans() takes " + len + " ms");
				D.endBenchmark("DE:onTextChanged");
			}

		});
	
		return res;
	}

	public void pasteFromClipboardAsync() {
		TEEditorActivity<DEApplication> activity = (TEEditorActivity<DEApplication>)getActivity();
		// Checks run in priority order: an image wins over HTML, and HTML wins over plain text.
		// Each paste is handed to AH.runOnWT, and a clipboard with none of these only shows a
		// message.
		if(CB.hasImage(activity))
			AH.runOnWT(() -> stylingController.pasteFromClipboard());
		else if(CB.hasMimeType(activity, "text/html"))
			AH.runOnWT(() -> editor.pasteHtmlFromClipboardSafe());
		else if(CB.hasMimeType(activity, "text/plain"))
			AH.runOnWT(() -> editor.pasteFromClipboard());
		else
			activity.showMessage("Nothing to paste. Copy text or image first.");
	}

	@Override
	public void addExtraViews() {
		// Both controllers receive this tab to set up their transient state.
		stylingController.initTransients(this);
		speechController.initTransients(this);
	}

	@Override
	public CharSequence loadFileContent(TEApplicationTab tab, TextShare textShare, OnFileLoadingListener listener) throws IOException {
		CharSequence content;
		// An explicit save format on the share takes precedence, and only when it is unknown is
		// the file extension used. Anything still unmatched, including null, is read as plain
		// text.
		SaveFormat format = SaveFormat.getBySaveFormat(textShare.saveFormat);
		if (format == null)
			format = SaveFormat.getByExtension(textShare.getExtension());
		if (format == SaveFormat.RTD)
			content = TextShare.readRtd(tab, textShare, listener);
		else if (format == SaveFormat.RTF)
			content = readRtf(tab, textShare, listener);
		else if (format == SaveFormat.HTML)
			content = TextShare.readHtml(tab, textShare, listener);
		else if(format == SaveFormat.HTML_NATIVE)
			content = TextShare.readHtmlNative(tab, textShare, listener);
		else
			content = TextShare.readTxt(tab, textShare, listener);
		return content;
	}

	
	public static CharSequence readRtf(TEApplicationTab tab, TextShare textShare, OnFileLoadingListener listener) throws IOException {
		// Opens the share's Uri and delegates to the stream overload with cache reuse turned on.
		return readRtf(textShare.context, tab, IS.getInputStream(textShare.context, textShare.getUri()), true, listener);
	}
	
	public static CharSequence readRtf(Context context, TEApplicationTab tab, InputStream stream, boolean reuseDrawableFromCache, OnFileLoadingListener listener) throws IOException {
		// The whole stream is read into memory and decoded to a string before RtfReader turns it
		// into spanned text.
		String content = TextShare.getFileContent(tab, IS.getByteArrayFromInputStream(stream, null));
		D.startBenchmark("RtfHelper.getSpanned");
		CharSequence res = RtfReader.getSpanned(context, tab, content, listener);
		D.endBenchmark("RtfHelper.getSpanned");
		return res;
	}

	@Override
	public void updateViews() {
		super.updateViews();
		// Reapplies each controller's own current visibility so its views match after the base
		// refresh.
		stylingController.setVisibility(stylingController.getVisibility());
		speechController.setVisibility(speechController.getVisibility());
	}

	@Override
    public void setFullscreen(boolean fullscreenMode) {
        // Entering fullscreen saves each controller's visible flag and hides it; leaving restores
        // the saved flags. An exit without a prior entry therefore restores the field defaults
        // (false). The flags are set before the base call runs.
        if(fullscreenMode) {
        	prevStylingVisible = stylingController.visible;
        	stylingController.visible = false;

        	prevSpeechVisible = speechController.visible;
        	speechController.visible = false;
        }
        else {
        	stylingController.visible = prevStylingVisible;
        	speechController.visible = prevSpeechVisible;
        }
        super.setFullscreen(fullscreenMode);
	}

	static TETypefaceSpan getDefaultFontSpan(Spannable spannedContent, int length) {
		TETypefaceSpan[] spans = spannedContent.getSpans(0, length, TETypefaceSpan.class);
		D.w("spans.length="+ spans.length);
		for(TETypefaceSpan span : spans) {
			D.w("span="+span);
			// A span counts as the default font only if it covers exactly 0..length. The first
			// such span is returned, or null if there is none.
			boolean isDefaultSpan = spannedContent.getSpanStart(span) == 0 && spannedContent.getSpanEnd(span) == length;
			D.w("isDefaultSpan="+isDefaultSpan);
			if(isDefaultSpan)
				return span;
		}
		return null;
	}

	@Override
	public void onFileContentLoaded(CharSequence content) {
		// There are three outcomes. Mostly non-text content opens the invalid-file dialog. Spanned
		// content longer than 1000 characters with a whole-document font span opens the fix
		// dialog. Everything else goes straight to the base loader, and shorter spanned content
		// skips the font check.
		if(hasMostlyUnprintableChars(content))
			_showPossiblyInvalidFileDialog(content, isLargeFile);
		else if(content instanceof Spannable && content.length() > 1000) {
			Spannable spannedContent = (Spannable) content;
			TETypefaceSpan defaultFontSpan = getDefaultFontSpan(spannedContent, content.length());
			D.w("defaultFontSpan="+defaultFontSpan);
			if(defaultFontSpan != null)
				showFixForDefaultFontDialog(content, spannedContent, defaultFontSpan);
			else
				super.onFileContentLoaded(content);
		}
		else
			super.onFileContentLoaded(content);
	}

	private boolean hasMostlyUnprintableChars(CharSequence content) {
		final int MAX_LENGTH = 4000;
		// Matches runs of letters, digits, punctuation, separators, caret or the image object
		// character, each optionally followed by combining marks. Removing these leaves the
		// characters outside those classes, including control characters such as line breaks.
		String pattern = "(?>[\\p{L}\\p{N}\\p{P}\\p{Z}^" + TEImageSpan.SPANNED_OBJ_CHAR + "]\\p{M}*)+";

		// Only the first 4000 characters are examined, which bounds the regex cost on large files.
		String shortContent = content.toString();
		if(shortContent.length() > MAX_LENGTH)
			shortContent = shortContent.substring(0, MAX_LENGTH);
		String matchesString = shortContent.replaceAll(pattern, "");
		int matchesLength = matchesString.length();

		// A leftover share above one half means mostly unprintable. For example, 100 chars with 60
		// left over gives 1 - 0.6 = 0.4 < 0.5, which is true. Empty content gives 0/0 = NaN, and
		// the comparison is false.
		double charRatio = ((double) matchesLength) / shortContent.length();
		return 1 - charRatio < 0.5;
	}

	private void showFixForDefaultFontDialog(CharSequence content, Spannable spannedContent, TETypefaceSpan defaultFontSpan) {
		// Shown through AH.runOnUI. Either answer continues loading through the base class, and
		// 'Fix it' first removes the whole-document font span from the loaded content.
		AH.runOnUI(() -> DialogConfirm.show(getActivity(), "Slow file formatting", "This file has a custom default font selected, which might make the app very slow.\n\nPress 'Fix it' and then Save Over to save the fix.", "Fix it", "Don't fix", true, new LIS.OnFinishedListener() {
			@Override
			public void onFinished(boolean result) {
				if(result)
					spannedContent.removeSpan(defaultFontSpan);
				// Calls the base implementation directly, bypassing this class's checks so the
				// dialog is not shown again.
				DEApplicationTab.super.onFileContentLoaded(content);
			}
		}));
	}

	@Override
	public void writeToUri(Context context, Uri uri, SaveFormat saveFormat) throws JSONException, IOException {
		// Any format other than the four named ones, including null, is written as plain text.
		if(uri == null)
			throw new RuntimeException("Invalid uri=" + uri);
		if(saveFormat == SaveFormat.HTML)
			saveHtml(context, uri);
		else if(saveFormat == SaveFormat.HTML_NATIVE)
			saveHtmlNative(context, uri);
		else if(saveFormat == SaveFormat.RTD)
			saveRtd(context, uri);
		else if(saveFormat == SaveFormat.RTF)
			saveRtf(context, uri);
		else
			saveTxt(context, uri);
	}

	private void saveHtmlNative(Context context, Uri uri) throws JSONException, IOException {	
		D.w("#HTML_NATIVE");
		String text = editor.getHtmlNativeSource();
		D.w("output text=" + text);
		// Written with the charset the user selected; a null source throws Error instead of
		// writing anything.
		if (text != null)
			IS.writeToUri(uri, text, context, getUserSelectedCharset());
		else
			throw new Error("Invalid text="+text);
	}

	private void saveHtml(Context context, Uri uri) throws JSONException, IOException {	
		D.w("#HTML");
		D.startBenchmark("getHtmlSource");
		// Timed because generating HTML from the whole document can be slow.
		String text = editor.getHtmlSource();
		D.endBenchmark("getHtmlSource");
		if (text != null)
			IS.writeToUri(uri, text, context, getUserSelectedCharset());
		else
			throw new Error("Invalid text="+text);
	}

	private void saveRtf(Context context, Uri uri) throws JSONException, IOException {
		D.w("#RTF");
		// a copy: search highlights (NoCopySpan) are not saved as background colour
		String text = RtfWriter.getRtfContent(new SpannableStringBuilder(editor.getText()));
		if(text != null)
			IS.writeToUri(uri, text, context, getUserSelectedCharset());
		else
			throw new Error("Invalid text="+text);
	}

	private void saveRtd(final Context context, Uri uri) throws JSONException, IOException {
		D.w("#RTD");

		ZipWriter.ZipWriterListener listener = new ZipWriter.ZipWriterListener() {
			@Override public void writeFiles(ZipWriter zw) throws IOException, JSONException {
				// Works on a copy of the editor text. The zip receives images, then fonts, then
				// the document entry SAVE_FORMAT_RTD_DOC.
				SpannableStringBuilder content = new SpannableStringBuilder(editor.getText());

				TEImageSpan[] imageSpans = SpannedHelper.getSpans(content, TEImageSpan.class);
				// Each image is stored as image_<index>.png, such as image_0.png and image_1.png,
				// and its src is set to that name. Uri-backed images are streamed from the Uri;
				// others are written from the span's bytes.
				for(int i = 0; i < imageSpans.length; i++) {
					TEImageSpan imageSpan = imageSpans[i];
					Uri imageUri = imageSpan.getDrawableUri();
					// array data is coming from Uri
					if (imageUri != null) {
						imageSpan.src = "image_" + i + ".png";
						InputStream is = IS.getInputStream(context, imageUri);
						IS.copyStream(is, zw.add(imageSpan.src));
					} else // from bitmap, not Uri
					{
						imageSpan.src = "image_" + i + ".png";
						byte[] imageBytes = imageSpan.getBytes();
						zw.add(imageSpan.src).write(imageBytes);
					}
				}

				TETypefaceSpan[] typefaceSpans = SpannedHelper.getSpans(content, TETypefaceSpan.class);
				List<String> addedFontNames = new ArrayList<>();
				// Each font file is embedded once per file name, even when many spans use the same
				// font. Spans without fontInfo are reported and skipped, and fonts whose bytes are
				// null are not embedded.
				for(TETypefaceSpan typefaceSpan : typefaceSpans) {
					FontItem fontInfo = typefaceSpan.fontInfo;
					if(fontInfo == null) { // SHOULD NEVER HAPPEN !
						A.sendNonFatalException(new Error("Invalid fontInfo=null for typefaceSpan=" + typefaceSpan));
						continue;
					}
					byte[] bytes = fontInfo.getBytes(context);
					if(bytes != null) {
						String fontFileName = fontInfo.getFileName();
						if(!addedFontNames.contains(fontFileName)) {
							zw.add(fontFileName).write(bytes);
							addedFontNames.add(fontFileName);
						}
					}
				}

				// The HTML is produced last, after each image span's src has been assigned.
				String text = HtmlWriter.getHtmlContent(context, content, true);
				if (text != null)
					IS.writeToOutputStream(zw.add(SAVE_FORMAT_RTD_DOC), text, getUserSelectedCharset());
				else
					throw new Error("Invalid text="+text);
			}
		};

		// ZipWriter.write drives the listener above to fill the archive at the given Uri.
		ZipWriter.write(context, uri, listener);
	}

	@Override
	public void setNameAndExtension(String name, String fileParent, String extension) {
		super.setNameAndExtension(name, fileParent, extension);
		// Keeps saveFormat consistent with the new extension; an unrecognised one falls back to
		// TXT.
		saveFormat = SaveFormat.getByExtension(extension);
		if(saveFormat == null)
			saveFormat = SaveFormat.TXT;
	}

	public SaveFormat getSaveFormat() {
		return saveFormat;
	}
	
	@Override
	public void setExtension(SaveFormat format) {
		super.setExtension(format);
		// Records the chosen format after the base class updates the extension.
		saveFormat = format;
	}

}
