/*
 * Registers the bubble shape renderers by name and picks the one chosen in the GameOption
 * preferences under BubbleShape. A lookup falls back from the stored name to the default svg_2,
 * and finally to a fresh RoundBubbleCreator. That last fallback is also what is returned before
 * initialCreator has filled the map.
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilix.bubble.creator.BubbleCreator;
import com.lanrilix.bubble.creator.CubeBubbleCreator;
import com.lanrilix.bubble.creator.RoundBubbleCreator;
import com.lanrilix.bubble.creator.SVGBubbleCreator;
import com.lanrilix.bubble.creator.Star;

import java.util.Set;
import java.util.TreeMap;

public class BubbleCreatorManager
{
	/**
	 * A TreeMap, so getBubbleShapes lists the names in sorted order.
	 */
	final static TreeMap<String, BubbleCreator> creators = new TreeMap<>();

	public static void initialCreator(Activity activity)
	{
		// Cleared first so that a repeated call leaves only these six entries.
		creators.clear();

		creators.put("round", new RoundBubbleCreator());
		creators.put("cube", new CubeBubbleCreator());
		creators.put("pentacle", new Star(5));
		creators.put("svg_1", new SVGBubbleCreator(activity.getAssets(), "bubbles_svg"));
		creators.put("svg_2", new SVGBubbleCreator(activity.getAssets(), "bubbles2_svg"));
		creators.put("svg_3", new SVGBubbleCreator(activity.getAssets(), "bubbles3_svg"));
	}

	public static BubbleCreator getCurrentBubbleCreator(Context context)
	{
		BubbleCreator result = null;
		try {
			SharedPreferences share = context.getSharedPreferences("GameOption", Context.MODE_PRIVATE);
			String currentBubble = share.getString("BubbleShape", getDefaultBubbleShape());
			result = getBubbleCreator(currentBubble);

			if (result == null) {
				result = getBubbleCreator(getDefaultBubbleShape());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result == null) result = new RoundBubbleCreator();
		return result;
	}

	public static BubbleCreator getBubbleCreator(String shapeName)
	{
		return creators.get(shapeName);
	}

	public static Set<String> getBubbleShapes()
	{
		// This is the map's live key view, so it reflects later initialCreator calls.
		return creators.keySet();
	}

	public static String getDefaultBubbleShape()
	{
		return "svg_2";
	}
}
