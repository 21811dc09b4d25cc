/*
 * Parses an RTF string in one pass, character by character, into a SpannableStringBuilder. A '{'
 * pushes the group's State and continues with a copy, and a '}' pops it. The State's destination
 * decides whether plain characters become document text or fill the font table, colour table,
 * embedded font, field instruction or picture buffers. Character formatting is kept as open runs
 * and compared at every appended character, so a span closes exactly where formatting changes.
 * Font and colour lookups happen when a run opens, so the tables have to come before the text that
 * uses them. All spans are collected and set only after parsing ends.
 */
package com.solvelin.texteditor.file;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.solvelin.appsupport.components.helper.FontListHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.OnFileLoadingListener;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.spans.TETypefaceSpan;
import com.solvelin.texteditor.styling.StylingType;
import com.zalvotec.debug.DIM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads RTF into spanned text: everything RtfWriter writes (font table with embedded fonts, colour
 * table, character styles, alignment, bullets, links, PNG/JPEG pictures) and the common parts of
 * other RTF. Adjacent runs with the same style become one span.
 */
public class RtfReader {

	/**
	 * Destination of an embedded font's bytes (hex) inside a font table entry. The leading \* lets
	 * other readers skip it; the trailing space ends the control word before the hex digits.
	 */
	public static final String TAG_fontemb = "\\*\\fontemb ";

	/**
	 * Destinations say where the plain characters of the current group go: NORMAL appends them to
	 * the document, SKIP drops them, and the rest fill the font name, colour table, embedded font
	 * hex, field instruction or picture hex buffers.
	 */
	private static final int NORMAL = 0, SKIP = 1, FONTTBL = 2, COLORTBL = 3, FONTEMB = 4, FLDINST = 5, PICT = 6;
	/**
	 * These are destination control words whose whole group is dropped. Once one is seen, the
	 * group's state becomes SKIP and nested groups inherit it through the copied State.
	 */
	private static final List<String> SKIPPED = Arrays.asList("stylesheet", "info", "header", "headerl", "headerr", "headerf",
			"footer", "footerl", "footerr", "footerf", "object", "listtable", "listoverridetable", "rsidtbl", "themedata",
			"colorschememapping", "latentstyles", "datastore", "xmlnstbl", "generator", "nonshppict", "pntext", "listtext", "footnote");
	/**
	 * Takes the quoted target of a field instruction; for example, HYPERLINK "x" gives x.
	 */
	private static final Pattern HYPERLINK_PATTERN = Pattern.compile("HYPERLINK\\s+\"([^\"]*)\"");
	// run kinds: bold, italic, underline, strike, font, size, foreground, background, url, super, sub
	private static final int RUNS = 11;

	/**
	 * Formatting of one group. fg and bg are colour table indexes, font is a font table index and
	 * fontSize is the \fs value. All fields are primitives or a String, so the shallow clone is an
	 * independent copy.
	 */
	private static class State implements Cloneable {
		int dest = NORMAL;
		boolean bold, italic, underline, strike, sup, sub;
		int font = -1, fontSize = -1, fg, bg, uc = 1;
		char align = 'l';
		String url;

		State copy() {
			try {
				return (State) clone();
			} catch (CloneNotSupportedException e) {
				throw new Error(e);
			}
		}
	}

	private final Context context;
	private final TEApplicationTab<?> tab;
	private final String rtf;
	private final SpannableStringBuilder out = new SpannableStringBuilder();
	private final ArrayDeque<State> stack = new ArrayDeque<>();
	private State state = new State();

	/**
	 * Code page used to decode \'hh bytes, set by \ansicpg. It stays windows-1252 until then, or
	 * when the page number is unknown.
	 */
	private Charset charset = Charset.forName("windows-1252");
	/**
	 * Bytes from consecutive \'hh escapes are gathered and decoded together, so multi-byte code
	 * pages decode whole characters. Braces, letter control words and appended text flush them
	 * first.
	 */
	private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
	private int skipFallback;

