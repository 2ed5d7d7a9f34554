/*
 * Adapts one native ad from the com.qq.e SDK into a full-screen "draw" feed view for the bridge
 * base class. The ad is stored in mNativeUnifiedADData by onADLoaded, so toLoadAd must succeed
 * before toShowAd, getEcpm, the bid reports or destroyAd have anything to act on. toShowAd
 * registers the SDK event listener and then createNativeAd inflates a layout through
 * ViewHolderManager, binds the ad's text, icon, image or video, and hands the container to
 * drawNativeLoadToShow. A transparent overlay consumes every touch and turns short taps into
 * clicks on the first click view. For app-download ads, the permission, privacy and function
 * labels open a web activity.
 */
package com.kc.openset.advertisers.gdt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kc.openset.R;
import com.kc.openset.activity.OSETNativeViewAdAppInfoWebViewActivity;
import com.kc.openset.ad.NativeViewConfig;
import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseDrawNativeBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 广点通draw信息流生成视图接口实现类
 */
public class GDTDrawNativeAdapter extends BaseDrawNativeBridge implements View.OnClickListener {
    private static final String TAG = "GDTDrawNativeAdapter";
    private static final String ADVERTISERS = "guangdiantong";
    private static final String FRONT = "GDT";

    /**
     * Set by createNativeAd and null until then, or if the holder could not be built; every SDK
     * callback checks it for null before use.
     */
    private ViewHolderManager.ViewHolder mViewHolder;
    /**
     * The single loaded ad. It is null before onADLoaded and again after destroyAd, and almost
     * every other method reads it.
     */
    private NativeUnifiedADData mNativeUnifiedADData;
    /**
     * Filled from the app compliance info in createNativeAd. onClick and returnWebPage read them
     * later, so they stay null for non-app ads.
     */
    String mAppName;
    String mPermissionsUrl;
    String mDescriptionUrl;
    String mPrivacyAgreement;


    /**
     * Point where the current gesture started on the overlay view. ACTION_DOWN records it;
     * ACTION_MOVE and ACTION_UP measure against it.
     */
    float startX;
    float startY;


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
    public boolean isLoadByActivity() {
        // Returns false because loading uses getContext() in createAndSetAdLoadListener, not an
        // Activity.
        return false;
    }

    @Override
    public void toLoadAd() {
        NativeUnifiedAD unifiedAD = createAndSetAdLoadListener();
        // Only one ad is requested, and onADLoaded keeps only element 0 of the result.
        int loadAdCount = 1;
        unifiedAD.loadData(loadAdCount);
    }

    @Override
    public void toShowAd(Activity activity) {
        // The listener is attached before the views are bound. Both calls dereference
        // mNativeUnifiedADData, so a show must follow a successful load.
        setAdPlayEventListener(mNativeUnifiedADData);
        createNativeAd(activity);
    }

    @Override
    public int getEcpm() {
        // The price comes from the loaded ad. Without one, error 70043 is uploaded and the base
        // class's fallback price is returned instead.
        if (mNativeUnifiedADData != null) {
            return mNativeUnifiedADData.getECPM();
        }
        requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
        return getAdObjIsNullBidDefaultPrice();
    }

