/*
 * Image span for the editor that records where its image comes from and can be rebuilt from a
 * Parcel. Factory methods create the drawable three ways: an inline data source, a loaded separate
 * file, or a grey placeholder. They often wrap it in an AnyDrawable, whose tag can carry the image
 * Uri. The Uri getters, byte export and Base64 data-source builder read back through that wrapper
 * via getActualDrawable.
 */
package com.solvelin.texteditor.spans;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;

import com.solvelin.appsupport.graphics.AnyDrawable;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.texteditor.activities.editor.HtmlImageLoader;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler.ImageSpanTagHandler;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class TEImageSpan extends ImageSpan implements Parcelable {

	public static String SPANNED_OBJ_CHAR = "\uFFFC";
	public static int SPAN_FLAGS = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

	public TEImageSpan(Drawable b) {
		super(b);
	}
	public TEImageSpan(Drawable b, String s) {
		super(b, s);
	}

	/**
	 * Kept apart from getSource(). No constructor or factory here sets it, yet isDataSrc and the
	 * debug output read it.
	 */
	public String src;


	/**
	 * Prefers a Uri stored as the AnyDrawable tag. Inline data sources give null instead of a
	 * parsed Uri.
	 */
	public Uri getDrawableUri() {
		Drawable d = getDrawable();
		if (d instanceof AnyDrawable) {
			AnyDrawable ad = (AnyDrawable) d;
			if (ad.tag instanceof Uri)
				return (Uri) ad.tag;
		}
		String source = getSource();
		if (source == null || source.startsWith(ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF)) return null;
		return Uri.parse(source);
	}
	/**
	 * Unlike getDrawableUri, this casts the tag straight to Uri and parses inline data sources
	 * too.
	 */
	public Uri getImageSpanUri() {
		Drawable d = getDrawable();
		if (d instanceof AnyDrawable) {
			AnyDrawable ad = (AnyDrawable) d;
			Uri tag = (Uri) ad.tag;
			if (tag != null)
				return tag;
		}
		String source = getSource();
		if (source == null) return null;
		return Uri.parse(source);
	}

	/**
	 * @return the span's drawable, possibly an {@link AnyDrawable} wrapper; see {@link #getActualDrawable()}
	 */
	public
	@Override
	@Deprecated
	Drawable getDrawable() {
		return super.getDrawable();  // this is only for deprecated annotation
	}
	/**
	 * Unwraps one AnyDrawable layer so callers get the drawable that holds the pixels.
	 */
	public
	Drawable getActualDrawable() {
		Drawable source = super.getDrawable();
		if (source instanceof AnyDrawable)
			source = ((AnyDrawable) source).getDrawable();
		return source;
	}

	@Override
	public String toString() {
		return SD.getSpanDebug(this);
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the source string and the bounds size are written. createFromParcel must read them
		// back in this same order.
		dest.writeString(getSource());
		Rect bounds = getDrawable().getBounds();
		dest.writeInt(bounds.width());
		dest.writeInt(bounds.height());
	}
	public static final Parcelable.Creator<TEImageSpan> CREATOR = new Parcelable.Creator<TEImageSpan>() {
		@Override
		public TEImageSpan createFromParcel(Parcel source) {
			String uri = source.readString();
			int width = source.readInt();
			int height = source.readInt();
			// The image itself is not parcelled. The span comes back with a fresh AnyDrawable of
			// the saved size from HtmlImageLoader, and with src left null.
			return new TEImageSpan(HtmlImageLoader.getNewAnyDrawable(width, height), uri);
		}

		@Override
		public TEImageSpan[] newArray(int size) {
			return new TEImageSpan[size];
		}
	};


	public static TEImageSpan getNewTEImageSpan(String src) {
		return getNewTEImageSpan(null, src, false);
	}
	public static TEImageSpan getNewTEImageSpan(Context c, String src, boolean loadImageIfSeparateFile) {
		D.w("source=" + AH.shrink(src, 100) + ", loadImageIfSeparateFile=" + loadImageIfSeparateFile);
		Drawable d;
		if (src.startsWith(ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF)) {
			D.w("#inline img");
			d = HtmlImageLoader.getBitmapDrawable(c, src);
			D.w("inline drawable=" + d);
		} else if (loadImageIfSeparateFile) { // separate file - try to load image
			D.w("#load separate img file");
			d = HtmlImageLoader.getBitmapDrawable(c, src);
			D.w("separate drawable=" + d);
		} else { // file - use placeholder for now
			D.w("#placeholder for reading RTD separate img file (will be replaced later in readRtd() )");
			ColorDrawable placeholder = new ColorDrawable(Color.GRAY);
			// The placeholder is a square whose edge is DIM.px(12.0F). The source string is kept
			// so the real image can replace it later.
			int edge = DIM.px(12.0F);
			placeholder.setBounds(0, 0, edge, edge);

			AnyDrawable aDrawable = new AnyDrawable(placeholder);
			D.w("placeholder drawable=" + aDrawable);
			d = aDrawable;
		}

		TEImageSpan r = new TEImageSpan(d, src);
		return r;
	}
	public static TEImageSpan getNewTEImageSpan(Context c, Uri uri, Rect bounds, int maxWidth, int maxHeight) {
		Drawable image = HtmlImageLoader.getBitmapDrawable(c, uri);

		AnyDrawable aDrawable = new AnyDrawable(image);
		aDrawable.setDrawable(image);

		if (bounds == null) {
			int intrinsicWidth = image.getIntrinsicWidth();
			int intrinsicHeight = image.getIntrinsicHeight();
			int newWidth = intrinsicWidth;
			int newHeight = intrinsicHeight;
			// Width is capped first, then height, each keeping the aspect ratio with integer
			// division. With intrinsic 2000×1000, maxWidth 500 and maxHeight 200: the first step
			// gives 500×250, and the second gives 200 high and 2000*200/1000 = 400 wide. A max of
			// 0 or less disables that cap.
			if (maxWidth > 0 && intrinsicWidth > maxWidth) {
				newWidth = maxWidth;
				newHeight = intrinsicHeight * maxWidth / intrinsicWidth;
			}
			if (maxHeight > 0 && newHeight > maxHeight) {
				newHeight = maxHeight;
				newWidth = intrinsicWidth * maxHeight / intrinsicHeight;
			}

			bounds = new Rect(0, 0, newWidth, newHeight);
		}
		aDrawable.setBounds(bounds);
		// Storing the Uri as the tag lets getDrawableUri and getImageSpanUri return it without
		// parsing the source.
		aDrawable.tag = uri;

		TEImageSpan r = new TEImageSpan(aDrawable, uri.toString());
		return r;
	}

	public String getSrcData() {
		return getSrcData(getBytes());
	}
	public static String getSrcData(byte[] bytes) {
		// NO_WRAP keeps the Base64 output free of line breaks, so the whole data source stays one
		// string behind the prefix and header.
		String imageDataBytes = Base64.encodeToString(bytes, Base64.NO_WRAP);
		return ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF + ImageSpanTagHandler.INLINE_IMAGE_DATA_HEADER + imageDataBytes;
	}

	public byte[] getBytes() {
		return DH.getBytes(getActualDrawable());
	}

	/**
	 * This tests the src field, not getSource(), so it is false while src is unset.
	 */
	public boolean isDataSrc() {
		return (src != null && src.startsWith(ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF));
	}
}