	/**
	 * defaultFont comes from \deff and defaultFontSize from the first top-level \fs. Runs equal to
	 * these get no font or size span. 24 is the \fs value of 12 pt.
	 */
	private int defaultFont = 0, defaultFontSize = 24;
	private final Map<Integer, String> fonts = new HashMap<>();
	private final StringBuilder fontName = new StringBuilder();
	private final StringBuilder fontHex = new StringBuilder();
	private int fontIndex;
	private final List<Integer> colors = new ArrayList<>();
	/**
	 * Components of the colour table entry being read; -1 means the component was not given.
	 */
	private int red = -1, green = -1, blue = -1;

	private final StringBuilder fieldInstruction = new StringBuilder();
	private String fieldUrl;

	private final StringBuilder pictHex = new StringBuilder();
	private boolean pictSupported;
	/**
	 * Picture goal size in twips and scale in percent. All are reset at each \pict.
	 */
	private int picGoalW, picGoalH, picScaleX = 100, picScaleY = 100;

	/**
	 * Open runs: for each of the RUNS kinds, the current value (null when off) and the offset
	 * where that value began.
	 */
	private final Object[] runValue = new Object[RUNS];
	private final int[] runStart = new int[RUNS];
	/**
	 * Start offset of the current paragraph, and whether \bullet was seen in it.
	 */
	private int paragraphStart;
	private boolean paragraphBullet;
	// spans are set at the end: appending would stretch those that end at the end of the text
	private final List<Object[]> spans = new ArrayList<>();

	private RtfReader(Context context, TEApplicationTab<?> tab, String rtf) {
		this.context = context;
		this.tab = tab;
		this.rtf = rtf;
	}

	/**
	 * Strips a leading byte order mark and surrounding whitespace, and rejects input that does not
	 * start with {\rtf. After parsing, the text is passed with tab.documentFonts to
	 * TEApplicationTab.addMissingTypefacesFromDocumentFonts before it is returned.
	 */
	public static CharSequence getSpanned(Context context, TEApplicationTab<?> tab, String rtf, OnFileLoadingListener listener) throws IOException {
		String trimmed = rtf.replaceFirst("^\uFEFF", "").trim();
		if (!trimmed.startsWith("{\\rtf"))
			throw new IOException("Invalid RTF");
		RtfReader reader = new RtfReader(context, tab, trimmed);
		reader.parse(listener);
		TEApplicationTab.addMissingTypefacesFromDocumentFonts(reader.out, tab.documentFonts);
		return reader.out;
	}

	private void parse(OnFileLoadingListener listener) throws IOException {
		int length = rtf.length();
		int lastPercent = -1;
		int i = 0;
		while (i < length) {
			// Progress is reported only when the whole percentage changes. The long multiply keeps
			// i * 100 from overflowing int on texts longer than about 21 million characters.
			if (listener != null && i * 100L / length != lastPercent) {
				lastPercent = (int) (i * 100L / length);
				listener.onFileLoading(lastPercent);
			}
			char c = rtf.charAt(i);
			if (c == '{') {
				flushBytes();
				stack.push(state);
				state = state.copy();
				i++;
			} else if (c == '}') {
				flushBytes();
				endGroup();
				i++;
			} else if (c == '\\') {
				i = controlWord(i + 1);
			} else {
				// Raw line breaks are only layout in RTF; paragraphs come from \par, \line or a
				// backslash before a line break.
				if (c != '\r' && c != '\n')
					text(c);
				i++;
			}
		}
		// Closes groups left open by truncated input and ends the last paragraph. syncRuns(true)
		// compares every run against null, so it closes them all; only then are the collected
		// spans attached.
		flushBytes();
		while (!stack.isEmpty())
			endGroup();
		endParagraph();
		syncRuns(true);
		for (Object[] span : spans)
			out.setSpan(span[0], (Integer) span[1], (Integer) span[2], (Integer) span[3]);
	}

