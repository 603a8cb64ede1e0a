package com.prileria.app.bridges;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.prileria.app.*;
import com.prileria.app.modules.CallRecorderModuleTest;
import com.prileria.app.services.StorageRecordingManagerTest;
import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    private Application app;
    private SettingsManager s;
    private String web;
    private MainActivity a;
    private WebView w;
    private AndroidBridge b;
    private File dir;

    /** Media store stand-in: audio rows by path; the delete request. */
    public static class MediaProvider extends StorageRecordingManagerTest.MediaProvider {
        /**
         * Static because Robolectric creates the provider instance. The test reads this count
         * after the bridge's request.
         */
        static int requested;
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Answers the delete request with a PendingIntent, so the bridge has to ask the user
            // through an IntentSender. Records how many items clip_data carried.
            requested = ((ClipData) extras.getParcelable("clip_data")).getItemCount();
            Bundle r = new Bundle();
            r.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("delete"), PendingIntent.FLAG_IMMUTABLE));
            return r;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        s = SettingsManager.getInstance(app);
        // web is the base URL the WebView loads. It is set before MainActivity is built.
        web = MainActivityTest.pointAtStandIn(s);
        // The logger is a singleton. Clearing it keeps call events from earlier tests out of the
        // getByType checks.
        AppDevLogger.getInstance().clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        w = a.findViewById(R.id.webView);
        // The instance the page's scripts reach as "AndroidBridge".
        b = (AndroidBridge) shadowOf(w).getJavascriptInterface("AndroidBridge");
        dir = new File(app.getFilesDir(), "rec");
        dir.mkdirs();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) { idle(); Thread.sleep(25); }
        assertTrue(cond.getAsBoolean());
    }

    private String js() { return shadowOf(w).getLastEvaluatedJavascript(); }

    /**
     * Idles first because the bridge may post startActivity to the main thread.
     */
    private Intent next() { idle(); return shadowOf(a).getNextStartedActivity(); }

    private String audio(String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[64]);
        return f.getAbsolutePath();
    }



    /**
     * For await. A failed request counts as "not yet" rather than an error.
     */
    private static BooleanSupplier devices(String jwt, String expected) {
        return () -> {
            try { return StandIn.call("GET", "/api/devices", jwt, null).toString().contains(expected); } catch (Exception e) { return false; }
        };
    }

    private static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    @Test
    public void toastAndSpeaker() {
        b.showToast("Saved");
        b.enableSpeaker();
        idle();
        assertTrue(ShadowToast.showedToast("Saved") && ShadowToast.showedToast("Speaker enabled"));
        assertTrue(b.isSpeakerOn());
        b.disableSpeaker();
        idle();
        assertFalse(b.isSpeakerOn());
    }

    @Test
    public void recordingAndPlayback() throws Exception {
        s.setAutoSyncEnabled(false);
        b.setSessionId("s-9");
        String path = json(b.startRecording("+1 555 0100")).getString("filePath");
        assertTrue(b.isRecording() && path.equals(b.getCurrentRecordingPath()) && path.startsWith(b.getRecordingsDirectory()));
        // A second start while recording fails, and so does a second stop.
        assertEquals("START_FAILED", json(b.startRecording("1")).getString("error"));
        assertEquals(path, json(b.stopRecording()).getString("filePath"));
        assertEquals("STOP_FAILED", json(b.stopRecording()).getString("error"));
        assertEquals("s-9", s.getCurrentSessionId());
        // An empty session id clears the stored id to null.
        b.setSessionId("");
        assertNull(s.getCurrentSessionId());

        String file = audio("play.m4a");
        // Registers a 60000 ms duration for the file so the shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(60000, json(b.playAudio(file)).getInt("duration"));
        assertFalse(json(b.pauseAudio()).getBoolean("isPlaying"));
        assertTrue(json(b.resumeAudio()).getBoolean("isPlaying"));
        assertEquals(1500, json(b.seekTo(1500)).getInt("position"));
        assertTrue(json(b.getPlaybackStatus()).getBoolean("isPlaying"));
        b.stopAudio();
        assertEquals("PAUSE_FAILED", json(b.pauseAudio()).getString("error"));
    }

    @Test
    public void callsDialerAndCallLog() throws Exception {
        assertTrue(json(b.makeCall("+1 (555) 0100", "42", "s-1")).getBoolean("success"));
        Intent call = next();
        // The number is stripped of spaces and brackets: "+1 (555) 0100" becomes "+15550100".
        assertEquals(Intent.ACTION_CALL + " tel:+15550100", call.getAction() + " " + call.getDataString());
        assertEquals("42 s-1", s.getCurrentLeadId() + " " + s.getCurrentSessionId());
        // A lead id of "x" resets the lead to -1, and the two-argument form clears the session.
        b.makeCall("555", "x");
        assertEquals("-1 null", s.getCurrentLeadId() + " " + s.getCurrentSessionId());
        // Takes that call's intent off the queue, so the next check sees only the empty-number
        // case.
        next();
        // An empty number is rejected and starts no activity.
        assertEquals("INVALID_NUMBER", json(b.makeCall("")).getString("error"));
        assertNull(next());

        b.openDialer("555-0101");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL + " tel:5550101", dial.getAction() + " " + dial.getDataString());

        Robolectric.setupContentProvider(CallRecorderModuleTest.CallLogProvider.class, CallLog.AUTHORITY);
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, "+15550100");
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        assertEquals(1, json(b.getCallLogs(10)).getInt("count"));
    }

    @Test
    public void filesAndFolderPicker() throws Exception {
        audio("a.mp3");
        assertEquals(1, json(b.listAudioFiles(dir.getPath())).getInt("count"));
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root, json(b.getExternalStoragePath()).getString("path"));
        assertEquals(root + "/Recordings",
                json(b.getCommonRecordingFolders()).getJSONArray("folders").getJSONObject(0).getString("path"));
        assertTrue(json(b.checkDirectoryExists(dir.getPath())).getBoolean("exists"));

        b.openFolderPicker();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The tree URI "primary:Call/Rec" resolves under the external storage root. The path is
        // saved as the recordings folder and sent to the page.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3ACall%2FRec")));
        idle();
        assertEquals(root + "/Call/Rec", s.getRecordingsFolder());
        assertTrue(js().contains("\"onFolderPicked\", {detail: {\"path\":\"" + root + "/Call/Rec\"}}"));

        b.openFolderPicker();
        idle();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(js().contains("\"onFolderPickError\", {detail: {\"error\":\"Folder selection cancelled\"}}"));
    }

    @Test
    public void accessibilityAndCallState() throws Exception {
        assertEquals("{\"enabled\":false,\"running\":false}", b.isAccessibilityServiceEnabled());
        // enabled turns true once the service is listed in secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.prileria.app/com.prileria.app.services.CallAccessibilityService");
        assertTrue(json(b.isAccessibilityServiceEnabled()).getBoolean("enabled"));
        b.openAccessibilitySettings();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());

        // Permissions are granted before monitoring starts. The last logged event is the stop,
        // with state IDLE.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CALL_LOG);
        b.startCallStateMonitoring();
        b.stopCallStateMonitoring();
        List<AppDevLogger.LogEntry> events = AppDevLogger.getInstance().getByType(AppDevLogger.TYPE_CALL);
        assertEquals("MONITORING_STOPPED | IDLE", events.get(events.size() - 1).message);
        assertTrue(events.stream().anyMatch(e -> e.message.startsWith("MONITORING_STARTED")));
    }

    @Test
    public void settings() throws Exception {
        // Each key must come back unchanged, as a string, from getSettings. Turning dev tools on
        // also notifies the page.
        String[][] values = {{"recording_method", "accessibility"}, {"server_url", "http://127.0.0.1:9"},
                {"auto_sync_enabled", "false"}, {"fallback_recording_enabled", "true"},
                {"call_notifications", "false"}, {"sync_notifications", "false"}, {"dev_tools_enabled", "true"},
                {"recordings_folder", "/sdcard/Rec"}, {"web_url", "http://127.0.0.1:8"}};
        for (String[] kv : values) b.setSetting(kv[0], kv[1]);
        JSONObject got = json(b.getSettings());
        for (String[] kv : values) assertEquals(kv[0], kv[1], got.getString(kv[0]));
        assertTrue(js().contains("\"onDevToolsChanged\", {detail: {\"enabled\":true}}"));
        b.setSetting("auth_token", "t-1");
        b.setSetting("auth_user_data", "{\"id\":1}");
        assertEquals("t-1 {\"id\":1}", b.getAuthToken() + " " + b.getAuthUserData());

        b.setServerUrl(web);
        assertEquals(web, b.getServerUrl());
        assertEquals("accessibility", b.getRecordingMethod());
        assertFalse(b.isAutoSyncEnabled());
        b.setAutoRecordEnabled(true);
        assertTrue(b.isAutoRecordEnabled());
    }

    @Test
    public void syncNowUploadsNewRecordings() throws Exception {
        // A fresh token makes the server treat both files as new, so synced is 2.
        s.setAuthToken("sync-" + System.nanoTime());
        s.setRecordingsFolder(dir.getPath());
        audio("one.m4a");
        audio("two.mp3");
        b.syncNow();
        await(() -> js() != null && js().contains("onSyncComplete"));
        assertTrue(js().contains("{\"success\":true,\"synced\":2}"));
    }

    @Test
    public void deleteAllRecordings() throws Exception {
        // With no recordings folder set, the call fails but still reports to the page.
        assertEquals("NO_FOLDER", json(b.deleteAllRecordings()).getString("error"));
        assertTrue(js().contains("\"onDeleteAllRecordingsComplete\", {detail: {\"success\":false"));

        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        s.setRecordingsFolder(dir.getPath());
        // The third path lies outside the folder, so only a and b are in the delete request,
        // giving 2.
        for (String path : new String[]{audio("a.m4a"), audio("b.m4a"), "/elsewhere/c.m4a"}) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DATA, path);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        // Runs twice, first confirming and then cancelling. a.m4a is marked synced each time; only
        // a confirmed delete clears that mark.
        for (int ok = 1; ok >= 0; ok--) {
            s.markFileSynced(dir + "/a.m4a");
            MediaProvider.requested = 0;
            assertTrue(json(b.deleteAllRecordings()).getBoolean("pendingConfirmation"));
            await(() -> MediaProvider.requested == 2);
            shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode,
                    ok == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            assertEquals(ok == 0, s.isFileSynced(dir + "/a.m4a"));
            assertTrue(js().contains(ok == 1 ? "{\"success\":true,\"deleted\":2}"
                    : "{\"success\":false,\"deleted\":2,\"cancelled\":true}"));
        }
    }

    @Test
    public void screensPermissionsAndDeviceInfo() throws Exception {
        b.openSettingsScreen();
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        b.openDevTools();
        assertEquals(DevToolsActivity.class.getName(), next().getComponent().getClassName());
        b.openAppSettings();
        assertEquals("package:com.prileria.app", next().getDataString());

        // Permissions already granted are left out of the request. The rest are asked for in this
        // order.
        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_CONTACTS);
        b.requestPermissions();
        idle();
        assertEquals(Arrays.asList(READ_PHONE_STATE, CALL_PHONE, READ_CALL_LOG, READ_EXTERNAL_STORAGE,
                READ_MEDIA_AUDIO, POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));

        JSONObject info = json(b.getDeviceInfo());
        assertEquals("com.prileria.app 35", info.getString("packageName") + " " + info.getInt("sdkVersion"));
    }

    @Test
    public void navigation() {
        // Hash routes are set in the page with the JSON-quoted string, so "/" appears as "\/".
        // Other paths such as /settings open native screens.
        b.navigateTo("#/dashboard");
        assertEquals("window.location.hash = \"#\\/dashboard\";", js());
        b.navigateTo("/settings");
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        b.openDeepLink("prileria://devtools");
        assertEquals(DevToolsActivity.class.getName(), next().getComponent().getClassName());
        // A relative deep link loads under the web base URL.
        b.openDeepLink("/Leads/7?tab=notes");
        assertEquals(web + "/Leads/7?tab=notes", shadowOf(w).getLastLoadedUrl());
        b.loadUrl(web + "/calls");
        assertEquals(web + "/calls", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void notifications() throws Exception {
        String email = "n" + System.nanoTime() + "@x";
        s.setFcmToken("fcm-1");
        assertEquals("fcm-1", b.getFcmToken());
        // The legacy login is asynchronous: first wait for the JWT, then for the device
        // registration.
        b.loginNotificationServiceLegacy(email, "pw", "Ann");
        await(() -> s.getNotificationJwt() != null);
        await(devices(s.getNotificationJwt(), "fcm-1"));

        String jwt = StandIn.login(email);
        b.loginNotificationService(jwt, email, "agent", "Ann");
        // The same JWT is stored both as the auth token and as the notification JWT.
        assertEquals(jwt + jwt, s.getAuthToken() + s.getNotificationJwt());
        s.setFcmToken("fcm-2");
        b.registerFcmToken();
        await(devices(jwt, "fcm-2"));

        String id = StandIn.call("POST", "/api/notifications", jwt, "{\"userId\":\"" + email + "\"}").getString("id");
        assertEquals("{\"count\":1}", b.getUnreadNotificationCount());
        assertEquals(id, json(b.getMyNotifications()).getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals("true", b.markNotificationRead(id));
        assertEquals("{\"count\":0}", b.getUnreadNotificationCount());

        // Logging out removes only the current token, fcm-2. The fcm-1 registration from the
        // legacy login stays.
        b.logoutNotificationService();
        assertNull(s.getNotificationJwt());
        await(devices(jwt, "[\"fcm-1\"]"));
    }

    @Test
    public void signOutClearsSession() throws Exception {
        // Three sign-out entry points, one given unparseable JSON, must each clear the same state.
        Runnable[] signOuts = {() -> b.onUserSignOut("{\"userId\":\"7\",\"tokenPresent\":true}"),
                () -> b.handleSignOut("not json"), () -> b.clearAuthData()};
        for (Runnable signOut : signOuts) {
            String jwt = StandIn.login("o" + System.nanoTime() + "@x");
            s.setFcmToken("fcm-out");
            b.loginNotificationService(jwt, "7", "agent", "Ann");
            await(devices(jwt, "fcm-out"));
            b.setAuthToken(jwt, "{\"id\":7}");
            s.setCurrentLeadId(42);
            s.setCallStartTime(1000);
            s.setCurrentCallAuthToken(jwt);
            b.onStorageChanged("{\"storage\":\"local\",\"action\":\"set\",\"key\":\"jwt\",\"value\":\"x\"}");
            CookieManager.getInstance().setCookie(web, "sid=1");
            b.loadUrl(web + "/leads");

            signOut.run();
            idle();
            // After sign-out, tokens are null, the lead is -1 and the start time is 0. Stored web
            // data for the host is empty, cookies are gone, the WebView is back at the base URL
            // and the device is unregistered.
            assertEquals("null null -1 0 null null", b.getAuthToken() + " " + b.getAuthUserData() + " "
                    + s.getCurrentLeadId() + " " + s.getCallStartTime() + " " + s.getNotificationJwt()
                    + " " + s.getCurrentCallAuthToken());
            assertEquals("{}", a.getWebSessionPersistence().getStoredJson("127.0.0.1").toString());
            assertNull(CookieManager.getInstance().getCookie(web));
            assertEquals(web, shadowOf(w).getLastLoadedUrl());
            await(devices(jwt, "[]"));
        }
    }

    @Test
    public void webStorageKeptAndRestored() {
        // Each string is spliced into {"storage":"..."}. The net result is local token=abc, with
        // tmp removed, and an empty session.
        String[] changes = {"local\",\"action\":\"set\",\"key\":\"token\",\"value\":\"abc",
                "local\",\"action\":\"set\",\"key\":\"tmp\",\"value\":\"1", "local\",\"action\":\"remove\",\"key\":\"tmp",
                "session\",\"action\":\"set\",\"key\":\"tab\",\"value\":\"2", "session\",\"action\":\"clear\",\"key\":\""};
        for (String c : changes) b.onStorageChanged("{\"storage\":\"" + c + "\"}");
        // On the app's own host, page finish injects a script that restores the kept storage and
        // reports later changes to the bridge.
        shadowOf(w).getWebViewClient().onPageFinished(w, web + "/leads");
        assertTrue(js().contains("var kept={\"local\":{\"token\":\"abc\"},\"session\":{}};"));
        assertTrue(js().contains("AndroidBridge.onStorageChanged(JSON.stringify("));
        String hook = js();
        // A page on another host gets no script, so the last evaluated script stays the same
        // object.
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://other.example/");
        assertSame(hook, js());

        b.setStorageItem("k", "v");
        assertTrue(b.getAllStorageItems().contains("\"k\":\"v\""));
        b.removeStorageItem("k");
        assertFalse(b.getAllStorageItems().contains("\"k\""));
    }
}
