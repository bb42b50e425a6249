package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default preferences.
 */
public class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	/** The chosen player type; STREAM until the user picks another. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
