/*
 * Adapts a self-rendered feed ad from the openadsdk mediation layer (GroMore) to the host's
 * native-view bridge. toLoadAd builds a one-ad slot on a worker thread, and
 * loadAndSetAdLoadListener keeps the first returned non-template ad or reports a coded failure.
 * toShowAd then fills the caller's ViewHolder, binds its views to the SDK and turns SDK click,
 * show and dislike callbacks into the bridge's click, impression and close events. Price and
 * request id come from the mediation manager's show-ecpm info. The loaded ad, view holder, dislike
 * dialog and compliance URLs are shared between showing, onClick and destroyAd, which clears them.
 */
package com.kc.openset.advertisers.gm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.ComplianceInfo;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationViewBinder;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;
import com.kc.openset.activity.OSETNativeViewAdAppInfoWebViewActivity;
import com.kc.openset.ad.NativeViewConfig;
import com.kc.openset.ad.base.ViewHolderManager;
import com.kc.openset.ad.base.bridge.BaseNativeViewBridge;
import com.kc.openset.ad.base.bridge.LossAdData;
import com.kc.openset.ad.base.bridge.WinAdData;
import com.kc.openset.ad.base.bridge.utils.ImgLoadUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.LogUtilsBridge;
import com.kc.openset.ad.base.bridge.utils.ScreenUtilBridge;
import com.kc.openset.util.ThreadUtils;
import com.kc.openset.util.TrackUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener so the close, permission, privacy and function views all route
 * into onClick.
 */
public class GMNativeViewAdapter extends BaseNativeViewBridge implements View.OnClickListener {

    private static final String TAG = "GMNativeAdapter";
    private static final String ADVERTISERS = "gromore";
    private static final String FRONT = "GM";

    /**
     * Set only after a load passes both the null-manager and template checks, and null again after
     * destroyAd; the getters guard against null.
     */
    private TTFeedAd mTtFeedAd;
    /**
     * Assigned only when the mediation manager reports a dislike option; when it is null, the
     * close view closes the ad directly.
     */
    private TTAdDislike mDislikeDialog;
    /**
     * Filled only when the ad's interaction type is download (4); for other types these fields
     * keep whatever an earlier show set.
     */
    private String mAppName;
    private String mPermissionUrl;
    private String mFunctionDescUrl;
    private String mPrivacyUrl;

    private ViewHolderManager.ViewHolder mViewHolder;
    /**
     * Weak, so SDK callbacks do not keep the container alive; callbacks pass null once destroyAd
     * clears it or the view is collected.
     */
    private WeakReference<View> mNativeView;


    /**
     * Opens the info page with the URL treated as HTML content.
     */
    private void returnWebPage(Context context, String url, int urlType) {
        returnWebPage(context, url, urlType, true);
    }

