/*
 * Turns an SVG input stream into a Bitmap, optionally at a given size; instance is a shared
 * AndroidSVGImageBuilder.
 */
package com.lanrilix.common.graphic.svg;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface SVGImageBuilder
{
	Bitmap generateFromFile(InputStream svgFileStream);

	Bitmap generateFromFile(InputStream svgFileStream, int w, int h);

	public static SVGImageBuilder instance = new AndroidSVGImageBuilder();
}
