/*
 * Exercises PageLyric: creating a page from the Hall's page button, reopening it from the list,
 * editing and committing its text, deleting it, and deriving a title from the text when none is
 * typed. Rows are read back through AppHost.rows, filtered on _id > 2 to skip the two pages every
 * process start provides.
 */
package com.evdevik.note.lyrics;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageEditorTest {

    @Test
    public void newPageIsSavedReopenedEditedAndDeleted() throws Exception {
        AppHost.startProcess();
        ActivityController<Hall> hallCtl = AppHost.start(Hall.class, new Intent(Intent.ACTION_MAIN));
        Hall hall = hallCtl.get();
        // The button starts PageLyric. The Hall is stopped so it can be restarted later and reload
        // its list with the new page.
        hall.findViewById(R.id.note_base_fab_page).performClick();
        hallCtl.pause().stop();
        PageLyric page = AppHost.start(PageLyric.class, shadowOf(hall).getNextStartedActivity()).get();
        ((EditText) page.findViewById(R.id.page_title)).setText("Road");
        ((EditText) page.findViewById(R.id.lined_edittext)).setText("[G]Long road [D]home");
        page.onBackPressed();
        // Back saves the page: the text keeps its chord brackets, and the address is the root "/".
        assertEquals(Arrays.asList("Road|[G]Long road [D]home|/"), AppHost.rows("_id > 2", "title", "text", "address"));

        hallCtl.restart().resume();
        AppHost.settle();
        // the Hall inserts the new item 300 ms after the load unless a scroll starts first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle();
        AppHost.item(hall, "Road").performClick();
        page = AppHost.start(PageLyric.class, shadowOf(hall).getNextStartedActivity()).get();
        TextView shown = page.findViewById(R.id.lined_textview);
        // The read-only view drops the brackets, so "[G]Long road [D]home" shows as "GLong road
        // Dhome".
        assertEquals("GLong road Dhome", shown.getText().toString());
        assertEquals("Road", ((EditText) page.findViewById(R.id.page_title)).getText().toString());

        page.findViewById(R.id.edit).performClick();
        EditText editor = page.findViewById(R.id.lined_edittext);
        // Switching to edit puts the stored text, brackets included, back into the editor.
        assertEquals("[G]Long road [D]home", editor.getText().toString());
        editor.setText("[G]Long road [C]back [D]home");
        page.findViewById(R.id.page_fab_commit).performClick();
        assertEquals("GLong road Cback Dhome", shown.getText().toString());
        // Committing updates both the shown text and the stored row.
        assertEquals(Arrays.asList("Road|[G]Long road [C]back [D]home"), AppHost.rows("_id > 2", "title", "text"));

        page.findViewById(R.id.page_menu_delete).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Arrays.asList(), AppHost.rows("_id > 2", "title"));
        // Deleting from the page menu finishes the page and removes only its row, leaving the two
        // seeded pages.
        assertEquals(2, AppHost.rows("_id > 0", "title").size());
    }

    @Test
    public void aPageWithoutTitleIsTitledByItsFirstLineWithoutTheBreakCutAtTitleLength() {
        AppHost.startProcess();
        // The cases are a first line with chord markers, a long first line with leading spaces,
        // and only blank lines.
        for (String text : new String[] {"Harbour [D]lights\nsecond [A7]line", "  Over the hills and far away we ride\nx", " \n \n"}) {
            PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
            ((EditText) page.findViewById(R.id.lined_edittext)).setText(text);
            page.onBackPressed();
        }
        // Each title is the first line with brackets removed, trimmed, and then cut to 30
        // characters. For example, "  Over the hills and far away we ride" becomes "Over the hills
        // and far away we", and text of blank lines gives an empty title.
        assertEquals(Arrays.asList("Harbour Dlights", "Over the hills and far away we", ""), AppHost.rows("_id > 2", "title"));
    }
}
