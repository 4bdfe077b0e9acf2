/*
 * Checks LyricsUtils' date helpers under Robolectric: the ordinal suffix for a spread of numbers,
 * and the string each named date field gives for the current day. Expected values are rebuilt from
 * Calendar, so the test holds on any day it runs.
 */
package com.evdevik.note.lyrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateFieldsTest {

    @Test
    public void ordinalsEndInStNdRdExceptInTheTeens() {
        AppHost.startProcess();
        // The two arrays are paired by index; 11, 12, 13, 111 and 112 take "th" although they end
        // in 1, 2 or 3, while 21, 22, 23 and 101 take the usual suffix.
        int[] numbers = {0, 1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 101, 111, 112, 1013};
        String[] ordinals = {"0th", "1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "101st", "111th", "112th", "1013th"};
        for (int i = 0; i < numbers.length; i++) assertEquals(ordinals[i], LyricsUtils.ordinalSuffix(numbers[i]));
    }

    @Test
    public void dateFieldsFormatTodayForGroupingAndDisplay() {
        AppHost.startProcess();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence month + 1 in the numeric forms and the plain index
        // into the month-name array.
        int day = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH), year = now.get(Calendar.YEAR);
        String monthName = new String[] {"January", "February", "March", "April", "May", "June", "July", "August",
                "September", "October", "November", "December"}[month];
        // Month and day are zero-padded, so month index 2 becomes "03" and the month and day
        // fields sort correctly as text.
        assertEquals(String.format("%d%02d", year, month + 1), LyricsUtils.getDateField("created_month"));
        assertEquals(String.format("%d%02d%02d", year, month + 1, day), LyricsUtils.getDateField("modified_day"));
        assertEquals("" + year, LyricsUtils.getDateField("created_year"));
        assertEquals(monthName + " " + year, LyricsUtils.getDateField("modified_month_name"));
        assertEquals(day + "-" + (month + 1) + "-" + year, LyricsUtils.getDateField("created_date"));
        // ordinalSuffix returns the number with its suffix, so day 5 makes the long form read "5th
        // <month>, <year>".
        assertEquals(LyricsUtils.ordinalSuffix(day) + " " + monthName + ", " + year, LyricsUtils.getDateField("created_day_name"));
        // An unsupported field such as a week yields the empty string rather than an exception.
        assertEquals("", LyricsUtils.getDateField("created_week"));
    }
}
