/*
 * Shows a GroMore self-rendered feed ad as a banner. toLoadAd builds a one-ad AdSlot sized to the
 * screen width and asks TTAdNative for feed ads. onFeedAdLoad keeps the first ad only when it has
 * a mediation manager and is not an express ad, stores it in mTtFeedAd and reports success.
 * toShowAd then inflates oset_gm_banner, fills it from that ad, registers the views for click and
 * impression callbacks and passes the view to bannerLoadToShow. The price, usability and info
 * getters all read mTtFeedAd and fall back to defaults while it is null, which holds before a
 * successful load and after destroyAd.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.kc.openset.ad.base.bridge.BaseBannerBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.ImgLoadUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.ScreenUtilBridge;
import com.kc.openset.util.ThreadUtils;
import com.kc.openset.util.TrackUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GroMore(穿山甲) Banner广告
 * 使用信息流广告实现
 */

public class GMBannerAdapter extends BaseBannerBridge implements View.OnClickListener {

    private final static String TAG = "GMBannerAdapter";
    private static final String FRONT = GMConfig.FRONT;//广告前缀
    private final static String ADVERTISERS = GMConfig.ADVERTISERS;
    /**
     * Set only when the mediation manager reports dislike support; while it is non-null, the close
     * button opens this dialog instead of closing the ad directly.
     */
    private TTAdDislike mDislikeDialog;

    /**
     * Written only by a successful load and cleared by destroyAd. Every getter reads it, and
     * createNativeAd dereferences it without a null check.
     */
    private TTFeedAd mTtFeedAd;
    /**
     * Root of the rendered banner, held weakly; the click, impression and close callbacks pass its
     * referent, which is null after destroyAd or once the view has been collected.
     */
    private WeakReference<View> mNativeView;
    /**
     * Weak handle on the action button so the download listener can relabel it after
     * createNativeAd returns, without keeping the view alive.
     */
    private WeakReference<Button> mBtnActWeakReference;

