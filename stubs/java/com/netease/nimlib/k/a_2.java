// Stand-in for the NetEase IM SDK's internal log files (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.k;

import com.netease.nimlib.s.a.b;
import com.netease.nimlib.s.a.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The IM stand-in's own log (nim_sdk.log in the log folder), what the log report uploads. */
public final class a_2 {
    private static final String LOG_NAME = "nim_sdk.log";
    private static final String PACK_NAME = "logs.zip";

    private a_2() {
    }

    /** Appends one time-stamped line to the log. */
    public static synchronized void write(String line) {
        try (Writer w = new FileWriter(new File(c.b(b.TYPE_LOG), LOG_NAME), true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            w.write(time + " " + line + "\n");
        } catch (IOException ignored) {
            // logging must never break the IM flow
        }
    }

    /** Clears the log folder (the SDK log, the error records and any pack). */
    public static synchronized void a() {
        File[] files = new File(c.b(b.TYPE_LOG)).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * The log's path: with pack, a zip holding the current log (logs.zip, which the caller deletes
     * after the upload); without, the log file itself.
     */
    public static synchronized String a(boolean pack) {
        String dir = c.b(b.TYPE_LOG);
        File log = new File(dir, LOG_NAME);
        if (!pack) {
            return log.getAbsolutePath();
        }
        File zip = new File(dir, PACK_NAME);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(LOG_NAME));
            if (log.isFile()) {
                try (InputStream in = new FileInputStream(log)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
            }
            out.closeEntry();
        } catch (IOException ignored) {
            // an unreadable pack is reported with what was written
        }
        return zip.getAbsolutePath();
    }
}
