package com.lanrilix.bubble.creator;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;

import com.lanrilix.common.graphic.svg.SVGImageBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class SVGBubbleCreator implements BubbleCreator {

	Paint paint;
	private String svgPath;
	private AssetManager assetManager;

	public SVGBubbleCreator(AssetManager assetManager, String path) {
		paint = new Paint();
		paint.setAntiAlias(true);
		this.assetManager = assetManager;
		this.svgPath = path;
	}

	@Override
	public Bitmap createBubble(int size, int color, int bitmap) {
		Bitmap bubble = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(bubble);
		InputStream file = null;
		GZIPInputStream wbis = null;
		SVGImageBuilder instance = SVGImageBuilder.instance;
		try {
			// Asset numbers start at 1, so bitmap 0 opens bubble_1.svg under svgPath.
			file = assetManager.open(svgPath + "/bubble_" + (bitmap + 1) + ".svg");
			byte[] header = new byte[15]; // skip the 15-byte header before the gzip data
			file.read(header);
			wbis = new GZIPInputStream(file);
			// Rendered 2 pixels smaller and drawn at (1, 1), leaving a one-pixel border.
			Bitmap b = instance.generateFromFile(wbis, size - 2, size - 2);
			// Color 0 means no shift; any other value is read as hue degrees and clamped to ±180.
			if (color == 0) {
				paint.setColorFilter(null);
			} else {
				ColorFilter filter = HueColorFilterGenerator.adjustHue(color);
				paint.setColorFilter(filter);
			}
			canvas.drawBitmap(b, 1, 1, paint);
		} catch (IOException e) {
			e.printStackTrace();
			// Callers get null when the asset cannot be read or decoded.
			return null;
		} finally {
			try {
				if (wbis != null) wbis.close();
				else if (file != null) file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bubble;
	}

	@Override
	public boolean acceptHueOrColor() {
		return true;
	}

}
