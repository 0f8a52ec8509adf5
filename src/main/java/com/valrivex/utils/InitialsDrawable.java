/*
 * Draws a round avatar: a circle filled with a palette colour chosen from a user id, with one or
 * two capital initials centred on it. setInitials must run before draw, because it sets the colour
 * and builds the text layout that draw only positions and paints. The text paints are static and
 * are created by the first constructor from ApplicationBase.appContext, so that context must be
 * set before any instance is made.
 */
package com.valrivex.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valrivex.core.ApplicationBase;

import java.security.MessageDigest;
import java.util.Locale;

public class InitialsDrawable extends Drawable {
	private static Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private StaticLayout textLayout;
	private static TextPaint largePaint;
	private static TextPaint smallPaint;
	private int backgroundColor;
	private float textLeft;
	private float textWidth;
	private float textBottom;
	private boolean small;
	private static int[] palette = new int[]{
			0xfffba7ac,
			0xff98e4e0,
			0xffd6d3d3,
			0xfff9b690,
			0xffc4df9b,
			0xff94bbea,
			0xffd5abd7,
			0xff97defa,
			0xfff6a9cb,
			0xff82ca9c,
	};

	/**
	 * Ids 0 to 7 map straight to the first eight colours. Any other id is formatted as decimal
	 * text and hashed with MD5, and digest byte abs(id % 16), read as 0 to 255, is taken modulo
	 * 10. For example, id 42 reads digest byte 10. If hashing throws, id % palette.length is used.
	 */
	public static int paletteIndex(int user_id) {
		if(user_id >= 0 && user_id < 8){
			return user_id;
		} else {
			try {
				String as;
				if(user_id >= 0) {
					as = String.format(Locale.US, "%d%s", user_id, "");
				} else {
					as = String.format(Locale.US, "%d", user_id);
				}
				if(as.length() > 15) {
					as = as.substring(0, 15);
				}
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				byte[] digest = messageDigest.digest(as.getBytes());
				int i = Math.abs(user_id % 16);
				int value = digest[i];
				if (value < 0) {
					value += 256;
				}
				value = Math.abs(value);
				return value % palette.length;
			} catch (Exception e) {
			//ignore
			}
			return user_id % palette.length;
		}
	}


	public InitialsDrawable() {
		if(largePaint == null) {
			largePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			largePaint.setColor(0xffffffff);
			largePaint.setTextSize(ValriVexUtils.dpToPx(ApplicationBase.appContext, 20));
			smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			smallPaint.setColor(0xffffffff);
			smallPaint.setTextSize(ValriVexUtils.dpToPx(ApplicationBase.appContext, 14));
		}
	}

	public void setInitials(int userId,String firstName, String lastName) {
		int index = paletteIndex(userId);
		backgroundColor = palette[index];
		String text;

		// With no first name, the last name stands in as the only name, so the two-name branch
		// below is skipped.
		if (firstName == null || firstName.length() == 0) {
			text = lastName;
			lastName = null;
		} else {
			text = firstName;
		}

		String letters = "";
		if (text != null && text.length() > 0) {
			letters = letters + text.substring(0, 1);
		}

		if (lastName != null && lastName.length() > 0 ) {
			// first letter of the last word
			String secondName = null;
			int a = lastName.length() - 1;
			// Walks back from the end, keeping the latest character, and stops at the first space
			// met once a character is kept. For "van Dyke" it ends on D, and a single trailing
			// space does not stop it.
			while (a >= 0 && (secondName == null || lastName.charAt(a) != ' ')) {
				secondName = lastName.substring(a, a + 1);
				a--;
			}
			if (Build.VERSION.SDK_INT >= 16) {
				letters = letters + "\u200C" + secondName;
			} else {
				letters = letters + secondName;
			}
		} else if (text != null && text.length() > 0) {
			int secondName = -1;
			int a = text.length() - 1;
			// For a single name, finds the last space followed by a non-space and takes the letter
			// after it, so "Anna Marie" gives AM. With no such space, only one letter is shown.
			while (a >= 0) {
				if (text.charAt(a) == ' ') {
					if (a != text.length() - 1 && text.charAt(a + 1) != ' ') {
						secondName = a;
						break;
					}
				}
				a--;
			}
			if (secondName != -1) {
				if (Build.VERSION.SDK_INT >= 16) {
					letters = letters + "\u200C" + text.substring(secondName + 1, secondName + 2);
				} else {
					letters = letters + text.substring(secondName + 1, secondName + 2);
				}
			}
		}

		if(letters.length() > 0) {
			letters = letters.toUpperCase();
			try {
				// Lays the letters out in a 100dp-wide box and records the first line's left
				// offset, width and bottom, which draw uses for centring. If the constructor
				// throws, textLayout keeps its previous value.
				textLayout = new StaticLayout(letters, small ? smallPaint : largePaint, ValriVexUtils.dpToPx(ApplicationBase.appContext, 100), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				if (textLayout.getLineCount() > 0) {
					textLeft = textLayout.getLineLeft(0);
					textWidth = textLayout.getLineWidth(0);
					textBottom = textLayout.getLineBottom(0);
				}
			} catch (Exception e) {
				//ignore
			}
		} else {
			textLayout = null;
		}
	}

	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if(bounds == null) {
			return;
		}
		int size = bounds.width();
		circlePaint.setColor(backgroundColor);
		canvas.save();
		canvas.translate(bounds.left, bounds.top);
		// The diameter is the bounds width, and the height is not consulted.
		canvas.drawCircle(size / 2, size / 2, size / 2, circlePaint);

		if(textLayout != null) {
			// Centres the first line horizontally and puts its line box in the middle of the
			// circle vertically.
			canvas.translate((size - textWidth) / 2 - textLeft, (size - textBottom) / 2);
			textLayout.draw(canvas);
		}
		canvas.restore();
	}

	public void setAlpha(int alpha) {

	}

	public void setColorFilter(ColorFilter cf) {

	}

	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	public int getIntrinsicWidth() {
		return ValriVexUtils.dpToPx(ApplicationBase.appContext, 56);
	}

	public int getIntrinsicHeight() {
		return ValriVexUtils.dpToPx(ApplicationBase.appContext, 56);
	}
}
