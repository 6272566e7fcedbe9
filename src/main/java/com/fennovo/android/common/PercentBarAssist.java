/*
 * Draws a horizontal progress bar into a new bitmap: a rounded background, a rounded fill whose
 * width is the given fraction of the width, and a thin white highlight on the fill. Every call
 * shares one anti-aliased Paint.
 */
package com.fennovo.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class PercentBarAssist
{
    private static Paint paint = new Paint();
    static
    {
        paint.setAntiAlias(true);
    }

    public static Bitmap createPercentBar(float percent, int w, int h, int fillColor, int backgroundColor)
    {
        if (w <= 0)
        {
            w = 200;
        }
        if (h <= 0)
        {
            h = 20;
        }
        float wf = w;
        float hf = h;
        // percent is a fraction: with w=200 and 0.5 the fill is 100 px wide, with a corner radius
        // of 4 px against the background's 5 px.
        float fillWidth = wf * percent;

        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        c.drawRoundRect(new RectF(0, 0, wf, hf), wf * 0.025f, wf * 0.025f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        c.drawRoundRect(new RectF(0, 0, fillWidth, hf), wf * 0.02f, wf * 0.02f, paint);

        // Fills above 1% get a white line at 20% of the height, e.g. y=4 for h=20, inset by 0.02w
        // from both ends of the fill.
        if (percent > 0.01)
        {// draw a white highlight line near the top of the filled part
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.WHITE);
            float offsetH = hf * 0.2f;
            c.drawLine(wf * 0.02f, offsetH, fillWidth - wf * 0.02f, offsetH, paint);
        }

        return b;
    }

}
