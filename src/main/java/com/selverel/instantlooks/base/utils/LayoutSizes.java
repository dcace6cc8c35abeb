/*
 * Sets static pixel sizes for the menus and the looks buttons; they stay zero until
 * calculateSizes() has run with a known screen size.
 */
package com.selverel.instantlooks.base.utils;

import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;

/**
 * Sizes of the main screen's parts in pixels, worked out once by calculateSizes() from the screen
 * size and density: a share of the shorter screen side, kept between limits in centimetres.
 */
public class LayoutSizes {
	/** Zoom range of the photo views, relative to fitting the photo. */
	public static float minZoom = 1f, maxZoom = 10f;
	public static int topMenuHeight, topMenuPadding;
	public static int mainMenuHeight, mainMenuPadding;
	public static int looksButtonHeight, looksButtonPadding, looksDragHeight;

	public static void calculateSizes() {
		// The shorter side is the same in portrait and landscape, so the sizes do not change with
		// orientation.
		double side = Math.min(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());
		double ppc = DeviceInfo.ppc();

		// Example: side 1080 and ppc 160 give 129.6, inside [128, 240], so 129 with a padding of
		// 16. Each height is set before its padding because the padding is derived from it.
		topMenuHeight = (int)NumberUtils.clamp(side * 0.12, 0.8 * ppc, 1.5 * ppc);
		topMenuPadding = topMenuHeight / 8;
		mainMenuHeight = (int)NumberUtils.clamp(side * 0.16, 1.0 * ppc, 2.0 * ppc);
		mainMenuPadding = mainMenuHeight / 10;
		looksButtonHeight = (int)NumberUtils.clamp(side * 0.22, 1.2 * ppc, 2.5 * ppc);
		looksButtonPadding = Math.max(1, looksButtonHeight / 20);
		looksDragHeight = looksButtonHeight / 2;
	}
}
