/*
 * Runs one Bubble Breaker game screen. It either restores a serialized game or builds a new one,
 * then turns the view's GameListener callbacks (size, scored, gameover) into score animation,
 * sounds, the time-attack countdown, saving and the end-of-game result dialog. The game is stored
 * as Base64 of Java serialization in the "GameStatus" preferences, under the key from
 * getSaveFileName. It is rewritten every fifth tap, on instance save and on back press, and
 * removed at game over or when the game is dead. Play time is kept as whole seconds on the Game
 * plus the current interval from startTime; calculateTime banks that interval, and LeftTimeHandler
 * reads both parts.
 */
package com.fennovo.bubble.breaker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.fennovo.android.common.AdViewHelper;
import com.fennovo.android.common.GooglePlayServiceProxy;
import com.fennovo.android.common.Util;
import com.fennovo.bubble.breaker.model.ChallengeTimeType;
import com.fennovo.bubble.breaker.model.FixedLoopNextColFactory;
import com.fennovo.bubble.breaker.model.Game;
import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;
import com.fennovo.bubble.breaker.model.HistoryScoreData2;
import com.fennovo.bubble.breaker.model.SharedGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity that owns the board view and acts as its GameListener, so all game events from the view
 * arrive in the callbacks below on the UI thread.
 */
public class BubbleBreaker extends AppCompatActivity implements GameListener {
	private static final Logger logger = LoggerFactory.getLogger(BubbleBreaker.class);

	/**
	 * Bundle key set by onSaveInstanceState once a game has been persisted; onCreate sees it on
	 * recreation and forces the continue path.
	 */
	final private String SavedGameTag = "SAVED_GAME";

	private BubbleBreakerView bbView;

	private Typeface numberFont;
	private Typeface leftTimeFont;
	private Typeface titleFont;
	private SharedPreferences sharedPreferences;
	private SharedPreferences gameStatusPreferences;
	/**
	 * Holds a Configuration.ORIENTATION_* value; it prefixes the stored rows/cols keys (portrait
	 * gives "1rows", "1cols") and selects the history score record.
	 */
	private int orientation;

	public static final String MODE = "mode";
	public static final String ROWS = "rows";
	public static final String COLS = "cols";
	public static final String TYPES = "types";

	/**
	 * Base of a preference key in gameStatusPreferences, not a file path; getSaveFileName appends
	 * a layout suffix to it.
	 */
	public static final String SAVE_FILE_NAME = "game.save";

	private SoundPool soundPool;

	private AudioManager audioManager;
	/**
	 * Volume as a 0..1 fraction of the music stream maximum, recomputed by updateSoundVolume
	 * before every play.
	 */
	private float streamVolume;

	private int scoreSoundID;
	private int gameOverSoundID;
	private int highRecordSoundID;
	private int tickSoundID;
	private int timeOverSoundID;

	private boolean playSound = false;

	/**
	 * Start, in ms, of the play interval not yet added to the game's consumed seconds;
	 * calculateTime banks it and moves it to now.
	 */
	private long startTime;
	/**
	 * Time the displayed score was last advanced; the count-up rate is applied to the ms elapsed
	 * since then.
	 */
	long lastUpdateTimestamp = 0;

