/*
 * Builds its two children in code: a centred sample TextView filling the cell, and a check image
 * pinned to the top right that starts GONE. Callers change the sample's typeface and the mark's
 * visibility through the two setters.
 */
package com.zalvovex.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovex.R;

/**
 * A grid cell's sample text, drawn in the font's typeface, with a mark for the font in use.
 */
public class FontGridItemView extends FrameLayout {

	private final TextView mSample;
	private final ImageView mInUse;

	public FontGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSample = new TextView(context);
		mSample.setText(R.string.font_text);
		// Without a unit argument, setTextSize takes scaled pixels (sp).
		mSample.setTextSize(22);
		mSample.setGravity(Gravity.CENTER);
		addView(mSample, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mInUse = new ImageView(context);
		mInUse.setImageResource(R.drawable.btn_check_buttonless_on);
		mInUse.setVisibility(GONE);
		addView(mInUse, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}

	public void setTypeface(Typeface typeface) {
		mSample.setTypeface(typeface);
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE. In this frame, the mark overlaps the sample either
	 * way, so the sample's layout does not change.
	 */
	public void setImageViewVisibility(int visibility) {
		mInUse.setVisibility(visibility);
	}
}
