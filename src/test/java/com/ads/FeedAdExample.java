/*
 * Runs the feed ad flow end to end under Robolectric, against a local report server. One position
 * loads a stocked ad, shows it in a FrameLayout and is clicked, then two positions bid on one
 * request. Listener events are printed rather than asserted, and the only wait is for the server
 * to receive the expected reports.
 */
package com.ads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ads.admob.AdmobManager;
import com.ads.admob.bean.Position;
import com.ads.admob_lib.bean.AdRequest;
import com.ads.admob_lib.bean.PositionConfig;
import com.ads.admob_lib.position.model.sigmob.SigmobFeedPosition;
import com.ads.admob_lib.utils.InitUtils;
import com.sigmob.windad.natives.WindNativeUnifiedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import servers.ReportServer;
import testing.Await;

/**
 * Loads a feed ad, shows it, clicks it, then lets two positions bid on one request.
 * Run with `mvn test -Dtest=FeedAdExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdExample {

    @Test
    public void feedAd() throws Exception {
        ReportServer server = new ReportServer();
        // Points reporting at the local server; without a URL, report() sends nothing and the
        // final wait could not be met.
        AdmobManager.reportUrl = server.url();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Stocks each code id with an ad at that eCPM in cents, which is why pos-1 is announced at
        // 12.34 and pos-2 at 8.00.
        WindNativeUnifiedAd.stock("code-1", "1234", 2);
        WindNativeUnifiedAd.stock("code-2", "800", 1);
        // Marks both posIds as started; SigmobFeedPositionTest expects a position with an
        // unstarted posId to fail with the not-initialized message.
        InitUtils.getInitializedIds(activity).add("pos-1");
        InitUtils.getInitializedIds(activity).add("pos-2");
        AdRequest.Listener listener = new AdRequest.Listener() {
            @Override
            public void onLoad(Position position) {
                System.out.println("onLoad, price " + position.getBiddingPrice());
            }

            @Override
            public void onFail(String msg) {
                System.out.println("onFail " + msg);
            }

            @Override
            public void onExposure(Position position) {
                System.out.println("onExposure, eCPM " + position.eCPM);
            }

            @Override
            public void onClicked() {
                System.out.println("onClicked");
            }
        };
        // sdkType 1, load mode 0 (the bid is decided by price), fallback price 100 cents, and no
        // request or show limit.
        PositionConfig config = new PositionConfig("pos-1", "code-1", 1, 0, 100, 0, 0, 0);
        SigmobFeedPosition position = new SigmobFeedPosition();
        // With a null LoadCallback, a failure here would go to the listener instead of handing
        // over to another source.
        position.load(new AdRequest(activity, "page-1", "feed", "user-1", config, listener, true, "tag-1"), null, new Vector<Integer>());
        // Results reach the listener through the main looper, so the looper must be idled before
        // showing.
        shadowOf(getMainLooper()).idle();
        position.showFeed(activity, container);
        shadowOf(getMainLooper()).idle();
        // The click goes to the container the ad was shown in.
        container.performClick();

        System.out.println("bidding: pos-1 at 12.34 against pos-2 at 8.00");
        // A fresh request gathers both bidders; by AdFallback's price rule, pos-1 at 1234 cents
        // should beat pos-2 at 800.
        AdRequest bidding = new AdRequest(activity, "page-1", "feed", "user-1", config, listener, true, "tag-1");
        new SigmobFeedPosition().biddingLoad(bidding, config);
        new SigmobFeedPosition().biddingLoad(bidding, new PositionConfig("pos-2", "code-2", 1, 0, 100, 0, 0, 0));
        shadowOf(getMainLooper()).idle();

        // Reports go out on a background thread, so the test waits until four have arrived.
        Await.until(() -> server.events.size() == 4);
        System.out.println("reports on the server: " + server.events);
        server.stop();
    }
}