	private void addSpan(Object span, int start, int end, int flags) {
		spans.add(new Object[]{span, start, end, flags});
	}

	/**
	 * Called with i just after a backslash. Returns the index after the control word or symbol,
	 * including one delimiting space.
	 */
	private int controlWord(int i) throws IOException {
		if (i >= rtf.length())
			return i;
		char c = rtf.charAt(i);
		if (!Character.isLetter(c)) {
			// control symbol
			switch (c) {
				case '\'':
					if (i + 2 < rtf.length() && (state.dest == NORMAL || state.dest == FONTTBL)) {
						try {
							int b = Integer.parseInt(rtf.substring(i + 1, i + 3), 16);
							if (state.dest == FONTTBL)
								fontName.append(new String(new byte[]{(byte) b}, charset));
							else if (skipFallback > 0)
								skipFallback--;
							else
								pendingBytes.write(b);
						} catch (NumberFormatException ignored) {
						}
					}
					return i + 3;
				case '*':
					// \* marks only the next control word as ignorable: if word() does not know
					// it, that group is skipped.
					nextIsIgnorable = true;
					return i + 1;
				case '~': text('\u00A0'); return i + 1;
				case '_': text('\u2011'); return i + 1;
				// A backslash before a raw line break acts as \par.
				case '\n': case '\r': word("par", 0, false); return i + 1;
				case '-': return i + 1;
				default: text(c); return i + 1;
			}
		}
		int start = i;
		while (i < rtf.length() && Character.isLetter(rtf.charAt(i)))
			i++;
		String name = rtf.substring(start, i);
		int numberStart = i;
		if (i < rtf.length() && rtf.charAt(i) == '-')
			i++;
		while (i < rtf.length() && Character.isDigit(rtf.charAt(i)))
			i++;
		// A '-' without digits is not a parameter, and i goes back so the '-' is read as text. For
		// example, \fs-12 gives param -12, while \b- gives hasParam false. A parameter too large
		// for int becomes 0 but still counts as given.
		boolean hasParam = i > numberStart && !(i == numberStart + 1 && rtf.charAt(numberStart) == '-');
		int param = 0;
		if (hasParam) {
			try {
				param = Integer.parseInt(rtf.substring(numberStart, i));
			} catch (NumberFormatException e) {
				param = 0;
			}
		} else
			i = numberStart;
		// One space ends a control word and belongs to it; a second space is text.
		if (i < rtf.length() && rtf.charAt(i) == ' ')
			i++;
		flushBytes();
		word(name, param, hasParam);
		return i;
	}

	private boolean nextIsIgnorable;

