/*
 * Exposes colour ints looked up by name in ColorPalette's palette and font maps once, when the
 * class is first initialised.
 */
package com.evdevik.note.lyrics.database;

import com.evdevik.note.lyrics.ColorPalette;

public final class TextColors {
	public static final int
		WHITE = ColorPalette.paletteColors.get("White"),
		WHITE2 = ColorPalette.paletteColors.get("White2"),
		WHITE3 = ColorPalette.paletteColors.get("White3"),
		FONT_BLACK =  ColorPalette.fontColors.get("FONT_BLACK"),
		FONT_RED = ColorPalette.fontColors.get("FONT_RED");

}
