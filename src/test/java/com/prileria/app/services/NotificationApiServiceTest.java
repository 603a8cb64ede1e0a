package com.prileria.app.services;

import static org.junit.Assert.*;

import com.prileria.app.AppDevLogger;
import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationApiServiceTest {
    private SettingsManager settings;
    private NotificationApiService api;

    @Before
    public void setUp() {
        settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        settings.setNotificationServiceUrl(StandIn.url());
        AppDevLogger.getInstance().clear();
        api = new NotificationApiService(RuntimeEnvironment.getApplication());
    }



    private static String login() throws Exception {
        return StandIn.login("u" + System.nanoTime() + "@x");
    }

    private static String devices(String jwt) {
        try {
            return StandIn.call("GET", "/api/devices", jwt, null).getJSONArray("devices").toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(c.getAsBoolean());
    }

    private static boolean logged(String text) {
        for (AppDevLogger.LogEntry e : AppDevLogger.getInstance().getAll()) {
            if ((e.message + e.detail).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void loginAndSetAuthRegisterTheStoredFcmToken() throws Exception {
        settings.setNotificationJwt(null);
        settings.setFcmToken("fcm-1");
        api.loginAndRegisterAsync("u" + System.nanoTime() + "@x", "pw", "U");
        waitFor(() -> settings.getNotificationJwt() != null);
        String jwt = settings.getNotificationJwt();
        waitFor(() -> devices(jwt).equals("[\"fcm-1\"]"));

        String given = login();
        settings.setFcmToken("fcm-2");
        api.setAuthAndRegisterAsync(given, "7", "agent", "U");
        assertEquals(given, settings.getNotificationJwt());
        waitFor(() -> devices(given).equals("[\"fcm-2\"]"));

        String none = login();
        settings.setFcmToken(null);
        api.setAuthAndRegisterAsync(none, "8", "agent", "V");
        waitFor(() -> logged("No FCM token stored"));
        assertEquals("[]", devices(none));
    }

    @Test
    public void countsPagesAndMarksRead() throws Exception {
        String email = "r" + System.nanoTime() + "@x";
        String jwt = StandIn.login(email);
        settings.setNotificationJwt(jwt);
        for (int i = 1; i <= 3; i++) {
            StandIn.call("POST", "/api/notifications", jwt, "{\"userId\":\"" + email + "\",\"title\":\"t" + i + "\"}");
        }
        assertEquals(3, api.getUnreadCount());
        JSONObject page = api.getMyNotifications(1, 2, null);
        assertEquals(2, page.getJSONArray("items").length());
        assertEquals(3, page.getInt("total"));
        assertTrue(api.markAsRead(page.getJSONArray("items").getJSONObject(0).getString("id")));
        assertEquals(2, api.getUnreadCount());
        assertFalse(api.markAsRead("unknown"));
    }

    @Test
    public void revokeReadsTheJwtBeforeLogoutClearsIt() throws Exception {
        String jwt = login();
        settings.setNotificationJwt(jwt);
        settings.setFcmToken("fcm-r");
        StandIn.call("POST", "/api/devices/register", jwt, "{\"fcmToken\":\"fcm-r\"}");
        api.revokeDeviceTokenAsync();
        settings.setNotificationJwt(null);
        waitFor(() -> devices(jwt).equals("[]"));
    }

    @Test
    public void failuresGiveZeroNullFalseAndAreLogged() throws Exception {
        for (String jwt : new String[] {null, "unknown"}) {
            settings.setNotificationJwt(jwt);
            assertEquals(0, api.getUnreadCount());
            assertNull(api.getMyNotifications(1, 20, null));
            assertFalse(api.markAsRead("n1"));
        }
        assertTrue(logged("→ 401"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        settings.setNotificationServiceUrl("http://127.0.0.1:" + port);
        assertEquals(0, api.getUnreadCount());
        assertNull(api.getMyNotifications(1, 20, null));
        assertFalse(api.markAsRead("n1"));
        assertTrue(logged("→ ERROR"));
        assertFalse(AppDevLogger.getInstance().getByType(AppDevLogger.TYPE_NETWORK).isEmpty());
    }
}
