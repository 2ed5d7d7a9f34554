/*
 * Loads an immersive video ad flow from the SDK and shows it as soon as loading finishes.
 * loadVideoContent sets video options, creates the flow with the listener, and preloads it. The
 * listener's onADLoaded reports success and then shows the flow, and onNoAD reports the error.
 * Clicks, exposures and page events are only logged. The lifecycle hooks are empty, the price is
 * fixed at 0, and the parent id is empty.
 */
package com.kc.openset.advertisers.gdt;

import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.base.bridge.video.BaseTuBeBridge;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.immersive.ImmersiveADFlow;
import com.qq.e.ads.immersive.ImmersiveADFlowListener;
import com.qq.e.comm.util.AdError;

public class GDTVideoContentTubeAdapter extends BaseTuBeBridge {
    private static final String FRONT = "GDT";
    private static final String ADVERTISERS = "guangdiantong";
    private static final String TAG = "GDTTubeAdapter";

    private ImmersiveADFlow mImmersiveADFlow;

    private ImmersiveADFlowListener createAndSetAdFlowListener() {
        return new ImmersiveADFlowListener() {
            @Override
            public void onADClick(String s) {
                LogUtilsBridge.writeD(getLogTag(), "onADClick: ");
            }

            @Override
            public void onADExpose(String s) {
                LogUtilsBridge.writeD(getLogTag(), "onADExpose: ");
            }

            @Override
            public void onADLoaded() {
                // Success is reported with a null payload, before the flow is shown.
                doAdLoadSuccess(null);
                LogUtilsBridge.writeD(getLogTag(), "onADLoaded: ");
                // The listener is created before mImmersiveADFlow is assigned, so this check keeps
                // the show call off an unset field.
                if (mImmersiveADFlow != null) {
                    mImmersiveADFlow.showImmersiveADFlow();
                }
            }

            @Override
            public void onADPageDestroy() {
                LogUtilsBridge.writeD(getLogTag(), "onADPageDestroy: ");
            }

            @Override
            public void onADPageShow() {
                LogUtilsBridge.writeD(getLogTag(), "onADPageShow: ");
            }

            @Override
            public void onNoAD(AdError adError) {
                LogUtilsBridge.writeD(getLogTag(), "onNoAD: ");
                // The SDK's error code and message are passed straight through as a load failure.
                doAdLoadFailed(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
            }
        };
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
        return "";
    }

    @Override
    public int getPrice() {
        return 0;
    }

    @Override
    public void loadVideoContent() {
        try {
            VideoOption.Builder builder = new VideoOption.Builder();
            // The auto-play policy value is passed to the SDK as is, and playback starts unmuted.
            builder.setAutoPlayPolicy(1);
            builder.setAutoPlayMuted(false);
            VideoOption videoOption = builder.build();
            mImmersiveADFlow = new ImmersiveADFlow(getContext(), getPosId(), createAndSetAdFlowListener(), null);
            mImmersiveADFlow.setVideoOption(videoOption);
            mImmersiveADFlow.preloadImmersiveADFlow();
        } catch (Exception e) {
            // Any exception while building or preloading the flow becomes a load failure carrying
            // the exception text, so callers get a failure report rather than a crash.
            doAdLoadFailed(String.valueOf(70015), e.toString());
        }
    }


    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onTaskFinish() {

    }

    @Override
    public void onTaskError(String errmsg) {

    }

    @Override
    public void destroy() {

    }

}
