/*
 * Keeps a process-wide set of the posIds whose platform SDK has been started. The live set is
 * returned, so any addition is seen by every caller.
 */
package com.ads.admob_lib.utils;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class InitUtils {

    private static final Set<String> initializedIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 已启动平台SDK的posId，App启动某个SDK后把posId加入
     */
    public static Set<String> getInitializedIds(Context context) {
        return initializedIds;
    }
}
