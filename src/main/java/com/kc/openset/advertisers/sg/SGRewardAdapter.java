/*
 * Adapts a Sigmob rewarded video ad to the host SDK's reward bridge. toLoadAd creates the SDK ad
 * with the position, user and ADN services info and registers one listener, which turns each SDK
 * callback into a bridge event such as load, impression, video start and end, click, close and
 * reward. toShowAd then plays the loaded ad, and isUsable defers fully to the SDK's ready flag.
 * Bid results go back to Sigmob as win or loss notifications; a loss uses mAdnLoadTimeout, set in
 * the load error callback, to pick its reason. destroyAd releases the SDK object, after which the
 * bid and price methods take their null-object paths.
 */
package com.kc.openset.advertisers.sg;

import android.app.Activity;
import android.text.TextUtils;

import com.kc.openset.ad.base.bridge.BaseRewardBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.sigmob.windad.WindAdBiddingLossReason;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.rewardVideo.WindRewardAdRequest;
import com.sigmob.windad.rewardVideo.WindRewardInfo;
import com.sigmob.windad.rewardVideo.WindRewardVideoAd;
import com.sigmob.windad.rewardVideo.WindRewardVideoAdListener;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Sigmob激励广告适配器
 */
public class SGRewardAdapter extends BaseRewardBridge {
    private static final String TAG = "SGRewardAdapter";
    // 前缀
    private static final String FRONT = "SG";
    // 三方模块名称
    private static final String ADVERTISERS = "sigmob";
    // 激励广告对象
    private WindRewardVideoAd mWindRewardVideoAd;
    // 广告价格
    private String mEcpm;
    //是否是广告加载超时
    private boolean mAdnLoadTimeout;

    @Override
    public void toLoadAd() {
        WindRewardAdRequest windRewardAdRequest = new WindRewardAdRequest(getPosId(), getUserId(), getADNServicesInfo());
        mWindRewardVideoAd = new WindRewardVideoAd(windRewardAdRequest);
        setAdAllListener(mWindRewardVideoAd);
        mWindRewardVideoAd.loadAd();
    }

    /**
     * Sigmob广告完成状态监听
     */
    private void setAdAllListener(WindRewardVideoAd windRewardVideoAd) {
        windRewardVideoAd.setWindRewardVideoAdListener(new WindRewardVideoAdListener() {
            @Override
            public void onRewardAdLoadSuccess(String placementId) {
                doAdLoadSuccess();
            }

            @Override
            public void onRewardAdPreLoadFail(String placementId) {
                // A preload failure counts as a load failure, while a preload success only logs.
                doAdLoadFailed(String.valueOf(70036), "sigmob激励广告预加载失败");
            }

            @Override
            public void onRewardAdLoadError(WindAdError error, String placementId) {
                int errorCode = error.getErrorCode();
                //通过错误码判断是否是广告加载超时
                mAdnLoadTimeout = SGInitAdapter.isTimeout(errorCode);
                doAdLoadFailed(String.valueOf(error.getErrorCode()), error.getMessage());
            }

            @Override
            public void onRewardAdPlayStart(String placementId) {
                // Play start counts as the impression, reported before the video-start event.
                doAdImp();
                doAdVideoStart();
            }

            @Override
            public void onRewardAdPlayEnd(String placementId) {
                doAdVideoEnd();
            }

            @Override
            public void onRewardAdPlayError(WindAdError error, String placementId) {
                doAdShowFail(String.valueOf(error.getErrorCode()), error.getMessage());
            }

            @Override
            public void onRewardAdClicked(String placementId) {
                doAdClick();
            }

            @Override
            public void onRewardAdPreLoadSuccess(String placementId) {
                LogUtilsBridge.writeD(getLogTag(), "onRewardAdPreLoadSuccess");
            }

            @Override
            public void onRewardAdClosed(String placementId) {
                doAdClose();
            }

            @Override
            public void onRewardAdRewarded(WindRewardInfo info, String placementId) {
                // The reward goes to the bridge first, even when info.isReward() is false; that
                // case is only logged as an error.
                doAdReward();
                // info.isReward()返回false时上报异常
                if (!info.isReward()) {
                    requestErrorLogUpLoad(String.valueOf(70032), "SigMob激励广告回调了onRewardAdRewarded方法，" +
                            "但是方法rewardInfo.isReward()(是否发放奖励)返回false rewardInfo=" + info, getErrorTypeOther());
                }

            }
        });
    }

