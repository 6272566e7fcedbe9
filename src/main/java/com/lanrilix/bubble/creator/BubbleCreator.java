package com.lanrilix.bubble.creator;

import android.graphics.Bitmap;

/**
 * Draws one square bubble bitmap, size pixels per side.
 */
public interface BubbleCreator {
	// size: 图片大小    color: 颜色或色相(由具体实现决定)    index: 图片序号
	Bitmap createBubble(int size, int color, int index);

	/**
	 * True only when createBubble reads color as a hue.
	 */
	boolean acceptHueOrColor();
}
