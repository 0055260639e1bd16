// Stand-in for the NetEase IM SDK's internal file helper (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.k.b.a;

import java.io.File;

public final class a {
    private a() {
    }

    /** Makes the folder if missing and answers the file's path in it. */
    public static String b(String dir, String name) {
        File folder = new File(dir);
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        return new File(folder, name).getAbsolutePath();
    }
}
