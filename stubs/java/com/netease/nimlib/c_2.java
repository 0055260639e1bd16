// Stand-in for the NetEase IM SDK's internal state holder (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.nimlib.sdk.SDKOptions;

/** Context, options, app key and logged-in account of the IM stand-in. */
public final class c_2 {
    private static volatile Context context;
    private static volatile SDKOptions options = new SDKOptions();
    private static volatile String account;

    private c_2() {
    }

    /** Set by NIMClient.init; a null options means the defaults. */
    public static void init(Context appContext, SDKOptions sdkOptions) {
        context = appContext;
        options = sdkOptions == null ? new SDKOptions() : sdkOptions;
        account = null;
    }

    /** Set after a successful login, null after a reset. */
    public static void setAccount(String accid) {
        account = accid;
    }

    /** The options (never null). */
    public static SDKOptions g() {
        return options;
    }

    /** The app key: SDKOptions.appKey, else the manifest meta-data com.netease.nim.appKey, else "". */
    @SuppressWarnings("deprecation") // Bundle.get: the meta-data value may be any type
    public static String f() {
        SDKOptions o = options;
        if (o.appKey != null && !o.appKey.isEmpty()) {
            return o.appKey;
        }
        Context c = context;
        if (c != null) {
            try {
                ApplicationInfo info = c.getPackageManager()
                        .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    Object key = info.metaData.get("com.netease.nim.appKey");
                    if (key != null) {
                        return key.toString();
                    }
                }
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                // no meta-data: no key
            }
        }
        return "";
    }

    /** The application context given to NIMClient.init, or null before it. */
    public static Context d() {
        return context;
    }

    /** The logged-in account, or null. */
    public static String k() {
        return account;
    }
}
