/*
 * Resolves color resources into two static lookup tables, one of font colors and one of palette
 * swatches, each mapping a display key to an int color. A loader must run with a Context before
 * its table is read, because both fields stay null until then. Calling a loader again swaps in a
 * fresh table rather than adding to the old one. Both tables are TreeMaps, so iteration follows
 * the alphabetical order of the keys, not the order of the put calls.
 */
package com.evdevik.note.lyrics;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.TreeMap;

/**
 * Holds only static fields and static loaders, reached through the class name.
 */
public final class ColorPalette
{
  /**
   * Builds the font table with ContextCompat.getColor, which turns each resource id into an int
   * color for the given Context. The table has 19 keys, and iteration runs from FONT_AMBER to
   * FONT_YELLOW because String keys sort by character code.
   */
  public static void loadFontColors(Context context)
  {
    // A new map is assigned before it is filled, so a repeated call drops any key the old table
    // had, and a reader still holding the old reference keeps the old table.
    fontColors = new TreeMap<>();
    fontColors.put("FONT_RED",ContextCompat.getColor(context, R.color.font_red));
    fontColors.put("FONT_PINK", ContextCompat.getColor(context, R.color.font_pink));
    fontColors.put("FONT_PURPLE", ContextCompat.getColor(context, R.color.font_purple));
    fontColors.put("FONT_DEEP_PURPLE", ContextCompat.getColor(context, R.color.font_deep_purple));
    fontColors.put("FONT_INDIGO", ContextCompat.getColor(context, R.color.font_indigo));
    fontColors.put("FONT_LIGHT_BLUE", ContextCompat.getColor(context, R.color.font_light_blue));
    fontColors.put("FONT_CYAN", ContextCompat.getColor(context, R.color.font_cyan));
    fontColors.put("FONT_TEAL", ContextCompat.getColor(context, R.color.font_teal));
    fontColors.put("FONT_GREEN", ContextCompat.getColor(context, R.color.font_green));
    fontColors.put("FONT_LIGHT_GREEN", ContextCompat.getColor(context, R.color.font_light_green));
    fontColors.put("FONT_LIME", ContextCompat.getColor(context, R.color.font_lime));
    fontColors.put("FONT_YELLOW", ContextCompat.getColor(context, R.color.font_yellow));
    fontColors.put("FONT_AMBER", ContextCompat.getColor(context, R.color.font_amber));
    fontColors.put("FONT_ORANGE", ContextCompat.getColor(context, R.color.font_orange));
    fontColors.put("FONT_BROWN", ContextCompat.getColor(context, R.color.font_brown));
    fontColors.put("FONT_WHITE", ContextCompat.getColor(context, R.color.font_white));
    fontColors.put("FONT_LIGHT_GREY", ContextCompat.getColor(context, R.color.font_light_grey));
    fontColors.put("FONT_GREY", ContextCompat.getColor(context, R.color.font_grey));
    fontColors.put("FONT_BLACK", ContextCompat.getColor(context, R.color.font_black));
  }

