/*
 * Keeps one view and moves it between parent layouts. initial records the view and its current
 * parent, and only the first call counts. require detaches the view from the recorded parent,
 * attaches it to the new one and records that parent.
 */
package com.fennovo.android.common;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class ViewShareAssist
{
	private View _view;
	private ViewGroup _previousParent;

	public View getView()
	{
		return _view;
	}

	public boolean isInitialed()
	{
		return _view != null;
	}

	public void clear()
	{
		_view = null;
	}

	public void initial(View view)
	{
		if (isInitialed()) return;

		_view = view;
		_previousParent = (ViewGroup) view.getParent();
	}

	public void require(ViewGroup newParent)
	{
		if (newParent == null) return;
		try {
			if (_previousParent != null) {
				_previousParent.removeView(_view);

				newParent.addView(_view);

				_previousParent = newParent;
			}
		} catch (Exception e) {
			Log.e("ViewShareAssist", "", e);
		}
	}
}
