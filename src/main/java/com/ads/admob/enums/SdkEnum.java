/*
 * Maps the platform number from PositionConfig to an enum constant.
 */
package com.ads.admob.enums;

/**
 * 广告平台，按PositionConfig.getSdkType()的编号
 */
public enum SdkEnum {
    SIGMOB(1);

    private final int sdkType;

    SdkEnum(int sdkType) {
        this.sdkType = sdkType;
    }

    /**
     * Searches values() one by one, and an unknown number returns null, so callers must check the
     * result.
     */
    public static SdkEnum get(int sdkType) {
        for (SdkEnum sdkEnum : values()) {
            if (sdkEnum.sdkType == sdkType) {
                return sdkEnum;
            }
        }
        return null;
    }
}
