// Stand-in for the mColorPicker library's ColorPickerDialog: red, green, blue (and optional alpha) sliders with a preview.
package afzkl.development.mColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog
{
	private final View preview;
	// Alpha, red, green and blue, in the order Color.argb takes them.
	private final SeekBar[] bars = new SeekBar[4];

	public ColorPickerDialog(Context context, int initialColor)
	{
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(initialColor);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (48 * context.getResources().getDisplayMetrics().density));

		int[] values = {Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
		int[] tints = {Color.GRAY, Color.RED, Color.GREEN, Color.BLUE};
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				preview.setBackgroundColor(getColor());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(values[i]);
			bars[i].setProgressTintList(ColorStateList.valueOf(tints[i]));
			bars[i].setOnSeekBarChangeListener(listener);
			layout.addView(bars[i]);
		}
		// Hidden until asked for; the initial alpha is kept either way.
		bars[0].setVisibility(View.GONE);
		setView(layout);
	}

	public void setAlphaSliderVisible(boolean visible)
	{
		bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getColor()
	{
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}
}
