/*
 * Shows how many of each bubble there are. Each entry of the statistic array gets an icon of that
 * bubble, in the current shape and its saved hue or colour, next to its count, two pairs to a row.
 * The count text takes the bubble's colour, and a confirm button closes the dialog.
 */
package com.fennovo.bubble.breaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilix.bubble.creator.BubbleCreator;

public class BubbleStatisticDialog extends Dialog
{
	private Paint paint = new Paint();

	public BubbleStatisticDialog(Context context, int[] statistic)
	{
		super(context);
		paint.setAntiAlias(true);

		setTitle(R.string.bubble_statistic);
		setContentView(R.layout.bubble_statistic);

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.bubbles_list);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/select_score_number.TTF");

		final BubbleCreator bubbleCreator = BubbleCreatorManager.getCurrentBubbleCreator(getContext());

		final int[]bubbleColors = BubbleColorManager.getBubbleColors();
		// Values are read with the same index as statistic, so these arrays need at least
		// statistic.length entries.
		final int[] bubbleValues = bubbleCreator.acceptHueOrColor() ? BubbleColorManager.getBubbleHues() : bubbleColors;

		LinearLayout ll = null;
		for (int index = 0; index < statistic.length; index++) {

			final Bitmap icon = createBitmap(bubbleCreator, bubbleValues[index], index);
			// As on the board, a hue-drawn bubble's count takes the colour sampled from its bitmap.
			final int color = bubbleCreator.acceptHueOrColor() ? BubbleBreakerView.getAbstractColor(icon, icon.getWidth(), icon.getHeight()) : bubbleColors[index];

			// A new row starts at each even index, so a row holds two icon and count pairs.
			if (index % 2 == 0) {
				ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				ll.setPadding(5, 5, 5, 5);
				parentLayout.addView(ll);
			}

			ImageView bubbleIcon = new ImageView(getContext());
			bubbleIcon.setPadding(5, 0, 5, 0);
			bubbleIcon.setImageBitmap(icon);
			ll.addView(bubbleIcon);

			TextView textView = new TextView(getContext());
			// Pads the count to a width of four, so 7 is shown as '   7'.
			textView.setText(String.format("%4s",statistic[index]));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
			textView.setTextColor(color);
			textView.setTypeface(typeface);
			ll.addView(textView);
		}

		findViewById(R.id.bubble_statistic_confirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	private Bitmap createBitmap(BubbleCreator bubbleCreator, int color, int bubbleIndex)
	{
		final int padding = 0;
		// Surface and bubble are both 32 dp, so a bubble exactly that wide is drawn at offset 0
		// and fills the black square.
		final int diameter = (int) (32f * Helper.density);
		final int surfaceDiameter = padding + diameter + padding;

		Bitmap bitmap = Bitmap.createBitmap(surfaceDiameter, surfaceDiameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);

		Bitmap circleBitmap = bubbleCreator.createBubble(getBubbleSize(), color, bubbleIndex);
		canvas.drawBitmap(circleBitmap, (surfaceDiameter - circleBitmap.getWidth()) / 2, (surfaceDiameter - circleBitmap.getWidth()) / 2, paint);
		return bitmap;
	}

	private int getBubbleSize()
	{
		return (int) (32f * Helper.density);
	}
}
