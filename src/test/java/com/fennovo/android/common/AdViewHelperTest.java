/*
 * Checks AdViewHelper's banner and reward calls against the banner holder that Entry's setup adds
 * as the last child of its root view. Each test gets reset statics and a freshly set-up Entry.
 * holder() reads the last child again on every call, so a replaced holder shows up as a different
 * object.
 */
package com.fennovo.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fennovo.bubble.breaker.AppStatics;
import com.fennovo.bubble.breaker.Entry;
import com.fennovo.bubble.breaker.R;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** AdViewHelper's public calls through the ad stand-in, on the banner Entry adds to its root. */
@RunWith(RobolectricTestRunner.class)
public class AdViewHelperTest {
    private Entry entry;
    private RelativeLayout root;

    @Before
    public void startEntry() {
        // Reset comes before Entry is built so its banner starts from an empty cache. Idling then
        // runs the main-looper work that setup queued.
        AppStatics.reset();
        entry = Robolectric.buildActivity(Entry.class).setup().get();
        ShadowLooper.idleMainLooper();
        root = entry.findViewById(R.id.root);
    }

    @After
    public void freshProcess() {
        AppStatics.reset();
    }

    @Test
    public void hideShowAndClearCachedBanner() {
        ViewGroup holder = holder();
        View banner = holder.getChildAt(0);
        assertEquals(AdManagerAdView.class, banner.getClass());
        // Hiding sets the holder GONE and detaches the banner. Showing puts that same banner back
        // into the same holder.
        AdViewHelper.hideAdView();
        assertEquals(View.GONE, holder.getVisibility());
        assertNull(banner.getParent());
        AdViewHelper.showAdView();
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertSame(holder, banner.getParent());

        // While a banner is cached, adding again keeps the same holder. After clearCachedAd, an
        // add builds a new holder with a fresh AdManagerAdView.
        AdViewHelper.addAdView(entry, root);
        assertSame(holder, holder());
        AdViewHelper.getInstance().clearCachedAd();
        AdViewHelper.addAdView(entry, root);
        assertNotSame(holder, holder());
        assertEquals(AdManagerAdView.class, holder().getChildAt(0).getClass());
    }

    @Test
    public void rewardAdWithNoneLoadedShowsNothing() {
        AdViewHelper ads = AdViewHelper.getInstance();
        assertFalse(ads.isRewardAdReady());
        // With no reward ad loaded, asking to show one must neither mute the music stream nor
        // start an activity.
        ads.showRewardAd(null);
        ShadowLooper.idleMainLooper();
        assertFalse(((AudioManager) entry.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    /** The banner holder last added to Entry's root. */
    private ViewGroup holder() {
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }
}
