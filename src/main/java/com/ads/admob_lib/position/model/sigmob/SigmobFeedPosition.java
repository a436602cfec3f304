/*
 * Wraps the Sigmob unified native ad SDK as a feed ad position that can run in a bidding round or
 * in an ordered fallback chain. biddingLoad records state, price and failMsg and then ends its
 * bidding turn through AdFallback. load instead notifies the request's listener or moves the chain
 * on through loadCallback. Both paths first check the code ID, SDK initialization, the request
 * limit and the show limit, and only then ask the SDK for one ad. The loaded ad is kept in adData,
 * and showFeed later binds it into a container on the main thread. showFeed relies on
 * currentRequest, sdkConfig, price, requestTime and extras, which are set by whichever load ran
 * last.
 */
package com.ads.admob_lib.position.model.sigmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ads.admob.AdmobManager;
import com.ads.admob.bean.AdmobTag;
import com.ads.admob.bean.FeedPosition;
import com.ads.admob.bean.Position;
import com.ads.admob.enums.SdkEnum;
import com.ads.admob.utils.ValueUtils;
import com.ads.admob_lib.AdFallback;
import com.ads.admob_lib.bean.AdRequest;
import com.ads.admob_lib.bean.PositionConfig;
import com.ads.admob_lib.position.PositionHelper;
import com.ads.admob_lib.utils.InitUtils;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.natives.NativeADEventListener;
import com.sigmob.windad.natives.WindNativeAdData;
import com.sigmob.windad.natives.WindNativeAdRequest;
import com.sigmob.windad.natives.WindNativeUnifiedAd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SigMob 信息流
 */
public class SigmobFeedPosition extends Position implements FeedPosition {

    /**
     * 获取广告对象
     **/
    private WindNativeUnifiedAd unifiedAd;

    /**
     * 该广告平台对象
     **/
    private WindNativeAdData adData;
    /**
     * Position ID taken from the active config; it is passed to every report and is the key
     * checked against the set of initialized IDs.
     */
    private String posId;

    /**
     * Request of the most recent load call. showFeed reads the page data, listener and callback
     * settings from it, so showFeed must only run after a load.
     */
    AdRequest currentRequest;
    /**
     * One-shot guards shared by all callbacks: index 4 guards the failure message, 1 guards
     * exposure handling and 2 guards the click report. Nothing shown resets them, so each fires at
     * most once for the life of this object.
     */
    boolean[] callbackFlags = {false, false, false, false, false, false};
    /**
     * Lets a single load call reach loadCallback.loadNext at most once, even if the SDK reports
     * failure more than once; it is cleared just before each SDK request.
     */
    boolean retryScheduled = false;
    /**
     * Created anew on each load that passes the request limit. The same map goes to checkShowLimit
     * and later to recordShow when the ad is exposed.
     */
    private ConcurrentHashMap<String, Object> extras = null;
    // 0=默认，1=已加载，2=已展示，-1=失败
    private int state = 0;
    /**
     * Stays -1 until an SDK load succeeds and PositionHelper.getPrice sets it. Every report
     * carries it, so reports sent before a successful load show -1.
     */
    private int price = -1;

    /**
     * Reason returned by getBiddingFailMsg; for SDK failures only the first message is kept
     * because of callbackFlags[4].
     */
    private String failMsg = "";
    /**
     * Set once the code ID is known to be non-empty; later load, exposure and click reports use it
     * as the request start time.
     */
    private Date requestTime;

    /**
     * Config chosen by the most recent load: the bidding path gets it from
     * PositionHelper.getBiddingConfig, the waterfall path takes the request's own config.
     */
    private PositionConfig sdkConfig;
    /**
     * Set only by biddingLoad; biddingShow returns early while it is null.
     */
    private AdRequest biddingRequest;

    @Override
    public void setBidEcpm(int onlinePrice, int lossPrice, SdkEnum winSdkEnum) {
    }

    @Override
    public SdkEnum getBiddingSdkEnum() {
        // Needs sdkConfig, which is null until one of the load methods has run.
        return SdkEnum.get(sdkConfig.getSdkType());
    }

    @Override
    public int getBiddingPrice() {
        return price;
    }

    @Override
    public int getBiddingState() {
        return state;
    }

    @Override
    public void biddingShow(Activity activity) {
        state = 2;
        if (biddingRequest == null)
            return;
        biddingRequest.getListener().onLoad(this);
    }

