/*
 * Calls the app's content provider through the application ContentResolver and checks both the
 * returned counts and the table read back with AppHost.rows. Beyond plain query, insert, update
 * and delete on the table and on by-id URIs, two update-only URIs exist. CUSTOM_UPDATE_URI
 * recounts a container's children, and COPY_ROWS_URI duplicates rows into the current_address
 * stored in LyricsPreferences. Each test uses its own created times so the row filters match only
 * its own rows.
 */
package com.evdevik.note.lyrics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Alternating column and value strings, all put as strings; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    @Test
    public void queriesInsertsUpdatesAndDeletesByTableAndById() {
        AppHost.startProcess();
        Uri first = resolver.insert(LyricsContract.CONTENT_URI,
                values("title", "One", "address", "/", "created", "11", "modified", "11"));
        Uri second = resolver.insert(LyricsContract.CONTENT_URI,
                values("title", "Two", "address", "/", "created", "12", "modified", "12"));
        // Insert answers with CONTENT_URI plus the new row id as the last segment, which the by-id
        // calls below rely on.
        assertEquals(Uri.withAppendedPath(LyricsContract.CONTENT_URI, first.getLastPathSegment()), first);

        try (Cursor cursor = resolver.query(second, new String[] {"title", "type"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Two", cursor.getString(0));
            // No type was given on insert, so a new row defaults to TYPE_PAGE.
            assertEquals(LyricsContract.TYPE_PAGE, cursor.getInt(1));
            assertEquals(1, cursor.getCount());
        }

        assertEquals(2, resolver.update(LyricsContract.CONTENT_URI, values("comment", "c"), "created IN (11, 12)", null));
        // On a by-id URI the selection applies on top of the id: the second row's title is Two, so
        // a selection for One matches nothing and 0 comes back.
        assertEquals(0, resolver.update(second, values("title", "Zwei"), "title = ?", new String[] {"One"}));
        assertEquals(1, resolver.update(second, values("title", "Zwei"), "title = ?", new String[] {"Two"}));
        assertEquals(Arrays.asList("One|c", "Zwei|c"), AppHost.rows("created IN (11, 12)", "title", "comment"));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(Collections.singletonList("Zwei"), AppHost.rows("created IN (11, 12)", "title"));
        assertEquals(1, resolver.delete(LyricsContract.CONTENT_URI, "created = ?", new String[] {"12"}));
        assertEquals(Collections.emptyList(), AppHost.rows("created IN (11, 12)", "title"));
    }

    @Test
    public void customUpdateRecountsTheFolderOrAlbumWhoseCreatedTimeEndsTheAddress() {
        AppHost.startProcess();
        // Only direct children count. Folder (created 501) has Album and two pages at /501/, while
        // In album sits at /501/502/ and counts only for Album. The 1474 row goes to album_count
        // and the 1475 rows to page_count, giving Folder 1 and 2 and Album 0 and 1.
        AppHost.insert("Folder", 1473, "/", 501);
        AppHost.insert("Album", 1474, "/501/", 502);
        AppHost.insert("P1", 1475, "/501/", 503);
        AppHost.insert("P2", 1475, "/501/", 504);
        AppHost.insert("In album", 1475, "/501/502/", 505);

        // The recounted row is the one whose created value ends update_info_address, and the
        // provider reports one row updated.
        assertEquals(1, resolver.update(LyricsContract.CUSTOM_UPDATE_URI, values("update_info_address", "/501/"), null, null));
        assertEquals(1, resolver.update(LyricsContract.CUSTOM_UPDATE_URI, values("update_info_address", "/501/502/"), null, null));

        assertEquals(Arrays.asList("Folder|1|2", "Album|0|1"),
                AppHost.rows("created IN (501, 502)", "title", "album_count", "page_count"));
    }

    @Test
    public void copyRowsCopiesPagesAndAlbumsWithTheirPagesToTheCurrentAddress() {
        AppHost.startProcess();
        int album = AppHost.insert("Album", 1474, "/", 601);
        AppHost.insert("A1", 1475, "/601/", 602, "text", "[C]one");
        AppHost.insert("A2", 1475, "/601/", 603, "text", "two");
        int page = AppHost.insert("Loose", 1475, "/", 604, "text", "three");
        AppHost.insert("Target", 1473, "/", 700);
        LyricsPreferences.editor.putString("current_address", "/700/").apply();

        // copy_ids_arg picks the rows to copy, copy_albums_arg selects the contents of copied
        // albums, and copy_albums_created_values names those albums by created time. The 4 is the
        // album, its two pages and the loose page.
        int copied = resolver.update(LyricsContract.COPY_ROWS_URI, values(
                "copy_ids_arg", "_id = " + album + " OR _id = " + page,
                "copy_albums_arg", "address LIKE '%601%'",
                "copy_albums_created_values", "601"), null, null);

        assertEquals(4, copied);
        assertEquals(Arrays.asList("Album|/", "A1|/601/", "A2|/601/", "Loose|/"),
                AppHost.rows("created BETWEEN 601 AND 604", "title", "address"));
        List<String> albumCopy = AppHost.rows("address = '/700/' AND type = 1474", "created");
        assertEquals(1, albumCopy.size());
        // The album copy gets a new created time, and its pages are filed under /700/ plus that
        // value with their text kept.
        assertNotEquals("601", albumCopy.get(0));
        assertEquals(Arrays.asList("Album", "Loose"), AppHost.rows("address = '/700/'", "title"));
        assertEquals(Arrays.asList("A1|[C]one", "A2|two"),
                AppHost.rows("address = '/700/" + albumCopy.get(0) + "/' AND created NOT IN (602, 603)", "title", "text"));
        // Four originals plus four copies, and the copies under /700/ have four distinct created
        // times.
        assertEquals(8, AppHost.rows("title IN ('Album', 'A1', 'A2', 'Loose')", "_id").size());
        assertEquals(4, new HashSet<>(AppHost.rows("address LIKE '/700/%'", "created")).size());
    }

    @Test
    public void copyRowsKeepsAnAlbumNestedInACopiedAlbumWithItsPages() {
        AppHost.startProcess();
        int album = AppHost.insert("Album", 1474, "/", 611);
        AppHost.insert("Inner", 1474, "/611/", 612);
        AppHost.insert("I1", 1475, "/611/612/", 613);
        LyricsPreferences.editor.putString("current_address", "/").apply();

        resolver.update(LyricsContract.COPY_ROWS_URI, values("copy_ids_arg", "_id = " + album,
                "copy_albums_arg", "address LIKE '%611%'", "copy_albums_created_values", "611"), null, null);

        String albumCopy = AppHost.rows("title = 'Album' AND created != 611", "created").get(0);
        String innerCopy = AppHost.rows("title = 'Inner' AND created != 612", "created").get(0);
        // The inner album also gets a fresh created time and both address levels are rewritten, so
        // the nested page ends up under /albumCopy/innerCopy/.
        assertEquals(Arrays.asList("Inner|/" + albumCopy + "/"), AppHost.rows("title = 'Inner' AND created != 612", "title", "address"));
        assertEquals(Arrays.asList("I1|/" + albumCopy + "/" + innerCopy + "/"), AppHost.rows("title = 'I1' AND created != 613", "title", "address"));
    }

    @Test
    public void unknownUrisAndRowsWithoutCreatedTimeAreRefused() {
        AppHost.startProcess();
        Uri unknown = Uri.parse("content://" + LyricsContract.AUTHORITY + "/other_table");
        Uri byId = Uri.withAppendedPath(LyricsContract.CONTENT_URI, "1");
        ContentValues row = values("title", "x", "created", "1", "modified", "1");

        // The update-only URIs refuse the query, insert and delete tried here, insert on a by-id
        // URI is refused, and an unknown path fails for query, update and getType, all with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(LyricsContract.CUSTOM_UPDATE_URI, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(byId, row));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(LyricsContract.COPY_ROWS_URI, row));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, row, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(LyricsContract.CUSTOM_UPDATE_URI, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        // A row holding only a title reaches the database and is refused there with SQLException,
        // and neither refused row is left behind.
        assertThrows(SQLException.class, () -> resolver.insert(LyricsContract.CONTENT_URI, values("title", "no created")));
        assertEquals(Collections.emptyList(), AppHost.rows("title IN ('x', 'no created')", "_id"));
    }
}
