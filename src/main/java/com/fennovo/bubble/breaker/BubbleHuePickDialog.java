/*
 * Shows a bubble preview above a seek bar for choosing a hue from -180 to 180. The bar runs from 0
 * to 360 and is offset by 180, so hue 0 sits at the middle. getHue reads the bar back with the
 * same offset.
 */
package com.fennovo.bubble.breaker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

public class BubbleHuePickDialog extends AlertDialog
{
	private static final int RANGE = 180;
	private SeekBar seekBar;

	protected BubbleHuePickDialog(Context context, final BubbleColorCustomizeDialog.BitmapCreator creator, int value)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View huePickerView = inflater.inflate(R.layout.activity_hue_picker, null);

		setView(huePickerView);

		final ImageView bubbleView = (ImageView) huePickerView.findViewById(R.id.bubbleView);
		bubbleView.setImageBitmap(creator.create(value));

		seekBar = (SeekBar) huePickerView.findViewById(R.id.hue_seekBar);
		seekBar.setMax(RANGE * 2);
		seekBar.setProgress(value + RANGE);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Holds the progress at the last preview redraw. It starts at the middle of the bar,
			// not at the initial value.
			private int previousProgress = RANGE;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser) {
					final int min = 5;
					// The preview is redrawn only after a move of more than 5 steps; for example,
					// moving from 180 to 186 redraws it with hue 6.
					if (Math.abs(progress - previousProgress) > min) {
						bubbleView.setImageBitmap(creator.create(progress - RANGE));
						previousProgress = progress;
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
	}

	public int getHue()
	{
		return seekBar.getProgress() - RANGE;
	}
}
