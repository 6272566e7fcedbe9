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

	Paint paint;

	public CubeBubbleCreator() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	public Bitmap createBubble(int size, int color, int bitmap) {
		// The paint is reused by every call, so one instance must not draw on several threads at
		// once.
		paint.setColor(color);
		Bitmap gala = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(gala);
		// draw
		int hs = size / 2;

		// The cube's corners sit at hs plus or minus side/3 or 2side/3; size 90 gives side 60 and
		// corners from 5 to 85.
		float side = size * 1.0f * 2.0f / 3.0f;

		// front face
		LinearGradient linearGradient = new LinearGradient(hs + 1 / 3f * side,
				hs - 1 / 3f * side, hs - 2 / 3f * side, hs + 2 / 3f * side, new int[] {
						Color.WHITE, paint.getColor()  }, null, TileMode.REPEAT);
		// The shader replaces the plain paint color for the fill, but getColor() still returns
		// color for the later gradients.
		paint.setShader(linearGradient);
		paint.setStyle(Style.FILL_AND_STROKE);
		Path p3 = new Path();
		p3.moveTo(hs + 1 / 3f * side, hs - 1 / 3f * side);
		p3.lineTo(hs - 2 / 3f * side, hs - 1 / 3f * side);
		p3.lineTo(hs - 2 / 3f * side, hs + 2 / 3f * side);
		p3.lineTo(hs + 1 / 3f * side, hs + 2 / 3f * side);
		p3.close();
		canvas.drawPath(p3, paint);

		// top face
		paint.setStyle(Style.FILL_AND_STROKE);
		Path p = new Path();
		p.moveTo(hs + 1 / 3f * side, hs - 1 / 3f * side);
		p.lineTo(hs - 2 / 3f * side, hs - 1 / 3f * side);
		p.lineTo(hs - 1 / 3f * side, hs - 2 / 3f * side);
		p.lineTo(hs + 2 / 3f * side, hs - 2 / 3f * side);
		p.close();
		// Shades from the shared front-top-right corner toward the back edge.
		LinearGradient linearGradient1 = new LinearGradient(hs + 1 / 3f * side,
				hs - 1 / 3f * side, hs - 1 / 3f * side, hs - 2 / 3f * side,
				new int[] { Color.WHITE, paint.getColor() }, null,
				TileMode.MIRROR);
		paint.setShader(linearGradient1);
		canvas.drawPath(p, paint);

		// right face
		paint.setStyle(Style.FILL_AND_STROKE);
		Path p1 = new Path();
		p1.moveTo(hs + 1 / 3f * side, hs - 1 / 3f * side);
		p1.lineTo(hs + 1 / 3f * side, hs + 2 / 3f * side);
		p1.lineTo(hs + 2 / 3f * side, hs + 1 / 3f * side);
		p1.lineTo(hs + 2 / 3f * side, hs - 2 / 3f * side);
		p1.close();
		// Shades from the shared front-top-right corner toward the right side's far edge.
		LinearGradient linearGradient2 = new LinearGradient(hs + 1 / 3f * side,
				hs - 1 / 3f * side, hs + 2 / 3f * side, hs + 1 / 3f * side,
				new int[] { Color.WHITE, paint.getColor() }, null,
				TileMode.MIRROR);
		paint.setShader(linearGradient2);
		canvas.drawPath(p1, paint);

		return gala;
	}

	@Override
	public boolean acceptHueOrColor() {
		return false;
	}

}
