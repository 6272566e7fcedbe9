package com.fennovo.bubble.breaker;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * Options for wide screens: the same preferences as Options, shown in a PreferenceFragment that
 * fills the window instead of in the options layout.
 */
public class PrefsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// As in Options, these must run before initialOptions.
		Helper.initial(this);
		BubbleCreatorManager.initialCreator(this);
		BubbleColorManager.initial(this);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment()).commit();
		}
	}

	public static class PrefsFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			Options.initialOptions(getActivity(), getPreferenceManager());
		}
	}
}
