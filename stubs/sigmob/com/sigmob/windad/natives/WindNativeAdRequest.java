/*
 * Stand-in for the Sigmob ad SDK (an ad service, not rebuilt): only the members that the feed
 * position calls. See README.
 */
package com.sigmob.windad.natives;

import java.util.Map;

public class WindNativeAdRequest {

    final String placementId;

    public WindNativeAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }
}
