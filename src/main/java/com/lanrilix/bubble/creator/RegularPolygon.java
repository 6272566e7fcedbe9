/*
 * Draws a filled regular polygon with the given number of edges, inscribed in a circle one pixel
 * inside the bitmap. A radial gradient shades it from gray at the center to the given color at the
 * rim. The vertices are computed first, then joined into one closed path.
 */
package com.lanrilix.bubble.creator;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader.TileMode;

public class RegularPolygon implements BubbleCreator {

	Paint paint;
	
	int edges;

	public RegularPolygon(int edges) {
		paint = new Paint();
		paint.setAntiAlias(true);
		this.edges = edges;
	}

	@Override
	public Bitmap createBubble(int size, int color, int index) {
		paint.setColor(color);
		Bitmap bubble = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(bubble);
		// draw
		int hs = size / 2;

		float radius = size*1.0f/2.0f-1;
		Point[] points = new Point[edges];
		// first vertex points straight up
		float rad =(float) (0.5f*Math.PI);
		float radp =(float) (Math.PI * 2 / edges);
		for(int i=0;i<edges;i++) {
			points[i] = new Point();
			// For 4 edges and size 100: hs 50 and radius 49 give the vertices (50,1), (1,50),
			// (50,99), (99,50). The sine is subtracted because canvas y grows downward, so the
			// angle turns counterclockwise on screen.
			points[i].x = hs + radius*(float)Math.cos(rad+i*radp);
			points[i].y = hs - radius*(float)Math.sin(rad+i*radp);
		}
		
		
		RadialGradient radialGradient = new RadialGradient(hs , hs , radius, Color.GRAY, paint.getColor(), TileMode.MIRROR); 
		paint.setShader(radialGradient);
		paint.setStyle(Style.FILL_AND_STROKE);
		
		Path path = new Path();
		for(int i=0;i<edges;i++) {
			Point pt = points[i];
			if(i == 0) {
				path.moveTo(pt.x, pt.y);
			} else {
				path.lineTo(pt.x, pt.y);
			}
		} 
		
		path.close();
		canvas.drawPath(path, paint);

		return bubble;
	}

	@Override
	public boolean acceptHueOrColor() {
		return false;
	}

}
