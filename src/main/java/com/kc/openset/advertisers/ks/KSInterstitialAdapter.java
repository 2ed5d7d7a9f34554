/*
 * Connects a Kuaishou interstitial ad to the framework's interstitial bridge. toLoadAd builds a
 * one-ad scene from the position id and loads it. The first ad returned is kept in
 * mKsInterstitialAd, which toShowAd, the bid reports, getEcpm and isUsable read and destroyAd
 * clears. toShowAd attaches the interaction listener just before showing, which sends SDK events
 * to the bridge's impression, click, skip, close and show-failure hooks. Bid results go to both
 * the SDK and the bridge through the static helpers in KSInitAdapter, so a show or bid report
 * needs a successful load first.
 */
package com.kc.openset.advertisers.ks;

import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.kc.openset.ad.base.bridge.BaseInterstitialBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;
import com.kwad.sdk.api.model.AdExposureFailedReason;

import java.util.List;

public class KSInterstitialAdapter extends BaseInterstitialBridge {
    private static final String TAG = "KSInterstitialAdapter";
    private static final String FRONT = "KS";
    private static final String ADVERTISERS = "kuaishou";

    /**
     * Set only by a successful load callback and cleared by destroyAd; null means no ad is held.
     */
    private KsInterstitialAd mKsInterstitialAd;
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
    public String getParentAdId() {
        return "ks_interstitial";
    }

    @Override
    public boolean isLoadByActivity() {
        // Loading needs no Activity, since the scene is built only from the position id.
        return false;
    }

    @Override
    public void toLoadAd() {
        // A non-numeric position id makes Long.parseLong throw. That exception, like any other
        // thrown while building or starting the load, is reported as a load failure with code
        // 70015 and the exception text.
        try{
            KsScene scene =
                    new KsScene.Builder(Long.parseLong(getPosId()))// 此id为快手联盟后台创建的广告位id
                            .adNum(1)           //一次加载广告的采购数量,目前adNum为1
                            .build();
            loadAndSetAdLoadListener(scene);
        } catch (Exception e) {
            doAdLoadFailed(String.valueOf(70015),e.toString());
        }
    }

    @Override
    public void toShowAd(Activity activity) {
        // The listener is attached to the stored ad before showing so that its first events reach
        // the bridge, and a default KsVideoPlayConfig is used.
        setAdPlayEventListener(mKsInterstitialAd);
        mKsInterstitialAd.showInterstitialAd(activity, new KsVideoPlayConfig.Builder().build());
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLoadFail) {
        // When loading itself failed there is no ad to report against, so nothing is sent.
        if (isLoadFail){
            return;
        }
        if (mKsInterstitialAd == null){
            LogUtilsBridge.writeD(TAG,"竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017),
                    " mKsInterstitialAd=" + mKsInterstitialAd,getErrorTypeOther());
            return;
        }
        AdExposureFailedReason reason = KSInitAdapter.getBiddingFailReason(winAdData);
        int failedType;
        // The failure type depends on whether the cached ad is still usable: 2 while it is within
        // cache time and 3 after that. The same value goes to the SDK and into the extra-info
        // JSON.
        if (isUsable()){
            failedType = 2;
            mKsInterstitialAd.reportAdExposureFailed(failedType, reason);
        }else {
            failedType = 3;
            mKsInterstitialAd.reportAdExposureFailed(failedType, reason);
        }
        doBidFail(KSInitAdapter.getBidFailExtraInfo(reason,failedType));
        LogUtilsBridge.writeD(TAG,"竞败上报成功 快手价格:"+getEcpm()+"  竞胜信息:"+winAdData +" isLoadFail:"+isLoadFail);
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mKsInterstitialAd != null) {
            // BaseConfig derives the second price from this ad's price. Both prices are set on the
            // SDK ad as the winning bid and passed to doBidSuccess as JSON.
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            mKsInterstitialAd.setBidEcpm(getPrice(),secondPrice);
            doBidSuccess(KSInitAdapter.getBidSuccessExtraInfo(getPrice(),secondPrice));
            LogUtilsBridge.writeD(TAG,"竞胜上报成功 快手价格:"+getEcpm() +" 上报二价:"+secondPrice);
        } else {
            LogUtilsBridge.writeD(TAG,"竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017),
                    " mKsInterstitialAd=" + mKsInterstitialAd,getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        mKsInterstitialAd = null;
    }

    @Override
    public boolean isUsable() {
        // Usable means an ad is held and less than the default cache time has passed since the
        // cache start, on the elapsedRealtime clock. For example, an ad cached at 10000 ms with a
        // 30000 ms limit stays usable until just before 40000 ms.
        return mKsInterstitialAd != null && SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime();
    }

    @Override
    public int getEcpm() {
        // With an ad held, the SDK's ECPM is returned. Without one, an error log with code 70043
        // is uploaded and the bridge's default price for a missing ad object is returned.
        if (mKsInterstitialAd != null){
            return mKsInterstitialAd.getECPM();
        }

        requestErrorLogUpLoad(String.valueOf(70043),
                "价格获取异常，广告对象为空");

        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public Object getAdObj() {
        return mKsInterstitialAd;
    }

    private void loadAndSetAdLoadListener(KsScene scene) {
        KsAdSDK.getLoadManager().loadInterstitialAd(scene, new KsLoadManager.InterstitialAdListener() {
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code),msg);
            }

            @Override
            public void onInterstitialAdLoad(@Nullable List<KsInterstitialAd> list) {
                // Only the first ad is kept because the scene asks for one; a null or empty list
                // counts as a load failure.
                if (list != null && !list.isEmpty()){
                    mKsInterstitialAd = list.get(0);
                    doAdLoadSuccess();
                }else {
                    doAdLoadFailed(String.valueOf(70020),
                        "快手插屏广告加载成功，但是返回的广告对象为空。list=" + list );
                }
            }

            @Override
            public void onRequestResult(int i) {
                // The int from onRequestResult is only logged.
                LogUtilsBridge.writeD(getLogTag(), "i = " + i);
            }
        });
    }

    /**
     * 设置广告事件监听
     */
    private void setAdPlayEventListener(KsInterstitialAd ksInterstitialAd) {
        ksInterstitialAd.setAdInteractionListener(new KsInterstitialAd.AdInteractionListener() {
            /**
             * 广告展示
             */
            @Override
            public void onAdShow() {
                doAdImp();
            }

            /**
             * 广告被点击
             */
            @Override
            public void onAdClicked() {
                doAdClick();
            }

            /**
             * 广告展示出错
             */
            @Override
            public void onVideoPlayError(int code, int extra) {
                // The code and extra values are passed as strings to the show-failure hook.
                doAdShowFail(String.valueOf(code),String.valueOf(extra));
            }

            /**
             * 跳过广告
             */
            @Override
            public void onSkippedAd() {
                doAdSkip();
            }

            /**
             * 关闭广告页
             */
            @Override
            public void onPageDismiss() {
                doAdClose();
            }

            /**
             * 视频播放开始
             */
            @Override
            public void onVideoPlayStart() {
                // Video start, video end and onAdClosed are only logged; closing is reported to
                // the bridge from onPageDismiss.
                LogUtilsBridge.writeD(TAG, "onVideoPlayStart");
            }
            /**
             * 视频播放结束
             */
            @Override
            public void onVideoPlayEnd() {
                LogUtilsBridge.writeD(TAG, "onVideoPlayEnd");
            }

            @Override
            public void onAdClosed() {
                LogUtilsBridge.writeD(TAG, "onAdClosed");
            }
        });
    }
}
