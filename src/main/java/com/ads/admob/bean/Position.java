/*
 * Defines what every ad source implements so that AdFallback can compare bidders by state and
 * price and show the winner. eCPM is filled in as a yuan string, such as "12.34".
 */
package com.ads.admob.bean;

import android.app.Activity;

import com.ads.admob.enums.SdkEnum;
import com.ads.admob_lib.AdFallback;
import com.ads.admob_lib.bean.AdRequest;
import com.ads.admob_lib.bean.PositionConfig;

import java.util.Vector;

/**
 * 广告位的基类
 */
public abstract class Position {

    public int sdkType;

    /**
     * 展现时的eCPM，单位元
     **/
    public String eCPM;

    public abstract void load(AdRequest adRequest, AdFallback.LoadCallback loadCallback, Vector<Integer> loadState);

    public abstract void biddingLoad(AdRequest adRequest, PositionConfig sdkConfig);

    public abstract void biddingShow(Activity activity);

    public abstract void setBidEcpm(int onlinePrice, int lossPrice, SdkEnum winSdkEnum);

    public abstract SdkEnum getBiddingSdkEnum();

    public abstract int getBiddingPrice();

    /**
     * 0=默认，1=已加载，2=已展示，-1=失败
     **/
    public abstract int getBiddingState();

    public abstract String getBiddingFailMsg();
}
