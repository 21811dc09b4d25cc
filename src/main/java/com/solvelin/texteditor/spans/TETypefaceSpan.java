package com.solvelin.texteditor.spans;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.components.helper.FontItem;

/** A TypefaceSpan that draws with the font of its FontItem (app, user or document font) */
public class TETypefaceSpan extends TypefaceSpan {

	/** null when the family is not in the app's font list (e.g. a font embedded in the document) */
	public FontItem fontInfo;

	public TETypefaceSpan(String family) {
		super(family);
		fontInfo = TabbedBaseApplication.getApp().getFontInfo(family);
	}

	public TETypefaceSpan(Parcel p) {
		this(p.readString());
	}

	public void init(String family, FontItem fontInfo) {
		this.fontInfo = fontInfo;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		if (!apply(ds))
			super.updateDrawState(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		if (!apply(paint))
			super.updateMeasureState(paint);
	}

	private boolean apply(TextPaint paint) {
		Typeface tf = fontInfo != null ? fontInfo.getNormalStyleTypeface() : null;
		if (tf == null)
			return false;
		Typeface old = paint.getTypeface();
		// style bits the typeface lacks are emulated
		int fake = (old != null ? old.getStyle() : Typeface.NORMAL) & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if ((fake & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);
		paint.setTypeface(tf);
		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getFamily());
	}

	public static final Parcelable.Creator<TETypefaceSpan> CREATOR = new Parcelable.Creator<TETypefaceSpan>() {
		public TETypefaceSpan createFromParcel(Parcel p) {
			return new TETypefaceSpan(p);
		}

		public TETypefaceSpan[] newArray(int size) {
			return new TETypefaceSpan[size];
		}
	};
}
