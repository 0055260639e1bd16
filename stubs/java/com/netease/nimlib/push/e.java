// Stand-in for the NetEase IM SDK's internal device id source (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.c_2;

import java.util.UUID;

public final class e {
    private static String deviceId;

    private e() {
    }

    /** A random id made once and kept in the app's preferences (per process before NIMClient.init). */
    public static synchronized String a() {
        if (deviceId != null) {
            return deviceId;
        }
        String id = null;
        Context context = c_2.d();
        SharedPreferences sp = context == null ? null
                : context.getSharedPreferences("nim_stand_in", Context.MODE_PRIVATE);
        if (sp != null) {
            id = sp.getString("device_id", null);
        }
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            if (sp != null) {
                sp.edit().putString("device_id", id).apply();
            }
        }
        if (context != null) {
            deviceId = id;
        }
        return id;
    }
}
