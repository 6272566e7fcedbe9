/*
 * Loads the SVG asset chosen by index, skips its header, then decompresses and rasterizes it with
 * SVGImageBuilder. The result is drawn into a square bitmap, with the color argument applied as a
 * hue rotation.
 */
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
	public Bitmap createBubble(int size, int color, int index) {
		Bitmap bubble = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(bubble);
		InputStream assetStream = null;
		GZIPInputStream gzipStream = null;
		SVGImageBuilder instance = SVGImageBuilder.instance;
		try {
			// Asset numbers start at 1, so index 0 opens bubble_1.svg under svgPath.
			assetStream = assetManager.open(svgPath + "/bubble_" + (index + 1) + ".svg");
			byte[] header = new byte[15]; // skip the 15-byte header before the gzip data
			assetStream.read(header);
			gzipStream = new GZIPInputStream(assetStream);
			// Rendering at size - 2 and drawing at (1,1) leaves a one-pixel transparent border on
			// each side.
			Bitmap b = instance.generateFromFile(gzipStream, size - 2, size - 2);
			// Zero clears any filter left over from an earlier call. Any other value goes to the
			// one-argument adjustHue as degrees, clamped to -180..180, so 90 turns the hue a
			// quarter turn.
			if (color == 0) {
				paint.setColorFilter(null);
			} else {
				ColorFilter filter = HueColorFilterGenerator.adjustHue(color);
				paint.setColorFilter(filter);
			}
			canvas.drawBitmap(b, 1, 1, paint);
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure while opening, reading or decompressing gives null instead of a
			// bitmap.
			return null;
		} finally {
			try {
				// Closing the gzip stream also closes the asset stream under it. The asset stream
				// is closed directly only when the gzip wrapper was never built.
				if (gzipStream != null) gzipStream.close();
				else if (assetStream != null) assetStream.close();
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