    @Override
    public String getBiddingFailMsg() {
        return failMsg;
    }

    @Override
    public void biddingLoad(AdRequest adRequest, PositionConfig sdkConfig) {


        this.currentRequest = adRequest;
        // prepare() runs before the page ID, page type and context are read from the request.
        adRequest.prepare();
        final String pageId = adRequest.getPageId();
        final String pageType = adRequest.getPageType();
        final Activity context = adRequest.getContext();
        // The bidding config replaces posId, sdkType and sdkConfig, so later reports and showFeed
        // use the bidder's values, not the request's.
        final PositionConfig config = PositionHelper.getBiddingConfig(adRequest, sdkConfig, this);
        posId = config.getPosId();
        sdkType = config.getSdkType();
        this.sdkConfig = config;

        biddingRequest = adRequest;
        // An empty code ID fails at once, without a report, and before requestTime is set.
        if (config.getCodeId().isEmpty()) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_该类型代码位ID没有申请，请联系管理员");
            failMsg = "该类型代码位ID没有申请，请联系管理员";
            state = -1;
            if (config.getLoadMode() == 1) {
                AdFallback.finishBiddingByOrder(adRequest);
            } else {
                AdFallback.finishBidding(adRequest);
            }
            return;
        }
        // The time is taken here so the limit checks and every report of this attempt share one
        // timestamp.
        requestTime = new Date();
        if (!InitUtils.getInitializedIds(context).contains(config.getPosId())) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "PositionInitState_load" + "___未初始化");
            failMsg = "请求失败，未初始化";
            state = -1;
            if (config.getLoadMode() == 1) {
                AdFallback.finishBiddingByOrder(adRequest);
            } else {
                AdFallback.finishBidding(adRequest);
            }
            PositionHelper.report(adRequest, posId, price, requestTime, context, pageType, config.getSdkType(), "7",
                    "请求失败，未初始化", pageId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // The result is -1 when the request is allowed, or else the wait in seconds; a value of 30
        // puts 30 into both failMsg and the "7" report.
        int timeSecond = PositionHelper.checkRequestLimit(context, config, requestTime);
        if (-1 != timeSecond) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_超过请求次数，请" + timeSecond + "秒后再试");
            failMsg = "超过请求次数，请" + timeSecond + "秒后再试";
            state = -1;
            if (config.getLoadMode() == 1) {
                AdFallback.finishBiddingByOrder(adRequest);
            } else {
                AdFallback.finishBidding(adRequest);
            }
            PositionHelper.report(adRequest, posId, price, requestTime, context, pageType, config.getSdkType(), "7",
                    "超过请求次数，请" + timeSecond + "秒后再试", pageId, adRequest.getUserId(), config.getCodeId());
            return;
        }

        // A fresh map for this attempt; checkShowLimit gets it here, and recordShow gets the same
        // instance after exposure.
        final ConcurrentHashMap extras = this.extras = new ConcurrentHashMap();
        timeSecond = PositionHelper.checkShowLimit(context, config, requestTime, extras);
        if (-1 != timeSecond) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_超过展现次数，请" + timeSecond + "秒后再试");
            failMsg = "超过展现次数，请" + timeSecond + "秒后再试";
            state = -1;
            if (config.getLoadMode() == 1) {
                AdFallback.finishBiddingByOrder(adRequest);
            } else {
                AdFallback.finishBidding(adRequest);
            }
            PositionHelper.report(adRequest, posId, price, requestTime, context, pageType, config.getSdkType(), "7",
                    "超过展现次数，请" + timeSecond + "秒后再试", pageId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        retryScheduled = false;
        // The SDK request is built from the code ID and user ID, with null as its third argument.
        WindNativeAdRequest windNativeAdRequest = new WindNativeAdRequest(config.getCodeId(), adRequest.getUserId(), null);
        unifiedAd = new WindNativeUnifiedAd(windNativeAdRequest);
        unifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
            @Override
            public void onAdLoad(List<WindNativeAdData> list, String message) {
                Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_onAdLoad");

                // A null or empty list is handled like an SDK error: state -1, the bidding turn
                // ends, and a "7" report is sent.
                if (list == null || list.isEmpty()) {
                    if (!callbackFlags[4]) {
                        callbackFlags[4] = true;
                        failMsg = "加载失败:数据为空";
                    }

                    state = -1;
                    if (config.getLoadMode() == 1) {
                        AdFallback.finishBiddingByOrder(adRequest);
                    } else {
                        AdFallback.finishBidding(adRequest);
                    }
                    PositionHelper.report(adRequest, posId, price, requestTime, context, pageType, config.getSdkType(), "7",
                            "加载失败:数据为空", pageId, adRequest.getUserId(), config.getCodeId());
                    return;
                }

                // Only the first ad is used, matching the loadAd(1) request below.
                WindNativeAdData nativeAdData = list.get(0);
                if (nativeAdData != null) {
                    adData = nativeAdData;
                    state = 1;
                    // The SDK eCPM goes through ValueUtils.getDouble with 0 as the default, then
                    // the cast to int drops the fraction (123.9 becomes 123) before
                    // PositionHelper.getPrice derives the bid price.
                    double eCpm = ValueUtils.getDouble(unifiedAd.getEcpm(), 0d);
                    price = PositionHelper.getPrice((int) eCpm, adRequest, config);
                    // The price is reported, then the bidding turn ends, then a "2" report records
                    // the successful load.
                    PositionHelper.reportBiddingPrice("SigMobFeed", price, config, adRequest);

                    if (config.getLoadMode() == 1) {
                        AdFallback.finishBiddingByOrder(adRequest);
                    } else {
                        AdFallback.finishBidding(adRequest);
                    }
                    PositionHelper.report(adRequest, posId, price, requestTime, context, pageType, config.getSdkType(), "2",
                            "", pageId, adRequest.getUserId(), config.getCodeId());
                }
            }

            @Override
            public void onAdError(WindAdError error, String message) {
                Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_onAdError=" + error.getErrorCode() + ":" + error.getMessage());
                // Only the first failure message is kept, but state, the bidding finish and the
                // "7" report happen on every error callback.
                if (!callbackFlags[4]) {
                    callbackFlags[4] = true;
                    failMsg = error.getErrorCode() + ":" + error.getMessage();
                }
                state = -1;
                if (config.getLoadMode() == 1) {
                    AdFallback.finishBiddingByOrder(adRequest);
                } else {
                    AdFallback.finishBidding(adRequest);
                }
                PositionHelper.report(adRequest, posId, price, requestTime, context, pageType, config.getSdkType(), "7",
                        error.getErrorCode() + ":" + error.getMessage(), pageId, adRequest.getUserId(), config.getCodeId());
            }
        });
        // Asks the SDK for one ad; the outcome arrives only through the listener set above.
        unifiedAd.loadAd(1);
    }

    @Override
    public void load(final AdRequest adRequest, final AdFallback.LoadCallback loadCallback, final Vector<Integer> loadState) {
        this.currentRequest = adRequest;
        adRequest.prepare();
        final String pageId = adRequest.getPageId();
        final String pageType = adRequest.getPageType();
        final Activity context = adRequest.getContext();
        // Uses the request's own config and stores it in sdkConfig for showFeed.
        final PositionConfig config = this.sdkConfig = adRequest.getPositionConfig();
        posId = config.getPosId();
        sdkType = config.getSdkType();
        if (config.getCodeId().isEmpty()) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_该类型代码位ID没有申请，请联系管理员");
            // Records this source as failed before moving on or failing the request.
            loadState.add(1);
            if (loadCallback != null) {
                loadCallback.loadNext();
            } else {
                adRequest.getListener().onFail("该类型代码位ID没有申请，请联系管理员");
            }
            return;
        }
        // The local date is captured for the callbacks; it is also copied to requestTime so
        // showFeed's reports use the same start time.
        final Date date = requestTime = new Date();
        if (!InitUtils.getInitializedIds(context).contains(config.getPosId())) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "PositionInitState_load" + "___未初始化");
            if (loadCallback != null) {
                loadCallback.loadNext();
            } else {
                adRequest.getListener().onFail("请求失败，未初始化");
            }
            PositionHelper.report(adRequest, posId, price, date, context, pageType, config.getSdkType(), "7",
                    "请求失败，未初始化", pageId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // The result is -1 when allowed, otherwise the number of seconds put into the failure
        // message.
        int timeSecond = PositionHelper.checkRequestLimit(context, config, date);
        if (-1 != timeSecond) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_超过请求次数，请" + timeSecond + "秒后再试");
            loadState.add(1);
            if (loadCallback != null) {
                loadCallback.loadNext();
            } else {
                adRequest.getListener().onFail("超过请求次数，请" + timeSecond + "秒后再试");
            }
            PositionHelper.report(adRequest, posId, price, date, context, pageType, config.getSdkType(), "7",
                    "超过请求次数，请" + timeSecond + "秒后再试", pageId, adRequest.getUserId(), config.getCodeId());
            return;
        }

        // A fresh map shared between checkShowLimit and the later recordShow call.
        final ConcurrentHashMap extras = this.extras = new ConcurrentHashMap();
        timeSecond = PositionHelper.checkShowLimit(context, config, date, extras);
        if (-1 != timeSecond) {
            Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_超过展现次数，请" + timeSecond + "秒后再试");
            loadState.add(1);
            if (loadCallback != null) {
                loadCallback.loadNext();
            } else {
                adRequest.getListener().onFail("超过展现次数，请" + timeSecond + "秒后再试");
            }
            PositionHelper.report(adRequest, posId, price, date, context, pageType, config.getSdkType(), "7",
                    "超过展现次数，请" + timeSecond + "秒后再试", pageId, adRequest.getUserId(), config.getCodeId());
            return;
        }
        // Cleared so that a failure of this SDK request can move the chain on once.
        retryScheduled = false;

        WindNativeAdRequest windNativeAdRequest = new WindNativeAdRequest(config.getCodeId(), adRequest.getUserId(), null);

        unifiedAd = new WindNativeUnifiedAd(windNativeAdRequest);
        unifiedAd.setNativeAdLoadListener(new WindNativeUnifiedAd.WindNativeAdLoadListener() {
            @Override
            public void onAdLoad(List<WindNativeAdData> nativeADDataList, String s) {
                Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_onAdLoad");

                // With no loadCallback, onFail fires at most once, guarded by callbackFlags[4];
                // the "7" report is sent either way.
                if (nativeADDataList == null || nativeADDataList.isEmpty()) {
                    loadState.add(1);
                    if (loadCallback == null) {
                        if (!callbackFlags[4]) {
                            callbackFlags[4] = true;
                            adRequest.getListener().onFail("加载失败:数据为空");
                        }
                    }
                    // The chain moves on only once and only within 6 seconds of the request: a
                    // failure 4000 ms after date calls loadNext, one after 7000 ms does not.
                    if (loadCallback != null && !retryScheduled && (new Date().getTime() - date.getTime()) <= 6 * 1000) {
                        retryScheduled = true;
                        loadCallback.loadNext();
                    }
                    PositionHelper.report(adRequest, posId, price, date, context, pageType, config.getSdkType(), "7",
                            "加载失败:数据为空", pageId, adRequest.getUserId(), config.getCodeId());
                    return;
                }

                // Price is worked out from the SDK eCPM, with the fraction truncated, before the
                // first ad is checked.
                double eCpm = ValueUtils.getDouble(unifiedAd.getEcpm(), 0d);
                price = PositionHelper.getPrice((int) eCpm, adRequest, config);
                WindNativeAdData nativeAdData = nativeADDataList.get(0);
                if (nativeAdData != null) {
                    adData = nativeAdData;
                    // A loaded ad is handed to the listener directly; this path leaves state
                    // unchanged.
                    adRequest.getListener().onLoad(SigmobFeedPosition.this);
                }
            }

            @Override
            public void onAdError(WindAdError windAdError, String s) {
                Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_onAdError=" + windAdError.getErrorCode() + ":" + windAdError.getMessage());
                loadState.add(1);
                if (loadCallback == null) {
                    if (!callbackFlags[4]) {
                        callbackFlags[4] = true;
                        adRequest.getListener().onFail(windAdError.getErrorCode() + ":" + windAdError.getMessage());
                    }
                }
                // Same once-only, 6-second rule as for an empty result.
                if (loadCallback != null && !retryScheduled && (new Date().getTime() - date.getTime()) <= 6 * 1000) {
                    retryScheduled = true;
                    loadCallback.loadNext();
                }
                PositionHelper.report(adRequest, posId, price, date, context, pageType, config.getSdkType(), "7",
                        windAdError.getErrorCode() + ":" + windAdError.getMessage(), pageId, adRequest.getUserId(), config.getCodeId());
            }
        });
        unifiedAd.loadAd(1);
    }

    @Override
    public void showFeed(final Activity activity, final ViewGroup container) {
        if (adData == null) {
            return;
        }
        // The shared main-thread Handler on AdmobManager is created on first use and reused
        // afterwards.
        if (AdmobManager.handlerMain == null) {
            AdmobManager.handlerMain = new Handler(Looper.getMainLooper());
        }
        AdmobManager.handlerMain.post(new Runnable() {
            @Override
            public void run() {
                // Page data and config are read when the Runnable runs, so they come from the most
                // recent load at that time.
                final String pageType = currentRequest.getPageType();
                final String pageId = currentRequest.getPageId();
                final PositionConfig config = sdkConfig;
                // Removes old views before the new ad is bound into the container.
                container.removeAllViews();
                //设置广告事件监听


                List<View> clickViews = new ArrayList<>();
                // The whole container is passed both as the click view list and as the creative
                // view list.
                clickViews.add(container);
                adData.bindViewForInteraction(container,clickViews,clickViews,container,new NativeADEventListener() {
                    @Override
                    public void onAdError(WindAdError windAdError) {

                    }

                    @Override
                    public void onAdExposed() {
                        Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_onAdExposed");
                        // Exposure is handled once: eCPM is formatted from price and onExposure is
                        // called when callbacks are enabled and canCallback allows it. The "3"
                        // report and recordShow run even when callbacks are off.
                        if (!callbackFlags[1]) {
                            callbackFlags[1] = true;
                            if (currentRequest.isCallbackEnabled() && PositionHelper.canCallback(currentRequest.getCallbackTag())) {
                                eCPM = PositionHelper.formatEcpm(price, currentRequest);
                                currentRequest.getListener().onExposure(SigmobFeedPosition.this);
                            }
                            PositionHelper.report(currentRequest, posId, price, requestTime, activity, pageType, config.getSdkType(), "3",
                                    "", pageId, currentRequest.getUserId(), config.getCodeId());
                            // Uses the extras map that checkShowLimit filled during load.
                            PositionHelper.recordShow(extras, activity, config);
                        }

                    }

                    @Override
                    public void onAdClicked() {
                        Log.d(AdmobTag.QbManagerHolder_p, "___" + Process.myPid() + "___" + "loadFeed_" + "SigMobFeed" + "_onAdClick");

                        // The listener is told on every click, while the "5" report below is sent
                        // only for the first click.
                        if (currentRequest.isCallbackEnabled() && PositionHelper.canCallback(currentRequest.getCallbackTag())) {
                            currentRequest.getListener().onClicked();
                        }

                        if (!callbackFlags[2]) {
                            callbackFlags[2] = true;
                            PositionHelper.report(currentRequest, posId, price, requestTime, activity, pageType, config.getSdkType(), "5", "",
                                    pageId, currentRequest.getUserId(), config.getCodeId());
                        }

                    }

                    @Override
                    public void onAdDetailShow() {

                    }

                    @Override
                    public void onAdDetailDismiss() {

                    }
                });

                Log.d("__-__",adData.getAdPatternType()+"");
                // A pattern type of 1 binds the media view into the container, and 2 adds a
                // full-size ImageView and binds the ad images to it. Any other value binds nothing
                // beyond the interaction listener.
                if(adData.getAdPatternType()==1){
                    adData.bindMediaView(container, new WindNativeAdData.NativeADMediaListener() {
                        @Override
                        public void onVideoError(WindAdError windAdError) {

                        }

                        @Override
                        public void onVideoLoad() {

                        }

                        @Override
                        public void onVideoStart() {

                        }

                        @Override
                        public void onVideoPause() {

                        }

                        @Override
                        public void onVideoResume() {

                        }

                        @Override
                        public void onVideoCompleted() {

                        }
                    });
                }else if(adData.getAdPatternType()==2){
                    ImageView imageView = new ImageView(activity);
                    // MATCH_PARENT in both directions makes the image fill the container.
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    container.addView(imageView);
                    List<ImageView> imageViews = new ArrayList<>();
                    imageViews.add(imageView);
                    // Binds the ad's images to the single ImageView, with 0 as the second
                    // argument.
                    adData.bindImageViews(imageViews,0);
                }

            }

        });
    }
}
