/*
 * Loads a rewarded video through KsAdSDK's load manager, keeps the first ad of the returned list,
 * and plays it full screen from an Activity the caller supplies. The load listener stores the ad
 * and signals success or failure to BaseRewardBridge. A playback listener attached at show time
 * maps SDK events, including the reward, onto base callbacks. Bid reporting, getEcpm, getAdObj and
 * isUsable read the same field, so they are meaningful only after a successful load; destroyAd
 * clears it.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.kc.openset.ad.base.bridge.BaseRewardBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.List;
import java.util.Map;

/**
 * 快手激励视频
 */
public class KsRewardAdapter extends BaseRewardBridge {

    private static final String ADVERTISERS = "kuaishou";
    private static final String FRONT = "KS";
    private static final String TAG = "KsRewardAdapter";

    /**
     * 快手激励视频对象
     */
    private KsRewardVideoAd mKsRewardVideoAd;

    /**
     * 加载及设置加载监听器
     */
    private void loadAndSetAdLoadListener(KsScene scene) {

        // Loading is asynchronous; only onRewardVideoAdLoad decides success or failure, while
        // onRewardVideoResult just logs.
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {

            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code),msg);
            }

            @Override
            public void onRewardVideoResult(@Nullable List<KsRewardVideoAd> rewardVideoAdList) {
                LogUtilsBridge.writeD(TAG, "onRewardVideoResult");
            }

            @Override
            public void onRewardVideoAdLoad(@Nullable List<KsRewardVideoAd> rewardVideoAdList) {
                // A null or empty list becomes load failure 70020 with the list in the message.
                // Otherwise only element 0 is kept and any further ads are ignored.
                if (rewardVideoAdList != null && !rewardVideoAdList.isEmpty()) {
                    mKsRewardVideoAd = rewardVideoAdList.get(0);
                    doAdLoadSuccess();
                } else {
                    doAdLoadFailed(String.valueOf(70020), "快手全屏广告加载成功，但是返回对象为空。list=" + rewardVideoAdList);
                }
            }
        });
    }

    private void setAdPlayEventListener(KsRewardVideoAd ksRewardVideoAd) {
        // onVideoPlayStart reports both an impression and a video start. Video end and page
        // dismiss stay separate, as doAdVideoEnd and doAdClose. Only the no-argument
        // onRewardVerify grants the reward; the map overload and the step and extra reward
        // callbacks grant nothing.
        ksRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {

            @Override
            public void onVideoPlayStart() {
                doAdImp();
                doAdVideoStart();
            }

            @Override
            public void onVideoPlayError(int code, int extra) {
                doAdShowFail(String.valueOf(code), String.valueOf(extra));
            }

            @Override
            public void onVideoPlayEnd() {
                doAdVideoEnd();
            }

            @Override
            public void onVideoSkipToEnd(long duration) {
                doAdSkip();
            }

            @Override
            public void onPageDismiss() {
                doAdClose();
            }

            @Override
            public void onAdClicked() {
                doAdClick();
            }

            @Override
            public void onRewardVerify() {
                doAdReward();
            }

            @Override
            public void onRewardVerify(Map<String, Object> map) {
            }

            @Override
            public void onRewardStepVerify(int taskType, int currentTaskStatus) {
                LogUtilsBridge.writeD(TAG, "onRewardStepVerify");
            }

            @Override
            public void onExtraRewardVerify(int extraRewardCode) {
                LogUtilsBridge.writeD(TAG, "onExtraRewardVerify");
            }
        });
    }

    @Override
    public String getParentAdId() {
        return "ks_reward";
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        // Reports getPrice() as the winning price with the second price from
        // BaseConfig.getSecondPrice, and passes the same pair to doBidSuccess. A missing ad only
        // logs and uploads error 70017.
        if (mKsRewardVideoAd != null) {
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            mKsRewardVideoAd.setBidEcpm(getPrice(), secondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(), secondPrice));
            LogUtilsBridge.writeD(TAG, "竞胜上报成功 快手价格:" + getEcpm() + " 上报二价:" + secondPrice);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsRewardVideoAd=" + mKsRewardVideoAd,getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLoadFail) {
        // A bid lost through this adapter's own load failure returns at once, with nothing
        // reported or logged.
        if (isLoadFail) {
            return;
        }
        if (mKsRewardVideoAd != null) {
            AdExposureFailedReason failedReason = KSInitAdapter.getBiddingFailReason(winAdData);
            // Code 2 is sent while the ad is still usable and 3 otherwise; doBidFail receives the
            // same code as the SDK.
            if (isUsable()) {
                mKsRewardVideoAd.reportAdExposureFailed(2, failedReason);
                doBidFail(KSInitAdapter.getBidFailExtraInfo(failedReason, 2));
            } else {
                mKsRewardVideoAd.reportAdExposureFailed(3, failedReason);
                doBidFail(KSInitAdapter.getBidFailExtraInfo(failedReason, 3));
            }
            LogUtilsBridge.writeD(TAG, "竞败上报成功 快手价格:" + getEcpm() + "  竞胜信息:" + winAdData + " isLoadFail:" + isLoadFail);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " mKsRewardVideoAd=" + mKsRewardVideoAd,getErrorTypeOther());
        }
    }

    @Override
    public Object getAdObj() {
        // Null before a successful load and after destroyAd.
        return mKsRewardVideoAd;
    }

    @Override
    public void toLoadAd() {
        try {
            // Unlike the splash scene, no extra data or ad count is set. A position id that does
            // not parse as a long ends in load failure 70015 through the catch.
            KsScene ksScene = new KsScene.Builder(Long.parseLong(getPosId())).screenOrientation(1).build();
            loadAndSetAdLoadListener(ksScene);
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }

    @Override
    public boolean isUsable() {
        return mKsRewardVideoAd != null && mKsRewardVideoAd.isAdEnable();
    }

    @Override
    public void destroyAd() {
        // Only the reference is dropped; the ad object gets no release call here.
        mKsRewardVideoAd = null;
    }

    @Override
    public void toShowAd(Activity activity) {
        // The listener is attached before showRewardVideoAd so the play-start event is already
        // caught. Playback uses a default KsVideoPlayConfig.
        setAdPlayEventListener(mKsRewardVideoAd);
        mKsRewardVideoAd.showRewardVideoAd(activity, new KsVideoPlayConfig.Builder().build());
    }


    @Override
    public int getEcpm() {
        // Returns the SDK's ECPM for the stored ad. Without one, it uploads error 70043 and
        // returns the base default price.
        if (mKsRewardVideoAd != null) {
            return mKsRewardVideoAd.getECPM();
        }else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }
}
