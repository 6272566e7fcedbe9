package com.fennovo.bubble.breaker;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.fennovo.android.common.AdViewHelper;
import com.fennovo.android.common.GooglePlayServiceProxy;
import com.fennovo.android.common.ViewShareAssist;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test-only: Robolectric keeps the app's static fields from one test to the next, so each test
 * puts back what a fresh process has; and paid mode is made true only here, through the package
 * manager, never through the check itself. Each test also gets a background pool of its own, so a
 * new-version check that Entry started (it sleeps 10 s first) ends with its test.
 */
public final class AppStatics {

    private AppStatics() {
    }

    public static void reset() {
        ExecutorService background = MyApplication.executorService;
        if (background != Helper.executor) {
            background.shutdownNow();
            try {
                background.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        MyApplication.executorService = Executors.newCachedThreadPool();
        setStaticField(Helper.class, "initialed", false);
        setStaticField(Helper.class, "paidMode", null);
        setStaticField(Helper.class, "requiredForFeedback", null);
        Helper.versionName = null;
        ReflectionHelpers.<Map<?, ?>>getStaticField(Helper.class, "sharedGameCache").clear();
        setStaticField(Entry.class, "restartTime", 0);
        setStaticField(Entry.class, "startTimestamp", null);
        setStaticField(GameStartOptionsDialog.class, "firstGame", true);
        setStaticField(HistoryScoreManager.class, "instance", null);
        setStaticField(BubbleBreaker.class, "lastShowFullAdTimestamp", 0L);
        ReflectionHelpers.<ViewShareAssist>getStaticField(AdViewHelper.class, "viewShareAssist").clear();
        setStaticField(AdViewHelper.class, "previousOritation", -1);
        setField(GooglePlayServiceProxy.getInstance(), "account", null);
        setField(GooglePlayServiceProxy.getInstance(), "activity", null);
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null).signOut();
        AchievementsClient.UNLOCKED.clear();
    }

    /** Gives the paid key package the app's own signatures, as installing the key would. */
    public static void installPaidKey() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        Signature[] signatures = {new Signature("0a1b2c")};
        packages.getInternalMutablePackageInfo(Helper.CURRENT_APP_PACKAGE).signatures = signatures;
        PackageInfo key = new PackageInfo();
        key.packageName = Helper.PAID_KEY_PACKAGE_NAME;
        key.signatures = signatures;
        packages.installPackage(key);
    }
}
