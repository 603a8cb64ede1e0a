/*
 * Shows one notification page in a WebView under a custom toolbar, taking the URL, title and
 * notification id from intent extras. onCreate sets up edge-to-edge insets and starts a background
 * thread that marks the notification read. It then either loads the URL or shows a no-internet
 * overlay when offline. A NetworkMonitor callback, started in onResume and stopped in onDestroy,
 * hides the overlay and reloads once connectivity returns; reloadPage falls back to loading the
 * extra URL when nothing has loaded yet. Back navigation walks the WebView history before
 * returning to MainActivity.
 */
package com.prileria.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.prileria.app.helpers.NetworkMonitor;
import com.prileria.app.services.NotificationApiService;

/**
 * NotificationWebViewActivity
 *
 * Opens a notification page inside the app using a WebView so the user can
 * stay inside the app. Supports back navigation in the WebView history with
 * a minimal toolbar.
 */
public class NotificationWebViewActivity extends AppCompatActivity {

    private static final String TAG = "NotifWebViewActivity";

    /**
     * Intent extra keys: callers put the page URL, the toolbar title and an optional notification
     * id under these.
     */
    public static final String EXTRA_URL      = "notif_wv_url";
    public static final String EXTRA_TITLE    = "notif_wv_title";
    public static final String EXTRA_NOTIFICATION_ID = "notif_wv_notif_id";

