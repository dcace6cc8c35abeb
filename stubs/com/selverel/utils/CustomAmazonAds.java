/*
 * Stand-in for the Amazon mobile ads service: not the real service; nothing is requested or shown.
 * It only holds the two settings the app makes.
 */
package com.selverel.utils;

public class CustomAmazonAds {
	public static boolean enableLog;
	public static boolean enableTest;
}
