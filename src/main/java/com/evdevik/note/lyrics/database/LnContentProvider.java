/*
 * Serves the lyrics table through a ContentProvider whose four URI patterns map to the codes every
 * method switches on: 1 the table, 2 one row by _id, 3 a recount of album and page totals, 4 a
 * bulk copy of rows. Query, insert, delete and plain updates work directly on the database of the
 * nested DatabaseHelper and notify observers of the URI they were given. Codes 3 and 4 write back
 * through the ContentResolver into update code 1. Code 4 tags those values so code 1 sends them to
 * a temporary table, and it reads the current address from LyricsPreferences, which must be
 * initialised first.
 */
package com.evdevik.note.lyrics.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evdevik.note.lyrics.LyricsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A URI outside the registered patterns makes every method here throw IllegalArgumentException;
 * insert takes only code 1, delete and query take codes 1 and 2, and codes 3 and 4 exist for
 * update and getType alone.
 */
public class LnContentProvider extends ContentProvider {

	/**
	 * Built once in the static block and shared by all instances; match returns
	 * UriMatcher.NO_MATCH for anything unregistered, which falls to each switch's default branch.
	 */
	private static final UriMatcher URI_MATCHER;
	/**
	 * Set in onCreate, so every other method relies on onCreate having run; the helper opens the
	 * database lazily on the first getReadableDatabase or getWritableDatabase call.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Maps each column name to itself, so a query with a null projection returns every column
	 * listed here and SQLiteQueryBuilder rejects names missing from the map; a new schema column
	 * must be added here too.
	 */
	private static HashMap<String, String> PROJECTION_MAP;
	static{
		// The '#' in the second pattern matches only numeric segments, so code 2 always carries a
		// number as its last segment, which delete, query and update put into their WHERE clauses.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(LyricsContract.AUTHORITY, 
                "table_note_lyrics", 1); 
        URI_MATCHER.addURI(LyricsContract.AUTHORITY, 
                "table_note_lyrics/#", 2);
        URI_MATCHER.addURI(LyricsContract.AUTHORITY, 
                "custom_update", 3);
        URI_MATCHER.addURI(LyricsContract.AUTHORITY, 
                "copy_rows", 4);
        
        PROJECTION_MAP = new HashMap<String, String>();
        
