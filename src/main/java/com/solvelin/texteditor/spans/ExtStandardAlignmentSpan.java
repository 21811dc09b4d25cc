/*
 * Keeps a four-value alignment beside the three-value Layout alignment of its parent, giving the
 * parent normal for justify so layout draws justified text as normal while writers read justify
 * from getExtAlignment. The parcel form is just the enum name.
 */
package com.solvelin.texteditor.spans;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.style.AlignmentSpan;

/** An AlignmentSpan.Standard that also knows justify (applied only when printing) */
public class ExtStandardAlignmentSpan extends AlignmentSpan.Standard {

	public enum ExtAlignment { ALIGN_NORMAL, ALIGN_OPPOSITE, ALIGN_CENTER, ALIGN_JUSTIFY }

	private final ExtAlignment extAlignment;

	public ExtStandardAlignmentSpan(ExtAlignment extAlignment) {
		super(getLayoutAlignment(extAlignment));
		this.extAlignment = extAlignment;
	}

	public ExtStandardAlignmentSpan(Parcel p) {
		// Reads the name written by writeToParcel; valueOf throws on an unknown name.
		this(ExtAlignment.valueOf(p.readString()));
	}

	private static Layout.Alignment getLayoutAlignment(ExtAlignment extAlignment) {
		switch (extAlignment) {
			case ALIGN_OPPOSITE:
				return Layout.Alignment.ALIGN_OPPOSITE;
			case ALIGN_CENTER:
				return Layout.Alignment.ALIGN_CENTER;
			// Both ALIGN_NORMAL and ALIGN_JUSTIFY reach this branch.
			default:
				return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	public ExtAlignment getExtAlignment() {
		return extAlignment;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(extAlignment.name());
	}

	public static final Parcelable.Creator<ExtStandardAlignmentSpan> CREATOR = new Parcelable.Creator<ExtStandardAlignmentSpan>() {
		public ExtStandardAlignmentSpan createFromParcel(Parcel p) {
			return new ExtStandardAlignmentSpan(p);
		}

		public ExtStandardAlignmentSpan[] newArray(int size) {
			return new ExtStandardAlignmentSpan[size];
		}
	};
}
