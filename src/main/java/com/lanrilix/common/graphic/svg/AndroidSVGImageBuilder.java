package com.lanrilix.common.graphic.svg;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

/**
 * Renders SVG with AndroidSVG into new ARGB_8888 bitmaps. A stream that is not valid SVG throws
 * IllegalArgumentException.
 */
public class AndroidSVGImageBuilder implements SVGImageBuilder
{
	@Override
	public Bitmap generateFromFile(InputStream svgFileStream)
	{
		SVG svg = parse(svgFileStream);
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(svg.getDocumentWidth()),
				(int) Math.ceil(svg.getDocumentHeight()), Config.ARGB_8888);
		svg.renderToCanvas(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	public Bitmap generateFromFile(InputStream svgFileStream, int w, int h)
	{
		SVG svg = parse(svgFileStream);
		// AndroidSVG scales only through a viewBox, so a document without one gets its own size
		// as viewBox; the document size then becomes w x h, kept in aspect and centred.
		if (svg.getDocumentViewBox() == null)
		{
			svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
		}
		svg.setDocumentWidth(w);
		svg.setDocumentHeight(h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		svg.renderToCanvas(new Canvas(bitmap));
		return bitmap;
	}

	private static SVG parse(InputStream svgFileStream)
	{
		try
		{
			return SVG.getFromInputStream(svgFileStream);
		}
		catch (SVGParseException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
