/*
 * Wraps a splash ad from the SDK's SplashAD in the BaseSplashBridge lifecycle. toLoadAd builds the
 * ad with a listener that forwards clicks, closes, exposures, loads and errors to the bridge's do*
 * callbacks, then fetches it without showing it. toShowAd needs mSplashAD from toLoadAd. It shows
 * the ad at once if the container is laid out and on screen. Otherwise it hands the container to a
 * main-thread handler that re-checks every 10 ms. destroyAd drops pending checks and the ad, and
 * the bid methods report auction results through the same ad object.
 */
package com.kc.openset.advertisers.gdt;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.kc.openset.ad.base.bridge.BaseSplashBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.GlobalConfigBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class GDTSplashAdapter extends BaseSplashBridge {

    private SplashAD mSplashAD;

    private static final String FRONT = "GDT";
    private static final String ADVERTISERS = "guangdiantong";
    private static final String TAG = "GDTSplashAdapter";

    /**
     * Counts visibility checks made by the handler. It is raised once per handled message and is
     * not reset by destroyAd.
     */
    int checkNum = 0;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 检查次数达到上限就放弃
            if (checkNum >= 100) {
                // With a 10 ms delay between checks, 100 checks give up after roughly one second
                // of waiting. The failure is reported with the caller-visible code and message.
                doAdShowFail(String.valueOf(70027), "优量汇广告容器不可见");
                return;
            }

            // The container comes from msg.obj. Both toShowAd and sendMsg put it there, and this
            // handler posts no other message type.
            ViewGroup container = (ViewGroup) msg.obj;
            if (isViewExposed(container)) {
                mSplashAD.showAd(container);
            } else {
                // When the container is still hidden, the check is queued again through sendMsg
                // rather than by resending msg itself.
                sendMsg(msg);
            }

            // The count also rises on the pass that shows the ad. That pass posts no further
            // message, so the loop ends there.
            checkNum++;
        }
    };


    /**
     * Message.obtain(msg) copies the message because the looper recycles the one being handled
     * once handleMessage returns. Sending that same instance again would be rejected as already in
     * use.
     */
    private void sendMsg(Message msg) {
        // 延迟后继续检查是否曝光
        handler.sendMessageDelayed(Message.obtain(msg), 10);
    }

    /**
     * A zero width or height means the view has not been laid out yet. Otherwise
     * getGlobalVisibleRect returns true when any part of the view is visible on screen, so a
     * partly covered container counts as exposed.
     */
    public boolean isViewExposed(View view) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect);
    }

    private SplashAD createAndSetAdAllListener() {
        return new SplashAD(getContext(), getPosId(), new SplashADListener() {
            @Override
            public void onADClicked() {
                doAdClick();
            }

            @Override
            public void onADDismissed() {
                doAdClose();
            }

            @Override
            public void onADExposure() {
                doAdImp();
            }

            @Override
            public void onADLoaded(long expireTimestamp) {
                doAdLoadSuccess();
            }

            @Override
            public void onADPresent() {
                LogUtilsBridge.writeD(getLogTag(), "onADPresent");
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                LogUtilsBridge.writeD(getLogTag(), "onADTick time=" + millisUntilFinished);
            }

            @Override
            public void onNoAD(AdError error) {
                // isLoadSuccess picks the path. An error after a successful load is reported as a
                // show failure, and one before it as a load failure, with the SDK's code turned
                // into a string.
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(error.getErrorCode()), error.getErrorMsg());
                } else {
                    doAdLoadFailed(String.valueOf(error.getErrorCode()), error.getErrorMsg());
                }
            }
        });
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
    public boolean isLoadByActivity() {
        return false;
    }

    @Override
    public void toLoadAd() {
        // 拉取广告
        Map<String, String> hashMap = new HashMap<>();
        // The flag is "1" when personalized ads are enabled and "0" otherwise. It is placed in the
        // global extra data before the SplashAD is built, so the fetch below carries it.
        hashMap.put("shakable", GlobalConfigBridge.isOpenPersonalizedAd() ? "1" : "0");
        GlobalSetting.setExtraUserData(hashMap);
        mSplashAD = createAndSetAdAllListener();
        // The ad is only fetched here. Display waits until toShowAd gives it a container.
        mSplashAD.fetchAdOnly();
    }

    @Override
    public void toShowAd(Activity context, ViewGroup container) {
        // A null container fails immediately with its own code and never reaches the handler.
        if (container == null) {
            doAdShowFail(String.valueOf(70026), "优量汇开屏广告播放失败，容器不能为空container=null");
            return;
        }
        if (isViewExposed(container)) {
            mSplashAD.showAd(container);
        } else {
            Message msg = Message.obtain();
            msg.obj = container;
            // The container travels in msg.obj, which the handler casts back to ViewGroup.
            handler.sendMessageDelayed(msg, 10);
        }
    }

    @Override
    public boolean isUsable() {
        // Requires both a loaded object and the SDK's own validity check, so an ad that was never
        // loaded, or was destroyed, is unusable.
        return mSplashAD != null && mSplashAD.isValid();
    }

    @Override
    public void destroyAd() {
        // Removing every pending message stops the visibility loop before mSplashAD is cleared.
        // Without this, a queued check could call showAd on null.
        handler.removeCallbacksAndMessages(null);
        mSplashAD = null;
    }

    @Override
    public String getParentAdId() {
        try {
            // Reads the request id from the SDK's extra info. Any exception, including one from a
            // null mSplashAD, is caught and its text is returned in place of an id.
            String requestId = (String) mSplashAD.getExtraInfo().get("request_id");
            LogUtilsBridge.writeD(getLogTag(), "广点通开屏广告唯一id=" + requestId);
            return requestId;
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    public int getEcpm() {
        if (mSplashAD != null) {
            return mSplashAD.getECPM();
        }
        // Without an ad object, the error is logged upstream and the bridge's default bid price is
        // returned instead of an eCPM.
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        if (mSplashAD != null) {
            // The win info is built from getPrice, sent to the SDK, and then converted for the
            // bridge's own success report.
            HashMap<String, Object> bidSuccessExtraInfo = GDTInitAdapter.getBidSuccessExtraInfo(getPrice());
            mSplashAD.sendWinNotification(bidSuccessExtraInfo);
            doBidSuccess(GDTInitAdapter.getBidSendInfo(bidSuccessExtraInfo));
            LogUtilsBridge.w(getLogTag(), "广点通开屏竞胜上报调用成功");
        } else {
            LogUtilsBridge.w(getLogTag(), "广点通开屏竞胜上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mSplashAD=" + mSplashAD, getErrorTypeOther());
        }
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isNoBid) {
        // The loss info is built before the null check, so it is computed even when no
        // notification can be sent.
        Map<String, Object> lossNotificationInfo = GDTInitAdapter.getBidFailExtraInfo(isNoBid, winAdData);
        if (mSplashAD != null) {
            mSplashAD.sendLossNotification(lossNotificationInfo);
            doBidFail(GDTInitAdapter.getBidSendInfo(lossNotificationInfo));
            LogUtilsBridge.w(getLogTag(), "广点通开屏竞败上报调用成功");
        } else {
            LogUtilsBridge.w(getLogTag(), "广点通开屏竞败上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mSplashAD=" + mSplashAD, getErrorTypeOther());
        }
    }
}
