/*
 * Wraps the BeiZi fusion RewardedVideoAd for the shared reward bridge. toLoadAd creates and loads
 * the SDK ad, and toShowAd plays it in the given activity. The listener maps SDK events onto the
 * base do* callbacks, including reward and video start and end. Readiness comes from the SDK's
 * isLoaded plus the cache window, and bid results are reported with a price map built from the
 * SDK's own eCPM.
 */
package com.kc.openset.advertisers.bz;

import android.app.Activity;
import android.os.SystemClock;

import com.beizi.fusion.RewardedVideoAd;
import com.beizi.fusion.RewardedVideoAdListener;
import com.kc.openset.ad.base.bridge.BaseRewardBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;

import java.util.HashMap;

/**
 * 贝资激励视频适配器
 */
public class BZRewardAdapter extends BaseRewardBridge {

    private static final String TAG = "BZRewardAdapter";

    /**
     * 广告源标识
     */
    private static final String FRONT = "BZ";
    /**
     * 广告商标识
     */
    private static final String ADVERTISERS = "adscope";

    /**
     * Created by toLoadAd; all bid, price and show calls go through it.
     */
    private RewardedVideoAd mRewardedVideoAd;

    //记录下广告错误返回码，用于竞败上报
    private int mLoadErrorCode = -1;

    private RewardedVideoAd createAndSetAdAllListener() {
        // Built with the context rather than an activity, the position id and the timeout from
        // getDefaultLoadTimeout, which this class overrides.
        return new RewardedVideoAd(getContext(),  getPosId(), new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoClick() {
                doAdClick();
            }

            @Override
            public void onRewardedVideoAdShown() {
                //在展示回调中同时回调视频开始
                doAdVideoStart();
                // Video start is reported before the impression.
                doAdImp();
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                doAdLoadSuccess();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                doAdClose();
            }

            @Override
            public void onRewarded() {
                doAdReward();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errCode) {
                // Only load failures arrive here, so there is no show-failure path; the code is
                // kept for lossReason in bidFail.
                mLoadErrorCode = errCode;
                doAdLoadFailed(String.valueOf(errCode));
            }

            @Override
            public void onRewardedVideoComplete() {
                doAdVideoEnd();
            }
        }, getDefaultLoadTimeout(), 2);
    }

    @Override
    public int getDefaultLoadTimeout() {
        // Replaces the base default, so each SDK ad is built with 10000 as its load timeout.
        return 10000;
    }

    @Override
    public boolean isUsable() {
        if (mRewardedVideoAd == null) {
            return false;
        }
        // False before the first load; after that both the SDK's loaded flag and the cache window
        // since getStartCacheTime must hold.
        return mRewardedVideoAd.isLoaded() && (SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime());
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mRewardedVideoAd != null) {
            HashMap<String, String> map = new HashMap<>();
            // Example: an ecpm of 1200 gives winPrice "1200" and highestLossPrice "1199"; an ecpm
            // of 0 gives "0" for both because of the floor.
            int ecpm = getEcpm();
            map.put("winPrice", String.valueOf(ecpm));//竞胜方出价
            map.put("adnId", BZInItAdapter.getADNInfo(lossAdData.getAdvertisers()));//竞败方adn
            //这里就理解为，竞败方直接拿当前竞胜方的价格进行+1保证打败竞胜方就好了
            map.put("highestLossPrice", String.valueOf(Math.max(ecpm - 1, 0)));//最高的损失价格
            doBidSuccess(map.toString());
            //激励视频的竞胜上报
            mRewardedVideoAd.sendWinNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70016), " mRewardedVideoAd=" + mRewardedVideoAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isBidding) {
        if (mRewardedVideoAd != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("winPrice", String.valueOf(winAdData.getPrice()));//竞胜方的价格
            map.put("adnId", BZInItAdapter.getADNInfo(winAdData.getAdvertisers()));//竞胜方的adn
            // "1" when not bidding; when bidding, "2" only if the last load error code was 9999,
            // else "999", including the initial -1.
            map.put("lossReason", isBidding ? (mLoadErrorCode == 9999 ? "2" : "999") : "1");
            doBidFail(map.toString());
            //激励视频的竞败上报
            mRewardedVideoAd.sendLossNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mRewardedVideoAd=" + mRewardedVideoAd, getErrorTypeOther());
        }
    }

    @Override
    public void toLoadAd() {
        mRewardedVideoAd = createAndSetAdAllListener();
        mRewardedVideoAd.loadAd();
    }

    @Override
    public void toShowAd(Activity activity) {
        // Must follow toLoadAd, since the SDK ad is used here without a null check.
        mRewardedVideoAd.showAd(activity);
    }

    /**
     * 获取广告的ecpm，用于竞价
     */
    @Override
    public int getEcpm() {
        if (mRewardedVideoAd != null) {
            return mRewardedVideoAd.getECPM();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            // Without an SDK ad, a 70043 error log is uploaded and the base default bid price is
            // returned.
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public void destroyAd() {
        if (mRewardedVideoAd != null) {
            // Releases the SDK ad if one was created.
            mRewardedVideoAd.destroy();
        }
    }

    /**
     * 日志tag
     */
    @Override
    public String getLogTag() {
        return TAG;
    }

    /**
     * 广告源标识
     */
    @Override
    public String getAdFront() {
        return FRONT;
    }

    /**
     * 广告商标识
     */
    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    /**
     * 父ad_id
     */
    @Override
    public String getParentAdId() {
        return "bz_reward";
    }
}
