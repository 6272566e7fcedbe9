/*
 * Shows the stored play count, average score and highest score for one game mode, level and screen
 * orientation at a time. Three pairs of arrow buttons cycle an index into fixed arrays of mode
 * IDs, level IDs and orientation constants. Each change redraws the label through setText and
 * calls updateInfo, which asks the HistoryScoreManager singleton for that orientation's data.
 * updateInfo then hides the numbers behind the progress bar, and the handler shows them again 250
 * ms later. A clear button asks for confirmation, wipes and saves all history, then closes the
 * dialog.
 */
package com.fennovo.bubble.breaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;
import com.fennovo.bubble.breaker.model.HistoryScoreData2;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryScoreDialog extends Dialog {
	
	private static final Logger logger = LoggerFactory.getLogger(HistoryScoreDialog.class);
	
	private final TextView averageScoreTextView;
	private final TextView highestScoreTextView;
	private final TextView playCountTextView;
	private final ProgressBar progressBar;
	/**
	 * Message 0 is posted only by updateInfo, 250 ms after it hides the values; it reverses that
	 * step by hiding the progress bar and showing the three values again.
	 */
	private final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				progressBar.setVisibility(View.INVISIBLE);
				playCountTextView.setVisibility(View.VISIBLE);
				averageScoreTextView.setVisibility(View.VISIBLE);
				highestScoreTextView.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	/**
	 * Each present*Index holds a position in the matching *Values array, not a game ID; setText,
	 * the click listeners and updateInfo all read it through this shared holder.
	 */
	private final AtomicInteger presentModeIndex;
	private final int[] modeValues;
	private final AtomicInteger presentLevelIndex;
	private final int[] levelValues;
	private final AtomicInteger presentOrientationIndex;
	private final int[] orienValues;

	public HistoryScoreDialog(Context context, int orientation) {
		super(context);
		setContentView(R.layout.history_score_dialog_layout);
		this.setTitle(R.string.history_score);
		playCountTextView = (TextView)findViewById(R.id.play_count);
		averageScoreTextView = (TextView)findViewById(R.id.average_score);
		highestScoreTextView = (TextView)findViewById(R.id.highest_score);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		SharedPreferences settings = context.getSharedPreferences("GameOption", Context.MODE_PRIVATE);
		
		//mode
		presentModeIndex = new AtomicInteger(0);
		modeValues= new int[]{
			Game_Mode.Standard.getID(),
			Game_Mode.Continuous.getID(),
			Game_Mode.Floating.getID(),
			Game_Mode.Cont_Floating.getID(),
			Game_Mode.Time_Attack.getID()
		};
		// The mode saved under "GameMode" in the "GameOption" preferences preselects the arrow
		// position; if the stored ID matches no entry, the index stays at 0 (Standard).
		int defaultModeValue = settings.getInt("GameMode", Game_Mode.defaultValue().getID());
		for (int i = 0; i < modeValues.length; i++) {
			if (modeValues[i] == defaultModeValue) {
				presentModeIndex.set(i);
				break;
			}
		}
		// Labels are built once as "<game mode> : <mode name>", with the name's string resource
		// found from the enum constant's name.
		String[] modeNames = new String[modeValues.length];
		for (int i = 0; i < modeValues.length; i++) {
			int modeID = modeValues[i];
			Game_Mode mode = Game_Mode.getFromID(modeID);
			int modeNameResId = Helper.getStringResourceID(mode.name());
			modeNames[i] = context.getResources().getString(R.string.game_mode) 
					+ " : " + context.getResources().getString(modeNameResId);
		}
		final TextView textView = (TextView)findViewById(R.id.gameModeText);
		setText(presentModeIndex, modeNames, textView);
		ImageButton leftButton = (ImageButton)findViewById(R.id.gameModeLeftButton);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Wrap-around: stepping left from 0 gives -1, which is reset to the last index (4
				// for five modes), so the arrows cycle instead of stopping.
				if (presentModeIndex.decrementAndGet() < 0) {
					presentModeIndex.set(modeValues.length - 1);
				}
				setText(presentModeIndex,  modeNames, textView);
				updateInfo();
			}
			
		});
		ImageButton rightButton = (ImageButton)findViewById(R.id.gameModeRightButton);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stepping right past the last index returns to 0.
				if (presentModeIndex.incrementAndGet() >= modeValues.length) {
					presentModeIndex.set(0);
				}
				setText(presentModeIndex, modeNames, textView);
				updateInfo();
			}
			
		});
		
		//level
		presentLevelIndex = new AtomicInteger(0);
		levelValues = new int[]{
				Game_Level.Easy.getID(),
				Game_Level.Normal.getID(),
				Game_Level.Hard.getID()
		};
		// Same preselection as for mode: an unmatched saved level leaves index 0 (Easy).
		int defaultLevelValue = settings.getInt("GameLevel", Game_Level.defaultValue().getID());
		for (int i = 0; i < levelValues.length; i++) {
			if (levelValues[i] == defaultLevelValue) {
				presentLevelIndex.set(i);
				break;
			}
		}
		
		String[] levelNames = new String[levelValues.length];
		for (int i = 0; i < levelValues.length; i++) {
			int levelID = levelValues[i];
			Game_Level level = Game_Level.getFromID(levelID);
			int levelNameResId = Helper.getStringResourceID(level.name());
			levelNames[i] = context.getResources().getString(R.string.game_level)
					+ " : " + context.getResources().getString(levelNameResId);
		}
		final TextView levelTextView = (TextView)findViewById(R.id.gameLevelText);
		setText(presentLevelIndex, levelNames, levelTextView);
		ImageButton levelLeftButton = (ImageButton)findViewById(R.id.gameLevelLeftButton);
		levelLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (presentLevelIndex.decrementAndGet() < 0) {
					presentLevelIndex.set(levelValues.length - 1);
				}
				setText(presentLevelIndex, levelNames, levelTextView);
				updateInfo();
			}
			
		});
		ImageButton levelRightButton = (ImageButton)findViewById(R.id.gameLevelRightButton);
		levelRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (presentLevelIndex.incrementAndGet() >= levelValues.length) {
					presentLevelIndex.set(0);
				}
				setText(presentLevelIndex, levelNames, levelTextView);
				updateInfo();
			}
		});
		
		//orientation
		presentOrientationIndex = new AtomicInteger(0);
		// The label array below is filled in the same landscape-then-portrait order, so an index
		// means the same orientation in both arrays.
		orienValues = new int[]{
				Configuration.ORIENTATION_LANDSCAPE,
				Configuration.ORIENTATION_PORTRAIT
		};

		String[] orientationNames = new String[orienValues.length];
		{
			int index = 0;
			orientationNames[index++] = context.getResources().getString(R.string.orientation)
					+ " : " + context.getResources().getString(R.string.landscape);
			orientationNames[index++] = context.getResources().getString(R.string.orientation)
					+ " : " + context.getResources().getString(R.string.portrait);
		}

		// The caller's orientation preselects the entry; any value other than landscape or
		// portrait leaves landscape selected.
		for (int i = 0; i < orienValues.length; i++) {
			if (orienValues[i] == orientation) {
				presentOrientationIndex.set(i);
				break;
			}
		}
		
		final TextView orienTextView = (TextView)findViewById(R.id.gameOrientationText);
		setText(presentOrientationIndex, orientationNames, orienTextView);
		ImageButton orienLeftButton = (ImageButton)findViewById(R.id.gameOrientationLeftButton);
		orienLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (presentOrientationIndex.decrementAndGet() < 0) {
					presentOrientationIndex.set(orienValues.length - 1);
				}
				setText(presentOrientationIndex, orientationNames, orienTextView);
				updateInfo();
			}
			
		});
		ImageButton orienRightButton = (ImageButton)findViewById(R.id.gameOrientationRightButton);
		orienRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (presentOrientationIndex.incrementAndGet() >= orienValues.length) {
					presentOrientationIndex.set(0);
				}
				setText(presentOrientationIndex, orientationNames, orienTextView);
				updateInfo();
			}
			
		});
		
		Button clearButton = (Button)findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing happens only after the user confirms; "no" just closes the alert.
				new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.clear_history_title)
				.setMessage(R.string.really_clear_history)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both orientations are cleared and the file is written at once, then this
						// dialog is dismissed, so no cleared numbers stay on screen.
						HistoryScoreManager.getInstance(getContext()).clearAll();
						HistoryScoreManager.getInstance(getContext()).saveHistoryScore();
						dismiss();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
		});
		
		// Fills the numbers for the initial selection, which came from preferences and the
		// orientation argument.
		updateInfo();
	}

	/**
	 * Puts one '.' per entry before and after the current label, so the dots show its position in
	 * the list. Example: three levels at index 1 give 1 dot on the left and 3 - 1 - 1 = 1 on the
	 * right, ".  Level : X  .". At index 0 of five modes the result is "  Mode : X  ....".
	 */
	protected void setText(AtomicInteger presentIndex, String[] strings, TextView textView) {
		// set leftSpaceCount
		int leftSpaceCount = presentIndex.get();
		char[] leftSpaces = new char[leftSpaceCount];
		Arrays.fill(leftSpaces, '.');
		//set rightSpaceCount
		int rightSpaceCount = strings.length - presentIndex.get() - 1;
		char[] rightSpaces = new char[rightSpaceCount];
		Arrays.fill(rightSpaces, '.');
		String text = new String(leftSpaces) + "  " + strings[presentIndex.get()] + "  " + new String(rightSpaces);
		textView.setText(text);
	}
	
	/**
	 * Turns the three indices into a mode, a level and an orientation constant, then fetches that
	 * orientation's data from the manager and shows the count, average and highest score for the
	 * level and mode.
	 */
	private void updateInfo() {
		Game_Mode mode = Game_Mode.getFromID(modeValues[presentModeIndex.get()]);
		if (logger.isDebugEnabled()) {
			logger.debug(" Mode:" + mode);
		}
		Game_Level level = Game_Level.getFromID(levelValues[presentLevelIndex.get()]);
		if (logger.isDebugEnabled()) {
			logger.debug(" Level:" + level);
		}
		int orientation = orienValues[presentOrientationIndex.get()];
		if (logger.isDebugEnabled()) {
			logger.debug(" Orientation:" + orientation);
		}
		HistoryScoreData2 historyScoreData2 = HistoryScoreManager.getInstance(getContext()).getHistoryScoreData(orientation);
		// With no data for this orientation, the method returns before any text or visibility
		// change, so the previous numbers stay shown.
		if (historyScoreData2 == null) {
			return;
		}
		int count = historyScoreData2.getCount(level, mode);
		playCountTextView.setText(String.valueOf(count));
		// The average is truncated toward zero for display, so 1234.9 is shown as 1234.
		float averageScore = (float) historyScoreData2.getAverageScore(level, mode);
		averageScoreTextView.setText(String.valueOf((int)averageScore));
		int highestScore = historyScoreData2.getHighestScore(level, mode);
		highestScoreTextView.setText(String.valueOf(highestScore));
		// The values are already updated here, but they are hidden behind the progress bar until
		// the handler's delayed message shows them.
		progressBar.setVisibility(View.VISIBLE);
		playCountTextView.setVisibility(View.INVISIBLE);
		averageScoreTextView.setVisibility(View.INVISIBLE);
		highestScoreTextView.setVisibility(View.INVISIBLE);
		handler.sendEmptyMessageDelayed(0, 250);
	}

}
