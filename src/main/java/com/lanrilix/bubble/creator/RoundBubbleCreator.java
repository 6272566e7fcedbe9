/*
 * Draws a flat disk in the given color one pixel inside the bitmap. It then paints a glossy oval
 * highlight over the upper part, shaded from white at the top to that color.
 */
package com.lanrilix.bubble.creator;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class RoundBubbleCreator implements BubbleCreator {

	Paint paint;

	public RoundBubbleCreator() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	public Bitmap createBubble(int size, int color, int index) {
		paint.setColor(color);
		Bitmap bubble = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(bubble);
		// draw
		int hs = size / 2;
		
        paint.setStyle(Style.FILL_AND_STROKE);

        canvas.drawCircle(hs, hs, hs - 1, paint);

        // Integer division runs before the conversion to float. For size 100: width 80, bot 70, so
        // the oval bounds are (10, 2, 90, 72).
        float highlightWidth = size * 4 / 5;
        float bot = size * 7 / 10;
        // highlight ellipse at the top
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, bot, new int[] { Color.WHITE,
                color }, null, TileMode.REPEAT);
        // The highlight uses the ShapeDrawable's own paint, so a filter on this class's paint does
        // not reach it.
        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        shape.setBounds((int)(hs-(highlightWidth/2)), 2, (int)(hs+(highlightWidth/2)), (int)(bot)+2);
        shape.getPaint().setStyle(Style.FILL_AND_STROKE);
        shape.getPaint().setShader(linearGradient);
        shape.draw(canvas);

		return bubble;
	}

	@Override
	public boolean acceptHueOrColor() {
		return false;
	}

}
