/*
 * Wraps the com.qq.e UnifiedBannerView so the base banner bridge can load, show, bid on and
 * destroy it. toLoadAd creates the view with a listener that forwards SDK events to the bridge,
 * turns off auto refresh and starts the load. toShowAd places the view inside a 50 dp FrameLayout
 * and hands that wrapper to the bridge. The click, close and exposure callbacks then pass the same
 * wrapper to the bridge. The adapter holds both the view and the wrapper only through weak
 * references, so each method checks them for null. Bid reports build their extras through
 * GDTInitAdapter and send them to the SDK and then the bridge.
 */
package com.kc.openset.advertisers.gdt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.kc.openset.ad.base.bridge.BaseBannerBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.view.util.SmartUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 广点通Banner加载适配器
 */
public class GDTBannerAdapter extends BaseBannerBridge {

    private static final String TAG = "GDTBannerAdapter";
    private static final String ADVERTISERS = "guangdiantong";
    private static final String FRONT = "GDT";

    /**
     * Only a weak reference is kept, so the SDK view can be collected; every read goes through
     * get() with a null check.
     */
    private WeakReference<UnifiedBannerView> mUnifiedBannerView;
    /**
     * Points at the FrameLayout wrapper built in toShowAd, not at the banner view itself; it is
     * null before any show and after destroyAd.
     */
    private WeakReference<View> mWeakReferenceBanner;

    /**
     * 创建广告对象并且绑定监听
     */
    private UnifiedBannerView createAndSetAdAllListener() {
        return new UnifiedBannerView(getActivity(), getPosId(), new UnifiedBannerADListener() {
            /**
             * 点击广告时回调
             */
            @Override
            public void onADClicked() {
                // Before any show the wrapper reference is null, so the bridge receives a null
                // view for this event.
                doAdClick(null == mWeakReferenceBanner ? null : mWeakReferenceBanner.get());
            }

            /**
             * banner关闭时回调
             */
            @Override
            public void onADClosed() {
                doAdClose(null == mWeakReferenceBanner ? null : mWeakReferenceBanner.get());
            }

            /**
             * 广告曝光时回调
             */
            @Override
            public void onADExposure() {
                doAdImp(null == mWeakReferenceBanner ? null : mWeakReferenceBanner.get());
            }

            /**
             * 因用户点击离开APP时回调
             */
            @Override
            public void onADLeftApplication() {
                LogUtilsBridge.writeD(TAG, "onADLeftApplication");
            }

            /**
             * 广告加载成功时回调
             */
            @Override
            public void onADReceive() {
                doAdLoadSuccess();
            }

            /**
             * 当广告加载失败或展示异常时回调
             *
             * @param adError : 异常对象
             */
            @Override
            public void onNoAD(AdError adError) {
                // isLoadSuccess decides the report: after a successful load the error counts as a
                // show failure, and before one it counts as a load failure.
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                } else {
                    doAdLoadFailed(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                }
            }

        });
    }

    /**
     * 调用销毁回调
     */
    @Override
    public void destroyAd() {
        if (null != mUnifiedBannerView && null != mUnifiedBannerView.get()) {
            mUnifiedBannerView.get().destroy();
        }
        // Both references are cleared, so later calls to isUsable, getEcpm and the bid reports
        // find no ad, and getParentAdId falls back to its fixed id.
        mUnifiedBannerView = null;
        mWeakReferenceBanner = null;
    }

