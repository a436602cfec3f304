/*
 * Checks SigmobFeedPosition against stocked placements, a recording listener and a local report
 * server. Each config gets fresh ids, so limit counters and stocked ads from one case never reach
 * another. The cases cover loading, SDK failures with and without a fallback, and refusals before
 * the SDK is asked. They also cover both bidding modes, exposure and click handling, and callbacks
 * going quiet once the Activity finishes while reports still go out.
 */
package com.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ads.admob.AdmobManager;
import com.ads.admob_lib.bean.AdRequest;
import com.ads.admob_lib.bean.PositionConfig;
import com.ads.admob_lib.position.model.sigmob.SigmobFeedPosition;
import com.ads.admob_lib.utils.InitUtils;
import com.sigmob.windad.natives.WindNativeUnifiedAd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import servers.ReportServer;
import testing.Await;

@RunWith(RobolectricTestRunner.class)
public class SigmobFeedPositionTest {

    /**
     * Static, so numbering continues across the new instance JUnit makes for each test; e.g. the
     * third config of the run gets code-3 and pos-code-3.
     */
    private static int placements;
    private final List<String> calls = new ArrayList<>();
    /**
     * Records every listener call as its name plus the first argument's text, e.g. "onFail
     * 200000:no ad", or just "onClicked" when there are no arguments. Returning null is fine since
     * every method is void.
     */
    private final AdRequest.Listener listener = (AdRequest.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AdRequest.Listener.class}, (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout container = new FrameLayout(activity);
    private ReportServer server;
    /**
     * Counts the loadNext calls from every AdFallbackCounter in the current test.
     */
    private int loadNext;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        // A new server for each test, so awaitReports sees only this test's events.
        AdmobManager.reportUrl = server.url();
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A started position whose placement has an ad at this eCPM in stock ("" for none). */
    private PositionConfig config(String ecpm, int loadMode, int requestLimit, int showLimit) {
        String codeId = "code-" + ++placements;
        // An empty eCPM leaves the placement without an ad, which the tests expect to fail with
        // "200000:no ad".
        if (!ecpm.isEmpty()) {
            WindNativeUnifiedAd.stock(codeId, ecpm, 2);
        }
        InitUtils.getInitializedIds(activity).add("pos-" + codeId);
        // sdkType 1 and a fallback price of 50 cents, with both limits sharing a 60-second window.
        return new PositionConfig("pos-" + codeId, codeId, 1, loadMode, 50, requestLimit, showLimit, 60);
    }

    private AdRequest request(PositionConfig config) {
        return new AdRequest(activity, "page", "feed", "user", config, listener, true, "tag");
    }

    private SigmobFeedPosition load(PositionConfig config, AdFallbackCounter callback) {
        SigmobFeedPosition position = new SigmobFeedPosition();
        position.load(request(config), callback, new Vector<Integer>());
        // Listener calls are posted to the main looper, and idling it delivers them before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
        return position;
    }

    private SigmobFeedPosition loadAndShow(PositionConfig config) {
        SigmobFeedPosition position = load(config, null);
        position.showFeed(activity, container);
        shadowOf(getMainLooper()).idle();
        return position;
    }

    private void awaitReports(String... types) throws InterruptedException {
        Await.until(() -> {
            List<String> sent = new ArrayList<>();
            for (JSONObject event : server.events) {
                sent.add(event.optString("type") + " " + event.optString("msg"));
            }
            // Order and count must match exactly. A report with no msg shows as its type and a
            // trailing space, e.g. "3 ".
            return sent.equals(Arrays.asList(types));
        });
    }

    private class AdFallbackCounter implements com.ads.admob_lib.AdFallback.LoadCallback {
        @Override
        public void loadNext() {
            loadNext++;
        }
    }

    @Test
    public void aStockedPlacementLoads() {
        SigmobFeedPosition position = load(config("1234", 0, 0, 0), null);
        // Only onLoad is heard, and the bid price is the stocked 1234 cents.
        assertEquals(Arrays.asList("onLoad " + position), calls);
        assertEquals(1234, position.getBiddingPrice());
    }

    @Test
    public void anSdkErrorFailsOnceOrMovesOn() throws Exception {
        PositionConfig config = config("", 0, 0, 0);
        SigmobFeedPosition position = load(config, null);
        // A second failure on the same config is reported again but is not passed to the listener
        // a second time.
        position.load(request(config), null, new Vector<Integer>());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("onFail 200000:no ad"), calls);
        awaitReports("7 200000:no ad", "7 200000:no ad");

        // With a LoadCallback, both a no-ad failure and an empty codeId hand over through loadNext
        // instead of onFail.
        load(config("", 0, 0, 0), new AdFallbackCounter());
        load(new PositionConfig("pos-x", "", 1, 0, 50, 0, 0, 60), new AdFallbackCounter());
        assertEquals(2, loadNext);
        assertEquals(1, calls.size());
    }

