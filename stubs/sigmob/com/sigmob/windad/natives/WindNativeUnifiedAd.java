/*
 * Stand-in for the Sigmob ad SDK (an ad service, not rebuilt): only the members that the feed
 * position calls. Its ads come from a stock that stock() fills per placement id; loadAd answers
 * on the main thread. See README.
 */
package com.sigmob.windad.natives;

import android.os.Handler;
import android.os.Looper;

import com.sigmob.windad.WindAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WindNativeUnifiedAd {

    /** The error code of a placement that has no ad in stock. */
    public static final int ERROR_NO_AD = 200000;

    private static final Map<String, String[]> stock = new ConcurrentHashMap<>();

    private final WindNativeAdRequest request;
    private WindNativeAdLoadListener listener;
    private String ecpm;

    public WindNativeUnifiedAd(WindNativeAdRequest request) {
        this.request = request;
    }

    /** Puts an ad with this eCPM and pattern type in stock for the placement. */
    public static void stock(String placementId, String ecpm, int adPatternType) {
        stock.put(placementId, new String[]{ecpm, String.valueOf(adPatternType)});
    }

    public void setNativeAdLoadListener(WindNativeAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] ad = stock.get(request.placementId);
                if (ad == null) {
                    listener.onAdError(new WindAdError(ERROR_NO_AD, "no ad"), request.placementId);
                    return;
                }
                ecpm = ad[0];
                List<WindNativeAdData> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new WindNativeAdData(Integer.parseInt(ad[1])));
                }
                listener.onAdLoad(ads, request.placementId);
            }
        });
    }

    public String getEcpm() {
        return ecpm;
    }

    public interface WindNativeAdLoadListener {
        void onAdLoad(List<WindNativeAdData> ads, String placementId);

        void onAdError(WindAdError error, String placementId);
    }
}
