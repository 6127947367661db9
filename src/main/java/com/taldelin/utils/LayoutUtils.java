package com.taldelin.utils;

import com.taldelin.HBOApplication;
import com.taldelin.support.AppConfig;

/** Sizes of the poster grids: columns per row and the poster size in pixels. */
public class LayoutUtils
{
	public enum Dimension { WIDTH, HEIGHT }

	/** Height over width of the posters; the last poster shown sets it. */
	public static float aspectRatio = 9f / 16f;

	/** The visible cells of a detail row: 4 portrait / 5 landscape on a large layout, else 2 / 3. */
	public static int getColumnCount()
	{
		boolean portrait = AppConfig.getInstance().isPortrait();
		return AppSettings.isLargeLayout ? (portrait ? 4 : 5) : (portrait ? 2 : 3);
	}

	/** The poster's width or height in pixels: an equal share of the screen width less a margin (dp) on each side. */
	public static int getDimension(Dimension dimension, int margin)
	{
		int screenWidth = HBOApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
		// 1280 px wide, 5 columns and margin 8 at density 1 give 256 - 16 = 240 px wide, and at
		// 9/16 a height of 135.
		int width = screenWidth / getColumnCount() - 2 * AppSettings.scale(margin);
		return dimension == Dimension.WIDTH ? width : Math.round(width * aspectRatio);
	}
}
