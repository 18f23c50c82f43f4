/*
 * Shows a splash screen with a spinning ring while a hidden WebView preloads the site, then opens
 * MainActivity. Two delayed runnables and the WebViewClient callbacks all write the shared flags
 * and call tryNavigate, which moves on only once the minimum display time has passed and a load
 * result exists. On success it stores a timestamp in shared preferences. On failure or timeout it
 * first wipes the WebView cache, cookies, web storage and cache files. onDestroy stops the
 * animation, destroys the WebView and drops pending callbacks.
 */
package id.brivivel.app;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Splash screen that stays up for at least 1.2 s and opens MainActivity once the preload of
 * brivivel.id finishes, fails or reaches the 4 s timeout, whichever comes first.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String PREF_NAME    = "brivivel_prefs";
    private static final String KEY_LAST_OK  = "last_load_ok_timestamp";

    private WebView preloadWebView;
    private ObjectAnimator ringAnimator;

    /**
     * Bound to the main looper, so the delayed runnables run on the UI thread, the same thread as
     * the WebViewClient callbacks that touch the same flags.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The first outcome among page finished, load error and timeout sets pageResultReady, and
     * every later outcome is ignored. pageLoadSuccess records which outcome won, and hasNavigated
     * keeps goToMain to a single call.
     */
    private boolean hasNavigated = false;
    private boolean minTimeElapsed = false;
    private boolean pageResultReady = false;
    private boolean pageLoadSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("v19.555F");

        startLogoAnimation();
        preloadBriviVel();

        // Minimum 1,2 detik tampil
        handler.postDelayed(() -> {
            minTimeElapsed = true;
            tryNavigate();
        }, 1200);

        // Kalau loading terlalu lama (>4 detik) tutup paksa
        handler.postDelayed(() -> {
            // For example, with no finish or error by 4000 ms, the timeout counts as a failure, so
            // tryNavigate will clear the caches and cookies before leaving.
            if (!pageResultReady) {
                pageResultReady = true;
                pageLoadSuccess = false;
                findViewById(R.id.txtStatus).post(() -> ((TextView) findViewById(R.id.txtStatus)).setText("Menyegarkan sesi…"));
                tryNavigate();
            }
        }, 4000);
    }

    private void startLogoAnimation() {
        ImageView ring = findViewById(R.id.imgLoadingRing);
        // One full turn every 1100 ms, repeated endlessly; the linear interpolator keeps the speed
        // constant.
        ringAnimator = ObjectAnimator.ofFloat(ring, View.ROTATION, 0f, 360f);
        ringAnimator.setDuration(1100);
        ringAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        ringAnimator.setInterpolator(new LinearInterpolator());
        ringAnimator.start();
    }

    /**
     * Preload brivivel.id di WebView background supaya cookies & cache terisi
     * sebelum MainActivity dibuka.
     */
    private void preloadBriviVel() {
        preloadWebView = new WebView(this);
        WebSettings settings = preloadWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Aktifkan penerimaan cookie
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it needs the instance just created.
        CookieManager.getInstance().setAcceptThirdPartyCookies(preloadWebView, true);

        preloadWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can also arrive after an error or after the timeout; this guard
                // keeps the first result.
                if (!pageResultReady) {
                    pageResultReady = true;
                    pageLoadSuccess = true;
                    tryNavigate();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!pageResultReady) {
                    pageResultReady = true;
                    pageLoadSuccess = false;
                    tryNavigate();
                }
            }
        });
        preloadWebView.loadUrl("https://brivivel.id");
    }

    private synchronized void tryNavigate() {
        if (hasNavigated) return;
        // For example, if the page finishes at 600 ms, this returns early and the 1200 ms runnable
        // navigates. If it finishes at 2500 ms, navigation happens right then.
        if (!minTimeElapsed || !pageResultReady) return;
        hasNavigated = true;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pageLoadSuccess) {
            // Catat waktu load terakhir yang berhasil
            prefs.edit().putLong(KEY_LAST_OK, System.currentTimeMillis()).apply();
        } else {
            // Gagal load → bersihkan cache & cookies
            clearWebCacheAndCookies();
        }

        goToMain();
    }

    private void clearWebCacheAndCookies() {
        // Any exception is swallowed so that a cleanup failure never blocks the move to
        // MainActivity.
        try {
            if (preloadWebView != null) {
                preloadWebView.clearCache(true);
                preloadWebView.clearHistory();
                preloadWebView.clearFormData();
            }
            CookieManager cookieManager = CookieManager.getInstance();
            // A null callback means no completion notice is delivered; flush then writes the
            // cookie store's current state to disk.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            WebStorage.getInstance().deleteAllData();

            // Hapus cache file kalau ada
            deleteDir(getCacheDir());
            deleteDir(getApplicationContext().getCacheDir());
        } catch (Exception ignored) { }
    }

    private void deleteDir(File dir) {
        if (dir == null) return;
        // Children are deleted first because File.delete does not remove a non-empty directory.
        // The directory passed in is deleted too.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    deleteDir(new File(dir, child));
                }
            }
        }
        dir.delete();
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack and leads to onDestroy, which cancels
        // the still-pending timeout runnable.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (ringAnimator != null) ringAnimator.cancel();
        if (preloadWebView != null) {
            preloadWebView.destroy();
            preloadWebView = null;
        }
        // Drops any delayed runnable not yet run, so neither can call tryNavigate after this
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
