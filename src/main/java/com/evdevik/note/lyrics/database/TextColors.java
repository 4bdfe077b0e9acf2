package com.evdevik.note.lyrics.database;

import com.evdevik.note.lyrics.ColorPalette;

public final class TextColors {
	public static final int
		WHITE = ColorPalette.fontColors.get("White"),
		WHITE2 = ColorPalette.fontColors.get("White2"),
		WHITE3 = ColorPalette.fontColors.get("White3"),
		FONT_BLACK =  ColorPalette.paletteColors.get("FONT_BLACK"),
		FONT_RED = ColorPalette.paletteColors.get("FONT_RED");

}
