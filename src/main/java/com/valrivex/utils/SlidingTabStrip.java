/*
 * Draws a row of tab views with a coloured underline under the selected tab and a thin border
 * along the bottom. The owner reports scrolling through setSelectedPosition, and onDraw slides the
 * underline between the current tab and the next one by the given offset, blending their colours.
 * Indicator colours come from a custom TabColorizer when one is set; otherwise they come from a
 * built-in list cycled by tab index.
 */
package com.valrivex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.valrivex.utils.SlidingTabLayout.TabColorizer;

class SlidingTabStrip extends LinearLayout {

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;

	private final int selectedIndicatorThickness;
	private final Paint selectedIndicatorPaint;

	private final DefaultTabColorizer defaultTabColorizer;

	private final int bottomBorderColor;

	private int selectedPosition;
	private float selectionOffset;

	private TabColorizer customTabColorizer;

	SlidingTabStrip(Context context) {
		this(context, null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; clearing this flag lets the underline and border
		// be painted.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground,
				outValue, true);

		// The border takes the theme's foreground colour with alpha 38 of 255, roughly 15%
		// opacity.
		bottomBorderColor = setColorAlpha(outValue.data, (byte) 38);
		defaultTabColorizer = new DefaultTabColorizer();
		defaultTabColorizer.setColors(new int[] { Color.parseColor("#33b5e5") });
		// The thickness is 0 dp, so the bottom border rectangle has no height.
		bottomBorderThickness = (int) (0 * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(bottomBorderColor);

		// Converts 4 dp to pixels; a density of 2.0 gives 8 px.
		selectedIndicatorThickness = (int) (4 * density);
		selectedIndicatorPaint = new Paint();
	}

	/**
	 * Set the alpha value of the {@code color} to be the given {@code alpha}
	 * value.
	 */
	private static int setColorAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	/**
	 * Blend {@code color1} and {@code color2} using the given ratio.
	 * 
	 * @param ratio
	 *            of which to blend. 1.0 will return {@code color1}, 0.5 will
	 *            give an even blend, 0.0 will return {@code color2}.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		// Worked example: with ratio 0.25 and red channels 200 and 100, r = 200 * 0.25 + 100 *
		// 0.75 = 125; the fractions are truncated and the result is fully opaque.
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	void setSelectedPosition(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		// invalidate schedules onDraw, so the underline follows each scroll step.
		invalidate();
	}

	void setCustomTabColorizer(TabColorizer customTabColorizer) {
		this.customTabColorizer = customTabColorizer;
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		customTabColorizer = null;
		// The array must hold at least one colour, because getIndicatorColor takes the index
		// modulo its length.
		defaultTabColorizer.setColors(colors);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer
				: defaultTabColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// selectedPosition must be a valid child index here.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Blending and sliding happen only when a next tab exists; on the last tab the
			// underline stays under it.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// nextColor is passed first, so an offset of 0 keeps the current colour and 1
					// gives the next; an offset of 0.3 mixes 30% of the next colour with 70% of
					// the current.
					color = blendColors(nextColor, color, selectionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				// Interpolates each edge linearly; with the current left edge at 0, the next at
				// 200 and an offset of 0.25, left becomes 50.
				left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset)
						* left);
				right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset)
						* right);
			}

			selectedIndicatorPaint.setColor(color);

			// The underline is a band selectedIndicatorThickness tall, flush with the bottom edge.
			canvas.drawRect(left, height - selectedIndicatorThickness, right, height,
					selectedIndicatorPaint);
		}

		// Thin underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
	}

	private static class DefaultTabColorizer implements TabColorizer {

		private int[] colors;

		@Override
		public final int getIndicatorColor(int position) {
			// Cycles through the colours by index; with two colours, tabs 0 and 2 get the first
			// and tabs 1 and 3 get the second.
			return colors[position % colors.length];
		}

		void setColors(int... colors) {
			this.colors = colors;
		}
	}
}