	/**
	 * Destination words switch the group's destination first. Then the word is read by the table,
	 * field or picture destination it occurs in. Only in NORMAL does it change formatting or
	 * insert characters. A toggle without a parameter, like \b, turns on; \b0 turns it off.
	 */
	private void word(String name, int param, boolean hasParam) throws IOException {
		boolean ignorable = nextIsIgnorable;
		nextIsIgnorable = false;
		// Inside a skipped group nothing counts, not even a pending \* flag.
		if (state.dest == SKIP)
			return;
		if (SKIPPED.contains(name)) {
			state.dest = SKIP;
			return;
		}
		switch (name) {
			case "fonttbl": state.dest = FONTTBL; return;
			case "colortbl": state.dest = COLORTBL; return;
			case "fontemb": state.dest = FONTEMB; fontHex.setLength(0); return;
			case "fldinst": state.dest = FLDINST; fieldInstruction.setLength(0); return;
			case "field": fieldUrl = null; return;
			// The field's result group gets the URL found in its instruction. Because the URL
			// lives in the group State, the link run ends when that group closes.
			case "fldrslt": state.url = fieldUrl; return;
			case "shppict": return;
			case "pict":
				state.dest = PICT;
				pictHex.setLength(0);
				pictSupported = false;
				picGoalW = picGoalH = 0;
				picScaleX = picScaleY = 100;
				return;
		}
		if (state.dest == FONTTBL) {
			// Each \fN starts a new font entry; its name text follows until ';'.
			if ("f".equals(name)) {
				fontIndex = param;
				fontName.setLength(0);
				fontHex.setLength(0);
			} else if (ignorable)
				state.dest = SKIP;
			return;
		}
		if (state.dest == COLORTBL) {
			switch (name) {
				case "red": red = param; break;
				case "green": green = param; break;
				case "blue": blue = param; break;
			}
			return;
		}
		if (state.dest == PICT) {
			switch (name) {
				case "pngblip": case "jpegblip": pictSupported = true; break;
				case "picwgoal": picGoalW = param; break;
				case "pichgoal": picGoalH = param; break;
				case "picscalex": picScaleX = param; break;
				case "picscaley": picScaleY = param; break;
				default:
					if (ignorable)
						state.dest = SKIP;
			}
			return;
		}
		if (state.dest != NORMAL)
			return;
		boolean on = !hasParam || param != 0;
		switch (name) {
			case "ansicpg":
				try {
					charset = Charset.forName("windows-" + param);
				} catch (IllegalArgumentException e) {
					charset = Charset.forName("windows-1252");
				}
				break;
			case "deff": defaultFont = param; break;
			case "uc": state.uc = param; break;
			case "u":
				text((char) (param < 0 ? param + 65536 : param));
				skipFallback = state.uc;
				break;
			case "par": case "line":
				text('\n');
				break;
			case "tab": text('\t'); break;
			case "emdash": text('\u2014'); break;
			case "endash": text('\u2013'); break;
			case "lquote": text('\u2018'); break;
			case "rquote": text('\u2019'); break;
			case "ldblquote": text('\u201C'); break;
			case "rdblquote": text('\u201D'); break;
			case "bullet": paragraphBullet = true; break;
			case "pard": state.align = 'l'; break;
			case "ql": case "qr": case "qc": case "qj": state.align = name.charAt(1); break;
			case "plain":
				state.bold = state.italic = state.underline = state.strike = state.sup = state.sub = false;
				state.font = -1;
				state.fontSize = -1;
				state.fg = state.bg = 0;
				break;
			case "b": state.bold = on; break;
			case "i": state.italic = on; break;
			case "ul": state.underline = on; break;
			case "ulnone": state.underline = false; break;
			case "strike": state.strike = on; break;
			case "super": state.sup = true; state.sub = false; break;
			case "sub": state.sub = true; state.sup = false; break;
			case "nosupersub": state.sup = state.sub = false; break;
			case "f": state.font = param; break;
			case "fs":
				// the first size set at the top level before any text is the document's normal size
				if (stack.size() == 1 && out.length() == 0)
					defaultFontSize = param;
				state.fontSize = param;
				break;
			case "cf": state.fg = param; break;
			// \highlight and \cb both set the background colour index.
			case "highlight": case "cb": state.bg = param; break;
			default:
				if (ignorable)
					state.dest = SKIP;
		}
	}

	/**
	 * Restores the enclosing State. When the closing group had a destination of its own, it
	 * finishes it: the field instruction is searched for a hyperlink target, and a PNG or JPEG
	 * picture becomes an image.
	 */
	private void endGroup() throws IOException {
		State ended = state;
		// A '}' with nothing pushed, from unbalanced input, is ignored.
		if (stack.isEmpty())
			return;
		// the document group: its last paragraph, often without a closing \par, keeps its properties
		if (stack.size() == 1)
			endParagraph();
		state = stack.pop();
		// A nested group in the same destination, such as one font entry inside the font table,
		// has nothing to finish.
		if (ended.dest == state.dest)
			return;
		switch (ended.dest) {
			case FONTEMB:
				break;
			case FLDINST:
				Matcher m = HYPERLINK_PATTERN.matcher(fieldInstruction);
				fieldUrl = m.find() ? m.group(1) : null;
				break;
			case PICT:
				if (pictSupported && pictHex.length() > 0)
					addImage(hexToBytes(pictHex));
				break;
		}
	}