    /**
     * The app name passed along is the one captured from compliance info during createNativeAd.
     */
    private void returnWebPage(Context context, String url, int urlType, boolean isHtml) {
        Intent intent = new Intent(context, OSETNativeViewAdAppInfoWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isHtml", isHtml);
        intent.putExtra("appName", mAppName);
        intent.putExtra("urlType", urlType);
        context.startActivity(intent);
    }

    /**
     * Expects a successfully loaded ad, because mTtFeedAd is read here without a null check; a
     * null holder returns before any view or state is touched.
     */
    private void createNativeAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        mViewHolder = viewHolder;
        if (mViewHolder == null) {
            return;
        }

        String title = mTtFeedAd.getTitle();//广告标题
        String description = mTtFeedAd.getDescription();//描述
        String actText = mTtFeedAd.getButtonText();//交互按钮文案
        String source = mTtFeedAd.getSource();//广告来源
        List<TTImage> imgList = mTtFeedAd.getImageList();
        int interactionType = mTtFeedAd.getInteractionType();//交互类型。
        int imageMode = mTtFeedAd.getImageMode();//广告素材类型
        ComplianceInfo complianceInfo = mTtFeedAd.getComplianceInfo();//获取应用合规信息

        //监听广告操作
        if (mTtFeedAd.getMediationManager().hasDislike()) {
            mDislikeDialog = mTtFeedAd.getDislikeDialog(activity);
            setDislikeListener(mDislikeDialog);
        }

        // 获取下载状态控制器
        mTtFeedAd.getDownloadStatusController();

        boolean hasAppInfoVisibility = false;

        // When the ad has no icon, the holder's icon is left as the layout set it.
        TTImage ttImage = mTtFeedAd.getIcon();
        String iconUrl = "";
        if(ttImage != null){
            iconUrl = ttImage.getImageUrl();
            mViewHolder.setIcon(activity, iconUrl);
        }

        mViewHolder.setTitle(title);

        if (!TextUtils.isEmpty(source)) {
            mViewHolder.setSource(source);
        } else {
            mViewHolder.hideAdSource();
        }

        mViewHolder.hideSourceImg();
        mViewHolder.setContent(description);

        //素材类型：5、15为视频，2、3、16为单图
        boolean isVideo = imageMode == 5 || imageMode == 15;

        // Stays null for video and unknown modes; for example, mode 3 with three images uses only
        // the first.
        TTImage img = null;
        if (imageMode == 2 || imageMode == 3 || imageMode == 16) {
            if (imgList != null && !imgList.isEmpty()) {
                img = imgList.get(0);
            }
        }

        //设置按钮作用区：2、3为落地页，4为下载，5为拨号
        if (interactionType == 2 || interactionType == 3) {
            // Falls back to a default label when the SDK gives no button text.
            mViewHolder.setAct(TextUtils.isEmpty(actText) ? "查看详情" : actText);
        } else if (interactionType == 4) {
            mViewHolder.setAct(TextUtils.isEmpty(actText) ? "立即下载":actText);
            hasAppInfoVisibility = true;
        } else if (interactionType == 5) {
            mViewHolder.setAct("立即拨打");
        } else {
            // For any other interaction type the button is hidden, but it is still passed to the
            // SDK as a creative view below.
            View act = mViewHolder.getAct();
            if (act != null) {
                act.setVisibility(View.GONE);
            }
        }

        // App details are shown only for downloads, so the permission, privacy and function links
        // get listeners only in that case.
        if (hasAppInfoVisibility) {
            mAppName = complianceInfo.getAppName();
            String appVersion = complianceInfo.getAppVersion();
            String publisher = complianceInfo.getDeveloperName();
            mPermissionUrl = complianceInfo.getPermissionUrl();
            mFunctionDescUrl = complianceInfo.getFunctionDescUrl();
            mPrivacyUrl = complianceInfo.getPrivacyUrl();

            mViewHolder.setAppInfoVisibility(true);
            mViewHolder.setAppName(mAppName);
            mViewHolder.setAppAuthorName(publisher);
            mViewHolder.setAppVersion(appVersion);
            mViewHolder.setClickListener(mViewHolder.getPermission(), this);
            mViewHolder.setClickListener(mViewHolder.getAppPrivacy(), this);
            mViewHolder.setClickListener(mViewHolder.getAppFunction(), this);
        } else {
            mViewHolder.setAppInfoVisibility(false);
        }
        // Clicks here go to onClick, which shows the SDK's dislike dialog if one exists and
        // otherwise closes the ad at once.
        View closeView = mViewHolder.getCloseView();
        if (closeView != null) {
            closeView.setOnClickListener(this);
        }

        // An image is added only for the single-image modes with a non-empty list. Video modes add
        // nothing here and leave the media view to the view binder.
        if (!isVideo && (img != null)) {
            //单图
            String url = img.getImageUrl();
            ImageView adImgView = mViewHolder.getAdImgView(activity);
            ImgLoadUtilsBridge.loadImage(activity, url, adImgView);
            ViewGroup mediaView = mViewHolder.getMediaView();
            if (mediaView != null) {
                mediaView.addView(adImgView);
            }
        }

        // Only the action button is a creative view, so clicks on it report through
        // onAdCreativeClick and other click views through onAdClicked.
        List<View> creativeViewList = new ArrayList<>();
        //交互按钮
        creativeViewList.add(mViewHolder.getAct());

        // Maps the host layout's view ids to SDK roles, so the SDK can find the title, icon,
        // button and media container, including where video modes render.
        NativeViewConfig viewConfig = viewHolder.getNativeViewConfig();
        int layoutId = viewConfig.getLayoutId();
        MediationViewBinder viewBinder = new MediationViewBinder.Builder(layoutId)
                .titleId(viewConfig.getTitleId())
                .descriptionTextId(viewConfig.getContentId())
                .iconImageId(viewConfig.getAdIconId())
                .callToActionId(viewConfig.getActBtnId())
                .sourceId(viewConfig.getAdSourceId())
                .mediaViewIdId(viewConfig.getAdMediaId())
                .build();

        List<View> clickViewList = mViewHolder.getClickViews();
        ViewGroup container = (ViewGroup) mViewHolder.getContainerView();
        registerView(mTtFeedAd, activity, container, clickViewList, creativeViewList, viewBinder);

        // Stored after registration so interaction callbacks can hand the bridge the same
        // container that viewLoadToShow receives.
        mNativeView = new WeakReference<>(container);
        viewLoadToShow(container);
    }

