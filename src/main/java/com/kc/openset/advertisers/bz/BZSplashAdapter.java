/*
 * Wraps the com.beizi.fusion splash SDK so the base splash bridge can load, show, bid on and
 * destroy it. toLoadAd builds a SplashAd whose listener forwards load, show, click, close and
 * failure events to the bridge's do* methods, then loads it at the screen size. toShowAd displays
 * the loaded ad in the given container. bidSuccess and bidFail send auction results to both the
 * bridge and the SDK. destroyAd cancels the ad and reports it as not shown unless it was shown or
 * a loss was reported. The methods share splashAd, the last load error code and the two flags, and
 * toShowAd needs toLoadAd to have run first.
 */
package com.kc.openset.advertisers.bz;

import android.app.Activity;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.beizi.fusion.AdListener;
import com.beizi.fusion.SplashAd;
import com.kc.openset.ad.base.bridge.BaseSplashBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.ScreenUtilBridge;
import com.kc.openset.view.util.SmartUtil;

import java.util.HashMap;

/**
 * 倍孜开屏加载适配器
 */
public class BZSplashAdapter extends BaseSplashBridge {


    private static final String TAG = "BZSplashAdapter";
    private static final String ADVERTISERS = "adscope";
    private static final String FRONT = "BZ";


    /**
     * Created anew by each toLoadAd and cleared by destroyAd; every method except toShowAd checks
     * it for null before use.
     */
    private SplashAd splashAd;
    /**
     * Holds the code from the last onAdFailedToLoad and stays -1 if no load has failed; bidFail
     * reads it to pick the loss reason.
     */
    private int mLoadErrorCode = -1;
    //  控制cancel不上报不展示
    private boolean isShown = false;
    /**
     * Set by bidFail even when the SDK object is already gone, so destroyAd skips reportNotShow
     * once a loss has been handled.
     */
    private boolean isBid = false;


    /**
     * Builds a SplashAd for the current activity and position id with the default load timeout,
     * passing null as the second constructor argument.
     */
    private SplashAd createAndSetAdAllListener() {
        AdListener adListener = new AdListener() {
            /**
             * 广告被点击
             */
            @Override
            public void onAdClicked() {
                doAdClick();
            }

            /**
             * 广告被关闭
             */
            @Override
            public void onAdClosed() {
                doAdClose();
            }

            /**
             * 广告加载失败
             *
             * @param errorCode: 错误码
             */
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Saved before reporting so that a later bidFail can read it.
                mLoadErrorCode = errorCode;
                doAdLoadFailed(String.valueOf(errorCode), "加载失败");
            }

            /**
             * 广告成功被拉回
             */
            @Override
            public void onAdLoaded() {
                doAdLoadSuccess();
            }

            /**
             * 广告被展示
             */
            @Override
            public void onAdShown() {
                doAdImp();
            }

            /**
             * 开屏倒计时
             *
             * @param time : 倒计时时长
             */
            @Override
            public void onAdTick(long time) {
                LogUtilsBridge.writeD(getLogTag(), "倍孜开屏倒计时，time=" + time);
            }
        };

        return new SplashAd(getActivity(), null, getPosId(), adListener, getDefaultLoadTimeout());
    }

    /**
     * 添加竞胜成功方法
     */
    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (splashAd != null) {
            HashMap<String, String> map = new HashMap<>();
            // getEcpm is read once and reused for both prices; for example an ECPM of 500 gives
            // winPrice 500 and highestLossPrice 499, and an ECPM of 0 gives 0 for both.
            int price = getEcpm();
            map.put("winPrice", String.valueOf(price));
            map.put("adnId", BZInItAdapter.getADNInfo(lossAdData.getAdvertisers()));
            // 最高失败价取自身价格减1，最低为0
            map.put("highestLossPrice", String.valueOf(Math.max(price - 1, 0)));
            // The bridge receives the map's HashMap toString text, while the SDK receives the map
            // itself.
            doBidSuccess(map.toString());
            splashAd.sendWinNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞胜上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70016), " splashAd=" + splashAd, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLowPrice) {
        isBid = true;
        if (splashAd != null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("winPrice", String.valueOf(winAdData.getPrice()));
            map.put("adnId", BZInItAdapter.getADNInfo(winAdData.getAdvertisers()));
            // A loss not on price gives "1"; a price loss gives "2" when the last load error code
            // was 9999, and "999" otherwise, including when no load failed and the code is still
            // -1.
            map.put("lossReason", isLowPrice ? mLoadErrorCode == 9999 ? "2" : "999" : "1");
            doBidFail(map.toString());
            splashAd.sendLossNotificationWithInfo(map);
        } else {
            LogUtilsBridge.writeD(TAG, "竞败上报失败，广告对象为空");
            requestErrorLogUpLoad(String.valueOf(70017), " splashAd=" + splashAd, getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        if (null != splashAd) {
            if (!isShown && !isBid) {
                //  没有展示且未进行竞败上报时才上报没有展示
                splashAd.reportNotShow();
            }
            splashAd.cancel(getContext());
        }

        // Cleared after cancel, so isUsable turns false and getEcpm falls back to the default
        // price.
        splashAd = null;
    }

    @Override
    public boolean isDealWithByAdvertisers() {
        return false;
    }

    @Override
    public boolean isBindActivityLifeCycle() {
        return true;
    }

    @Override
    public String getParentAdId() {
        return "bz_splash";
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public void toLoadAd() {
        splashAd = createAndSetAdAllListener();
        DisplayMetrics dm = ScreenUtilBridge.getMetrics(getContext());
        // The screen width and height from ScreenUtilBridge each go through SmartUtil.px2dp and
        // are truncated to int by the cast.
        splashAd.loadAd((int) SmartUtil.px2dp(dm.widthPixels),
                (int) SmartUtil.px2dp(dm.heightPixels));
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
    public boolean isUsable() {
        // For example, with a start cache time of 10000 and a cache time of 30000, the ad is
        // usable at elapsedRealtime 39999 but not at 40000.
        return null != splashAd && SystemClock.elapsedRealtime() - getStartCacheTime() < getDefaultCacheTime();
    }

    @Override
    public void toShowAd(Activity activity, ViewGroup viewGroup) {
        // Set before show so that destroyAd no longer reports the ad as not shown.
        isShown = true;
        splashAd.show(viewGroup);
    }

    @Override
    public int getEcpm() {
        // Without an ad object, an error log is uploaded and the bridge's default bid price is
        // returned instead.
        if (splashAd != null) {
            return splashAd.getECPM();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }
}
