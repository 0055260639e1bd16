/*
 * Keeps counts of selected error codes in a JSON log file and uploads them, together with a second
 * file, to a statistics endpoint. The singleton's constructor deletes JsonBody.log and makes sure
 * IMLogMsg.log exists. a(short, byte, byte) merges each reportable error into the JSON array in
 * IMLogMsg.log, keyed by code, accid, module and file. a(short) is the trigger: on code 200 it
 * first sends a one-time device-info report, tracked in the volatile deviceInfoState, and once
 * that report has succeeded it builds a multipart body and uploads. A Semaphore with one permit
 * lets only one upload run at a time, and a 200 answer to the upload calls f().
 */
package com.netease.nimlib.d.f;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.netease.nimlib.c_2;
import com.netease.nimlib.s.i;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 日志上报
 */
public class a {

    /**
     * Directory of both log files that this class reads or deletes.
     */
    private static final String LOG_DIR = com.netease.nimlib.s.a.c.b(com.netease.nimlib.s.a.b.TYPE_LOG);

    /**
     * Sent as device_id in both the device-info report and the log report.
     */
    private static final String DEVICE_ID = com.netease.nimlib.push.e.a();

    // 设备信息上报状态：0 未上报，1 上报中，2 已上报
    private static volatile int deviceInfoState = 0;

    private static volatile a instance = null;


    /**
     * 资源竞争
     */
    private final Semaphore uploadPermit = new Semaphore(1);


