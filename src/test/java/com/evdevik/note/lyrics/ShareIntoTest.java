/*
 * Tests that text shared or viewed into the app opens as a new PageLyric page and is saved. Each
 * intent is first checked to resolve to PageLyric through the package manager, then started
 * through AppHost. The test reads the text the page shows and closes the page with back, which
 * saves it. The saved rows are then read back with AppHost.rows. TemporaryFolder supplies files
 * outside the app's storage, and the second test sets them beside a file in the app's own files
 * dir.
 */
package com.evdevik.note.lyrics;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareIntoTest {

    @Rule
    public TemporaryFolder outside = new TemporaryFolder();

    /**
     * The resolve check makes a change to the manifest's intent filters fail here, not only in how
     * the page behaves; it fails with an exception if no activity resolves at all.
     */
    private static PageLyric open(Intent intent) {
        assertEquals(PageLyric.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return AppHost.start(PageLyric.class, intent).get();
    }

    /**
     * Writes the text as UTF-8 into a new temporary file and returns its file: Uri, as a sharing
     * app would.
     */
    private Uri file(String name, String text) throws Exception {
        File file = outside.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    @Test
    public void sharedTextStreamAndViewedFileOpenAsNewPagesAndSave() throws Exception {
        AppHost.startProcess();
        // Shared EXTRA_TEXT lands in the editable field exactly as sent, chord brackets included.
        PageLyric page = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "[Em]Shared line"));
        assertEquals("[Em]Shared line", ((EditText) page.findViewById(R.id.lined_edittext)).getText().toString());
        page.onBackPressed();

        // Streamed text opens in the read-only view, which drops the chord brackets but keeps the
        // chord and adds a final newline: "[D]From a stream\nline two" shows as "DFrom a
        // stream\nline two\n".
        page = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, file("stream.txt", "[D]From a stream\nline two")));
        assertEquals("DFrom a stream\nline two\n", ((TextView) page.findViewById(R.id.lined_textview)).getText().toString());
        page.onBackPressed();

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(file("viewed.txt", "Viewed [A]text"), "text/plain");
        page = open(view);
        assertEquals("Viewed Atext\n", ((TextView) page.findViewById(R.id.lined_textview)).getText().toString());
        page.onBackPressed();

        // Rows 1 and 2 are already present after startProcess, as the other test's count of two
        // shows, so ids above 2 are the three new pages. Streamed and viewed text is saved with a
        // trailing newline, while shared EXTRA_TEXT is not.
        assertEquals(Arrays.asList("[Em]Shared line", "[D]From a stream\nline two\n", "Viewed [A]text\n"), AppHost.rows("_id > 2", "text"));
    }

    @Test
    public void emptyOrPrivateFileOpensAnEmptyPageThatIsNotSaved() throws Exception {
        AppHost.startProcess();
        File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.txt");
        Files.write(own.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        // Both an empty outside file and a file in the app's private files dir must open as an
        // empty editable page.
        for (Uri shared : new Uri[] {file("empty.txt", ""), Uri.fromFile(own)}) {
            PageLyric page = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared));
            assertEquals("", ((EditText) page.findViewById(R.id.lined_edittext)).getText().toString());
            page.onBackPressed();
        }
        // The count stays at the two rows present before, so neither empty page was saved on back.
        assertEquals(2, AppHost.rows("_id > 0", "_id").size());
    }
}
