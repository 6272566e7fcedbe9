/*
 * Holds the bubble colours and hues, cached in memory and stored as JSON arrays in the GameOption
 * preferences. A read loads and caches the stored array, writing the defaults first if none is
 * stored. An update replaces the cache and stores the new array. Until initial is called, reads
 * return the defaults and updates change only the cache.
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class BubbleColorManager
{
	private static final String SHARE_NAME_COLORS = "colors";
	private static final String SHARE_NAME_HUES = "hues";

	private static final Gson gson = new Gson();
	private static Activity activity;
	private static SharedPreferences sharedPreferences;
	private static int[] bubbleColors = null;
	private static int[] bubbleHues = null;

	public static void initial(Activity activity)
	{
		BubbleColorManager.activity = activity;
		sharedPreferences = activity.getSharedPreferences("GameOption", Context.MODE_PRIVATE);
	}

	public static int[] getDefaultBubbleColors()
	{
		int[] result = null;
		// Falls back to the built-in six colours if initial was never called or if the resource
		// lookup throws.
		if (activity != null) {
			try {
				result = activity.getResources().getIntArray(R.array.bubble_colors_1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (result == null) result = new int[]{0xff32cd32, 0xff220eff, 0xffff8c00, 0xffff0000, 0xff800080, 0xff04c4c4};
		return result;
	}

	public static int[] getBubbleColors()
	{
		if (bubbleColors == null) bubbleColors = getBubbleColors0();
		// A copy is returned, and updateBubbleColors stores a copy, so callers can edit their own
		// array without touching the cache.
		return bubbleColors.clone();
	}

	private static int[] getBubbleColors0()
	{
		if (sharedPreferences == null) return getDefaultBubbleColors();

		String bubbleColorsJson = sharedPreferences.getString(SHARE_NAME_COLORS, null);

		// On the first read the defaults are written out, so later reads find a stored array.
		if (bubbleColorsJson == null) {
			int[] defaults = getDefaultBubbleColors();
			bubbleColorsJson = gson.toJson(defaults);
			sharedPreferences.edit().putString(SHARE_NAME_COLORS, bubbleColorsJson).commit();
			return defaults;
		} else {
			return gson.fromJson(bubbleColorsJson, int[].class);
		}
	}

	public static void updateBubbleColors(int[] bubbleColors)
	{
		BubbleColorManager.bubbleColors = bubbleColors.clone();

		if (sharedPreferences == null) return;

		String bubbleColorsJson = gson.toJson(bubbleColors);
		sharedPreferences.edit().putString(SHARE_NAME_COLORS, bubbleColorsJson).commit();
	}

	public static int[] getDefaultBubbleHues()
	{
		return new int[]{0, 0, 0, 0, 0, 0};
	}

	public static int[] getBubbleHues()
	{
		if (bubbleHues == null) bubbleHues = getBubbleHues0();
		// Unlike the colours, the cached array itself is returned, and updateBubbleHues keeps the
		// caller's array. Edits to either array therefore show up in the cache.
		return bubbleHues;
	}

	private static int[] getBubbleHues0()
	{
		if (sharedPreferences == null) return getDefaultBubbleHues();

		String bubbleHuesJson = sharedPreferences.getString(SHARE_NAME_HUES, null);

		if (bubbleHuesJson == null) {
			int[] defaults = getDefaultBubbleHues();
			bubbleHuesJson = gson.toJson(defaults);
			sharedPreferences.edit().putString(SHARE_NAME_HUES, bubbleHuesJson).commit();
			return defaults;
		} else {
			return gson.fromJson(bubbleHuesJson, int[].class);
		}
	}

	public static void updateBubbleHues(int[] bubbleHues)
	{
		BubbleColorManager.bubbleHues = bubbleHues;

		if (sharedPreferences == null) return;

		String bubbleHuesJson = gson.toJson(bubbleHues);
		sharedPreferences.edit().putString(SHARE_NAME_HUES, bubbleHuesJson).commit();
	}

	public static void reset()
	{
		// Clearing the caches makes the next read load the defaults written below.
		bubbleColors = null;
		bubbleHues = null;
		if (sharedPreferences == null) return;

		String json = gson.toJson(BubbleColorManager.getDefaultBubbleColors());
		sharedPreferences.edit().putString(SHARE_NAME_COLORS, json).commit();

		json = gson.toJson(BubbleColorManager.getDefaultBubbleHues());
		sharedPreferences.edit().putString(SHARE_NAME_HUES, json).commit();
	}
}