    @Override
    public boolean isUsable() {
        // True only after a load stored an ad that the SDK still reports as valid; false again
        // after destroyAd.
        return mNativeUnifiedADData != null && mNativeUnifiedADData.isValid();
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isLossByPrice) {
        // The loss info is built first and is used both for the SDK's loss notice and, converted
        // by getBidSendInfo, for doBidFail.
        Map<String, Object> map = GDTInitAdapter.getBidFailExtraInfo(isLossByPrice, winAdData);
        if (mNativeUnifiedADData != null) {
            mNativeUnifiedADData.sendLossNotification(map);
            doBidFail(GDTInitAdapter.getBidSendInfo(map));
            LogUtilsBridge.w(TAG, "广点通自渲染竞败上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通自渲染竞败上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mNativeUnifiedADData=" + mNativeUnifiedADData, getErrorTypeOther());
        }
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {
        // The win notice carries getPrice() from the base class. With no ad loaded, error 70017 is
        // uploaded instead.
        if (mNativeUnifiedADData != null) {
            HashMap<String, Object> map = GDTInitAdapter.getBidSuccessExtraInfo(getPrice());
            mNativeUnifiedADData.sendWinNotification(map);
            doBidSuccess(GDTInitAdapter.getBidSendInfo(map));
            LogUtilsBridge.w(TAG, "广点通自渲染竞胜上报调用成功");
        } else {
            LogUtilsBridge.w(TAG, "广点通自渲染竞胜上报调用失败");
            requestErrorLogUpLoad(String.valueOf(70017), " mNativeUnifiedADData=" + mNativeUnifiedADData, getErrorTypeOther());
        }
    }

    @Override
    public void destroyAd() {
        // Nulling the field after destroy makes isUsable false and sends later bid calls to their
        // error branch.
        if (mNativeUnifiedADData != null) {
            mNativeUnifiedADData.destroy();
            mNativeUnifiedADData = null;
        }
    }

    @Override
    public String getParentAdId() {
        // Reads request_id from the ad's extra info. Any exception is returned as the id instead
        // of being thrown: for example, a NullPointerException when no ad is loaded, or a
        // ClassCastException when the value is not a String.
        try {
            String adId = (String) mNativeUnifiedADData.getExtraInfo().get("request_id");
            LogUtilsBridge.writeD(getLogTag(), "广点draw广告唯一id=" + adId);
            return adId;
        } catch (Exception e) {
            return e.toString();
        }
    }

    private NativeUnifiedAD createAndSetAdLoadListener() {
        return new NativeUnifiedAD(getContext(), getPosId(), new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> list) {
                // A null or empty list fails the load with code 70020.
                if (list != null && !list.isEmpty()) {
                    mNativeUnifiedADData = list.get(0);
                    // Pattern type 3 is rejected with code 70025, though the ad stays in the
                    // field; every other type counts as a load success.
                    int materialType = mNativeUnifiedADData.getAdPatternType();
                    // 素材类型 3 不在支持范围内
                    if (materialType == 3) {
                        doAdLoadFailed(String.valueOf(70025),
                                "广点通自渲染广告加载成功，但是返回的广告素材类型不是当前适配支持的广告类型，目前支持的广告类型有" +
                                        "\"4、1、2\"，当前返回的广告素材类型是" +
                                        "\"" + materialType + "\"");
                    } else {
                        doAdLoadSuccess();
                    }
                } else {
                    doAdLoadFailed(String.valueOf(70020), "广点通draw信息流广告加载成功，但是返回对象为空");
                }
            }

            @Override
            public void onNoAD(AdError adError) {
                // An SDK no-ad error that arrives after a successful load is reported as a show
                // failure; before that, it is reported as a load failure.
                if (isLoadSuccess()) {
                    doAdShowFail(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                } else {
                    doAdLoadFailed(String.valueOf(adError.getErrorCode()), adError.getErrorMsg());
                }
            }
        });
    }


