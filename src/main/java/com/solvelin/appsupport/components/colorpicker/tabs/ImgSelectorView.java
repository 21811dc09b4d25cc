/*
 * Image picker built on an anonymous GradientSelectorView that samples pickerBmp instead of a
 * gradient. The view draws its cached 64x64 samples of the image, but a tap reads the exact pixel
 * of pickerBmp at the touch position. updateViews does nothing, so setColor changes no view here.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.solvelin.appsupport.components.colorpicker.components.GradientSelectorView;

/**
 * Shows the picker bitmap; a tap or drag picks the color of the pixel under the finger.
 */
public class ImgSelectorView extends ColorTabView {

	public Bitmap pickerBmp;
	final TextView hintTextView;
	final GradientSelectorView imageView;

	public ImgSelectorView(Context context) {
		super(context);
		hintTextView = new TextView(context);
		hintTextView.setText("No image to pick a color from");
		addView(hintTextView);
		imageView = new GradientSelectorView(context, null, true) {
			@Override
			protected int colorAt(float x, float y) {
				if (pickerBmp == null)
					return 0;
				// Scales 0-1 to pixel indices and clamps 1.0 to the last column or row. For
				// example, x 0.5 on a 300-wide image reads column 150.
				return pickerBmp.getPixel(Math.min((int) (x * pickerBmp.getWidth()), pickerBmp.getWidth() - 1),
						Math.min((int) (y * pickerBmp.getHeight()), pickerBmp.getHeight() - 1));
			}

			@Override
			protected void onUserSelection() {
				if (pickerBmp != null)
					onUserChangedColor(colorAt(selX, selY));
			}
		};
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public void setPickerBitmap(Bitmap pickerBmp) {
		this.pickerBmp = pickerBmp;
		hintTextView.setVisibility(pickerBmp == null ? VISIBLE : GONE);
		imageView.refresh();
	}

	@Override
	protected void updateViews() {
	}
}