    @Override
    public void toShowAd(Activity activity) {
        // The activity argument goes unused; this requires a prior toLoadAd, since
        // mWindRewardVideoAd is dereferenced without a check.
        mWindRewardVideoAd.show(null);
    }

    @Override
    public boolean isUsable() {
        // Unlike the native adapter, there is no local cache-time check; readiness comes from the
        // SDK alone.
        return mWindRewardVideoAd != null && mWindRewardVideoAd.isReady();
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mWindRewardVideoAd != null) {
            Map<String, Object> map = new HashMap<>();
            //自身的广告出价
            map.put("AUCTION_PRICE", getPrice());
            //二价
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            // The second price is sent as the highest loss price and is also set as the bid eCPM.
            map.put("HIGHEST_LOSS_PRICE", secondPrice);
            //出价的货币类型
            map.put("CURRENCY", "CNY");

            // The bid eCPM is set before the win notice is sent.
            mWindRewardVideoAd.setBidEcpm(secondPrice);

            mWindRewardVideoAd.sendWinNotificationWithInfo(map);

            doBidSuccess(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob插屏竞价上报成功" + " = " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70016), "竞价成功上报异常，mWindRewardVideoAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isDifference) {
        if (mWindRewardVideoAd != null) {
            Map<String, Object> map = new HashMap<>();
            //竞胜方的出价
            map.put("AUCTION_PRICE", winAdData.getPrice());
            //出价的货币类型
            map.put("CURRENCY", "CNY");
            // isDifference true gives TIMEOUT if the load timed out, else LOW_PRICE; isDifference
            // false gives RETURN_ERROR regardless of the timeout flag.
            WindAdBiddingLossReason lossType = isDifference ? (mAdnLoadTimeout ? WindAdBiddingLossReason.LOSS_REASON_RETURN_TIMEOUT : WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE) : WindAdBiddingLossReason.LOSS_REASON_RETURN_ERROR;
            //竞价失败原因 竞败方失败的原因，枚举值见WindAdBiddingLossReason
            map.put("LOSS_REASON", lossType.getCode());
            //获胜方的媒体AdnId
            map.put("ADN_ID", SGInitAdapter.getADNID(winAdData));
            mWindRewardVideoAd.sendLossNotificationWithInfo(map);

            doBidFail(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "SigMob插屏广告竞价失败" + " " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70017), "竞价失败上报异常，mWindRewardVideoAd=null", getErrorTypeOther());

        }
    }

    @Override
    public void destroyAd() {
        if (mWindRewardVideoAd != null) {
            mWindRewardVideoAd.destroy();
            // Nulling the field makes isUsable false and sends later bid reports to their
            // error-log branches.
            mWindRewardVideoAd = null;
        }
    }

    @Override
    public boolean isInitBeforeLoad() {
        return false;
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public String getParentAdId() {
        return "sigmob_reward";
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public int getEcpm() {
        int price;
        if (null != mWindRewardVideoAd) {
            try {
                //获取原始价格,用于竞价上报
                String result = mWindRewardVideoAd.getEcpm();
                if (!TextUtils.isEmpty(result)) {
                    this.mEcpm = result;
                }
                // intValue truncates, so "12.8" becomes 12; if no value was ever returned, mEcpm
                // is null, the constructor throws, and the catch supplies the default price.
                price = new BigDecimal(this.mEcpm).intValue();
            } catch (Exception e) {
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + this.mEcpm + "，ecpmRaw=" + mWindRewardVideoAd.getEcpm() + " 异常信息=" + e);
                price = getExceptionBidDefaultPrice();
            }
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            // With no ad object, a separate default price is used from the one used for a parse
            // failure.
            price = getAdObjIsNullBidDefaultPrice();
        }
        return price;
    }

    @Override
    public String getRawEcpm() {
        String ecpm = null;
        if (null != mWindRewardVideoAd) {
            //获取原始价格,用于竞价上报
            ecpm = mWindRewardVideoAd.getEcpm();
            // Returns null when the ad object is gone, otherwise the SDK value or, if that is
            // empty, the cached one.
            if (TextUtils.isEmpty(ecpm)) ecpm = mEcpm;
        }
        return ecpm;
    }
}
