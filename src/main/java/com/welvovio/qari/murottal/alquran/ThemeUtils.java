/*
 * Each reader resolves one attribute against the given context's theme and recycles its TypedArray
 * before returning, so nothing is held after a call.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the theme points at, or 0 when the theme has none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveAttribute returns false when the theme lacks the attribute, hence the 0, which no
		// resource id takes.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour faded by the theme's disabled alpha. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// 0.5 is used when the theme sets no disabledAlpha. Example: an opaque colour (alpha 255)
		// with disabledAlpha 0.5 gets alpha round(127.5) = 128, and its red, green and blue stay
		// as they were.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

	/** The colour an attribute of the theme gives (the default colour of a colour list), 0 if none. */
	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
