/*
 * Connects the GDT reward video SDK to the BaseRewardBridge lifecycle. toLoadAd creates a
 * RewardVideoAD whose listener forwards each SDK callback to the matching bridge do* method, and
 * toShowAd calls showAD on that same object, so loading must come first. The single mRewardVideoAD
 * field is shared by the usability check, price lookup, bid notifications and request id lookup,
 * and destroyAd only drops the reference.
 */
package com.kc.openset.advertisers.gdt;

import android.app.Activity;

import com.kc.openset.ad.base.bridge.BaseRewardBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * 广点通激励视频广告适配器
 */
public class GDTRewardAdapter extends BaseRewardBridge {
    private static final String TAG = "GDTRewardAdapter";
    private static final String FRONT = "GDT";
    private static final String ADVERTISERS = "guangdiantong";

    /**
     * Null before the first load and after destroyAd; the bid methods, isUsable and getEcpm check
     * it, toShowAd does not.
     */
    private RewardVideoAD mRewardVideoAD;

    @Override
    public void toLoadAd() {
        // Each load builds a new object and replaces the previous reference without any call on
        // the old one.
        mRewardVideoAD = createAndSetAdAllListener(getPosId());
        mRewardVideoAD.loadAD();
    }

    @Override
    public void toShowAd(Activity activity) {
        // The activity argument is not used; the ad was created with getContext(), and a call
        // before loading or after destroyAd throws a NullPointerException.
        mRewardVideoAD.showAD();
    }

    @Override
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public boolean isUsable() {
        if (mRewardVideoAD != null) {
            return mRewardVideoAD.isValid();
        }
        return false;
    }

    @Override
    public int getEcpm() {
        // With no ad object an error log is uploaded and the base class's default price is
        // returned instead of a real eCPM.
        if (mRewardVideoAD != null) {
            return mRewardVideoAD.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public void destroyAd() {
        // Only the reference is cleared; no SDK destroy call is made here, unlike the native
        // adapter.
        mRewardVideoAD = null;
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mRewardVideoAD != null) {
            // The win notice carries this adapter's own price from getPrice(), and the same map is
            // converted by GDTInitAdapter for the bridge report.
            HashMap<String, Object> ecpmInfo = GDTInitAdapter.getBidSuccessExtraInfo(getPrice());
            mRewardVideoAD.sendWinNotification(ecpmInfo);
            doBidSuccess(GDTInitAdapter.getBidSendInfo(ecpmInfo));
            LogUtilsBridge.w(TAG, "广点通激励竞胜上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通激励竞胜上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017),
                    " mRewardVideoAD=" + mRewardVideoAD, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isSendDownWinLossesNotificationActively) {
        // The loss info is built before the null check; without an ad object only an error log is
        // uploaded and doBidFail is skipped.
        Map<String, Object> ecpmInfo = GDTInitAdapter.getBidFailExtraInfo(isSendDownWinLossesNotificationActively,
                winAdData);
        if (mRewardVideoAD != null) {
            mRewardVideoAD.sendLossNotification(ecpmInfo);
            doBidFail(GDTInitAdapter.getBidSendInfo(ecpmInfo));
            LogUtilsBridge.w(TAG, "广点通激励竞败上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通激励竞败上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017),
                    " mRewardVideoAD=" + mRewardVideoAD, getErrorTypeOther());
        }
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
    public String getParentAdId() {
        // A null ad, null extra info or a non-String request_id all throw inside the try, and the
        // exception text is returned in place of an id.
        try {
            Map<String, Object> extraInfo = mRewardVideoAD.getExtraInfo();
            String rid = (String) extraInfo.get("request_id");
            LogUtilsBridge.writeD(getLogTag(), "广点通激励广告唯一id=" + rid);
            return rid;
        } catch (Exception e) {
            return e.toString();
        }
    }

    private RewardVideoAD createAndSetAdAllListener(String posId) {
        return new RewardVideoAD(getContext(), posId, new RewardVideoADListener() {

            @Override
            public void onADLoad() {
                //广告加载成功
                doAdLoadSuccess();
            }

            @Override
            public void onVideoCached() {
                // Caching is only logged; load success is already reported by onADLoad and does
                // not wait for this callback.
                LogUtilsBridge.writeD(TAG, "onVideoCached");
            }

            @Override
            public void onADShow() {
                //播放开始
                doAdVideoStart();
            }

            @Override
            public void onADExpose() {
                //广告展示成功
                doAdImp();
            }

            // The reward details in the map are ignored; the bridge is only told that a reward
            // occurred.
            @Override
            public void onReward(Map<String, Object> map) {
                //发放奖励
                doAdReward();
            }

            @Override
            public void onADClick() {
                //广告点击时回调
                doAdClick();
            }

            @Override
            public void onVideoComplete() {
                //视频播放完成
                doAdVideoEnd();
            }

            @Override
            public void onADClose() {
                //广告关闭
                doAdClose();
            }

            @Override
            public void onError(AdError adError) {
                // One SDK error callback serves both phases: after a successful load it becomes a
                // show failure, before it a load failure.
                if (isLoadSuccess()) {
                    //广告展示错误回调
                    doAdShowFail(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                } else {
                    //广告加载错误回调
                    doAdLoadFailed(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                }
            }
        });
    }
}
