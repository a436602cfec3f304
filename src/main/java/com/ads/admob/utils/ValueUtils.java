/*
 * Parses any object's toString() as a double: 12.5 and "12.5" both give 12.5, while null or "abc"
 * give defaultValue.
 */
package com.ads.admob.utils;

public class ValueUtils {

    /**
     * value转为double，为空或不是数字时返回defaultValue
     */
    public static double getDouble(Object value, double defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