        // One entry per column created in DatabaseHelper.onCreate.
        PROJECTION_MAP.put(LyricsContract._ID, LyricsContract._ID);
        PROJECTION_MAP.put(LyricsContract.TITLE, LyricsContract.TITLE);
        PROJECTION_MAP.put(LyricsContract.DETAIL, LyricsContract.DETAIL);
        PROJECTION_MAP.put(LyricsContract.TEXT, LyricsContract.TEXT);
        PROJECTION_MAP.put(LyricsContract.ARTIST, LyricsContract.ARTIST);
        PROJECTION_MAP.put(LyricsContract.GENRE, LyricsContract.GENRE);
        PROJECTION_MAP.put(LyricsContract.ALBUM_YEAR, LyricsContract.ALBUM_YEAR);
        PROJECTION_MAP.put(LyricsContract.COMMENT, LyricsContract.COMMENT);
        PROJECTION_MAP.put(LyricsContract.FIRST_CHAR, LyricsContract.FIRST_CHAR);
        PROJECTION_MAP.put(LyricsContract.LETTERS_COUNT, LyricsContract.LETTERS_COUNT);
        PROJECTION_MAP.put(LyricsContract.TEXT_ALIGN, LyricsContract.TEXT_ALIGN);
        PROJECTION_MAP.put(LyricsContract.ADDRESS, LyricsContract.ADDRESS);
        PROJECTION_MAP.put(LyricsContract.SONG_URI, LyricsContract.SONG_URI);
        PROJECTION_MAP.put(LyricsContract.TYPE, LyricsContract.TYPE);
        PROJECTION_MAP.put(LyricsContract.ALBUM_COUNT, LyricsContract.ALBUM_COUNT);
        PROJECTION_MAP.put(LyricsContract.PAGE_COUNT, LyricsContract.PAGE_COUNT);
        PROJECTION_MAP.put(LyricsContract.LOCK_STATE, LyricsContract.LOCK_STATE);
        PROJECTION_MAP.put(LyricsContract.ICON_ID_SMALL, LyricsContract.ICON_ID_SMALL);
        PROJECTION_MAP.put(LyricsContract.ICON_ID_LARGE, LyricsContract.ICON_ID_LARGE);  
        PROJECTION_MAP.put(LyricsContract.ICON_PATH_SMALL, LyricsContract.ICON_PATH_SMALL); 
        PROJECTION_MAP.put(LyricsContract.ICON_PATH_LARGE, LyricsContract.ICON_PATH_LARGE);
        PROJECTION_MAP.put(LyricsContract.PAGE_COLOR_NAME, LyricsContract.PAGE_COLOR_NAME);      
        PROJECTION_MAP.put(LyricsContract.PAGE_COLOR_1, LyricsContract.PAGE_COLOR_1);
        PROJECTION_MAP.put(LyricsContract.PAGE_COLOR_2, LyricsContract.PAGE_COLOR_2);
        PROJECTION_MAP.put(LyricsContract.PAGE_COLOR_3, LyricsContract.PAGE_COLOR_3);
        PROJECTION_MAP.put(LyricsContract.FONT_TYPE, LyricsContract.FONT_TYPE);    
        PROJECTION_MAP.put(LyricsContract.FONT_SIZE, LyricsContract.FONT_SIZE);
        PROJECTION_MAP.put(LyricsContract.FONT_WIDTH, LyricsContract.FONT_WIDTH);
        PROJECTION_MAP.put(LyricsContract.FONT_COLOR, LyricsContract.FONT_COLOR);
        PROJECTION_MAP.put(LyricsContract.CHORD_BEGIN_INDICATOR, LyricsContract.CHORD_BEGIN_INDICATOR);
        PROJECTION_MAP.put(LyricsContract.CHORD_END_INDICATOR, LyricsContract.CHORD_END_INDICATOR);
        PROJECTION_MAP.put(LyricsContract.CHORD_COLOR, LyricsContract.CHORD_COLOR);        
        PROJECTION_MAP.put(LyricsContract.CREATED, LyricsContract.CREATED);
        PROJECTION_MAP.put(LyricsContract.CREATED_TIME, LyricsContract.CREATED_TIME);
        PROJECTION_MAP.put(LyricsContract.CREATED_DATE, LyricsContract.CREATED_DATE);
        PROJECTION_MAP.put(LyricsContract.CREATED_DAY, LyricsContract.CREATED_DAY);
        PROJECTION_MAP.put(LyricsContract.CREATED_DAY_NAME, LyricsContract.CREATED_DAY_NAME);
        PROJECTION_MAP.put(LyricsContract.CREATED_MONTH, LyricsContract.CREATED_MONTH);
        PROJECTION_MAP.put(LyricsContract.CREATED_MONTH_NAME, LyricsContract.CREATED_MONTH_NAME);
        PROJECTION_MAP.put(LyricsContract.CREATED_YEAR, LyricsContract.CREATED_YEAR);   
        PROJECTION_MAP.put(LyricsContract.MODIFIED, LyricsContract.MODIFIED);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_TIME, LyricsContract.MODIFIED_TIME);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_DATE, LyricsContract.MODIFIED_DATE);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_DAY, LyricsContract.MODIFIED_DAY);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_DAY_NAME, LyricsContract.MODIFIED_DAY_NAME);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_MONTH, LyricsContract.MODIFIED_MONTH);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_MONTH_NAME, LyricsContract.MODIFIED_MONTH_NAME);
        PROJECTION_MAP.put(LyricsContract.MODIFIED_YEAR, LyricsContract.MODIFIED_YEAR); 
	}
    
	/**
	 * Code 1 deletes every row the selection matches, and all rows when it is null; code 2 ANDs
	 * the caller's selection onto the _id from the path, e.g. .../table_note_lyrics/7 with 'type =
	 * ?' gives '_id=7 and type = ?'. Returns the number of rows deleted and notifies the given URI
	 * even when that number is zero.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
		int count = 0;
		switch(URI_MATCHER.match(uri)){
			case 1:
				count = database.delete(LyricsContract.TABLE_NAME, selection, selectionArgs);
				break;
			case 2:
				String newSelection = LyricsContract._ID+ "=" + uri.getLastPathSegment();
				
				if(!TextUtils.isEmpty(selection)){
					newSelection += " and " + selection;
				}
				count = database.delete(LyricsContract.TABLE_NAME, newSelection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("unknown uri " + uri);
		}
		// Reached only by codes 1 and 2, since the default branch throws first.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Unlike the other methods, answers for all four codes: a directory type for the table, an
	 * item type for one row, and fixed item types for the two custom actions.
	 */
	@Override
	public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)){
            case 1:
            	return "vnd.android.cursor.dir/vnd." + LyricsContract.TABLE_NAME;
            case 2:
            	return "vnd.android.cursor.item/vnd." + "table_note_lyrics" + "/";
            case 3:
            	return "vnd.android.cursor.item/vnd.custom_update";
            case 4:
            	return "vnd.android.cursor.item/vnd.copy_rows";
            default: 
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
	}

	/**
	 * Writes values as given; created and modified are declared not null, so when the caller omits
	 * them SQLiteDatabase.insert returns -1 and this throws SQLException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if(URI_MATCHER.match(uri) != 1){
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		long id = 0;
		SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
		id = database.insert(LyricsContract.TABLE_NAME, null, values);
		if(id < 0){
			throw new SQLException(" :-0 Failed to insert row into " + uri);
		}
		
		Uri result = null;
		// Appends the new id to the table URI, e.g. id 12 gives .../table_note_lyrics/12, which
		// matches code 2; observers are notified on that row URI, not on the table URI.
		result = ContentUris.withAppendedId(LyricsContract.CONTENT_URI, id);
		getContext().getContentResolver().notifyChange(result, null);
		return result;
	}

	/**
	 * Returns true once the helper exists; no database file is opened or created here.
	 */
	@Override
	public boolean onCreate() {
		this.databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Both codes restrict columns through PROJECTION_MAP; code 2 also appends '_id=<id>' to the
	 * builder's WHERE, which SQLiteQueryBuilder combines with the caller's selection. Without a
	 * sort order, rows come back by ascending _id.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(LyricsContract.TABLE_NAME);
		Cursor mCursor;
		switch(URI_MATCHER.match(uri)){
		  case 1:
			  builder.setProjectionMap(PROJECTION_MAP);
			  break;
		  case 2:
			  builder.setProjectionMap(PROJECTION_MAP);
			  builder.appendWhere(LyricsContract._ID + "=" + uri.getLastPathSegment());
			  break;
		  default:
			  throw new IllegalArgumentException("unknown uri " + uri);
		}
		if(sortOrder == null){
			sortOrder = LyricsContract._ID +" asc";
		}
		SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
		mCursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets a later notifyChange on this URI, such as those sent by insert, delete and update,
		// tell the cursor's observers that the data changed.
		mCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return mCursor;
	}

	/**
     * Update a note in the database
     */
    @Override
    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        // Opens the database object in "write" mode.
        String finalWhere;
        
        int count;
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        
        // Does the update based on the incoming URI pattern
        switch (URI_MATCHER.match(uri)) {
            
    	    // If the incoming URI matches the general notes pattern, does a general update
            case 1:
            	
            	// A non-null 'for_temp_table' entry, which code 4 below puts into its batch
            	// values, sends the update to table_temp instead; the entry is removed first
            	// because neither table has such a column.
            	if(values.get("for_temp_table") == null){
	                // Does the update and returns the number of rows updated.
	                count = database.update(
	                    LyricsContract.TABLE_NAME, // The database table name.
	                    values,                 // A map of column names, and new values for each column.
	                    selection,              // The where clause column names.
	                    selectionArgs           // The where clause column values to select on.
	                );
            	}
            	else{
            		// updates the temp table used while copying rows
            		values.remove("for_temp_table");
            		count = database.update(
            					"table_temp",
            					values,
            					selection, 
            					selectionArgs);
            	}
                
                
                break;

            // If the incoming URI matches a single note ID, does an update based on the
            // incoming data, but modifies the where clause to restrict it to the
            // particular note ID.
            case 2:
                // From the incoming URI, get the note ID
                String noteId = uri.getLastPathSegment(); 
                    
                /*
                 * Starts creating the final WHERE clause by restricting it to the
                 * incoming _ID.
                 */ 
                finalWhere =
                        // The incoming ID
						LyricsContract._ID + " = " +
                        noteId;

                // If there were additional selection criteria, append them to the final WHERE clause
                if (!TextUtils.isEmpty(selection)) {

                    // Append the new selection criteria to the existing WHERE clause
                    finalWhere = finalWhere + " and " + selection;

                }
                
                // Performs the update and returns the number of rows updated.
                count = database.update(
                    LyricsContract.TABLE_NAME,   // The database table to be updated.
                    values,                 // A map of the column names, and the new values to use.
                    finalWhere,             // The final WHERE clause to use
                    selectionArgs          
                 );
                 
                break;
            	// Precondition: values holds 'update_info_address', the address whose rows are
            	// counted. Its last path segment is the owner's created value, e.g. '/1700/1800/'
            	// splits into '', '1700' and '1800' because split drops the trailing empty string,
            	// so the totals go to the row whose created is 1800.
            	case 3:
            		// recounts the albums and pages stored at the given address
            		String updateInfoAddress = values.getAsString("update_info_address");
            		String[] addressParts = updateInfoAddress.split("/");
            		String ownerCreated = addressParts[addressParts.length - 1];
            		// Only rows whose address equals the given one exactly are counted, so rows
            		// nested deeper are left out, and a type other than album or page adds to
            		// neither total.
            		Cursor typeCursor = database.rawQuery("SELECT " + LyricsContract.TYPE + " FROM "
            				+ LyricsContract.TABLE_NAME + " WHERE " + LyricsContract.ADDRESS + " = ?",
            				new String[]{updateInfoAddress});
            		ContentValues countValues = new ContentValues();
            		int albumCount = 0;
            		int pageCount = 0;
            		while(typeCursor.moveToNext()){
            			int type = typeCursor.getInt(0);
            			if(type == LyricsContract.TYPE_ALBUM){
            				albumCount++;
            			}
            			else if(type == LyricsContract.TYPE_PAGE){
            				pageCount++;
            			}
            		}
            		typeCursor.close();
            		countValues.put(LyricsContract.ALBUM_COUNT, albumCount);
            		countValues.put(LyricsContract.PAGE_COUNT, pageCount);
            		// Goes back through the ContentResolver to update code 1, which writes the
            		// main table because countValues has no 'for_temp_table' entry and notifies
            		// CONTENT_URI; count is the number of owner rows updated, and zero when no row
            		// has that created value.
            		count = getContext().getContentResolver().update(LyricsContract.CONTENT_URI, countValues,
            				LyricsContract.CREATED + " = ?", new String[]{ownerCreated});
            		break;
            	// Copies rows under the current address. Expects 'copy_ids_arg', a WHERE
            	// expression for the chosen rows; an optional 'copy_albums_arg', OR'd onto it to
            	// pull in further rows; and 'copy_albums_created_values', whose entries are
            	// matched exactly as text against each staged row's created value. Rows are staged
            	// in table_temp, given new addresses and created values there, then inserted back
            	// as new rows.
            	case 4:
            		String copyIdsArg = values.getAsString("copy_ids_arg"); 
            		String copyAlbumsArg = values.getAsString("copy_albums_arg");
            		String copyAlbums = values.getAsString("copy_albums_created_values");
            		// Reads the static field, so LyricsPreferences.init must have run; with no
            		// stored 'current_address' the copies land at '/'.
            		String currentAddress = LyricsPreferences.preferences.getString("current_address", "/");
            		
            		
            		try{
            			// Removes a table_temp left by an earlier copy so the CREATE below does
            			// not fail on an existing table; when there is none the DROP throws and
            			// the error is only logged.
            			database.execSQL("DROP TABLE table_temp");
            		}catch(Exception e){
            			Log.e("----------------------", "error in DROP TABLE. But who cares");
            		}
            		// CREATE ... AS SELECT * gives table_temp the table's columns in the same
            		// order, which the final INSERT ... SELECT * relies on; as a TEMP table it
            		// belongs to this connection only.
            		database.execSQL("CREATE TEMP TABLE table_temp AS SELECT * FROM "
            				+ LyricsContract.TABLE_NAME 
            				+ " WHERE " + copyIdsArg + (copyAlbumsArg != null ? " OR " + copyAlbumsArg : ""));
            		// moves the copied rows to the current address
            		database.execSQL("UPDATE table_temp SET " 
            				+ LyricsContract.ADDRESS + " = ? WHERE " 
            				+ copyIdsArg, new Object[]{currentAddress});
            		
            		// created values of the copied albums
            		final ArrayList<String> copyAlbumsArrayList = (copyAlbums != null) ? new ArrayList<String>(Arrays.asList(copyAlbums.split(","))) : new ArrayList<String>(); 
            		
            		// Ascending created order plus increasing new stamps means the copies keep the
            		// originals' relative order.
            		Cursor cursorForOrder = database.rawQuery("SELECT " + LyricsContract.CREATED + " FROM table_temp ORDER BY " + LyricsContract.CREATED, null);
            		int icreatedForOrder = cursorForOrder.getColumnIndex(LyricsContract.CREATED);
            		
            		// Operations are applied only after the loop, so while it runs every staged
            		// row still has its old created value, which both the address rewrites and the
            		// operations' selections look for.
            		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            		// Holds the previous stamp: if the clock reads 5000 for three rows in a row,
            		// they get 5000, 5001 and 5002.
            		long lastNow = 0;
            		
            		while(cursorForOrder.moveToNext()){
            			ContentValues newValues = new ContentValues();
            			// each copy gets its own created value, even within one millisecond
            			long now = Math.max(System.currentTimeMillis(), lastNow + 1);
            			lastNow = now;
            			// A row's created value appears in the addresses of rows stored under it
            			// as '/<created>/'; the slashes keep created 12 from matching inside
            			// '/512/'.
            			String oldSegment = "/" + cursorForOrder.getLong(icreatedForOrder) + "/";
            			// Example for a listed album: with current address '/500/' and album
            			// created 100 now stamped 2000, a row at '/9/100/300/' is rewritten as
            			// follows. INSTR finds '/100/' at position 3, 3 + 5 = 8, and SUBSTR from 8
            			// is '300/', giving '/500/2000/300/'; a row at '/9/100/' becomes
            			// '/500/2000/'. In the other branch, when no address contains the segment,
            			// the REPLACE changes nothing.
            			if(copyAlbumsArrayList.size() > 0 && copyAlbumsArrayList.contains(cursorForOrder.getString(icreatedForOrder))){
            				
            				// the album's rows move under its copy, those of albums nested in it keeping their path below it
            				database.execSQL("UPDATE table_temp SET " 
            						+ LyricsContract.ADDRESS + " = ? || SUBSTR(" + LyricsContract.ADDRESS + ", INSTR(" + LyricsContract.ADDRESS + ", ?) + ?) WHERE " 
            						+ LyricsContract.ADDRESS + " LIKE ?",
            						new Object[]{currentAddress + now + "/", oldSegment, oldSegment.length(),
            								"%" + oldSegment + "%"});
            			} else {
            				// a nested album's rows follow its new created value
            				database.execSQL("UPDATE table_temp SET " + LyricsContract.ADDRESS + " = REPLACE(" + LyricsContract.ADDRESS + ", ?, ?)",
            						new Object[]{oldSegment, "/" + now + "/"});
            			}
            			
            			
            			
            			// Applied to table_temp later by the batch; the created_* and modified_*
            			// text fields come from LyricsUtils.getDateField, while created_time and
            			// modified_time keep the originals' values.
            			newValues.put(LyricsContract.CREATED, now);
            			newValues.put(LyricsContract.CREATED_DATE, LyricsUtils.getDateField(LyricsContract.CREATED_DATE));
            			newValues.put(LyricsContract.CREATED_DAY, LyricsUtils.getDateField(LyricsContract.CREATED_DAY));
            			newValues.put(LyricsContract.CREATED_DAY_NAME, LyricsUtils.getDateField(LyricsContract.CREATED_DAY_NAME));
            			newValues.put(LyricsContract.CREATED_MONTH, LyricsUtils.getDateField(LyricsContract.CREATED_MONTH));
            			newValues.put(LyricsContract.CREATED_MONTH_NAME, LyricsUtils.getDateField(LyricsContract.CREATED_MONTH_NAME));
            			newValues.put(LyricsContract.CREATED_YEAR, LyricsUtils.getDateField(LyricsContract.CREATED_YEAR));
            			// Read from the clock again, so it need not equal the new created value.
            			newValues.put(LyricsContract.MODIFIED, System.currentTimeMillis());
            			newValues.put(LyricsContract.MODIFIED_DATE, LyricsUtils.getDateField(LyricsContract.MODIFIED_DATE));
            			newValues.put(LyricsContract.MODIFIED_DAY, LyricsUtils.getDateField(LyricsContract.MODIFIED_DAY));
            			newValues.put(LyricsContract.MODIFIED_DAY_NAME, LyricsUtils.getDateField(LyricsContract.MODIFIED_DAY_NAME));
            			newValues.put(LyricsContract.MODIFIED_MONTH, LyricsUtils.getDateField(LyricsContract.MODIFIED_MONTH));
            			newValues.put(LyricsContract.MODIFIED_MONTH_NAME, LyricsUtils.getDateField(LyricsContract.MODIFIED_MONTH_NAME));
            			newValues.put(LyricsContract.MODIFIED_YEAR, LyricsUtils.getDateField(LyricsContract.MODIFIED_YEAR));
            			newValues.put("for_temp_table", "for_temp_table_true");//just use for checking provider
            			
            			// Picks the staged row by its old created value, written into the
            			// selection as a number, so no selection arguments are passed; update code
            			// 1 sees the marker and targets table_temp.
            			operations.add(ContentProviderOperation.newUpdate(LyricsContract.CONTENT_URI)
                    			.withSelection(LyricsContract.CREATED + " = " + cursorForOrder.getLong(icreatedForOrder), null)
                    			.withValues(newValues)
                    			.build());
            		}
            		cursorForOrder.close();
            		int updateTotalCount = 0;
            		// The batch runs each operation through this provider's update, so the result
            		// length is one per staged row; if applyBatch throws, the exception is printed
            		// and the count stays 0.
            		try {
						updateTotalCount = getContext().getContentResolver().applyBatch(LyricsContract.AUTHORITY, operations).length;
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
            		
            		//for extracting _ID and avoid collision
            		database.execSQL("UPDATE table_temp SET " + LyricsContract._ID + " = NULL");
            		
            		// a failed re-stamp would insert copies that keep the originals' created values
            		if(updateTotalCount > 0){
            			// With _id INTEGER PRIMARY KEY, the NULLs set above make SQLite give every
            			// copy a fresh id; with no staged rows the batch is empty, the count is 0
            			// and nothing is inserted.
            			database.execSQL("INSERT INTO " + LyricsContract.TABLE_NAME + " SELECT * FROM table_temp");
            		}
            		database.execSQL("DROP TABLE table_temp");
            		
            		// The result counts batch operations, one per staged row, not rows read back
            		// from the INSERT.
            		count = updateTotalCount;
            		
            		break;
            	default:
            		throw new IllegalArgumentException("unknown uri " + uri);
        }

        // Send a notification that the data in the provider has changed
        getContext().getContentResolver().notifyChange(uri, null);
        
        // notifyChange above covers the request URI; for codes 3 and 4 that is the custom URI,
        // while their writes through code 1 also notify CONTENT_URI.
        return count;

    }
	

	/**
	 * Opens the lyrics database at DATABASE_VERSION and owns the single table's schema.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper { 
		public DatabaseHelper(Context context) { 
			super(context, LyricsContract.DATABASE_NAME, null, LyricsContract.DATABASE_VERSION); 
		}
		/**
		 * Columns here must stay in step with PROJECTION_MAP. Since _id is INTEGER PRIMARY KEY, an
		 * insert without it or with NULL gets the next rowid; created and modified are not null,
		 * so each insert must supply them. New rows default to the page type, lock state 0, font
		 * width 1, and zero chord colour and icon ids.
		 */
		@Override 
		public void onCreate(SQLiteDatabase db) { 
			// for Creating a table to store notes 
			db.execSQL(" CREATE TABLE " + 
			 LyricsContract.TABLE_NAME + " (" +
		             LyricsContract._ID + " INTEGER PRIMARY KEY, " + 
		             LyricsContract.TITLE + " text, " + 
		             LyricsContract.DETAIL + " text, " + 
		             LyricsContract.TEXT + " text, " + 
		             LyricsContract.ARTIST + " text, " + 
		             LyricsContract.GENRE + " text, " + 
		             LyricsContract.ALBUM_YEAR + " text, " + 
		             LyricsContract.COMMENT + " text, " + 
		             LyricsContract.LETTERS_COUNT + " int, " + 
		             LyricsContract.TEXT_ALIGN + " int," + 
		             LyricsContract.PAGE_COLOR_NAME + " text," + 
		             LyricsContract.PAGE_COLOR_1 + " int," + 
		             LyricsContract.PAGE_COLOR_2 + " int," + 
		             LyricsContract.PAGE_COLOR_3 + " int," + 
		             LyricsContract.FONT_TYPE + " text," + 
		             LyricsContract.FONT_COLOR + " int," + 
		             LyricsContract.FONT_SIZE + " float," +
		             LyricsContract.FONT_WIDTH + " float default 1," + 
		             LyricsContract.CHORD_COLOR + " int default 0," + 
		             LyricsContract.CHORD_BEGIN_INDICATOR + " text," + 
		             LyricsContract.CHORD_END_INDICATOR + " text," + 
		             LyricsContract.SONG_URI + " text," +
		             LyricsContract.ADDRESS + " text," +
		             LyricsContract.TYPE + " int default " + LyricsContract.TYPE_PAGE + "," +
		             LyricsContract.ALBUM_COUNT + " int," +
		             LyricsContract.PAGE_COUNT + " int," + 
		             LyricsContract.ICON_ID_SMALL + " int default 0," +
		             LyricsContract.ICON_ID_LARGE + " int default 0," + 
		             LyricsContract.ICON_PATH_SMALL + " text," +
		             LyricsContract.ICON_PATH_LARGE + " text," +
		             LyricsContract.FIRST_CHAR + " text," +
		             
		             LyricsContract.LOCK_STATE + " int default 0," + 
		             LyricsContract.CREATED_DATE + " text," + 
		             LyricsContract.MODIFIED_DATE + " text," +
		             LyricsContract.CREATED + " int not null," + 
		             LyricsContract.MODIFIED + " int not null," +
		             
		             //--dates
		             
		             LyricsContract.CREATED_TIME + " text," +
		             LyricsContract.MODIFIED_TIME + " text," +
		             
		             LyricsContract.CREATED_DAY + " text," +
		             LyricsContract.CREATED_DAY_NAME + " text," +
		             LyricsContract.CREATED_MONTH + " text," +
		             LyricsContract.CREATED_MONTH_NAME + " text," +
		             LyricsContract.CREATED_YEAR + " text," +
		             
		             LyricsContract.MODIFIED_DAY + " text," +
		             LyricsContract.MODIFIED_DAY_NAME + " text," +
		             LyricsContract.MODIFIED_MONTH + " text," +
		             LyricsContract.MODIFIED_MONTH_NAME + " text," +
		             LyricsContract.MODIFIED_YEAR + " text" + ");");
		}
		
		/**
		 * Any version change above the stored one drops the table and rebuilds it empty, so every
		 * stored row is removed.
		 */
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
			db.execSQL("drop table if exists " + LyricsContract.TABLE_NAME); 
			onCreate(db);
		}
	}
}
