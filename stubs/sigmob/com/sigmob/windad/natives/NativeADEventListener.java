/*
 * Stand-in for the Sigmob ad SDK (an ad service, not rebuilt): only the members that the feed
 * position calls. See README.
 */
package com.sigmob.windad.natives;

import com.sigmob.windad.WindAdError;

public interface NativeADEventListener {
    void onAdError(WindAdError error);

    void onAdExposed();

    void onAdClicked();

    void onAdDetailShow();

    void onAdDetailDismiss();
}
