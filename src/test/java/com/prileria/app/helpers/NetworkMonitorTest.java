package com.prileria.app.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    @Test
    public void followsConnectivityAndDefaultNetworkCallbacks() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager scm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        List<Boolean> seen = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor(app, isConnected -> seen.add(isConnected));

        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(monitor.isConnected());
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(monitor.isConnected());
        scm.setActiveNetworkInfo(null);
        assertFalse(monitor.isConnected());

        monitor.start();
        seen.clear();
        Network net = ShadowNetwork.newInstance(1);
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) {
            cb.onLost(net);
            cb.onAvailable(net);
        }
        assertEquals(Arrays.asList(false, true), seen);

        monitor.stop();
        assertTrue(scm.getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback cb : scm.getNetworkCallbacks()) cb.onLost(net);
        assertEquals(Arrays.asList(false, true), seen);
    }
}
