package com.ads.admob;

import android.os.Handler;

/**
 * 广告库的全局设置
 */
public class AdmobManager {

    /**
     * 共用的主线程Handler，首次使用时创建
     **/
    public static Handler handlerMain;

    /**
     * 事件上报地址，为空时不上报
     **/
    public static String reportUrl;
}
