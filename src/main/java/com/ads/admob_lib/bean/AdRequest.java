/*
 * Carries one ad request from the App: the Activity, page and user ids, the position config, the
 * listener and the callback settings. Single loads and bidding rounds share this object. Bidders
 * add themselves to biddingPositions, and AdFallback later reads them in that order. prepare must
 * run before PositionHelper.canCallback can return true for this request's callbackTag.
 */
package com.ads.admob_lib.bean;

import android.app.Activity;

import com.ads.admob.bean.Position;
import com.ads.admob_lib.position.PositionHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

/**
 * App的一次广告请求
 */
public class AdRequest {

    /**
     * Held strongly here, while the registry filled by prepare holds it only weakly.
     */
    private final Activity context;
    private final String pageId;
    private final String pageType;
    private final String userId;
    private final PositionConfig positionConfig;
    private final Listener listener;
    private final boolean callbackEnabled;
    private final String callbackTag;

    /**
     * 参与本次竞价的广告位，按加入的顺序
     **/
    public final List<Position> biddingPositions = new Vector<>();

    public AdRequest(Activity context, String pageId, String pageType, String userId, PositionConfig positionConfig,
                     Listener listener, boolean callbackEnabled, String callbackTag) {
        this.context = context;
        this.pageId = pageId;
        this.pageType = pageType;
        this.userId = userId;
        this.positionConfig = positionConfig;
        this.listener = listener;
        this.callbackEnabled = callbackEnabled;
        this.callbackTag = callbackTag;
    }

    /**
     * 以callbackTag登记请求的Activity，供PositionHelper.canCallback判断
     */
    public void prepare() {
        // A later request with the same tag replaces this entry, so callbacks for that tag follow
        // the newest Activity.
        PositionHelper.callbackActivities.put(callbackTag, new WeakReference<>(context));
    }

    public Activity getContext() {
        return context;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPageType() {
        return pageType;
    }

    public String getUserId() {
        return userId;
    }

    public PositionConfig getPositionConfig() {
        return positionConfig;
    }

    public Listener getListener() {
        return listener;
    }

    public boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    public String getCallbackTag() {
        return callbackTag;
    }

    /**
     * 广告事件，由App实现
     */
    public interface Listener {
        void onLoad(Position position);

        void onFail(String msg);

        void onExposure(Position position);

        void onClicked();
    }
}
