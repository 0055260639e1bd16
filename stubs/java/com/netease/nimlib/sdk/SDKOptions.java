// Stand-in for the NetEase IM SDK's SDKOptions, written from this app's calls.
package com.netease.nimlib.sdk;

/** Options given to NIMClient.init. */
public class SDKOptions {
    /** Whether IM error records and device info are reported (com.netease.nimlib.d.f.a). */
    public boolean reportImLog = false;

    /** App key; when null the manifest meta-data "com.netease.nim.appKey" is used. */
    public String appKey;
}
