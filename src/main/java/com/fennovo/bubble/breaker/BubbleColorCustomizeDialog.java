/*
 * Builds a dialog with one button per bubble colour of the current bubble shape, laid out three to
 * a row, followed by Reset and OK buttons. The shape picks the mode: if it accepts hues, values
 * are hues edited with BubbleHuePickDialog, otherwise ARGB colours edited with ColorPickerDialog.
 * Each button has an update callback that writes the new value into the shared value array, saves
 * the whole array through BubbleColorManager and redraws that button's icon. Picker buttons and
 * Reset both go through these callbacks, so every change is saved as soon as it is made.
 */
package com.fennovo.bubble.breaker;

import afzkl.development.mColorPicker.ColorPickerDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilix.bubble.creator.BubbleCreator;

public class BubbleColorCustomizeDialog extends Dialog
{
	private Paint paint = new Paint();

	public BubbleColorCustomizeDialog(Context context)
	{
		super(context);
		paint.setAntiAlias(true);

		setTitle(R.string.pick_bubble_to_customize_color);
		setContentView(R.layout.bubble_color_customize);

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.bubbles_list);
		final BubbleCreator bubbleCreator = BubbleCreatorManager.getCurrentBubbleCreator(this.getContext());

		// Both arrays are read with the same bubble index, so the default array needs at least as
		// many entries as the current one.
		final int[] bubbleValues = bubbleCreator.acceptHueOrColor() ? BubbleColorManager.getBubbleHues() : BubbleColorManager.getBubbleColors();
		final int[] defaultBubbleValues = bubbleCreator.acceptHueOrColor() ? BubbleColorManager.getDefaultBubbleHues() : BubbleColorManager.getDefaultBubbleColors();
		final Resources resources = this.getContext().getResources();

		LinearLayout ll = null;
		// Kept per index so that the Reset button can replay the defaults through the same path
		// the pickers use.
		final UpdateCallback[] callbacks = new UpdateCallback[bubbleValues.length];
		for (int index = 0; index < bubbleValues.length; index++) {

			final int color = bubbleValues[index];
			final int defaultVal = defaultBubbleValues[index];

			final ImageButton bubbleButton = new ImageButton(this.getContext());

			// This is 7.5 dp of padding, which at density 2 is 15 px on each side.
			final int padding = (int) (Helper.density * 7.5f);
			bubbleButton.setPadding(padding, padding, padding, padding);

			bubbleButton.setImageBitmap(createBitmap(bubbleCreator, color, index));

			// The closures below recover their position by parsing this string, because the
			// non-final loop variable cannot be captured.
			final String key = "" + index;

			final BitmapCreator bitmapCreator = new BitmapCreator()
			{
				@Override
				public Bitmap create(int color)
				{
					int index = Integer.parseInt(key);
					return createBitmap(bubbleCreator, color, index);
				}
			};
			final UpdateCallback callback = callbacks[index] = new UpdateCallback()
			{
				@Override
				public void update(int color)
				{
					int index = Integer.parseInt(key);
					bubbleValues[index] = color;

					// The whole array is saved, not just this entry, so the stored list matches
					// every button's current value.
					if (bubbleCreator.acceptHueOrColor()) BubbleColorManager.updateBubbleHues(bubbleValues);
					else BubbleColorManager.updateBubbleColors(bubbleValues);

					Bitmap bubbleBitmap = bitmapCreator.create(color);
					bubbleButton.setImageBitmap(bubbleBitmap);
					bubbleButton.invalidate();
				}
			};

			bubbleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int index = Integer.parseInt(key);
					// A new picker is built on each click and seeded from the shared array, so it
					// shows earlier edits and resets.
					final AlertDialog colorPickerDialog;

					DialogInterface.OnClickListener onClickListener;
					if (bubbleCreator.acceptHueOrColor()) {
						final BubbleHuePickDialog huePickDialog = new BubbleHuePickDialog(getContext(), bitmapCreator, bubbleValues[index]);
						colorPickerDialog = huePickDialog;
						onClickListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Integer value;
								// Apply takes the picked hue, and Restore default maps to null and
								// then to this bubble's default. Cancel, or any other button,
								// returns without changing anything.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										value = huePickDialog.getHue();
										break;
									case DialogInterface.BUTTON_NEUTRAL:
										value = null;
										break;
									default:
										return;
								}
								if (value == null) value = defaultVal; //BUTTON_NEUTRAL
								callback.update(value);
							}
						};
					} else {
						final ColorPickerDialog colorPicker = new ColorPickerDialog(getContext(), bubbleValues[index]);
						colorPickerDialog = colorPicker;
						// The alpha slider is shown, so a picked colour may be translucent.
						colorPicker.setAlphaSliderVisible(true);
						onClickListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Integer value;
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										value = colorPicker.getColor();
										break;
									case DialogInterface.BUTTON_NEUTRAL:
										value = null;
										break;
									default:
										return;
								}
								if (value == null) value = defaultVal; //BUTTON_NEUTRAL
								callback.update(value);
							}
						};
					}

					// All three buttons share one listener, which tells them apart by its which
					// argument.
					colorPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getText(R.string.apply), onClickListener);
					colorPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getText(R.string.cancel), onClickListener);
					colorPickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getText(R.string.restore_default), onClickListener);

					colorPickerDialog.show();
				}
			});

			// A new row starts at indexes 0, 3, 6 and so on, so ll is already set when the first
			// button is added.
			if (index % 3 == 0) {
				ll = new LinearLayout(this.getContext());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				parentLayout.addView(ll);
			}
			ll.addView(bubbleButton);
		}

		// An empty text view leaves a blank gap between the grid and the button row.
		parentLayout.addView(new TextView(this.getContext()));
		LinearLayout llLast = new LinearLayout(context);
		llLast.setOrientation(LinearLayout.HORIZONTAL);
		llLast.setGravity(Gravity.CENTER_VERTICAL);
		parentLayout.addView(llLast);

		Button resetButton = new Button(this.getContext());
		resetButton.setText(R.string.reset);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each default goes through its callback, so every icon is redrawn and the full
				// array is saved again once per bubble.
				for (int index = 0; index < bubbleValues.length; index++) {
					final UpdateCallback callback = callbacks[index];
					callback.update(defaultBubbleValues[index]);
				}
			}
		});
		llLast.addView(resetButton);
		Button okButton = new Button(this.getContext());
		okButton.setText(R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Changes are saved as they are made, so OK only closes the dialog.
				dismiss();
			}
		});
		llLast.addView(okButton);
	}

	/**
	 * The surface is a 48 dp black square with the bubble centered.
	 * At density 2 the surface is 96 px and the bubble size is 84, so an 84 px wide bubble is
	 * offset by 6. Both offsets use the width, which assumes a square bubble.
	 */
	private Bitmap createBitmap(BubbleCreator bubbleCreator, int color, int bubbleIndex)
	{
		final int padding = 0;
		final int diameter = (int) (48f * Helper.density);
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
		return (int) (42f * Helper.density);
	}

	/**
	 * Draws one bubble icon for a given value, and the hue picker uses it for its preview.
	 */
	interface BitmapCreator
	{
		Bitmap create(int colorValue);
	}

	/**
	 * Applies a new value to one bubble position.
	 */
	interface UpdateCallback
	{
		void update(int newValue);
	}
}
