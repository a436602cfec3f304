/*
 * Holds one platform position's settings, which never change: ids, platform number, load mode,
 * fallback price, and the request and show limits that PositionHelper enforces. Both limits share
 * one window of limitSeconds.
 */
package com.ads.admob_lib.bean;

/**
 * 一个平台广告位的配置
 */
public class PositionConfig {

    private final String posId;
    /**
     * 平台的代码位ID，没有申请时为空
     **/
    private final String codeId;
    private final int sdkType;
    /**
     * 1=竞价按顺序结束
     **/
    private final int loadMode;
    /**
     * 平台不给eCPM时使用的价格，单位分
     **/
    private final int price;
    /**
     * limitSeconds秒内最多的请求和展现次数，0为不限
     **/
    private final int requestLimit;
    private final int showLimit;
    private final int limitSeconds;

    public PositionConfig(String posId, String codeId, int sdkType, int loadMode, int price,
                          int requestLimit, int showLimit, int limitSeconds) {
        this.posId = posId;
        this.codeId = codeId;
        this.sdkType = sdkType;
        this.loadMode = loadMode;
        this.price = price;
        this.requestLimit = requestLimit;
        this.showLimit = showLimit;
        this.limitSeconds = limitSeconds;
    }

    public String getPosId() {
        return posId;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getSdkType() {
        return sdkType;
    }

    public int getLoadMode() {
        return loadMode;
    }

    public int getPrice() {
        return price;
    }

    public int getRequestLimit() {
        return requestLimit;
    }

    public int getShowLimit() {
        return showLimit;
    }

    public int getLimitSeconds() {
        return limitSeconds;
    }
}