	/**
	 * A ';' ends a font table entry, registering the name and any embedded font bytes, or ends a
	 * colour table entry. Other characters go into the active buffer, and SKIP drops them.
	 */
	private void text(char c) throws IOException {
		switch (state.dest) {
			case NORMAL:
				if (skipFallback > 0) {
					skipFallback--;
					return;
				}
				flushBytes();
				append(c);
				break;
			case FONTTBL:
				if (c == ';') {
					String family = fontName.toString().trim();
					fonts.put(fontIndex, family);
					if (fontHex.length() > 0)
						FontListHelper.addDocumentFontFromBytes(context, tab, family, hexToBytes(fontHex));
					fontName.setLength(0);
					fontHex.setLength(0);
				} else
					fontName.append(c);
				break;
			case FONTEMB:
				fontHex.append(c);
				break;
			case COLORTBL:
				if (c == ';') {
					// An entry with no components, like the leading ';' of the table, stores null
					// so indexes stay aligned. Missing components count as 0, so \red255; gives
					// opaque red.
					colors.add(red < 0 && green < 0 && blue < 0 ? null : Color.rgb(Math.max(red, 0), Math.max(green, 0), Math.max(blue, 0)));
					red = green = blue = -1;
				}
				break;
			case FLDINST:
				fieldInstruction.append(c);
				break;
			case PICT:
				pictHex.append(c);
				break;
		}
	}

	private void flushBytes() {
		if (pendingBytes.size() == 0)
			return;
		String s = new String(pendingBytes.toByteArray(), charset);
		pendingBytes.reset();
		for (int k = 0; k < s.length(); k++)
			append(s.charAt(k));
	}

	/**
	 * Every character first syncs the runs, so a run ends exactly where formatting changed.
	 */
	private void append(char c) {
		syncRuns(false);
		out.append(c);
		if (c == '\n')
			endParagraph();
	}

	/**
	 * The paragraph runs from paragraphStart to the end, including its '\n'. Left alignment adds
	 * no span, and a \bullet anywhere in the paragraph bullets all of it.
	 */
	private void endParagraph() {
		int end = out.length();
		if (end > paragraphStart) {
			ExtStandardAlignmentSpan.ExtAlignment alignment = state.align == 'c' ? ExtStandardAlignmentSpan.ExtAlignment.ALIGN_CENTER
					: state.align == 'r' ? ExtStandardAlignmentSpan.ExtAlignment.ALIGN_OPPOSITE
					: state.align == 'j' ? ExtStandardAlignmentSpan.ExtAlignment.ALIGN_JUSTIFY : null;
			if (alignment != null)
				addSpan(new ExtStandardAlignmentSpan(alignment), paragraphStart, end, Spanned.SPAN_PARAGRAPH);
			if (paragraphBullet)
				addSpan(StylingType.BULLET.newInstance(), paragraphStart, end, Spanned.SPAN_PARAGRAPH);
		}
		paragraphStart = end;
		paragraphBullet = false;
	}

	/**
	 * Index 0 is the automatic colour. It and out-of-range indexes give null, which means no
	 * colour span.
	 */
	private Integer color(int index) {
		return index > 0 && index < colors.size() ? colors.get(index) : null;
	}

