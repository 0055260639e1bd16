// Stand-in for the NetEase IM SDK's internal storage paths (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.s.a;

import android.content.Context;

import com.netease.nimlib.c_2;

import java.io.File;

public final class c {
    private c() {
    }

    /**
     * The folder for one storage type, made if missing, ending in "/": under the app's files dir
     * (files/nim/log/), or under java.io.tmpdir before NIMClient.init.
     */
    public static String b(b type) {
        Context context = c_2.d();
        File root = context != null ? new File(context.getFilesDir(), "nim")
                : new File(System.getProperty("java.io.tmpdir"), "nim");
        File dir = new File(root, type.folder);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
