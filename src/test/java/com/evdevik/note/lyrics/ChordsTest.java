/*
 * Tests chord handling at two levels. Through the page screen, it covers finding, highlighting,
 * transposing, recolouring and saving what the editor shows; directly, it covers LyricsUtils'
 * finding, validation and marker removal. Several LyricsUtils results are static, such as
 * accidentals and bracketIndices, so each check first produces the text whose chords it then
 * inspects.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChordsTest {

    /**
     * Lists each foreground colour span as the text it covers plus its hex colour, in getSpans
     * order. For example, a span over Am in 0xff00ff00 gives "Am:ff00ff00".
     */
    private static List<String> chordSpans(TextView view) {
        Spanned text = (Spanned) view.getText();
        List<String> chords = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
            chords.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + ":" + Integer.toHexString(span.getForegroundColor()));
        return chords;
    }

    private static void tapInLatestDialog(int holderId, String label, int color) {
        ViewGroup holder = ShadowDialog.getLatestDialog().findViewById(holderId);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            // With a label, the child's text is matched and color is ignored. Without one, the
            // child's background colour is matched.
            if (label != null ? label.contentEquals(((TextView) child).getText())
                    : ((ColorDrawable) child.getBackground()).getColor() == color) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + label + color);
    }

    @Test
    public void chordsAreFoundHighlightedTransposedAndRecoloured() {
        // The page starts empty from a bare intent. Commit leaves editing, so the viewer shows the
        // found chords stripped of their brackets but coloured.
        AppHost.startProcess();
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        ((EditText) page.findViewById(R.id.lined_edittext)).setText("C Am hello G\nla la");
        page.findViewById(R.id.page_fab_commit).performClick();
        page.findViewById(R.id.page_menu_find_chord).performClick();
        assertEquals("3 new chords found", ShadowToast.getTextOfLatestToast());
        TextView shown = page.findViewById(R.id.lined_textview);
        // The expected colour is whatever default_chord_color holds, the one used while the page
        // has no chord colour of its own.
        int red = LyricsPreferences.preferences.getInt("default_chord_color", 0);
        assertEquals("C Am hello G\nla la", shown.getText().toString());
        assertEquals(Arrays.asList("C:" + Integer.toHexString(red), "Am:" + Integer.toHexString(red), "G:" + Integer.toHexString(red)), chordSpans(shown));

        page.findViewById(R.id.page_menu_chord_transpose).performClick();
        tapInLatestDialog(R.id.select_chordtranspose_linlay, "+2", 0);
        // +2 moves C, Am, G to D, Bm, A. -1 then applies to that result, giving C#, A#m, G#, in
        // sharps because the chords had no accidental.
        assertEquals("D Bm hello A\nla la", shown.getText().toString());
        tapInLatestDialog(R.id.select_chordtranspose_linlay, "-1", 0);
        assertEquals("C# A#m hello G#\nla la", shown.getText().toString());

        int teal = page.getColor(R.color.font_teal);
        page.findViewById(R.id.page_menu_chord_color).performClick();
        tapInLatestDialog(R.id.dialog_font_color_selector_holder, null, teal);
        assertEquals(Arrays.asList("C#:" + Integer.toHexString(teal), "A#m:" + Integer.toHexString(teal), "G#:" + Integer.toHexString(teal)), chordSpans(shown));
        page.onBackPressed();
        // Going back saves the text with its markers and the chosen colour as an int. The
        // selection picks rows past the first two ids.
        assertEquals(Arrays.asList("[C#] [A#m] hello [G#]\nla la|" + teal), AppHost.rows("_id > 2", "text", "chord_color"));
    }

    @Test
    public void nothingToFindOrTransposeLeavesTheTextAlone() {
        AppHost.startProcess();
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        ((EditText) page.findViewById(R.id.lined_edittext)).setText("hello [world]");
        page.findViewById(R.id.page_fab_commit).performClick();
        page.findViewById(R.id.page_menu_find_chord).performClick();
        // [world] is not a valid chord, so nothing is found and its brackets stay in the shown
        // text.
        assertEquals("0 new chords found", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.page_menu_chord_transpose).performClick();
        tapInLatestDialog(R.id.select_chordtranspose_linlay, "+1", 0);
        assertEquals("No chords to transpose", ShadowToast.getTextOfLatestToast());
        assertEquals("hello [world]", ((TextView) page.findViewById(R.id.lined_textview)).getText().toString());
    }

    @Test
    public void aTranspositionReachesTheEditorAndWhatIsSavedKeepingTypedText() throws Exception {
        AppHost.startProcess();
        // A saved page with chords at the root is opened from the launcher list, so the viewer
        // starts on stored text.
        AppHost.insert("Amazing", 1475, "/", 100, "text", "[C]Amazing [Am]grace");
        Activity hall = AppHost.launch();
        AppHost.item(hall, "Amazing").performClick();
        PageLyric page = AppHost.start(PageLyric.class, shadowOf(hall).getNextStartedActivity()).get();
        page.findViewById(R.id.page_menu_chord_transpose).performClick();
        // Transposing while only viewing must still reach the editor and, after commit, the saved
        // row.
        tapInLatestDialog(R.id.select_chordtranspose_linlay, "+2", 0);
        page.findViewById(R.id.edit).performClick();
        EditText editor = page.findViewById(R.id.lined_edittext);
        assertEquals("[D]Amazing [Bm]grace", editor.getText().toString());
        page.findViewById(R.id.page_fab_commit).performClick();
        assertEquals(Arrays.asList("[D]Amazing [Bm]grace"), AppHost.rows("title = 'Amazing'", "text"));

        page.findViewById(R.id.edit).performClick();
        // The typed [G] is new to the page, yet -2 transposes it with the rest to [F], showing
        // that transposition reads the editor's current text.
        editor.setText("[D]Amazing [Bm]grace, how [G]sweet");
        page.findViewById(R.id.page_menu_chord_transpose).performClick();
        tapInLatestDialog(R.id.select_chordtranspose_linlay, "-2", 0);
        assertEquals("[C]Amazing [Am]grace, how [F]sweet", editor.getText().toString());
        page.onBackPressed();
        assertEquals(Arrays.asList("[C]Amazing [Am]grace, how [F]sweet"), AppHost.rows("title = 'Amazing'", "text"));
    }

    @Test
    public void aNewPageOpenedAfterAPageWithChordsHasNoneToTranspose() throws Exception {
        AppHost.startProcess();
        // Opening the Welcome... page and leaving it fills the shared chord state. The new page
        // from the FAB must not see those chords.
        Activity hall = AppHost.launch();
        AppHost.item(hall, "Welcome...").performClick();
        AppHost.start(PageLyric.class, shadowOf(hall).getNextStartedActivity()).get().onBackPressed();
        hall.findViewById(R.id.note_base_fab_page).performClick();
        PageLyric page = AppHost.start(PageLyric.class, shadowOf(hall).getNextStartedActivity()).get();
        page.findViewById(R.id.page_menu_chord_transpose).performClick();
        tapInLatestDialog(R.id.select_chordtranspose_linlay, "+1", 0);
        assertEquals("No chords to transpose", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findChordsBracketsEveryChordWordOnceFromFirstToLast() {
        AppHost.startProcess();
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        // markChords brackets every chord word, accepting a Unicode flat, and toasts the count,
        // here 3.
        assertEquals("[Bb] [F#m7] [E\u266D] x", page.markChords("Bb F#m7 E\u266D x"));
        assertEquals("3 new chords found", ShadowToast.getTextOfLatestToast());
        assertEquals("[C] [Am]\nla [G7]", page.markChords("[C] Am\nla G7"));
        assertEquals("[Am]", page.markChords("Am"));
        assertEquals("Hello, am I", page.markChords("Hello, am I"));
        assertEquals("", page.markChords(""));
    }

    private static boolean valid(String chord) {
        // The indices are those of the opening and closing brackets, so "[Am]" is checked from 0
        // to 3.
        return LyricsUtils.isValidChord(chord, 0, chord.length() - 1);
    }

    @Test
    public void chordValidationAcceptsRootAccidentalAndListedSuffixOnly() {
        AppHost.startProcess();
        // Accepted forms have a capital root A to G, an optional # or b or Unicode sign, and
        // suffixes such as m7, dim, maj7, sus4, - and +.
        for (String chord : new String[] {"[C]", "[Am]", "[F#m7]", "[Bb]", "[Eb7]", "[C\u266Fdim]", "[D\u266Dmaj7]",
                "[Gsus4]", "[A7sus4]", "[Cmaj7sus24]", "[E-]", "[B+]"})
            assertEquals(chord, true, valid(chord));
        // Rejected forms are the empty chord, an H root, lower case, unknown suffixes like ad or
        // x, an overlong sus245, a slash bass and a doubled sharp.
        for (String chord : new String[] {"[]", "[H]", "[c]", "[am]", "[Bad]", "[C#x]", "[Cmaj7sus245]", "[Am/G]", "[C##]"})
            assertEquals(chord, false, valid(chord));
    }

    @Test
    public void chordBracketsPairNearestOpenBracketOfValidChords() {
        AppHost.startProcess();
        ArrayList<Integer> found = new ArrayList<>();
        // findChordBrackets returns the opening and closing index of each valid chord: [G] at 0
        // and 2, [Bad] skipped, [Am] at 11 and 14.
        assertEquals(Arrays.asList(0, 2, 11, 14), LyricsUtils.findChordBrackets("[G]x [Bad] [Am]", found));
        // accidentals holds one sign per index, with '#' for a chord that has none.
        assertEquals(Arrays.asList('#', '#', '#', '#'), LyricsUtils.accidentals);
        // In [[C] a], the inner bracket at 1 pairs with the close at 3 and the stray close at 6 is
        // ignored. Db gives 'b' at both of its indices.
        assertEquals(Arrays.asList(1, 3, 8, 11), LyricsUtils.findChordBrackets("[[C] a] [Db]", found));
        assertEquals(Arrays.asList('#', '#', 'b', 'b'), LyricsUtils.accidentals);
        LyricsUtils.findChordBrackets("[C] [Db] [F\u266F]", found);
        // Once a Unicode sign appears anywhere in the text, every entry uses the Unicode forms,
        // including C's default sign and Db's letter b.
        assertEquals(Arrays.asList('\u266F', '\u266F', '\u266D', '\u266D', '\u266F', '\u266F'), LyricsUtils.accidentals);
        // An unclosed [C, an empty [] and an unclosed [Am give no pairs.
        assertEquals(Arrays.asList(), LyricsUtils.findChordBrackets("[C [] C] [Am", found));
    }

    private static String transposed(PageLyric page, String text, int shift) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The indices come from the original text and are shifted in place as chords grow or
        // shrink. The check finds them again in the result to prove this.
        ArrayList<Integer> indices = LyricsUtils.findChordBrackets(text, new ArrayList<Integer>());
        page.transposeChords(shift, builder, indices);
        assertEquals(LyricsUtils.findChordBrackets(builder.toString(), new ArrayList<Integer>()), indices);
        return builder.toString();
    }

    @Test
    public void transpositionKeepsEachChordsNotationAndWrapsAroundTheOctave() {
        AppHost.startProcess();
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        // Each chord moves by semitones and keeps its suffix. B7 +1 wraps to C7, and C#m7 +1 drops
        // the sharp to Dm7.
        assertEquals("[C#] la [Dm7] [C7] [F#]", transposed(page, "[C] la [C#m7] [B7] [F]", 1));
        // Db is written flat, yet -1 of it is plain C. Chords without an accidental, like Bm and
        // A, go to sharps.
        assertEquals("[B] [C] [A#m] [G#]", transposed(page, "[C] [Db] [Bm] [A]", -1));
        // Flat chords stay flat, so Db +2 is Eb and Eb +2 is F, while B +2 is C#.
        assertEquals("[Eb] [F] [C#]", transposed(page, "[Db] [Eb] [B]", 2));
        // With Unicode signs in the text, C +1 takes the Unicode sharp, while the flat E and the
        // sharp F minor land on naturals.
        assertEquals("[C\u266F] [E] [Gm] [D]", transposed(page, "[C] [E\u266D] [F\u266Fm] [Db]", 1));
        // +12 leaves every chord unchanged, and -6 swaps C and F#, six semitones each way.
        assertEquals("[C] [A#sus4]", transposed(page, "[C] [A#sus4]", 12));
        assertEquals("[F#] [C]", transposed(page, "[C] [F#]", -6));
    }

    @Test
    public void chordMarkersAreRemovedAtTheBracketIndices() {
        AppHost.startProcess();
        SpannableStringBuilder text = new SpannableStringBuilder("[C]la [Am7]lo [x]");
        // Highlighting fills bracketIndices for this text, and stripChordMarkers then removes the
        // characters at those indices.
        LyricsUtils.highlightChords(text, 0xff00ff00, LyricsUtils.bracketIndices);
        SpannableStringBuilder stripped = LyricsUtils.stripChordMarkers(text);
        // Only the markers of valid chords are removed, so [x] keeps its brackets, and the
        // original text is left unchanged.
        assertEquals("Cla Am7lo [x]", stripped.toString());
        assertEquals("[C]la [Am7]lo [x]", text.toString());
        // The second span, over Am7, starts at 4 once the three markers before it (at 0, 2 and 6)
        // are removed.
        assertEquals(4, stripped.getSpanStart(stripped.getSpans(0, stripped.length(), ForegroundColorSpan.class)[1]));
        // removeAtIndices deletes the characters at the given indices of the original text, so 0,
        // 2 and 4 taken from abcde leave bd. An empty list changes nothing.
        assertEquals("bd", LyricsUtils.removeAtIndices(new SpannableStringBuilder("abcde"), new ArrayList<>(Arrays.asList(0, 2, 4))).toString());
        assertEquals("abc", LyricsUtils.removeAtIndices(new SpannableStringBuilder("abc"), new ArrayList<Integer>()).toString());
    }
}
