/*
 * Keeps one SharedPreferences handle and editor in static fields, which init must set before
 * anything, such as the provider's copy path, reads them.
 */
package com.evdevik.note.lyrics.database;

import android.content.Context;
import android.content.SharedPreferences;

public final class LyricsPreferences {
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor editor;
	
	public static void init(Context context){
		preferences = context.getSharedPreferences("LyricsNotePref", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.apply();
	}
}