    /**
     * Deletes JsonBody.log, then has d() create IMLogMsg.log if it is missing. An IOException is
     * only printed; later reads then fall back to an empty array in m().
     */
    private a() {
        e();
        try {
            d();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取单例
     *
     * @return 单例
     */
    public static a a() {
        // Double-checked locking, which relies on instance being volatile.
        if (instance == null) {
            synchronized (a.class) {
                if (instance == null) {
                    instance = new a();
                }
            }
        }
        return instance;
    }

    /**
     * 上传设备信息
     *
     * @param listener 请求回调
     */
    private static void a(com.netease.nimlib.m.a.d.b.a listener) {
        // Runs only while the state is 0 and c_2.g().reportImLog is true. Setting the state to 1
        // makes a(short) skip device-info work until the response handler resets it.
        if (deviceInfoState == 0 && c_2.g().reportImLog) {
            deviceInfoState = 1;
            // build
            JSONObject report = new JSONObject();
            try {
                JSONObject common = new JSONObject()
                        .put("sdk_type", "IM")
                        .put("device_id", DEVICE_ID);

                JSONObject deviceinfo = new JSONObject()
                        .put("app_key", c_2.f())
                        .put("sdk_ver", "7.8.4")
                        .put("platform", "Android")
                        .put("compat_id", b())
                        .put("os_ver", Build.VERSION.RELEASE)
                        .put("manufacturer", Build.BRAND)
                        .put("model", Build.MODEL);

                JSONObject event = new JSONObject().put("deviceinfo", deviceinfo);

                report.put("common", common).put("event", event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // post
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            com.netease.nimlib.m.a.d.b.a().a(c_2.d());
            // The response goes to a(listener, ...), which records the outcome in deviceInfoState
            // before passing it on.
            com.netease.nimlib.m.a.d.b.a().a("https://statistic.live.126.net/statics/report/common/form",
                    headers, report.toString(), (content, statusCode, throwable) ->
                            a(listener, content, statusCode, throwable)
            );
        }
    }

    private static void a(com.netease.nimlib.m.a.d.b.a listener, String content, int statusCode, Throwable throwable) {
        // Only status 200 marks the device info as sent. Any other status, including a failure
        // that carries a throwable, returns the state to 0, so the next a(short) call with 200
        // retries.
        if (statusCode == 200) {
            deviceInfoState = 2;
        } else {
            deviceInfoState = 0;
        }
        listener.onResponse(content, statusCode, throwable);
    }

    /**
     * 构造设备信息字段
     *
     * @return 字段值
     */
    private static String b() {
        // For example, brand X, board Y, model Z and a matching USB device with vendor 1234 and
        // product 5678 give "X#Y#Z#1234:5678". Without a matching device the result is "X#Y#Z".
        String model = Build.BRAND + "#" + Build.BOARD + "#" + Build.MODEL;
        String usbDeviceId = c();
        if (usbDeviceId != null && !usbDeviceId.isEmpty()) {
            return model + "#" + usbDeviceId;
        } else {
            return model;
        }
    }

    /**
     * 构造usb设备编号
     *
     * @return 格式：vendor:product
     */
    private static String c() {
        Context context = c_2.d();
        // A missing context or USB service yields the empty string, which b() treats as no device.
        if (null == context) {
            return "";
        }
        // 获取USBManager
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return "";
        }
        // 获取连接的usb设备
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

        UsbDevice usbDevice = null;

        // Scans every attached device. A device qualifies when its class is 239 or 14 and one of
        // its interfaces has class 14.
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            int deviceClass = device.getDeviceClass();
            if (deviceClass == 239 || deviceClass == 14) {
                int interfaceCount = device.getInterfaceCount();
                for (int i = 0; i < interfaceCount; i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    int interfaceClass = usbInterface.getInterfaceClass();
                    if (interfaceClass == 14) {
                        // The break leaves only the interface loop, so the scan goes on and the
                        // last qualifying device in iteration order is the one used.
                        usbDevice = device;
                        break;
                    }
                }
            }
        }
        if (usbDevice == null) {
            return "";
        }
        // Vendor and product ids are written as decimal ints joined by a colon.
        return usbDevice.getVendorId() + ":" + usbDevice.getProductId();
    }


    /**
     * 获取日志文件
     *
     * @return 日志文件
     * @throws IOException IO异常
     */
    private File d() throws IOException {
        // If the file is absent, it is created and made readable and writable after the call with
        // the directory and file name. The results of those calls are ignored.
        File file = new File(LOG_DIR, "IMLogMsg.log");
        if (!file.exists()) {
            com.netease.nimlib.k.b.a.a.b(LOG_DIR, "IMLogMsg.log");
            // 创建文件
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
            //noinspection ResultOfMethodCallIgnored
            file.setReadable(true);
            //noinspection ResultOfMethodCallIgnored
            file.setWritable(true);
        }
        return file;
    }


    /**
     * 清除jsonBody日志
     */
    private void e() {
        File file = new File(LOG_DIR, "JsonBody.log");
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * 清除日志
     */
    private void f() {
        com.netease.nimlib.k.a_2.a();
    }

    /**
     * Only code 200 does anything. State 0 starts the device-info report, whose success then runs
     * g(). State 2 goes straight to g(). State 1 waits for the pending report.
     */
    public void a(short errorCode) {
        if (errorCode != 200) {
            return;
        }
        switch (deviceInfoState) {
            case 0:
                // 尝试上传设备信息
                a((s, i, e) -> b(s, i, e));
                break;
            case 2:
                // 上传日志文件
                g();
                break;
            case 1:
                // 设备信息上报中，不做处理
                break;
        }
    }

    /**
     * Callback for the report started in a(short). A 200 answer chains directly into the upload.
     */
    private void b(String content, int statusCode, Throwable throwable) {
        Log.i("@DEV/注册返回" + statusCode, content == null ? "" : content);
        if (statusCode == 200) {
            g();
        }
    }

    /**
     * An error is recorded only when reporting is enabled and its code is 408, 415 or 500. Any
     * other code is dropped.
     */
    private boolean b(short errorCode) {
        if (!c_2.g().reportImLog) {
            return false;
        }
        return errorCode == 408
                || errorCode == 415
                || errorCode == 500;
    }

    /**
     * 上传日志文件
     */
    private void g() {
        // Skips the upload when the stored error list is empty. It then takes the permit without
        // blocking, so a call made while an upload is in flight returns at once.
        if (k()) {
            return;
        }
        if (!uploadPermit.tryAcquire()) {
            return;
        }
        com.netease.nimlib.m.a.d.b.a().a(c_2.d());
        // Sends the headers from h() and the body from i(). The result goes to a(String, int,
        // Throwable), which releases the permit.
        com.netease.nimlib.m.a.d.b.a().a(
                "https://statistic.live.126.net/statics/report/common/form",
                h(),
                i(),
                (s, i, e) -> a(s, i, e)
        );
    }

    private void a(String content, int statusCode, Throwable throwable) {

        // The permit is released whatever the status, so the next trigger can retry a failed
        // upload.
        if (statusCode == 200) {
            f();
        }
        uploadPermit.release();
    }

    private Map<String, String> h() {
        Map<String, String> headers = new HashMap<>();
        // This boundary must match the delimiter lines written in i(). Those lines add two leading
        // dashes, and the closing delimiter also adds two trailing dashes.
        headers.put("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryyEePCbPKpBvrs9OE");
        return headers;
    }

    /**
     * 构造二进制multipart/form-data格式数据
     *
     * @return 二进制数据
     */
    private byte[] i() {
        // Builds two parts. The first is a reporterHeader field holding JSON with the device id,
        // the fileMD5 value from i.b on the file path and the stored error list. The second is a
        // logReport file part, named by l(), whose bytes come from the file at the path returned
        // by k.a_2.a(true).
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        byte[] data = null;
        // reporterHeader
        sb.append("------WebKitFormBoundaryyEePCbPKpBvrs9OE").append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append("reporterHeader").append("\"").append("\r\n");
        sb.append("\r\n");

        String logMsgFilePath = com.netease.nimlib.k.a_2.a(true);
        File logMsgFile = new File(logMsgFilePath);// IM日志（文件）
        JSONObject logInfo = new JSONObject();
        try {
            JSONObject common = new JSONObject()
                    .put("sdk_type", "IM")
                    .put("device_id", DEVICE_ID);
            JSONObject logReport = new JSONObject()
                    .put("fileMD5", i.b(logMsgFilePath))
                    .put("errorList", m());
            JSONObject event = new JSONObject().put("logReport", logReport);
            logInfo.put("common", common).put("event", event);

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block appends the JSON even if building it failed partway, so the first
            // part always has a body.
            sb.append(logInfo.toString()).append("\r\n");
        }

        // logReport
        sb.append("------WebKitFormBoundaryyEePCbPKpBvrs9OE").append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append("logReport")
                .append("\"; ").append("filename=\"").append(l()).append("\"")
                .append("\r\n");
        sb.append("Content-Type: application/octet-stream");
        sb.append("\r\n");
        sb.append("\r\n");
        // The text headers are written only once the file has opened. If opening or reading fails,
        // data stays null and an empty array is returned. The file is deleted afterwards in either
        // case.
        try (FileInputStream inputStream = new FileInputStream(logMsgFile)) {
            baos.write(sb.toString().getBytes());
            byte[] buffer = new byte[1024 * 4];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            // tail
            baos.write("\r\n------WebKitFormBoundaryyEePCbPKpBvrs9OE--".getBytes());
            data = baos.toByteArray();
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //noinspection ResultOfMethodCallIgnored
        logMsgFile.delete();
        return data != null ? data : new byte[0];
    }

    /**
     * 错误事件回调
     *
     * @param event 错误事件
     */
    public void a(com.netease.nimlib.d.d.a_2 event) {
        // Takes the error code, module and file from the event and records them through a(short,
        // byte, byte).
        a(event.r(), event.j().i(), event.j().j());
    }

    /**
     * 记录一条错误记录
     *
     * @param errorCode 错误码
     * @param module    错误所在模块编号
     * @param file      错误所在文件编号
     */
    public void a(short errorCode, byte module, byte file) {
        if (!b(errorCode)) {
            return;
        }
        // This is a read-modify-write of the whole file: it loads the stored records, merges the
        // new one and rewrites the array. Counts add up per key, so a second 500 with the same
        // accid, module and file turns count 1 into 2. The stored timestamp becomes that of the
        // newest occurrence.
        ConcurrentHashMap<String, a_2> errorMap = j();
        a_2 newRecord = new a_2(errorCode, module, file);
        String key = newRecord.c();
        a_2 oldRecord = errorMap.get(key);
        if (oldRecord == null) {
            errorMap.put(key, newRecord);
        } else {
            newRecord.a(oldRecord.a() + newRecord.a());
            errorMap.replace(key, newRecord);
        }
        a(errorMap);
    }

    /**
     * 加载错误map
     *
     * @return 错误map
     */
    private ConcurrentHashMap<String, a_2> j() {
        // Rebuilds records from the stored array and skips entries that are not objects. A later
        // entry with the same key overwrites an earlier one.
        JSONArray errorArray = m();
        ConcurrentHashMap<String, a_2> errorMap = new ConcurrentHashMap<>();
        for (int i = 0; i < errorArray.length(); i++) {
            Object value = errorArray.opt(i);
            if (value instanceof JSONObject) {
                a_2 record = a_2.a((JSONObject) value);
                errorMap.put(record.c(), record);
            }
        }
        return errorMap;
    }

    /**
     * 保存错误map
     *
     * @param errorMap 错误map
     * @return 是否保存成功
     */
    private boolean a(ConcurrentHashMap<String, a_2> errorMap) {
        // Overwrites IMLogMsg.log with one JSON object per record. An I/O or JSON failure returns
        // false and may leave the file as it was.
        try {
            File logFile = d();
            JSONArray array = new JSONArray();
            for (String key : ((AbstractMap<String, a_2>) errorMap).keySet()) {
                a_2 record = errorMap.get(key); // 可能为null
                // Skips a key whose entry was removed between reading the key set and the get.
                if (record == null) {
                    continue;
                }
                array.put(new JSONObject(record.b()));
            }
            //noinspection ResultOfMethodCallIgnored
            logFile.setWritable(true);
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile))) {
                writer.write(array.toString());
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * 是否没有错误发生
     *
     * @return 错误记录是否为空
     */
    private boolean k() {
        JSONArray array = m();
        return array.length() == 0;
    }

    /**
     * 构造日志文件压缩包名
     *
     * @return 压缩包名字符串。格式：logs_yyyyMMddhhmm.zip
     */
    private String l() {
        // hh is the 12-hour field, so a time of 15:07 writes its hour as 03 and the name carries
        // no AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm", Locale.CHINA);
        return "logs_" + sdf.format(new Date()) + ".zip";
    }

    /**
     * 读取累计错误列表
     *
     * @return 错误列表
     */
    private JSONArray m() {
        JSONArray array;
        // Joins lines without separators and then parses them. An empty file, a missing file, a
        // read error or invalid JSON each yield an empty array, so k() then reports no errors.
        try (BufferedReader br = new BufferedReader(new FileReader(d()))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            String jsonArrayStr = sb.toString();
            if (jsonArrayStr.isEmpty()) {
                array = new JSONArray();
            } else {
                array = new JSONArray(jsonArrayStr);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("@DEV/文件不存在", e.getMessage());
            array = new JSONArray();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("@DEV/读写异常", e.getMessage());
            array = new JSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("@DEV/字符串转JSONArray异常", e.getMessage());
            array = new JSONArray();
        }
        return array;
    }

    /**
     * One accumulated error entry. c() is its merge key, which leaves out timestamp and count so
     * that repeats of the same error fold into one record.
     */
    private static class a_2 {

        private final short errorCode;
        private final String accid;
        private final long timestamp;
        private final String module;
        private final String file;

        private int count;

        a_2(short errorCode, byte module, byte file) {
            // A new record takes the accid from c_2.k(), the current time, decimal strings of
            // module and file, and a count of 1.
            this(errorCode, c_2.k(), System.currentTimeMillis(), String.valueOf(module), String.valueOf(file), 1);
        }

        a_2(short errorCode, String accid, long timestamp, String module, String file, int count) {
            this.errorCode = errorCode;
            // Null strings become empty, so b() and c() always write every field.
            this.accid = accid == null ? "" : accid;
            this.timestamp = timestamp;
            this.module = module == null ? "" : module;
            this.file = file == null ? "" : file;
            this.count = count;
        }

        int a() {
            return count;
        }

        void a(int count) {
            this.count = count;
        }

        /**
         * Missing keys fall back to 0 for optInt and optLong and to the empty string for
         * optString. errorCode is narrowed to short.
         */
        static a_2 a(JSONObject json) {
            return new a_2(
                    (short) json.optInt("errorCode"),
                    json.optString("accid"),
                    json.optLong("timestamp"),
                    json.optString("module"),
                    json.optString("file"),
                    json.optInt("count")
            );
        }

        public String b() {
            JSONObject json = new JSONObject();
            try {
                json.put("errorCode", errorCode);
                json.put("accid", accid);
                json.put("timestamp", timestamp);
                json.put("module", module);
                json.put("file", file);
                json.put("count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        String c() {
            //noinspection ConstantConditions
            String ret = null;
            try {
                JSONObject json = new JSONObject();
                json.put("errorCode", errorCode);
                json.put("accid", accid);
                json.put("module", module);
                json.put("file", file);
                ret = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns null only if building the JSON throws.
            return ret;
        }
    }

}
