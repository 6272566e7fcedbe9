/*
 * Logs a failure and shows it to the user in a dialog with a single OK button. The message comes
 * from a string resource filled with the action, a status code and the exception. The code is
 * taken from an ApiException and is 0 for any other exception.
 */
package com.fennovo.android.common;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.ApiException;
import com.fennovo.bubble.breaker.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util
{
	private static Logger logger = LoggerFactory.getLogger(Util.class);

	public static void handleException(Activity activity, Exception exception, String action)
	{
		logger.error("handleException:" + action, exception);
		int statusCode = 0;
		if (exception instanceof ApiException) {
			ApiException apiException = (ApiException) exception;
			statusCode = apiException.getStatusCode();
		}
		String errorString = activity.getString(R.string.status_exception_error, action, statusCode, exception);

		logger.error("handleException:" + errorString);
		new AlertDialog.Builder(activity)
				.setMessage(errorString)
				.setNeutralButton(android.R.string.ok, null)
				.show();
	}
}
