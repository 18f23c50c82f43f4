/*
 * Robolectric tests that drive SplashActivity through each way its preload can end and check the
 * hand-off to MainActivity. Each test launches the splash from the launcher intent, pulls out its
 * private preload WebView and that view's client, then fires page-finished or error callbacks by
 * hand and advances the paused main-looper clock to reach the timed steps. The seeded session
 * cookie and the static wiped flag are shared state, reset before every test, that show whether
 * the splash cleared the session.
 */
package id.brivivel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebStorage;
import org.robolectric.util.ReflectionHelpers;

/**
 * Installs the recording WebStorage shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashActivityTest.RecordingWebStorage.class)
public class SplashActivityTest {

    /** Robolectric's WebStorage keeps nothing, so this one records that it was wiped. */
    @Implements(WebStorage.class)
    public static class RecordingWebStorage extends ShadowWebStorage {
        /**
         * Static because Robolectric creates the shadow instance, so tests read the flag without
         * holding that instance.
         */
        static boolean wiped;

        @Implementation
        protected void deleteAllData() {
            wiped = true;
        }
    }

    private static final String SITE = "https://brivivel.id";
    private static final String REFRESH = "Menyegarkan sesi…";
    private final CookieManager cookies = CookieManager.getInstance();
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;
    private WebView preload;
    private WebViewClient client;

    /** Starts the app from its launcher intent, before the looper runs. */
    @Before
    public void launch() {
        // Robolectric ends the endless ring after two turns by moving the clock 2.2 s; scale 0 stops that jump.
        ValueAnimator.setDurationScale(0);
        RecordingWebStorage.wiped = false;
        // A cookie that a successful preload must keep and a failure or timeout must remove.
        cookies.setCookie(SITE, "session=1");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("id.brivivel.app");
        // Only create() runs, so tests that need the timeout path call start, resume and visible
        // themselves.
        controller = Robolectric.buildActivity(SplashActivity.class, intent).create();
        splash = controller.get();
        // Reads the private field by its name, so renaming that field in SplashActivity breaks
        // every test.
        preload = ReflectionHelpers.getField(splash, "preloadWebView");
        client = shadowOf(preload).getWebViewClient();
    }

    private String status() {
        return ((TextView) splash.findViewById(R.id.txtStatus)).getText().toString();
    }

    /**
     * Calls add up: two idle(1000) calls reach the same 2000 ms as one idle(2000).
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertShowsSite(WebView web) {
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
    }

    /**
     * With loaded true it expects a saved timestamp, the cookie kept and no wipe; with false, the
     * opposite of each.
     */
    private Intent assertOpensMain(boolean loaded) {
        assertEquals(loaded, splash.getSharedPreferences("brivivel_prefs", 0).contains("last_load_ok_timestamp"));
        assertEquals(loaded, cookies.getCookie(SITE) != null);
        assertEquals(!loaded, RecordingWebStorage.wiped);
        // Taking the intent removes it, so a later call returns null unless another activity was
        // started.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void launchShowsVersionTurnsRingAndPreloadsSite() {
        // With duration scale 0, the ring is expected at exactly one full turn after 300 ms.
        idle(300);
        assertEquals("v19.555F", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(360f, splash.findViewById(R.id.imgLoadingRing).getRotation(), 0f);
        assertShowsSite(preload);
    }

    @Test
    public void finishedPreloadSavesTimeAndOpensMainAfterMinimum() {
        client.onPageFinished(preload, SITE);
        // Finished at 0 ms, yet nothing opens by 1000 ms; by 2000 ms main has opened, so the
        // minimum display lies in that span.
        idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(1000);
        assertOpensMain(true);
    }

    @Test
    public void failedPreloadWipesSessionAndOpensMain() throws Exception {
        // A file in the cache dir shows whether a failed preload clears the cache.
        File cached = new File(splash.getCacheDir(), "page");
        assertTrue(cached.createNewFile());
        client.onReceivedError(preload, -2, "offline", SITE);
        idle(2000);
        assertFalse(cached.exists());
        assertOpensMain(false);
    }

    @Test
    public void noResultWithinFourSecondsRefreshesSessionAndOpensMain() {
        controller.start().resume().visible();
        // Nothing by 3500 ms, but by 4500 ms the refresh text shows and main opens, so the timeout
        // falls between them.
        idle(3500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(1000);
        assertEquals(REFRESH, status());
        assertOpensMain(false);
    }

    @Test
    public void closedSplashOpensNothing() {
        // Destroyed before any timer fires; 5000 ms covers both the minimum and the timeout.
        controller.destroy();
        idle(5000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void onlyFirstResultCountsAndMainStartsOnce() {
        controller.start().resume().visible();
        client.onPageFinished(preload, SITE);
        // A late error after success must neither wipe the session nor start a second screen.
        client.onReceivedError(preload, -2, "late", SITE);
        idle(5000);
        // A further page finishing after the hand-off must not start MainActivity again.
        client.onPageFinished(preload, SITE + "/next");
        assertOpensMain(true);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotEquals(REFRESH, status());
    }

    @Test
    public void mainActivityShowsSiteFromSplashIntent() {
        client.onPageFinished(preload, SITE);
        idle(2000);
        // Feeds the splash's intent to MainActivity; setup runs it through create, start and
        // resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, assertOpensMain(true)).setup().get();
        assertShowsSite((WebView) ((FrameLayout) main.findViewById(android.R.id.content)).getChildAt(0));
    }
}
