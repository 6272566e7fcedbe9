/*
 * Launches Entry with a launcher intent and checks the start screen: all six menu buttons are
 * shown, the introduction button carries the upgrade text, an ad banner sits under the root
 * layout, and the title text grows with the screen size. AppStatics is reset around each test, so
 * static state from one launch cannot leak into the next one.
 */
package com.fennovo.bubble.breaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Running the reset both before and after keeps this class clean even when other classes leave
     * statics set.
     */
    @Before
    @After
    public void freshProcess() {
        AppStatics.reset();
    }

    @Test
    public void entryComesUpWithItsButtonsUpgradeAndBanner() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Entry entry = Robolectric.buildActivity(Entry.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        int[] buttons = {R.id.button_new_game, R.id.button_continue_game, R.id.button_options,
                R.id.button_history_score, R.id.button_introduction, R.id.button_quit_game};
        for (int id : buttons) {
            // VISIBLE is required, so a button that is GONE or INVISIBLE fails the check.
            assertEquals(View.VISIBLE, entry.findViewById(id).getVisibility());
        }
        assertEquals(entry.getString(R.string.upgrade_to_paid),
                ((Button) entry.findViewById(R.id.button_introduction)).getText().toString());

        RelativeLayout root = entry.findViewById(R.id.root);
        boolean banner = false;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The banner is a wrapper group whose first child is the ad view. The && stops before
            // the cast for non-group children, an empty group yields null and so no match, and |=
            // keeps a match once any child has it.
            banner |= child instanceof ViewGroup
                    && ((ViewGroup) child).getChildAt(0) instanceof AdManagerAdView;
        }
        assertTrue("the ad banner is added to root", banner);

        // The title's 26 px in entry.xml grows with the screen, and only once on a dense screen.
        RuntimeEnvironment.setQualifiers("xhdpi");
        // The new qualifiers only apply to activities built after them, so a second Entry is
        // built.
        Entry dense = Robolectric.buildActivity(Entry.class, launcher).setup().get();
        DisplayMetrics dm = dense.getResources().getDisplayMetrics();
        // scale averages width/320 and height/480: a 320 x 480 screen gives 1 and keeps 26 px,
        // while a scale of 2 expects 26 * 2^0.36 ≈ 33.4 px.
        double scale = (dm.widthPixels / 320.0 + dm.heightPixels / 480.0) / 2;
        // The 0.5 px tolerance absorbs rounding of the text size.
        assertEquals(26 * Math.pow(scale, 0.36), ((TextView) dense.findViewById(R.id.big_title)).getTextSize(), 0.5);
    }
}
