/*
 * Describes a document to open, built either from a Uri with its recents position or from an
 * incoming share or view Intent, and derives its title, base name and extension. The static read
 * methods load the Uri's content as an RTD zip archive (HTML document entry plus png images and
 * ttf fonts), plain text, HTML via Android's Html parser, or HTML via HtmlReader. Each Uri-based
 * reader opens the stream through IS and closes it in finally. Decoding goes through
 * getFileContent, which writes the charset and resets isLargeFile on the tab, so reading also
 * changes tab state.
 */
package com.solvelin.texteditor.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.subclasses.Wrapper;
import com.solvelin.appsupport.subclasses.ZipReader;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.file.HtmlReader;
import com.solvelin.texteditor.file.SaveFormat;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.SpannedUtils;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class TextShare {
	/**
	 * Stays null when an Intent supplied only text.
	 */
	protected Uri uri;
	protected String title;
	public boolean isContentScheme = false;
	protected String baseName;
	protected String extension;
	protected int recentsListPos;
	public SaveFormat saveFormat;

	/**
	 * At most one of these two is set by setIntentContent; both stay null when the Intent supplied
	 * a Uri.
	 */
	public String intentHtmlContent;
	public String intentPlainContent;

	public Context context;

	/**
	 * Both arguments are required and null throws an Error. Only content-scheme URIs get a title
	 * here; for other schemes title, baseName and extension stay null until set by the caller.
	 */
	public TextShare(Uri uri, int recentsListPos, Context context) {
		if(context == null)
			throw new Error("Invalid context=" + context);

		if(uri == null)
			throw new Error("Invalid uri=" + uri);
		this.uri = uri;
		this.recentsListPos = recentsListPos;
		this.context = context;

		setTitleOnContentScheme(uri.getScheme());
	}


	/**
	 * Thrown by readRtd when the archive contains no document entry.
	 */
	public static class InvalidZipError extends Error
	{
	}

	/**
	 * Archive entries ending in APP_IMG_EXT are treated as images and copied to cache files named
	 * with these parts.
	 */
	public static final String APP_IMG_NAME = "image";
	public static final String APP_IMG_EXT = ".png";

	/**
	 * recentsListPos is left at 0 here. A data Uri is used only if its path has non-whitespace
	 * characters; the extras are then tried in the order HTML text, text, stream, and only the
	 * first non-null one is used.
	 */
	public TextShare(Intent intent, BaseActivity context) {
		if(context == null)
			throw new Error("Invalid context=" + context);
		this.context = context;

		Bundle extras = intent.getExtras();
		Uri dataUri = intent.getData();
		if(dataUri != null && !Str.isWhitespace(dataUri.getPath()))
			uri = dataUri;

		if(extras != null) {
			Object extraValue = extras.get(Intent.EXTRA_HTML_TEXT);
			D.w("EXTRA_HTML_TEXT=" + extraValue);
			if(extraValue == null)
				extraValue = extras.get(Intent.EXTRA_TEXT);
			if(extraValue == null)
				extraValue = extras.get(Intent.EXTRA_STREAM);
			if(extraValue != null) {
				// handle only the first that is found
				if(extraValue instanceof Uri) {
					// A Uri extra replaces any data Uri.
					uri = (Uri) extraValue;
				}
				else if(extraValue instanceof String) {
					String extraString = extraValue.toString();
					// extraString can be: plain text, file uri string or uri string. Then we handle it.
					if(uri == null && URI_PATTERN.matcher(extraString).matches()) {
						try {
							uri = Uri.parse(extraString);
							title = Helper.extractFileTitle(extraString);
						} catch(Throwable t) {
							// If parsing or title extraction throws, the string is kept as text
							// content instead.
							setIntentContent(intent, extraString);
						}
					}
					else {
						setIntentContent(intent, extraString);
					}
				}
			}
		}

		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		// A non-empty subject overrides any title taken from the shared string and names the document.
		if(!Str.isEmpty(subject))
			title = baseName = subject;

		// Content-scheme lookup runs only when neither the shared string nor the subject gave a
		// title.
		if(title == null && uri != null)
			setTitleOnContentScheme(uri.getScheme());
	}

	private void setIntentContent(Intent intent, String intentString) {
		D.w("extraString=" + intentString);
		// The target is chosen by whether the EXTRA_HTML_TEXT key is present, not by which extra
		// produced the string.
		boolean isExtraHtml = intent.hasExtra(Intent.EXTRA_HTML_TEXT);
		if(isExtraHtml)
			intentHtmlContent = intentString;
		else
			intentPlainContent = intentString;
		D.w("intentHtmlContent=" + intentHtmlContent);
		D.w("intentPlainContent=" + intentPlainContent);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Uri getUri() {
		return uri;
	}

	public int getRecentsListPos() {
		return recentsListPos;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public String getBaseName() {
		return baseName;
	}

	public boolean isValid() {
		return intentPlainContent != null || intentHtmlContent != null || uri != null;
	}

	/**
	 * Opens the stream from the share's Uri, delegates to the stream reader and closes the stream
	 * even when reading fails.
	 */
	public static CharSequence readRtd(final TEApplicationTab tab, final TextShare textShare, final OnFileLoadingListener onImageLoadingListener) throws IOException {
		InputStream is = IS.getInputStream(textShare.context, textShare.uri);
		try {
			return TextShare.readRtd(textShare.context, tab, is, onImageLoadingListener);
		} finally {
			IS.close(is);
		}
	}

	/**
	 * Reads every zip entry through the listener. The document entry is parsed as HTML without
	 * local resources, png entries are copied into the tab's image directory and mapped by entry
	 * name, and ttf entries are registered as document fonts. Images are linked only after the
	 * whole archive is read, so entry order does not matter.
	 */
	public static CharSequence readRtd(final Context context, final TEApplicationTab tab, InputStream is, final OnFileLoadingListener onImageLoadingListener) throws IOException {
		final Wrapper<SpannableStringBuilder> out = new Wrapper<SpannableStringBuilder>();
		final HashMap<String, Uri> uris = new HashMap<String, Uri>();

		D.startBenchmark("ZipReader.read");
		ZipReader.read(is, new ZipReader.ZipReaderListener() {
			@Override
			public void readFile(String entryName, InputStream inputStream) throws IOException {
				D.startBenchmark("file:" + entryName);
				if(entryName.equals(TEApplicationTab.SAVE_FORMAT_RTD_DOC)) {
					out.set(TextShare.readHtml(tab, context, inputStream, false, onImageLoadingListener));
				}
				else if(entryName.endsWith(TextShare.APP_IMG_EXT)) {
					Uri imageUri = IS.getAppCacheUriCopy(context, inputStream,
							TEApplicationTab.getDocumentImagesDir(context, tab.tabId), TextShare.APP_IMG_NAME, TextShare.APP_IMG_EXT);
					uris.put(entryName, imageUri);
				}
				else if(entryName.endsWith(".ttf")) {
					// Drops the four characters of ".ttf": "Serif.ttf" gives the font name
					// "Serif".
					String fontName = entryName.substring(0, entryName.length() - 4);
					D.w("familyName=" + fontName);
					byte[] byteArrayFromInputStream = IS.getByteArrayFromInputStream(inputStream);
					D.w("bytes=" + byteArrayFromInputStream);
					FontListHelper.addDocumentFontFromBytes(context, tab, fontName, byteArrayFromInputStream);
				}
				D.endBenchmark("file:" + entryName);
			}
		});
		D.endBenchmark("ZipReader.read");

		SpannableStringBuilder ssb = out.get();
		// No document entry in the archive means the Wrapper was never set.
		if(ssb == null)
			throw new InvalidZipError();

		// assign resources (images)
		D.startBenchmark("read images");
		// Image spans name their archive entry in src; a span with a matching cached copy is
		// replaced by one loading that copy at the same bounds, and unmatched spans stay
		// unchanged.
		TEImageSpan spans[] = ssb.getSpans(0, ssb.length(), TEImageSpan.class);
		for(TEImageSpan span : spans) {
			Uri imageUri = uris.get(span.src);
			if(imageUri != null) {
				Rect bounds = span.getDrawable().getBounds();
				TEImageSpan newSpan = TEImageSpan.getNewTEImageSpan(context, imageUri, bounds, 0, 0);
				SpannedUtils.replaceSpan(ssb, span, newSpan, TEImageSpan.SPAN_FLAGS);
			}
		}
		D.endBenchmark("read images");

		// add document fonts that are not in default font collection
		D.w("tab.documentFonts=" + tab.documentFonts);
		// Runs after the listener has registered the archive's fonts into the tab.
		TEApplicationTab.addMissingTypefacesFromDocumentFonts(ssb, tab.documentFonts);

		return ssb;
	}

	public static String readTxt(final TEApplicationTab tab, final TextShare textShare, final OnFileLoadingListener onImageLoadingListener) throws IOException {
		InputStream is = IS.getInputStream(textShare.context, textShare.uri);
		try {
			return readTxt(tab, is);
		} finally {
			IS.close(is);
		}
	}

	/**
	 * Reads the whole stream into memory and decodes it through getFileContent, which also sets
	 * the tab's charset.
	 */
	public static String readTxt(final TEApplicationTab tab, InputStream is) throws IOException {
		byte[] bytes = IS.getByteArrayFromInputStream(is);
		String contents = getFileContent(tab, bytes);
		return contents;
	}

	public static CharSequence readHtmlNative(final TEApplicationTab tab, final TextShare textShare, final OnFileLoadingListener onImageLoadingListener) throws IOException {
		String html = readTxt(tab, textShare, onImageLoadingListener);
		return TextShare.fromHtmlNative(textShare.context, html);
	}

	public static Spanned fromHtmlNative(Context context, String html) {
		// Rewrites align="left|center|right" attributes (either quote style, any spaces around =)
		// into inline text-align styles, with left and right becoming start and end.
		html = html.replaceAll("\\balign\\s*=\\s*[\"']left[\"']", "style='text-align:start'");
		html = html.replaceAll("\\balign\\s*=\\s*[\"']center[\"']", "style='text-align:center'");
		html = html.replaceAll("\\balign\\s*=\\s*[\"']right[\"']", "style='text-align:end'");
		// fix <span> font-size - support smaller and bigger
		html = TextShare.replaceSpanWithBigSmall(html);

		Spanned s;
		// API 24 and later take an explicit mode flag; older versions use the one-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			s = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
			s = Html.fromHtml(html);

		if(s instanceof Spannable)
			HistoryEditText.normalizeSpans((Spannable) s, context);

		return s;
	}

	// Replaces <span style="font-size:..."> with <big>/<small> depending on the size relative to 1em
	public static String replaceSpanWithBigSmall(String str) {
		// Matches only a double-quoted style holding one font-size value with a trailing
		// semicolon; the content is non-greedy, so a nested span ends the match at the first
		// closing tag.
		Pattern fontSizePattern = Pattern.compile("<span\\s+style=\"font-size:\\s*([\\d\\.]+)(px|em|%);\">(.*?)</span>",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = fontSizePattern.matcher(str);

		StringBuffer result = new StringBuffer();
		while(matcher.find()) {
			try {
				String fontSizeStr = matcher.group(1);
				String unit = matcher.group(2);
				String content = matcher.group(3);

				// Sizes are converted to em with 14px per em: "21px" gives 1.5 and becomes big,
				// "80%" gives 0.8 and becomes small, "1em" keeps the bare content.
				float fontSize = Float.parseFloat(fontSizeStr);

				if("em".equals(unit)) {
					// already in em
				} else if("px".equals(unit)) {
					fontSize = fontSize / 14; // to em
				} else if("%".equals(unit)) {
					fontSize = fontSize / 100; // to em
				} else {
					// Reached through the case-insensitive match, so "PX" or "EM" count as 1em and
					// the tags are dropped.
					fontSize = 1f; // by default
				}

				if(fontSize > 1) {
					// quoteReplacement keeps any "$" or "\" in the content literal.
					matcher.appendReplacement(result, Matcher.quoteReplacement("<big>" + content + "</big>"));
				} else if(fontSize < 1) {
					matcher.appendReplacement(result, Matcher.quoteReplacement("<small>" + content + "</small>"));
				} else {
					matcher.appendReplacement(result, Matcher.quoteReplacement(content));
				}
			} catch(NumberFormatException e) {
				// [\d.]+ allows values such as "1.2.3" that parseFloat rejects; no replacement is
				// appended for that match, so the next append or appendTail copies it through
				// unchanged.
				e.printStackTrace();
			}
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public static CharSequence readHtml(final TEApplicationTab tab, final TextShare textShare, final OnFileLoadingListener onImageLoadingListener) throws IOException {
		InputStream is = IS.getInputStream(textShare.context, textShare.uri);
		try {
			// Uri-based HTML reads pass true for local resources, while RTD document entries pass
			// false.
			return readHtml(tab, textShare.context, is, true, onImageLoadingListener);
		} finally {
			IS.close(is);
		}
	}

	public static SpannableStringBuilder readHtml(TEApplicationTab tab, Context context, InputStream is, boolean readLocalResources, OnFileLoadingListener onImageLoadingListener)
			throws IOException {

		byte[] bytes = IS.getByteArrayFromInputStream(is, null);

		String s = getFileContent(tab, bytes);
		D.startBenchmark("fromXhtml");
		// The result is cast, so a Spanned of any other class throws ClassCastException.
		SpannableStringBuilder ssb = (SpannableStringBuilder) HtmlReader.getSpanned(tab, true, context, s, readLocalResources);
		D.endBenchmark("fromXhtml");
		return ssb;
	}

	/**
	 * Decode the bytes with the default charset, detecting the charset when none or "AUTO" is set
	 *
	 * @param tab
	 * @param bytes
	 * @return
	 */
	public static String getFileContent(TEApplicationTab tab, byte[] bytes) {
		// Convert to String
		String contents = null;

		tab.isLargeFile = false;
		long t0 = System.currentTimeMillis();
		// The tab's charset is overwritten with DEFAULT_CHARSET on every call; detection runs only
		// when that default is null, empty or "AUTO".
		tab.charset = TEApplication.DEFAULT_CHARSET;

		if(tab.charset == null || tab.charset.isEmpty() || "AUTO".equals(tab.charset))
			tab.charset = detectCharset(bytes, 0, bytes.length);

		contents = AR.getString(bytes, tab.charset);
		return contents;
	}

	/**
	 * Feeds the buffer to the universal detector in one call, with the second and third arguments
	 * acting as offset and length, then dataEnd() finishes detection before the result is read.
	 */
	private static String detectCharset(byte[] buf, int length, int length2) {
		String detectedCharset = null;
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(buf, length, length2);
		detector.dataEnd();
		detectedCharset = detector.getDetectedCharset();
		return detectedCharset;
	}

	@Override
	public java.lang.String toString() {
		return "TextShare{" +
				", uri=" + uri +
				", title='" + title + '\'' +
				", baseName='" + baseName + '\'' +
				", extension='" + extension + '\'' +
				'}';
	}

	/**
	 * Accepts a scheme of lowercase letters or "+" followed by a colon, or a leading slash,
	 * followed by no whitespace anywhere.
	 */
	public static Pattern URI_PATTERN = Pattern.compile("^([a-z+]+:|/)\\S+$");

	private boolean setTitleOnContentScheme(String scheme) {
		if("content".equals(scheme)) {
			isContentScheme = true;
			// The title comes from the content provider's display name, not from the Uri path.
			String displayName = DocumentHelper.getUriDisplayName(context, uri);
			updateFromFilePath(displayName);
			return true;
		}
		return false;
	}

	/**
	 * Splits the path with the app's file item pattern; the title and base name fall back to the
	 * whole path, and the extension to null, when there is no match or that part is empty.
	 */
	public void updateFromFilePath(String path) {
		FilepathParts filepathParts = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(),
				path);
		String title = path, base = path, ext = null;
		if(filepathParts != null) {
			title = !Str.isEmpty(filepathParts.filename) ? filepathParts.filename : title;
			base = !Str.isEmpty(filepathParts.baseName) ? filepathParts.baseName : base;
			ext = !Str.isEmpty(filepathParts.extension) ? filepathParts.extension : ext;
		}

		this.title = title;
		this.baseName = base;
		this.extension = ext;
	}
}
