/*
 * Finds chord names written in square brackets inside lyrics, and then either colors and bolds
 * them or removes the brackets. It also holds small helpers for screen size, dates, the keyboard
 * and URIs. findChordBrackets pairs each ']' with its nearest preceding '[', keeps the pair only
 * when isValidChord accepts it, and records one accidental per bracket. highlightChords passes
 * those bounds to applyChordStyles. stripChordMarkers deletes the positions held in the static
 * bracketIndices, so findChordBrackets must have filled that list for the same text first.
 */
package com.evdevik.note.lyrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public final class LyricsUtils
{
    /**
     * Only these uppercase natural letters can start a chord, so a lowercase root is never
     * accepted.
     */
    static final ArrayList<Character> noteLetters = new ArrayList<>(Arrays.asList('C', 'D', 'E', 'F', 'G', 'A', 'B'));
    /**
     * The four 12-entry tables share positions: index 0 is C and each step is one semitone, so
     * index 1 is C# in sharpNames and Db in flatNames. The Symbol variants use the Unicode sharp
     * and flat signs instead of # and b.
     */
    public static final ArrayList<String> sharpNames = new ArrayList<>(Arrays.asList("C", "C#", "D", "D#",
            "E", "F", "F#", "G", "G#", "A", "A#", "B"));
    public static final ArrayList<String> sharpSymbolNames = new ArrayList<>(Arrays.asList("C", "C\u266F", "D", "D\u266F",
            "E", "F", "F\u266F", "G", "G\u266F", "A", "A\u266F", "B"));
    public static final ArrayList<String> flatNames = new ArrayList<>(Arrays.asList("C", "Db", "D", "Eb",
            "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"));
    public static final ArrayList<String> flatSymbolNames = new ArrayList<>(Arrays.asList("C", "D\u266D", "D", "E\u266D",
            "E", "F", "G\u266D", "G", "A\u266D", "A", "B\u266D", "B"));


    /**
     * Suffixes are grouped by character count, so isValidChord searches only the list whose length
     * equals the text after the root and accidental.
     */
    static final ArrayList<String> chordSuffixesOfLength1 = new ArrayList<>(Arrays.asList(
            "7", "5", "m", "2", "4", "6", "9", "M", "-", "+"));

    static final ArrayList<String> chordSuffixesOfLength2 = new ArrayList<>(Arrays.asList(
            "m7", "M7", "M6", "11", "M9", "m9", "-7", "+7", "-9",
            "+9", "13", "6m", "j7", "69"));

    static final ArrayList<String> chordSuffixesOfLength3 = new ArrayList<>(Arrays.asList(
            "sus", "aug", "min", "dim", "maj", "Maj", "dom", "ma7", "Ma7",
            "M11", "mi7", "m11", "M13", "m13", "m#5", "m+5", "Mb5", "mb5",
            "6/9", "mM7", "m#7", "-M7", "+M7", "7#4", "7#5", "7+5",
            "7b5", "7b9", "7#9", "7/6", "mM9", "-M9", "+M9", "9#5",
            "-11", "-13", "alt"));

    static final ArrayList<String> chordSuffixesOfLength4 = new ArrayList<>(Arrays.asList(
            "sus2", "sus4", "add4", "add6", "add2", "add9", "add13",
            "maj7", "Maj7", "min7", "aug7", "maj6", "Maj6", "min6",
            "M6/9", "M7#5", "M7+5", "M7b6", "m7b5", "-7b5", "dim7",
            "M7#9", "m7#9", "-7#9", "7sus", "7#11", "maj9", "Maj9",
            "dom9", "min9", "aug9", "dim9", "m/M7", "mM11", "-M11",
            "alt7", "7alt"));

    static final ArrayList<String> chordSuffixesOfLength5 = new ArrayList<>(Arrays.asList(
            "sus24", "sus42", "ma7b6", "Ma7b6", "ma7#9", "Ma7#9",
            "7sus4", "7sus2", "M7#11", "m7#11", "-7#11", "dimb9",
            "maj11", "Maj11", "min11", "dom11", "maj#4", "Maj#4",
            "maj13", "Maj13", "min13", "dom13", "m/ma7", "b9sus"));

    static final ArrayList<String> chordSuffixesOfLength6 = new ArrayList<>(Arrays.asList(
            "M7sus2", "M7sus4", "m/maj7", "maj7b6", "Maj7b6",
            "maj7+5", "Maj7+5", "7sus24", "j7sus4", "j7sus2"));

    static final ArrayList<String> chordSuffixesOfLength7 = new ArrayList<>(Arrays.asList(
            "ma7sus2", "Ma7sus2", "ma7sus4", "Ma7sus4", "augmaj7",
            "augmaj9", "M7sus24", "j7sus24", "minmaj7", "7susb13",
            "minmaj9", "maj7#11", "Maj7#11"));

    static final ArrayList<String> chordSuffixesOfLength8 = new ArrayList<>(Arrays.asList(
            "maj7sus2", "Maj7sus2", "maj7sus4", "Maj7sus4", "ma7sus24",
            "Ma7sus24", "min7dim5", "dom7dim5", "minmaj11"));

    static final ArrayList<String> chordSuffixesOfLength9 = new ArrayList<>(Arrays.asList(
            "maj7sus24", "Maj7sus24"));

    static ArrayList<Integer> chordBounds = new ArrayList<>();
    /**
     * Shared list of bracket positions that stripChordMarkers reads. It is valid only for the text
     * findChordBrackets last scanned into it.
     */
    public static ArrayList<Integer> bracketIndices = new ArrayList<>();
    /**
     * Refilled by findChordBrackets with two entries per accepted chord, so index k here pairs
     * with index k of that call's bracket list.
     */
    public static ArrayList<Character> accidentals = new ArrayList<>();
    private static boolean keyboardVisible;

    /**
     * chordBounds must hold (open, close) index pairs as findChordBrackets returns them; an odd
     * count makes get(i + 1) throw. All existing spans are cleared first, so highlighting from an
     * earlier pass does not stay behind when chords move.
     */
    public static SpannableStringBuilder applyChordStyles(SpannableStringBuilder text, int font_chord_color,
                                                          ArrayList<Integer> chordBounds)
    {
        text.clearSpans();
        for (int i = 0; i < chordBounds.size(); i++)
        {
            ForegroundColorSpan chordColor =
                    new ForegroundColorSpan(font_chord_color);
            // The span runs from one past '[' to ']' exclusive, covering only the chord name. For
            // example, bounds 0 and 3 in [Am] style indices 1 and 2.
            text.setSpan(chordColor, chordBounds.get(i) + 1,
                    chordBounds.get(i + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            text.setSpan(boldSpan, chordBounds.get(i) + 1, chordBounds.get(i + 1),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Together with the loop's own i++, this advances two entries per pass, one pair per
            // chord.
            i++;
        }
        return text;
    }

    /**
     * Clears and fills the given list with bracket indices in ascending order, rebuilds
     * accidentals, and returns that same list. Trace for [C][Db]: the first ']' is at 2 and its
     * '[' at 0, with the default '#'. The next ']' is at 6 and its '[' at 3, with 'b'. The result
     * is [0, 2, 3, 6], and accidentals holds [#, #, b, b].
     */
    public static ArrayList<Integer> findChordBrackets(String lyrics, ArrayList<Integer> bracketIndices)
    {
        bracketIndices.clear();
        accidentals.clear();
        int searchIndex = 0;
        int len = lyrics.length();
        int closeBracketIndex;
        int openBracketIndex;

        // the next ']' is searched from startIndex, its '[' back to the end of the previous ']'
        for (int startIndex = 2; ((startIndex < len) &&
                ((closeBracketIndex = lyrics.indexOf(']', startIndex)) > 1));
             startIndex = searchIndex)
        {
            // The scan stops at the character after the previous ']', so no pair reaches back past
            // an earlier closing bracket.
            for (openBracketIndex = closeBracketIndex - 1; openBracketIndex >= searchIndex; openBracketIndex--)
            {
                if (lyrics.charAt(openBracketIndex) == '[')
                {
                    if (isValidChord(lyrics, openBracketIndex, closeBracketIndex))
                    {
                        bracketIndices.add(openBracketIndex);
                        bracketIndices.add(closeBracketIndex);
                        // For a chord of two or more characters, this is the character after the
                        // root. For a one-letter chord such as [C], it is the ']' itself, which
                        // falls through to the default '#'.
                        char possibleAccidental = lyrics.charAt(openBracketIndex + 2);

                        if (possibleAccidental == 'b'
                                || possibleAccidental == '#' || possibleAccidental == '\u266D' || possibleAccidental == '\u266F')
                        {
                            accidentals.add(possibleAccidental);
                            accidentals.add(possibleAccidental);
                        }
                        else
                        {
                            accidentals.add('#');
                            accidentals.add('#');
                        }
                    }
                    // Only the nearest '[' is tried; if it fails validation, this ']' is skipped
                    // without looking further left.
                    break;
                }
            }
            // The next search begins after this ']' whether or not a chord was accepted, so each
            // ']' is examined once.
            searchIndex = closeBracketIndex + 1;
        }

        // If any chord uses a Unicode sign, every ASCII # and b in the list, the '#' defaults
        // included, is converted to its Unicode form.
        if (accidentals.contains('\u266D') || accidentals.contains('\u266F'))
        {
            Collections.replaceAll(accidentals, '#', '\u266F');
            Collections.replaceAll(accidentals, 'b', '\u266D');
        }
        return bracketIndices;
    }

    /**
     * The cast truncates toward zero, so 10.5 dp at density 1.5, which is 15.75 px, gives 15.
     */
    public static int dpToPx(Context context, float dp)
    {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return (int) px;
    }

    /**
     * When the tens digit is 1, the ending is th, as in 11th, 12th and 112th. Otherwise the last
     * digit picks st, nd or rd, as in 21st, 22nd and 103rd.
     */
    public static String ordinalSuffix(int amount)
    {
        String amountString = Integer.toString(amount);
        String amountStringEnding = amountString.substring(amountString.length() - 1);
        String amountOrdinal;
        int stringLen = amountString.length();
        if (stringLen >= 2 && amountString.substring(stringLen - 2, stringLen - 1).equals("1"))
        {
            amountOrdinal = amountString + "th";
        }
        else
        {
            switch (amountStringEnding)
            {
                case "1":
                    amountOrdinal = amountString + "st";
                    break;
                case "2":
                    amountOrdinal = amountString + "nd";
                    break;
                case "3":
                    amountOrdinal = amountString + "rd";
                    break;
                default:
                    amountOrdinal = amountString + "th";
                    break;
            }
        }
        return amountOrdinal;
    }

    /**
     * Formats a part of the current local date. An unrecognised field name returns an empty
     * string. Calendar.MONTH is zero-based (January is 0), which is why months[month] indexes the
     * names directly, while the numeric stamps shift it to 1-based.
     */
    public static String getDateField(String field)
    {
        String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December"};
        StringBuilder s = new StringBuilder();

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        switch (field)
        {
            case "created_month":
            case "modified_month":
                // Gives the year followed by a two-digit month, so month index 2 adds 03.
                String monthString = "" + (month + 1);
                if (monthString.length() == 1)
                    monthString = "0" + monthString;
                s.append("");
                s.append(year);
                s.append(monthString);
                break;
            case "created_year":
            case "modified_year":
                s.append(year);
                break;
            case "created_month_name":
            case "modified_month_name":
                s.append(months[month]);
                s.append(" ");
                s.append(year);
                break;
            case "created_date":
            case "modified_date":
                // Not zero-padded: day 5 of month index 0 prints as 5-1- followed by the year.
                s.append(day + "-" + (month + 1) + "-" + year);
                break;
            case "created_day":
            case "modified_day":
                String dayString = day + "";
                String monthString2 = (month + 1) + "";
                if (dayString.length() == 1)
                    dayString = "0" + dayString;
                if (monthString2.length() == 1)
                    monthString2 = "0" + monthString2;
                // year + monthString2 is String concatenation, so this gives the year followed by
                // a two-digit month and a two-digit day.
                s.append(year + monthString2 + dayString);
                break;
            case "created_day_name":
            case "modified_day_name":
                s.append(ordinalSuffix(day) + " " + months[month] + ", " + year);
                break;
        }
        return s.toString();
    }

    /**
     * The Context must be an Activity for the cast. With returnSmallest, returnWidth picks the
     * shorter side when true and the longer side when false. Without it, the raw width or height
     * is returned. On a 1080 by 2340 pixel display, (true, true) gives 1080 and (false, true)
     * gives 2340.
     */
    public static int getScreenDimension(Context context, boolean returnWidth, boolean returnSmallest)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        if (returnWidth)
            if (returnSmallest)
                return Math.min(width, height);
            else
                return width;
        else if (returnSmallest)
            return Math.max(width, height);
        else
            return height;
    }

    /**
     * The shorter side in pixels converted to dp; for example, 1080 px at 480 dpi gives 360.
     */
    public static int getSmallestScreenWidthDp(Context context)
    {
        return pxToDp(context, getScreenDimension(context, true, true));
    }

    public static String currentTime()
    {
        // hh is the 12-hour clock and a adds the AM/PM marker, in the default locale and time
        // zone.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss a");
        return df.format(new Date());
    }

    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isContentUri(@Nullable Uri uri)
    {
        // A null uri gives false; otherwise only the content scheme matches, compared ignoring
        // case.
        if (uri != null)
            return ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme());
        return false;
    }

    public static boolean isLandscape(Context context)
    {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Registers a layout listener and returns the flag as set by an earlier layout pass, not by
     * this call. Before any layout pass has run, it returns false. Each listener removes itself
     * after its one pass, so repeated calls do not pile them up.
     */
    public static boolean isKeyboardVisible(final View view)
    {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();

                // r.bottom is the position above soft keypadHeight or device button.
                // if keypadHeight is visible, the r.bottom is smaller than total screen height.
                int keypadHeight = screenHeight - r.bottom;

                Log.d("ContentValues", "keypadHeight = " + keypadHeight);

                // Integer division puts the threshold at a fifth of the root height. With a 2000
                // px root, the gap must exceed 400 px, so a 120 px bar counts as closed and an 800
                // px keyboard as open.
                if (keypadHeight > screenHeight / 5)
                {
                    // keyboard is opened
                    keyboardVisible = true;
                }
                else
                {
                    // keyboard is closed
                    keyboardVisible = false;
                }
            }
        });
        return keyboardVisible;
    }

    /**
     * Accepts a note letter, then an optional #, b or Unicode sign, then a suffix that exactly
     * matches the list for its length; a bare root is also valid. For [F#m7] at indices 0 to 5,
     * the root is F, # is skipped, and the two-character suffix m7 is found.
     */
    public static boolean isValidChord(String lyrics, int openBracketIndex, int closeBracketIndex)
    {
        int chordPlainLen = closeBracketIndex - openBracketIndex - 1;
        int rootNoteIndex = openBracketIndex + 1;
        // Empty brackets give length 0, and the short-circuit rejects them before charAt reads the
        // root.
        if (chordPlainLen < 1 || !noteLetters.contains(lyrics.charAt(rootNoteIndex)))
            return false;
        else if (chordPlainLen == 1)
            return true;
        else
        {
            rootNoteIndex++;
            char upcomingChar = lyrics.charAt(rootNoteIndex);
            // Only one accidental is skipped, so C## leaves # as a suffix, and no list holds that.
            if (upcomingChar == '#' || upcomingChar == 'b' || upcomingChar == '\u266D' || upcomingChar == '\u266F')
                rootNoteIndex++;
            int chordSuffixLen = closeBracketIndex - rootNoteIndex;
            String chordSuffix = lyrics.substring(rootNoteIndex, closeBracketIndex);

            switch (chordSuffixLen)
            {
                case 0:
                    return true;
                case 1:
                    return chordSuffixesOfLength1.contains(chordSuffix);
                case 2:
                    return chordSuffixesOfLength2.contains(chordSuffix);
                case 3:
                    return chordSuffixesOfLength3.contains(chordSuffix);
                case 4:
                    return chordSuffixesOfLength4.contains(chordSuffix);
                case 5:
                    return chordSuffixesOfLength5.contains(chordSuffix);
                case 6:
                    return chordSuffixesOfLength6.contains(chordSuffix);
                case 7:
                    return chordSuffixesOfLength7.contains(chordSuffix);
                case 8:
                    return chordSuffixesOfLength8.contains(chordSuffix);
                case 9:
                    return chordSuffixesOfLength9.contains(chordSuffix);
                default:
                    return false;
            }
        }
    }

    public static int pxToDp(Context context, float px)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by the 160 dpi baseline gives the scale factor, and rounding picks
        // the nearest dp: 1000 px at 480 dpi, 333.3 dp, returns 333.
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(dp);
    }

    public static SpannableStringBuilder highlightChords(SpannableStringBuilder styledChords, int font_chord_color,
                                                         ArrayList<Integer> chordBounds)
    {
        // findChordBrackets refills the caller's list and returns the same object. The builder is
        // styled in place and returned.
        chordBounds = findChordBrackets(styledChords.toString(), chordBounds);
        return applyChordStyles(styledChords, font_chord_color, chordBounds);
    }

    /**
     * Works on a copy, so the styled input keeps its brackets. The positions come from the static
     * bracketIndices, not from this text.
     */
    public static SpannableStringBuilder stripChordMarkers(SpannableStringBuilder styledChords)
    {
        SpannableStringBuilder chordsLess = new SpannableStringBuilder(styledChords);
        return removeAtIndices(chordsLess, bracketIndices);
    }

    public static SpannableStringBuilder removeAtIndices(SpannableStringBuilder chordSheet, ArrayList<Integer> removableLocations)
    {
        int length = removableLocations.size();
        for (int i = 0; i < length; i++)
        {
            // Each deletion shifts later characters one place left, so position i is reduced by i;
            // the indices must therefore ascend. For [C][Db] with [0, 2, 3, 6], deletions fall at
            // 0, 1, 1 and 3, leaving CDb.
            chordSheet.replace(removableLocations.get(i) - i, removableLocations.get(i) - i + 1, "");
        }
        return chordSheet;
    }
}
