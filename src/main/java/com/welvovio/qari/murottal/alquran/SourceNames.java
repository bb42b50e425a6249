/*
 * labelRes is 0 when the app label is given as plain text rather than as a resource, and
 * getSourceName turns that 0 into an empty name instead of looking it up.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;

/**
 * Names the source the screens play from, for texts such as "Listening to ...": the source is the app,
 * identified by the string resource of its label.
 */
public final class SourceNames {

	private SourceNames() {
	}

	public static int getDefaultSourceId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getSourceName(Context context, int sourceId) {
		return sourceId == 0 ? "" : context.getString(sourceId);
	}
}
