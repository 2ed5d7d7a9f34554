/*
 * Connects the native express ad SDK to the BaseNativeBridge lifecycle. toLoadAd builds a
 * NativeExpressAD whose listener passes each SDK callback to the matching do* method of the base
 * class. onADLoaded keeps the first returned view in a weak reference. toShowAd renders that view,
 * and the validity, bidding, price, id and destroy methods all read it. Because the referent can
 * be collected, every reader checks both the field and get() for null, then falls back to logging,
 * an error upload or a default value.
 */
package com.kc.openset.advertisers.gdt;

import android.app.Activity;

import com.kc.openset.ad.base.bridge.BaseNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class GDTNativeAdapter extends BaseNativeBridge {
    private static final String TAG = "GDTNativeAdapter";
    private static final String ADVERTISERS = "guangdiantong";
    private static final String FRONT = "GDT";

    /**
     * Set only in onADLoaded and cleared in destroyAd. Stays null until a load succeeds, so
     * showing or bidding before then finds no view.
     */
    private WeakReference<NativeExpressADView> mWeakReferenceNativeExpressADView;
    private NativeExpressAD createAndSetAdAllListener() {
        //-1代表充满屏幕
        ADSize adSize = new ADSize(-1, -2);
        // Each toLoadAd call creates a fresh ad object and listener, and the listener reports into
        // this adapter's base-class state.
        return new NativeExpressAD(getContext(), adSize, getPosId(), new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                // A no-ad callback that arrives after a successful load counts as a show failure,
                // so the base class sees the error at the stage it belongs to.
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                } else {
                    doAdLoadFailed(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView adView) {
                LogUtilsBridge.writeD(TAG, "onADLeftApplication");
            }

            @Override
            public void onADExposure(NativeExpressADView adView) {
                doAdImp(adView);
            }

            @Override
            public void onADClicked(NativeExpressADView adView) {
                doAdClick(adView);
            }
            @Override
            public void onADClosed(NativeExpressADView adView) {
                doAdClose(adView);
            }
            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                // Keeps only the first view, since toLoadAd requests one ad. A null or empty list
                // counts as a load failure, and the reason text includes the list.
                if (adList != null && !adList.isEmpty()) {
                    mWeakReferenceNativeExpressADView = new WeakReference<>(adList.get(0));
                    doAdLoadSuccess();
                } else {
                    String reason = "广点通信息流广告加载成功，但是返回对象为空。list=" + adList;
                    doAdLoadFailed(String.valueOf(70020), reason);
                }
            }

            @Override
            public void onRenderSuccess(NativeExpressADView adView) {
                // Rendering starts in toShowAd, so render results arrive after show is requested;
                // a render failure is reported as a show failure.
                doAdRenderSuccess(adView);
            }

            @Override
            public void onRenderFail(NativeExpressADView adView) {
                String reason = "广点通信息流广告渲染失败";
                doAdShowFail(String.valueOf(70028), reason);
            }
        });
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
    public void toLoadAd() {
        NativeExpressAD adObject = createAndSetAdAllListener();
        // Asks the SDK for exactly one ad.
        adObject.loadAD(1);
    }

    @Override
    public void toShowAd(Activity activity) {
        // If no view was loaded or it has been collected, nothing renders and no failure callback
        // fires.
        if (mWeakReferenceNativeExpressADView != null && mWeakReferenceNativeExpressADView.get() != null) {
            mWeakReferenceNativeExpressADView.get().render();
        }
    }

    @Override
    public boolean isUsable() {
        if (mWeakReferenceNativeExpressADView != null && mWeakReferenceNativeExpressADView.get() != null) {
            return mWeakReferenceNativeExpressADView.get().isValid();
        } else {
            return false;
        }
    }

    @Override
    public void bidSuccess(LossAdData info) {
        if (mWeakReferenceNativeExpressADView != null && mWeakReferenceNativeExpressADView.get() != null) {
            // The price comes from the base class. The SDK receives the object map, while
            // doBidSuccess receives the string map derived from that same map.
            int price = getPrice();
            Map<String, Object> bidSuccessExtraInfo = GDTInitAdapter.getBidSuccessExtraInfo(price);
            mWeakReferenceNativeExpressADView.get().sendWinNotification(bidSuccessExtraInfo);
            Map<String, String> bidSendInfo = GDTInitAdapter.getBidSendInfo(bidSuccessExtraInfo);
            doBidSuccess(bidSendInfo);
            LogUtilsBridge.w(TAG, "广点通信息流竞胜上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通信息流竞胜上报调用失败");
            // Without a view, the win notification is never sent, and an error log with code 70017
            // is uploaded instead.
            requestErrorLogUpLoad(String.valueOf(70017), " mWeakReferenceNativeExpressADView=" + mWeakReferenceNativeExpressADView, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData info, boolean isLoss) {
        // The loss info is built before the null check, so it is computed even when there is no
        // view to send it to.
        Map<String, Object> bidFailExtraInfo = GDTInitAdapter.getBidFailExtraInfo(isLoss, info);
        if (mWeakReferenceNativeExpressADView != null && mWeakReferenceNativeExpressADView.get() != null) {
            mWeakReferenceNativeExpressADView.get().sendLossNotification(bidFailExtraInfo);
            Map<String, String> bidSendInfo = GDTInitAdapter.getBidSendInfo(bidFailExtraInfo);
            doBidFail(bidSendInfo);
            LogUtilsBridge.w(TAG, "广点通信息流竞败上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通信息流竞败上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mWeakReferenceNativeExpressADView=" + mWeakReferenceNativeExpressADView, getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        if (mWeakReferenceNativeExpressADView != null && mWeakReferenceNativeExpressADView.get() != null) {
            mWeakReferenceNativeExpressADView.get().destroy();
            // The field is reset only when the referent still exists; after destroy, later readers
            // see null.
            mWeakReferenceNativeExpressADView = null;
        }
    }

    @Override
    public int getEcpm() {
        if (mWeakReferenceNativeExpressADView != null && mWeakReferenceNativeExpressADView.get() != null) {
            return mWeakReferenceNativeExpressADView.get().getECPM();
        } else {
            // With no ad object, an error is uploaded and the base class's default bid price is
            // returned instead of the ad's ECPM.
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public String getParentAdId() {
        try {
            if (mWeakReferenceNativeExpressADView == null) {
                return "";
            }
            NativeExpressADView adObj = mWeakReferenceNativeExpressADView.get();
            if (adObj == null) {
                return "";
            }
            Map<String, Object> extraInfo = adObj.getExtraInfo();
            // A non-String value or a null extra-info map throws here. The catch below then
            // returns the exception text as the id.
            String requestId = (String) extraInfo.get("request_id");
            LogUtilsBridge.writeD(getLogTag(), "广点信息流广告唯一id=" + requestId);
            return requestId;
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    public boolean isLoadByActivity() {
        // Loading uses getContext() rather than an Activity.
        return false;
    }
}
