package com.lanrilix.bubble.creator;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class HueColorFilterGenerator {
	/**
	 * Rotates the hue of a single color.
	 * 
	 * @param color the color to change
	 * @param value the hue rotation in degrees, clamped to (-180 > 180)
	 * @return the changed color
	 */
	public static int adjustHue(int color, float value) {
	  ColorMatrix cm = new ColorMatrix();
	  HueColorFilterGenerator.adjustHue(cm, value);
	  // Row-major 4x5 matrix: row i starts at index 5*i, and the fifth entry of each row is an
	  // added offset.
	  float[] mat = cm.getArray();
	  
	  int red =   Color.red(color);
	  int green =   Color.green(color);
	  int blue =   Color.blue(color);
	  int alpha =   Color.alpha(color);
	  float r = 0, g = 0, b = 0, a = 0;
	  
	  r += mat[0 + 0] * red;
      r += mat[0 + 1] * green;
      r += mat[0 + 2] * blue;
      r += mat[0 + 3] * alpha;
      r += mat[0 + 4];


      g += mat[5 + 0] * red;
      g += mat[5 + 1] * green;
      g += mat[5 + 2] * blue;
      g += mat[5 + 3] * alpha;
      g += mat[5 + 4];

      b += mat[10 + 0] * red;
      b += mat[10 + 1] * green;
      b += mat[10 + 2] * blue;
      b += mat[10 + 3] * alpha;
      b += mat[10 + 4];

      a += mat[15 + 0] * red;
      a += mat[15 + 1] * green;
      a += mat[15 + 2] * blue;
      a += mat[15 + 3] * alpha;
      a += mat[15 + 4];
      
      
      // Each channel is clamped to 0..255 before the cast, which drops the fraction.
      if(r < 0.0f) r = 0.0f; else if(r > 255.0f) r = 255.0f;
      if(g < 0.0f) g = 0.0f; else if(g > 255.0f) g = 255.0f;
      if(b < 0.0f) b = 0.0f; else if(b > 255.0f) b = 255.0f;
      if(a < 0.0f) a = 0.0f; else if(a > 255.0f) a = 255.0f;
	  return Color.argb((int)a, (int)r, (int)g, (int)b);
	  
	}
	
	/**
	 * Creates a color filter that rotates the hue of an image.
	 * 
	 * @param value the hue rotation in degrees, clamped to (-180 > 180)
	 * @return the color filter
	 */
	public static ColorFilter adjustHue(float value) {
	  ColorMatrix cm = new ColorMatrix();
	  HueColorFilterGenerator.adjustHue(cm, value);
	  return new ColorMatrixColorFilter(cm);
	}

	/**
	 * Apply a Hue rotation to a specific color matrix
	 * 
	 * @param cm the matrix
	 * @param value the hue rotation in degrees, clamped to (-180 > 180)
	 */
	public static void adjustHue(ColorMatrix cm, float value) {
	  // Degrees are clamped to [-180, 180] and turned into radians; 90 becomes π/2.
	  value = HueColorFilterGenerator.cleanValue(value, 180f) / 180f * (float) Math.PI;
	  // A zero rotation leaves cm unchanged.
	  if (value == 0) {
	    return;
	  }
	  float cosVal = (float) Math.cos(value);
	  float sinVal = (float) Math.sin(value);
	  // These weights add to 1, and the sin and cos terms of each row cancel, so every row sums to
	  // 1 and grays stay gray.
	  float lumR = 0.213f;
	  float lumG = 0.715f;
	  float lumB = 0.072f;
	  float[] mat = new float[] {
	    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
	    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
	    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
	    0, 0, 0, 1, 0,
	    0, 0, 0, 0, 1
	  };
	  // Composed with whatever cm already holds instead of replacing it.
	  cm.postConcat(new ColorMatrix(mat));
	}

	protected static float cleanValue(float p_val, float p_limit) {
	  // Clamps to [-p_limit, p_limit]; cleanValue(200, 180) is 180.
	  return Math.min(p_limit, Math.max(-p_limit, p_val));
	}
}
