/*
 * Draws the round bubble of its superclass, except that the disk paint has a zero-saturation
 * filter, so the disk comes out gray whatever the color is.
 */
package com.lanrilix.bubble.creator;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class GrayRoundBubbleCreator extends RoundBubbleCreator {

	public GrayRoundBubbleCreator() {
		// Replaces the Paint that the superclass constructor already created.
		paint = new Paint();
		paint.setAntiAlias(true);
		ColorMatrix cm = new ColorMatrix();        
	    cm.setSaturation(0.0f);      
	    ColorMatrixColorFilter grayFilter=new ColorMatrixColorFilter(cm);      
	    paint.setColorFilter(grayFilter);   
	}
}
