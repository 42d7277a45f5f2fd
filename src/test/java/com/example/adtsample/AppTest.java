/*
 * Exercises the app under Robolectric with native graphics against the local AdServer, which is
 * started once for the class and stopped after it. Before each test the application object is
 * fetched, and Launch.await pumps the main looper until the ad configuration has loaded without
 * failure and the promotion tiles exist. As a result, every test starts from a configured app.
 * Tests drive the splash activity, the main screen, the back-key promotion overlay and exit
 * dialog, audio muting and the analysis reports. The reports are checked through the bodies in
 * AdServer.posted.
 */
package com.example.adtsample;

import static android.os.Looper.getMainLooper;
import static com.example.adtsample.Launch.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ads.AdServer;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.mafa.LaoDieTianPinDian.R;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Application object used by the helpers; tests change its public flags (AD_FAILED,
     * xPromImages) to steer activities created afterwards.
     */
    private CustomApp app;

    @BeforeClass
    public static void startAdServer() throws Exception {
        AdServer.start();
    }

    @AfterClass
    public static void stopAdServer() {
        AdServer.stop();
    }

    @Before
    public void loadAds() throws Exception {
        app = (CustomApp) RuntimeEnvironment.getApplication();
        // The 10 s bound is wall-clock time; between checks, await idles the main looper so
        // results posted to the main thread are delivered.
        assertTrue(await(10000, () -> !app.AD_FAILED && app.xPromImages != null));
    }

    private ActivityController<RSplashActivity> splash() {
        // Taking the launcher intent from the package manager, rather than naming the class, makes
        // the next assertion prove that RSplashActivity is the declared launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RSplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(RSplashActivity.class, launcher).setup();
    }

    private static void assertOpensMainScreen(Activity activity) {
        // getNextStartedActivity consumes the recorded intent, so a second call on the same
        // activity sees the next one or null.
        assertEquals(AppEntry.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static ActivityController<AppEntry> mainScreen() {
        return Robolectric.buildActivity(AppEntry.class).setup();
    }

    /**
     * True when one POST body contains every fragment; for example, newUser=false and
     * cachePlayTimes=1 must both appear in the same body, not across two bodies.
     */
    private static boolean posted(String... fields) {
        return AdServer.posted.stream().anyMatch(body -> java.util.Arrays.stream(fields).allMatch(body::contains));
    }

    private static void touch(View view, float x, float y) {
        // Sends down, move and up at the same point with event time 0, so the view receives a
        // complete gesture at (x, y).
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    @Test
    public void splashShowsAdThenOpensMainScreen() {
        RSplashActivity activity = splash().windowFocusChanged(true).get();
        // After two seconds of looper time with focus given, the ad container must exist and the
        // main screen must have been started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(activity.findViewById(R.id.adsRl));
        assertOpensMainScreen(activity);

        RSplashActivity left = splash().windowFocusChanged(true).get();
        // Pressing back during the splash leaves no ad container and starts nothing, even after
        // the same two seconds.
        left.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(left.findViewById(R.id.adsRl));
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void splashWithoutConfigurationOrFocus() {
        // With AD_FAILED set before the splash is built, no ad container appears, yet the splash
        // still opens the main screen.
        app.AD_FAILED = true;
        RSplashActivity failed = splash().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(failed.findViewById(R.id.adsRl));
        assertOpensMainScreen(failed);

        app.AD_FAILED = false;
        // Without window focus nothing is started after two seconds; a pause, stop and restart
        // cycle then makes the splash open the main screen.
        ActivityController<RSplashActivity> unfocused = splash();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(unfocused.get()).getNextStartedActivity());
        assertOpensMainScreen(unfocused.pause().stop().restart().get());
    }

    @Test
    public void adConfigurationTakesBaiduEntry() {
        assertFalse(app.NO_CONN);
        // Checks the values parsed from the configuration that loadAds waited for.
        assertEquals("baidu-app-sid", app.baidu_APP_ID);
        assertEquals("baidu-banner", app.sspBannerKey);
        assertEquals("baidu-splash", app.sspOther);
    }

    @Test
    public void adConfigurationFailsOrNeedsNetwork() throws Exception {
        // With the server stopped, a fresh onCreate must fail and set AD_FAILED within 10 s; the
        // finally block restarts the server so later tests still find it running.
        AdServer.stop();
        try {
            app.AD_FAILED = false;
            app.onCreate();
            assertTrue(await(10000, () -> app.AD_FAILED));
        } finally {
            AdServer.start();
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes onCreate set NO_CONN and AD_FAILED at once, with no
        // waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.onCreate();
        assertTrue(app.NO_CONN && app.AD_FAILED);
        // await returning false after 500 ms shows that AD_FAILED is not cleared within that
        // window.
        assertFalse(await(500, () -> !app.AD_FAILED));
    }

    @Test
    public void promotionSpriteIsCutIntoTiles() {
        assertEquals(16, app.xPromImages.size());
        for (int i = 0; i < 16; i++) {
            // Tile i's top-left pixel has red channel i*16; for example, tile 3 is rgb(48, 0, 0),
            // so the tiles come out in sprite order.
            assertEquals(Color.rgb(i * 16, 0, 0), app.xPromImages.get(i).getPixel(0, 0));
        }
        assertEquals(16, app.xPromURLs.length);
        // Sixteen URLs pair one-to-one with the tiles, the first one with tile 0.
        assertEquals("http://ads.example/game/1", app.xPromURLs[0]);
    }

    @Test
    public void bannerPlacedAsConfiguredAndDestroyed() {
        ActivityController<AppEntry> controller = mainScreen();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controller.get().adView.getLayoutParams();
        // The configured position is bottom-centre, so ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL
        // are set and ALIGN_PARENT_TOP reads 0, meaning unset.
        assertEquals("BOTTOM-CENTER", app.getString(R.string.banner_pos));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        // Destroying the activity must detach the banner from its parent.
        controller.destroy();
        assertNull(controller.get().adView.getParent());
    }

    @Test
    public void playsAreReportedToAnalysis() throws Exception {
        mainScreen();
        SharedPreferences analysis = app.getSharedPreferences("analysis", 0);
        // newUser flips to false in the analysis preferences once the first report is sent; the
        // stored count reads 0 while the POST carried cachePlayTimes=1.
        assertTrue(await(10000, () -> analysis.getString("newUser", "true").equals("false")));
        assertEquals(0, analysis.getLong("cachePlayTimes", -1));
        assertTrue(posted("appID=LaoDieTianPinDian", "newUser=true", "cachePlayTimes=1"));

        // A second main screen reports again as a returning user, again with a count of 1.
        mainScreen();
        assertTrue(await(10000, () -> posted("newUser=false", "cachePlayTimes=1")));
    }

    @Test
    public void backKeyShowsPromotionThenExitDialog() {
        AppEntry activity = mainScreen().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count is kept so the overlay can be found as the next child added to the
        // content view.
        int screens = content.getChildCount();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ViewGroup overlay = (ViewGroup) content.getChildAt(screens);
        // Child 2 of the overlay holds two rows; the second row holds four tile views.
        ViewGroup rows = (ViewGroup) overlay.getChildAt(2);
        assertEquals(2, rows.getChildCount());
        assertEquals(4, ((ViewGroup) rows.getChildAt(1)).getChildCount());

        // Touching the second tile of the second row must open the URL numbered 6 from xPromURLs.
        touch(((ViewGroup) rows.getChildAt(1)).getChildAt(1), 0, 0);
        assertEquals("http://ads.example/game/6", shadowOf(activity).getNextStartedActivity().getDataString());
        // The intent was consumed above, so null here proves the touch started exactly one
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Child 1 is touched twice: at (10, 10) the overlay stays, and at (300, 10) it is removed,
        // so only part of that view closes the overlay.
        touch(overlay.getChildAt(1), 10, 10);
        assertEquals(screens + 1, content.getChildCount());
        touch(overlay.getChildAt(1), 300, 10);
        assertEquals(screens, content.getChildCount());

        // With the overlay gone, a second back press shows the exit dialog; its negative button
        // dismisses it without finishing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backKeyWithoutTilesShowsExitDialog() {
        // With no tiles, the first back press skips the overlay and goes straight to the exit
        // dialog.
        app.xPromImages = null;
        AppEntry activity = mainScreen().get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pauseMutesMusic() {
        ActivityController<AppEntry> controller = mainScreen();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Pausing must mute STREAM_MUSIC, and resuming must unmute it.
        controller.pause();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.resume();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void otherEntriesOpen() {
        for (Class<? extends Activity> entry : java.util.List.of(AppEntry2.class, Preloader.class)) {
            Intent intent = new Intent(app, entry);
            // Each extra entry must be declared in the manifest, so resolveActivity is non-null,
            // and must survive setup without finishing.
            assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
            assertFalse(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
        }
    }
}