    /**
     * Reports exactly one outcome per request: an SDK error passes its own code through, and an
     * empty or unusable result is turned into a coded load failure.
     */
    private void loadAndSetAdLoadListener(AdSlot adSlot) {
        TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(getActivity());

        ttAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {//请求广告，调用feed广告异步请求接口，加载到广告后的回调
            @Override
            public void onError(int code, String message) {
                doAdLoadFailed(String.valueOf(code), message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> list) {
                // The slot asks for one ad, so only the first list entry is used.
                if (list != null && !list.isEmpty()) {
                    TTFeedAd ad = list.get(0);
                    MediationNativeManager mediationManager = ad.getMediationManager();

                    // A missing manager is reported with the same code as an empty list (70020).
                    if (mediationManager == null) {
                        String errorCode = String.valueOf(70020);
                        String errorMsg = "GroMore原生广告加载成功，但是返回对象为空。"
                                + "mediationManager=" + mediationManager;
                        doAdLoadFailed(errorCode, errorMsg);
                        return;
                    }

                    // Template (express) ads cannot be filled into the host layout, so they are
                    // rejected with 70033 instead of being stored.
                    if (mediationManager.isExpress()) {

                        String errorCode = String.valueOf(70033);
                        String errorMsg = "GroMore原生广告加载成功，广告返回类型错误。"
                                + "请求的是自渲染广告，但是可能广告位配置错误或者广告位使用错误，导致返回的广告类型是原生模板广告。"
                                + "isExpress=" + mediationManager.isExpress();
                        doAdLoadFailed(errorCode, errorMsg);
                        return;
                    }
                    // Stored only after both checks pass, so a rejected ad leaves isUsable false.
                    mTtFeedAd = ad;
                    doAdLoadSuccess();
                } else {
                    String errorCode = String.valueOf(70020);
                    String errorMsg = "GroMore原生广告加载成功，但是返回对象为空。" +
                            "list=" + list;
                    doAdLoadFailed(errorCode, errorMsg);
                }
            }
        });
    }


    /**
     * Both kinds of click report the same bridge click event, and each SDK show callback reports
     * one impression, all with the weakly held container.
     */
    private void registerView(TTFeedAd ttFeedAd, Activity activity, ViewGroup container, List<View> clickViewList, List<View> creativeViewList, MediationViewBinder viewBinder) {

        ttFeedAd.registerViewForInteraction(activity, container, clickViewList, creativeViewList, null, new TTNativeAd.AdInteractionListener() {//注册原生广告视图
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
        }, viewBinder);
    }

