package com.prileria.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prileria.app.bridges.AndroidBridge;
import com.prileria.app.helpers.DeepLinkRouter;
import com.prileria.app.helpers.WebSessionPersistence;
import com.prileria.app.modules.CallRecorderModule;
import com.prileria.app.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The launcher: a WebView showing the web front end, which reaches the native
 * parts through the {@link AndroidBridge} JavaScript interface "AndroidBridge".
 * Deep links (custom scheme and the deep-link host) go through {@link DeepLinkRouter}.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    public static final int REQUEST_FOLDER_PICKER       = 2001;
    private static final int REQUEST_DELETE_RECORDINGS  = 2002;
    private static final int REQUEST_PERMISSIONS        = 2003;

    /** Set by AndroidBridge.openFolderPicker; answered from the result of REQUEST_FOLDER_PICKER. */
    public static FolderPickerCallback folderPickerCallback;

    public interface FolderPickerCallback {
        void onResult(String path);
        void onError(String error);
    }

    /** Answer of the OS delete-confirmation request. */
    public interface DeleteRecordingsCallback {
        void onResult(boolean confirmed);
    }

    private WebView webView;
    private SettingsManager settings;
    private CallRecorderModule recorder;
    private WebSessionPersistence webSessionPersistence;
    private DeleteRecordingsCallback deleteRecordingsCallback;

    // ── Lifecycle ─────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        settings = SettingsManager.getInstance(this);
        webSessionPersistence = new WebSessionPersistence(this);

        webView = findViewById(R.id.webView);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                injectStorageHook(view, url);
            }
        });

        recorder = new CallRecorderModule(this);
        webView.addJavascriptInterface(new AndroidBridge(this, recorder), "AndroidBridge");

        DeepLinkRouter.RouteResult route = DeepLinkRouter.getInstance(this).resolveIntent(getIntent());
        // The web app stays underneath a native screen or action a deep link opens.
        if (route.type != DeepLinkRouter.RouteType.WEB_URL) {
            webView.loadUrl(settings.getWebUrl());
        }
        openRoute(route);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRoute(DeepLinkRouter.getInstance(this).resolveIntent(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (settings.isDevToolsEnabled()) {
            FloatingDevToolsService.start(this);
        } else {
            FloatingDevToolsService.stop(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOLDER_PICKER) {
            FolderPickerCallback callback = folderPickerCallback;
            folderPickerCallback = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    String path = treeUriToPath(data.getData());
                    settings.setRecordingsFolder(path);
                    AppDevLogger.getInstance().ok(TAG, "Recordings folder picked: " + path);
                    if (callback != null) callback.onResult(path);
                } catch (Exception e) {
                    Log.e(TAG, "Folder pick failed: " + e.getMessage());
                    if (callback != null) callback.onError(e.getMessage());
                }
            } else if (callback != null) {
                callback.onError("Folder selection cancelled");
            }
        } else if (requestCode == REQUEST_DELETE_RECORDINGS) {
            DeleteRecordingsCallback callback = deleteRecordingsCallback;
            deleteRecordingsCallback = null;
            if (callback != null) callback.onResult(resultCode == RESULT_OK);
        }
    }

    // ── Routing ───────────────────────────────────────────────────────

    private void openRoute(DeepLinkRouter.RouteResult route) {
        switch (route.type) {
            case NATIVE_ACTIVITY:
                startActivity(new Intent(this, route.activityClass));
                break;
            case WEB_URL:
                webView.loadUrl(route.webUrl);
                break;
            case ACTION:
                route.action.run();
                break;
            default:
                break;
        }
    }

    /** A "#/route" sets the page's hash; anything else goes through DeepLinkRouter. */
    public void navigateTo(String route) {
        if (route == null || route.trim().isEmpty()) return;
        String target = route.trim();
        runOnUiThread(() -> {
            if (target.startsWith("#")) {
                webView.evaluateJavascript("window.location.hash = " + JSONObject.quote(target) + ";", null);
            } else {
                openRoute(DeepLinkRouter.getInstance(this).resolve(target));
            }
        });
    }

    public void loadWebUrl(String url) {
        if (url == null || url.isEmpty()) return;
        runOnUiThread(() -> webView.loadUrl(url));
    }

    // ── Bridge support ────────────────────────────────────────────────

    /** Dispatches window event {@code event} with the JSON {@code json} as its detail. */
    public void sendEventToWebView(String event, String json) {
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event)
                + ", {detail: " + (json != null ? json : "null") + "}));";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /** Asks the user (OS sheet) to delete the given MediaStore rows; the answer comes from onActivityResult. */
    public void launchDeleteRecordingsRequest(List<Uri> uris, DeleteRecordingsCallback callback) {
        try {
            PendingIntent request = MediaStore.createDeleteRequest(getContentResolver(), uris);
            deleteRecordingsCallback = callback;
            startIntentSenderForResult(request.getIntentSender(), REQUEST_DELETE_RECORDINGS,
                    null, 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "launchDeleteRecordingsRequest failed: " + e.getMessage());
            deleteRecordingsCallback = null;
            callback.onResult(false);
        }
    }

    public WebSessionPersistence getWebSessionPersistence() {
        return webSessionPersistence;
    }

    /** Forgets the persisted web session of the web host and the WebView's cookies. */
    public void handleNativeSignOut() {
        webSessionPersistence.clear(WebSessionPersistence.allowedHostFor(settings.getWebUrl()));
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(null);
        cookies.flush();
        AppDevLogger.getInstance().i(TAG, "Web session and cookies cleared");
    }

    /** Called by AndroidBridge.requestPermissions (by reflection). */
    private void requestEssentialPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.RECORD_AUDIO);
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        wanted.add(Manifest.permission.CALL_PHONE);
        wanted.add(Manifest.permission.READ_CALL_LOG);
        wanted.add(Manifest.permission.READ_CONTACTS);
        wanted.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.READ_MEDIA_AUDIO);
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String perm : wanted) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        Log.d(TAG, "requestEssentialPermissions: missing " + missing);
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    /** content://…/tree/primary%3ARecordings → <external storage>/Recordings; other volumes → /storage/<id>/… */
    private static String treeUriToPath(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = docId.indexOf(':');
        String volume = colon >= 0 ? docId.substring(0, colon) : docId;
        String relative = colon >= 0 ? docId.substring(colon + 1) : "";
        File base = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory()
                : new File("/storage/" + volume);
        return relative.isEmpty() ? base.getAbsolutePath() : new File(base, relative).getAbsolutePath();
    }

    /**
     * Restores what WebSessionPersistence kept for the web host into the page's storage
     * (keys the page lacks), then reports every setItem/removeItem/clear to
     * AndroidBridge.onStorageChanged. Only on pages of the web host.
     */
    private void injectStorageHook(WebView view, String url) {
        String host = WebSessionPersistence.allowedHostFor(settings.getWebUrl());
        if (host == null || !host.equals(WebSessionPersistence.allowedHostFor(url))) return;
        String kept = webSessionPersistence.getStoredJson(host).toString();
        String script = "(function(){"
                + "if(window.__storageHook)return;window.__storageHook=true;"
                + "var kept=" + kept + ";"
                + "['local','session'].forEach(function(n){var s=window[n+'Storage'],d=kept[n]||{};"
                + "for(var k in d){if(s.getItem(k)===null)s.setItem(k,d[k]);}});"
                + "var P=Storage.prototype,set=P.setItem,rem=P.removeItem,clr=P.clear;"
                + "function report(s,action,key,value){try{AndroidBridge.onStorageChanged(JSON.stringify("
                + "{storage:s===window.localStorage?'local':'session',action:action,key:key,value:value}));}catch(e){}}"
                + "P.setItem=function(k,v){set.call(this,k,v);report(this,'set',k,String(v));};"
                + "P.removeItem=function(k){rem.call(this,k);report(this,'remove',k,null);};"
                + "P.clear=function(){clr.call(this);report(this,'clear',null,null);};"
                + "})();";
        view.evaluateJavascript(script, null);
    }
}
