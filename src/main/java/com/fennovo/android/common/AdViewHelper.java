/*
 * Manages a single banner ad shared across activities through static state: setInstance supplies
 * the concrete helper, addAdView builds or reattaches the banner and shows it, and
 * hideAdView/showAdView toggle it. Those two run their work at once on the thread that last called
 * addAdView, or post it to the activity's UI thread from any other thread. Subclasses create the
 * banner in initialAdView and may override the full-screen and reward hooks, which report false or
 * do nothing here. setDisableAd turns all of this off, and adClickListener runs for clicks while
 * adShowing is set.
 */
package com.fennovo.android.common;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AdViewHelper
{
    protected static final Logger logger = LoggerFactory.getLogger(AdViewHelper.class);
    private static final ViewShareAssist viewShareAssist = new ViewShareAssist();
    protected static Activity activity;
    private static Thread mainThread;
    private static AdViewHelper instance = null;
    private static boolean disableAd = false;
    private static int previousOritation = -1;
    protected View adView;
    protected ViewGroup adViewHolder;
    protected long lastTimeShowInterstitial;
    protected static Runnable adClickListener;

    /**
     * Hides the shared container and detaches the instance's ad view; on any failure it clears
     * viewShareAssist so the next addAdView builds a new banner instead of reusing the old one.
     */
    static final Runnable hideAdRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                viewShareAssist.getView().setVisibility(View.GONE);
                ViewGroup container = (ViewGroup) viewShareAssist.getView();
                container.removeView(instance.adView);
                container.invalidate();
            }
            catch (Exception e)
            {
                viewShareAssist.clear();
                e.printStackTrace();
            }

        }
    };
    /**
     * Shows the container and attaches the instance's ad view at bottom centre using
     * getAdViewLayout; a failure clears viewShareAssist just as in hideAdRunnable.
     */
    static final Runnable showAdRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                viewShareAssist.getView().setVisibility(View.VISIBLE);
                ViewGroup container = (ViewGroup) viewShareAssist.getView();
                container.addView(instance.adView, getAdViewLayout());
            }
            catch (Exception e)
            {
                viewShareAssist.clear();

                e.printStackTrace();
            }

        }
    };

    {
        // Starts the interstitial timestamp 120 seconds in the past, e.g. a helper created at time
        // T reads T-120000 ms, so getLastTimeFullScreenAd reports a show two minutes back until
        // showFullScreenAd records a real one.
        lastTimeShowInterstitial = System.currentTimeMillis() - 120 * 1000;
    }

    public static AdViewHelper getInstance()
    {
        return instance;
    }

    /**
     * Must be called before addAdView, which calls initialAdView and the full-screen and reward
     * hooks on this instance.
     */
    public static void setInstance(AdViewHelper instance)
    {
        AdViewHelper.instance = instance;
    }

    public static Activity getActivity()
    {
        return activity;
    }

    public static boolean isDisableAd()
    {
        return disableAd;
    }

    public static void setDisableAd(boolean disableAd)
    {
        // Hides only on a false-to-true change, and does so before storing the flag, since
        // hideAdView returns at once when disableAd is already true.
        if (!AdViewHelper.disableAd && disableAd)
        {
            hideAdView();
        }
        AdViewHelper.disableAd = disableAd;
    }

    /**
     * this is static method
     *
     * @param activity
     * @param adViewholder (adviewholder must be RelativeLayout)
     */
    public static void addAdView(Activity activity, RelativeLayout adViewholder)
    {
        if (disableAd)
        {
            return;
        }
        AdViewHelper.activity = activity;
        // Records the calling thread; hideAdView and showAdView compare against it to decide
        // between running directly and posting to the UI thread.
        mainThread = Thread.currentThread();
        int orientation = activity.getResources().getConfiguration().orientation;
        // previousOritation starts at -1, so the first call and each orientation change clear the
        // shared view and force a fresh banner for the new layout.
        if (orientation != previousOritation)
        {
            // going to initial
            viewShareAssist.clear();
        }

        if (viewShareAssist.isInitialed())
        {
            viewShareAssist.require(adViewholder);
        }
        else
        {
            // With a null holder the banner is created but neither registered nor shown, and the
            // full-screen and reward ads are not loaded.
            View v = instance.initialAdView(activity);
            if (adViewholder == null)
            {
                return;
            }
            adViewholder.addView(v);
            viewShareAssist.initial(v);
            instance.initialFullScreenAd();
            instance.initialRewardAd();
        }
        previousOritation = orientation;
        showAdView();
    }

    public static void hideAdView()
    {
        logger.info("try hide Ad");
        if (disableAd)
        {
            return;
        }
        if (viewShareAssist.getView() == null)
        {
            return;
        }
        if (viewShareAssist.getView().getVisibility() != View.INVISIBLE)
        {
            logger.info("hide Ad");

            // Calls from the thread recorded in addAdView run the removal at once; other threads
            // post it through the activity, which addAdView must have set.
            if (mainThread != Thread.currentThread())
            {

                activity.runOnUiThread(hideAdRunnable);
            }
            else
            {
                hideAdRunnable.run();
            }
        }
    }

    public static void showAdView()
    {
        logger.info("try show Ad");
        if (disableAd)
        {
            return;
        }
        if (viewShareAssist.getView() == null)
        {
            return;
        }
        // Only adds the ad view when the container is not already visible, so repeated calls after
        // a show do not add it again.
        if (viewShareAssist.getView().getVisibility() != View.VISIBLE)
        {
            logger.info("show Ad");
            if (mainThread != Thread.currentThread())
            {

                activity.runOnUiThread(showAdRunnable);
            }
            else
            {
                showAdRunnable.run();
            }
        }
    }

    protected abstract View initialAdView(Activity activity);

    /**
     * override this; the base version always returns false
     */
    public boolean isFullScreenAdReady()
    {
        return false;
    }

    public void initialFullScreenAd()
    {
        // override
    }

    public boolean isRewardAdReady()
    {
        return false;
    }

    public void initialRewardAd()
    {
        // override
    }

    /**
     * You must check isFullScreenAdReady before call this
     *
     * @return false if fail
     */
    public boolean showFullScreenAd()
    {
        return false;
    }

    public boolean showRewardAd(OnUserEarnedRewardListener onUserEarnedListener)
    {
        return false;
    }

    /**
     * override this; the base version always returns false
     */
    public boolean isShouldShowFullScreenAd()
    {
        return false;
    }

    /**
     * call this when activity finish, to release the cached ad view
     */
    public void clearCachedAd()
    {
        // Clearing viewShareAssist makes the next addAdView build a new banner rather than
        // reattach the old one.
        viewShareAssist.clear();
    }

    public static void setAdClickListener(Runnable adClickListener)
    {
        AdViewHelper.adClickListener = adClickListener;
    }

    protected ViewGroup createAdViewHolder(Activity activity)
    {
        // Clicks are detected on finger lift; the event still goes on to LinearLayout's own
        // handling, so normal touch behaviour is kept.
        LinearLayout adViewHolder = new LinearLayout(activity)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    onAdClick();
                }
                return super.onTouchEvent(event);
            }

        };

        adViewHolder.setLayoutParams(getAdViewLayout());
        return adViewHolder;
    }

    /**
     * Builds new wrap-content params on each call that pin the view to the bottom centre of its
     * RelativeLayout parent.
     */
    protected static RelativeLayout.LayoutParams getAdViewLayout()
    {
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return adParams;
    }

    protected void onAdClick()
    {
        logger.info("ad clicked!!");
        // Clicks reach adClickListener only after a subclass has set adShowing, e.g. when its
        // banner reports it opened; otherwise they are only logged.
        if (adShowing)
        {
            if (adClickListener != null)
            {
                adClickListener.run();
            }
        }

    }

    /**
     * Per-instance flag written by subclasses from their ad callbacks; it gates onAdClick.
     */
    protected boolean adShowing = false;

    /**
     * get last time that a full screen ad was shown
     */
    public long getLastTimeFullScreenAd()
    {
        return lastTimeShowInterstitial;
    }

}