    /**
     * Choosing a dislike reason closes the ad; opening or cancelling the dialog only writes a log
     * line.
     */
    private void setDislikeListener(TTAdDislike dislike) {
        dislike.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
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

    @Override
    public String getAdvertisers() {
        return ADVERTISERS;
    }

    @Override
    public String getAdFront() {
        return FRONT;
    }

    /**
     * Returns an empty string whenever the ad, manager or show-ecpm info is missing; otherwise it
     * returns the request id of the shown ecpm.
     */
    @Override
    public String getParentAdId() {
        String parentRequestId = "";
        if (mTtFeedAd == null) {
            return parentRequestId;
        }
        MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
        if (mediationManager == null) {
            return parentRequestId;
        }
        MediationAdEcpmInfo showEcpmInfo = mediationManager.getShowEcpm();
        if (showEcpmInfo == null) {
            return parentRequestId;
        }

        parentRequestId = showEcpmInfo.getRequestId();
        return parentRequestId;
    }


    /**
     * The request runs through ThreadUtils, with accepted image width set to the screen width and
     * height 0, and asks for a single ad.
     */
    @Override
    public void toLoadAd() {
        ThreadUtils.runOnThread(() -> {
            DisplayMetrics displayMetrics = ScreenUtilBridge.getMetrics(getContext());
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(getPosId())
                    .setImageAcceptedSize(displayMetrics.widthPixels, 0)
                    .setAdCount(1)
                    .build();
            loadAndSetAdLoadListener(adSlot);
        });
    }

    @Override
    public void toShowAd(Activity activity, ViewHolderManager.ViewHolder viewHolder) {
        createNativeAd(activity, viewHolder);
    }

    /**
     * False until a load succeeds and after destroyAd; otherwise the mediation manager decides
     * readiness.
     */
    @Override
    public boolean isUsable() {
        if (mTtFeedAd == null) {
            return false;
        }
        MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
        if (mediationManager == null) {
            return false;
        }
        return mediationManager.isReady();
    }

    /**
     * A null ad gives the ad-missing default price with code 70043; a missing manager or ecpm info
     * gives the exception default price with 70035.
     */
    @Override
    public int getEcpm() {
        if (mTtFeedAd == null) {
            requestErrorLogUpLoad(String.valueOf(70043), "价格获取异常，广告对象为空");
            return getAdObjIsNullBidDefaultPrice();
        }
        MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
        if (mediationManager == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，mediationManager=null");
            return getExceptionBidDefaultPrice();
        }

        MediationAdEcpmInfo showEcpmInfo = mediationManager.getShowEcpm();
        if (showEcpmInfo == null) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，MediationAdEcpmInfo=null");
            return getExceptionBidDefaultPrice();
        }

        String ecpm = "";
        try {

            // The ecpm string goes through BigDecimal and intValue drops the fraction, so "12.9"
            // gives 12; a null or non-numeric value throws, and the catch logs it with 70035 and
            // returns the exception default.
            ecpm = showEcpmInfo.getEcpm();
            BigDecimal bigDecimal = new BigDecimal(ecpm);
            return bigDecimal.intValue();
        } catch (Exception e) {
            requestErrorLogUpLoad(String.valueOf(70035), "价格返回异常，原始价格"
                    + " ecpm=" + ecpm + " 异常信息=" + TrackUtils.getTrackStr(e));
            return getExceptionBidDefaultPrice();
        }
    }

    @Override
    public String getAdTitle() {
        if (mTtFeedAd == null) {
            return "";
        }
        return mTtFeedAd.getTitle();
    }

    /**
     * Uses the app name from compliance info, or an empty string when the ad or its compliance
     * info is missing.
     */
    @Override
    public String getAdUserName() {
        if (mTtFeedAd == null) {
            return "";
        }
        if(mTtFeedAd.getComplianceInfo() == null){
            return "";
        }
        return mTtFeedAd.getComplianceInfo().getAppName();
    }

    @Override
    public void bidSuccess(LossAdData lossAdData) {

    }

    @Override
    public void bidFail(WinAdData winAdData, boolean isSdkBid) {

    }

    /**
     * Same lookup chain as getEcpm, but returns the unparsed string and gives null rather than a
     * default price when any link is missing.
     */
    @Override
    public String getRawEcpm() {
        if (mTtFeedAd == null) {
            return null;
        }
        MediationBaseManager mediationManager = mTtFeedAd.getMediationManager();
        if (mediationManager == null) {
            return null;
        }
        MediationAdEcpmInfo showEcpmInfo = mediationManager.getShowEcpm();
        if (showEcpmInfo == null) {
            return null;
        }
        return showEcpmInfo.getEcpm();
    }

    /**
     * Destroys the SDK ad and the holder, then drops the dialog and view references, so later
     * callbacks pass a null view and isUsable returns false.
     */
    @Override
    public void destroyAd() {

        if (mTtFeedAd != null) {
            mTtFeedAd.destroy();
            mTtFeedAd = null;
        }

        if (mViewHolder != null) {
            mViewHolder.destroy();
            mViewHolder = null;
        }

        mDislikeDialog = null;
        mNativeView = null;
    }

    /**
     * Matches the clicked view with equals against the holder's views; each info link opens the
     * web page with its own type: 100 privacy, 101 permission, 102 function.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(mViewHolder.getCloseView())) {
            if (mDislikeDialog != null) {
                mDislikeDialog.showDislikeDialog();
            } else {
                // Without a dislike dialog, closing reports the holder's container view directly.
                doAdClose(mViewHolder.getContainerView());
            }
        } else if (view.equals(mViewHolder.getPermission())) {
            returnWebPage(view.getContext(), mPermissionUrl, 101);
        } else if (view.equals(mViewHolder.getAppPrivacy())) {
            returnWebPage(view.getContext(), mPrivacyUrl, 100);
        } else if (view.equals(mViewHolder.getAppFunction())) {
            returnWebPage(view.getContext(), mFunctionDescUrl, 102);
        }
    }


    @Override
    public String getLogTag() {
        return TAG;
    }
}
