/*
 * Stand-in for the Sigmob ad SDK (an ad service, not rebuilt): one loaded ad, with plain solid
 * views for its media. See README.
 */
package com.sigmob.windad.natives;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sigmob.windad.WindAdError;

import java.util.List;

public class WindNativeAdData {

    private final int adPatternType;

    WindNativeAdData(int adPatternType) {
        this.adPatternType = adPatternType;
    }

    public int getAdPatternType() {
        return adPatternType;
    }

    /** A click on a click view is an ad click; the ad is exposed once the view is on screen. */
    public void bindViewForInteraction(final View view, List<View> clickViews, List<View> creativeViews,
                                       View dislikeView, final NativeADEventListener listener) {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked();
                }
            });
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.isShown()) {
                    listener.onAdExposed();
                }
            }
        });
    }

    public void bindMediaView(ViewGroup container, NativeADMediaListener listener) {
        View media = new View(container.getContext());
        media.setBackgroundColor(Color.DKGRAY);
        container.addView(media, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void bindImageViews(List<ImageView> imageViews, int imageIndex) {
        for (ImageView imageView : imageViews) {
            imageView.setImageDrawable(new ColorDrawable(Color.LTGRAY));
        }
    }

    public interface NativeADMediaListener {
        void onVideoError(WindAdError error);

        void onVideoLoad();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }
}
