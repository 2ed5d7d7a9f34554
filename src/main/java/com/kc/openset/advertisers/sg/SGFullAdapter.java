/*
 * Adapts a Sigmob WindNewInterstitialAd to the BaseFullBridge contract for full-screen ads.
 * toLoadAd creates the SDK ad, connects its listener to the bridge's do* events and starts
 * loading. getEcpm and getRawEcpm then read the ad's price, and bidSuccess or bidFail report the
 * auction result to both the SDK and the bridge. The ad instance, the cached price text and the
 * timeout flag are shared across these calls. Every price and bid method depends on toLoadAd
 * having created the ad first.
 */
package com.kc.openset.advertisers.sg;

import android.app.Activity;
import android.text.TextUtils;

import com.kc.openset.ad.base.bridge.BaseFullBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.advertisers.bash.BaseConfig;
import com.sigmob.windad.WindAdBiddingLossReason;
import com.sigmob.windad.WindAdError;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAd;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdListener;
import com.sigmob.windad.newInterstitial.WindNewInterstitialAdRequest;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SGFullAdapter extends BaseFullBridge {

    private static final String TAG = "SGFullAdapter";
    private static final String ADVERTISERS = "sigmob";
    private static final String FRONT = "SG";
    /**
     * Set from the most recent load error through SGInitAdapter.isTimeout and read by bidFail when
     * choosing a loss reason. It stays false until a load error arrives.
     */
    private boolean mAdnLoadTimeout;

    private WindNewInterstitialAd mWindNewInterstitialAd;
    /**
     * Holds the last non-empty price text that getEcpm read; getRawEcpm falls back to it when the
     * SDK returns an empty price.
     */
    private String mEcpm;

    @Override
    public void toLoadAd() {
        WindNewInterstitialAdRequest windRequest = new WindNewInterstitialAdRequest(getPosId(), getUserId(), null);
        // Each load replaces any earlier ad object, so later price and bid calls refer to the
        // newest request.
        mWindNewInterstitialAd = new WindNewInterstitialAd(windRequest);
        // The listener is attached before loadAd so that the load callbacks have a receiver.
        setAdAllListener(mWindNewInterstitialAd);
        mWindNewInterstitialAd.loadAd();
    }

    @Override
    public String getRawEcpm() {
        if (mWindNewInterstitialAd != null) {
            String ecpm = mWindNewInterstitialAd.getEcpm();
            // An empty SDK price returns the value cached by getEcpm, which is null if getEcpm has
            // never stored one.
            return TextUtils.isEmpty(ecpm) ? mEcpm : ecpm;
        }
        return null;
    }

    @Override
    public int getEcpm() {
        if (mWindNewInterstitialAd != null) {
            try {
                String ecpmRaw = mWindNewInterstitialAd.getEcpm();
                if (!TextUtils.isEmpty(ecpmRaw)) {
                    mEcpm = ecpmRaw;
                }
                // intValue drops the fraction, so "123.9" becomes 123. If mEcpm is still null or
                // is not numeric, the constructor throws and the catch block returns the exception
                // default price.
                BigDecimal ecpmNumber = new BigDecimal(mEcpm);
                return ecpmNumber.intValue();
            } catch (Exception e) {
                requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + mEcpm + "，ecpmRaw=" + mWindNewInterstitialAd.getEcpm() + " 异常信息=" + e);
                return getExceptionBidDefaultPrice();
            }
        } else {
            // There is no ad object either before toLoadAd or after destroyAd; that case has its
            // own default price.
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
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
    public String getParentAdId() {
        return "sigmob_full";
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mWindNewInterstitialAd != null) {
            Map<String, Object> map = new HashMap<>();
            // The win notice sends this ad's price as AUCTION_PRICE and BaseConfig.getSecondPrice
            // of that price as HIGHEST_LOSS_PRICE, in CNY.
            map.put("AUCTION_PRICE", getPrice());
            int secondPrice = BaseConfig.getSecondPrice(getPrice());
            map.put("HIGHEST_LOSS_PRICE", secondPrice);
            map.put("CURRENCY", "CNY");
            // The same second price is also set as the ad's bid eCPM before the win notice is
            // sent.
            mWindNewInterstitialAd.setBidEcpm(secondPrice);
            mWindNewInterstitialAd.sendWinNotificationWithInfo(map);
            doBidSuccess(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "竞价上报成功 = " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70016), "竞价成功上报异常，mWindNewInterstitialAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean adnLoadNotBid) {
        if (mWindNewInterstitialAd != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("AUCTION_PRICE", winAdData.getPrice());
            map.put("CURRENCY", "CNY");

            // When adnLoadNotBid is true, a recorded timeout gives RETURN_TIMEOUT and anything
            // else gives LOW_PRICE; when it is false, RETURN_ERROR is sent.
            WindAdBiddingLossReason reason = adnLoadNotBid
                    ? (mAdnLoadTimeout ? WindAdBiddingLossReason.LOSS_REASON_RETURN_TIMEOUT : WindAdBiddingLossReason.LOSS_REASON_LOW_PRICE)
                    : WindAdBiddingLossReason.LOSS_REASON_RETURN_ERROR;
            map.put("LOSS_REASON", reason.getCode());
            // The winner's platform is mapped by SGInitAdapter.getADNID; for example, a winner
            // named "baidu" sends 5.
            map.put("ADN_ID", SGInitAdapter.getADNID(winAdData));

            mWindNewInterstitialAd.sendLossNotificationWithInfo(map);
            doBidFail(SGInitAdapter.getBidExtraInfo(map));
            LogUtilsBridge.writeD(TAG, "竞价失败 " + map);
        } else {
            requestErrorLogUpLoad(String.valueOf(70017), "竞价失败上报异常，mWindNewInterstitialAd=null", getErrorTypeOther());
        }
    }

    @Override
    public void toShowAd(Activity activity) {
        mWindNewInterstitialAd.show(null);
    }

    @Override
    public boolean isUsable() {
        return mWindNewInterstitialAd != null && mWindNewInterstitialAd.isReady();
    }

    @Override
    public void destroyAd() {
        if (mWindNewInterstitialAd != null) {
            mWindNewInterstitialAd.destroy();
            // Clearing the field makes isUsable return false and sends the price and bid calls
            // into their null-ad branches.
            mWindNewInterstitialAd = null;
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

    /**
     * Each SDK callback is forwarded to the matching bridge event. Preload success is only logged,
     * while preload failure is reported as a load failure with code 70036.
     */
    private void setAdAllListener(WindNewInterstitialAd interstitialAd) {
        interstitialAd.setWindNewInterstitialAdListener(new WindNewInterstitialAdListener() {
            @Override
            public void onInterstitialAdClosed(String placementId) {
                doAdClose();
            }

            @Override
            public void onInterstitialAdClicked(String placementId) {
                doAdClick();
            }

            @Override
            public void onInterstitialAdPreLoadSuccess(String placementId) {
                LogUtilsBridge.writeD(getLogTag(), "onInterstitialAdPreLoadSuccess");
            }

            @Override
            public void onInterstitialAdPreLoadFail(String placementId) {
                doAdLoadFailed(String.valueOf(70036), "sigmob全屏广告预加载失败");
            }

            @Override
            public void onInterstitialAdLoadSuccess(String placementId) {
                doAdLoadSuccess();
            }

            @Override
            public void onInterstitialAdLoadError(WindAdError windAdError, String placementId) {
                int errorCode = windAdError.getErrorCode();
                // The flag is stored before doAdLoadFailed, so it is already current when bidFail
                // runs later.
                mAdnLoadTimeout = SGInitAdapter.isTimeout(errorCode);
                doAdLoadFailed(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }

            @Override
            public void onInterstitialAdShowError(WindAdError windAdError, String placementId) {
                doAdShowFail(String.valueOf(windAdError.getErrorCode()), windAdError.getMessage());
            }

            @Override
            public void onInterstitialAdShow(String placementId) {
                doAdImp();
            }

        });
    }

}
