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
	public Bitmap createBubble(int size, int color, int bitmap) {
		paint.setColor(color);
		Bitmap gala = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(gala);
		// draw
		int hs = size / 2;
		Matrix matrix = new Matrix();
		// Vertex 0 is at angle 0, pointing right; this counterclockwise quarter turn makes it
		// point up.
		matrix.setRotate(-90, hs, hs);
		canvas.concat(matrix);

		
		
		// No inset, so the tips touch the bitmap edges.
		float radius = size*1.0f/2.0f;
		Point[] points = new Point[edges];
		float rad =(float) (0f);
		float radp =(float) (Math.PI * 2 / edges);
		for(int i=0;i<edges;i++) {
			points[i] = new Point();
			points[i].x = hs + radius*(float)Math.cos(rad+i*radp);
			points[i].y = hs - radius*(float)Math.sin(rad+i*radp);
		}
		
		// Four evenly spaced colors per point, two of color then two white, give edges bands of
		// each around the center.
		int[] gradientColor = new int[edges * 4];
		for (int i = 0; i < gradientColor.length; i+= 4) {
			gradientColor[i + 0] = paint.getColor();
			gradientColor[i + 1] = paint.getColor();
			gradientColor[i + 2] = Color.WHITE;
			gradientColor[i + 3] = Color.WHITE;
		}
		
		SweepGradient linearGradient = new SweepGradient(hs, hs, gradientColor, null);
		paint.setShader(linearGradient);
		paint.setStyle(Style.FILL_AND_STROKE);

		
		if(edges%2 == 0) {
			// even count: two overlapping polygons through every second vertex
			Path p3 = new Path();
			p3.moveTo(points[0].x, points[0].y);
			for(int i=1;i<edges/2;i++) {
				Point pt = points[(0+(i*2)%edges)];
				p3.lineTo(pt.x, pt.y);
			}
			p3.close();
			canvas.drawPath(p3, paint);
			
			Path p4 = new Path();
			p4.moveTo(points[1].x, points[1].y);
			for(int i=1;i<edges/2;i++) {
				Point pt = points[(1+(i*2)%edges)];
				p4.lineTo(pt.x, pt.y);
			} 
			p4.close();
			canvas.drawPath(p4, paint);
		} else {
			// odd count: one path skipping every second vertex
			Path p3 = new Path();
			p3.moveTo(points[0].x, points[0].y);
			for(int i=1;i<edges;i++) {
				Point pt = points[(0+(i*2)%edges)];
				p3.lineTo(pt.x, pt.y);
			} 
			p3.close();
			canvas.drawPath(p3, paint);
		}

		return gala;
	}

	@Override
	public boolean acceptHueOrColor() {
		return false;
	}

}