    private void createNativeAd(Activity activity) {
        NativeViewConfig config = getNativeViewConfig();
        // If no holder can be built, the method returns without calling drawNativeLoadToShow, so
        // nothing is shown.
        mViewHolder = ViewHolderManager.getInstance().getViewHolder(activity, config);
        if (mViewHolder == null) {
            return;
        }
        // The SDK container wraps the inflated layout. interceptView is added after it, making it
        // the topmost child, so it receives touches first.
        NativeAdContainer drawContainer = new NativeAdContainer(activity);
        drawContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        drawContainer.addView(mViewHolder.getContainerView());
        //创建拦截view
        View interceptView = new View(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        interceptView.setLayoutParams(params);
        changeListener(interceptView);
        drawContainer.addView(interceptView);
        mViewHolder.setContentView(drawContainer);
        String advertDesc = mNativeUnifiedADData.getDesc();
        String advertTitle = mNativeUnifiedADData.getTitle();
        String advertIcon = mNativeUnifiedADData.getIconUrl();
        //判断是否为应用下载类广告
        boolean isAppAd = mNativeUnifiedADData.isAppAd();
        //获取应用下载信息
        NativeUnifiedADAppMiitInfo appMiitInfo = mNativeUnifiedADData.getAppMiitInfo();
        //获取广告下载行按钮显示内容
        String adActionText = mNativeUnifiedADData.getButtonText();
        // The CTA text takes priority; the button text is the fallback, chosen at the isEmpty
        // check below.
        String cta = mNativeUnifiedADData.getCTAText();
        //应用下载信息展示
        if (isAppAd && appMiitInfo != null) {
            mAppName = appMiitInfo.getAppName();
            String appAuthor = appMiitInfo.getAuthorName();
            mPermissionsUrl = appMiitInfo.getPermissionsUrl();
            mDescriptionUrl = appMiitInfo.getDescriptionUrl();
            mPrivacyAgreement = appMiitInfo.getPrivacyAgreement();
            String versionName = appMiitInfo.getVersionName();
            mViewHolder.setAppInfoVisibility(true);
            mViewHolder.setAppName(mAppName);
            mViewHolder.setAppAuthorName(appAuthor);
            mViewHolder.setAppVersion("版本 " + versionName);
            // These three labels use this class as their listener, and onClick tells them apart by
            // identity.
            mViewHolder.setClickListener(mViewHolder.getPermission(), this);
            mViewHolder.setClickListener(mViewHolder.getAppPrivacy(), this);
            mViewHolder.setClickListener(mViewHolder.getAppFunction(), this);
        } else {
            View infoView = mViewHolder.getContainerView().findViewById(R.id.ll_app_info);
            infoView.setVisibility(View.GONE);
        }
        //获取当前广告的素材类型
        //区分该广告为视频还是大图，true为图
        boolean isLarge = mNativeUnifiedADData.getAdPatternType() != 2;
        //广告按钮作为CTA点击视图
        List<View> clickViews = new ArrayList<>();
        clickViews.add(mViewHolder.getAct());
        // The action button is registered as the CTA view. bindAdToView then passes it again as
        // the CTA list, with the holder's click views as the ordinary clickable list.
        mNativeUnifiedADData.bindCTAViews(clickViews);
        if (TextUtils.isEmpty(cta)) {
            mViewHolder.setAct(adActionText);
        } else {
            mViewHolder.setAct(cta);
        }
        mNativeUnifiedADData.bindAdToView(activity, drawContainer, null, mViewHolder.getClickViews(), clickViews);
        mViewHolder.setTitle(advertTitle);
        mViewHolder.setContent(advertDesc);
        mViewHolder.hideAdSource();
        mViewHolder.hideSourceImg();
        mViewHolder.setIcon(activity, advertIcon);
        ViewGroup adImgView = mViewHolder.getMediaView();
        // Without a media container in the layout, neither the image nor the video is bound, but
        // the view is still shown.
        if (adImgView != null) {
            if (isLarge) {
                List<ImageView> imgs = new ArrayList<>();
                imgs.add(mViewHolder.getAdImgView(activity));
                mNativeUnifiedADData.bindImageViews(imgs, 0);
            } else {
                bindMedia(activity, adImgView);
            }
        }
        // Hands the finished container to the base class to show.
        drawNativeLoadToShow(drawContainer);
    }

    /**
     * Defaults isHtml to true. onClick uses this form for the privacy and function links, and
     * passes false only for the permission link.
     */
    private void returnWebPage(Context context, String url, int urlType) {
        returnWebPage(context, url, urlType, true);
    }

    /**
     * Starts the info web activity with the URL, the HTML flag, the app name stored by
     * createNativeAd, and the urlType code that onClick chose (100, 101 or 102).
     */
    private void returnWebPage(Context context, String url, int urlType, boolean isHtml) {
        Intent intent = new Intent(context, OSETNativeViewAdAppInfoWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isHtml", isHtml);
        intent.putExtra("appName", mAppName);
        intent.putExtra("urlType", urlType);
        context.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void changeListener(View view) {
        // A null view gets no listener.
        if (view == null) {
            return;
        }
        // Every branch ends by returning true, so the overlay consumes all touches and the views
        // beneath never receive them directly. A tap counts as a click when the sum of its x and y
        // travel is under 10 pixels. For example, a touch going down at (100,200) and up at
        // (104,203) travels 4+3=7, which performs a click on the first click view; ending at
        // (108,204) travels 12, which does not.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX();
                    float moveY = event.getY();
                    if ((Math.abs(moveX - startX) > 0) || (Math.abs(moveY - startY) > 0)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float upX = event.getX();
                    float upY = event.getY();
                    if ((Math.abs(upX - startX) + Math.abs(upY - startY)) < 10) {
                        List<View> clickViews = mViewHolder.getClickViews();
                        // With an empty click-view list, a tap does nothing.
                        if (!clickViews.isEmpty()) {
                            clickViews.get(0).performClick();
                        }
                    }
                    break;
            }
            return true;
        });
    }


    @Override
    public void onClick(View v) {
        // Matches by equals against the holder's views, so mViewHolder must already be built;
        // these listeners are set only in createNativeAd.
        if (v.equals(mViewHolder.getPermission())) {
            returnWebPage(v.getContext(), mPermissionsUrl, 101, false);
        } else if (v.equals(mViewHolder.getAppPrivacy())) {
            returnWebPage(v.getContext(), mPrivacyAgreement, 100);
        } else if (v.equals(mViewHolder.getAppFunction())) {
            returnWebPage(v.getContext(), mDescriptionUrl, 102);
        }
    }

    /**
     * Maps the resource ids in oset_draw_view_gdt_layout to the roles ViewHolderManager fills,
     * including fl_media, the container bindMedia adds the video to.
     */
    private NativeViewConfig getNativeViewConfig() {
        NativeViewConfig.Builder build = new NativeViewConfig.Builder();
        build.setLayoutId(R.layout.oset_draw_view_gdt_layout);
        build.setTitleId(R.id.tv_title);
        build.setAdSourceId(R.id.tv_ad_source);
        build.setAdSourceImgId(R.id.iv_ad_source_img);
        build.setContentId(R.id.tv_content);
        build.setActBtnId(R.id.btn_action);
        build.setCloseImgId(R.id.iv_close);
        build.setAppNameId(R.id.tv_app_name);
        build.setAppAuthorNameId(R.id.tv_app_auother);
        build.setAppVersionId(R.id.tv_app_version);
        build.setAppPermissionId(R.id.tv_app_permission);
        build.setAppPrivacyId(R.id.tv_app_privacy);
        build.setAppFunctionId(R.id.tv_app_function);
        build.setAdIconId(R.id.iv_icon);
        build.setAdMediaId(R.id.fl_media);
        return build.builder();
    }


    /**
     * Each callback passes the holder's container view, or null when there is no holder, to the
     * matching base-class report.
     */
    private void setAdPlayEventListener(NativeUnifiedADData adData) {
        adData.setNativeAdEventListener(new NativeADEventListener() {

            @Override
            public void onADExposed() {
                doAdImp((mViewHolder == null) ? null : mViewHolder.getContainerView());
            }

            @Override
            public void onADClicked() {
                doAdClick((mViewHolder == null) ? null : mViewHolder.getContainerView());
            }

            /**
             * 广告状态更改回调，更新按钮上的文本。
             */
            @Override
            public void onADStatusChanged() {
                if (mViewHolder != null) {
                    // Refreshes the action button from getButtonText, not from the CTA text used
                    // at first render.
                    mViewHolder.setAct(adData.getButtonText());
                }
                LogUtilsBridge.writeD(TAG, "onADStatusChanged");
            }

            @Override
            public void onADError(AdError error) {
                // SDK ad errors are reported as show failures.
                doAdShowFail(String.valueOf(error.getErrorCode()), error.getErrorMsg());
            }

        });
    }

    /**
     * bindMediaView both attaches the MediaView and registers the listener. Start, pause,
     * complete, resume and error reach the base class; the other callbacks are only logged.
     */
    private void setMediaStatusListener(NativeUnifiedADData nativeUnifiedADData, MediaView mediaView, VideoOption videoOption) {
        nativeUnifiedADData.bindMediaView(mediaView, videoOption, new NativeADMediaListener() {
            // 视频开始播放
            @Override
            public void onVideoStart() {
                doAdVideoStart((mViewHolder == null) ? null : mViewHolder.getContainerView());
            }

            // 视频播放暂停
            @Override
            public void onVideoPause() {
                doAdVideoPause((mViewHolder == null) ? null : mViewHolder.getContainerView());
            }

            // 视频播放结束
            @Override
            public void onVideoCompleted() {
                doAdVideoComplete((mViewHolder == null) ? null : mViewHolder.getContainerView());
            }

            // 视频错误回调
            @Override
            public void onVideoError(AdError error) {
                // Video errors are reported as show failures, the same as ad errors.
                doAdShowFail(String.valueOf(error.getErrorCode()), error.getErrorMsg());
            }

            // 视频开始加载
            @Override
            public void onVideoLoading() {
                LogUtilsBridge.writeD(getLogTag(), "onVideoLoading");
            }

            // 视频加载完成
            @Override
            public void onVideoLoaded(int videoDuration) {
                LogUtilsBridge.writeD(getLogTag(), "onVideoLoaded 视频时长=" + videoDuration);
            }

            // 视频继续播放
            @Override
            public void onVideoResume() {
                doAdVideoContinuePlay((mViewHolder == null) ? null : mViewHolder.getContainerView());
            }

            // 视频被点击
            @Override
            public void onVideoClicked() {
                LogUtilsBridge.writeD(getLogTag(), "onVideoClicked");
            }

            @Override
            public void onVideoStop() {
                LogUtilsBridge.writeD(getLogTag(), "onVideoStop");
            }

            @Override
            public void onVideoReady() {
                LogUtilsBridge.writeD(getLogTag(), "onVideoReady");
            }

            @Override
            public void onVideoInit() {
                LogUtilsBridge.writeD(getLogTag(), "onVideoInit");
            }
        });
    }


    /**
     * Called only for pattern type 2. It adds a MediaView that fills the container, with user
     * playback control enabled, and binds it to the currently loaded ad.
     */
    public void bindMedia(Activity context, ViewGroup container) {
        MediaView mediaView = new MediaView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.setLayoutParams(params);
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.setEnableUserControl(true);
        VideoOption videoOption = builder.build();
        container.addView(mediaView);
        setMediaStatusListener(mNativeUnifiedADData, mediaView, videoOption);
    }

}
