/*
 * Holds the names the provider and its callers share: the authority, database name and version,
 * the table and its columns, the type codes, and content URIs for the table and the two custom
 * update actions.
 */
package com.evdevik.note.lyrics.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Redeclares _ID with the value BaseColumns also uses, so both constants name the same column.
 */
public final class LyricsContract implements BaseColumns {
	
	// for database
	public static final String 
	AUTHORITY = "com.evdevik.note.lyrics.provider",
	DATABASE_NAME = "lyrics_note.db",
	TABLE_NAME = "table_note_lyrics";
	/**
	 * Raising it makes DatabaseHelper.onUpgrade drop and recreate the table on existing installs.
	 */
	public static final int DATABASE_VERSION = 1;
	
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	/**
	 * Differs from CONTENT_URI only by its trailing slash.
	 */
	public static final Uri CONTENT_URI_2 = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");
	/**
	 * Matched by the provider's codes 3 and 4, which only update and getType accept.
	 */
	public static final Uri CUSTOM_UPDATE_URI = Uri.parse("content://" + AUTHORITY + "/" + "custom_update"); 
	public static final Uri COPY_ROWS_URI = Uri.parse("content://" + AUTHORITY + "/" + "copy_rows");
	
	//Types
	public static final int TYPE_PAGE = 1475;
	/**
	 * Values of the type column; the provider's recount counts rows by them, and any other value
	 * falls in neither total.
	 */
	public static final int TYPE_ALBUM = 1474;
	
	public static final String
		_ID = "_id",
		TITLE = "title",
		DETAIL = "detail",
		TEXT = "text",
		ARTIST = "artist",
		GENRE = "genre",
		ALBUM_YEAR = "album_year",
		COMMENT = "comment",
		LETTERS_COUNT = "letters_count", 
		
		FIRST_CHAR = "first_char",
		
		TEXT_ALIGN = "text_align", 
		ADDRESS = "address",
		SONG_URI = "song_uri",
		
		TYPE = "type", //1474 = album, 1475 = page
		ALBUM_COUNT = "album_count",
		PAGE_COUNT = "page_count",
		
		LOCK_STATE = "lock_state",
	    ICON_ID_SMALL = "icon_id_small" ,
	    ICON_ID_LARGE = "icon_id_large" ,  
	    ICON_PATH_SMALL = "icon_path_small" , 
		ICON_PATH_LARGE = "icon_path_large" ,

		
		PAGE_COLOR_NAME = "page_color_name", 
		PAGE_COLOR_1 = "page_color_1", 
		PAGE_COLOR_2 = "page_color_2",
		PAGE_COLOR_3 = "page_color_3",
		
		FONT_TYPE = "font_type",
		FONT_SIZE = "font_size", 
		FONT_WIDTH = "font_width",
		FONT_COLOR = "font_color" ,
		
		CHORD_BEGIN_INDICATOR = "chord_begin_indicator",
		CHORD_END_INDICATOR = "chord_end_indicator",
		CHORD_COLOR = "chord_color" , 
		
		CREATED = "created",
		CREATED_DATE = "created_date",
		MODIFIED_DATE = "modified_date",
		
		CREATED_TIME = "created_time",
		MODIFIED_TIME = "modified_time",
		
		CREATED_DAY = "created_day",
		CREATED_DAY_NAME = "created_day_name",
		CREATED_MONTH = "created_month",
		CREATED_MONTH_NAME = "created_month_name",
		CREATED_YEAR = "created_year",
		
		MODIFIED_DAY = "modified_day",
		MODIFIED_DAY_NAME = "modified_day_name",
		MODIFIED_MONTH = "modified_month",
		MODIFIED_MONTH_NAME = "modified_month_name",
		MODIFIED_YEAR = "modified_year",
		MODIFIED = "modified";

}