    /**
     * 创建原生广告
     *
     * @param activity
     */
    private void createNativeAd(Activity activity) {
        // Inflated with a null parent, so the root stays detached until bannerLoadToShow hands it
        // on.
        View mInflate = LayoutInflater.from(activity).inflate(R.layout.oset_gm_banner, null);
        ImageView mIvClose = mInflate.findViewById(R.id.iv_gm_banner_close);//关闭按钮
        ImageView mIvImg = mInflate.findViewById(R.id.iv_gm_banner_img);//广告图片
        FrameLayout mFlVideo = mInflate.findViewById(R.id.fl_gm_banner_video);//视频区域
        Button mBtnAct = mInflate.findViewById(R.id.btn_gm_banner_act);//点击按钮
        TextView mTvContent = mInflate.findViewById(R.id.tv_gm_banner_content);//广告描述
        TextView mTvTitle = mInflate.findViewById(R.id.tv_gm_banner_title);//标题

        // Clipping to the outline makes any rounded outline on these two views also trim their
        // content.
        mFlVideo.setClipToOutline(true);
        mIvImg.setClipToOutline(true);

        String mTtTitle = mTtFeedAd.getTitle();//TT标题部分
        String mTtDescription = mTtFeedAd.getDescription();//TT内容部分
        String mTtButtonText = mTtFeedAd.getButtonText();//TT交互类型文案
        mTtFeedAd.getSource();//TT来源
        List<TTImage> mTtImageList = mTtFeedAd.getImageList();//TT多图片
        int interactionType = mTtFeedAd.getInteractionType();//TT交互类型
        int imageMode = mTtFeedAd.getImageMode();//TT广告图片类型
        mTtFeedAd.getComplianceInfo();//TT应用合规信息
        TTImage mTtImage = null;

        //TTMediationManager
        MediationNativeManager mTtMediationNativeManager = mTtFeedAd.getMediationManager();//TT聚合管理器
        if (mTtMediationNativeManager.hasDislike()) {//是否有dislike信息，若有，则设置
            mDislikeDialog = mTtFeedAd.getDislikeDialog(activity);
            setDislikeListener(mDislikeDialog);
        }
        mTtFeedAd.getDownloadStatusController();
        mTtFeedAd.getIcon();

        //初始化内容
        mTvTitle.setText(mTtTitle);
        mTvContent.setText(mTtDescription);
        boolean isVideo = false;
        // Modes 2, 3 and 16 take the first image of the list, if it has one. Modes 5 and 15 are
        // treated as video and hide the image view. Any other mode, or an empty list, leaves
        // mTtImage null, which also hides the image.
        switch (imageMode) {
            case 2:
            case 3:
                if (mTtImageList != null && !mTtImageList.isEmpty()) {
                    mTtImage = mTtImageList.get(0);
                }
                break;
            case 5:
            case 15:
                isVideo = true;
                break;
            case 16:
                if (mTtImageList != null && !mTtImageList.isEmpty()) {
                    mTtImage = mTtImageList.get(0);
                }
                break;
        }
        /**
         * 根据互动类型，动态展示广告行为
         */
        switch (interactionType) {
            case 2:
            case 3:
                // The fallback label is used only when the ad supplies no button text; type 5
                // ignores the ad's text and sets a fixed label.
                if (TextUtils.isEmpty(mTtButtonText)) {
                    mTtButtonText = "查看详情";
                }
                mBtnAct.setText(mTtButtonText);
                break;
            case 4:
                if (TextUtils.isEmpty(mTtButtonText)) {
                    mTtButtonText = "立即下载";
                }
                mBtnAct.setText(mTtButtonText);
                break;
            case 5:
                mBtnAct.setText("立即拨打");
                break;
            // Any other interaction type hides the action button, but it is still put in the click
            // list and the view binder below.
            default:
                mBtnAct.setVisibility(View.GONE);
                break;
        }
        mBtnActWeakReference = new WeakReference<>(mBtnAct);
        mIvClose.setOnClickListener(this);
        // Video modes keep the image hidden even when the list has images; no code here puts
        // content into mFlVideo, which is only passed to the binder and the creative list.
        if (isVideo || mTtImage == null) {
            mIvImg.setVisibility(View.GONE);
        } else {
            // The base class's banner image radius is passed to the loader along with the image
            // URL.
            ImgLoadUtilsBridge.loadImage(activity, mTtImage.getImageUrl(), mIvImg, getBannerImgRadius());
        }
        // Set before registration so that the button label can follow download progress from the
        // first callback.
        mTtFeedAd.setDownloadListener(getDownLoadListener());

        //绑定元素
        //设置点击事件
        List<View> mClickViews = new ArrayList<>();
        // Only the action button goes in the click list; the creative list also holds the inflated
        // root itself. Both kinds of click end in the same doAdClick.
        mClickViews.add(mBtnAct);
        //设置创意点击事件
        List<View> mCreativeViews = new ArrayList<>();
        mCreativeViews.add(mIvImg);
        mCreativeViews.add(mFlVideo);
        mCreativeViews.add(mTvContent);
        mCreativeViews.add(mTvTitle);
        mCreativeViews.add(mInflate);
        // The binder repeats ids from the same layout inflated above, so the two must change
        // together; fl_gm_media is named here for shake content but is not looked up in this
        // method.
        MediationViewBinder mediationViewBinder = new MediationViewBinder.Builder(R.layout.oset_gm_banner)
                .titleId(R.id.tv_gm_banner_title)
                .descriptionTextId(R.id.tv_gm_banner_content)
                .mainImageId(R.id.iv_gm_banner_img)
                .callToActionId(R.id.btn_gm_banner_act)
                .mediaViewIdId(R.id.fl_gm_banner_video)
                .shakeViewContainerId(R.id.fl_gm_media)
                .build();
        registerView(mTtFeedAd, activity, (ViewGroup) mInflate, mCreativeViews, mClickViews, mediationViewBinder);
        // Set before bannerLoadToShow so the callbacks fired once the view is shown can pass it to
        // the base class.
        mNativeView = new WeakReference<>(mInflate);
        bannerLoadToShow(mInflate);
    }