	/**
	 * Animates the score label: message 2 resets the timing clock and posts 3; message 3 advances
	 * the shown number toward targetScore and re-posts itself until it gets there.
	 */
	Handler scoreTextHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				sendEmptyMessage(3);
				lastUpdateTimestamp = System.currentTimeMillis();
			} else if (msg.what == 3) {
				// The current display value is read back from the label, so the label text must
				// always be a plain integer.
				int currentScore = Integer.parseInt(scoreTextView.getText()
						.toString());
				if (targetScore <= currentScore) {
					return;
				}
				final long currentTimeMillis = System.currentTimeMillis();
				// Rate is 0.25 points per ms times (1 + gap/100), with integer division on the
				// gap. Example: shown 200, target 450, gap 250 gives factor 3, so 16 ms later the
				// increase is 0.75*16 = 12.
				final int increased = (int) (0.25f * (1 + (targetScore - currentScore) / 100) * (currentTimeMillis - lastUpdateTimestamp));

				// When too few ms passed to gain a whole point, the timestamp is kept, so elapsed
				// time builds up over the next messages.
				if (increased > 0) {
					currentScore += increased;
					lastUpdateTimestamp = currentTimeMillis;
					// Clamps to the target so the label never overshoots, and stops re-posting
					// once the target is reached.
					if (currentScore >= targetScore) {
						currentScore = targetScore;
					} else {
						sendEmptyMessage(3);
					}
					scoreTextView.setText(String.valueOf(currentScore));
				} else {
					sendEmptyMessage(3);
				}
			}
		}
	};

	TextView scoreTextView;
	TextView scoreAddTextView;

	/**
	 * Score the label counts toward; written by scored and reset by rollback, and read by the
	 * handler messages.
	 */
	volatile int targetScore;

	String actionName;
	boolean newGame;

	private Game savedGame;

	/**
	 * Becomes true only after the background task installed the downloaded challenge grid.
	 */
	private boolean challengeGameLoaded;
	String challengeTimeType;
	String challengeTime;

	/**
	 * Time attack only: set when a score arrives with the countdown at zero; the next score at
	 * zero or below then ends the game.
	 */
	private boolean goingToOver = false;
	/**
	 * Set once per round by gameover, which it guards against running twice; onResume finishes the
	 * activity while it is set, and restartGame clears it.
	 */
	private boolean gameOver = false;
	/**
	 * True while the activity is resumed and the round runs; LeftTimeHandler does nothing while it
	 * is false.
	 */
	private boolean onGoing = false;
	/**
	 * Time-attack length: 2 minutes, 120000 ms.
	 */
	private static final long totalLeftTime = 2 * 60 * 1000;

	public static final String ACTION_CONTINUE = "Continue";
	public static final String ACTION_LEADERBOARD = "LeaderBoard";
	public static final String ACTION_NEW = "new";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Helper.initial(this);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		setContentView(R.layout.bubblebreaker_layout);

		sharedPreferences = getSharedPreferences("GameOption",
				Context.MODE_PRIVATE);

		gameStatusPreferences = getSharedPreferences("GameStatus",
				Context.MODE_PRIVATE);

		factory = LayoutInflater.from(this);

		bbView = (BubbleBreakerView) this.findViewById(R.id.breaker);

		actionName = getIntent().getAction();
		if (actionName == null) {
			actionName = ACTION_NEW;
		}
		// Recreation after onSaveInstanceState stored a game: switch to continue and re-run the
		// helper and manager initialisation the restored game depends on.
		if (savedInstanceState != null && savedInstanceState.getBoolean(SavedGameTag, false)) {
			actionName = ACTION_CONTINUE;
			Helper.initial(this);
			BubbleCreatorManager.initialCreator(this);
			BubbleColorManager.initial(this);
		}
		// The saved game is loaded before orientation is chosen so the orientation can follow the
		// saved grid's shape.
		if (ACTION_CONTINUE.equals(actionName)) {
			loadSavedGame();
		}
		if (savedGame != null) {
			// More rows than columns means portrait; for example 12x8 is portrait, while 10x10 or
			// 8x12 is landscape.
			if (savedGame.getRows() > savedGame.getCols()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		} else {
			// Without a saved game the launching intent has to supply an "Orientation" extra.
			orientation = getIntent().getExtras().getInt("Orientation");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("orientation:" + orientation);
		}
		// The sensor variants lock the axis but still allow the 180-degree flip.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		initSounds();
		// Display preferences default to on when never set.
		playSound = sharedPreferences.getBoolean("SoundEffect", true);
		bbView.setShowBubbleMotion(sharedPreferences.getBoolean("BubbleMotion",
				true));
		bbView.setShowBubbleDisappear(sharedPreferences.getBoolean(
				"BubbleDisappear", true));

		numberFont = Typeface.createFromAsset(getAssets(),
				"fonts/select_score_number.TTF");
		titleFont = Typeface.createFromAsset(getAssets(), "fonts/circulat.ttf");

		leftTimeFont = Typeface.createFromAsset(getAssets(), "fonts/erbos.ttf");
		Typeface modeTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/SpecialElite.ttf");

		TextView titleTextView = (TextView) findViewById(R.id.game_title);
		titleTextView.setTypeface(titleFont);
		getScoreLabel().setTypeface(numberFont);
		final TextView scoreAddLabel = (TextView) findViewById(R.id.content_score_add);
		scoreAddLabel.setTypeface(numberFont);

		final TextView modeTextView = (TextView) findViewById(R.id.content_mode);
		modeTextView.setTypeface(modeTypeface);

		getLeftTimeTextView().setTypeface(leftTimeFont);

		scoreTextView = (TextView) findViewById(R.id.content_score);
		scoreAddTextView = (TextView) findViewById(R.id.content_score_add);

		bbView.setNumberFont(numberFont);
		bbView.setOrientation(orientation);
		this.challengeTimeType = getIntent().getExtras().getString(
				"ChallengeTimeType");
		this.challengeTime = getIntent().getExtras().getString("ChallengeTime");
		this.challengeGameLoaded = false;

		// For a challenge the view stays blank until size() has replaced the board with the
		// downloaded grid or with a random fallback.
		if (challengeTime != null) {
			bbView.setNoDraw(true);
		}
		bbView.setGameListener(this);

		// Leaderboard launches start a normal new game; the flag only tells the view to jump to
		// the leaderboard.
		if (ACTION_LEADERBOARD.equals(actionName)) {
			bbView.setJumpToLeaderBoard(true);
			actionName = ACTION_NEW;
		}

		// Only the new and continue actions are valid here; any other action string ends in the
		// runtime exception.
		if (ACTION_NEW.equals(actionName)) {
			newGame = true;
			newGame();
		} else if (ACTION_CONTINUE.equals(actionName)) {
			resumeGame();
		} else {
			throw new RuntimeException("why here!");
		}

	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		logger.info("onSaveInstanceState");
		if (getGame() != null) {
			saveGameStatus();
			outState.putBoolean(SavedGameTag, true);
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.info("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
	}

	@Override
	protected void onDestroy() {
		logger.info("destroy");
		try {
			if (soundPool != null) {
				soundPool.release();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void size(int rows, int cols) {
		sharedPreferences.edit().putInt(orientation + ROWS, rows)
				.putInt(orientation + COLS, cols).apply();

		if (getGame().getScore() > 0) {
			return;
		}

		if (challengeTime != null) {
			// Downloads the challenge layout off the UI thread and loads it into the existing
			// Game; the toasts and redraw happen later in onPostExecute on the UI thread.
			class ChallengeDialogTask extends AsyncTask<Void, Void, Void> {

				boolean exceptionHappen = false;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					bbView.invalidate();
					if (exceptionHappen) {
						Toast.makeText(BubbleBreaker.this,
								R.string.failed_download_challenge,
								Toast.LENGTH_LONG).show();
						Toast.makeText(BubbleBreaker.this,
								R.string.random_game, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					Game game = getGame();
					try {
						// Asks for a shared game matching this mode, the reported size, the type
						// count and the challenge time; the parameters of the download come from
						// the intent extras read in onCreate.
						SharedGame sharedGame = Helper.getSharedGame(game
										.getGameMode().toString(), rows,
								cols, game.getBubbleTotalTypes(),
								ChallengeTimeType.valueOf(challengeTimeType),
								challengeTime);

						game.setChallengeTime(challengeTime);
						game.initialBubbles(sharedGame.getGrids());
						// Next columns repeat from the shared list instead of being random, and
						// only one rollback is allowed, so every player of the challenge gets the
						// same sequence.
						game.setNextColFactory(new FixedLoopNextColFactory(
								sharedGame.getWaitingCols()));
						game.setRollBackLimit(1);
						challengeGameLoaded = true;
						bbView.setNoDraw(false);
					} catch (Exception e) {
						// Any failure falls back to an all-random board and re-enables drawing, so
						// the screen never stays blank; the flag makes onPostExecute show two
						// toasts.
						exceptionHappen = true;
						if (logger.isInfoEnabled()) {
							logger.info("", e);
						}
						game.resetWithAllRandom();
						bbView.setNoDraw(false);
					}

					return null;
				}
			}

			new ChallengeDialogTask().execute();
		}

	}

	@Override
	public void scored(int newScore, int gainedPoints) {
		// The display counts up to the new score; the points gained are appended to the add label
		// as "+N".
		this.targetScore = newScore;
		this.scoreAddTextView.setText(scoreAddTextView.getText() + "+"
				+ gainedPoints);

		// When the rollback item is hidden, rebuilding the menu lets onPrepareOptionsMenu re-check
		// whether rollback is now possible.
		if (rollbackActionItem != null && !rollbackActionItem.isVisible()) {
			allowRollBack = true;
			invalidateOptionsMenu();
		}

		// After 800 ms the oldest "+N" chunk is removed by finding the next '+' from index 1:
		// "+5+12" becomes "+12" and "+5" becomes "". Message 2 then starts the count-up.
		scoreTextHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String scoreText = scoreAddTextView.getText().toString();
				final int plusIndex = scoreText.indexOf('+', 1);
				if (plusIndex > 0) {
					scoreText = scoreText.substring(plusIndex);
				} else {
					scoreText = "";
				}
				scoreAddTextView.setText(scoreText);
				scoreTextHandler.sendEmptyMessage(2);
			}
		}, 800);
		playScoreSound(gainedPoints);
		Game game = getGame();
		// In time attack a score can end the round. The countdown label is parsed, and "000" or an
		// unparsable label both give 0; the first score at zero only sets goingToOver, and the
		// next one ends the game.
		if (game.getGameMode() == Game_Mode.Time_Attack) {
			String attackTimeString = getLeftTimeTextView().getText().toString();
			int leftTime = 0;
			try {
				leftTime = Integer.parseInt(attackTimeString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (leftTime <= 0) {
				if (goingToOver) {
					// when the leftTime is negative
					if (gameOver) {
						this.finish();
					}
					game.suicide();
					gameover();
					goingToOver = false;
				} else {
					// when the leftTime is zero
					goingToOver = true;
				}
			}
		}
		// Saves on tap counts 0, 5, 10 and so on, which limits how much a crash can lose.
		if (game.getTapCount() % 5 == 0) {
			saveGameStatus();
		}
	}

	@Override
	public void gameover() {
		if (gameOver) {
			return;
		}
		boolean newRecord = false;
		onGoing = false;
		gameOver = true;
		final Game game = getGame();
		// A positive award from the remaining board is announced; otherwise a plain game-over
		// toast is shown.
		int awardScore = game.scoreAccordingToLeft();
		if (awardScore > 0) {
			Toast.makeText(this, "Great! award score:" + awardScore,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.game_over, Toast.LENGTH_SHORT).show();
		}

		HistoryScoreData2 historyScore = HistoryScoreManager.getInstance(this)
				.getHistoryScoreData(orientation);
		if (historyScore != null) {
			if (GooglePlayServiceProxy.getInstance().isSignedIn()) {
				// The count covers the three levels of the current mode. It is read before this
				// round's score is added below, so 99 earlier games make this the hundredth.
				int count = historyScore.getCount(Game_Level.Easy,
						game.getGameMode())
						+ historyScore.getCount(Game_Level.Normal,
						game.getGameMode())
						+ historyScore.getCount(Game_Level.Hard,
						game.getGameMode());
				// Unlocks the master achievement for the current mode; each of the five modes maps
				// to its own achievement string resource.
				if (count >= 99) {
					int master_achievement_id = 0;
					switch (game.getGameMode()) {
						case Standard:
							master_achievement_id = R.string.achievement_master_of_standard_mode;
							break;
						case Cont_Floating:
							master_achievement_id = R.string.achievement_master_of_cont_floating_mode;
							break;
						case Continuous:
							master_achievement_id = R.string.achievement_master_of_continuous_mode;
							break;
						case Floating:
							master_achievement_id = R.string.achievement_master_of_floating_mode;
							break;
						case Time_Attack:
							master_achievement_id = R.string.achievement_master_of_time_attack_mode;
							break;
					}
					final String achievement_id = getString(master_achievement_id);
					GooglePlayServiceProxy.getInstance().getAchievementsClient()
							.unlock(achievement_id);
				}
			}

			// addScore's result decides between the high-record sound and toast and the normal
			// game-over sound.
			newRecord = historyScore.addScore(game.getGameLevel(),
					game.getGameMode(), game.getScore());
		}
		final int finalScore = game.getScore();
		// Banks the last play interval so the consumed time in the report and in the submission is
		// up to date.
		calculateTime();

		if (newRecord) {
			playHighRecordSound();
			Toast.makeText(
					BubbleBreaker.this,
					getString(R.string.highest_record) + ":"
							+ finalScore,
					Toast.LENGTH_LONG).show();
		} else {
			playGameOverSound(finalScore);
		}

		showResultPanel();

		// The banner ad is only added from the second launch on and only if Helper allows ads.
		if (Helper.showAd(this) && Helper.getLaunchTimes() >= 2) {
			RelativeLayout root = (RelativeLayout) this.findViewById(R.id.root);
			if (root != null) {
				AdViewHelper.addAdView(this, root);
			} else {
				logger.error("not found root view");
			}
		}

		// Removing the save stops a later continue from resuming a finished round.
		cleanUpSavedGame();
	}

	private String get(final int id) {
		return getResources().getString(id);
	}

	static final String NEWLINE = "\n";

	/**
	 * Builds the multi-line report shown in the result dialog; the size line is rows*cols*types,
	 * for example 10*12*4.
	 */
	private String getGameStatistic() {
		StringBuffer re = new StringBuffer();
		final Game game = getGame();

		if (game.getChallengeTime() != null) {
			re.append(get(R.string.challenge_game) + " "
					+ game.getChallengeTime());
		} else {
			re.append(get(R.string.random_game));
		}

		re.append(NEWLINE);

		re.append(get(R.string.rows_cols_types) + ": " + game.getRows() + "*"
				+ game.getCols() + "*" + game.getBubbleTotalTypes());

		re.append(NEWLINE);

		re.append(get(R.string.game_mode)
				+ ": "
				+ get(Helper.getStringResourceID(game.getGameMode()
				.name())));
		re.append(NEWLINE);
		re.append(get(R.string.final_score) + ": " + game.getScore());
		re.append(NEWLINE);

		re.append(get(R.string.tap_count) + "=" + game.getTapCount());
		re.append(NEWLINE);

		re.append(get(R.string.largest_single_score)  + ": "
				+ game.getLargestSingleScore());
		re.append(NEWLINE);

		re.append(get(R.string.consumed_time) + ": " + game.getConsumedTime());

		return re.toString();
	}

	/**
	 * The suffix depends on layout preferences. UnifiedStructure wins outright with "us";
	 * otherwise later checks overwrite earlier ones, so tiny plus small gives "game.save_sb", and
	 * with none set the key is "game.save_" with a trailing underscore.
	 */
	public static String getSaveFileName(int orientation,
	                                     SharedPreferences sharedPreferences) {
		String suffix = "";
		if (sharedPreferences.getBoolean("UnifiedStructure", false)) {
			suffix = "us";
		} else {
			if (sharedPreferences.getBoolean("UseTinyBubble", false)) {
				suffix = "tb";
			}
			if (sharedPreferences.getBoolean("UseSmallBubble", false)) {
				suffix = "sb";
			}
			if (sharedPreferences.getBoolean("UnifiedStructure2", false)) {
				suffix = "us2";
			}
		}
		return SAVE_FILE_NAME + '_' + suffix;
	}

	/**
	 * Reverses saveGame: Base64 decode, then Java deserialization into a Game. With no stored
	 * value savedGame stays null, so resumeGame starts a new game; a decode failure starts one at
	 * once.
	 */
	private void loadSavedGame() {
		String value = gameStatusPreferences.getString(getSaveFileName(
				orientation, sharedPreferences), null);
		if (value == null) {
			logger.error("who stolen my saved file?!");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("try to restore game from file which located:" + value);
		}
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					Base64.decode(value, Base64.DEFAULT));
			ObjectInputStream objectInputStream = new ObjectInputStream(
					byteArrayInputStream);
			savedGame = (Game) objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Throwable e) {
			logger.error("when try to resume game", e);
			newGame();
		}

	}

	/**
	 * Passes false for a restored game and true for a fresh one, so setGame can tell the two cases
	 * apart.
	 */
	private void resumeGame() {
		if (savedGame != null) {
			bbView.setGame(savedGame, false);
		} else {
			newGame();
		}
	}

	/**
	 * Reads level and mode IDs from preferences (defaults Normal and the mode's default) and
	 * builds a 10x10 game; the view's size() callback later receives the board size.
	 */
	private void newGame() {
		int level = sharedPreferences.getInt("GameLevel",
				Game_Level.Normal.getID());
		if (logger.isDebugEnabled()) {
			logger.debug("game level is " + Game_Level.getFromID(level));
		}

		int mode = sharedPreferences.getInt("GameMode", Game_Mode
				.defaultValue().getID());
		if (logger.isDebugEnabled()) {
			logger.debug("game mode is " + Game_Mode.getFromID(mode));
		}

		final Game game = new Game(10, 10, Game.Game_Mode.getFromID(mode),
				Game.Game_Level.getFromID(level));
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("gameMode", game.getGameMode().toString());
		parameters.put("gameLevel", game.getGameLevel().toString());
		// The orientation parameter is only added for portrait or landscape values.
		if (orientation == Configuration.ORIENTATION_PORTRAIT){
			parameters.put("orientation", "PORTRAIT");
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			parameters.put("orientation", "LANDSCAPE");
		}

		Helper.onEvent("NEW_GAME", parameters);
		bbView.setGame(game, true);
	}


	/**
	 * Releasing an existing pool before building a new one keeps repeated calls from holding two
	 * pools; the five sample IDs are kept for the play methods.
	 */
	public void initSounds() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (soundPool != null) {
			soundPool.release();
		}
		soundPool = createSoundPool();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		scoreSoundID = soundPool.load(BubbleBreaker.this, R.raw.bubble_pop, 1);
		gameOverSoundID = soundPool.load(BubbleBreaker.this, R.raw.game_over, 1);
		highRecordSoundID = soundPool.load(BubbleBreaker.this, R.raw.yeah, 1);

		tickSoundID = soundPool.load(BubbleBreaker.this, R.raw.cowbell, 1);
		timeOverSoundID = soundPool.load(BubbleBreaker.this, R.raw.schoolbell, 1);
	}

	/**
	 * Single place that picks the pool construction; it currently uses the Builder-based variant.
	 */
	protected SoundPool createSoundPool() {
		return createNewSoundPool();
	}

	/**
	 * Needs API 21 for SoundPool.Builder and AudioAttributes.
	 */
	@TargetApi(21)
	protected SoundPool createNewSoundPool() {
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				// 设置音频流的合适属性
				.setUsage(AudioAttributes.USAGE_GAME)
				// 设置音频的类型
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		return new SoundPool.Builder()
				// 传入音频属性
				.setAudioAttributes(audioAttributes)
				// 设置最多可容纳100个音频流
				.setMaxStreams(100).build();
	}

	/**
	 * Pre-Builder constructor with the same 100-stream limit on the music stream.
	 */
	protected SoundPool createOldSoundPool() {
		return new SoundPool(100,
				AudioManager.STREAM_MUSIC, 100);
	}

	/**
	 * Each play method does nothing when sound effects are off, and it refreshes the volume before
	 * playing.
	 */
	private void playScoreSound(int score) {
		if (playSound) {
			updateSoundVolume();
			soundPool.play(scoreSoundID, streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}


	private void playGameOverSound(int score) {
		if (playSound) {
			updateSoundVolume();
			soundPool
					.play(gameOverSoundID, streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}

	private void playHighRecordSound() {
		if (playSound) {
			updateSoundVolume();
			soundPool.play(highRecordSoundID, streamVolume, streamVolume, 1, 0,
					1.0f);
		}
	}

	/**
	 * Integer volume divided by the maximum in float; for example 5 of 15 gives about 0.33 for
	 * both channels.
	 */
	private void updateSoundVolume() {
		streamVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolume = streamVolume
				/ audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void playTickSound() {
		if (playSound) {
			updateSoundVolume();
			soundPool.play(tickSoundID, streamVolume, streamVolume, 1, 0,
					1.0f);
		}

	}

	private void playTimeOverSound() {
		if (playSound) {
			updateSoundVolume();
			soundPool
					.play(timeOverSoundID, streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Helper.onStartActivity(this);
		playSound = sharedPreferences.getBoolean("SoundEffect", true);
		final Game game = getGame();
		if (game == null) {
			logger.error("Game is null!");
			return;
		}
		final TextView modeTextView = (TextView) findViewById(R.id.content_mode);
		modeTextView.setText(Helper.getStringResourceID(game.getGameMode()
				.name()));

		getScoreLabel().setText(String.valueOf(game.getScore()));

		// One hint per start: the first start shows the goal hint and the next shows the customize
		// hint. No hints are shown for leaderboard launches or from the sixth launch on.
		if (ACTION_LEADERBOARD.equals(actionName) || Helper.getLaunchTimes() >= 6) {
			// no tip any longer
		} else {
			if (!showGameHint) {
				showGameHint = true;
				Toast.makeText(BubbleBreaker.this,
						R.string.go_score_as_much_as_you_can_,
						Toast.LENGTH_SHORT).show();
			} else if (!showChangeColor) {
				showChangeColor = true;
				Toast.makeText(BubbleBreaker.this,
						R.string.you_can_customize_bubbles, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Static, so each hint appears at most once while the process lives, even across new activity
	 * instances.
	 */
	private static boolean showGameHint = false;
	private static boolean showChangeColor = false;

	private TextView scoreLabel;

	/**
	 * Looks up the same content_score view that onCreate also stores in scoreTextView.
	 */
	private TextView getScoreLabel() {
		if (scoreLabel == null) {
			scoreLabel = (TextView) findViewById(R.id.content_score);
		}
		return scoreLabel;
	}

	@Override
	protected void onStop() {
		super.onStop();
		HistoryScoreManager.getInstance(this).saveHistoryScore();
		Helper.onStopActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		onGoing = true;
		if (gameOver) {
			this.finish();
		}
		BubbleColorManager.initial(this);
		startTime = System.currentTimeMillis();
		if (getGame() != null && !getGame().isDead() && getGame().getGameMode() == Game_Mode.Time_Attack) {
			leftTimeHandler.sleep(10);
		}
	}

	/**
	 * Formats whole seconds as three zero-padded digits by truncation: 125.4 gives "125", 42.7
	 * gives "042", 7.9 gives "007", and anything at or below 0 gives "000".
	 */
	private String getLeftTimeString(double leftTime) {
		if (leftTime <= 0) {
			return "000";
		}
		if (leftTime >= 100) {
			return (int) leftTime + "";
		} else if (leftTime >= 10) {
			return "0" + (int) leftTime;
		} else if (leftTime < 10) {
			return "00" + (int) leftTime;
		}
		return "";
	}

	/**
	 * Time-attack countdown driven by delayed message 0. Each tick computes left ms = 120000 -
	 * banked seconds*1000 - ms since startTime; for example 100 s banked and 15 s into this
	 * interval gives 5000 ms, shown as "005" with a tick sound.
	 */
	class LeftTimeHandler extends Handler {

		/**
		 * Makes sure the hurry toast appears once per round; restartGame clears it.
		 */
		boolean warned = false;

		@Override
		public void handleMessage(Message msg) {
			if (!onGoing) {
				return;
			}
			long consumeTime = (System.currentTimeMillis() - startTime);
			long consumedTime = getGame().getConsumedTime() * 1000;
			long leftTimeInMS = totalLeftTime - consumedTime - consumeTime;
			double leftTime = (leftTimeInMS + 0.0) / 1000;
			final String leftTimeString = getLeftTimeString(leftTime);

			getLeftTimeTextView().setText(leftTimeString);
			// Half a second past zero the round ends: the largest connected group is cleared as a
			// final bonus, and the label shows the score before it with "+N" beside it, after the
			// count-up animation has been cancelled.
			if (leftTime < -0.5) {
				int score = getGame().clearLargestConnected();
				playTimeOverSound();
				BubbleBreaker.this.scoreTextView.setText(""
						+ (getGame().getScore() - score));
				scoreTextHandler.removeCallbacksAndMessages(null);
				BubbleBreaker.this.scoreAddTextView.setText("+" + score);
				getGame().suicide();
				gameover();
			} else {
				if (leftTime <= 10) {
					playTickSound();
					if (!warned) {
						Toast.makeText(BubbleBreaker.this, R.string.hurry,
								Toast.LENGTH_SHORT).show();
						warned = true;
					}
				}
				// Ticks every second normally and every 500 ms at or below zero, so the -0.5 s
				// cutoff is caught quickly.
				if (leftTime <= 0) {
					sleep(500);
				} else {
					sleep(1000);
				}
			}
		}

		/**
		 * Removing pending message 0 first keeps at most one tick queued, so repeated calls from
		 * onResume and restartGame don't speed up the countdown.
		 */
		public void sleep(long timeout) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), timeout);
		}
	}

	final LeftTimeHandler leftTimeHandler = new LeftTimeHandler();

	protected TextView getLeftTimeTextView() {
		return (TextView) findViewById(R.id.left_time);
	}

	/**
	 * Null before the view is bound; callers check for it.
	 */
	private Game getGame() {
		if (bbView == null) {
			return null;
		}
		return bbView.getGame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onGoing = false;
		calculateTime();
	}

	/**
	 * Adds whole seconds only and then moves startTime to now, so a sub-second remainder is not
	 * carried over; an interval of 2.7 s adds 2.
	 */
	private void calculateTime() {
		if (getGame() != null) {
			long now = System.currentTimeMillis();
			long length = now - startTime;
			getGame().increaseConsumedTime((int) (length / 1000));
			startTime = now;
		}
	}

	private void cleanUpSavedGame() {
		gameStatusPreferences
				.edit()
				.remove(getSaveFileName(orientation, sharedPreferences))
				.apply();
	}

	/**
	 * Closes the object stream before reading the buffer so every byte is written out; the 2 KB
	 * size is only the starting capacity. The preference write is applied asynchronously.
	 */
	private void saveGame() throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024 * 2);
		ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
		oos.writeObject(getGame());
		oos.flush();
		oos.close();
		byteArrayOutputStream.close();
		String value = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
		if (logger.isDebugEnabled()) {
			logger.debug("try to save game to file :" + value);
		}
		gameStatusPreferences
				.edit()
				.putString(getSaveFileName(orientation, sharedPreferences),
						value).apply();
	}

	/**
	 * A dead game removes the save instead of writing one, and a failed write also removes it, so
	 * no stale or partial save remains.
	 */
	private void saveGameStatus() {
		if (getGame() == null) {
			return;
		}
		if (getGame().isDead()) {
			cleanUpSavedGame();
			return;
		}
		try {
			saveGame();
		} catch (Throwable e) {
			logger.error("when try to save game status", e);
			cleanUpSavedGame();
		}
	}

	@Override
	public void onBackPressed() {
		calculateTime();
		saveGameStatus();
		super.onBackPressed();
	}

	/**
	 * Both rollback items (action_rollback and action_rollback2) are always shown, hidden, enabled
	 * and disabled together.
	 */
	MenuItem rollbackActionItem;
	MenuItem rollbackActionItem2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		rollbackActionItem = menu.findItem(R.id.action_rollback);
		rollbackActionItem2 = menu.findItem(R.id.action_rollback2);
		return super.onCreateOptionsMenu(menu);
	}

	boolean allowRollBack = false;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final Game game = getGame();
		if (game == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		allowRollBack = game.isRollBackable() && !game.isDead();
		rollbackActionItem.setVisible(allowRollBack);
		rollbackActionItem.setEnabled(allowRollBack);

		rollbackActionItem2.setVisible(allowRollBack);
		rollbackActionItem2.setEnabled(allowRollBack);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The reflective call makes the overflow menu show icons; failures are only printed.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			// show icons in the overflow menu
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			final Game game = getGame();
			MenuItem restart = menu.findItem(R.id.action_restart);
			// Restart is enabled only when the game reports it can restart.
			restart.setEnabled(game != null && game.isRestartable());
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itm) {
		final Game game = getGame();
		if (game == null) {
			return super.onOptionsItemSelected(itm);
		}
		switch (itm.getItemId()) {
			case R.id.action_intro:

				String content = getResources().getString(R.string.introduction_content);
				content = Helper.replaceReferrences(getResources(), content);

				// Two dialogs open one after the other: the text introduction and the instruction
				// image, the latter shown on top.
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.introduction)
						.setMessage(content)
						.setPositiveButton(R.string.ok, null).show();
				{
					ImageView image = new ImageView(this);
					image.setImageResource(R.drawable.cbb_instruction);
					new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(R.string.introduction)
							.setPositiveButton(R.string.ok, null).setView(image).create().show();
				}
				break;
			case R.id.action_statistic:
				try {
					int[] statistics = game.statistic();
					BubbleStatisticDialog statisticDialog = new BubbleStatisticDialog(
							this, statistics);
					statisticDialog.show();
					statisticDialog.setFeatureDrawableResource(0, R.drawable.statistics_icon);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.action_hint:
			case R.id.action_hint2:
				game.hintToChoose();
				bbView.invalidate();
				break;
			case R.id.action_rollback:
			case R.id.action_rollback2:
				// After rolling back, the animation is cancelled and targetScore is set to the
				// restored score, so the label jumps straight there instead of counting.
				game.rollBack();
				targetScore = game.getScore();
				scoreTextHandler.removeCallbacksAndMessages(null);
				BubbleBreaker.this.getScoreLabel().setText(
						String.valueOf(game.getScore()));
				bbView.invalidate();
				allowRollBack = game.isRollBackable();
				invalidateOptionsMenu();
				break;
			case R.id.action_giveup:
				// Giving up needs confirmation; it kills the game and runs the normal gameover
				// path.
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.giveup)
						.setMessage(R.string.whether_want_giveup)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
															int which) {
										getGame().suicide();
										gameover();
									}
								}).setNegativeButton(R.string.no, null).show();
				break;
			case R.id.action_restart:
				if (getGame().isRestartable()) {
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.giveup)
							.setMessage(R.string.whether_want_restart)
							.setPositiveButton(R.string.yes,
									(dialog, which) -> restartGame()).setNegativeButton(R.string.no, null).show();
				}
				break;
			default:
				return super.onOptionsItemSelected(itm);
		}

		return true;
	}

	/**
	 * Inflater created in onCreate and used for the result panel layout.
	 */
	private LayoutInflater factory;
	private static final String PLAYER_NAME = "player.name";

	/**
	 * Shows the modal result dialog with the report, a name field, a submit button and a view-top
	 * button. Its buttons restart the game or close the screen, and back also closes it.
	 */
	private void showResultPanel() {
		final View textEntryView = factory.inflate(
				R.layout.game_result_dialog, null);
		TextView playerNameLabel = (TextView) textEntryView
				.findViewById(R.id.player_name_label);
		final EditText editText = (EditText) textEntryView
				.findViewById(R.id.player_name_edit);

		final TextView textView = (TextView) textEntryView
				.findViewById(R.id.game_report);

		final Button button = (Button) textEntryView
				.findViewById(R.id.submit_score_button);
		final ProgressBar progressBar = (ProgressBar) textEntryView
				.findViewById(R.id.submit_progress);
		final TextView placeInfo = (TextView) textEntryView
				.findViewById(R.id.place_info);

		final ImageButton viewTopButton = (ImageButton) textEntryView
				.findViewById(R.id.want_view_top_scores_button);

		textView.setText(getGameStatistic());
		// Outside time attack the count-up is cancelled and the final score is shown at once.
		if (getGame().getGameMode() != Game_Mode.Time_Attack) {
			scoreTextHandler.removeCallbacksAndMessages(null);
			scoreTextView.setText(String.valueOf(getGame().getScore()));
		}

		editText.setText(sharedPreferences.getString(PLAYER_NAME, "player"));
		editText.setSingleLine();
		editText.clearFocus();

		progressBar.setVisibility(View.GONE);
		placeInfo.setText("");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_send)
				.setTitle(R.string.game_over_title)
				.setView(textEntryView)
				.setPositiveButton(R.string.restart, (dialog, whichButton) -> {
					dialog.dismiss();
					restartGame();
				})
				.setNeutralButton(R.string.ok, (dialogInterface, i) -> {
					dialogInterface.dismiss();
					BubbleBreaker.this.finish();
				})
				.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
					if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
						dialogInterface.dismiss();
						BubbleBreaker.this.finish();
					}
					return false;
				})
				.setOnDismissListener(dialog -> {
					logger.info("onDismiss");
					// On dismiss a full-screen ad may show, at most once per 4 minutes; the
					// timestamp only moves when the ad actually showed.
					if (Helper.showAd(this) && Helper.getLaunchTimes() >= 2) {
						if (System.currentTimeMillis() > lastShowFullAdTimestamp + 4 * 60 * 1000) {
							if (AdViewHelper.getInstance()
									.showFullScreenAd()) {
								lastShowFullAdTimestamp = System.currentTimeMillis();
							}
						}
					}

				});

		try {
			AlertDialog dialog = builder.show();
			// The dialog can't be dismissed by touch outside or by cancel, so one of its actions
			// has to end it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			boolean unifiedStyle = sharedPreferences.getBoolean("UnifiedStructure", false)
					|| sharedPreferences.getBoolean("UnifiedStructure2", false);
			// Scores go to Play Games only for non-challenge games in a unified layout while
			// signed in; otherwise they go to the game's own server through Helper.
			boolean showLeaderboardButton = challengeTime == null
					&& unifiedStyle
					&& GooglePlayServiceProxy.getInstance().isSignedIn();
			// Submit handler: the progress bar shows and the button disables during a submission.
			// Play path: submit, then open the weekly leaderboard and finish; with no leaderboard
			// id the button is enabled again.
			View.OnClickListener listener = v -> {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				progressBar.setLayoutParams(params);

				progressBar.setVisibility(View.VISIBLE);
				button.setEnabled(false);
				if (showLeaderboardButton) {
					String leaderBoardID = getLeaderBoardId(getGame(), this);
					if (leaderBoardID == null) {
						progressBar.setVisibility(View.GONE);
						button.setEnabled(true);
						return;
					}
					GooglePlayServiceProxy.getInstance()
							.getLeaderboardsClient()
							.submitScoreImmediate(leaderBoardID, getGame().getScore())
							.addOnSuccessListener(scoreSubmissionData -> {
								dialog.cancel();
								GooglePlayServiceProxy.getInstance()
										.getLeaderboardsClient()
										.getLeaderboardIntent(
												leaderBoardID,
												LeaderboardVariant.TIME_SPAN_WEEKLY)
										.addOnCompleteListener(this, task -> {
											logger.info("getLeaderboardIntent");
											if (task.isSuccessful()) {
												startActivityForResult(task.getResult(), 9237);
											} else {
												Util.handleException(this, task.getException(), getString(R.string.leaderboards_exception));
											}
											finish();
										});
							})
							.addOnFailureListener(e -> Util.handleException(BubbleBreaker.this, e, getString(R.string.leaderboards_exception)));
					Helper.onEvent("GooglePlay_SUBMIT_SCORE");
				} else {
					// The typed name is stored so the next result dialog fills it in.
					sharedPreferences.edit().putString(PLAYER_NAME, editText.getText().toString()).apply();

					// Sends the score to Helper.submitScore in the background and parses the reply
					// as a rank; any failure leaves -1. A positive rank is shown and hides the
					// button, and anything else shows a connection failure and re-enables the
					// button.
					class SubmitScoreTask extends AsyncTask<Game, Integer, Integer> {
						@Override
						protected Integer doInBackground(final Game... games) {
							final Game game = games[0];
							int position = -1;
							try {
								String positionText = Helper.submitScore(
										editText.getText().toString(),
										game.getGameMode().toString(),
										game.getRows(),
										game.getCols(),
										game.getBubbleTotalTypes(),
										game.getTapCount(),
										game.getScore(),
										game.getLargestSingleScore(),
										game.getConsumedTime(),
										game.getChallengeTime(),
										game.getAwardScore()
								);
								position = Integer.parseInt(positionText);
							} catch (final Exception e) {
								logger.error("when submit score", e);
							}

							if (logger.isInfoEnabled()) {
								logger.info("position:" + position);
							}
							return position;
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
						}

						@Override
						protected void onPostExecute(Integer result) {
							progressBar.setVisibility(View.GONE);
							if (result > 0) {
								placeInfo.setText(BubbleBreaker.this.get(R.string.current_score_ranking_no)
										+ result);
								button.setVisibility(View.GONE);
							} else {
								placeInfo.setText(R.string.failed_to_connect);
								button.setEnabled(true);
							}
						}
					}
					new SubmitScoreTask().execute(getGame());
					Helper.onEvent("SUBMIT_SCORE");
				}
			};


			// Dialog buttons, view-top and submit all stay disabled for the first second; the
			// delayed task enables them after 1000 ms.
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

			if (showLeaderboardButton) {
				viewTopButton.setImageResource(R.drawable.google_play_service_small);
				editText.setVisibility(View.GONE);
				playerNameLabel.setVisibility(View.GONE);
			} else {
				viewTopButton.setImageResource(R.drawable.podium);
			}

			viewTopButton.setEnabled(false);
			button.setEnabled(false);

			new Handler().postDelayed(() -> {
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
				// Restart is only enabled if the game allows it.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(getGame().isRestartable());
				viewTopButton.setEnabled(true);
				if (getGame().getGameMode() == Game_Mode.Time_Attack) {
					// A time-attack game that consumed more than 130 s (120 + 10) cannot be
					// submitted; the listener is never attached.
					if (getGame().getConsumedTime() > ((totalLeftTime / 1000) + 10)) {
						button.setEnabled(false);
						Toast.makeText(this, "Seems spend too long in time attack mode, disable submit button!", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				button.setOnClickListener(listener);
				button.setEnabled(true);
			}, 1000);

			// View-top: opens the Play Games leaderboard for this configuration, or the app's own
			// top scores screen with mode, size, types and challenge day as extras, then finishes.
			viewTopButton.setOnClickListener(v -> {
				dialog.cancel();
				if (showLeaderboardButton) {
					String leaderBoardID = getLeaderBoardId(getGame(), this);
					if (leaderBoardID == null) {
						return;
					}
					GooglePlayServiceProxy.getInstance()
							.getLeaderboardsClient()
							.getLeaderboardIntent(leaderBoardID)
							.addOnCompleteListener(task -> {
								if (task.isSuccessful()) {
									startActivityForResult(task.getResult(), 8534);
								} else {
									Util.handleException(BubbleBreaker.this, task.getException(), getString(R.string.leaderboards_exception));
								}
								finish();
							});
					Helper.onEvent("GooglePlay_VIEW_TOP");
				} else {
					Intent intent = new Intent();
					intent.setClass(BubbleBreaker.this,
							ViewTopScoresActivity.class);

					Game game = getGame();
					intent.putExtra(MODE, game.getGameMode().toString());
					intent.putExtra(ROWS, game.getRows());
					intent.putExtra(COLS, game.getCols());
					intent.putExtra(TYPES, game.getBubbleTotalTypes());
					intent.putExtra(CHALLENGE_DAY, game.getChallengeTime());

					startActivity(intent);
					Helper.onEvent("VIEW_TOP_AFTER_COMMIT");
					finish();
				}
			});
		} catch (Exception e) {
			logger.warn("when show submitDialog", e);
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		logger.info("finish triggered");
	}

	public static final String CHALLENGE_DAY = "challengeDay";
	/**
	 * Static, and set 2 minutes in the past, so with the 4-minute gap the first full-screen ad
	 * becomes possible 2 minutes after the class is loaded.
	 */
	private static long lastShowFullAdTimestamp = System.currentTimeMillis() - totalLeftTime;

	/**
	 * Resets the round flags and timing, restarts the countdown in time attack, and clears the
	 * score labels and the hurry warning.
	 */
	protected void restartGame() {
		Game game = getGame();
		if (game == null) {
			this.finish();
		}
		gameOver = false;
		game.restart();
		onGoing = true;
		startTime = System.currentTimeMillis();

		if (game.getGameMode() == Game_Mode.Time_Attack) {
			leftTimeHandler.sleep(10);
		}

		bbView.invalidate();
		scoreTextView.setText("0");
		scoreAddTextView.setText("");
		if (leftTimeHandler != null) {
			leftTimeHandler.warned = false;
		}
	}

	/**
	 * Builds an R.string field name from the board and looks it up by reflection. For example 10
	 * rows, 10 columns, 5 level types and Standard give "leaderboard_10x10x5_standard" after
	 * lowercasing; any lookup failure returns null, and callers stop on null.
	 */
	public static final String getLeaderBoardId(Game game, Context context) {
		String stringFieldName = "leaderboard_" + game.getRows() + "X"
				+ game.getCols() + "X" + game.getGameLevel().getBubbleTypes()
				+ "_" + game.getGameMode().name();
		logger.info("stringFieldName={}", stringFieldName);
		int score_board_id;
		try {
			Field field = R.string.class.getField(stringFieldName
					.toLowerCase());
			score_board_id = field.getInt(null);
		} catch (Exception e) {
			logger.error("getLeaderBoardId", e);
			return null;
		}
		return context.getString(score_board_id);
	}

}
