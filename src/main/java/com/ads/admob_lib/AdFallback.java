/*
 * Ends a bidding round held in AdRequest.biddingPositions. Once every bidder has a result, it
 * shows one loaded position through biddingShow, or it passes the first bidder's failure text to
 * the App's listener. The two public entry points differ only in how the winner is picked.
 * LoadCallback lets a single load hand over to another source.
 */
package com.ads.admob_lib;

import com.ads.admob.bean.Position;
import com.ads.admob_lib.bean.AdRequest;

/**
 * 竞价的结束，和加载失败后转到下一个广告源
 */
public class AdFallback {

    /**
     * 由转到下一个广告源的调用方实现
     */
    public interface LoadCallback {
        void loadNext();
    }

    /**
     * 所有广告位都有结果后，价格最高的已加载广告位胜出
     */
    public static void finishBidding(AdRequest request) {
        finish(request, false);
    }

    /**
     * 按顺序，前面的都失败时第一个已加载的广告位胜出
     */
    public static void finishBiddingByOrder(AdRequest request) {
        finish(request, true);
    }

    /**
     * 还有广告位在加载或已有展示时不结束
     */
    private static void finish(AdRequest request, boolean byOrder) {
        Position winner = null;
        for (Position position : request.biddingPositions) {
            int state = position.getBiddingState();
            // A bidder that is still loading (0) keeps the round open, and one already shown (2)
            // means the round has ended, so a later call changes nothing.
            if (state == 0 || state == 2) {
                return;
            }
            // Strict > keeps the earlier bidder on a tie. In order mode the first loaded bidder
            // wins and later ones are never checked, e.g. [failed, loaded at 800, still loading]
            // ends with the 800 one.
            if (state == 1 && (winner == null || position.getBiddingPrice() > winner.getBiddingPrice())) {
                winner = position;
                if (byOrder) {
                    break;
                }
            }
        }
        end(request, winner);
    }

    private static void end(AdRequest request, Position winner) {
        if (winner != null) {
            winner.biddingShow(request.getContext());
        } else if (!request.biddingPositions.isEmpty()) {
            // With no winner and at least one bidder, only the first bidder's failure message
            // reaches the App; an empty list ends without any callback.
            request.getListener().onFail(request.biddingPositions.get(0).getBiddingFailMsg());
        }
    }
}
