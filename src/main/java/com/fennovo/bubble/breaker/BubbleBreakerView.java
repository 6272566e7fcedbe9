/*
 * Draws a bubble-elimination game grid and turns touch and D-pad input into choices on a Game.
 * onSizeChanged gets the tile size, grid size and offsets from determineLayout. It may instead
 * redirect to a leaderboard or top-scores screen, resizes a 10x10 game to fit, and builds one
 * bitmap plus text and badge colours per bubble type. Input calls choose or chooseSelected, and
 * scored compares the score before and after; a gain starts showMovingBubbles, which replays the
 * game's movement steps as animations paced by RefreshHandler while inMoving makes input handlers
 * return false. onDraw reads either the live matrix or the current step's matrix and draws
 * bubbles, selection borders, the selection badge, per-type counts and animated groups.
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.lanrilix.bubble.creator.BubbleCreator;
import com.lanrilix.bubble.creator.HueColorFilterGenerator;
import com.fennovo.android.common.GooglePlayServiceProxy;
import com.fennovo.android.common.Util;
import com.fennovo.bubble.breaker.model.Border;
import com.fennovo.bubble.breaker.model.BubbleState;
import com.fennovo.bubble.breaker.model.BubblesDisappear;
import com.fennovo.bubble.breaker.model.BubblesMovement;
import com.fennovo.bubble.breaker.model.BubblesMovementsAtOneTime;
import com.fennovo.bubble.breaker.model.Direction;
import com.fennovo.bubble.breaker.model.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * View that draws a BubbleBreaker game.
 */
public class BubbleBreakerView extends View {

	final static Logger logger = LoggerFactory.getLogger(BubbleBreakerView.class);

	/**
	 * The size in pixels of the tiles we use to draw the bubbles.
	 */
	private int tileSize = 28;

	/**
	 * Paint for drawing the bubbles.
	 */
	private final Paint paint = new Paint();

	/**
	 * The game itself
	 */
	private Game game;

	private Context context;
	/**
	 * size() and gameover() are called on this without a null test, so it must be set before the
	 * first layout of a new game and before any scoring move; only scored() tolerates null.
	 */
	private GameListener gameListener;

	/**
	 * When true, the next accepted onSizeChanged reports the grid size to gameListener; setGame
	 * sets it and a resize forces it true.
	 */
	private boolean newGame = true;
	/**
	 * When true, onSizeChanged only redirects to a score screen and onDraw draws nothing.
	 */
	private boolean jumpToLeaderBoard = false;
	/**
	 * if make it true, don't draw anything on canvas
	 */
	private boolean noDraw = false;
	/**
	 * Compared only with Configuration.ORIENTATION_PORTRAIT; any other value is handled as
	 * landscape.
	 */
	private int orientation;

	/**
	 * Indexed by the bubble type values stored in the game matrix; rebuilt whenever tileSize
	 * changes because each bitmap is tileSize square.
	 */
	private Bitmap[] bubbleTypes;
	/**
	 * Text colour per bubble type, used for the remaining counts and the selection badge number.
	 */
	private int[] bubbleFontColors;
	/**
	 * Badge background per bubble type; filled with -1 in init until
	 * createBubbleTypesAndRelatedColors computes real values.
	 */
	private int[] selectNumberBackgroundColors;
	private BubbleCreator bubbleCreator;

	/**
	 * When false, a scoring move skips all animation and only checks for game over.
	 */
	private boolean showBubbleMotion;

	/**
	 * When true, animation starts at step 0, the disappearing step; otherwise it starts at step 1.
	 */
	private boolean showBubbleDisappear;

	/**
	 * start X coordinate of main panel
	 */
	private int mainPanelStartX;

