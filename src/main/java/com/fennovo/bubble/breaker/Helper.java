/*
 * Static helper for the game's Android activity: one-time device and ad setup, score and challenge
 * traffic with the ranking server over HTTP, in-app update and rating prompts, and analytics
 * events. initial must run first, because it fills the static fields that the rest read, such as
 * android_id, DEVICE, versionName, density and the paid-mode cache. Network calls block the
 * calling thread, so they belong off the UI thread; the version check does this itself on
 * MyApplication.executorService. Small state is persisted in two SharedPreferences files,
 * SHARED_FILE_USER_RELATED and "GameOption".
 */
package com.fennovo.bubble.breaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.fennovo.android.common.AdViewHelper;
import com.fennovo.android.common.AdViewHelperWithGoogleMediation;
import com.fennovo.bubble.breaker.model.ChallengeTimeType;
import com.fennovo.bubble.breaker.model.SharedGame;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {
    public static final boolean DEBUG_MODE = false;
    private static final Logger logger = LoggerFactory.getLogger(Helper.class);
    /**
     * Current ranking server; requests go to OLD_HOST instead only while the clock is before
     * switchToNewHostTimeStamp.
     */
    static final String HOST = "scores.example";
    static final String OLD_HOST = "legacy-scores.example";
    static final int PORT = 80;
    static final String SUBMIT_URL = "/gameranking/recordAcceptor";
    static final String CHALLENGE_URL = "/bubblebreaker/challenge";
    private static final String APP_VERSION_URL = "/bubblebreaker/app_version";
    static final String SHARED_FILE_USER_RELATED = "user_related";
    static final String VIEW_URL = "/gameranking/viewTopest";
    static final String GAME_ID = "10123";
    public static final String CURRENT_APP_PACKAGE = "com.fennovo.bubble.breaker";
    public static final String PAID_KEY_PACKAGE_NAME = CURRENT_APP_PACKAGE + ".paid.key";
    private static final String KEY_REQUIRED_FOR_FEEDBACK = "requiredForFeedback";
    private static final String KEY_LAUNCH_TIMES = "launch_times";

    /**
     * Prefix for market-scheme intents; an app id is appended to open that app's store page.
     */
    private static String MARKET_URL_PREFIX = "market://details?id=";

    /**
     * Set on the first initial call and never reset, so later calls return at once.
     */
    private static boolean initialed = false;
    public static float density = 1;
    public static String DEVICE, android_id;
    /**
     * Diagonal screen size in inches from getScreenInch; stays 1 until initial runs.
     */
    public static float screenInch = 1f;
    /**
     * Screen width divided by a reference width; see initial for the worked numbers.
     */
    public static float screenScale = 1f;
    public static boolean largeScreen = false;
    public static boolean googlePlayStoreInstalled = false;

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Count of initial calls across all runs of the app, including the current one, read back from
     * preferences.
     */
    private static int launchTimes;
    static Pattern pattern = Pattern.compile("\\[@string/[a-zA-Z0-9_]*\\]");

    /**
     * Null until the first isInPaidMode call, then holds the cached signature check.
     */
    private static Boolean paidMode;

    /**
     * Only used to build switchToNewHostTimeStamp; it keeps the time of day from class loading,
     * with year, month and day overwritten below.
     */
    static final Calendar calendar = Calendar.getInstance();

    static {
        calendar.set(Calendar.YEAR, 2015);
        calendar.set(Calendar.MONTH, Calendar.MAY);
        calendar.set(Calendar.DATE, 1);
    }

    /**
     * Static initializers run in textual order, so the block above has already set the calendar
     * before this value is read.
     */
    static final long switchToNewHostTimeStamp = calendar.getTimeInMillis();

    /**
     * Maps a challenge key to the raw JSON from the server, for the life of the process; only
     * successful downloads are stored.
     */
    private static final HashMap<String, String> sharedGameCache = new HashMap<String, String>();
    private static final Gson gson = new Gson();
    public static String versionName;
    /**
     * Null means not yet checked in this process; requireForFeedback uses it to act at most once
     * per process.
     */
    private static Boolean requiredForFeedback;

    public static boolean amazonCase = false;

    public static boolean isInitialed() {
        return initialed;
    }

    public static int getLaunchTimes() {
        return launchTimes;
    }

    /**
     * Returns false whenever Play services were not detected by initial, which includes every
     * amazonCase run, since the check is skipped then; otherwise follows the user's
     * "EnableGooglePlay" option, which defaults to true.
     */
    public static boolean isGooglePlayEnabled(Context context) {
        if (!Helper.googlePlayStoreInstalled) {
            return false;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("GameOption", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("EnableGooglePlay", true);
    }

    public static void initial(Activity activity) {
        if (initialed) return;
        // The flag is set before any work, so an exception later in this method leaves setup half
        // done and it is not retried.
        initialed = true;
        // Ends the process when the running package name differs from CURRENT_APP_PACKAGE.
        if (!CURRENT_APP_PACKAGE.equals(activity.getApplicationContext().getPackageName())) {
            System.exit(-1);
        }
        if (!amazonCase) {
            googlePlayStoreInstalled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
        }
        try {
            // force is true, so the paid cache is refreshed from the package signatures on every
            // start; free users get the mediated ad helper and an analytics event on each ad
            // click, paid users get ads disabled.
            if (!isInPaidMode(activity, true)) {
                AdViewHelper.setDisableAd(false);
                AdViewHelper.setInstance(new AdViewHelperWithGoogleMediation());
                AdViewHelperWithGoogleMediation.setMediationId("ca-app-pub-0000000000000000/0000000000");
                AdViewHelperWithGoogleMediation.setInterstitialMediationId("ca-app-pub-0000000000000000/1111111111");
                AdViewHelper.setAdClickListener(new Runnable() {

                    @Override
                    public void run() {
                        Helper.onEvent("Ad_Click");
                    }
                });
            } else {
                AdViewHelper.setDisableAd(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        screenInch = getScreenInch(activity.getWindowManager());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        density = dm.density;
        if (logger.isInfoEnabled()) {
            logger.info("density:" + density);
        }
        if (logger.isInfoEnabled()) {
            logger.info("screenInch:" + screenInch);
        }
        // Either side of 800 pixels or more counts as a large screen, so an 800x480 display
        // qualifies.
        if (dm.widthPixels >= 800 || dm.heightPixels >= 800) {
            largeScreen = true;
        }
        // Guard so later divisions by density cannot use zero or a negative value; the value
        // logged just above is the raw one.
        if (density <= 0) {
            density = 1;
        }
        // The reference width is 480 in landscape and 320 in portrait: 1080x1920 gives 1080/320 =
        // 3.375, while 1920x1080 gives 1920/480 = 4.
        screenScale = dm.widthPixels / (dm.widthPixels > dm.heightPixels ? 480f : 320f);
        if (logger.isInfoEnabled()) {
            logger.info("density:" + density);
        }
        if (logger.isInfoEnabled()) {
            logger.info("dm widthPixels:" + dm.widthPixels);
        }
        if (logger.isInfoEnabled()) {
            logger.info("dm heightPixels:" + dm.heightPixels);
        }
        // Called here so versionName is cached before the background version check reads it.
        getVersionName(activity);

        try {
            android_id = Settings.Secure.getString(activity
                            .getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // Any failure reading the id leaves the literal "Unknown", which then also goes into
            // DEVICE and the user_id request parameters.
            android_id = "Unknown";
        }

        DEVICE = "ID:" + android_id;

        SharedPreferences sharedPref = getUserPreference(activity);

        // Read, increment and write back, so the first ever launch stores and sees 1.
        launchTimes = sharedPref.getInt(KEY_LAUNCH_TIMES, 0) + 1;
        sharedPref.edit().putInt(KEY_LAUNCH_TIMES, launchTimes).apply();
        // On first launch only, an install time later than the fixed day set below marks the
        // "UnifiedStructure2" option in GameOption.
        if (launchTimes == 1) {
            try {
                Date installTime = getInstallTime(activity);
                // Local Calendar that hides the static calendar field; the static one is left
                // untouched.
                Calendar calendar = Calendar.getInstance();
                calendar.set(2014, Calendar.JANUARY, 10);
                if (installTime.after(calendar.getTime())) {
                    activity.getSharedPreferences("GameOption", Activity.MODE_PRIVATE).edit().putBoolean("UnifiedStructure2", true).apply();
                }
            } catch (Throwable tr) {
                // Also catches the NullPointerException raised when getInstallTime finds no
                // install time and returns null.
                tr.printStackTrace();
            }
        }
    }

    public static SharedPreferences getUserPreference(Activity activity) {
        return activity.getSharedPreferences(Helper.SHARED_FILE_USER_RELATED,
                Context.MODE_PRIVATE);
    }

    /**
     * Looks up the generated R.string field by name through reflection; an unknown name becomes a
     * RuntimeException that names it.
     */
    public static int getStringResourceID(String string) {
        try {
            Field field = R.string.class.getField(string);
            return field.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException("get " + string
                    + " from string resource", e);
        }
    }

    public static String replaceReferrences(Resources resources, String label) {
        Matcher matcher = pattern.matcher(label);
        while (matcher.find()) {
            String group = matcher.group();
            String replace = resources.getString(getStringResourceID(group
                    .substring(9, group.length() - 1)));
            // String.replace changes every copy of the token at once; the matcher keeps scanning
            // the original text, so later copies are simply replaced again with the same value.
            label = label.replace(group, replace);
        }
        return label;
    }

    /**
     * MD5 of the UTF-8 bytes of input; the digest is passed to BytesHexDumper.getHexdump, whose
     * result is returned.
     */
    public static String encodeByMD5(String input)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest algorithm = MessageDigest.getInstance("MD5");
        algorithm.update(input.getBytes("utf-8"));
        byte[] digest = algorithm.digest();
        return BytesHexDumper.getHexdump(digest);
    }

    public static String submitScore(String player, String mode, int rows,
                                     int cols, int types, int tapCount, int score, int largestSingleScore, int consumedTime, String challengeDay, int awardScore)
            throws Exception {
        // Before the switch moment the score goes synchronously to OLD_HOST and that reply is
        // returned, while a copy goes to HOST three seconds later on a background thread; its
        // reply is dropped and its errors are only printed.
        if (System.currentTimeMillis() < switchToNewHostTimeStamp) {
            logger.warn("use old sever");
            MyApplication.executorService
                    .submit(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                submitScore0(HOST, player, mode, rows, cols, types,
                                        tapCount, score, largestSingleScore,
                                        consumedTime, challengeDay, awardScore);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    });

            return submitScore0(OLD_HOST, player, mode, rows, cols, types,
                    tapCount, score, largestSingleScore, consumedTime,
                    challengeDay, awardScore);
        } else {
            logger.info("use new sever");
            return submitScore0(HOST, player, mode, rows, cols, types,
                    tapCount, score, largestSingleScore, consumedTime,
                    challengeDay, awardScore);
        }
    }

    private static String submitScore0(String host, String player, String mode,
                                       int rows, int cols, int types, int tapCount, int score, int largestSingleScore, int consumedTime, String challengeDay, int awardScore)
            throws Exception {
        // The award part is removed before checking, so only the score earned by taps is bounded.
        final int originScore = (score - awardScore);
        // reject scores that cannot result from the given taps
        if (originScore > tapCount * largestSingleScore
                || originScore < largestSingleScore) return "100001";
        DefaultHttpClient httpClient = createHttpClient();
        HttpPost httpPost = new HttpPost("http://" + host + ":" + PORT
                + SUBMIT_URL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameID", GAME_ID));
        params.add(new BasicNameValuePair("player", player));
        params.add(new BasicNameValuePair("device", DEVICE));
        params.add(new BasicNameValuePair("mode", mode));
        params.add(new BasicNameValuePair("rows", String.valueOf(rows)));
        params.add(new BasicNameValuePair("cols", String.valueOf(cols)));
        params.add(new BasicNameValuePair("types", String.valueOf(types)));
        params.add(new BasicNameValuePair("tapCount", String.valueOf(tapCount)));
        params.add(new BasicNameValuePair("score", String.valueOf(score)));
        params.add(new BasicNameValuePair("largestSingleScore", String
                .valueOf(largestSingleScore)));
        params.add(new BasicNameValuePair("consumedTime", String
                .valueOf(consumedTime)));
        // The server can recompute this MD5 over a fixed prefix and the player, mode, board size,
        // type count and total score, in that order, to check the request.
        params.add(new BasicNameValuePair("authentication", encodeByMD5("AUTH_SALT_PLACEHOLDER"
                + player + mode + rows + cols + types + score)));
        params.add(new BasicNameValuePair("user_id", android_id));
        params.add(new BasicNameValuePair("awardScore", String
                .valueOf(awardScore)));
        // challengeDay is optional; when null the parameter is left out entirely.
        if (challengeDay != null) {
            params.add(new BasicNameValuePair("challengeDay", challengeDay));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            return httpClient.execute(httpPost, responseHandler);
        } finally {
            // Each client is built per request and shut down here, so no connections are reused
            // between calls.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Connecting may take up to 6 seconds and each read may wait up to 15 seconds before the
     * request fails.
     */
    private static DefaultHttpClient createHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 6000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
        return new DefaultHttpClient(httpParameters);
    }

    public static SharedGame getSharedGame(String mode, int rows, int cols, int types, ChallengeTimeType challengeTimeType, String challengeDay) {
        // The key joins every request parameter plus the time type, so the same board on another
        // day or time type is fetched separately.
        final String challengeKey = mode + "-" + rows + "-" + cols + "-"
                + types + "-" + challengeTimeType + "-" + challengeDay;

        String sharedGameJson = sharedGameCache.get(challengeKey);
        if (sharedGameJson == null) {
            sharedGameJson = downloadSharedGameFromInternet(mode, rows, cols, types, challengeTimeType, challengeDay);
            if (sharedGameJson != null) {
                sharedGameCache.put(challengeKey, sharedGameJson);
            }
        }
        // Gson returns null for null input, which is turned into a RuntimeException here rather
        // than returned.
        SharedGame sharedGame = gson.fromJson(sharedGameJson, SharedGame.class);
        if (sharedGame == null) {
            throw new RuntimeException("failed to parse " + sharedGameJson);
        }
        return sharedGame;
    }

    /**
     * Fetches the challenge JSON from HOST only, never OLD_HOST; any network or HTTP error is
     * rethrown unchecked, so getSharedGame callers see a RuntimeException rather than null.
     */
    private static String downloadSharedGameFromInternet(String mode, int rows,
                                                         int cols, int types, ChallengeTimeType challengeTimeType,
                                                         String challengeDay) {
        DefaultHttpClient httpClient = createHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs
                .add(new BasicNameValuePair("challengeDay", challengeDay));
        nameValuePairs.add(new BasicNameValuePair("mode", mode));
        nameValuePairs.add(new BasicNameValuePair("rows", String.valueOf(rows)));
        nameValuePairs.add(new BasicNameValuePair("cols", String.valueOf(cols)));
        nameValuePairs
                .add(new BasicNameValuePair("types", String.valueOf(types)));
        try {
            URI uri = URIUtils.createURI("http", HOST, PORT, CHALLENGE_URL,
                    URLEncodedUtils.format(nameValuePairs, "UTF-8"), null);
            if (logger.isInfoEnabled()) {
                logger.info("download SharedGame from " + uri);
            }
            HttpGet httpGet = new HttpGet(uri);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(httpGet, responseHandler);
            if (logger.isInfoEnabled()) {
                logger.info("get SharedGame: " + response);
            }
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Blocking GET of the ranking at the URI from getTopestURI; the body is returned as-is, and
     * non-2xx replies throw from BasicResponseHandler.
     */
    public static String viewTopest(String mode, int rows, int cols, int types,
                                    String challengeDay) throws Exception {
        DefaultHttpClient httpClient = createHttpClient();
        HttpGet httpGet = new HttpGet(getTopestURI(mode, rows, cols, types, challengeDay));
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            return httpClient.execute(httpGet, responseHandler);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds the ranking query with the same host switch as submitScore, so both go to the same
     * server at any given time; challengeDay is sent only when not null.
     */
    public static URI getTopestURI(String mode, int rows, int cols, int types, String challengeDay) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("gameID", GAME_ID));
        if (challengeDay != null) {
            nameValuePairs
                    .add(new BasicNameValuePair("challengeDay", challengeDay));
        }
        nameValuePairs.add(new BasicNameValuePair("mode", mode));
        nameValuePairs.add(new BasicNameValuePair("rows", String.valueOf(rows)));
        nameValuePairs.add(new BasicNameValuePair("cols", String.valueOf(cols)));
        nameValuePairs
                .add(new BasicNameValuePair("types", String.valueOf(types)));
        nameValuePairs.add(new BasicNameValuePair("user_id", android_id));

        String host = System.currentTimeMillis() < switchToNewHostTimeStamp ? OLD_HOST
                : HOST;
        try {
            return URIUtils.createURI("http", host, PORT, VIEW_URL, URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8), null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isInPaidMode(Activity activity) {
        return isInPaidMode(activity, false);
    }

    /**
     * Both packages must be installed and signed with the same certificate to count as paid; the
     * answer is cached in paidMode and only recomputed when force is true or nothing is cached
     * yet.
     */
    public static boolean isInPaidMode(Activity activity, boolean force) {
        if (force || paidMode == null) {
            paidMode = activity.getPackageManager().checkSignatures(
                    CURRENT_APP_PACKAGE, PAID_KEY_PACKAGE_NAME) == PackageManager.SIGNATURE_MATCH;
        }
        return paidMode;
    }

    public static void onStartActivity(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void onStopActivity(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void onEvent(String event) {
        onEvent(event, null);
    }

    /**
     * Sends one analytics event with category "game_action", the map's toString as label (empty
     * when no map) and value 0; any failure is logged and never reaches the caller.
     */
    public static void onEvent(String event, Map<String, String> paramsMap) {
        if (logger.isInfoEnabled()) {
            logger.info("onEvent:" + event + " " + paramsMap);
        }
        try {
            MyApplication
                    .getInstance()
                    .getTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("game_action").setAction(event)
                            .setLabel(paramsMap == null ? "" : paramsMap.toString()).setValue(0)
                            .build());
        } catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                logger.error("onEvent", ex);
            }
        }
    }

    /**
     * Uses the cached paid flag without forcing a recheck, so it reflects the result from initial.
     */
    public static boolean showAd(Activity activity) {
        return !isInPaidMode(activity);
    }

    /**
     * True when the current version sorts before the newer one after both are padded, so it
     * compares numbers rather than plain text.
     */
    private static final boolean hasNewVersion(String currentVersion,
                                               String newVersion) {
        return normalisedVersion(currentVersion).compareTo(
                normalisedVersion(newVersion)) < 0;
    }

    private static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    /**
     * Right-pads each part to maxWidth characters with leading spaces, so "1.10" becomes "   1
     * 10" and "1.9" becomes "   1   9"; at the seventh character '1' sorts after a space, so 1.10
     * is newer.
     */
    private static String normalisedVersion(String version, String sep,
                                            int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * Reads only the cached newest version written by checkForNewVersion and makes no network
     * call; false until a check has stored a value.
     */
    public static boolean newVersionAvailable(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                Helper.SHARED_FILE_USER_RELATED, Activity.MODE_PRIVATE);
        String newestVersionName = pref
                .getString("cachedNewestVersionName", null);
        String versionName = Helper.getVersionName(context);
        return newestVersionName != null
                && hasNewVersion(versionName, newestVersionName);
    }

    public static void remindUserNewVersionIfHas(final Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(
                Helper.SHARED_FILE_USER_RELATED, Activity.MODE_PRIVATE);
        String newestVersionName = pref
                .getString("cachedNewestVersionName", null);

        String versionName = Helper.getVersionName(activity);
        if (newestVersionName != null
                && hasNewVersion(versionName, newestVersionName)) {
            // check if need to remind
            final long lastRemindTime = pref.getLong("lastRemindTime", 0);
            // The remind time is stored before the dialog is shown, so the prompt appears at most
            // once a week even if the dialog is dismissed.
            if ((System.currentTimeMillis() - lastRemindTime) > DateUtils.WEEK_IN_MILLIS) {
                pref.edit()
                        .putLong("lastRemindTime", System.currentTimeMillis())
                        .apply();
                new AlertDialog.Builder(activity)
                        .setTitle(
                                activity.getString(R.string.new_version_want_update_, newestVersionName))
                        .setPositiveButton(R.string.update_now,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        updateFromMarket(activity);
                                    }
                                })
                        .setNegativeButton(R.string.later, null).show();
            }
        }

        try {
            // Whether or not a dialog was shown, a check is scheduled ten seconds later; its
            // result only fills the cache for the next call of this method.
            MyApplication.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10 * 1000);
                        checkForNewVersion(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            logger.warn("executorService", e);
        }
    }

    private static void checkForNewVersion(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(
                Helper.SHARED_FILE_USER_RELATED, Activity.MODE_PRIVATE);
        long lastCheckTime = pref.getLong("lastCheckTime", 0);
        // A negative stored time is treated as 0, so an odd stored value cannot block the check.
        lastCheckTime = 0 > lastCheckTime ? 0 : lastCheckTime;
        if ((System.currentTimeMillis() - lastCheckTime) > DateUtils.WEEK_IN_MILLIS) {
            String newestVersionName = getNewestVersionNameFromInternet();
            // On failure nothing is stored, so the next call tries the server again instead of
            // waiting another week.
            if (newestVersionName == null) return;
            pref.edit().putLong("lastCheckTime", System.currentTimeMillis())
                    .putString("cachedNewestVersionName", newestVersionName)
                    .apply();
        }
    }

    /**
     * Sends the cached versionName, which stays null if getVersionName has not yet run; any error
     * is printed and returns null rather than throwing.
     */
    private static String getNewestVersionNameFromInternet() {
        DefaultHttpClient httpClient = createHttpClient();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("currentVersion",
                versionName));
        try {
            URI uri = URIUtils.createURI("http", HOST, PORT, APP_VERSION_URL,
                    URLEncodedUtils.format(nameValuePairs, "UTF-8"), null);
            if (logger.isInfoEnabled()) {
                logger.info("download app version from " + uri);
            }
            HttpGet httpGet = new HttpGet(uri);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(httpGet, responseHandler);
            if (logger.isInfoEnabled()) {
                logger.info("get app version: " + response);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Opens this app's store page; on devices where nothing handles the market scheme, a short
     * toast is shown instead.
     */
    private static void updateFromMarket(Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            String marketUrl = MARKET_URL_PREFIX + CURRENT_APP_PACKAGE;
            i.setData(Uri.parse(marketUrl));
            activity.startActivity(i);
            onEvent("UPDATE_FROM_MARKET");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.android_market_not_install,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filled once per process; if the package lookup fails it caches "Unknown", which then sorts
     * as a version like any other string.
     */
    public static String getVersionName(Context context) {
        if (versionName == null) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                versionName = pi.versionName;
            } catch (NameNotFoundException e) {
                versionName = "Unknown";
            }
        }
        return versionName;
    }

    /**
     * Shows the rate-us dialog at most once per process and, once shown, never again across runs,
     * because the preference is stored only after show succeeds.
     */
    public static void requireForFeedback(final Activity context) {
        if (requiredForFeedback != null) {
            return;
        }

        SharedPreferences prefs = getUserPreference(context);
        requiredForFeedback = prefs.getBoolean(KEY_REQUIRED_FOR_FEEDBACK, false);
        if (!requiredForFeedback) {
            // Both buttons write to this one map, so each event carries only the action of the
            // button pressed.
            final Map<String, String> params = new HashMap<String, String>(1);
            AlertDialog.Builder requiredForFeedbackDialog = new AlertDialog.Builder(context).setTitle(R.string.require_rate)
                    .setPositiveButton(R.string.rate,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    rateOnMarket(context);
                                    params.put("action", "rate");
                                    Helper.onEvent("requireForFeedback", params);
                                }

                            })
                    .setNegativeButton(R.string.no_bother,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    params.put("action", "no_bother");
                                    Helper.onEvent("requireForFeedback", params);
                                }
                            });
            try {
                requiredForFeedbackDialog.show();
                prefs.edit().putBoolean(KEY_REQUIRED_FOR_FEEDBACK, true).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void rateOnMarket(Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            String marketUrl = MARKET_URL_PREFIX + CURRENT_APP_PACKAGE;
            i.setData(Uri.parse(marketUrl));
            activity.startActivity(i);
            Helper.onEvent("RATE_APP");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.android_market_not_install,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Once the package is seen, "BM_INSTALL" stays true in preferences even if it is later
     * removed; the lookup throws when it is absent, which leaves the answer false.
     */
    public static boolean isBMEverInstalled(Activity activity) {
        SharedPreferences pref = getUserPreference(activity);
        boolean everInstalledBM = pref.getBoolean("BM_INSTALL", false);

        if (!everInstalledBM) {
            try {
                activity.getPackageManager()
                        .getPackageInfo("com.lanrilix.balancemaster",
                                PackageManager.GET_SIGNATURES);
                everInstalledBM = true;
                pref.edit().putBoolean("BM_INSTALL", true).apply();
            } catch (Exception e) {
                // not installed
            }
        }
        return everInstalledBM;
    }

    public static void tryBMOfMarket(Activity activity) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            String marketUrl = MARKET_URL_PREFIX + "com.lanrilix.balancemaster.play";
            i.setData(Uri.parse(marketUrl));
            activity.startActivity(i);
            Helper.onEvent("TRY_BM");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.android_market_not_install,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the store page of the package whose signature match turns on paid mode.
     */
    public static void goPure(final Activity context) {
        openAppRating(context, PAID_KEY_PACKAGE_NAME);
    }

    /**
     * Prefers the Play Store app by targeting its activity directly, with flags that start it in
     * its own task; without it, the same page opens through the https store link instead.
     */
    public static void openAppRating(Context context, String pkgName) {
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
        final List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                    + pkgName));
            context.startActivity(webIntent);
        }
    }

    /**
     * Install time of this app itself; may be null when neither source below gives a value.
     */
    public static Date getInstallTime(final Activity activity) {
        return getInstallTime(activity.getPackageManager(), Helper.CURRENT_APP_PACKAGE);
    }

    /**
     * Tries the package manager's first install time, then the APK file's modification time,
     * returning the first that is not null.
     */
    public static Date getInstallTime(PackageManager pm, String packageName) {
        return Helper.firstNonNull(installTimeFromPackageManager(pm, packageName), apkUpdateTime(pm, packageName));
    }

    /**
     * Uses the last-modified time of the installed APK file; returns null when the package or the
     * file cannot be found.
     */
    private static Date apkUpdateTime(PackageManager pm, String packageName) {
        Date installTime = null;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            File file = new File(appInfo.sourceDir);
            if (file.exists()) {
                installTime = new Date(file.lastModified());
            }
        } catch (NameNotFoundException e) {
        }
        return installTime;
    }

    private static Date installTimeFromPackageManager(PackageManager pm, String packageName) {
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            // Reads firstInstallTime through reflection, so any lookup failure yields null instead
            // of an error and the caller falls back to the APK time.
            long installTimeMillis = PackageInfo.class.getField("firstInstallTime").getLong(pInfo);
            return new Date(installTimeMillis);
        } catch (NameNotFoundException | IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException e) {
            return null;
        }
    }

    private static Date firstNonNull(Date... dates) {
        for (Date each : dates) {
            if (each != null) {
                return each;
            }
        }
        return null;
    }

    /**
     * Diagonal in inches from pixel sizes and per-axis dpi: 1080x1920 at 400 dpi gives 2.7 and 4.8
     * inches, and sqrt(7.29 + 23.04) is about 5.51.
     */
    public static float getScreenInch(WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        return (float) Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
    }
}
