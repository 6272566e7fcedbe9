/*
 * Keeps one history-score data set per screen orientation (landscape and portrait) in a lazily
 * created singleton. It persists both sets to a private app file. The first getInstance call loads
 * the file, turning any record in the older HistoryScoreData format into HistoryScoreData2.
 * saveHistoryScore rewrites the whole file only when either set reports a change. On a read or
 * write error the file is deleted, and after a read error both sets are reset to fresh objects.
 */
package com.fennovo.bubble.breaker;

import android.content.Context;
import android.content.res.Configuration;

import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;
import com.fennovo.bubble.breaker.model.HistoryScoreData;
import com.fennovo.bubble.breaker.model.HistoryScoreData2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryScoreManager {
	
	private static final Logger logger = LoggerFactory.getLogger(HistoryScoreManager.class);
	
	/**
	 * A single instance is shared by every caller of getInstance.
	 */
	private static HistoryScoreManager instance;
	
	public final String HISTORY_SCORE_SAVE_FILE_NAME = "history.save";
	
	private HistoryScoreData2 historyScoreData_landscape;
	private HistoryScoreData2 historyScoreData_portrait;
	
	/**
	 * Used only to find the save file's path; each getInstance call replaces it with the caller's
	 * context.
	 */
	private Context context;
	
	public HistoryScoreManager() {
		
	}
	
	/**
	 * Only the first call creates the instance and restores it from the file; later calls just
	 * swap in the new context.
	 */
	public static HistoryScoreManager getInstance(Context context) {
		if (instance == null) {
			instance = new HistoryScoreManager();
			instance.context = context;
			instance.restoreHistoryScore();
		} else {
			instance.context = context;
		}
		return instance;
	}
	
	private void initialData() {
		historyScoreData_portrait = new HistoryScoreData2();
		historyScoreData_landscape = new HistoryScoreData2();
	}
	
	/**
	 * Orientation values other than landscape or portrait are ignored, leaving both sets
	 * unchanged.
	 */
	private void setHistoryScoreData(int orientation, HistoryScoreData2 historyScoreData2) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			historyScoreData_landscape = historyScoreData2;
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			historyScoreData_portrait = historyScoreData2;
		}
	}
	
	/**
	 * Returns null for any orientation other than landscape or portrait.
	 */
	public HistoryScoreData2 getHistoryScoreData(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return historyScoreData_landscape;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return historyScoreData_portrait;
		} else {
			return null;
		}
	}
	
	/**
	 * Sets the order in which records are written: portrait first, then landscape.
	 */
	private int[] getOrientations() {
		return new int[]{
				Configuration.ORIENTATION_PORTRAIT,
				Configuration.ORIENTATION_LANDSCAPE
		};
	}
	
	/**
	 * Reports a change only when both sets exist; if either is null, saving is skipped.
	 */
	private boolean isChanged() {
		return (historyScoreData_portrait != null) 
				&& (historyScoreData_landscape != null)
				&& (historyScoreData_portrait.isChanged() || historyScoreData_landscape.isChanged());
	}

	/**
	 * Only clears the in-memory sets; the file changes only when saveHistoryScore is called after
	 * this.
	 */
	public void clearAll() {
		historyScoreData_portrait.clear();
		historyScoreData_landscape.clear();
	}
	
	public void saveHistoryScore() {
		if (!isChanged()) {
			return;
		}
		
		File file = context.getFileStreamPath(HISTORY_SCORE_SAVE_FILE_NAME);
		FileOutputStream fos = null;
		
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			if (logger.isDebugEnabled()) {
				logger.debug("try to save history score to file which located:" + file.getAbsolutePath());
			}
			
			fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			// The file is a series of records, each one an int orientation followed by its
			// serialized data object.
			int[] orientations = getOrientations();
			for (int orientation : orientations) {
				oos.writeInt(orientation);
				HistoryScoreData2 historyScoreData = getHistoryScoreData(orientation);
				oos.writeObject(historyScoreData); 
				// Each set is marked as stored right after its record is written.
				historyScoreData.stored();
			}
			
			oos.flush();
			fos.flush();
			oos.close();
			fos.close();
		} catch(IOException e) {
			logger.error("when save history score", e);
			if (fos != null) {
				try { fos.close(); } catch (IOException closing) {}
			}
			file.delete();
		}
		
	}

	/**
	 * A missing file is created empty and fresh data is used; otherwise records are read until the
	 * stream reports no bytes left, and each one replaces the set for its orientation.
	 */
	private void restoreHistoryScore() {
		File file = context.getFileStreamPath(HISTORY_SCORE_SAVE_FILE_NAME);
		FileInputStream fis = null;

		try {
			if (!file.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("create file which is used to store history score:" + file.getAbsolutePath());
				}
				file.createNewFile();
				initialData();
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("try to restore history score from file which located:" + file.getAbsolutePath());
				}
				fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis);
				
				int orientation;
				HistoryScoreData2 historyScoreData;
				while (ois.available() > 0) {
					orientation = ois.readInt();
					Object object = ois.readObject();
					//convert
					if (object instanceof HistoryScoreData) {
						int levelLength = Game_Level.values().length;
						int modeLength = HistoryScoreData.colNum;
						
						HistoryScoreData historyScoreData_old = (HistoryScoreData)object;
						HistoryScoreData2 historyScoreData_new = new HistoryScoreData2();
						
						for (int levelIndex = 0; levelIndex < levelLength; levelIndex++) {
							Game_Level level = Game_Level.getFromID(levelIndex);
							for (int modeIndex = 0; modeIndex < modeLength; modeIndex++) {
								Game_Mode mode = Game_Mode.getFromID(modeIndex);
								float averageScore = (float) historyScoreData_old.getAverageScore()[levelIndex][modeIndex];
								historyScoreData_new.setAverageScore(level, mode, averageScore);
								int count = historyScoreData_old.getCount()[levelIndex][modeIndex];
								historyScoreData_new.setCount(level, mode, count);
								int highestScore = historyScoreData_old.getHighestScore()[levelIndex][modeIndex];
								historyScoreData_new.setHighestScore(level, mode, highestScore);
							}
						}
						
						if (logger.isDebugEnabled()) {
							logger.debug("convert history data to:" + historyScoreData_new);
						}
						
						object = historyScoreData_new;
					}
					
					// A null record resets both orientations, including any set read earlier from
					// this file.
					historyScoreData = (HistoryScoreData2)object;
					if (historyScoreData != null) {
						setHistoryScoreData(orientation, historyScoreData);
					} else {
						initialData();
					}
				}
				ois.close();
				fis.close();
			}
		} catch(Exception e) {
			logger.error("when restore history score", e);
			if (fis != null) {
				try { fis.close(); } catch (IOException closing) {}
			}
			file.delete();
			initialData();
		}
		
	}


}
