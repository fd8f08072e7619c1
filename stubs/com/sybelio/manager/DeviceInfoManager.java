package com.sybelio.manager;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.sybelio.utils.SharedPreferencesManager;

import java.util.UUID;

/**
 * Stand-in for the maker's device-info library (not served by any registry): a device id that
 * stays the same for the process and the phone brand.
 */
public class DeviceInfoManager {
    private static final DeviceInfo INFO = new DeviceInfo();

    public static DeviceInfo getDeviceInfo() {
        return INFO;
    }

    public static class DeviceInfo {
        private String deviceId;

        /** Settings.Secure.ANDROID_ID of the kept context, else a UUID made once. */
        public synchronized String getDeviceId() {
            if (deviceId == null) {
                Context context = SharedPreferencesManager.getContext();
                if (context != null) {
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                }
            }
            return deviceId;
        }

        public String getPhoneBrand() {
            return Build.BRAND;
        }
    }
}