    @Override
    public String getParentAdId() {
        try {
            if (null != mUnifiedBannerView && null != mUnifiedBannerView.get()) {
                // The id is read from the SDK extra info under "request_id"; any exception,
                // including a failed cast to String, makes the exception text the returned id.
                String requestId = (String) mUnifiedBannerView.get().getExtraInfo().get("request_id");
                LogUtilsBridge.writeD(getLogTag(), "广点通banner广告唯一id=" + requestId);
                return requestId;
            } else {
                return "gdt_banner";
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public void toLoadAd() {
        UnifiedBannerView unifiedBannerView = createAndSetAdAllListener();
        // The local variable keeps the view strongly reachable through setRefresh and loadAD;
        // after this method only the weak reference holds it here.
        mUnifiedBannerView = new WeakReference<>(unifiedBannerView);
        // 关闭自动刷新
        unifiedBannerView.setRefresh(0);
        unifiedBannerView.loadAD();
        LogUtilsBridge.writeD(TAG, "创建的广点通banner广告对象=" + mUnifiedBannerView + " 适配器对象=" + this);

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
        // The view must still be reachable and the SDK's isValid must return true.
        return null != mUnifiedBannerView && null != mUnifiedBannerView.get() && mUnifiedBannerView.get().isValid();
    }

    @Override
    public void toShowAd(Activity activity) {
        //  获取banner对象，并添加到容器中
        FrameLayout frameLayout = new FrameLayout(activity);

        // The wrapper is match-parent wide and 50 dp high, and its top margin of -6 dp pulls it
        // upward.
        ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                SmartUtil.dp2px(50));
        lp.setMargins(0, SmartUtil.dp2px(-6), 0, 0);
        frameLayout.setLayoutParams(lp);

        // A banner that was destroyed or collected before the show is reported as a show failure.
        UnifiedBannerView unifiedBannerView = null == mUnifiedBannerView ? null : mUnifiedBannerView.get();
        if (null == unifiedBannerView) {
            doAdShowFail(String.valueOf(70026), "优量汇banner广告播放失败，广告对象为空mUnifiedBannerView=" + mUnifiedBannerView);
            return;
        }
        ViewParent viewParent = unifiedBannerView.getParent();
        LogUtilsBridge.writeD(TAG, "广点通banner广告对象 unifiedBannerView=" + mUnifiedBannerView + " 适配器对象=" + this);
        // An Android View can have only one parent, so the banner is removed from any earlier
        // container first; otherwise addView would throw.
        if (null != viewParent) {
            LogUtilsBridge.writeD(TAG, "广点通banner广告对象内 unifiedBannerView=" + mUnifiedBannerView + " 适配器对象=" + this);
            ((ViewGroup) viewParent).removeView(unifiedBannerView);
        }
        frameLayout.addView(unifiedBannerView);
        // The click, close and exposure callbacks report this wrapper from now on.
        mWeakReferenceBanner = new WeakReference<View>(frameLayout);
        bannerLoadToShow(frameLayout);
    }

    @Override
    public void bidSuccess(LossAdData data) {
        if (null == mUnifiedBannerView || null == mUnifiedBannerView.get()) {
            LogUtilsBridge.w(TAG, "广点通banner竞胜上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mUnifiedBannerView=" + mUnifiedBannerView, getErrorTypeOther());
            return;
        }
        // The extras come from the bridge's getPrice and go to the SDK first; the bridge then gets
        // the text form of the same map from getBidSendInfo.
        HashMap<String, Object> bidSuccessExtraInfo = GDTInitAdapter.getBidSuccessExtraInfo(getPrice());
        mUnifiedBannerView.get().sendWinNotification(bidSuccessExtraInfo);
        doBidSuccess(GDTInitAdapter.getBidSendInfo(bidSuccessExtraInfo));
        LogUtilsBridge.w(TAG, "广点通banner竞胜上报调用成功");
    }

    @Override
    public void bidFail(WinAdData data, boolean isPriceLoss) {
        // The extras are built before the null check from the winning data and from whether the
        // loss was on price.
        Map<String, Object> bidFailExtraInfo = GDTInitAdapter.getBidFailExtraInfo(isPriceLoss, data);
        if (null == mUnifiedBannerView || null == mUnifiedBannerView.get()) {
            LogUtilsBridge.w(TAG, "广点通banner竞败上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mUnifiedBannerView=" + mUnifiedBannerView, getErrorTypeOther());
            return;
        }

        mUnifiedBannerView.get().sendLossNotification(bidFailExtraInfo);

        doBidFail(GDTInitAdapter.getBidSendInfo(bidFailExtraInfo));
        LogUtilsBridge.w(TAG, "广点通banner竞败上报调用成功");
    }

    @Override
    public int getEcpm() {
        // Without a reachable view, an error log is uploaded and the bridge's default bid price is
        // returned.
        if (null != mUnifiedBannerView && null != mUnifiedBannerView.get()) {
            return mUnifiedBannerView.get().getECPM();
        } else {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
    }

    @Override
    public String getAdTitle() {
        // 广点通banner暂不支持
        return "";
    }

    @Override
    public String getAdUserName() {
        // 广点通banner暂不支持
        return "";
    }
}
