/*
 * Robolectric tests, run with native graphics, that drive Options, the customise dialog and the
 * game the way a player would, then check the bubble bitmaps and colour arrays that they read by
 * reflection from the game view. Colours are compared by hue through assertLook rather than by
 * exact value, because drawn shapes blend the fill with white or gray. AppStatics and
 * BubbleColorManager's statics are cleared around every test, and restartColours imitates a new
 * process so that colours and hues reloaded from the "GameOption" preferences can be checked. The
 * picker helpers open a bubble's dialog, set it and press a button, and each step reads whichever
 * dialog ShadowDialog reports as the latest.
 */
package com.fennovo.bubble.breaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrilix.bubble.creator.HueColorFilterGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Bubble shapes, colour and hue customisation, and the statistic dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleLookTest {
    /**
     * Expected fill of bubbles 0..5 for the drawn shapes (round, cube, pentacle), and also the
     * defaults that BubbleColorManager hands out and stores.
     */
    private static final int[] PALETTE = {0xff32cd32, 0xff220eff, 0xffff8c00, 0xffff0000, 0xff800080, 0xff04c4c4};
    // Fill colours of assets/bubbles_svg, bubbles2_svg and bubbles3_svg bubble_1..6.
    private static final int[][] SVG_FILLS = {PALETTE,
            {0xffe02020, 0xff20a020, 0xff2040e0, 0xffe0c000, 0xffc020c0, 0xff20c0c0},
            {0xffff6060, 0xff60ff60, 0xff6080ff, 0xffffff60, 0xffff60ff, 0xff60ffff}};

    /**
     * Set by openOptions; clickPreference and chooseShape act on it, so openOptions has to run
     * before them.
     */
    private Options options;

    /**
     * Runs both before and after each test, so colours, hues or shapes cached by one test cannot
     * change what the next one sees.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        AppStatics.reset();
        restartColours();
    }

    /** What a new process has: no colour cache, no shapes until an activity initialises them. */
    private static void restartColours() throws Exception {
        // Nulling these four statics makes BubbleColorManager reload from preferences once an
        // activity sets it up again. Each name must match a field declared on that class, or
        // getDeclaredField throws NoSuchFieldException.
        for (String f : new String[]{"activity", "sharedPreferences", "bubbleColors", "bubbleHues"}) {
            setStatic(BubbleColorManager.class, f, null);
        }
        // Dropping the cached creators forces the shapes to be built again by the next activity.
        BubbleCreatorManager.creators.clear();
    }

    /**
     * Passing null as the target to Field.set works only because the field is static.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so an inherited field would throw
     * NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Entry's options button opens Options. */
    private void openOptions() {
        // Clicking does not launch Options; the shadow records the intent, which is then built
        // into a real activity. With the default narrow screen the intent names Options, so the
        // cast holds.
        Entry entry = Robolectric.buildActivity(Entry.class).setup().get();
        entry.findViewById(R.id.button_options).performClick();
        Intent intent = shadowOf(entry).getNextStartedActivity();
        options = (Options) Robolectric.buildActivity(Options.class, intent).setup().get();
    }

    /**
     * Each adapter row is compared by identity with the preference found under the key, and
     * matching rows are clicked. An unknown key clicks nothing, so the test fails later at the
     * dialog lookup. Idling the main looper lets the preference's dialog appear.
     */
    private void clickPreference(String key) {
        ListView list = options.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == options.findPreference(key)) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * findIndexOfValue gives the row of the value in the preference's entry values, which is the
     * same row in its dialog list; for a value that is not listed it returns -1.
     */
    private void chooseShape(String shape) {
        clickPreference("bubble_shape_type_preference");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int index = ((ListPreference) options.findPreference("bubble_shape_type_preference")).findIndexOfValue(shape);
        dialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** A new game as the start dialog's Go button starts it. */
    private static BubbleBreaker startGame() {
        // The action "new" and the portrait extra are what the start dialog's Go button puts on
        // its intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BubbleBreaker.class)
                .setAction("new").putExtra("Orientation", Configuration.ORIENTATION_PORTRAIT);
        BubbleBreaker game = Robolectric.buildActivity(BubbleBreaker.class, intent).setup().get();
        // Idling lets work posted during setup finish before the caller reads the view's fields.
        ShadowLooper.idleMainLooper();
        return game;
    }

    /**
     * Reads a private field of the view with id breaker, such as the bubble bitmaps or the
     * per-colour count colours.
     */
    private static Object viewField(BubbleBreaker game, String name) throws Exception {
        return field(game.findViewById(R.id.breaker), name);
    }

    /**
     * The same preference file the app writes its options, colours and hues to; mode 0 is private.
     */
    private static SharedPreferences getPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameOption", 0);
    }

    /**
     * Shapes are drawn around the bitmap's middle, so the centre pixel carries the fill colour.
     */
    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int centre(ImageView v) {
        return centre(((BitmapDrawable) v.getDrawable()).getBitmap());
    }

    private static float[] hsv(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        return hsv;
    }

    /** The pixel is opaque and has the colour's hue (drawn shapes mix it with white or gray). */
    private static void assertLook(String what, int expected, int pixel) {
        // The hue difference wraps at 360: hues of 359 and 1 give d = 358 and min(358, 2) = 2,
        // which passes. The pixel must also be fully opaque and have saturation above 0.04, so
        // white or gray never matches. Example: an expected hue of 120 accepts 125 (d = 5) but
        // rejects 127.
        float d = Math.abs(hsv(expected)[0] - hsv(pixel)[0]);
        assertTrue(what + String.format(": %08x looks like %08x", pixel, expected),
                Color.alpha(pixel) == 255 && hsv(pixel)[1] > 0.04f && Math.min(d, 360 - d) < 6);
    }

    /**
     * Depth-first and pre-order, so the list follows the on-screen child order and includes the
     * root when it matches. Package-private because EntryTest uses it too.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * The buttons come back in bubble-index order, so index k is bubble k.
     */
    private static List<ImageButton> bubbleButtons(Dialog dialog) {
        return find(dialog.findViewById(R.id.bubbles_list), ImageButton.class, new ArrayList<>());
    }

    /** Opens the picker of one bubble, lets it set a value, then presses one of its three buttons. */
    private static AlertDialog pick(ImageButton bubble, int button, Consumer<AlertDialog> set) {
        // After the click, the latest dialog is taken to be this bubble's picker. The callback
        // sets its controls before one of the positive, negative or neutral buttons is pressed.
        // The picker is returned so the caller can check its type.
        bubble.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        set.accept(picker);
        picker.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /**
     * The first SeekBar in tree order is left alone; the next three take the red, green and blue
     * channels, so this relies on the picker's layout order.
     */
    private static void setRgb(AlertDialog picker, int color) {
        List<SeekBar> bars = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
        bars.get(1).setProgress(Color.red(color));
        bars.get(2).setProgress(Color.green(color));
        bars.get(3).setProgress(Color.blue(color));
    }

    @Test
    public void eachShapeChosenInOptionsDrawsOneLookPerColourAndMatchingCounts() throws Exception {
        openOptions();
        String[] shapes = {"round", "cube", "pentacle", "svg_1", "svg_2", "svg_3"};
        // Written once before the loop; every startGame in the loop reads it.
        getPrefs().edit().putInt("GameLevel", 2).commit(); // Hard: six colours
        // Indexes 0..2 are drawn shapes checked against PALETTE; indexes 3..5 are svg shapes
        // checked against SVG_FILLS row s - 3.
        for (int s = 0; s < shapes.length; s++) {
            chooseShape(shapes[s]);
            assertEquals(shapes[s], getPrefs().getString("BubbleShape", null));
            BubbleBreaker game = startGame();
            Bitmap[] bubbles = (Bitmap[]) viewField(game, "bubbleTypes");
            int[] countColours = (int[]) viewField(game, "bubbleFontColors");
            assertEquals(6, bubbles.length);
            for (int k = 0; k < 6; k++) {
                // For s = 4 (svg_2), bubble k is expected to look like SVG_FILLS[1][k].
                int expected = s < 3 ? PALETTE[k] : SVG_FILLS[s - 3][k];
                assertLook(shapes[s] + " bubble " + k, expected, centre(bubbles[k]));
                // The count colours of drawn shapes equal the palette exactly. For svg shapes only
                // the hue is checked, with the alpha byte forced to 0xff so that assertLook's
                // opacity check looks only at the colour.
                if (s < 3) assertEquals(PALETTE[k], countColours[k]);
                else assertLook(shapes[s] + " count " + k, expected, countColours[k] | 0xff000000);
            }
            // The game is finished before the next shape is chosen and a new game is built.
            game.finish();
        }
    }

    @Test
    public void drawnShapeColourIsPickedAppliedRestoredAndKeptOverRestart() throws Exception {
        // Colours, not hues, are customised for a drawn shape, so this test switches away from the
        // default svg shape first.
        openOptions();
        chooseShape("cube");
        clickPreference("customize_bubble_preference");
        Dialog customize = ShadowDialog.getLatestDialog();
        assertTrue(customize instanceof BubbleColorCustomizeDialog);
        EntryTest.assertReadable(customize, R.string.pick_bubble_to_customize_color);
        List<ImageButton> buttons = bubbleButtons(customize);
        assertEquals(6, buttons.size());
        // Before any change, each customise button shows its palette colour.
        for (int k = 0; k < 6; k++) assertLook("button " + k, PALETTE[k], centre(buttons.get(k)));

        final int yellow = 0xffe0e000;
        // Positive applies the colour to BubbleColorManager and redraws the button at once.
        pick(buttons.get(0), DialogInterface.BUTTON_POSITIVE, p -> setRgb(p, yellow));
        assertEquals(yellow, BubbleColorManager.getBubbleColors()[0]);
        assertLook("applied button", yellow, centre(buttons.get(0)));
        // Negative discards the RGB set in the picker, so bubble 1 keeps its palette colour.
        pick(buttons.get(1), DialogInterface.BUTTON_NEGATIVE, p -> setRgb(p, yellow));
        assertEquals(PALETTE[1], BubbleColorManager.getBubbleColors()[1]);
        assertLook("cancelled button", PALETTE[1], centre(buttons.get(1)));

        // The app restarts: the colour comes back from the preferences and the game draws it.
        restartColours();
        // Setting up Entry initialises BubbleColorManager again, which now reads the colour saved
        // by the positive button.
        Robolectric.buildActivity(Entry.class).setup();
        assertEquals(yellow, BubbleColorManager.getBubbleColors()[0]);
        assertLook("game bubble", yellow, centre(((Bitmap[]) viewField(startGame(), "bubbleTypes"))[0]));

        openOptions();
        clickPreference("customize_bubble_preference");
        customize = ShadowDialog.getLatestDialog();
        buttons = bubbleButtons(customize);
        assertLook("stored button", yellow, centre(buttons.get(0)));
        // Neutral restores bubble 0's default even though blue was set in the picker.
        pick(buttons.get(0), DialogInterface.BUTTON_NEUTRAL, p -> setRgb(p, Color.BLUE));
        assertEquals(PALETTE[0], BubbleColorManager.getBubbleColors()[0]);
        assertLook("restored button", PALETTE[0], centre(buttons.get(0)));

        pick(buttons.get(2), DialogInterface.BUTTON_POSITIVE, p -> setRgb(p, yellow));
        pick(buttons.get(5), DialogInterface.BUTTON_POSITIVE, p -> setRgb(p, Color.RED));
        // ImageButton does not extend Button, so only the dialog's plain buttons are found. The
        // second from last is pressed as reset.
        List<Button> resetAndOk = find(customize.findViewById(R.id.bubbles_list), Button.class, new ArrayList<>());
        resetAndOk.get(resetAndOk.size() - 2).performClick();
        // Reset restores all six colours, including the two applied just before it.
        assertArrayEquals(PALETTE, BubbleColorManager.getBubbleColors());
        assertLook("reset button", PALETTE[5], centre(buttons.get(5)));
    }

    @Test
    public void svgShapeHueIsPickedAppliedRestoredAndKeptOverRestart() throws Exception {
        openOptions(); // the default shape is svg_2
        clickPreference("customize_bubble_preference");
        Dialog customize = ShadowDialog.getLatestDialog();
        List<ImageButton> buttons = bubbleButtons(customize);
        assertEquals(6, buttons.size());
        for (int k = 0; k < 6; k++) assertLook("button " + k, SVG_FILLS[1][k], centre(buttons.get(k)));

        // The hue bar is centred at 180, so a progress of 300 stores a turn of 300 - 180 = 120
        // degrees.
        AlertDialog huePicker = pick(buttons.get(0), DialogInterface.BUTTON_POSITIVE,
                p -> ((SeekBar) p.findViewById(R.id.hue_seekBar)).setProgress(180 + 120));
        assertTrue(huePicker instanceof BubbleHuePickDialog);
        // The expected look is computed with the same generator the app uses for svg bubbles.
        int shifted = HueColorFilterGenerator.adjustHue(SVG_FILLS[1][0], 120);
        assertEquals(120, BubbleColorManager.getBubbleHues()[0]);
        assertLook("applied button", shifted, centre(buttons.get(0)));
        // Progress 0 would mean -180, but negative keeps the stored hue of 0.
        pick(buttons.get(1), DialogInterface.BUTTON_NEGATIVE, p -> ((SeekBar) p.findViewById(R.id.hue_seekBar)).setProgress(0));
        assertEquals(0, BubbleColorManager.getBubbleHues()[1]);
        assertLook("cancelled button", SVG_FILLS[1][1], centre(buttons.get(1)));

        restartColours();
        Robolectric.buildActivity(Entry.class).setup();
        assertEquals(120, BubbleColorManager.getBubbleHues()[0]);
        assertLook("game bubble", shifted, centre(((Bitmap[]) viewField(startGame(), "bubbleTypes"))[0]));

        openOptions();
        clickPreference("customize_bubble_preference");
        customize = ShadowDialog.getLatestDialog();
        buttons = bubbleButtons(customize);
        assertLook("stored button", shifted, centre(buttons.get(0)));
        pick(buttons.get(0), DialogInterface.BUTTON_NEUTRAL, p -> { });
        assertEquals(0, BubbleColorManager.getBubbleHues()[0]);
        assertLook("restored button", SVG_FILLS[1][0], centre(buttons.get(0)));

        // Progress 30 stores 30 - 180 = -150.
        pick(buttons.get(3), DialogInterface.BUTTON_POSITIVE, p -> ((SeekBar) p.findViewById(R.id.hue_seekBar)).setProgress(30));
        assertEquals(-150, BubbleColorManager.getBubbleHues()[3]);
        List<Button> resetAndOk = find(customize.findViewById(R.id.bubbles_list), Button.class, new ArrayList<>());
        resetAndOk.get(resetAndOk.size() - 2).performClick();
        // Reset sets all six hues back to 0, and bubble 3 shows its unturned fill again.
        assertArrayEquals(new int[6], BubbleColorManager.getBubbleHues());
        assertLook("reset button", SVG_FILLS[1][3], centre(buttons.get(3)));
    }

    @Test
    public void statisticDialogFromGameMenuShowsOneIconAndCountPerColour() throws Exception {
        Robolectric.buildActivity(Entry.class).setup(); // default shape svg_2, Normal: five colours
        BubbleBreaker game = startGame();
        Bitmap[] bubbles = (Bitmap[]) viewField(game, "bubbleTypes");
        int[] countColours = (int[]) viewField(game, "bubbleFontColors");
        // The game's count of bubbles left per colour has one entry for each colour in play.
        int[] left = ((BubbleBreakerView) game.findViewById(R.id.breaker)).getGame().statistic();
        assertEquals(5, left.length);
        shadowOf(game).clickMenuItem(R.id.action_statistic);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BubbleStatisticDialog);
        EntryTest.assertReadable(dialog, R.string.bubble_statistic);
        View list = dialog.findViewById(R.id.bubbles_list);
        List<ImageView> icons = find(list, ImageView.class, new ArrayList<>());
        List<TextView> counts = find(list, TextView.class, new ArrayList<>());
        assertEquals(5, icons.size());
        assertEquals(5, counts.size());
        for (int k = 0; k < 5; k++) {
            // The expected colour is the centre of the game's own bitmap, so the dialog icon has
            // to match whatever shape and colour the game drew.
            assertLook("icon " + k, centre(bubbles[k]), centre(icons.get(k)));
            // The count text may be padded, so it is trimmed before parsing.
            assertEquals(left[k], Integer.parseInt(counts.get(k).getText().toString().trim()));
            // Both colours get the alpha byte forced to 0xff, so only their hue is compared.
            assertLook("count " + k, countColours[k] | 0xff000000, counts.get(k).getCurrentTextColor() | 0xff000000);
        }
        // Pressing the confirm view dismisses the dialog.
        dialog.findViewById(R.id.bubble_statistic_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hueRotationTurnsColoursKeepsGraysAndClamps() {
        // A turn of 0 degrees returns the colour unchanged.
        assertEquals(0xff804020, HueColorFilterGenerator.adjustHue(0xff804020, 0));
        // Red turned half way round is cyan; the negative red channel is clamped to 0.
        assertEquals(Color.rgb(0, 108, 108), HueColorFilterGenerator.adjustHue(Color.RED, 180));
        // Degrees beyond +-180 are clamped, so both ends turn as far as 180.
        assertEquals(HueColorFilterGenerator.adjustHue(Color.RED, 180), HueColorFilterGenerator.adjustHue(Color.RED, 500));
        assertEquals(HueColorFilterGenerator.adjustHue(Color.RED, -180), HueColorFilterGenerator.adjustHue(Color.RED, -1000));
        // A channel above 255 is clamped to 255; alpha is kept.
        assertEquals(255, Color.blue(HueColorFilterGenerator.adjustHue(0x80ffff00, 180)));
        // 0x80ffff00 has alpha 0x80, and the turned colour keeps it.
        assertEquals(0x80, Color.alpha(HueColorFilterGenerator.adjustHue(0x80ffff00, 180)));
        // For every tested angle, a gray stays within 1 of 100 in each channel, while a saturated
        // colour changes.
        for (float degrees : new float[]{-90, 45, 120}) {
            int gray = HueColorFilterGenerator.adjustHue(0xff646464, degrees);
            assertTrue(String.format("%08x", gray), Math.abs(Color.red(gray) - 100) <= 1
                    && Math.abs(Color.green(gray) - 100) <= 1 && Math.abs(Color.blue(gray) - 100) <= 1);
            assertNotEquals(0xffe02020, HueColorFilterGenerator.adjustHue(0xffe02020, degrees));
        }
        // Turning the red-dominant colour by 120 degrees must land its hue between 90 and 150.
        float greenHue = hsv(HueColorFilterGenerator.adjustHue(0xffe02020, 120))[0];
        assertTrue("hue " + greenHue, greenHue > 90 && greenHue < 150);
    }

    /**
     * Luma uses integer weights 299, 587 and 114 over 1000. Both the luma difference must be at
     * least 100 and the summed channel difference at least 360. Example: black against white gives
     * lumas 0 and 255 (difference 255) and channel sum 765, so true.
     */
    private static boolean contrastEnough(int a, int b) {
        int y = (Color.red(a) * 299 + Color.green(a) * 587 + Color.blue(a) * 114) / 1000;
        int y1 = (Color.red(b) * 299 + Color.green(b) * 587 + Color.blue(b) * 114) / 1000;
        return Math.abs(y - y1) >= 100 && Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) >= 360;
    }

    @Test
    public void countBadgeBackgroundContrastsWithItsColour() throws Exception {
        Robolectric.buildActivity(Entry.class).setup();
        // Written after Entry's setup so the game started below uses round shapes and six colours.
        getPrefs().edit().putString("BubbleShape", "round").putInt("GameLevel", 2).commit();
        int[] fonts = {Color.BLACK, Color.WHITE, 0xffc82828, 0xff808080, 0xff32cd32, 0xff220eff};
        // These font colours include black, white and a mid gray to reach both contrast branches.
        BubbleColorManager.updateBubbleColors(fonts);
        int[] badges = (int[]) viewField(startGame(), "selectNumberBackgroundColors");
        // The inverted colour is taken when it contrasts enough.
        assertEquals(Color.argb(200, 255, 255, 255), badges[0]);
        assertEquals(Color.argb(200, 0, 0, 0), badges[1]);
        // Each badge must be at most alpha 200 and either contrast with its font colour or be the
        // luma fallback.
        for (int k = 0; k < fonts.length; k++) {
            int y = (Color.red(fonts[k]) * 299 + Color.green(fonts[k]) * 587 + Color.blue(fonts[k]) * 114) / 1000;
            // Example: gray 0xff808080 gives y = (128*299 + 128*587 + 128*114) / 1000 = 128, so
            // the fallback is translucent black.
            int fallback = y >= 128 ? Color.argb(200, 0, 0, 0) : Color.argb(200, 255, 255, 255);
            assertTrue(String.format("badge %08x for %08x", badges[k], fonts[k]),
                    Color.alpha(badges[k]) <= 200 && (contrastEnough(badges[k], fonts[k]) || badges[k] == fallback));
        }
    }

    @Test
    public void colourManagerStoresDefaultsUpdatesAndResets() throws Exception {
        // Without an activity: built-in defaults, updates kept in memory only.
        assertArrayEquals(PALETTE, BubbleColorManager.getBubbleColors());
        assertArrayEquals(new int[6], BubbleColorManager.getBubbleHues());
        // With no activity yet, the update is kept in memory only.
        BubbleColorManager.updateBubbleColors(new int[]{1, 2, 3, 4, 5, 6});
        assertEquals(1, BubbleColorManager.getBubbleColors()[0]);

        // The in-memory update is dropped with the statics, so the reads below show the defaults
        // again.
        restartColours();
        Robolectric.buildActivity(Entry.class).setup();
        SharedPreferences prefs = getPrefs();
        assertArrayEquals(PALETTE, BubbleColorManager.getDefaultBubbleColors());
        assertArrayEquals(PALETTE, BubbleColorManager.getBubbleColors());
        assertArrayEquals(new int[6], BubbleColorManager.getBubbleHues());
        // The first read stores the defaults.
        assertEquals("[0,0,0,0,0,0]", prefs.getString("hues", null));
        // Colours are stored as a bracketed list of signed ints, so PALETTE[0] is written as a
        // negative number.
        assertTrue(prefs.getString("colors", null).startsWith("[" + PALETTE[0] + ","));

        int[] colours = BubbleColorManager.getBubbleColors();
        colours[0] = Color.WHITE;
        assertEquals(PALETTE[0], BubbleColorManager.getBubbleColors()[0]); // a copy was handed out
        BubbleColorManager.updateBubbleColors(colours);
        colours[0] = Color.BLACK;
        assertEquals(Color.WHITE, BubbleColorManager.getBubbleColors()[0]); // a copy was cached
        // Hues are written to preferences on update, not only cached.
        BubbleColorManager.updateBubbleHues(new int[]{10, 20, 30, 40, 50, 60});
        assertEquals("[10,20,30,40,50,60]", prefs.getString("hues", null));

        // A stored palette shorter than the game needs: the game resets colours and hues and draws the defaults.
        prefs.edit().putString("colors", "[-1,-2,-3]").putString("BubbleShape", "round").commit();
        // Restarting makes the next setup read the three-entry palette stored just above.
        restartColours();
        Robolectric.buildActivity(Entry.class).setup();
        Bitmap[] bubbles = (Bitmap[]) viewField(startGame(), "bubbleTypes");
        // The default level has five colours, so five bubbles are checked against the defaults.
        for (int k = 0; k < 5; k++) assertLook("bubble " + k, PALETTE[k], centre(bubbles[k]));
        assertArrayEquals(PALETTE, BubbleColorManager.getBubbleColors());
        // Hues are reset together with the short palette, even though only the colours were too
        // short.
        assertEquals("[0,0,0,0,0,0]", prefs.getString("hues", null));
    }
}
