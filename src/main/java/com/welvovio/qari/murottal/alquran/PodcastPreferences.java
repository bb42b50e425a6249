/*
 * getPlayerType reads the player_type key that the settings screen, built from an XML resource,
 * writes to the same default preferences.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, kept in the app's default preferences, and the screen that sets
 * them.
 */
public class PodcastPreferences extends PreferenceActivity {

	static final String PLAYER_TYPE = "player_type";

	/** The chosen player type; STREAM until the user picks another. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws if the stored text isn't a PlayerType name.
		return PlayerType.valueOf(name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}
}
