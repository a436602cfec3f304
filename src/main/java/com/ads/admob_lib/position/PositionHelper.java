/*
 * Holds the steps that ad positions share around the platform SDK. Request and show limits are
 * sliding windows of millisecond timestamps, kept per posId in SharedPreferences.
 * checkRequestLimit counts a request when it allows it, while checkShowLimit only checks and
 * leaves the counting to recordShow, through the key it puts into extras. The bidding helpers add
 * a position to the request's list and turn cent prices into yuan strings. canCallback gates App
 * callbacks on the Activity registered by AdRequest.prepare, and report posts events as JSON on
 * one background thread.
 */
package com.ads.admob_lib.position;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ads.admob.AdmobManager;
import com.ads.admob.bean.AdmobTag;
import com.ads.admob.bean.Position;
import com.ads.admob_lib.bean.AdRequest;
import com.ads.admob_lib.bean.PositionConfig;

import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告位共用的竞价、次数限制和上报
 */
public class PositionHelper {

    private static final String LIMIT_PREFERENCES = "admob_limit";
    private static final String SHOW_KEY = "showKey";
    /**
     * One thread, so reports go out one at a time in the order they were queued.
     */
    private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    /**
     * AdRequest.prepare登记的Activity，按callbackTag
     **/
    public static final Map<String, WeakReference<Activity>> callbackActivities = new HashMap<>();

    /**
     * 把广告位加入请求的竞价列表，返回竞价用的配置
     */
    public static PositionConfig getBiddingConfig(AdRequest request, PositionConfig sdkConfig, Position position) {
        // Adding the same position twice is ignored, so a bidder counts once in AdFallback's loop.
        if (!request.biddingPositions.contains(position)) {
            request.biddingPositions.add(position);
        }
        return sdkConfig;
    }

    /**
     * 可以请求时返回-1并记一次请求，否则返回还需等待的秒数
     */
    public static synchronized int checkRequestLimit(Context context, PositionConfig config, Date date) {
        String key = "request_" + config.getPosId();
        List<Long> times = recentTimes(context, key, config, date.getTime());
        int timeSecond = waitSeconds(times, config.getRequestLimit(), config, date.getTime());
        if (timeSecond == -1) {
            // Only an allowed request is counted; a refused one does not push the window further.
            times.add(date.getTime());
            save(context, key, times);
        }
        return timeSecond;
    }

    /**
     * 可以展现时返回-1，否则返回还需等待的秒数；extras中放入recordShow用的计数key
     */
    public static int checkShowLimit(Context context, PositionConfig config, Date date, ConcurrentHashMap<String, Object> extras) {
        String key = "show_" + config.getPosId();
        // recordShow reads this key later, so the same extras map must go to both calls.
        extras.put(SHOW_KEY, key);
        return waitSeconds(recentTimes(context, key, config, date.getTime()), config.getShowLimit(), config, date.getTime());
    }

    public static synchronized void recordShow(ConcurrentHashMap<String, Object> extras, Context context, PositionConfig config) {
        String key = (String) extras.get(SHOW_KEY);
        long now = System.currentTimeMillis();
        // Uses the current time rather than the Date given to checkShowLimit, and drops expired
        // stamps while saving.
        List<Long> times = recentTimes(context, key, config, now);
        times.add(now);
        save(context, key, times);
    }

    private static int waitSeconds(List<Long> times, int limit, PositionConfig config, long now) {
        // Below the limit, or with no limit at all, the call may go ahead.
        if (limit <= 0 || times.size() < limit) {
            return -1;
        }
        // times.get(0) is the oldest stamp still in the window, and a slot frees when it expires.
        // E.g. with limit 1, a 60 s window and one request 10 ms ago, the wait is 59 990 ms, which
        // rounds up to 60. Since that stamp is inside the window, the result is at least 1.
        long waitMillis = times.get(0) + config.getLimitSeconds() * 1000L - now;
        return (int) ((waitMillis + 999) / 1000);
    }

