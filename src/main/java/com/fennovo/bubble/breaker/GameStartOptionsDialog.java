/*
 * Builds and runs the pre-game options dialog with four rows: mode, level, orientation and
 * challenge. Each row cycles through a fixed array with left and right arrow buttons, and its
 * current position is kept in an AtomicInteger that the click handlers share. Mode, level and
 * challenge start from the GameOption preferences, and orientation starts from the caller's value.
 * The challenge row also computes GMT keys for the current day, week and month, and shows how far
 * through each period now is as a progress bar. The go and leaderboard buttons read the chosen
 * entries, save some choices back to preferences and start BubbleBreaker with an Intent action and
 * extras, then dismiss the dialog.
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovo.android.common.GooglePlayServiceProxy;
import com.fennovo.android.common.PercentBarAssist;
import com.fennovo.bubble.breaker.model.ChallengeTimeType;
import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameStartOptionsDialog extends Dialog {
	private final static Logger logger=LoggerFactory.getLogger(GameStartOptionsDialog.class);
	/**
	 * Gives daily keys made of the year, month and day. It is static and shared by every dialog,
	 * so its GMT zone is set once in the static block below.
	 */
	public final static  DateFormat dailyDateFormat=new SimpleDateFormat("yyyy-MM-dd");
	// Weeks run Sunday to Sunday, as the weekly bar counts them, and a week keeps the year it is
	// numbered in, so late December may already be week 1 of the next year.
	public final static  DateFormat weeklyDateFormat=new SimpleDateFormat("YYYY-ww'W'", Locale.US);
	/**
	 * Monthly keys are the four-digit calendar year, the two-digit month and a literal M;
	 * lowercase yyyy is the calendar year, unlike the week-based YYYY above.
	 */
	public final static  DateFormat monthlyDateFormat=new SimpleDateFormat("yyyy-MM'M'");
	// Challenge periods are GMT periods, the same for every player wherever the device is.
	static {
		// Formats use the device zone by default, so all three are switched here before any
		// instance formats a date.
		for (DateFormat format : new DateFormat[]{dailyDateFormat, weeklyDateFormat, monthlyDateFormat})
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	/**
	 * Static, so the introduction on the first go press appears at most once per process, and only
	 * on the first launch.
	 */
	private static boolean firstGame=true;
	Context context;
	
    /**
     * Every option index lives in an AtomicInteger because the click lambdas can only capture
     * effectively final locals; it serves as a mutable holder. run_orientation is one of the
     * Configuration orientation constants and picks the starting orientation. context must be an
     * Activity, since the delayed refresh casts it to run on the UI thread.
     */
    public GameStartOptionsDialog(Context context, int run_orientation) {
        super(context);
        this.context=context;
        setContentView(R.layout.game_start_layout);
        setTitle(R.string.game_start_options);
        
        // The go and leaderboard buttons write back to this same preferences file, so choices
        // persist between dialogs.
        SharedPreferences prefs = context.getSharedPreferences("GameOption", Context.MODE_PRIVATE);
         
        // mode button
        final  AtomicInteger mode_index=new AtomicInteger(0);
        // Array order is the cycling order. Preferences store the mode ID, not this position, so
        // reordering the array keeps saved choices valid.
        final int[] mode_array= {Game_Mode.Standard.getID(),Game_Mode.Continuous.getID(),
        Game_Mode.Floating.getID(),Game_Mode.Cont_Floating.getID(), Game_Mode.Time_Attack.getID()};
               
        
        //restore saved index
        
        int saved_mode_value=prefs.getInt("GameMode",Game_Mode.defaultValue().getID());
        // Maps the saved ID back to its position. An ID not in the array leaves index 0, Standard.
        for(int ii=0;ii<mode_array.length;ii++)
        	if(mode_array[ii]==saved_mode_value)
        	{
        		mode_index.set(ii);
        		break;
        	}
        
        final String[] mode_text=new String[mode_array.length];
        
        for(int ii=0;ii<mode_text.length;ii++)
        {
        	// Labels are looked up by the enum constant's name, so each mode needs a string
        	// resource of that name.
        	int text_id=Helper.getStringResourceID(Game_Mode.getFromID(mode_array[ii]).name());
            mode_text[ii]=context.getResources().getString(R.string.game_mode)
            		+ " : "+context.getResources().getString(text_id);        
          }
        
        
        final TextView gameModeText=(TextView)findViewById(R.id.gameModeText);
        setText(mode_index, mode_text, gameModeText);
        
        ImageButton gameModeLeftButton=(ImageButton)findViewById(R.id.gameModeLeftButton);
        gameModeLeftButton.setOnClickListener(v -> {
            // Wraps around: stepping left from 0 lands on the last mode, index 4.
            if(mode_index.decrementAndGet()<0)
                mode_index.set(mode_array.length - 1);
            setText(mode_index, mode_text, gameModeText);
        });

        ImageButton gameModeRightButton=(ImageButton)findViewById(R.id.gameModeRightButton);
        gameModeRightButton.setOnClickListener(v -> {
            // Stepping right past index 4 returns to 0.
            if(mode_index.incrementAndGet()>=mode_array.length)
                mode_index.set(0);
            setText(mode_index, mode_text, gameModeText);
        });
        
        // level button

       
        final  AtomicInteger level_index=new AtomicInteger(0);
        final int[] level_array= {Game_Level.Easy.getID(),Game_Level.Normal.getID(),
                Game_Level.Hard.getID()};
         
        
        //restore saved index
        
        int saved_level_value=prefs.getInt("GameLevel",Game_Level.defaultValue().getID());
        // Restores the level the same way as the mode: an unknown saved level ID falls back to
        // Easy at index 0.
        for(int ii=0;ii<level_array.length;ii++)
        	if(level_array[ii]==saved_level_value)
        	{
        		level_index.set(ii);
        		break;
        	}
        
        final String[] level_text=new String[level_array.length];
        for(int ii=0;ii<level_text.length;ii++)
        {
        	int text_id=Helper.getStringResourceID(Game_Level.getFromID(level_array[ii]).name());
            level_text[ii]=context.getResources().getString(R.string.game_level)
            		+ " : "+context.getResources().getString(text_id); 
        }
        final TextView gameLevelText=(TextView)findViewById(R.id.gameLevelText);
        setText(level_index, level_text, gameLevelText);
        
        ImageButton gameLevelLeftButton=(ImageButton)findViewById(R.id.gameLevelLeftButton);
        gameLevelLeftButton.setOnClickListener(v -> {
            if(level_index.decrementAndGet()<0)
                level_index.set(level_array.length - 1);
            setText(level_index, level_text, gameLevelText);
        });

        ImageButton gameLevelRightButton=(ImageButton)findViewById(R.id.gameLevelRightButton);
        gameLevelRightButton.setOnClickListener(v -> {
            if(level_index.incrementAndGet()>=level_array.length)
                level_index.set(0);
            setText(level_index, level_text, gameLevelText);
        });

        // orientation button

       
        final  AtomicInteger orientation_index=new AtomicInteger(0);
        final int[] orientation_array= {Configuration.ORIENTATION_LANDSCAPE,Configuration.ORIENTATION_PORTRAIT};

        // A run_orientation that is neither landscape nor portrait, such as undefined, leaves
        // landscape selected.
        for(int ii=0;ii<orientation_array.length;ii++)
            if(orientation_array[ii]==run_orientation)
            {
                orientation_index.set(ii);
                break;
             }
        
        final String[] orientation_text={
        		context.getResources().getString(R.string.orientation)
        		+ " : "+context.getResources().getString(R.string.landscape),
        		context.getResources().getString(R.string.orientation)
        		+ " : "+context.getResources().getString(R.string.portrait)};

        
        final TextView orientationText=((TextView)findViewById(R.id.gameOrientationText));
        setText(orientation_index,orientation_text,orientationText);
        ((ImageButton)findViewById(R.id.gameOrientationLeftButton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(orientation_index.decrementAndGet()<0)
                            orientation_index.set(orientation_array.length-1);
                        setText(orientation_index,orientation_text,orientationText);
                    }
                });
        ((ImageButton)findViewById(R.id.gameOrientationRightButton))
                .setOnClickListener(v -> {
                    if(orientation_index.incrementAndGet()>=orientation_array.length)
                        orientation_index.set(0);
                    setText(orientation_index,orientation_text,orientationText);
                });

        // Challenge
        
        final  String[] challengeValues={null,null,null,null};
        // Locale.US makes weeks start on Sunday here as well, so the week bar lines up with the
        // weekly key.
        Calendar gmt=Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        Date gmtDate=gmt.getTime();
        long gmtTime=gmt.getTimeInMillis();
      
        // Index 0 of challengeValues stays null for the random game; indexes 1 to 3 hold the
        // period keys sent as ChallengeTime.
        challengeValues[1]=dailyDateFormat.format(gmtDate);
        challengeValues[2]=weeklyDateFormat.format(gmtDate);
        challengeValues[3]=monthlyDateFormat.format(gmtDate);
        
        // Runs parallel to challengeValues and challengeOptions. The null at 0 is why both buttons
        // add challenge extras only when the index is above 0, since calling toString on it would
        // throw.
        final  ChallengeTimeType[] challengeTimeTypes={null,ChallengeTimeType.Daily,ChallengeTimeType.Weekly,ChallengeTimeType.Monthly};
        
        // Holds the fraction of each period already gone, 0 to 1, at the same index; entry 0 has
        // no bar.
        final float[] currentTimePercent={0.0f,0.0f,0.0f,0.0f};
        // Bars are drawn lazily and cached per index, so each one is built at most once per
        // dialog.
        final Bitmap[] barBitmap=new Bitmap[4];
        
        currentTimePercent[0]=0;
        {
        	// The next midnight GMT ends the period and the midnight before it begins it; at 18:00
        	// GMT this gives 18 h / 24 h = 0.75.
        	Calendar cc=(Calendar)gmt.clone();
        	cc.add(Calendar.DAY_OF_YEAR, 1);
        	cc.set(Calendar.HOUR_OF_DAY, 0);
        	cc.set(Calendar.MINUTE, 0);
        	
        	long end=cc.getTimeInMillis();
        	cc.add(Calendar.DAY_OF_YEAR, -1);
        	long begin=cc.getTimeInMillis();
        	currentTimePercent[1]=(gmtTime*1.0f-begin)/(end-begin);
        }
        
        {
        	Calendar cc=(Calendar)gmt.clone();
        	// Moves into next week before snapping to its Sunday, so end is the coming Sunday
        	// midnight and begin is the Sunday just past.
        	cc.add(Calendar.WEEK_OF_YEAR, 1);
        	// Weeks run Sunday to Sunday. At Wednesday 12:00 this gives 3.5 days / 7 days = 0.5.
        	cc.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        	cc.set(Calendar.HOUR_OF_DAY, 0);
        	cc.set(Calendar.MINUTE, 0);
        	
        	long end=cc.getTimeInMillis();
        	cc.add(Calendar.WEEK_OF_YEAR, -1);
        	long begin=cc.getTimeInMillis();
        	currentTimePercent[2]=(gmtTime*1.0f-begin)/(end-begin);
        }
        {
        	Calendar cc=(Calendar)gmt.clone();
        	// The first of next month at midnight ends the period and the first of this month
        	// begins it, so month length varies: on day 16 at 12:00 of a 31-day month the fraction
        	// is 15.5 / 31 = 0.5.
        	cc.add(Calendar.MONTH, 1);
        	cc.set(Calendar.DAY_OF_MONTH, 1);
        	cc.set(Calendar.HOUR_OF_DAY, 0);
        	cc.set(Calendar.MINUTE, 0);
        	
        	long end=cc.getTimeInMillis();
        	cc.add(Calendar.MONTH, -1);
        	long begin=cc.getTimeInMillis();
        	currentTimePercent[3]=(gmtTime*1.0f-begin)/(end-begin);
        }
      
        
        final  AtomicInteger challenge_index=new AtomicInteger(0);
        final String[] challengeOptions= {
        		context.getResources().getString(R.string.random_game),
        		context.getResources().getString(R.string.daily_challenge_game),
        		context.getResources().getString(R.string.weekly_challenge_game),
        		context.getResources().getString(R.string.monthly_challenge_game),
        		
        };
        // Restores the saved position directly, not by ID. It indexes challengeOptions and the
        // three parallel arrays.
        challenge_index.set(prefs.getInt("Saved_ChallengeType_Index", 0));
        
        final TextView gameChallengeText=((TextView)findViewById(R.id.gameChallengeText));
        gameChallengeText.setText(challengeOptions[challenge_index.get()]);
        
        final ImageView challengeProgressView=(ImageView)findViewById(R.id.challengeProgressView);
        
        
        final ImageButton lButton=(ImageButton)findViewById(R.id.gameChallengeLeftButton);
        final ImageButton rButton=(ImageButton)findViewById(R.id.gameChallengeRightButton);
        
        // One listener serves both arrows and the initial refresh, telling them apart by comparing
        // v with the two buttons. A null v changes no index and only redraws the row.
        final View.OnClickListener listener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When leaving the random game the bar is hidden, so it is shown again before the
				// index moves; landing back on 0 hides it below.
				if(challenge_index.get()==0)
                {
                    challengeProgressView.setVisibility(View.VISIBLE);
                }

				if(v==lButton)
				{
					if(challenge_index.decrementAndGet()<0)
						challenge_index.set(challengeValues.length-1);
                                            
				}
				if(v==rButton)
				{
					if(challenge_index.incrementAndGet()>=challengeValues.length)
						challenge_index.set(0);
                                               

				}
                if(challenge_index.get()==0)
                    challengeProgressView.setVisibility(View.GONE);
                else
                {
                    Bitmap bb=barBitmap[challenge_index.get()];
                    if(bb==null)
                    {
                        // Bar width and half-height are read from the text view on the first draw,
                        // so that draw must come after layout; a cached bitmap keeps the size it
                        // was first given.
                        int w=gameChallengeText.getWidth();
                        bb=PercentBarAssist.createPercentBar(currentTimePercent[challenge_index.get()],
                                w, gameChallengeText.getHeight()/2, 0xFFFF8D42, 0xFF56B184);
                        barBitmap[challenge_index.get()]=bb;
                    }

                    challengeProgressView.setImageBitmap(bb);

                }

                // Text is set after the index moves, so the dots show the new position.
                setText(challenge_index, challengeOptions, gameChallengeText);

                // The icon depends on the challenge index, so it is rechecked on every change.
                updateIcon(context,prefs,challenge_index,(ImageButton)findViewById(R.id.leaderboardButton));

					

			}
		};

		// refresh the challenge row shortly after the dialog is laid out
		Helper.executor.submit(() -> {
			// Sleeps 100 ms on the executor thread, then posts the refresh back to the UI thread,
			// where views may be touched.
			try {Thread.sleep(100);
			} catch (InterruptedException e) {}
			((Activity)context).runOnUiThread(() -> listener.onClick(null));
		});
		
		lButton.setOnClickListener(listener);
		rButton.setOnClickListener(listener);
              
                
        ((Button)findViewById(R.id.goButton)).setOnClickListener(v -> {
            // Reads each array at its current index. Orientation is only passed as an extra and
            // never saved, since it starts from run_orientation.
            int mode = mode_array[mode_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" Mode:"+ Game_Mode.getFromID(mode));
            int level = level_array[level_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" Level:"+ Game_Level.getFromID(level));
            int orientation = orientation_array[orientation_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" Orientation:"+orientation);
            String challengeTime=challengeValues[challenge_index.get()];
            ChallengeTimeType challengeTimeType=challengeTimeTypes[challenge_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" challengeValues:"+challengeTime);
            if(logger.isDebugEnabled())
                logger.debug(" challengeTimeType:"+challengeTimeType);

            // apply writes in the background; the saved challenge position restores this row in
            // the next dialog.
            prefs.edit().putInt("GameMode", mode)
                    .putInt("GameLevel", level)
                    .putInt("Saved_ChallengeType_Index", challenge_index.get()).apply();

            final Intent intent=new Intent(context,BubbleBreaker.class);
            intent.setAction("new");
            intent.putExtra("Orientation", orientation);

            // Challenge extras are added only for a timed challenge, together with a toast about
            // fetching that game.
            if(challenge_index.get()>0)
            {
                Toast.makeText(context, R.string.try_to_download_challenge_game,
                        Toast.LENGTH_SHORT).show();
                intent.putExtra("ChallengeTimeType", challengeTimeType.toString());
                intent.putExtra("ChallengeTime",challengeTime);
            }
            // The introduction shows only while firstGame holds and on the first launch. The game
            // then starts from its OK button, not immediately.
            if(firstGame && Helper.getLaunchTimes()==1)
            {
                firstGame=false;
                ImageView iView=new ImageView(context);
                iView.setImageResource(R.drawable.cbb_instruction);

                new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.introduction)
                .setPositiveButton(R.string.ok, (d, which) -> context.startActivity(intent))
                .setView(iView).create().show();

            }
            else
            {
                context.startActivity(intent);
            }

            try {dismiss();
            }catch(Exception e){}
        });
        
        ImageButton leaderBoardButton=(ImageButton)findViewById(R.id.leaderboardButton);

        leaderBoardButton.setOnClickListener(v -> {
            int mode = mode_array[mode_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" Mode:"+ Game_Mode.getFromID(mode));
            int level = level_array[level_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" Level:"+ Game_Level.getFromID(level));
            int orientation = orientation_array[orientation_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" Orientation:"+orientation);
            String challengeTime=challengeValues[challenge_index.get()];
            ChallengeTimeType challengeTimeType=challengeTimeTypes[challenge_index.get()];
            if(logger.isDebugEnabled())
                logger.debug(" challengeValues:"+challengeTime);
            if(logger.isDebugEnabled())
                logger.debug(" challengeTimeType:"+challengeTimeType);

            // Unlike the go button, this does not save the challenge position.
            prefs.edit().putInt("GameMode", mode).putInt("GameLevel", level).apply();

            final Intent intent=new Intent(context,BubbleBreaker.class);
            // Carries the same extras as a new game but with the LeaderBoard action.
            intent.setAction("LeaderBoard");
            intent.putExtra("Orientation", orientation);

            if(challenge_index.get()>0)
            {
                intent.putExtra("ChallengeTimeType", challengeTimeType.toString());
                intent.putExtra("ChallengeTime",challengeTime);
            }

            context.startActivity(intent);
            try {dismiss();
            }catch(Exception e){}
        });

        // Sets the starting icon from the restored challenge index; the challenge listener keeps
        // it current afterwards.
        updateIcon(context,prefs,challenge_index,leaderBoardButton);
    }
    
    /**
     * Puts one dot per option on each side of the current text, so the position shows at a glance:
     * index 1 of 4 gives one dot, the option, then 4 - 1 - 1 = 2 dots. index must lie within
     * options, or a dot array gets a negative size or the lookup fails.
     */
    protected void setText(final AtomicInteger index,
			final String[] options, final TextView tv) {
		final int left_dot_end=index.get();
		final int right_dot_count=options.length-left_dot_end-1;
		
		final char[] left_dot_array=new char[left_dot_end];
		Arrays.fill(left_dot_array, '.');
		
		final char[] right_dot_array=new char[right_dot_count];
		Arrays.fill(right_dot_array, '.');
		
		tv.setText(new String(left_dot_array)+"  "+options[left_dot_end]+"  "+new String(right_dot_array));
	}

	void updateIcon(Context context,SharedPreferences prefs,AtomicInteger challenge_index,ImageButton leaderboardButton) {
		// Shows the Google Play icon only when Play is enabled, the random game is chosen, either
		// UnifiedStructure flag is set and the player is signed in. If any check fails, it shows
		// the podium.
		if (Helper.isGooglePlayEnabled(context) &&
                challenge_index.get() == 0
			&& (prefs.getBoolean("UnifiedStructure", false) ||
                prefs.getBoolean("UnifiedStructure2", false))
			&& GooglePlayServiceProxy.getInstance().isSignedIn())
			leaderboardButton.setImageResource(R.drawable.google_play_service_small);
        else
            leaderboardButton.setImageResource(R.drawable.podium);
    }

    
}
