/*
 * Draws a cube in three-quarter view into a square bitmap: a front square, then a top and a right
 * parallelogram painted over it, each filled with a gradient from white to the given color. All
 * three faces share the vertex at (hs + side/3, hs - side/3), and each gradient starts at that
 * vertex, so the white parts meet at that corner.
 */
package com.lanrilix.bubble.creator;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Shader.TileMode;

public class CubeBubbleCreator implements BubbleCreator {

	/**
	 * Shared by every call; each call sets the color and replaces the shader before drawing.
	 */
	Paint paint;

	public CubeBubbleCreator() {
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

		// The face edge is two thirds of the bitmap. For size 90: hs 45, side 60, so the offsets
		// are 20 and 40, which keeps every vertex between 5 and 85.
		float side = size * 1.0f * 2.0f / 3.0f;

		// front face
		LinearGradient frontGradient = new LinearGradient(hs + 1 / 3f * side,
				hs - 1 / 3f * side, hs - 2 / 3f * side, hs + 2 / 3f * side, new int[] {
						Color.WHITE, paint.getColor()  }, null, TileMode.REPEAT);
		paint.setShader(frontGradient);
		paint.setStyle(Style.FILL_AND_STROKE);
		Path frontFace = new Path();
		// With size 90 the front face is the square (65,25), (5,25), (5,85), (65,85).
		frontFace.moveTo(hs + 1 / 3f * side, hs - 1 / 3f * side);
		frontFace.lineTo(hs - 2 / 3f * side, hs - 1 / 3f * side);
		frontFace.lineTo(hs - 2 / 3f * side, hs + 2 / 3f * side);
		frontFace.lineTo(hs + 1 / 3f * side, hs + 2 / 3f * side);
		frontFace.close();
		canvas.drawPath(frontFace, paint);

		// top face
		paint.setStyle(Style.FILL_AND_STROKE);
		Path topFace = new Path();
		// Same example: the top face is (65,25), (5,25), (25,5), (85,5).
		topFace.moveTo(hs + 1 / 3f * side, hs - 1 / 3f * side);
		topFace.lineTo(hs - 2 / 3f * side, hs - 1 / 3f * side);
		topFace.lineTo(hs - 1 / 3f * side, hs - 2 / 3f * side);
		topFace.lineTo(hs + 2 / 3f * side, hs - 2 / 3f * side);
		topFace.close();
		LinearGradient topGradient = new LinearGradient(hs + 1 / 3f * side,
				hs - 1 / 3f * side, hs - 1 / 3f * side, hs - 2 / 3f * side,
				new int[] { Color.WHITE, paint.getColor() }, null,
				TileMode.MIRROR);
		paint.setShader(topGradient);
		canvas.drawPath(topFace, paint);

		// right face
		paint.setStyle(Style.FILL_AND_STROKE);
		Path rightFace = new Path();
		// Same example: the right face is (65,25), (65,85), (85,65), (85,5).
		rightFace.moveTo(hs + 1 / 3f * side, hs - 1 / 3f * side);
		rightFace.lineTo(hs + 1 / 3f * side, hs + 2 / 3f * side);
		rightFace.lineTo(hs + 2 / 3f * side, hs + 1 / 3f * side);
		rightFace.lineTo(hs + 2 / 3f * side, hs - 2 / 3f * side);
		rightFace.close();
		LinearGradient rightGradient = new LinearGradient(hs + 1 / 3f * side,
				hs - 1 / 3f * side, hs + 2 / 3f * side, hs + 1 / 3f * side,
				new int[] { Color.WHITE, paint.getColor() }, null,
				TileMode.MIRROR);
		paint.setShader(rightGradient);
		canvas.drawPath(rightFace, paint);

		return bubble;
	}

	@Override
	public boolean acceptHueOrColor() {
		return false;
	}

}
