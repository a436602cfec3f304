/*
 * Holds the log tag PositionHelper uses for its bidding and report lines.
 */
package com.ads.admob.bean;

/**
 * 日志标签
 */
public class AdmobTag {
    public static final String QbManagerHolder_p = "QbManagerHolder_p";
}
