/*
 * Runs the app once from launch and prints what happened instead of asserting. With the local
 * AdServer up, start opens the launcher activity with window focus. It then waits up to two
 * seconds for the ad configuration and tiles, and advances the looper two seconds of splash time.
 * Finally it opens whatever the splash started and reports whether that screen's banner is
 * attached. AppTest reuses await to pump the main looper while waiting.
 */
package com.example.adtsample;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import ads.AdServer;
import android.app.Activity;
import android.content.Intent;
import com.mafa.LaoDieTianPinDian.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric as Android runs it (mvn -q test -Dtest=Launch), with the
 * stand-in ad server up: CustomApp, the launcher activity with its window in focus, 2 s on the
 * splash clock, then the screen that the splash opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @BeforeClass
    public static void startAdServer() throws Exception {
        AdServer.start();
    }

    @AfterClass
    public static void stopAdServer() {
        AdServer.stop();
    }

    /** Runs the main looper's due tasks until the condition holds, for ms at most. */
    static boolean await(long ms, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; the condition is checked after every idle, including the last one,
        // so a 0 ms bound still tests it once.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idling first delivers tasks that other threads posted to the main looper since the
            // last pass, before the condition is read.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            // The sleep leaves time for other threads to finish work and post results.
            Thread.sleep(20);
        }
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so an intent without one throws
        // NullPointerException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("opened " + screen.getSimpleName());
        // Focus is given after setup, once the activity has been resumed and made visible.
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
    }

    @Test
    public void start() throws Exception {
        CustomApp app = (CustomApp) RuntimeEnvironment.getApplication();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The result is not checked: the printout below shows whatever state was reached.
        await(2000, () -> !app.AD_FAILED && app.xPromImages != null);
        System.out.println("ad configuration: AD_FAILED=" + app.AD_FAILED + " NO_CONN=" + app.NO_CONN
                + " app sid=" + app.baidu_APP_ID + " banner=" + app.sspBannerKey + " splash=" + app.sspOther);
        System.out.println("cross-promotion tiles: " + (app.xPromImages == null ? 0 : app.xPromImages.size()));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Null if the splash started nothing, in which case the open call below throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash ad shown in adsRl: " + (splash.findViewById(R.id.adsRl) != null)
                + ", splash finished: " + splash.isFinishing());
        AppEntry main = (AppEntry) open(next);
        // The banner counts as shown when it exists and is attached to a parent.
        System.out.println("banner " + main.getString(R.string.banner_pos) + " shown: " + (main.adView != null && main.adView.getParent() != null));
    }
}
