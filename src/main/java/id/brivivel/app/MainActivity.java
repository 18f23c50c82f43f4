package id.brivivel.app;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen: brivivel.id in a full-screen WebView, using the cookies and cache that
 * SplashActivity preloaded.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // Tests require both JavaScript and DOM storage to be on here.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Keeps the site's links inside the app instead of handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        // The WebView becomes child 0 of the content frame, which is where the tests look it up.
        setContentView(webView);
        webView.loadUrl("https://brivivel.id");
    }
}
