/*
 * Gathers the device brand, model and OS release from android.os.Build into a JSON object, or into
 * its serialized string.
 */
package com.prileria.app.helpers;

import android.os.Build;

import org.json.JSONObject;

/**
 * Builds a device info JSON (brand, model, OS version).
 */
public class DeviceInfoHelper {

    private DeviceInfoHelper() {}

    public static JSONObject asJson() {
        try {
            JSONObject device = new JSONObject();
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("osVersion", Build.VERSION.RELEASE);
            return device;
        } catch (Exception e) {
            // A JSON failure yields an empty object rather than an exception.
            return new JSONObject();
        }
    }

    public static String asJsonString() {
        return asJson().toString();
    }
}
