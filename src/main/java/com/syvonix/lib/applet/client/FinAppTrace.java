/*
 * Wraps Android Log so that output appears only when the client runs in debug mode, and times
 * applet launch stages. trace calls record (event, timestamp) pairs in a per-key list held in a
 * static map. A stage's done event searches that list for its matching start event and logs the
 * elapsed milliseconds under the APPLET_TRACE tag. EVENT_START clears a key's list so each launch
 * is timed afresh, while sub-package events carry the sub-package name so several packages can be
 * timed side by side. All members are static, and the constructor is private.
 */
package com.syvonix.lib.applet.client;

import android.util.Log;
import android.util.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FinAppTrace {

    private static final String TAG = "FinAppTrace";

    /**
     * Stage names passed to trace. Done events in the switch below pair with their start
     * counterparts, while other names are only recorded.
     */
    public static final String EVENT_START = "start";

    public static final String EVENT_LAUNCH_APPLET_START = "launch_applet_start";

    public static final String EVENT_LAUNCH_APPLET_DONE = "launch_applet_done";

    public static final String EVENT_GET_APPLET_INFO_START = "get_applet_info_start";

    public static final String EVENT_GET_APPLET_INFO_DONE = "get_applet_info_done";

    public static final String EVENT_DOWNLOAD_FRAMEWORK_START = "download_framework_start";

    public static final String EVENT_DOWNLOAD_FRAMEWORK_DONE = "download_framework_done";

    public static final String EVENT_GET_FRAMEWORK_INFO_START = "get_framework_info_start";

    public static final String EVENT_GET_FRAMEWORK_INFO_DONE = "get_framework_info_done";

    public static final String EVENT_UNZIP_FRAMEWORK_START = "unzip_framework_start";

    public static final String EVENT_UNZIP_FRAMEWORK_DONE = "unzip_framework_done";

    public static final String EVENT_DOWNLOAD_APPLET_START = "download_applet_start";

    public static final String EVENT_DOWNLOAD_APPLET_DONE = "download_applet_done";

    public static final String EVENT_UNZIP_APPLET_START = "unzip_applet_start";

    public static final String EVENT_UNZIP_APPLET_DONE = "unzip_applet_done";

    public static final String EVENT_LOAD_SERVICE_START = "load_service_start";

    public static final String EVENT_ON_SERVICE_START = "on_service_start";

    public static final String EVENT_ON_SERVICE_READY = "on_service_ready";

    public static final String EVENT_DISPLAY = "display";

    public static final String EVENT_DOWNLOAD_SUB_PACKAGE_START = "download_sub_package_start";

    public static final String EVENT_DOWNLOAD_SUB_PACKAGE_DONE = "download_sub_package_done";

    public static final String EVENT_UNZIP_SUB_PACKAGE_START = "unzip_sub_package_start";

    public static final String EVENT_UNZIP_SUB_PACKAGE_DONE = "unzip_sub_package_done";

    /**
     * Tag for launch timing lines, distinct from TAG, which the one-argument log methods use.
     */
    private static final String TRACE = "APPLET_TRACE";

    /**
     * Maps a key to its ordered event list. A list is created on first use and is never removed
     * from the map, only cleared by EVENT_START.
     */
    private static Map<String, List<Pair<String, Long>>> eventTimestamp = new HashMap<>();

    /**
     * Used only to print the clock time when EVENT_START is traced.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

    private FinAppTrace() {
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * Prints e's full trace, then walks getCause() and prints each cause's own trace into the same
     * writer, giving one string for a single log call. If any of this fails, the failure is logged
     * and a fixed message is returned, so callers always get a string.
     */
    private static String getAllStackInformation(Throwable e) {

        String information;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Throwable theCause = e.getCause();
            while (theCause != null) {
                theCause.printStackTrace(pw);
                theCause = theCause.getCause();
            }
            pw.close();
            information = sw.toString();
        } catch (Throwable throwable) {
            e("class FinAppTrace.java - method getAllStackInformation(Throwable) catch error " + throwable);
            information = "unknown: get stack information error";
        }
        return information;
    }

    public static boolean isLogEnable() {
        // Read on every log call rather than cached.
        return FinAppClient.INSTANCE.isDebugMode();
    }

    /**
     * Stamps the event with the current time; the overload below takes an explicit timestamp
     * instead.
     */
    public static void trace(String key, String event) {
        trace(key, event, System.currentTimeMillis());
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isLogEnable()) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLogEnable()) {
            Log.e(tag, msg);
        }
    }

    /**
     * 添加队列事件
     */
    public static void trace(String key, String event, long timestamp) {
        // Creates the key's list on first use. Wrapping it in synchronizedList makes each add and
        // clear atomic across threads.
        List<Pair<String, Long>> pairs = eventTimestamp.get(key);
        if (pairs == null) {
            pairs = Collections.synchronizedList(new ArrayList<Pair<String, Long>>());
            eventTimestamp.put(key, pairs);
        }
        switch (event) {
            case EVENT_START:
                // Starting again discards timings from any earlier launch under this key, so the
                // start lookups below find only this run's entries.
                pairs.clear();
                pairs.add(new Pair<>(event, timestamp));
                // Prints the current clock time, not the timestamp argument.
                d(TRACE, "Start applet " + key + " " + format.format(System.currentTimeMillis()));
                break;
            case EVENT_LAUNCH_APPLET_START:
                // Each done case first logs its cost against the matching start, then appends
                // itself. Launch start is measured from EVENT_START: with start at 1000 and launch
                // start at 1200, it logs "key start cost time : 200".
                trace(key, pairs, EVENT_START, timestamp, "start");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_LAUNCH_APPLET_DONE:
                trace(key, pairs, EVENT_LAUNCH_APPLET_START, timestamp, "launch");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_DOWNLOAD_FRAMEWORK_DONE:
                trace(key, pairs, EVENT_DOWNLOAD_FRAMEWORK_START, timestamp, "download_framework");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_GET_APPLET_INFO_DONE:
                trace(key, pairs, EVENT_GET_APPLET_INFO_START, timestamp, "get_applet_info");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_GET_FRAMEWORK_INFO_DONE:
                trace(key, pairs, EVENT_GET_FRAMEWORK_INFO_START, timestamp, "get_framework_info");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_UNZIP_FRAMEWORK_DONE:
                trace(key, pairs, EVENT_UNZIP_FRAMEWORK_START, timestamp, "unzip_framework");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_DOWNLOAD_APPLET_DONE:
                trace(key, pairs, EVENT_DOWNLOAD_APPLET_START, timestamp, "download_applet");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_UNZIP_APPLET_DONE:
                trace(key, pairs, EVENT_UNZIP_APPLET_START, timestamp, "unzip_applet");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_ON_SERVICE_READY:
                // Service readiness is measured from EVENT_LOAD_SERVICE_START, not
                // EVENT_ON_SERVICE_START. The latter falls to the default case and is only
                // recorded.
                trace(key, pairs, EVENT_LOAD_SERVICE_START, timestamp, "service_ready");
                pairs.add(new Pair<>(event, timestamp));
                break;
            case EVENT_DISPLAY:
                // Display logs two costs: one since service ready, and one since EVENT_START under
                // "all". With start 1000, ready 3000 and display 3500, it logs display 500 and all
                // 2500.
                trace(key, pairs, EVENT_ON_SERVICE_READY, timestamp, "display");
                trace(key, pairs, EVENT_START, timestamp, "all");
                pairs.add(new Pair<>(event, timestamp));
                break;
            default:
                // Start events without their own case, and any unknown name, are only appended so
                // later lookups can find them.
                pairs.add(new Pair<>(event, timestamp));
        }
    }

    public static void w(String tag, String msg) {
        if (isLogEnable()) {
            Log.w(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLogEnable()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(Exception e) {
        e(TAG, e);
    }

    public static void e(String tag, Exception e) {
        // The stack string is built before e(tag, msg) checks debug mode.
        String stackStr = getAllStackInformation(e);
        e(tag, stackStr);
    }

    public static void trace(String key, String sub, String event) {
        trace(key, sub, event, System.currentTimeMillis());
    }

    /**
     * Only the four sub-package events are handled; any other event falls through the switch
     * without being recorded.
     */
    public static void trace(String key, String sub, String event, long timestamp) {
        List<Pair<String, Long>> pairs = eventTimestamp.get(key);
        if (pairs == null) {
            pairs = Collections.synchronizedList(new ArrayList<Pair<String, Long>>());
            eventTimestamp.put(key, pairs);
        }
        // Suffixing the sub-package name keeps each package's start and done apart. For example,
        // sub "pay" records download_sub_package_start_pay, which the matching done event looks
        // up.
        String subEvent = event + "_" + sub;
        switch (event) {
            case EVENT_DOWNLOAD_SUB_PACKAGE_START:
            case EVENT_UNZIP_SUB_PACKAGE_START:
                pairs.add(new Pair<>(subEvent, timestamp));
                break;
            case EVENT_UNZIP_SUB_PACKAGE_DONE:
                trace(key, pairs, EVENT_UNZIP_SUB_PACKAGE_START + "_" + sub, timestamp, "unzip_package_" + sub);
                pairs.add(new Pair<>(subEvent, timestamp));
                break;
            case EVENT_DOWNLOAD_SUB_PACKAGE_DONE:
                trace(key, pairs, EVENT_DOWNLOAD_SUB_PACKAGE_START + "_" + sub, timestamp, "download_package_" + sub);
                pairs.add(new Pair<>(subEvent, timestamp));
                break;
        }
    }

    /**
     * Logs timestamp minus the first pair named start; if no such pair exists, nothing is logged.
     * Because only EVENT_START clears the list, a start recorded twice in one run is timed from
     * its earlier copy.
     */
    private static void trace(String key, List<Pair<String, Long>> pairs, String start,
                              long timestamp, String event) {
        // Iterating a synchronizedList requires holding its lock by hand. Without it, a concurrent
        // add could throw ConcurrentModificationException.
        synchronized (pairs) {
            for (Pair<String, Long> item : pairs) {
                if (start.equals(item.first)) {
                    d(TRACE, key + " " + event + " cost time : " + (timestamp - item.second));
                    break;
                }
            }
        }
    }
}
