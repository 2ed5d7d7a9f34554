/*
 * Wraps the BeiZi fusion NativeAd template ad for the shared native bridge. toLoadAd builds a
 * fresh SDK ad whose listener forwards click, impression, load, failure and close events to the
 * base do* methods. toShowAd hands the view stored at load time to viewLoadToShow. Win and loss
 * notices go through the SDK ad, so they need toLoadAd to have run and destroyAd not yet.
 */
package com.kc.openset.advertisers.bz;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.beizi.fusion.NativeAd;
import com.beizi.fusion.NativeAdListener;
import com.kc.openset.ad.base.bridge.BaseNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 贝资模板原生广告适配器
 */
public class BZNativeAdapter extends BaseNativeBridge {

    private static final String TAG = "BANativeAdapter";

    /**
     * 广告源标识
     */
    private static final String FRONT = "BZ";
    /**
     * 广告商标识
     */
    private static final String ADVERTISERS = "adscope";

    private NativeAd nativeAd;
    /**
     * Set in onAdLoaded; being weak, it lets the rendered view be collected, after which the
     * callbacks pass null views and isUsable returns false.
     */
    private WeakReference<View> expressAdView;

    //记录下广告错误返回码，用于竞败上报
    private int mLoadErrorCode = -1;

    /**
     * Every handler reads expressAdView at call time, so events before load or after destroyAd
     * report a null view.
     */
    private NativeAd createAndSetAdAllListener() {
         return new NativeAd(getActivity(), getPosId(), new NativeAdListener() {
            @Override
            public void onAdClick() {
                doAdClick(expressAdView == null ? null : expressAdView.get());
            }

            @Override
            public void onAdShown() {
                doAdImp(expressAdView == null ? null : expressAdView.get());
            }

            @Override
            public void onAdLoaded(View view) {
                expressAdView = new WeakReference<>(view);
                doAdLoadSuccess();
            }

            // One callback serves both phases: after a successful load the code is reported as a
            // show failure, before it as a load failure; either way it is kept for bidFail.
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
                doAdClose(expressAdView == null ? null : expressAdView.get());
            }

            // Both close overloads report the stored view and ignore the view the SDK passes in.
            @Override
            public void onAdClosed(View view) {
                doAdClose(expressAdView == null ? null : expressAdView.get());
            }
        }, getDefaultLoadTimeout(), 1);
    }

    @Override
    public boolean isUsable() {
        // Usable only while the view is still reachable and less than getDefaultCacheTime has
        // passed since getStartCacheTime on the elapsedRealtime clock.
        return expressAdView != null && expressAdView.get() != null
                && (SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime());
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (nativeAd != null) {
            HashMap<String, String> map = new HashMap<>();
            // Example: an ecpm of 500 gives winPrice "500" and highestLossPrice "499"; an ecpm of
            // 0 gives "0" for both, since the floor stops a negative price.
            int ecpm = getEcpm();
            map.put("winPrice", String.valueOf(ecpm));//竞胜方出价
            map.put("adnId", BZInItAdapter.getADNInfo(lossAdData.getAdvertisers()));//竞败方adn
            //这里就理解为，竞败方直接拿当前竞胜方的价格进行+1保证打败竞胜方就好了
            map.put("highestLossPrice", String.valueOf(Math.max(ecpm - 1,0)));//最高的损失价格
            doBidSuccess(map.toString());
            //竞胜上报
            nativeAd.sendWinNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70016), " nativeAd=" + nativeAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isBidding) {
        if (nativeAd != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("winPrice", String.valueOf(winAdData.getPrice()));//竞胜方的价格
            map.put("adnId", BZInItAdapter.getADNInfo(winAdData.getAdvertisers()));//竞胜方的adn
            // lossReason is "1" when isBidding is false; when true it is "2" if the last SDK error
            // code was 9999 and "999" otherwise, including when no error arrived and the code is
            // still -1.
            map.put("lossReason", isBidding ? (mLoadErrorCode == 9999 ? "2" : "999") : "1");
            doBidFail(map.toString());
            nativeAd.sendLossNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " nativeAd=" + nativeAd, getErrorTypeOther());
        }
    }

    @Override
    public void toLoadAd() {
        nativeAd = createAndSetAdAllListener();
        nativeAd.loadAd(0.0F, 0.0F);
    }

    @Override
    public void toShowAd(Activity activity) {
        // Expects onAdLoaded to have stored the view first.
        viewLoadToShow(expressAdView.get());
    }

    /**
     * 获取广告的ecpm，用于竞价
     */
    @Override
    public int getEcpm() {
        if (nativeAd != null) {
            // Without an SDK ad, an error log is uploaded and the base default bid price is
            // returned instead.
            return nativeAd.getECPM();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public void destroyAd() {
        if (nativeAd != null) {
            // Nulling both fields makes isUsable false and sends later bid calls to their error
            // branches until the next toLoadAd.
            nativeAd.destroy();
            nativeAd = null;
        }
        expressAdView = null;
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
        return "bz_native";
    }
}