    /**
     * 广告下载监听回调
     *
     * @return
     */
    private TTAppDownloadListener getDownLoadListener() {
        // Each callback first checks the weak button, so events that arrive after the view is gone
        // are dropped.
        return new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                if (mBtnActWeakReference == null || mBtnActWeakReference.get() == null) {
                    return;
                }
                mBtnActWeakReference.get().setText("立即下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (mBtnActWeakReference == null || mBtnActWeakReference.get() == null) {
                    return;
                }
                int value;
                // Requiring totalBytes > 0 avoids dividing by zero, and an unknown total shows
                // 0/100. Example: 100 of 300 bytes gives 0.333…, rounded up at two places to 0.34;
                // times 100 that is 34, shown as "34/100".
                if (totalBytes > 0 && currBytes >= 0) {
                    BigDecimal bigTotal = BigDecimal.valueOf(totalBytes);
                    BigDecimal bigCurr = BigDecimal.valueOf(currBytes);
                    value = bigCurr.divide(bigTotal, 2, RoundingMode.UP).multiply(new BigDecimal(100)).intValue();
                } else {
                    value = 0;
                }
                mBtnActWeakReference.get().setText(String.format(Locale.CHINA, "%d/100", value));
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                if (mBtnActWeakReference == null || mBtnActWeakReference.get() == null) {
                    return;
                }
                mBtnActWeakReference.get().setText("继续下载");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                if (mBtnActWeakReference == null || mBtnActWeakReference.get() == null) {
                    return;
                }
                mBtnActWeakReference.get().setText("立即下载");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (mBtnActWeakReference == null || mBtnActWeakReference.get() == null) {
                    return;
                }
                mBtnActWeakReference.get().setText("立即安装");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (mBtnActWeakReference == null || mBtnActWeakReference.get() == null) {
                    return;
                }
                mBtnActWeakReference.get().setText("立即打开");
            }
        };
    }

    /**
     * 信息流广告加载监听
     *
     * @param adSlot
     */
    private void loadAndSetAdLoadListener(AdSlot adSlot) {
        // Runs inside the task queued by toLoadAd, and each load creates a new TTAdNative from
        // getActivity().
        TTAdManager adManager = TTAdSdk.getAdManager();
        //step2:创建TTAdNative对象
        TTAdNative ttAdNative = adManager.createAdNative(getActivity());
        //step3:调用loadFeedAd方法请求广告
        ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
            //onError，信息流广告请求出错
            @Override
            public void onError(int code, String msg) {
                doAdLoadFailed(String.valueOf(code), msg);
            }

            //onFeedAdLoad，信息流广告加载成功
            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // Every rejection reports through doAdLoadFailed and leaves mTtFeedAd unchanged.
                if (null == list || list.isEmpty()) {//为空判断
                    doAdLoadFailed(String.valueOf(70020), "GroMore原生广告加载成功，但是返回对象为空。list=" + list);
                    return;
                }
                // The slot asks for one ad, and any extra entries are ignored.
                TTFeedAd ttFeedAd = list.get(0);

                MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
                if (mediationManager == null) {
                    doAdLoadFailed(String.valueOf(70020), "GroMore原生广告加载成功，但是返回对象为空。mediationManager=" + null);
                    return;
                }
                // Express (template) ads are rejected because this adapter renders its own layout
                // from the raw title, image and button data.
                if (mediationManager.isExpress()) {
                    doAdLoadFailed(String.valueOf(70033), "GroMore原生广告加载成功，广告返回类型错误。请求的是自渲染广告，但是可能广告位配置错误或者广告位使用错误，导致返回的广告类型是原生模板广告。isExpress=" + mediationManager.isExpress());
                    return;
                }

                // Assigned before doAdLoadSuccess so that getters called during or after that call
                // see the new ad.
                mTtFeedAd = ttFeedAd;
                doAdLoadSuccess();//广告加载成功
            }
        });
    }

    /**
     * 注册广告交互视图
     *
     * @param ad
     * @param activity
     * @param inflate
     * @param creativeViews
     * @param clickViews
     * @param mediationViewBinder
     */
    private void registerView(TTFeedAd ad, Activity activity, ViewGroup inflate, List<View> creativeViews, List<View> clickViews, MediationViewBinder mediationViewBinder) {
        // Both click callbacks report through doAdClick and onAdShow reports the impression; each
        // one reads mNativeView at the time it fires.
        ad.registerViewForInteraction(activity, inflate, creativeViews, clickViews, null, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                doAdClick(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                doAdClick(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                doAdImp(mNativeView == null ? null : mNativeView.get());
            }
        }, mediationViewBinder);
    }

    /**
     * 关闭按钮点击监听
     *
     * @param dislikeDialog
     */
    private void setDislikeListener(TTAdDislike dislikeDialog) {
        // Only selecting a reason closes the ad; showing or cancelling the dialog only logs.
        dislikeDialog.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
                LogUtilsBridge.writeD(getLogTag(), "onShow");
            }

            @Override
            public void onSelected(int i, String s, boolean b) {
                LogUtilsBridge.writeD(getLogTag(), "i=" + i + " s=" + s + " b=" + b);
                doAdClose(mNativeView == null ? null : mNativeView.get());
            }

            @Override
            public void onCancel() {
                LogUtilsBridge.writeD(getLogTag(), "onCancel");
            }
        });
    }

    /**
     * Attached only to the close image, so v is not inspected. When a dislike dialog exists,
     * closing waits for its onSelected callback.
     */
    @Override
    public void onClick(View v) {
        //关闭按钮点击：有dislike弹窗则展示，否则直接关闭广告
        if (mDislikeDialog != null) {
            mDislikeDialog.showDislikeDialog();
            return;
        }
        doAdClose(mNativeView == null ? null : mNativeView.get());
    }

    @Override
    public String getAdFront() {
        return FRONT;//前缀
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
    public void toLoadAd() {
        // Both building the slot and making the request happen in the task given to
        // ThreadUtils.runOnThread.
        ThreadUtils.runOnThread(() -> {
            DisplayMetrics displayMetrics = ScreenUtilBridge.getMetrics(getContext());
            // The full screen width in pixels becomes the accepted image width, e.g. 1080 on a
            // 1080×2400 display.
            int width = displayMetrics.widthPixels;

            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(getPosId())//广告位ID
                    .setImageAcceptedSize(width, 0)//期望广告图片的大小,单位px,高度0代表高度会自适应
                    .setAdCount(1)
                    .build();

            loadAndSetAdLoadListener(adSlot);
        });
    }

    @Override
    public void toShowAd(Activity activity) {
        // A load must have succeeded first, since createNativeAd reads mTtFeedAd without a null
        // check.
        createNativeAd(activity);
    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isCurrentAdWinning) {

    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {

    }

    @Override
    public void destroyAd() {
        // Destroys and forgets the ad, so the getters return their fallbacks and isUsable returns
        // false.
        if (mTtFeedAd != null) {
            mTtFeedAd.destroy();
            mTtFeedAd = null;
        }
        mNativeView = null;
    }

    @Override
    public boolean isUsable() {
        // Copied to a local so that the null check and the later calls use the same reference even
        // if destroyAd runs in between.
        TTFeedAd ttFeedAd = mTtFeedAd;
        if (ttFeedAd == null) {
            return false;
        }
        MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
        if (mediationManager == null) {
            return false;
        }
        //广告是否满足上一次下发，如满足返回 true
        return mediationManager.isReady();
    }

    @Override
    public String getRawEcpm() {
        TTFeedAd ttFeedAd = mTtFeedAd;
        if (ttFeedAd == null) {
            return null;
        }
        MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
        if (mediationManager == null) {
            return null;
        }
        //获取展示广告的ECPM信息
        MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
        if (ecpmInfo == null) {
            return null;
        }
        return ecpmInfo.getEcpm();
    }

    @Override
    public int getEcpm() {
        TTFeedAd ttFeedAd = mTtFeedAd;
        // A missing ad returns the ad-object-null default price. A missing manager, missing info
        // or unparsable value returns the exception default. Each case uploads an error log first.
        if (ttFeedAd == null) {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
        MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
        if (mediationManager == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，mediationManager=null");
            return getExceptionBidDefaultPrice();
        }
        //获取展示广告的ECPM信息
        MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
        if (ecpmInfo == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，MediationAdEcpmInfo=null");
            return getExceptionBidDefaultPrice();
        }
        String ecpm = "";
        try {
            ecpm = ecpmInfo.getEcpm();
            // BigDecimal.intValue drops the fraction, so "12.9" yields 12; a null or non-numeric
            // string throws and is caught below.
            BigDecimal price = new BigDecimal(ecpm);
            return price.intValue();
        } catch (Exception e) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格 ecpm=" + ecpm + " 异常信息=" + TrackUtils.getTrackStr(e));
            return getExceptionBidDefaultPrice();
        }
    }

    @Override
    public String getParentAdId() {
        TTFeedAd ttFeedAd = mTtFeedAd;
        if (ttFeedAd == null) {
            return "";
        }
        MediationNativeManager mediationManager = ttFeedAd.getMediationManager();
        if (mediationManager == null) {
            return "";
        }
        MediationAdEcpmInfo ecpmInfo = mediationManager.getShowEcpm();
        if (ecpmInfo == null) {
            return "";
        }
        return ecpmInfo.getRequestId();
    }

    @Override
    public String getAdTitle() {
        TTFeedAd ttFeedAd = mTtFeedAd;
        if (ttFeedAd == null) {
            return "";
        }
        return ttFeedAd.getTitle();
    }

    /**
     * The advertiser name is the app name from the compliance info, or empty when there is no ad
     * or no compliance info.
     */
    @Override
    public String getAdUserName() {
        TTFeedAd ttFeedAd = mTtFeedAd;
        if (ttFeedAd == null) {
            return "";
        }
        if (ttFeedAd.getComplianceInfo() == null) {
            return "";
        }
        return mTtFeedAd.getComplianceInfo().getAppName();
    }

}