	/**
	 * Closes the runs whose value changed since the last character and opens the new ones.
	 */
	private void syncRuns(boolean closeAll) {
		// Font and size count only when they differ from the document defaults. For example, with
		// default 24, text at \fs36 opens a size run holding 36. When \fs24 comes back, that run
		// closes and becomes RelativeSizeSpan(1.5).
		Object[] value = closeAll ? new Object[RUNS] : new Object[]{
				state.bold ? Boolean.TRUE : null, state.italic ? Boolean.TRUE : null,
				state.underline ? Boolean.TRUE : null, state.strike ? Boolean.TRUE : null,
				state.font >= 0 && state.font != defaultFont ? fonts.get(state.font) : null,
				state.fontSize > 0 && state.fontSize != defaultFontSize ? state.fontSize : null,
				color(state.fg), color(state.bg), state.url,
				state.sup ? Boolean.TRUE : null, state.sub ? Boolean.TRUE : null};
		int position = out.length();
		for (int k = 0; k < RUNS; k++) {
			if (Objects.equals(value[k], runValue[k]))
				continue;
			// A run whose value changed before it covered any character adds nothing.
			if (runValue[k] != null && runStart[k] < position)
				addSpan(newSpan(k, runValue[k]), runStart[k], position, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			runValue[k] = value[k];
			runStart[k] = position;
		}
	}

	/**
	 * Each kind number matches its position in the value array built in syncRuns.
	 */
	private Object newSpan(int kind, Object value) {
		switch (kind) {
			case 0: return new StyleSpan(Typeface.BOLD);
			case 1: return new StyleSpan(Typeface.ITALIC);
			case 2: return new UnderlineSpan();
			case 3: return new StrikethroughSpan();
			case 4: return new TETypefaceSpan((String) value);
			case 5: return new RelativeSizeSpan((Integer) value / (float) defaultFontSize);
			case 6: return new ForegroundColorSpan((Integer) value);
			case 7: return new BackgroundColorSpan((Integer) value);
			case 8: return new URLSpan((String) value);
			case 9: return new SuperscriptSpan();
			default: return new SubscriptSpan();
		}
	}

	/**
	 * The picture bytes go to IS.getAppCacheUriCopy together with the tab's document image
	 * directory, and the returned Uri backs a TEImageSpan on one object character. The size is
	 * goal times scale: \picwgoal2880 with \picscalex50 gives 1440 twips for DIM.twipsToPx.
	 * Without both goals the bounds stay null.
	 */
	private void addImage(byte[] bytes) throws IOException {
		Uri uri = IS.getAppCacheUriCopy(context, new ByteArrayInputStream(bytes),
				TEApplicationTab.getDocumentImagesDir(context, tab.tabId), TextShare.APP_IMG_NAME, TextShare.APP_IMG_EXT);
		Rect bounds = null;
		if (picGoalW > 0 && picGoalH > 0)
			bounds = new Rect(0, 0, DIM.twipsToPx(context, picGoalW * picScaleX / 100), DIM.twipsToPx(context, picGoalH * picScaleY / 100));
		TEImageSpan span = TEImageSpan.getNewTEImageSpan(context, uri, bounds, 0, 0);
		// Runs are synced first so the object character falls inside the surrounding formatting
		// runs.
		syncRuns(false);
		int position = out.length();
		out.append(TEImageSpan.SPANNED_OBJ_CHAR);
		addSpan(span, position, position + 1, TEImageSpan.SPAN_FLAGS);
	}

	/**
	 * Non-hex characters such as spaces and line breaks are skipped, and pairs of digits form
	 * bytes: "4 1\n42" gives 0x41, 0x42. A final unpaired digit is dropped.
	 */
	private static byte[] hexToBytes(CharSequence hex) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(hex.length() / 2);
		int high = -1;
		for (int k = 0; k < hex.length(); k++) {
			int digit = Character.digit(hex.charAt(k), 16);
			if (digit < 0)
				continue;
			if (high < 0)
				high = digit;
			else {
				bytes.write(high * 16 + digit);
				high = -1;
			}
		}
		return bytes.toByteArray();
	}
}
