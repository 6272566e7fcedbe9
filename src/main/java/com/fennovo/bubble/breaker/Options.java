/*
 * Builds the game's settings screen from an XML preference resource and copies each user change
 * into the private "GameOption" store under the SHARE_* keys. onCreate runs the Helper,
 * BubbleCreatorManager and BubbleColorManager initialisers before initialOptions, which uses
 * Helper and BubbleCreatorManager to build the list labels and shape choices. initialOptions fills
 * the level, mode and shape lists, seeds checkboxes from stored values and attaches listeners that
 * write each change with apply(). Some listeners also keep related checkboxes consistent: motion
 * and disappear are linked, and turning on any one of the tiny, small and two structure options
 * turns the other three off.
 */
package com.fennovo.bubble.breaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.fennovo.bubble.breaker.model.Game.Game_Level;
import com.fennovo.bubble.breaker.model.Game.Game_Mode;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Options extends PreferenceActivity
{
	private final static Logger logger = LoggerFactory.getLogger(Options.class);

	private static final String GAME_LEVEL_LIST_PREFERENCE = "game_level_list_preference";
	private static final String GAME_MODE_LIST_PREFERENCE = "game_mode_list_preference";
	private static final String SOUND_EFFECT_PREFERENCE = "sound_effect_preference";
	private static final String Enable_GooglePlay_PREFERENCE = "enable_googleplay_preference";
	private static final String BUBBLE_SHAPE_TYPE_PREFERENCE = "bubble_shape_type_preference";
	private static final String SHOW_BUBBLE_DISAPPEAR_PREFERENCE = "show_bubble_disappear_preference";
	private static final String SHOW_BUBBLE_MOTION_PREFERENCE = "show_bubble_motion_preference";
	private static final String Auto_Eliminate_PREFERENCE = "auto_eliminate_preference";
	private static final String CUSTOMIZE_BUBBLE_PREFERENCE = "customize_bubble_preference";
	private static final String USE_TINY_BUBBLE_PREFERENCE = "use_tiny_bubble_preference";
	private static final String USE_SMALL_BUBBLE_PREFERENCE = "use_small_bubble_preference";
	private static final String UNIFIED_STRUCTURE_PREFERENCE = "unified_structure_preference";
	private static final String UNIFIED_STRUCTURE_PREFERENCE2 = "unified_structure_preference2";

	/**
	 * Name of the SharedPreferences file that every listener and setter in this class writes to,
	 * always opened in private mode.
	 */
	public static final String SHARE_NAME_GAME_OPTIONS = "GameOption";
	public static final String SHARE_NAME_GAME_STATUS = "GameStatus";
	public static final String SHARE_CHALLENGE_TYPE_INDEX = "Saved_ChallengeType_Index";

	public static final String SHARE_BUBBLE_SHAPE = "BubbleShape";
	public static final String SHARE_KEY_LEVEL = "GameLevel";
	public static final String SHARE_KEY_MODE = "GameMode";
	public static final String SHARE_SOUND_EFFECT = "SoundEffect";
	public static final String SHARE_BUBBLE_DISAPPEAR = "BubbleDisappear";
	public static final String SHARE_BUBBLE_MOTION = "BubbleMotion";
	public static final String SHARE_AUTO_ELIMINATE = "AutoEliminate";
	public static final String SHARE_USE_TINY_BUBBLE = "UseTinyBubble";
	public static final String SHARE_USE_SMALL_BUBBLE = "UseSmallBubble";
	public static final String SHARE_UNIFIED_STRUCTURE = "UnifiedStructure";
	public static final String SHARE_UNIFIED_STRUCTURE2 = "UnifiedStructure2";
	public static final String SHARE_SHOW_CHALLENGE = "ShowChallenge";
	public static final String SHARE_Enable_GooglePlay = "EnableGooglePlay";

	/**
	 * If the framework's own creation throws, the activity is finished and the method returns at
	 * once, so none of the initialisers or preference setup run on a half-created activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			try
			{
				finish();
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}

			return;
		}

		Helper.initial(this);
		BubbleCreatorManager.initialCreator(this);
		BubbleColorManager.initial(this);
		setContentView(R.layout.options);
		addPreferencesFromResource(R.xml.preferences);

		initialOptions(this, getPreferenceManager());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Static and given a Context plus PreferenceManager, so the same setup can run against any
	 * preference hierarchy; every lookup is null-checked, so a resource that lacks a key just
	 * skips that block.
	 */
	static void initialOptions(final Context context, PreferenceManager pm)
	{
		ListPreference gameLevelListPreference = (ListPreference)pm.findPreference(GAME_LEVEL_LIST_PREFERENCE);
		if (gameLevelListPreference != null)
		{
			// Each entry value is the constant's numeric ID as a decimal string, which the
			// listener below parses back; choosing the constant with ID 2 stores "2" in the list
			// and the int 2 under GameLevel.
			Game_Level[] gameLevels = Game_Level.values();
			String[] displayLevels = new String[gameLevels.length];
			String[] saveLevels = new String[gameLevels.length];
			for (int i = 0; i < gameLevels.length; ++i)
			{
				final Game_Level gameLevel = gameLevels[i];
				// The label comes from getFromID(i), but the value comes from values()[i].
				// Labels and values stay aligned only while constant i has ID i.
				displayLevels[i] = context.getResources().getString(
					Helper.getStringResourceID(Game_Level.getFromID(i).name()));
				saveLevels[i] = String.valueOf(gameLevel.getID());
			}
			gameLevelListPreference.setEntries(displayLevels);
			gameLevelListPreference.setEntryValues(saveLevels);

			// Reads the value the list preference itself holds, not the GameOption entry; the
			// default ID is applied only when the preference has never held a value.
			if (gameLevelListPreference.getValue() == null)
			{
				gameLevelListPreference.setValue(String.valueOf(Game_Level.defaultValue().getID()));
			}

			gameLevelListPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("game level NEW VALUE:" + newValue);
					}

					// newValue is one of the ID strings placed in the entry values above, so it
					// parses as a plain integer.
					int level = Integer.parseInt((String)newValue);

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putInt(SHARE_KEY_LEVEL, level);
					spe.apply();
					// Returning true accepts the change, so the list also updates its own
					// selection besides the GameOption write.
					return true;
				}
			});
		}

		ListPreference gameModeListPreference = (ListPreference)pm.findPreference(GAME_MODE_LIST_PREFERENCE);
		if (gameModeListPreference != null)
		{
			Game_Mode[] gameModes = Game_Mode.values();
			String[] displayModes = new String[gameModes.length];
			String[] saveModes = new String[gameModes.length];
			for (int i = 0; i < gameModes.length; ++i)
			{
				// Like the level list, label i is looked up by ID i while value i comes from
				// values()[i].
				final Game_Mode gameMode = gameModes[i];
				displayModes[i] = context.getResources().getString(
					Helper.getStringResourceID(Game_Mode.getFromID(i).name()));
				saveModes[i] = String.valueOf(gameMode.getID());
			}
			gameModeListPreference.setEntries(displayModes);
			gameModeListPreference.setEntryValues(saveModes);

			if (gameModeListPreference.getValue() == null)
			{
				gameModeListPreference.setValue(String.valueOf(Game_Mode.defaultValue().getID()));
			}

			gameModeListPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("game mode NEW VALUE:" + newValue);
					}

					// The chosen mode ID is stored as an int under GameMode, mirroring the level
					// handling.
					int mode = Integer.parseInt((String)newValue);

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putInt(SHARE_KEY_MODE, mode);
					spe.apply();
					return true;
				}
			});
		}

		// This handle is only used to seed the checkboxes' initial states; the listeners fetch the
		// same named store again through the context on each change.
		final SharedPreferences optionsPreferences = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);

		CheckBoxPreference soundEffectPreference = (CheckBoxPreference)pm.findPreference(SOUND_EFFECT_PREFERENCE);

		if (soundEffectPreference != null)
		{
			// Sound effects default to on when GameOption has no value for the key yet.
			soundEffectPreference.setChecked(optionsPreferences.getBoolean(SHARE_SOUND_EFFECT, true));
			soundEffectPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("sound effect NEW VALUE:" + newValue);
					}

					boolean soundEffect = ((Boolean)newValue).booleanValue();

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putBoolean(SHARE_SOUND_EFFECT, soundEffect);
					spe.apply();
					return true;
				}
			});
		}

		final CheckBoxPreference bubbleMotionPreference = (CheckBoxPreference)pm.findPreference(SHOW_BUBBLE_MOTION_PREFERENCE);

		if (bubbleMotionPreference != null)
		{
			bubbleMotionPreference.setChecked(optionsPreferences.getBoolean(SHARE_BUBBLE_MOTION, true));

			// The disappear checkbox is looked up and wired only inside the motion block, so its
			// setup depends on the motion checkbox being present.
			final CheckBoxPreference bubbleDisappearPreference = (CheckBoxPreference)pm
				.findPreference(SHOW_BUBBLE_DISAPPEAR_PREFERENCE);
			bubbleDisappearPreference.setChecked(optionsPreferences.getBoolean(SHARE_BUBBLE_DISAPPEAR, true));

			// Turning motion off also forces disappear off, so disappear can never stay on without
			// motion; both keys go into one editor and land with a single apply().
			bubbleMotionPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("bubble motion NEW VALUE:" + newValue);
					}

					boolean show = ((Boolean)newValue).booleanValue();

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putBoolean(SHARE_BUBBLE_MOTION, show);

					if (!show)
					{
						// setChecked updates the checkbox without running its change listener,
						// which is why the paired key is written here explicitly.
						bubbleDisappearPreference.setChecked(false);
						spe.putBoolean(SHARE_BUBBLE_DISAPPEAR, show);
					}

					spe.apply();
					return true;
				}
			});

			// The reverse link: turning disappear on forces motion on, while turning disappear off
			// leaves motion as it is.
			bubbleDisappearPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("bubble disappear NEW VALUE:" + newValue);
					}

					boolean show = ((Boolean)newValue).booleanValue();

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putBoolean(SHARE_BUBBLE_DISAPPEAR, show);

					if (show)
					{
						bubbleMotionPreference.setChecked(true);
						spe.putBoolean(SHARE_BUBBLE_MOTION, show);
					}

					spe.apply();
					return true;
				}
			});

		}

		CheckBoxPreference autoEliminatePreference = (CheckBoxPreference)pm.findPreference(Auto_Eliminate_PREFERENCE);

		if (autoEliminatePreference != null)
		{
			// Auto-eliminate defaults to off, unlike the sound, motion, disappear and Google Play
			// options, which default to on.
			autoEliminatePreference.setChecked(optionsPreferences.getBoolean(SHARE_AUTO_ELIMINATE, false));
			autoEliminatePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("auto Eliminate NEW VALUE:" + newValue);
					}

					boolean boolValue = ((Boolean)newValue).booleanValue();

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putBoolean(SHARE_AUTO_ELIMINATE, boolValue);
					spe.apply();
					return true;
				}
			});
		}

		CheckBoxPreference enableGooglePlayPreference = (CheckBoxPreference)pm
			.findPreference(Enable_GooglePlay_PREFERENCE);
		if (enableGooglePlayPreference != null)
		{
			enableGooglePlayPreference.setChecked(optionsPreferences.getBoolean(SHARE_Enable_GooglePlay, true));
			enableGooglePlayPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("enable googlepaly NEW VALUE:" + newValue);
					}

					boolean boolValue = ((Boolean)newValue).booleanValue();

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putBoolean(SHARE_Enable_GooglePlay, boolValue);
					spe.apply();
					return true;
				}
			});
		}

		ListPreference bubbleShapePreference = (ListPreference)pm.findPreference(BUBBLE_SHAPE_TYPE_PREFERENCE);
		if (bubbleShapePreference != null)
		{
			// Entry order follows the set's iteration order; i walks labels and values in step, so
			// shape k's label and id share index k, and an empty set yields an empty list.
			Set<String> shapes = BubbleCreatorManager.getBubbleShapes();
			int i = 0;
			String[] shapeNames = new String[shapes.size()];
			String[] shapeIds = new String[shapes.size()];
			for (String shape : shapes)
			{
				shapeIds[i] = shape;
				shapeNames[i] = context.getResources().getString(Helper.getStringResourceID(shape));
				i++;
			}
			bubbleShapePreference.setEntries(shapeNames);
			bubbleShapePreference.setEntryValues(shapeIds);

			if (bubbleShapePreference.getValue() == null)
			{
				// When the list has no value yet it falls back to the shape named by
				// BubbleCreatorManager; the choice is stored as the shape string itself, not an
				// index.
				bubbleShapePreference.setValue(BubbleCreatorManager.getDefaultBubbleShape());
			}

			bubbleShapePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("bubbleShape NEW VALUE:" + newValue);
					}

					String stringValue = (String)newValue;

					SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = optionSettings.edit();
					spe.putString(SHARE_BUBBLE_SHAPE, stringValue);
					spe.apply();
					return true;
				}
			});

		}

		// Only the tiny checkbox is null-checked below, yet its block wires all four, so the
		// preference resource is expected to define them together.
		final CheckBoxPreference tinyBubblePreference = (CheckBoxPreference)pm
			.findPreference(USE_TINY_BUBBLE_PREFERENCE);

		final CheckBoxPreference smallBubblePreference = (CheckBoxPreference)pm
			.findPreference(USE_SMALL_BUBBLE_PREFERENCE);

		final CheckBoxPreference unifiedStructurePreference = (CheckBoxPreference)pm
			.findPreference(UNIFIED_STRUCTURE_PREFERENCE);

		final CheckBoxPreference unifiedStructurePreference2 = (CheckBoxPreference)pm
			.findPreference(UNIFIED_STRUCTURE_PREFERENCE2);

		if (tinyBubblePreference != null)
		{
			// Tiny and small bubbles are selectable only when Helper.density exceeds 1 or
			// Helper.largeScreen is set; the two structure options get no such check here.
			tinyBubblePreference.setEnabled(Helper.density > 1 || Helper.largeScreen);
			tinyBubblePreference.setChecked(optionsPreferences.getBoolean(SHARE_USE_TINY_BUBBLE, false));
			tinyBubblePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("use tiny bubble NEW VALUE:" + newValue);
					}

					boolean boolValue = ((Boolean)newValue).booleanValue();

					// Turning one of the four options on clears the other three both on screen and
					// in GameOption, e.g. checking tiny sets small, unified and unified2 to false;
					// turning one off touches nothing else, so all four may be off at once.
					setTinyBubble(context, boolValue);
					if (boolValue)
					{
						smallBubblePreference.setChecked(false);
						setSmallBubble(context, false);
						unifiedStructurePreference.setChecked(false);
						setUnifiedStructure(context, false);
						unifiedStructurePreference2.setChecked(false);
						setUnifiedStructure2(context, false);
					}
					return true;
				}
			});

			smallBubblePreference.setEnabled(Helper.density > 1 || Helper.largeScreen);
			smallBubblePreference.setChecked(optionsPreferences.getBoolean(SHARE_USE_SMALL_BUBBLE, false));
			smallBubblePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("use small bubble NEW VALUE:" + newValue);
					}

					boolean boolValue = ((Boolean)newValue).booleanValue();

					// Same exclusion rule as the tiny listener, with small as the option being
					// turned on.
					setSmallBubble(context, boolValue);
					if (boolValue)
					{
						tinyBubblePreference.setChecked(false);
						setTinyBubble(context, false);
						unifiedStructurePreference.setChecked(false);
						setUnifiedStructure(context, false);
						unifiedStructurePreference2.setChecked(false);
						setUnifiedStructure2(context, false);
					}
					return true;
				}
			});

			unifiedStructurePreference.setChecked(optionsPreferences.getBoolean(SHARE_UNIFIED_STRUCTURE, false));
			unifiedStructurePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("unified Structure NEW VALUE:" + newValue);
					}

					boolean boolValue = ((Boolean)newValue).booleanValue();
					// The value is written first through its setter; each setter applies on its
					// own, so exclusive updates land as separate writes rather than one batch.
					setUnifiedStructure(context, boolValue);

					if (boolValue)
					{
						tinyBubblePreference.setChecked(false);
						setTinyBubble(context, false);
						smallBubblePreference.setChecked(false);
						setSmallBubble(context, false);
						unifiedStructurePreference2.setChecked(false);
						setUnifiedStructure2(context, false);
					}

					return true;
				}
			});

			unifiedStructurePreference2.setChecked(optionsPreferences.getBoolean(SHARE_UNIFIED_STRUCTURE2, false));
			unifiedStructurePreference2.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("unified Structure2 NEW VALUE:" + newValue);
					}

					boolean boolValue = ((Boolean)newValue).booleanValue();
					// Same exclusion rule with the second structure option as the one turned on.
					setUnifiedStructure2(context, boolValue);

					if (boolValue)
					{
						tinyBubblePreference.setChecked(false);
						setTinyBubble(context, false);
						smallBubblePreference.setChecked(false);
						setSmallBubble(context, false);
						unifiedStructurePreference.setChecked(false);
						setUnifiedStructure(context, false);
					}

					return true;
				}
			});
		}

		Preference customizePreference = pm.findPreference(CUSTOMIZE_BUBBLE_PREFERENCE);
		if (customizePreference != null)
		{
			// Returning true marks the click as handled; the dialog is built on the passed
			// context, so that context must be able to host a dialog.
			customizePreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					new BubbleColorCustomizeDialog(context).show();
					return true;
				}
			});
		}
	}

	/**
	 * Each of these setters writes a single boolean into GameOption with apply(), which updates
	 * the in-memory values at once and saves to disk in the background.
	 */
	protected static void setTinyBubble(final Context context, boolean boolValue)
	{
		SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = optionSettings.edit();
		spe.putBoolean(SHARE_USE_TINY_BUBBLE, boolValue);
		spe.apply();
	}

	/**
	 * Writes only the small-bubble flag; clearing the competing options is left to the calling
	 * listener.
	 */
	protected static void setSmallBubble(final Context context, boolean boolValue)
	{
		SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = optionSettings.edit();
		spe.putBoolean(SHARE_USE_SMALL_BUBBLE, boolValue);
		spe.apply();
	}

	/**
	 * Writes only the first structure flag into GameOption.
	 */
	protected static void setUnifiedStructure(final Context context, boolean boolValue)
	{
		SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = optionSettings.edit();
		spe.putBoolean(SHARE_UNIFIED_STRUCTURE, boolValue);
		spe.apply();
	}

	/**
	 * Writes only the second structure flag into GameOption.
	 */
	protected static void setUnifiedStructure2(final Context context, boolean boolValue)
	{
		SharedPreferences optionSettings = context.getSharedPreferences(SHARE_NAME_GAME_OPTIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = optionSettings.edit();
		spe.putBoolean(SHARE_UNIFIED_STRUCTURE2, boolValue);
		spe.apply();
	}

}
