/*
 * Builds a PNG of the launch screen from a plain main method. main starts GameServer, runs the
 * launch test through JUnitCore, stops the server once the run returns, and exits with 0 only when
 * every test passed. The test takes Entry through Robolectric's full lifecycle, flushes the main
 * looper, renders the decor view into a bitmap and writes it out.
 */
package com.fennovo.bubble.breaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.GameServer;

/**
 * The README's start command: starts the game-server stand-in, launches Entry under Robolectric
 * as the launcher intent does, and saves what the start screen shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) throws Exception {
        // The server has to be up before runClasses, because the test runs inside that call.
        GameServer server = GameServer.start(80, "1.0");
        boolean ok = JUnitCore.runClasses(StartApp.class).wasSuccessful();
        server.stop();
        // System.exit also ends any non-daemon threads still running, so the JVM does not wait on
        // them.
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Helper.CURRENT_APP_PACKAGE, Entry.class.getName());
        Entry entry = Robolectric.buildActivity(Entry.class, intent).setup().get();
        // Runs the tasks Entry posted while starting, so the picture includes their effects.
        ShadowLooper.idleMainLooper();
        View root = entry.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either side is 0.
        // ARGB_8888 keeps the alpha channel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + file);
    }
}
