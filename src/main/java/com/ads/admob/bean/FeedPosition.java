/*
 * Declares how a feed ad position puts its ad into a container view.
 */
package com.ads.admob.bean;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * 信息流广告位
 */
public interface FeedPosition {
    void showFeed(Activity activity, ViewGroup container);
}