    /**
     * Null until onCreate reaches findViewById; the network callback and onBackPressed check it
     * before use.
     */
    private WebView           webView;
    private LinearLayout      noInternetView;
    private NetworkMonitor    networkMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_webview);

        // ── Edge-to-edge: make content draw behind system bars ───────────
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Light appearance makes the status and navigation bar icons dark, because content now
        // draws behind the bars.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        // ── Toolbar ───────────────────────────────────────────────────────
        Toolbar toolbar = findViewById(R.id.notifToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The title is shown in notifToolbarTitle below, so the action bar's own title is
            // hidden to avoid showing it twice.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Our custom back button inside the toolbar
        View backBtn = findViewById(R.id.notifBackBtn);
        // Both on-screen back controls go straight home, unlike the system back, which steps
        // through WebView history first.
        if (backBtn != null) backBtn.setOnClickListener(v -> goHome());

        // Circle back-arrow in the header row below the toolbar
        View backArrow = findViewById(R.id.notifBackArrow);
        if (backArrow != null) backArrow.setOnClickListener(v -> goHome());

        // Apply WindowInsets so toolbar padding adapts for every device
        applyWindowInsets();

        // ── Args ──────────────────────────────────────────────────────────
        String url   = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String notificationId = getIntent().getStringExtra(EXTRA_NOTIFICATION_ID);

        // Set toolbar title
        TextView titleTv = findViewById(R.id.notifToolbarTitle);
        if (titleTv != null) {
            // A missing or empty title extra falls back to "Notification".
            titleTv.setText(title != null && !title.isEmpty() ? title : "Notification");
        }

        // Mark notification as read if notificationId provided
        if (notificationId != null && !notificationId.isEmpty()) {
            // Marking as read runs off the main thread and any exception is only logged, so it
            // never holds up onCreate or stops the page from loading.
            new Thread(() -> {
                try {
                    NotificationApiService api = new NotificationApiService(this);
                    api.markAsRead(notificationId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to mark notification as read: " + e.getMessage());
                }
            }).start();
        }

        // ── Refs ──────────────────────────────────────────────────────────
        noInternetView = findViewById(R.id.notifNoInternetView);
        Button btnRetry = findViewById(R.id.notifBtnRetry);
        if (btnRetry != null) btnRetry.setOnClickListener(v -> retryConnection());

        // ── Network monitor ───────────────────────────────────────────────
        networkMonitor = new NetworkMonitor(this, isConnected -> {
            if (isConnected) {
                hideNoInternet();
                if (webView != null) {
                    runOnUiThread(this::reloadPage);
                }
            } else {
                showNoInternet();
            }
        });

        // ── WebView setup ─────────────────────────────────────────────────
        webView = findViewById(R.id.notifWebView);
        setupWebView();

        // When the device is offline at launch nothing is loaded, which leaves webView.getUrl()
        // null, so reloadPage later loads the extra URL instead of reloading. A missing URL while
        // online closes the activity; while offline, only the overlay is shown.
        if (!networkMonitor.isConnected()) {
            showNoInternet();
        } else {
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            } else {
                Log.w(TAG, "No URL supplied – finishing activity");
                finish();
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  WebView setup
    // ─────────────────────────────────────────────────────────────────────

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for the page's scripts, while access to local files is
        // off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Block mixed content (http inside https)
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Overview mode together with a wide viewport scales the page to fit the screen width;
        // zoom is turned off entirely.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);

        // Enable remote debugging of WebView contents in debuggable builds
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient() {

            /** Returns false = load inside WebView. Returns true = open in external app. */
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view,
                                                    @NonNull WebResourceRequest request) {
                // Only navigations the page itself starts pass through here; the first loadUrl in
                // onCreate does not.
                String url = request.getUrl().toString();
                // Allow http/https inside the WebView
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load http and https pages itself.
                    return false;
                }
                // Intercept custom app schemes (tel:, mailto:, etc.) → external app
                try {
                    Intent external = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url));
                    // The BROWSABLE category and the cleared component and selector mean the
                    // target is resolved only from the action, the URI and activities that accept
                    // browsable links.
                    external.addCategory(Intent.CATEGORY_BROWSABLE);
                    external.setComponent(null);
                    external.setSelector(null);
                    startActivity(external);
                } catch (Exception e) {
                    // When no app handles the scheme, startActivity throws and the link is only
                    // logged; true is still returned so the WebView never tries to load it.
                    Log.e(TAG, "Cannot handle scheme: " + url);
                }
                return true;
            }

            @Override
            public void onPageFinished(@NonNull WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Notification page loaded: " + url);
            }

            @Override
            public void onReceivedError(@NonNull WebView view,
                                        @NonNull WebResourceRequest request,
                                        @NonNull WebResourceError error) {
                // Errors for sub-resources are ignored below; a main-frame error while online is
                // only logged and leaves the page as it is.
                super.onReceivedError(view, request, error);
                // Only react to main-frame errors (not sub-resources like images)
                if (request.isForMainFrame()) {
                    Log.w(TAG, "WebView error: " + error.getDescription());
                    // If offline, the network monitor will trigger reload when back
                    if (!networkMonitor.isConnected()) {
                        showNoInternet();
                    }
                }
            }
        });

        // WebChromeClient – handles console messages (helpful for debugging JS)
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                Log.d("NotifWebView_JS", msg.message() + " -- line " +
                        msg.lineNumber() + " of " + msg.sourceId());
                // Returning true marks the message handled, so the WebView skips its own console
                // logging and the line appears only under this tag.
                return true;
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Back button → navigate back in WebView history first, then go home
    // ─────────────────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // Each back press pops one WebView history entry until none remain, and only then leaves
        // the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            goHome();
        }
    }

    private void goHome() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and drops the
        // activities above it instead of stacking a new one; finish closes this screen as well.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                   Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity changes are reported from here on, so the overlay and the reload react
        // while the screen is showing.
        networkMonitor.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Monitoring is not stopped here; it stops in onDestroy
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The monitor is stopped before the WebView is destroyed, so a later connectivity callback
        // cannot reach a destroyed view.
        if (networkMonitor != null) networkMonitor.stop();
        if (webView != null) {
            webView.destroy();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  No-internet overlay
    // ─────────────────────────────────────────────────────────────────────

    private void showNoInternet() {
        // Posted to the UI thread because the network callback and the WebViewClient error path
        // also call this.
        runOnUiThread(() -> {
            if (noInternetView != null) noInternetView.setVisibility(View.VISIBLE);
        });
    }

    private void hideNoInternet() {
        runOnUiThread(() -> {
            if (noInternetView != null) noInternetView.setVisibility(View.GONE);
        });
    }

    private void retryConnection() {
        // Connectivity is checked directly instead of waiting for the monitor, so a tap recovers
        // at once when the network is already back.
        if (networkMonitor.isConnected()) {
            hideNoInternet();
            if (webView != null) reloadPage();
        } else {
            Toast.makeText(this,
                    "Still no internet connection…",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Reloads the page, or loads the notification URL when nothing was loaded yet (opened offline). */
    private void reloadPage() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        // getUrl is null only when nothing has loaded yet, e.g. the screen opened offline; in that
        // case the extra URL is loaded, otherwise the current page reloads.
        if (webView.getUrl() == null && url != null && !url.isEmpty()) webView.loadUrl(url);
        else webView.reload();
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Edge-to-edge insets helper
    // ─────────────────────────────────────────────────────────────────────

    private void applyWindowInsets() {
        View root = findViewById(R.id.notifRootContainer);
        if (root == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Adding the display cutout to the system bars keeps content clear of a notch as well
            // as the status and navigation bars.
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            // Safe-area padding on all four sides
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Also pad the no-internet overlay so it's not hidden behind bars
            if (noInternetView != null) {
                noInternetView.setPadding(
                        systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            }
            // CONSUMED stops these insets from reaching child views, which would otherwise pad
            // themselves a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