  /**
   * Builds the palette table the same way, with three shades for each of 17 hues, 51 entries in
   * all: the bare name maps to the shade-1 resource, and the suffixes 2 and 3 map to the next two
   * shades.
   */
  public static void loadPaletteColors(Context context)
  {
    paletteColors = new TreeMap<>();
    // Sorting places each suffixed shade right after its base name. For example, Green, Green2 and
    // Green3 come before Grey because 'e' sorts before 'y' at the fourth character, and Deep
    // Purple falls between Cyan and Green.
    paletteColors.put("Red", ContextCompat.getColor(context, R.color.red1));
    paletteColors.put("Red2", ContextCompat.getColor(context, R.color.red2));
    paletteColors.put("Red3", ContextCompat.getColor(context, R.color.red3));
    paletteColors.put("Pink", ContextCompat.getColor(context, R.color.pink1));
    paletteColors.put("Pink2", ContextCompat.getColor(context, R.color.pink2));
    paletteColors.put("Pink3", ContextCompat.getColor(context, R.color.pink3));
    paletteColors.put("Purple", ContextCompat.getColor(context, R.color.purple1));
    paletteColors.put("Purple2", ContextCompat.getColor(context, R.color.purple2));
    paletteColors.put("Purple3", ContextCompat.getColor(context, R.color.purple3));
    paletteColors.put("Deep Purple", ContextCompat.getColor(context, R.color.deep_purple1));
    paletteColors.put("Deep Purple2", ContextCompat.getColor(context, R.color.deep_purple2));
    paletteColors.put("Deep Purple3", ContextCompat.getColor(context, R.color.deep_purple3));
    paletteColors.put("Indigo", ContextCompat.getColor(context, R.color.indigo1));
    paletteColors.put("Indigo2", ContextCompat.getColor(context, R.color.indigo2));
    paletteColors.put("Indigo3", ContextCompat.getColor(context, R.color.indigo3));
    paletteColors.put("Light Blue", ContextCompat.getColor(context, R.color.light_blue1));
    paletteColors.put("Light Blue2", ContextCompat.getColor(context, R.color.light_blue2));
    paletteColors.put("Light Blue3", ContextCompat.getColor(context, R.color.light_blue3));
    paletteColors.put("Cyan", ContextCompat.getColor(context, R.color.cyan1));
    paletteColors.put("Cyan2", ContextCompat.getColor(context, R.color.cyan2));
    paletteColors.put("Cyan3", ContextCompat.getColor(context, R.color.cyan3));
    paletteColors.put("Teal", ContextCompat.getColor(context, R.color.teal1));
    paletteColors.put("Teal2", ContextCompat.getColor(context, R.color.teal2));
    paletteColors.put("Teal3", ContextCompat.getColor(context, R.color.teal3));
    paletteColors.put("Green", ContextCompat.getColor(context, R.color.green1));
    paletteColors.put("Green2", ContextCompat.getColor(context, R.color.green2));
    paletteColors.put("Green3", ContextCompat.getColor(context, R.color.green3));
    paletteColors.put("Light Green", ContextCompat.getColor(context, R.color.light_green1));
    paletteColors.put("Light Green2", ContextCompat.getColor(context, R.color.light_green2));
    paletteColors.put("Light Green3", ContextCompat.getColor(context, R.color.light_green3));
    paletteColors.put("Lime", ContextCompat.getColor(context, R.color.lime1));
    paletteColors.put("Lime2", ContextCompat.getColor(context, R.color.lime2));
    paletteColors.put("Lime3", ContextCompat.getColor(context, R.color.lime3));
    paletteColors.put("Yellow", ContextCompat.getColor(context, R.color.yellow1));
    paletteColors.put("Yellow2", ContextCompat.getColor(context, R.color.yellow2));
    paletteColors.put("Yellow3", ContextCompat.getColor(context, R.color.yellow3));
    paletteColors.put("Amber", ContextCompat.getColor(context, R.color.amber1));
    paletteColors.put("Amber2", ContextCompat.getColor(context, R.color.amber2));
    paletteColors.put("Amber3", ContextCompat.getColor(context, R.color.amber3));
    paletteColors.put("Orange", ContextCompat.getColor(context, R.color.orange1));
    paletteColors.put("Orange2", ContextCompat.getColor(context, R.color.orange2));
    paletteColors.put("Orange3", ContextCompat.getColor(context, R.color.orange3));
    paletteColors.put("Brown", ContextCompat.getColor(context, R.color.brown1));
    paletteColors.put("Brown2", ContextCompat.getColor(context, R.color.brown2));
    paletteColors.put("Brown3", ContextCompat.getColor(context, R.color.brown3));
    paletteColors.put("White", ContextCompat.getColor(context, R.color.white1));
    paletteColors.put("White2", ContextCompat.getColor(context, R.color.white2));
    paletteColors.put("White3", ContextCompat.getColor(context, R.color.white3));
    paletteColors.put("Grey", ContextCompat.getColor(context, R.color.grey1));
    paletteColors.put("Grey2", ContextCompat.getColor(context, R.color.grey2));
    paletteColors.put("Grey3", ContextCompat.getColor(context, R.color.grey3));
  }

  /**
   * Palette name to int color in key order; null until loadPaletteColors has run.
   */
  public static TreeMap<String, Integer> paletteColors;
  /**
   * Font color key to int color in key order; null until loadFontColors has run.
   */
  public static TreeMap<String, Integer> fontColors;
}
