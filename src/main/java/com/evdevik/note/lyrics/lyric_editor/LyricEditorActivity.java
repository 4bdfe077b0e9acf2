/*
 * Keeps one chord-marked text and two views of it in step. setEditorContent rebuilds the marked
 * text and its chord colour spans, and refreshText pushes any marked text into both views. The
 * apply and colour methods set each style on both views at once, so switching between editing and
 * viewing shows the same look. Chord positions live in the shared LyricsUtils state, which
 * setEditorContent refills on each call.
 */
package com.evdevik.note.lyrics.lyric_editor;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evdevik.note.lyrics.LyricsUtils;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.database.TextColors;

/**
 * The page editor's text surface: linedEditText edits the raw text with its [chord] markers,
 * linedTextView shows it with the chords coloured and the markers left out.
 */
public class LyricEditorActivity extends AppCompatActivity {

    EditText linedEditText;
    TextView linedTextView;
    /**
     * The raw text with its chord markers: what is saved, transposed and recoloured.
     */
    SpannableStringBuilder spannableText;
    int chordColor;

    /**
     * Fills both views with text. The chords are found anew, so LyricsUtils.bracketIndices and
     * accidentals describe this text afterwards. A chordColor of 0 (not yet set) colours the
     * chords with the default chord colour.
     */
    public void setEditorContent(String text) {
        // A null text is shown as empty instead of failing in the builder.
        if (text == null) text = "";
        spannableText = new SpannableStringBuilder(text);
        // highlightChords writes the found bracket positions into the static
        // LyricsUtils.bracketIndices, which every editor shares, so a new text replaces whatever
        // the previous page left there.
        LyricsUtils.highlightChords(spannableText, chordColor != 0 ? chordColor
                        : LyricsPreferences.preferences.getInt("default_chord_color", TextColors.FONT_RED),
                LyricsUtils.bracketIndices);
        refreshText(spannableText);
    }

    /**
     * Shows text in both views, so the editor and what it saves keep a transposition or recolouring.
     */
    public void refreshText(SpannableStringBuilder text) {
        // The viewer gets a stripped copy that keeps the colour spans, while text itself still
        // holds its markers afterwards.
        linedTextView.setText(LyricsUtils.stripChordMarkers(text));
        // The editor gets the plain string, with the markers kept and the colour spans dropped, so
        // the raw [chord] form is what gets edited.
        linedEditText.setText(text.toString());
    }

    public boolean isEditing() {
        // Editing is judged by the edit text's visibility alone, so whatever toggles the two views
        // decides this answer.
        return linedEditText.getVisibility() == View.VISIBLE;
    }

    public void applyTypeface(Typeface typeface) {
        linedEditText.setTypeface(typeface);
        linedTextView.setTypeface(typeface);
    }

    public void applyTextSize(int unit, float size) {
        linedEditText.setTextSize(unit, size);
        linedTextView.setTextSize(unit, size);
    }

    public void applyTextScaleX(float scaleX) {
        linedEditText.setTextScaleX(scaleX);
        linedTextView.setTextScaleX(scaleX);
    }

    public void applyTextAlign(int gravity) {
        // Gravity.TOP is combined with the given alignment, so both views keep their text at the
        // top whatever alignment is passed.
        linedEditText.setGravity(gravity | Gravity.TOP);
        linedTextView.setGravity(gravity | Gravity.TOP);
    }

    public void applyTextColor(int color) {
        linedEditText.setTextColor(color);
        linedTextView.setTextColor(color);
    }

    public void setPageBackground(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }

    public void setPageColor3(int colorRes) {
        // colorRes is a colour resource id, resolved through this activity's context before it is
        // applied.
        setPreviewPageColor3(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Page colour 3 is the background of the text area.
     */
    public void setPreviewPageColor3(int color) {
        linedEditText.setBackgroundColor(color);
        linedTextView.setBackgroundColor(color);
    }

    public void refreshPageTheme() {
        getWindow().getDecorView().invalidate();
    }
}
