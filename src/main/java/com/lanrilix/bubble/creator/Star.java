/*
 * Draws a star whose tips lie on the circle that bounds the bitmap, shaded by a sweep gradient of
 * color and white bands. An odd vertex count is joined in one path that skips every second vertex.
 * An even count is drawn as two polygons, one through the even-numbered vertices and one through
 * the odd ones.
 */
package com.lanrilix.bubble.creator;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.SweepGradient;

public class Star implements BubbleCreator {

	Paint paint;
	
	int edges;

	public Star(int edges) {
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
		Matrix matrix = new Matrix();
		// Rotating by -90 degrees about the center makes vertex 0, which is computed pointing
		// right, point straight up; the shader turns with the canvas.
		matrix.setRotate(-90, hs, hs);
		canvas.concat(matrix);

		
		
		float radius = size*1.0f/2.0f;
		Point[] points = new Point[edges];
		float rad = 0f;
		float radp =(float) (Math.PI * 2 / edges);
		for(int i=0;i<edges;i++) {
			points[i] = new Point();
			points[i].x = hs + radius*(float)Math.cos(rad+i*radp);
			points[i].y = hs - radius*(float)Math.sin(rad+i*radp);
		}
		
		// Gives four stops per tip, evenly spaced because the positions are null, so the
		// color-color-white-white pattern repeats once per tip; five edges give 20 stops.
		int[] gradientColor = new int[edges * 4];
		for (int i = 0; i < gradientColor.length; i+= 4) {
			gradientColor[i + 0] = paint.getColor();
			gradientColor[i + 1] = paint.getColor();
			gradientColor[i + 2] = Color.WHITE;
			gradientColor[i + 3] = Color.WHITE;
		}
		
		SweepGradient sweepGradient = new SweepGradient(hs, hs, gradientColor, null);
		paint.setShader(sweepGradient);
		paint.setStyle(Style.FILL_AND_STROKE);

		
		if(edges%2 == 0) {
			// even count: two overlapping polygons through every second vertex
			Path evenVertices = new Path();
			// Six edges give the triangles 0-2-4 and 1-3-5, which form a hexagram.
			evenVertices.moveTo(points[0].x, points[0].y);
			for(int i=1;i<edges/2;i++) {
				Point pt = points[(0+(i*2)%edges)];
				evenVertices.lineTo(pt.x, pt.y);
			}
			evenVertices.close();
			canvas.drawPath(evenVertices, paint);
			
			Path oddVertices = new Path();
			oddVertices.moveTo(points[1].x, points[1].y);
			for(int i=1;i<edges/2;i++) {
				Point pt = points[(1+(i*2)%edges)];
				oddVertices.lineTo(pt.x, pt.y);
			} 
			oddVertices.close();
			canvas.drawPath(oddVertices, paint);
		} else {
			// odd count: one path skipping every second vertex
			Path path = new Path();
			path.moveTo(points[0].x, points[0].y);
			// Five edges visit vertices 0, 2, 4, 1, 3, a pentagram. The default winding fill also
			// fills its inner pentagon.
			for(int i=1;i<edges;i++) {
				Point pt = points[(0+(i*2)%edges)];
				path.lineTo(pt.x, pt.y);
			} 
			path.close();
			canvas.drawPath(path, paint);
		}

		return bubble;
	}

	@Override
	public boolean acceptHueOrColor() {
		return false;
	}

}