    private static void save(Context context, String key, List<Long> times) {
        StringBuilder value = new StringBuilder();
        for (Long time : times) {
            // Every stamp gets a trailing comma, e.g. "1000,2000,"; recentTimes skips empty
            // pieces, such as the single one that an unset key yields.
            value.append(time).append(',');
        }
        // apply() writes to disk later, but the preferences in memory see the new value at once,
        // so the next check counts it.
        context.getSharedPreferences(LIMIT_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value.toString()).apply();
    }

    /**
     * 窗口内记录的时间，从早到晚
     */
    private static List<Long> recentTimes(Context context, String key, PositionConfig config, long now) {
        SharedPreferences preferences = context.getSharedPreferences(LIMIT_PREFERENCES, Context.MODE_PRIVATE);
        List<Long> times = new ArrayList<>();
        for (String value : preferences.getString(key, "").split(",")) {
            if (value.isEmpty()) {
                continue;
            }
            long time = Long.parseLong(value);
            // Stamps older than limitSeconds drop out; with limitSeconds 0 nothing is kept.
            if (now - time < config.getLimitSeconds() * 1000L) {
                times.add(time);
            }
        }
        return times;
    }

    public static int getPrice(int ecpm, AdRequest request, PositionConfig config) {
        // The platform eCPM wins when it is positive; 0 or less falls back to the configured
        // price. Both are in cents.
        return ecpm > 0 ? ecpm : config.getPrice();
    }

    public static void reportBiddingPrice(String name, int price, PositionConfig config, AdRequest request) {
        Log.d(AdmobTag.QbManagerHolder_p, "___" + name + "_" + config.getPosId() + "_biddingPrice=" + price);
    }

    /**
     * 价格由分转为两位小数的元
     */
    public static String formatEcpm(int price, AdRequest request) {
        // Locale.US keeps a dot as the decimal mark on every device; 1234 becomes "12.34" and 5
        // becomes "0.05".
        return String.format(Locale.US, "%.2f", price / 100d);
    }

    /**
     * 登记的Activity还没有结束时才回调App
     */
    public static boolean canCallback(String callbackTag) {
        WeakReference<Activity> reference = callbackActivities.get(callbackTag);
        Activity activity = reference == null ? null : reference.get();
        // False when the tag was never registered, when the Activity has been collected, or when
        // it is finishing or destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 在后台线程上报一个事件，type：2=已加载，3=已展现，5=点击，7=失败
     */
    public static void report(AdRequest request, String posId, int price, Date requestTime, Context context, String pageType,
                              int sdkType, String type, String msg, String pageId, String userId, String codeId) {
        final String url = AdmobManager.reportUrl;
        // No URL means reporting is off, so nothing is built or queued.
        if (url == null || url.isEmpty()) {
            return;
        }
        final JSONObject event = new JSONObject();
        try {
            // The event is built on the calling thread, so the executor only sends it; requestTime
            // must not be null.
            event.put("posId", posId).put("price", price).put("requestTime", requestTime.getTime())
                    .put("pageType", pageType).put("sdkType", sdkType).put("type", type).put("msg", msg)
                    .put("pageId", pageId).put("userId", userId).put("codeId", codeId)
                    .put("packageName", context.getPackageName());
        } catch (Exception e) {
            Log.d(AdmobTag.QbManagerHolder_p, "___report_" + e);
            return;
        }
        reportExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(event.toString().getBytes("UTF-8"));
                    out.close();
                    // getResponseCode waits for the server's answer. The code is only logged, and
                    // nothing is retried.
                    Log.d(AdmobTag.QbManagerHolder_p, "___report_" + type + "_" + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    // Network failures are only logged, and the event is dropped.
                    Log.d(AdmobTag.QbManagerHolder_p, "___report_" + e);
                }
            }
        });
    }
}