    @Test
    public void refusedBeforeTheSdk() throws Exception {
        // pos-not-started was never added to InitUtils, so it is refused with the not-initialized
        // message.
        load(new PositionConfig("pos-not-started", "code-x", 1, 0, 50, 0, 0, 60), null);
        PositionConfig limited = config("1234", 0, 1, 0);
        // With requestLimit 1, the first load succeeds (calls index 1). The second comes
        // milliseconds later and is told to wait 60 s, the rounded-up value of just under 60 000
        // ms.
        load(limited, null);
        load(limited, null);
        // An empty codeId is refused too, but only the first two refusals are expected as reports.
        load(new PositionConfig("pos-x", "", 1, 0, 50, 0, 0, 60), null);
        assertEquals("onFail 请求失败，未初始化", calls.get(0));
        assertEquals("onFail 超过请求次数，请60秒后再试", calls.get(2));
        assertEquals("onFail 该类型代码位ID没有申请，请联系管理员", calls.get(3));
        awaitReports("7 请求失败，未初始化", "7 超过请求次数，请60秒后再试");
    }

    @Test
    public void theHigherBidWins() throws Exception {
        // The bidding request has no config of its own; each bidder brings one.
        AdRequest request = request(null);
        SigmobFeedPosition low = new SigmobFeedPosition();
        SigmobFeedPosition high = new SigmobFeedPosition();
        low.biddingLoad(request, config("800", 0, 0, 0));
        high.biddingLoad(request, config("1234", 0, 0, 0));
        shadowOf(getMainLooper()).idle();
        // Only the winner is told. It ends shown (2) while the loser stays loaded (1), and both
        // loads are reported as type 2.
        assertEquals(Arrays.asList("onLoad " + high), calls);
        assertEquals(2, high.getBiddingState());
        assertEquals(1, low.getBiddingState());
        awaitReports("2 ", "2 ");
    }

    @Test
    public void aBiddingWithNoAdFails() {
        AdRequest request = request(null);
        new SigmobFeedPosition().biddingLoad(request, config("", 0, 0, 0));
        new SigmobFeedPosition().biddingLoad(request, config("", 0, 0, 0));
        shadowOf(getMainLooper()).idle();
        // When every bidder fails, the App hears one onFail carrying the first bidder's message.
        assertEquals(Arrays.asList("onFail 200000:no ad"), calls);
    }

    @Test
    public void loadModeOneTakesTheFirstInOrder() {
        AdRequest request = request(null);
        SigmobFeedPosition first = new SigmobFeedPosition();
        first.biddingLoad(request, config("800", 1, 0, 0));
        new SigmobFeedPosition().biddingLoad(request, config("1234", 1, 0, 0));
        shadowOf(getMainLooper()).idle();
        // Load mode 1 ends in order, so the 800 bidder wins even though 1234 is higher.
        assertEquals(Arrays.asList("onLoad " + first), calls);
    }

    @Test
    public void anExposureIsToldReportedAndCounted() throws Exception {
        // showLimit 1: after one exposure, the next load of this config is refused.
        PositionConfig config = config("1234", 0, 0, 1);
        SigmobFeedPosition position = loadAndShow(config);
        assertEquals("onExposure " + position, calls.get(1));
        // The 1234 cents are shown as yuan.
        assertEquals("12.34", position.eCPM);
        awaitReports("3 ");

        load(config, null);
        // The wait is the full 60 s window, rounded up.
        assertEquals("onFail 超过展现次数，请60秒后再试", calls.get(2));
    }

    @Test
    public void everyClickIsToldAndTheFirstReported() throws Exception {
        loadAndShow(config("1234", 0, 0, 0));
        container.performClick();
        container.performClick();
        assertEquals("onClicked", calls.get(2));
        // The calls are onLoad, onExposure and two onClicked; the second click adds no report.
        assertEquals(4, calls.size());
        awaitReports("3 ", "5 ");
    }

    @Test
    public void anImageAdShowsOneImageView() {
        loadAndShow(config("1234", 0, 0, 0));
        assertEquals(1, container.getChildCount());
        // The stocked ad shows as a single ImageView in the container.
        assertTrue(container.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void aFinishedActivityHearsNothingButReportsAreSent() throws Exception {
        SigmobFeedPosition position = load(config("1234", 0, 0, 0), null);
        // After finish() the Activity counts as finishing, which PositionHelper.canCallback
        // rejects. The test expects no calls beyond onLoad, yet both reports still arrive.
        activity.finish();
        position.showFeed(activity, container);
        shadowOf(getMainLooper()).idle();
        container.performClick();
        assertEquals(1, calls.size());
        awaitReports("3 ", "5 ");
    }
}
