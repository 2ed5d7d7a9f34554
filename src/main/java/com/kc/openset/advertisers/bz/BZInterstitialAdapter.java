/*
 * Adapts the BeiZi interstitial ad SDK to the interstitial bridge. toLoadAd builds an
 * InterstitialAd whose listener forwards load, show, failure, close and click events to the
 * bridge, and toShowAd lets the SDK display it on the given activity. That single SDK object also
 * answers eCPM queries, carries the bid win and loss reports and decides isUsable, until destroyAd
 * releases and clears it.
 */
package com.kc.openset.advertisers.bz;

import android.app.Activity;
import android.os.SystemClock;

import com.beizi.fusion.InterstitialAd;
import com.beizi.fusion.InterstitialAdListener;
import com.kc.openset.ad.base.bridge.BaseInterstitialBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;

import java.util.HashMap;

public class BZInterstitialAdapter extends BaseInterstitialBridge {
    private static final String ADVERTISERS = "adscope";
    private static final String TAG = "BZInterstitialAdapter";
    private static final String FRONT = "BZ";
    private InterstitialAd interstitialAd;
    /**
     * Last failure code from onAdFailed, -1 until one arrives; bidFail reports lossReason "2" only
     * when it equals 9999.
     */
    private int mLoadErrorCode = -1;

    @Override
    public void toLoadAd() {
        // Each load replaces the SDK object, and the ad version is set before loadAd is called.
        interstitialAd = createAndSetAdAllListener();
        interstitialAd.setAdVersion(1);
        interstitialAd.loadAd();
    }

    @Override
    public void toShowAd(Activity activity) {
        // Requires toLoadAd to have created interstitialAd and no destroyAd call since, because
        // the field is used here without a check.
        interstitialAd.showAd(activity);
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean lossToWin) {
        if (interstitialAd != null) {
            HashMap<String, String> info = new HashMap<>();
            info.put("winPrice", String.valueOf(winAdData.getPrice()));
            info.put("adnId", BZInItAdapter.getADNInfo(winAdData.getAdvertisers()));
            info.put("lossReason", lossToWin ? (mLoadErrorCode == 9999 ? "2" : "999") : "1");
            doBidFail(info.toString());
            interstitialAd.sendLossNotificationWithInfo(info);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " interstitialAd=" + interstitialAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (interstitialAd != null) {
            HashMap<String, String> winInfo = new HashMap<>();
            int ecpm = getEcpm();
            winInfo.put("winPrice", String.valueOf(ecpm));
            winInfo.put("adnId", BZInItAdapter.getADNInfo(lossAdData.getAdvertisers()));
            winInfo.put("highestLossPrice", String.valueOf(Math.max(ecpm - 1, 0)));
            doBidSuccess(winInfo.toString());
            interstitialAd.sendWinNotificationWithInfo(winInfo);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70016), " interstitialAd=" + interstitialAd, getErrorTypeOther());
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
    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public boolean isUsable() {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        }
        return (SystemClock.elapsedRealtime() - getStartCacheTime()) < getDefaultCacheTime();
    }

    @Override
    public String getParentAdId() {
        return "bz_interstitial";
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public int getEcpm() {
        if (interstitialAd != null) {
            return interstitialAd.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    private InterstitialAd createAndSetAdAllListener() {
        return new InterstitialAd(getActivity(), getPosId(), new InterstitialAdListener() {
            @Override
            public void onAdLoaded() {
                doAdLoadSuccess();
            }

            @Override
            public void onAdShown() {
                doAdImp();
            }

            @Override
            public void onAdFailed(int code) {
                mLoadErrorCode = code;
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(code), "播放失败");
                } else {
                    doAdLoadFailed(String.valueOf(code), "加载失败");
                }
            }

            @Override
            public void onAdClosed() {
                doAdClose();
            }

            @Override
            public void onAdClick() {
                doAdClick();
            }
        }, getDefaultLoadTimeout());
    }
}