	/**
	 * if autoEliminate is true, when you touch a color, without touch up, after short interval, game will auto-eliminate this color.
	 */
	private boolean autoEliminate = false;
	/**
	 * Created only when the AutoEliminate preference was on at init, matching the flag that guards
	 * its use in onTouchEvent.
	 */
	private AutoEliminateHandler autoEliminateHandler;
	/**
	 * Press start time and position, used to tell a long press (over 300 ms) from a drag (over 20
	 * px in either axis).
	 */
	private long touchDownTimestamp;
	private float[] touchDownXY = new float[]{0.0f, 0.0f};
	public BubbleBreakerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public BubbleBreakerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Reads the AutoEliminate option from the GameOption preferences; the same preferences object
	 * is later read by onSizeChanged.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		// Set up the paint with which to draw the vector
		paint.setAntiAlias(true);
		bubbleFontColors = BubbleColorManager.getBubbleColors();
		selectNumberBackgroundColors = new int[bubbleFontColors.length];
		Arrays.fill(selectNumberBackgroundColors, -1);
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.sharedPreferences = context.getSharedPreferences("GameOption", Context.MODE_PRIVATE);
		autoEliminate = sharedPreferences.getBoolean("AutoEliminate", false);
		if(autoEliminate) {
			autoEliminateHandler = new AutoEliminateHandler();
		}
	}

	public Game getGame() {
		return game;
	}

	/**
	 * Passing newGame true makes the next accepted size change call gameListener.size with the
	 * layout's grid size.
	 */
	public void setGame(Game game, boolean newGame) {
		this.game = game;
		this.newGame = newGame;
		if (logger.isInfoEnabled()) {
			logger.info("set Game in, {}", game);
		}
	}

	/**
	 * 1: vertical (portrait);
	 * @param screenOrientation
	 */
	public void setOrientation(int screenOrientation) {
		orientation = screenOrientation;
	}

	/**
	 * @param jumpToLeaderBoard the jumpToLeaderBoard to set
	 */
	public void setJumpToLeaderBoard(boolean jumpToLeaderBoard) {
		this.jumpToLeaderBoard = jumpToLeaderBoard;
	}

	public void setNoDraw(boolean noDraw) {
		this.noDraw = noDraw;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (logger.isDebugEnabled()) {
			logger.debug("onSizeChanged {} {} <- {} {} ", new Object[] { w, h, oldw, oldh });
		}
		if (this.game == null) {
			return;
		}
		// A size equal to the previous one with width and height swapped, such as 800x480 after
		// 480x800, returns here and keeps the earlier layout.
		if (oldw == h && oldh == w) {
			// current onSizeChanged is the second detect
			return;
		}
		// Sizes whose shape disagrees with the requested orientation, for example w=800 and h=480
		// in portrait, are ignored so the layout is only computed for the intended shape.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) { // vertical
			if (w > h) {
				if (logger.isWarnEnabled()) {
					logger.warn("ignore this size changed!");
				}
				return;
			}
		}
		else { // default horizontal
			if (h > w) {
				if (logger.isWarnEnabled()) {
					logger.warn("ignore this size changed!");
				}
				return;
			}
		}
		// The layout fields are copied into the view; onDraw, touch mapping and tryToGuess all
		// read these copies.
		BubbleBreakerGameLayout layout = determineLayout(context, orientation, w, h);
		tileSize = layout.tileSize;
		colCount = layout.colCount;
		rowCount = layout.rowCount;
		mXOffset = layout.mXOffset;
		mYOffset = layout.mYOffset;
		warpAllow = layout.warpAllow;
		if (logger.isInfoEnabled()) {
			logger.info("row,col:"+rowCount+","+colCount);
		}
		if (jumpToLeaderBoard) {
			Activity activity = (Activity) context;
			// The Play Games leaderboard is opened only for a game without a ChallengeTime extra,
			// in one of the unified grid structures, while signed in; every other case goes to the
			// local top-scores screen. The intent extras must be present.
			if (activity.getIntent().getExtras().getString("ChallengeTime") == null
					&& (sharedPreferences.getBoolean("UnifiedStructure" ,false)
					|| sharedPreferences.getBoolean("UnifiedStructure2" ,false))
					&& GooglePlayServiceProxy.getInstance().isSignedIn()) {
				// A temporary Game with this screen's grid size and the current mode and level is
				// built only to look up the leaderboard id, so the id follows the computed grid
				// rather than the stored game's size.
				String leaderboardId = BubbleBreaker.getLeaderBoardId(new Game(rowCount, colCount, game.getGameMode(), game.getGameLevel()), context);
				if (leaderboardId == null) {
					// With no leaderboard id there is nothing to open, so the activity finishes.
					activity.finish();
					return;
				}
				if (logger.isInfoEnabled()) {
					logger.info("leaderboardId:" + leaderboardId);
				}
				// The request completes asynchronously; the activity finishes in both outcomes,
				// after launching the leaderboard on success or reporting the exception on
				// failure.
				GooglePlayServiceProxy.getInstance().getLeaderboardsClient().getLeaderboardIntent(leaderboardId)
				.addOnCompleteListener(activity,  new OnCompleteListener<Intent>() {
					@Override
					public void onComplete(Task<Intent> task) {
						if (task.isSuccessful()) {
							activity.startActivityForResult(task.getResult(), 2938);
						} else {
							Util.handleException(activity, task.getException(),
									activity.getString(R.string.leaderboards_exception));
						}
						activity.finish();
					}
				});
			}
			else {
				// The top-scores screen gets the mode, the layout's grid size, the number of
				// bubble types and the challenge day, which is null for ordinary games.
				final Intent intent = new Intent();
				intent.setClass(context, ViewTopScoresActivity.class);
				intent.putExtra("mode", game.getGameMode().toString());
				intent.putExtra("rows", layout.rowCount);
				intent.putExtra("cols", layout.colCount);
				intent.putExtra("types", game.getGameLevel().getBubbleTypes());
				intent.putExtra("challengeDay", activity.getIntent().getExtras().getString("ChallengeTime"));
				context.startActivity(intent);
				activity.finish();
			}
			return;
		}
		// When the layout grid differs from the game's, only a 10x10 game is resized and treated
		// as new; a game of any other size returns here before bubble bitmaps are built, and
		// onDraw later builds them lazily.
		if (this.rowCount != this.game.getRows() || this.colCount != this.game.getCols()) {
			if(logger.isWarnEnabled()) {
				logger.warn("game resized!! game original: {}, {}", this.game.getRows(), this.game.getCols());
			}
			if(this.game.getRows()!= 10 || this.game.getCols() != 10) {
				return;
			}
			this.game.resize(rowCount, colCount);
			this.newGame = true;
		}

		if (newGame) {
			gameListener.size(this.rowCount, this.colCount);
		}
		// Failures are only printed; onDraw calls the builder again while the bitmaps, creator or
		// colour arrays are still null.
		try {
			createBubbleTypesAndRelatedColors();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one bitmap per active type at the current tileSize, plus text and badge colours. A
	 * hue-based creator gets hues and its text colours are averaged from the drawn bitmap; a
	 * colour-based creator gets colours and reuses them as text colours.
	 */
	private void createBubbleTypesAndRelatedColors() {
		int numberActive = this.game.getBubbleTotalTypes();
		this.bubbleTypes = new Bitmap[numberActive];
		this.bubbleCreator = BubbleCreatorManager.getCurrentBubbleCreator(getContext()) ;
		setBackgroundColor(BACK_COLOR);

		int[] colors;
		if(bubbleCreator.acceptHueOrColor()) {
			// get hue
			colors = BubbleColorManager.getBubbleHues();
		}
		else {
			// create(or clone) bubble type
			colors = BubbleColorManager.getBubbleColors();
		}
		// When the palette has fewer entries than active types, the manager is reset and the
		// palette read again before colors[x] is indexed.
		if (colors.length < numberActive) {
			BubbleColorManager.reset();
			if(bubbleCreator.acceptHueOrColor()) {
				// get hue
				colors = BubbleColorManager.getBubbleHues();
			}
			else {
				// create(or clone) bubble type
				colors = BubbleColorManager.getBubbleColors();
			}
		}

		// For hue-based creators this array is filled per bubble in the loop below; otherwise the
		// colour list is used as is, indexed by type.
		this.bubbleFontColors = bubbleCreator.acceptHueOrColor() ? new int[bubbleTypes.length] : BubbleColorManager.getBubbleColors();

		Bitmap bubble;
		for (int x = 0; x < numberActive; ++x) {
			bubble = bubbleCreator.createBubble(tileSize, colors[x], x);
			bubbleTypes[x] = bubble;
			if(bubbleCreator.acceptHueOrColor()) {
				this.bubbleFontColors[x] = getAbstractColor(bubble, tileSize, tileSize);
			}
		}

		//create  selectNumberBackgroundColors and alpha for different colors
		this.selectNumberBackgroundColors = new int[numberActive];
		for (int i = 0; i < numberActive; i++) {
			int fontColor = bubbleFontColors[i];
			float[] hsv = new float[3];
			Color.RGBToHSV(Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor), hsv);
			// The first candidate is the RGB inverse at alpha 200; a text colour of (255,200,0)
			// gives (0,55,255), which passes isColorContrastEnough at once.
			int bcolor = Color.argb(200, 255-Color.red(fontColor), 255-Color.green(fontColor), 255-Color.blue(fontColor));
			int count = 0;
			// Each retry takes a random colour, rotates its hue by 180 degrees (negative when the
			// text hue is above 180) and caps alpha at 200.
			while (!isColorContrastEnough(bcolor, fontColor)) {
				count++;
				int r = random.nextInt(0xFF);
				int g = random.nextInt(0xFF);
				int b = random.nextInt(0xFF);
				int random_color = Color.rgb(r,g,b);

				float degree = hsv[0]> 180 ? -180 : 180;
				bcolor = HueColorFilterGenerator.adjustHue(random_color, degree);
				int a = Color.alpha(bcolor) > 200 ? 200 : Color.alpha(bcolor);

				bcolor = Color.argb(a, Color.red(bcolor), Color.green(bcolor), Color.blue(bcolor));
				// After more than 30 retries the badge falls back to translucent black for a light
				// text colour (luma at least 128) or translucent white for a dark one.
				if (count > 30) {
					logger.warn("try too many times when get a background color, use black or white");
					bcolor = (Color.red(fontColor) * 299 + Color.green(fontColor) * 587+ Color.blue(fontColor) * 114) / 1000 >= 128 ? Color.argb(200, 0, 0, 0) : Color.argb(200, 255, 255, 255);
					break;
				}
			}
			selectNumberBackgroundColors[i] = bcolor;
		}

	}

	/**
	 * Two tests must both pass, alpha ignored: luma (weights 299, 587 and 114 per thousand) must
	 * differ by at least 100, and the summed channel distance must be at least 360. For (0,55,255)
	 * against (255,200,0) the lumas are 61 and 193 (gap 132) and the distance is 255+145+255=655,
	 * so it returns true.
	 */
	private boolean isColorContrastEnough(int bcolor, int fontColor) {
		int red = Color.red(bcolor);
		int green = Color.green(bcolor);
		int blue = Color.blue(bcolor);
		int red1 = Color.red(fontColor);
		int green1 = Color.green(fontColor);
		int blue1 = Color.blue(fontColor);
		int y = (red * 299 + green * 587+ blue * 114) / 1000;
		int y1 = (red1 * 299 + green1 * 587+ blue1 * 114) / 1000;
		if (Math.abs(y-y1) < 100) {
			return false;
		}
		if (Math.abs(red-red1)+Math.abs(green-green1)+Math.abs(blue-blue1) <360) {
			return false;
		}
		return true;
	}

	/**
	 * @param bubble which used for extract color
	 * @param width
	 * @param height
	 */
	static int getAbstractColor(Bitmap bubble, int width, int height) {
		// Averages ARGB over the 16 sample points, each given as a fraction of width and height
		// and truncated to a pixel; on a 28 px tile, 0.2 maps to pixel 5 and 0.8 to pixel 22, so
		// every point lies inside the bitmap.
		int int_alpha = 0;
		int red = 0;
		int green = 0;
		int blue = 0;

		// 32 coordinates give 16 points.
		int countOfSamplePoints = samplePoints.length/2;
		int pixel;
		for(int i=0;i<countOfSamplePoints;i++) {
			pixel = bubble.getPixel((int)(samplePoints[i*2]*width), (int)(samplePoints[i*2+1]*height));
			int_alpha += Color.alpha(pixel);
			red += Color.red(pixel);
			green += Color.green(pixel);
			blue += Color.blue(pixel);
		}
		return Color.argb(int_alpha/countOfSamplePoints, red/countOfSamplePoints, green/countOfSamplePoints, blue/countOfSamplePoints);
	}

	/**
	 * static points on the bubble ,which alpha not equal 0.
	 * 4 points (8 coordinates) on quadrant 1, then 4*4 points in total.
	 */
	private static final float[] samplePoints = new float[4*8];
	/**
	 * static points on the bubble ,which alpha not equal 0.
	 * 4 points (8 coordinates) on quadrant 1,
	 */
	private static final float[] samplePointsInQuadrant1 = new float[]{0.2f,0.2f,0.4f,0.4f,0.2f,0.4f,0.4f,0.2f};
	static {
		// prepare sample points, mirroring each point of quadrant 1 into the other quadrants
		for(int i=0;i<samplePointsInQuadrant1.length;i+=2) {
			// Each quadrant-1 point (x,y) is written with its three mirrors (1-x,y), (x,1-y) and
			// (1-x,1-y) at offset i*4; for (0.2,0.4) at i=4 this fills slots 16 to 23 with
			// 0.2,0.4,0.8,0.4,0.2,0.6,0.8,0.6.
			float x = samplePointsInQuadrant1[i];
			float y = samplePointsInQuadrant1[i+1];
			samplePoints[i*4+0] = x;
			samplePoints[i*4+1] = y;
			samplePoints[i*4+2] = 1-x;
			samplePoints[i*4+3] = y;
			samplePoints[i*4+4] = x;
			samplePoints[i*4+5] = 1-y;
			samplePoints[i*4+6] = 1-x;
			samplePoints[i*4+7] = 1-y;
		}
	}

	/**
	 * Offset of the game grid
	 */
	private int mYOffset;

	/**
	 * Offset of the game grid
	 */
	private int mXOffset;

	/**
	 * Grid size from the layout; drawing loops and touch bounds use these rather than the game's
	 * own dimensions.
	 */
	protected int rowCount;
	protected int colCount;

	/**
	 * Pixel tolerance near a tile edge within which tryToGuess tries the neighbouring cell; 8
	 * times the density, so 16 px at density 2.
	 */
	protected int warpAllow;

	/**
	 * Step currently being animated; onDraw reads its bubble matrix, pending column and duration.
	 */
	private BubblesMovementsAtOneTime presentBubblesMovementsAtOneTime;
	/**
	 * Start time of the current step, used by onDraw to interpolate the counts.
	 */
	private long startMovementTimestamp;
	private SharedPreferences sharedPreferences;
	private final static Random random = new Random();

	private static final int BACK_COLOR = Color.BLACK;

	private static class BubbleBreakerGameLayout {
		int tileSize;
		int rowCount;
		int colCount;
		int mXOffset;
		int mYOffset;
		int warpAllow;
	}

	/**
	 * Two layout modes. The unified structures use a fixed grid with the tile limited by both
	 * axes; otherwise the tile comes from dividing the width by a column count chosen from the
	 * bubble-size preference and orientation. The context must be an Activity when Helper is not
	 * yet initialised.
	 */
	private static final BubbleBreakerGameLayout determineLayout(Context context, int orientation, int w, int h) {
		BubbleBreakerGameLayout layout = new BubbleBreakerGameLayout();
		if(!Helper.isInitialed()) {
			Helper.initial((Activity)context);
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("GameOption", Context.MODE_PRIVATE);
		boolean unifiedStructure = sharedPreferences.getBoolean("UnifiedStructure" ,false);
		boolean unifiedStructure2 = sharedPreferences.getBoolean("UnifiedStructure2" ,false);
		boolean useTinyBubble = sharedPreferences.getBoolean("UseTinyBubble" ,false);
		boolean smallBubble = sharedPreferences.getBoolean("UseSmallBubble" ,false);

		boolean tablet = false;
		//for big screens, use screen-scale
		if(!unifiedStructure&&!unifiedStructure2) {
			float dpi = Helper.density;
			tablet =  Helper.screenInch > 6.5f;

			if (Helper.largeScreen && Helper.screenScale - Helper.density > 0.1f) {
				dpi = Helper.screenScale;
				if (tablet) {
					dpi = (float) Math.pow(dpi , 0.6666667f);
				}
				else {
					dpi = (float) Math.pow(dpi , 0.85f);
				}
			}
		}

		// Returned as the edge tolerance; at density 2 it is 16 px.
		int warpAllow = (int) (Helper.density * 8);
		if(logger.isInfoEnabled()) logger.info("warpAllow:"+ warpAllow);
		int tileSize,rowCount,colCount,mXOffset,mYOffset;

		// Example for the first unified structure in landscape at 1280x720: 9 rows and 17 columns,
		// tile=min(1280/19, 720/10)=min(67,72)=67, mXOffset=(1280-18*67)/2=37,
		// mYOffset=(720-603)/2=58, later scaled to 23.
		if (unifiedStructure||unifiedStructure2) {
			if(unifiedStructure2)  {
				rowCount = 13;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) { // vertical
					colCount = rowCount;
					rowCount = 24;
				}
				else {
					colCount = 25;
				}
			} else {
				rowCount = 9;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) { // vertical
					colCount = rowCount;
					rowCount = 16;
				}
				else {
					colCount = 17;
				}
			}
			tileSize = w / (colCount+2);
			int tileSize2 = h / (rowCount+1);
			if(tileSize>tileSize2) tileSize = tileSize2;

			// The width term reserves one extra tile, which onDraw uses for the pending-column
			// strip or the half-tile shift.
			mXOffset = (int) ((w-(colCount+1)*tileSize)*0.5f);
			mYOffset = (int) ((h-(rowCount)*tileSize)*0.5f);
		} else{
			// Example for portrait with default bubbles at 720x1280: typeCount 12, tile 60, then
			// tileSize2=1280/22=58, giving 12 columns and 22 rows with offsets 12 and 2.
			int typeCount = 4;
			if(smallBubble) {
				typeCount= orientation == Configuration.ORIENTATION_PORTRAIT ? 15 : 28;
			}
			else if(useTinyBubble) {
				typeCount= orientation == Configuration.ORIENTATION_PORTRAIT ? 20 :  36;
			}
			else {
				typeCount= orientation == Configuration.ORIENTATION_PORTRAIT ? 10 :  20;

			}
			typeCount += 2;

			tileSize = w/typeCount;
			// Shrinks the tile, if needed, to the largest size at which one more row fits the
			// height than the width-based tile allows.
			int tileSize2 = h/(int)(Math.floor(h/tileSize)+1);
			if(tileSize>tileSize2) tileSize = tileSize2;
			colCount = (int) Math.floor(w/tileSize);
			rowCount = (int) Math.floor(h/tileSize);
			mXOffset = (int) ((w-colCount*tileSize)*0.5f);
			mYOffset = (int) ((h-rowCount*tileSize)*0.5f);
			// One column is given up for the pending-column strip or half-tile shift; in the
			// 720x1280 example the offsets 12 and 2 are below 29, so they grow by 29 and the grid
			// ends at 10 columns by 21 rows.
			colCount--;
			if(mXOffset<tileSize/2) {
				mXOffset+= tileSize/2;
				colCount--;
			}
			if(mYOffset<tileSize/2) {
				mYOffset += tileSize/2;
				rowCount--;
			}
		}
		// Scaling by 0.4 moves the grid up and leaves the rest of the height below it, where
		// onDraw puts the count row; in the 720x1280 example 31 becomes 12.
		mYOffset = (int) (mYOffset*0.4f);
		layout.tileSize = tileSize;
		layout.rowCount = rowCount;
		layout.colCount = colCount;
		layout.mXOffset = mXOffset ;
		layout.mYOffset = mYOffset ;
		layout.warpAllow = warpAllow;
		return layout;
	}

	/**
	 * The arrows move the selection by a row or column delta through chooseNearby; center and
	 * space confirm the selection. Nothing happens while animating or without a game.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if(inMoving) return false;
		if(this.game==null) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			this.game.chooseNearby(-1,0);
			invalidate();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			this.game.chooseNearby(1,0);
			invalidate();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			this.game.chooseNearby(0,-1);
			invalidate();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			this.game.chooseNearby(0,1);
			invalidate();
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SPACE:
			// The score is read before the action so scored can see what it gained.
			int score = game.getScore();
			game.chooseSelected();
			scored(score);
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	/**
	 * A press maps its pixel to a cell using mYOffset and mainPanelStartX, the latter set by the
	 * previous onDraw. Example: mYOffset 12, tile 58, mainPanelStartX 70; a touch at (200,150)
	 * gives row floor(138/58)=2 and col floor(130/58)=2.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(inMoving) return false;
		// Get the coordinates
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		if (this.tileSize <= 0) {
			return false;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			touchDownTimestamp = System.currentTimeMillis();
			touchDownXY[0]=x;
			touchDownXY[1]=y;
			touchDownRowCol = null;
			// calculate touch location, what row and col touched
			int row = (int) Math.floor((y - mYOffset) / tileSize);
			int col = (int) Math.floor((x - mainPanelStartX) / tileSize);
			if(row < 0 || row >= rowCount) {
				this.game.clearChosen();
				return false;
			}
			else if(col < 0 || col >= colCount) {
				// A press left of the grid in a mode with a pending column shows a notice that
				// those bubbles cannot be touched.
				if(col < 0 && this.game.getGameMode().isHasNextCol()) {
					Toast.makeText(getContext(), R.string.untouchable_pending_bubbles_, Toast.LENGTH_SHORT).show();
				}
				this.game.clearChosen();
				return false;
			}
			touchDownRowCol = new int[]{0, 0};
			touchDownRowCol[0] = row;
			touchDownRowCol[1] = col;

			// The matrix may be smaller than the layout grid, so bounds are checked before
			// indexing.
			if (this.game.getBubbles().length <= row) {
				return false;
			}
			if (this.game.getBubbles()[row].length <= col) {
				return false;
			}
			if (this.game.getBubbles()[row][col] == Game.NULL_BUBBLE) {
				this.game.clearChosen();
			}
			int score = game.getScore();
			// When the exact cell cannot be chosen, a nearby cell is tried if the press fell close
			// to a tile edge.
			if(!game.choose(row, col)) {
				tryToGuess(x, y, row, col);
			}
			scored(score);
		}
		else if (action == MotionEvent.ACTION_MOVE || action==MotionEvent.ACTION_UP) {
			// Move and up do nothing unless a group is chosen and the press started inside the
			// grid.
			if(game.getChoosedScore()==0 || touchDownRowCol==null) {
				return true;
			}
			// Beyond 20 px in either axis the gesture counts as a drag and is ignored.
			if( Math.abs(touchDownXY[0] - x)>20 || Math.abs(touchDownXY[1] - y)>20) {
				return false;
			}
			// Held longer than 300 ms, the same cell is chosen a second time and any gain
			// reported; clearing touchDownRowCol makes later events of the gesture return early.
			if(System.currentTimeMillis() > touchDownTimestamp + 300) {
				int score = game.getScore();
				game.choose(touchDownRowCol[0], touchDownRowCol[1]);
				touchDownRowCol = null;
				scored(score);
				return false;
			}
			// Within 300 ms and with autoEliminate on, each move or up queues a message carrying
			// row and column; the handler acts only if the press still points at that cell.
			if(autoEliminate ) {
				Message msg = Message.obtain(autoEliminateHandler, 0, touchDownRowCol[0], touchDownRowCol[1]);
				autoEliminateHandler.sendMessageDelayed(msg, 350);
			}
		}

		return true;
	}

	/**
	 * Cell of the current press; null when the press began outside the grid or after a long press
	 * was handled.
	 */
	private int[] touchDownRowCol;

	/**
	 * Tries only one neighbour, in the order up, left, down, right, taking the first edge that
	 * lies within warpAllow and has a neighbour. With tile 58 and warpAllow 16, an offset of 10
	 * from the top tries the row above.
	 */
	private boolean tryToGuess(float x, float y, int row, int col) {
		if (logger.isDebugEnabled()) {
			logger.debug("try to auto correct user's choose");
		}

		int newRow = row;
		int newCol = col;
		// try to correct choose at final
		int offY = (int) ((y-mYOffset) - row*tileSize);
		int offX = (int) ((x-mainPanelStartX) - col*tileSize);
		boolean chooseSuccess = false;

		// move to upper grid?
		if (offY < warpAllow && newRow > 0) {
			newRow--;
			chooseSuccess = game.choose(newRow, newCol);
		}
		// move to left grid?
		else if (offX < warpAllow && newCol > 0) {
			newCol--;
			chooseSuccess = game.choose(newRow, newCol);
		}
		// move to below grid?
		else if (offY > tileSize - warpAllow && newRow < rowCount - 1) {
			newRow++;
			chooseSuccess = game.choose(newRow, newCol);
		}
		// move to right grid?
		else if (offX > tileSize - warpAllow && newCol < colCount - 1) {
			newCol++;
			chooseSuccess = game.choose(newRow, newCol);
		}
		if (!chooseSuccess) {
			if (logger.isDebugEnabled()) {
				logger.debug(" the choose is not success, so no need to redraw");
			}
			return false;
		}
		else if (logger.isDebugEnabled()) {
			logger.debug("Guess the user want to choose:"+ newRow+","+newCol);
		}
		return true;
	}

	/**
	 * Takes the score from before an action; a gain starts the animation and reports the new total
	 * and the gain, so 120 then 140 reports (140,20). The view is redrawn in every case.
	 */
	private void scored(int score) {
		int newScore = game.getScore();
		int newScoredPoints = newScore - score;
		if(newScoredPoints > 0) {
			if (logger.isInfoEnabled()) {
				logger.info("score:"+ game.getScore());
			}
			showMovingBubbles();
			if(this.gameListener!=null) {
				this.gameListener.scored(newScore, newScoredPoints);
			}
		}
		invalidate();
	}

	public void setShowBubbleMotion(boolean showBubbleMotion) {
		this.showBubbleMotion = showBubbleMotion;
	}

	public void setShowBubbleDisappear(boolean showBubbleDisappear) {
		this.showBubbleDisappear = showBubbleDisappear;
	}


	/**
	 * Index of the next step in game.getMovementSteps().
	 */
	private int movementStepIndex;
	/**
	 * Calls showMovingBubbles again when each step's time is over, which drives the sequence one
	 * step at a time.
	 */
	private final RefreshHandler refreshMovingBubblesHandler = new RefreshHandler();
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			showMovingBubbles();
			invalidate();
		}

		/**
		 * Posts an empty message with a delay; it returns at once without blocking the thread.
		 */
		public void sleep(long delayMillis) {
			this.sendMessageDelayed(obtainMessage(), delayMillis);
		}
	}

	/**
	 * Message what is 0, arg1 the row and arg2 the column; the selection is confirmed only if the
	 * press still points at that cell.
	 */
	class AutoEliminateHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			if( message.what==0 && touchDownRowCol!=null && touchDownRowCol[0]==message.arg1
					&& touchDownRowCol[1] == message.arg2 ) {
				int score = game.getScore();
				game.chooseSelected();
				scored(score);
			}
		}
	}

	/**
	 * Each call starts one step, or a disappear step together with the step after it, then
	 * schedules itself for maxDuration-30 ms later. When the index passes the list end, inMoving
	 * is cleared and game over is checked. A 750 ms disappear with a 4-tile fall (400 ms)
	 * schedules the next call 720 ms later.
	 */
	private void showMovingBubbles() {
		if (!this.showBubbleMotion) {
			checkDead();
			return;
		}
		// Only the first call of a sequence picks the starting step.
		if( !inMoving ) {
			movementStepIndex = showBubbleDisappear ? 0 : 1;
			inMoving = true;
		}
		List<BubblesMovementsAtOneTime> bubblesMovementsAtOneTimes = game.getMovementSteps();
		if(movementStepIndex >= bubblesMovementsAtOneTimes.size()) {
			inMoving = false;
			checkDead();
			return;
		}
		BubblesMovementsAtOneTime currentBubblesMovementsAtOneTime = bubblesMovementsAtOneTimes.get(movementStepIndex++);
		presentBubblesMovementsAtOneTime = currentBubblesMovementsAtOneTime;

		List<Animation> animations = new ArrayList<Animation>();
		// Groups and moving cells are rebuilt for each step, so onDraw only skips and animates the
		// current step's bubbles.
		this.animationMappingOfMovingBubbles.clear();
		this.movingBubbles.clear();
		boolean handleNextPart = true;
		int maxDuration = 0;
		if(currentBubblesMovementsAtOneTime instanceof BubblesDisappear) {
			List<BubbleState> dbs = ((BubblesDisappear)currentBubblesMovementsAtOneTime).getBubbles();

			//create alpha animation
			Animation alphaAnimation = new AlphaAnimation(1f, 0.25f);
			maxDuration = 750;
			alphaAnimation.setDuration(maxDuration);
			animations.add(alphaAnimation);
			DisappearBubblesDefinition dbd = new DisappearBubblesDefinition(alphaAnimation, dbs);

			//add spark and create fade/scale out animation
			float sparkDistance = tileSize*10;
			int size = dbs.size();
			double angle;
			float colNo;
			float rowNo;

			// Burst centre: with autoEliminate, the average cell of the removed bubbles; otherwise
			// the cell the game recorded when it scored.
			if (this.autoEliminate) {
				float total_x = 0;
				float total_y = 0;

				for (BubbleState db: dbs) {
					total_x+=db.colNo;
					total_y+=db.rowNo;
				}
				colNo = total_x/size;
				rowNo = total_y/size;
			}
			else {
				colNo = game.getColNoWhenScore();
				rowNo = game.getRowNoWhenScore();
			}

			for (int i=0; i < size; i++) {
				BubbleState b = dbs.get(i);
				// Angle from the centre to the bubble, with rows growing downward: the same column
				// gives straight down (pi/2) or up (3pi/2); otherwise atan of the slope, plus pi
				// when the bubble lies left of the centre. A bubble two columns right in the same
				// row gets 0.
				if(colNo-b.colNo==0) {
					angle = b.rowNo > rowNo? 0.5*Math.PI: 1.5*Math.PI;
				}
				else {
					angle = Math.atan((b.rowNo*1.0f-rowNo)/(b.colNo-colNo)) + (b.colNo>colNo?0:Math.PI);
				}

				//adjust angel for 2 objects also have vertical position
				if(colNo-b.colNo==0) {
					angle += (Math.random() - 0.5) * Math.PI;
				}
				else {
					angle += (Math.random() - 0.5) * 0.1 * Math.PI;
				}
				AnimationSet set = new AnimationSet(true);

				// Each spark travels 0.3 to 1.3 times sparkDistance (ten tiles) along its angle
				// while a second translation drops it 12 tiles with acceleration; both last 750
				// ms.
				Animation translate = new TranslateAnimation(
						0, 	(int) ((Math.random()+0.3) * Math.cos(angle) * sparkDistance),
						0,	(int) ((Math.random()+0.3) * Math.sin(angle) * sparkDistance));
				translate.setDuration(maxDuration);
				translate.setInterpolator(this.linearInterpolator);
				translate.setRepeatCount(0);
				translate.initialize(10, 10, 10, 10);
				set.addAnimation(translate);

				// fall down
				Animation fall = new TranslateAnimation(
						0, 0,
						0,	sparkDistance*1.2f);
				fall.setDuration(maxDuration);
				fall.setInterpolator(this.accelerateInterpolator);
				fall .setRepeatCount(0);
				fall .initialize(10, 10, 10, 10);

				set.addAnimation(fall);

				animations.add(set);
				dbd.sparkAnimations.add(set);

			}

			Animation fadeOut = new AlphaAnimation(1f, 0.3f);
			fadeOut.setDuration(maxDuration);
			fadeOut.setInterpolator(this.accelerateInterpolator);
			fadeOut .setRepeatCount(0);
			fadeOut .initialize(10, 10, 10, 10);
			// onDraw takes the group's alpha from this fade, from 1 to 0.3.
			dbd.animation = fadeOut;

			animationMappingOfMovingBubbles.add(dbd);
			this.movingBubbles.addAll(dbs);

			// When another step follows, it runs together with the sparks, so the index advances
			// twice in one call; otherwise only the sparks play.
			if(bubblesMovementsAtOneTimes.size() >movementStepIndex) {
				// set handle next part condition
				handleNextPart = true;
				currentBubblesMovementsAtOneTime = bubblesMovementsAtOneTimes.get(movementStepIndex++);
				presentBubblesMovementsAtOneTime = currentBubblesMovementsAtOneTime;
			}
			else {
				handleNextPart = false;
			}
		}

		if(handleNextPart) {
			// Bubbles entering from the pending column get an extra mXOffset/2 of rightward
			// travel.
			int offSet = currentBubblesMovementsAtOneTime.isMovingFromOutside() ? mXOffset/2 : 0;

			for (BubblesMovement bubblesMovement : currentBubblesMovementsAtOneTime.getMovements()) {

				// Time grows with the square root of the distance: 1 tile takes 200 ms, 4 tiles
				// 400 ms, 9 tiles 600 ms.
				int duration = (int) (Math.sqrt(bubblesMovement.getDistance())*200);

				if (duration>maxDuration) {
					maxDuration = duration;
				}

				// Only Down and Right produce travel, of distance times tileSize pixels.
				int yMovement = bubblesMovement.getDirection()==Direction.Down ? bubblesMovement.getDistance() * tileSize : 0;
				int xMovement = bubblesMovement.getDirection()==Direction.Right? offSet+bubblesMovement.getDistance() * tileSize : 0;

				Animation translateAnimation = new TranslateAnimation(
						0, xMovement,
						0,	yMovement);
				translateAnimation.setDuration(duration);
				translateAnimation.setInterpolator(this.accelerateInterpolator);
				translateAnimation.setRepeatCount(0);
				translateAnimation.initialize(10, 10, 10, 10);
				animations.add(translateAnimation);
				List<BubbleState> bubbles = bubblesMovement.getBubbles();
				// Inserted at the front, so the disappear group stays last in the list and its
				// sparks are drawn over the moving bubbles.
				this.animationMappingOfMovingBubbles.add(0, new MovingBubblesDefinition(translateAnimation,  bubbles));
				this.movingBubbles.addAll(bubbles);
			}
		}

		startMovementTimestamp = System.currentTimeMillis();
		// Stored on the step so onDraw can turn elapsed time into a 0 to 1 fraction for the
		// counts.
		currentBubblesMovementsAtOneTime.setMaxDuration(maxDuration);
		for( Animation a: animations) {
			a.startNow();
		}
		// The next step is started 30 ms before the longest animation ends.
		this.refreshMovingBubblesHandler .sleep(maxDuration-30);
	}
	private void checkDead() {
		if(game.isDead()) {
			gameListener.gameover();
		}
	}

	/**
	 * Linear Interpolator
	 */
	private  final LinearInterpolator linearInterpolator = new LinearInterpolator();
	/**
	 * accelerate Interpolator
	 */
	private final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(jumpToLeaderBoard) {
			//Do nothing, as will finish current activity.
			return;
		}
		if (this.noDraw) {
			return;
		}

		if(this.game==null) {
			logger.error("Game is null!");
			return;
		}
		Paint paint = this.paint;
		int tile = this.tileSize;
		int xOffset = this.mXOffset;
		int yOffset = this.mYOffset;
		int rowCount = this.rowCount;
		int colCount = this.colCount;

		// Bitmaps and colours are built lazily when onSizeChanged did not build them or failed.
		if( this.bubbleTypes==null  || bubbleCreator==null || bubbleFontColors==null || selectNumberBackgroundColors==null){
			createBubbleTypesAndRelatedColors();
		}

		Bitmap[] bubbleTypes = this.bubbleTypes;


		// Recomputed each frame; touch mapping reads the value left by the latest draw.
		mainPanelStartX = xOffset;


		//drawing next bubbles to next col
		if(game.getGameMode().isHasNextCol()) {
			mainPanelStartX += tile;

			paint.setAlpha(150);
			//Drawing next bubbles...
			int nextXOffset = xOffset /2;
			int types[];
			for (int i = 0; i < rowCount; i++) {
				if (this.inMoving) {
					if (presentBubblesMovementsAtOneTime.isMovingFromOutside()) {
						break;
					}
					types = presentBubblesMovementsAtOneTime.getNextColBubbles();
				} else {
					types =game.getNextColBubbles();
				}
				int drawY = yOffset + i * tile;

				if (i < types.length) {
					if (types[i] != Game.NULL_BUBBLE) {
						canvas.drawBitmap(bubbleTypes[types[i]], nextXOffset, drawY, paint);
					}
				}
			}

		} else {
			// Without a pending column the panel moves right by half a tile.
			mainPanelStartX +=  tile/2;
		}

		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(2);
		paint.setAlpha(255);

		int drawX, drawY;
		int up_x = -1;
		int up_y = -1;
		int[][] bubbleMatrix;
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				if (this.inMoving) {
					// The probe is reused for each cell; cells whose bubbles are animated this
					// step are skipped so they are drawn only by the animation pass.
					bubbleState.setRowNo(i);
					bubbleState.setColNo(j);
					if (this.movingBubbles.contains(bubbleState)) {
						continue;
					}
					bubbleMatrix = this.presentBubblesMovementsAtOneTime
					.getBubbleMatrix();
				} else {
					bubbleMatrix = this.game.getBubbles();
				}
				int bubbleType;
				// An index outside the matrix ends the whole frame.
				try {
					bubbleType = bubbleMatrix[i][j];
				} catch (Exception e) {
					logger.warn("", e);
					return;
				}

				// Negative values are empty cells.
				if (bubbleType >= 0) {
					drawX = mainPanelStartX + j * tile;
					drawY = yOffset + i * tile;
					Bitmap bubble = bubbleTypes[bubbleType];
					canvas.drawBitmap(bubble, drawX, drawY, paint);
					// The probe checks each side of the cell for a border line of the selected
					// group. The first top border and the first left border found while scanning
					// rows top to bottom give the badge's anchor.
					border.setRowNo(i);
					border.setColNo(j);
					border.setDirection(Direction.Up);
					if(game.containBorder(border)) {
						if(up_y == -1) up_y = drawY;
						canvas.drawLine((float)drawX, (float)drawY, (float)drawX + tile, (float)drawY, paint);
					}
					border.setDirection(Direction.Down);
					if(game.containBorder(border)) {
						canvas.drawLine((float)drawX, (float)drawY + tile, (float)drawX + tile, (float)drawY + tile, paint);
					}
					border.setDirection(Direction.Left);
					if(game.containBorder(border)) {
						if(up_x == -1) up_x = drawX;
						canvas.drawLine((float)drawX, (float)drawY, (float)drawX, (float)drawY + tile, paint);
					}
					border.setDirection(Direction.Right);
					if(game.containBorder(border)) {
						canvas.drawLine((float)drawX + tile, (float)drawY, (float)drawX + tile, (float)drawY + tile, paint);
					}
				}
			}
		}

		//draw selected number
		if (up_x != -1) {
			paint.setStrokeWidth(Helper.density*1.0f);
			String num = String.valueOf(game.getChoosedScore());

			float textSize = Helper.density * 23;
			int fColor = bubbleFontColors[game.getChoosedBubbleType()];

			paint.setColor(selectNumberBackgroundColors[game.getChoosedBubbleType()]);

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTextSize(textSize);

			paint.getTextBounds(num, 0, num.length(), this.mGetStringWidthTemporaryRect);
			// Half sizes with padding: at density 2 the text size is 46, so a number 50 px wide
			// gives w=(50+36.8)/2=43.4.
			float w = mGetStringWidthTemporaryRect.width() + 0.8f * textSize;
			w = w * 0.5f;
			float h = mGetStringWidthTemporaryRect.height() + textSize * 0.5f;
			h = h * 0.5f;

			// make sure the mini size
			float badgeLeft = up_x - w ;
			float badgeTop = up_y - h ;

			if (badgeTop < this.mYOffset) {
				badgeTop = this.mYOffset;
			}
			if (badgeLeft < this.mXOffset) {
				badgeLeft = this.mXOffset;
			}

			selectScoreRectF.set(badgeLeft,  badgeTop,  badgeLeft + w*2,  badgeTop + h*2);
			canvas.drawRoundRect(selectScoreRectF, textSize * 0.25f, textSize * 0.25f, paint);

			paint.setColor(fColor);
			paint.setAlpha(225);

			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(num, badgeLeft + w, badgeTop + h + textSize*0.25f, paint);
		}

		//draw number count
		int[] bcount = getGame().statistic();
		float countTextSize = 0.7f * tile;

		int digitCountsLength = bcount.length;
		// Counts are right-aligned in slots 2*countTextSize wide; tile 58 gives text size 40.6,
		// and 5 types at width 720 with mXOffset 41 start at 720-406-41=273.
		drawX = (int) (canvas.getWidth() - digitCountsLength * (countTextSize * 2) - mXOffset);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(countTextSize);
		paint.setStrokeWidth(0.07f * countTextSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(255);

		// Baseline of the count row, just below the grid.
		float countBaselineY = rowCount * tile + yOffset + countTextSize * 0.75f;

		int choosedNum = game.getChoosedNum();
		int lastColor = -1;

		//number count, if choose some, show - x in left
		if (choosedNum > 0) {
			// The chosen count is shown on the left in its type's colour; lastColor marks which
			// count gets a box.
			lastColor = bubbleFontColors[game.getChoosedBubbleType()];
			paint.setColor(lastColor);
			canvas.drawText("-" + choosedNum, mXOffset + countTextSize * 0.5f, countBaselineY, paint);
		}

		// Selection sort by count, ascending: each pass takes the smallest remaining and replaces
		// it with MAX_VALUE so it is not picked again; ties go to the lower index, so [5,2,5]
		// gives types 1, 0, 2.
		for (int i = 0; i < digitCountsLength; i++) {
			//find the smallest remaining count
			int min = bcount[0];
			int index = 0;
			for (int j = 1; j < digitCountsLength; j++) {
				int remaining = bcount[j];
				if (remaining < min) {
					min = remaining;
					index = j;
				}
			}

			//get next sorted element
			int count = bcount[index];

			bcount[index] = Integer.MAX_VALUE;

			int color = bubbleFontColors[index];
			paint.setColor(color);

			// During animation the counts move with the fraction c of the step's duration, capped
			// at 1. In the first step the cleared type shows count plus cleared times (1-c), so 6
			// cleared at c=0.5 adds 3; steps bringing bubbles in subtract the added count the same
			// way.
			if (inMoving) {
				float c = (System.currentTimeMillis() - this.startMovementTimestamp) * 1.0f	/ this.presentBubblesMovementsAtOneTime.getMaxDuration();

				if (c > 1) {
					c = 1.0f;
				}
				if (movementStepIndex == 1) {
					if(index  == game.getPreviousClearBubbleType()) {
						count = (int) (count+ game.getPreviousClearedNum() * (1.0f - c));
					}
				} else {
					if (presentBubblesMovementsAtOneTime.isMovingFromOutside()) {
						count = (int) (count - presentBubblesMovementsAtOneTime.getNextAddBubbles()[index] * (1.0f - c));
					}
				}
			}
			// Single digits get a leading zero, so 7 shows as 07.
			String number = count<10 ? "0"+count:String.valueOf(count);
			float startX = drawX ;
			canvas.drawText(number,  startX, countBaselineY , paint);

			// A box is drawn around each count whose colour matches the chosen one.
			if (lastColor == color) {
				paint.setStyle(Paint.Style.STROKE);
				paint.getTextBounds(number, 0, number.length(), textBounds);
				int textWidth = textBounds.right - textBounds.left;
				float textHeight = textBounds.bottom - textBounds.top;

				float topY = countBaselineY - textHeight * 0.5f;
				float halfWidth = (int)(textWidth*1.2f) * 0.5f;
				float halfHeight = (int)(textHeight*1.2f) * 0.5f;
				canvas.drawRect(startX-halfWidth, topY - halfHeight, startX+halfWidth, topY+halfHeight, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			drawX = (int) (startX + countTextSize * 2);
		}

		// The disappear group is drawn with the fade's alpha, each bubble under its own spark
		// transform; each movement group shares one translation for all its bubbles.
		if (this.inMoving) {
			for (MovingBubblesDefinition mad : this.animationMappingOfMovingBubbles) {

				List<BubbleState> bubbles = mad.bubbles;
				int save = canvas.save();

				boolean isDBD = mad instanceof DisappearBubblesDefinition;
				long currentAnimationTime = AnimationUtils
				.currentAnimationTimeMillis();

				if (isDBD) {
					DisappearBubblesDefinition dbd = (DisappearBubblesDefinition) mad;
					dbd.animation.getTransformation(currentAnimationTime, this.mTransformation);
					paint.setAlpha((int)(255*this.mTransformation.getAlpha()));
					// Spark animations were added in the same order as the bubbles, so index i
					// pairs each bubble with its own spark.
					for (int i = bubbles.size() - 1; i >= 0; i--) {
						Animation a =  dbd.sparkAnimations.get(i);
						BubbleState bs = bubbles.get(i);

						int save2 = canvas.save();
						a.getTransformation(currentAnimationTime, this.mTransformation);
						canvas.concat(this.mTransformation.getMatrix());
						int bubbleType = bs.type;
						int bx = this.mainPanelStartX + bs.colNo * tile;
						int by = yOffset + bs.rowNo * tile;
						canvas.drawBitmap(bubbleTypes[bubbleType], bx, by, paint);
						canvas.restoreToCount(save2);
					}
				} else {
					mad.animation.getTransformation(currentAnimationTime, this.mTransformation);
					canvas.concat(this.mTransformation.getMatrix());
					for (BubbleState bs : bubbles) {
						int bubbleType = bs.type;
						int bx = this.mainPanelStartX + bs.colNo * tile;
						int by = yOffset + bs.rowNo * tile;
						canvas.drawBitmap(bubbleTypes[bubbleType], bx, by, paint);
					}
				}
				// Alpha is reset and the canvas restored so the next group starts untransformed.
				paint.setAlpha(255);
				canvas.restoreToCount(save);

			}
		}
		// Keeps requesting frames while animating, so the animations advance smoothly between
		// handler steps.
		if (this.inMoving) {
			invalidate();
		}
	}

	/**
	 * Mutable probe reused as a lookup key in movingBubbles to avoid allocating per cell.
	 */
	BubbleState bubbleState = new BubbleState(0, 0);
	/**
	 * Cells drawn by the animation pass and therefore skipped by the static grid pass.
	 */
	private final HashSet<BubbleState> movingBubbles = new HashSet<BubbleState>();
	private final ArrayList<MovingBubblesDefinition> animationMappingOfMovingBubbles = new ArrayList<MovingBubblesDefinition>();

	/**
	 * True from the start of a movement sequence until the step list is used up; input handlers
	 * return false meanwhile.
	 */
	private boolean inMoving = false;
	private Transformation mTransformation = new Transformation();

	/**
	 * Mutable probe reused for each border lookup.
	 */
	Border border = new Border(0, 0, null);
	Rect textBounds = new Rect();
	RectF selectScoreRectF = new RectF();
	Rect mGetStringWidthTemporaryRect = new Rect();



	/**
	 * Pairs one animation with the bubbles it moves, all drawn under the same transform.
	 */
	class MovingBubblesDefinition {
		Animation animation ;
		List<BubbleState> bubbles;
		public MovingBubblesDefinition ( Animation a, List<BubbleState> bs){
			this.animation = a;
			this.bubbles = bs;
		}
	}
	/**
	 * Adds one spark animation per bubble, in bubble order; the inherited animation supplies the
	 * group's alpha.
	 */
	class DisappearBubblesDefinition extends MovingBubblesDefinition{
		List<Animation> sparkAnimations = new ArrayList<Animation>();
		public DisappearBubblesDefinition(Animation a, List<BubbleState> bs) {
			super(a, bs);
		}
	}

	/**
	 * The typeface applies to all text drawn with the shared paint, including the badge and the
	 * counts.
	 */
	void setNumberFont(Typeface numberFont) {
		paint.setTypeface(numberFont);
	}

	void setGameListener(GameListener gameListener) {
		this.gameListener =gameListener;
	}

	/**
	 * Always reports false, so this view never treats itself as running in a layout editor.
	 */
	@Override
	public boolean isInEditMode() {
		return false;
	}

}
