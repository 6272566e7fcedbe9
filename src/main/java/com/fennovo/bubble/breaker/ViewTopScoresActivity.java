/*
 * Shows a page of top scores in a WebView for a game configuration passed in the launching
 * Intent's extras, building the address with Helper.getTopestURI from mode, rows, cols, types and
 * an optional challenge day. When a challenge day is given, a spinner lists recent periods,
 * weekly, monthly or daily according to the day string's last character, and picking one loads the
 * page for that period. A failed load replaces the page with a fixed error document and shows a
 * toast. onStart and onStop report to Helper, and onResume adds an ad view when Helper.showAd
 * allows.
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fennovo.android.common.AdViewHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewTopScoresActivity extends Activity
{
	private final static Logger logger = LoggerFactory.getLogger(ViewTopScoresActivity.class);
	/**
	 * Kept as a field so the error handler and the spinner listener can reload the same view after
	 * onCreate returns.
	 */
	private WebView webView;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Window features must be requested before setContentView, which is why this call comes
		// first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.view_tops);

		webView = (WebView)findViewById(R.id.top_scores_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A cached copy is shown only while it is fresh; an expired one is fetched again.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		final Activity activity = this;
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Activities and WebViews measure progress with different scales.
				activity.setProgress(progress * 100);
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// The failing page is replaced with an inline HTML document so the view does not
				// keep the browser's own error page.
				webView.loadData(
					"<!DOCTYPE html> <html lang=\"en\"><head> <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
						"<title>Error</title></head> <body>ERROR" + "</body></html>", "text/html", "utf-8");
				Toast.makeText(ViewTopScoresActivity.this, R.string.failed_to_connect, Toast.LENGTH_LONG).show();
			}
		});

		Intent intent = getIntent();
		// The Intent must carry extras; rows, cols and types read as 0 when absent, and a missing
		// challengeDay means no spinner.
		final String mode = intent.getExtras().getString("mode");
		final int rows = intent.getExtras().getInt("rows");
		final int cols = intent.getExtras().getInt("cols");
		final int types = intent.getExtras().getInt("types");
		final String challengeDay = intent.getExtras().getString("challengeDay");

		Spinner challengeSpinner = (Spinner)findViewById(R.id.challengeSpinner);

		if (challengeDay != null)
		{
			LinearLayout layout = (LinearLayout)challengeSpinner.getParent();
			layout.setVisibility(View.VISIBLE);
			ArrayList<String> challengeDays = new ArrayList<String>();
			// Lists start at the current GMT time and step backwards: a day ending in "W" gives
			// the current week and the 7 before it, "M" gives 3 months, anything else gives 30
			// days, so index 0 is always the current period.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			if (challengeDay.endsWith("W"))
			{
				for (int i = 0; i < 8; ++i)
				{
					challengeDays.add(GameStartOptionsDialog.weeklyDateFormat.format(calendar.getTime()));
					calendar.add(Calendar.WEEK_OF_YEAR, -1);
				}
			}
			else if (challengeDay.endsWith("M"))
			{
				for (int i = 0; i < 3; ++i)
				{
					challengeDays.add(GameStartOptionsDialog.monthlyDateFormat.format(calendar.getTime()));
					calendar.add(Calendar.MONTH, -1);
				}
			}
			else
			{
				for (int i = 0; i < 30; ++i)
				{
					challengeDays.add(GameStartOptionsDialog.dailyDateFormat.format(calendar.getTime()));
					calendar.add(Calendar.DAY_OF_YEAR, -1);
				}
			}
			final String[] challengeDayArray = challengeDays.toArray(new String[0]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				challengeDayArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			challengeSpinner.setAdapter(adapter);

			// Only the current or previous period is preselected; any other day string leaves the
			// spinner on its first entry.
			if (challengeDay.equals(challengeDayArray[0]))
			{
				challengeSpinner.setSelection(0);
			}
			else if (challengeDay.equals(challengeDayArray[1]))
			{
				challengeSpinner.setSelection(1);
			}

			// The spinner normally reports its initial selection once laid out, so this listener
			// can also load the selected day's page.
			challengeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// position indexes the same array that backs the adapter, so it maps straight
					// to the chosen period string.
					String day = challengeDayArray[position];
					URI dayUri = Helper.getTopestURI(mode, rows, cols, types, day);
					if (logger.isInfoEnabled())
					{
						logger.info("get top scores url:" + dayUri);
					}
					webView.loadUrl(dayUri.toString());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}
		else
		{
			LinearLayout layout = (LinearLayout)challengeSpinner.getParent();
			layout.setVisibility(View.GONE);
		}

		// The first load uses challengeDay as received, which is null for a normal, non-challenge
		// score list.
		URI uri = Helper.getTopestURI(mode, rows, cols, types, challengeDay);
		if (logger.isInfoEnabled())
		{
			logger.info("get top scores url:" + uri);
		}
		webView.loadUrl(uri.toString());

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (Helper.showAd(this))
		{
			RelativeLayout parent = (RelativeLayout)findViewById(R.id.root);
			AdViewHelper.addAdView(this, parent);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Helper.onStartActivity(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Helper.onStopActivity(this);
	}

}
