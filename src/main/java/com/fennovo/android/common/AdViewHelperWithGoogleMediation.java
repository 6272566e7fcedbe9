/*
 * Implements the ad helper with Google Mobile Ads: a banner built in initialAdView, an
 * interstitial loaded in initialFullScreenAd and a rewarded interstitial loaded in
 * initialRewardAd. setMediationId must run before the base addAdView builds the banner, and
 * setInterstitialMediationId before the interstitial can load. Loads are asynchronous; their
 * callbacks fill the interstitial and rewardedInterstitialAd fields that the ready checks test and
 * the show methods use. Showing either full-screen ad first mutes the music stream, and the
 * dismissal or failure callbacks restore it only when this class did the muting.
 */
package com.fennovo.android.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdViewHelperWithGoogleMediation extends AdViewHelper
{

    protected static final Logger logger = LoggerFactory.getLogger("AdViewHelperWithGoog*");
    /**
     * Set only by a successful load and cleared once it has been shown, when a load fails or by
     * clearCachedAd, so a non-null value means a loaded, unshown interstitial.
     */
    private AdManagerInterstitialAd interstitial;
    /**
     * Zero at start, so isShouldShowFullScreenAd is true until a rewarded ad is first shown;
     * interstitial shows update the base lastTimeShowInterstitial instead.
     */
    private long lastTimeShowFullScreenAd = 0;
    private RewardedInterstitialAd rewardedInterstitialAd;
    private AdListener adListener;
    /**
     * Records whether _muteSound itself muted the stream, so _unmuteSound leaves a stream muted by
     * someone else as it was.
     */
    private boolean needUnmute = true;


    public static void setInterstitialMediationId(String interstitialMediationId)
    {
        AdViewHelperWithGoogleMediation.interstitialMediationId = interstitialMediationId;
    }

    public static void setMediationId(String mediationId)
    {
        AdViewHelperWithGoogleMediation.mediationId = mediationId;
    }

    private static String interstitialMediationId = null;
    private static String mediationId = null;

    @Override
    protected View initialAdView(Activity activity)
    {
        logger.info("initialAdView");
        // The banner cannot be built without an ad unit id, so addAdView fails here if
        // setMediationId was not called.
        if(mediationId == null){
            throw new IllegalArgumentException("mediationId is null");
        }
        AdManagerAdView adView = new AdManagerAdView(activity);
        adView.setAdUnitId(mediationId);
        adView.setAdSize(AdSize.SMART_BANNER);
        // One listener is kept for the helper and reused when the banner is rebuilt, e.g. after an
        // orientation change.
        if (adListener == null)
        {
            adListener = createListener();
        }
        adView.setAdListener(adListener);


        // The banner sits inside the clickable holder from createAdViewHolder; the holder is
        // returned for the caller's layout, while adView keeps the banner itself.
        ViewGroup adViewHolder = createAdViewHolder(activity);
        adViewHolder.addView(adView);
        adView.loadAd(new AdManagerAdRequest.Builder().build());

        this.adView = adView;
        this.adViewHolder = adViewHolder;
        return adViewHolder;
    }

    private AdListener createListener()
    {
        AdListener listener = new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                logger.error("loadAdError={}", loadAdError.toString());
                String errorMsg = "";
                // Only four error codes get a text; any other code leaves errorMsg empty in the
                // log.
                switch (loadAdError.getCode()) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errorMsg = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errorMsg = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errorMsg = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errorMsg = "No fill";
                        break;
                }
                logger.error("onFailedToReceiveAd, error reason:{}", errorMsg);
                // Clears adShowing so holder clicks no longer reach adClickListener after a failed
                // load.
                adShowing = false;
            }

            @Override
            public void onAdOpened()
            {
                logger.warn("ad opened");
                // Marks the ad as showing, which lets onAdClick pass later clicks on to
                // adClickListener.
                adShowing = true;
            }

            @Override
            public void onAdClicked()
            {
                logger.warn("ad clicked");
                onAdClick();

                // When an interstitial is already held, a new load is started, and its result
                // replaces the held one once it arrives.
                if (interstitial != null)
                {
                    initialFullScreenAd();
                }
            }

            @Override
            public void onAdLoaded()
            {
            }

            @Override
            public void onAdClosed()
            {
                // Closing the banner also restores sound, subject to needUnmute.
                _unmuteSound();
            }

        };
        return listener;
    }

    @Override
    public void initialFullScreenAd()
    {
        // activity is set only by addAdView, so this loads nothing until addAdView has run and an
        // interstitial id has been set; otherwise it just logs both values.
        if (activity != null && interstitialMediationId != null)
        {
            try
            {

                logger.info("loading interstitial");


                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

                // The load is asynchronous: this returns at once, and interstitial stays as it was
                // until a callback runs.
                AdManagerInterstitialAd.load(activity, interstitialMediationId, adRequest,
                        new AdManagerInterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull AdManagerInterstitialAd interstitialAd) {
                                interstitial = interstitialAd;
                                interstitial.setFullScreenContentCallback(
                                        new FullScreenContentCallback() {

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                        logger.info("The ad was dismissed.");
                                                        _unmuteSound();
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                                        logger.info( "The ad failed to show.");
                                                        // No dismissal follows, so the sound muted in showFullScreenAd is restored here.
                                                        _unmuteSound();
                                            }

                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                                // Called when fullscreen content is shown.
                                                // Set the reference to null so it is not
                                                // shown a second time.
                                                        interstitial = null;
                                                        logger.info("The ad was shown.");
                                            }
                                        });
                                logger.info("onAdLoaded");

                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // Handle the error
                                logger.info(loadAdError.getMessage());
                                // A failed load drops any previous reference, so
                                // isFullScreenAdReady returns false until another load succeeds.
                                interstitial = null;
                            }
                        });
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
        }
        else
        {
            logger.warn("activity:{}, interstitialMediationId:{}", activity, interstitialMediationId);
        }
    }

    @Override
    public void initialRewardAd()
    {
        // Cleared first so isRewardAdReady reports false until this new load completes; a failed
        // load leaves it null.
        rewardedInterstitialAd = null;
        try
        {
            RewardedInterstitialAd.load(activity,"ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                            // Called when an ad has loaded.
                            AdViewHelperWithGoogleMediation.this.rewardedInterstitialAd = rewardedInterstitialAd;
                            Log.e("TAG", "onAdLoaded");
                            AdViewHelperWithGoogleMediation.this.rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    // Called when ad fails to show.
                                    Log.i("TAG","onAdFailedToShowFullScreenContent");
                                    _unmuteSound();
                                }
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when ad is shown.
                                    Log.i("TAG","onAdShowedFullScreenContent");
                                    // Only rewarded shows reset the four-minute timer used by
                                    // isShouldShowFullScreenAd.
                                    onShowFullScreenSuccess();
                                }
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    Log.i("TAG","onAdDismissedFullScreenContent");
                                    _unmuteSound();
                                }
                            });
                        }
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // The ad has failed to load
                            Log.e("TAG", "onAdFailedToLoad");

                        }
                    });
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
    }

    @Override
    public boolean isFullScreenAdReady()
    {
        try
        {
            return interstitial != null;
        }
        catch (Exception e)
        {
            logger.warn("isFullScreenAdReady", e);
            return false;
        }

    }

    @Override
    public boolean isRewardAdReady()
    {
        try
        {
            return rewardedInterstitialAd != null;
        }
        catch (Exception e)
        {
            logger.warn("isFullScreenAdReady", e);
            return false;
        }

    }

    @Override
    public boolean isShouldShowFullScreenAd()
    {
        // True once four minutes (240000 ms) have passed since the last rewarded show; e.g. a show
        // at t=1000000 ms gives false until t passes 1240000.
        return System.currentTimeMillis() > lastTimeShowFullScreenAd + 4 * 60 * 1000;
    }

    private void onShowFullScreenSuccess()
    {
        lastTimeShowFullScreenAd = System.currentTimeMillis();
    }

    /**
     * You must check isFullScreenAdReady before call this
     *
     * @return false if fail
     */
    public boolean showFullScreenAd()
    {
        logger.info("trying showFullScreenAd");
        try
        {
            // The show runs later on the UI thread, so true means the request was posted, not that
            // the ad appeared; false comes only if posting throws, such as when activity is null.
            activity.runOnUiThread(() -> {
                // Checked again on the UI thread because the reference may be cleared between the
                // caller's readiness check and this run.
                if (interstitial != null) {
                    // The timestamp is taken before show, so it is recorded even if show throws.
                    lastTimeShowInterstitial = System.currentTimeMillis();
                    try {
                        // Muted before showing; the dismissal or show-failure callback unmutes.
                        _muteSound();
                        interstitial.show(activity);


                    }
                    catch (Throwable e)
                    {
                        logger.error("show interstitial", e);
                    }

                }
            });

        }

        catch (Exception e)
        {
            logger.warn("showFullScreenAd", e);
            return false;
        }
        return true;

    }

    public boolean showRewardAd(OnUserEarnedRewardListener onUserEarnedListener)
    {
        logger.info("trying showRewardAd");
        try
        {
            // Same posting contract as showFullScreenAd; the listener is handed to the ad, which
            // calls it when the user earns the reward.
            activity.runOnUiThread(() -> {
                if (rewardedInterstitialAd != null) {
                    try {
                        _muteSound();
                        rewardedInterstitialAd.show(activity, onUserEarnedListener);

                    }
                    catch (Throwable e)
                    {
                        logger.error("show reward interstitial", e);
                    }

                }
            });

        }

        catch (Exception e)
        {
            logger.warn("showRewardAd", e);
            return false;
        }
        return true;
    }

    @Override
    public void clearCachedAd()
    {
        super.clearCachedAd();
        // Also drops both full-screen ads so the ready checks return false until they are loaded
        // again.
        interstitial = null;
        rewardedInterstitialAd = null;
    }

    private void _unmuteSound()
    {
        // Example: if music was already muted when an ad started, _muteSound set needUnmute to
        // false, and the stream stays muted after the ad closes.
        if (!needUnmute)
        {
            return;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private void _muteSound()
    {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // An already muted stream is left alone and flagged, so the matching unmute does not
        // change the user's setting.
        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC))
        {
            needUnmute = false;
            return;
        }
        needUnmute = true;
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

}
