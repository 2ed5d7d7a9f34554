/*
 * Drives a video-content feed supplied by a bridge. attach stores a session and bridge and, for
 * BaseVideoBridge instances, installs a callback interface whose queries and events route back
 * into this object. initAndLoad polls the upstream SDK's init state on the main-thread handler and
 * asks the bridge to load once that state is START_SUCCESS. Bridge events become listener calls,
 * with item bridges flattened into VideoItemInfo, and load or play errors are also uploaded as
 * error-track logs carrying session, advertiser, price and ad type. Host lifecycle calls are
 * forwarded to the bridge, and release clears the shared fields so later calls do nothing.
 */
package com.kc.openset.ad.base.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.kc.openset.ad.AdSession;
import com.kc.openset.ad.base.bridge.video.BaseVideoBridge;
import com.kc.openset.ad.base.bridge.video.VideoBridgeInterface;
import com.kc.openset.ad.base.bridge.video.VideoContentBridge;
import com.kc.openset.ad.base.bridge.video.VideoContentItemBridge;
import com.kc.openset.ad.config.AdType;
import com.kc.openset.bean.InitConfigBean;
import com.kc.openset.bean.OSETLogUploadBean;
import com.kc.openset.bean.VideoItemInfo;
import com.kc.openset.config.InitConfigManager;
import com.kc.openset.config.SdkSettings;
import com.kc.openset.constant.LogUploadType;
import com.kc.openset.util.ContextUtils;
import com.kc.openset.util.OsetLogger;
import com.kc.openset.video.VideoTubeDramaMode;
import com.od.log.LogUploader;
import com.qihoo.SdkProtected.OSETSDK.a_2;

@a_2
public class VideoContentLoad {

    /**
     * Bound to the main looper, so the delayed initAndLoad re-checks run on the UI thread; release
     * empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private VideoContentStatusListener statusListener;
    private VideoContentBridge videoBridge;
    /**
     * Fallback drama mode, returned when there is no listener or the listener returns null.
     */
    public static final  VideoTubeDramaMode DEFAULT_DRAMA_MODE = VideoTubeDramaMode.HOME;

    private AdSession adSession;
    /**
     * Read only by resolveAdType, which maps it to the ad type value written into uploaded logs.
     */
    private AdType adType;

    public void setStatusListener(VideoContentStatusListener listener) {
        this.statusListener = listener;
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    /**
     * Call this before initAndLoad: loading goes through the stored bridge, and the retry log
     * lines read the stored session. Attaching again binds a fresh callback interface to the new
     * bridge.
     */
    public void attach(AdSession adSession, VideoContentBridge videoBridge) {
        this.adSession = adSession;
        this.videoBridge = videoBridge;
        // Only bridges extending BaseVideoBridge get the callback interface; events from any other
        // bridge never reach the listener through this class.
        bindBridge();
    }

    private void loadVideoContent() {
        if (videoBridge != null) {
            videoBridge.loadVideoContent();
        }
    }

    private void bindBridge() {
        if (videoBridge != null) {
            if (videoBridge instanceof BaseVideoBridge) {
                ((BaseVideoBridge) videoBridge).bindBridgeInterface(new VideoBridgeInterface() {
                    @Override
                    public Context getContext() {
                        return VideoContentLoad.this.getAppContext();
                    }

                    @Override
                    public String getPosId() {
                        return VideoContentLoad.this.getAdId();
                    }

                    @Override
                    public String getUserId() {
                        return VideoContentLoad.this.getUserId();
                    }

                    @Override
                    public int getFreeEpisodeCount() {
                        return VideoContentLoad.this.getFreeEpisodeCount();
                    }

                    @Override
                    public int getUnlockEpisodeCount() {
                        return VideoContentLoad.this.getUnlockEpisodeCount();
                    }

                    @Override
                    public VideoTubeDramaMode getTubeDramaMode() {
                        return VideoContentLoad.this.getTubeDramaMode();
                    }

                    @Override
                    public void doTask() {
                        VideoContentLoad.this.notifyTask();
                    }

                    @Override
                    public void doVideoLoadSuccess(Fragment fragment) {
                        VideoContentLoad.this.notifyLoadSuccess(fragment);
                    }

                    @Override
                    public void doVideoLoadFailed(String errorCode, String errorMsg) {
                        VideoContentLoad.this.notifyLoadFail(errorCode, errorMsg);
                    }

                    @Override
                    public void doVideoStart(VideoContentItemBridge itemBridge) {
                        VideoContentLoad.this.notifyVideoStart(itemBridge);
                    }

                    @Override
                    public void doVideoPaused(VideoContentItemBridge itemBridge) {
                        VideoContentLoad.this.notifyVideoPaused(itemBridge);
                    }

                    @Override
                    public void doVideoResume(VideoContentItemBridge itemBridge) {
                        VideoContentLoad.this.notifyVideoResume(itemBridge);
                    }

                    @Override
                    public void doVideoCompleted(VideoContentItemBridge itemBridge) {
                        VideoContentLoad.this.notifyVideoCompleted(itemBridge);
                    }

                    @Override
                    public void doVideoError(VideoContentItemBridge itemBridge, String errorCode, String errorMsg) {
                        // Play errors are uploaded with stage "play" before the listener hears of
                        // them.
                        VideoContentLoad.this.reportVideoError(itemBridge, errorCode, errorMsg);
                    }
                });
            }
        }
    }

    public void setHidden(boolean hidden) {
        if (videoBridge != null) {
            videoBridge.onHiddenChanged(hidden);
        }
    }

    public void setUserVisible(boolean isUserVisibleHint) {
        if (videoBridge != null) {
            videoBridge.setUserVisibleHint(isUserVisibleHint);
        }
    }

    public void onResume() {
        if (videoBridge != null) {
            videoBridge.onResume();
        }
    }

    public void onPause() {
        if (videoBridge != null) {
            videoBridge.onPause();
        }
    }

    public void onTaskFinish() {
        if (videoBridge != null) {
            videoBridge.onTaskFinish();
        }
    }

    /**
     * Returns the bridge's answer, or false when nothing is attached or after release, so the host
     * then handles back itself.
     */
    public boolean onBackPress() {
        if (videoBridge != null) {
            return videoBridge.onBackPress();
        }
        return false;
    }

    /**
     * Drops the listener, session and bridge, and the retries already posted to the handler.
     * Later lifecycle calls become no-ops and callbacks are silent.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        statusListener = null;
        adSession = null;
        videoBridge = null;
    }

    private void notifyTask() {
        if (statusListener != null) {
            statusListener.doTask();
        }
    }

    private void notifyLoadSuccess(Fragment fragment) {
        if (statusListener != null) {
            statusListener.onLoadSuccess(fragment);
        }
    }

    private void notifyLoadFail(String errorCode, String errorMsg) {
        // The upload still runs when there is no listener, but reportError does nothing once the
        // session is null, as after release.
        reportError(errorCode, errorMsg, getLoadAction());
        if (statusListener != null) {
            statusListener.onLoadFail(errorCode, errorMsg);
        }
    }

    private void notifyVideoPaused(VideoContentItemBridge itemBridge) {
        if (statusListener != null) {
            VideoItemInfo itemInfo = buildItemInfo(itemBridge);
            statusListener.doVideoPaused(itemInfo);
        }
    }

    private void notifyVideoResume(VideoContentItemBridge itemBridge) {
        if (statusListener != null) {
            VideoItemInfo itemInfo = buildItemInfo(itemBridge);
            statusListener.doVideoResume(itemInfo);
        }
    }

    private void notifyVideoStart(VideoContentItemBridge itemBridge) {
        if (statusListener != null) {
            VideoItemInfo itemInfo = buildItemInfo(itemBridge);
            statusListener.doVideoStart(itemInfo);
        }
    }

    private void notifyVideoCompleted(VideoContentItemBridge itemBridge) {
        if (statusListener != null) {
            VideoItemInfo itemInfo = buildItemInfo(itemBridge);
            statusListener.doVideoCompleted(itemInfo);
        }
    }

    private void reportVideoError(VideoContentItemBridge itemBridge, String errorCode, String errorMsg) {
        reportError(errorCode, errorMsg, getPlayTag());
        if (statusListener != null) {
            VideoItemInfo itemInfo = buildItemInfo(itemBridge);
            statusListener.doVideoError(itemInfo, errorCode, errorMsg);
        }
    }

    /**
     * A null item bridge yields a non-ad item with empty id and position 0, so listeners never
     * receive null.
     */
    private VideoItemInfo buildItemInfo(VideoContentItemBridge itemBridge) {
        VideoItemInfo itemInfo = new VideoItemInfo();
        itemInfo.setAd(itemBridge != null && itemBridge.isAd());
        itemInfo.setId(itemBridge != null ? itemBridge.getId() : "");
        itemInfo.setPosition(itemBridge != null ? itemBridge.getPosition() : 0);
        return itemInfo;
    }

    /**
     * Non-positive listener values fall back to 5: a listener returning 0 gives 5, one returning 8
     * gives 8.
     */
    private int getFreeEpisodeCount() {
        if (statusListener != null) {
            int count = statusListener.getFreeEpisodeCount();
            return count > 0 ? count : 5;
        }
        return 5;
    }

    /**
     * Same rule with a fallback of 3: a listener returning -1 gives 3, one returning 4 gives 4.
     */
    private int getUnlockEpisodeCount() {
        if (statusListener != null) {
            int count = statusListener.getUnlockEpisodeCount();
            return count > 0 ? count : 3;
        }
        return 3;
    }

    private VideoTubeDramaMode getTubeDramaMode() {
        if (statusListener != null) {
            VideoTubeDramaMode mode = statusListener.getTubeDramaMode();
            return mode != null ? mode : DEFAULT_DRAMA_MODE;
        }
        return DEFAULT_DRAMA_MODE;
    }

    private Context getAppContext() {
        return ContextUtils.getContext();
    }

    private String getAdId() {
        // Empty string when no session is attached or after release.
        return adSession != null ? adSession.getPosId() : "";
    }

    private String getParentAdId() {
        return videoBridge != null ? videoBridge.getParentAdId() : "";
    }

    private String getUserId() {
        return SdkSettings.getUserId();
    }

    private String getAdvertisers() {
        return videoBridge != null ? videoBridge.getAdvertisers() : "";
    }

    private int getPrice() {
        return videoBridge != null ? videoBridge.getPrice() : 0;
    }

    /**
     * Unlike the neighbouring getters, yields null rather than an empty string when there is no
     * bridge.
     */
    private String getRawPrice() {
        return videoBridge != null ? videoBridge.getRawPrice() : null;
    }

    /**
     * Only the four video-content types pass through unchanged; every other value maps to
     * AD_TYPE_NO.
     */
    private AdType resolveAdType() {
        switch (adType) {
            case AD_TYPE_VIDEO_CONTENT_RECOMMEND:
                return AdType.AD_TYPE_VIDEO_CONTENT_RECOMMEND;
            case AD_TYPE_VIDEO_CONTENT_POPULAR:
                return AdType.AD_TYPE_VIDEO_CONTENT_POPULAR;
            case AD_TYPE_VIDEO_CONTENT_DISCOVER:
                return AdType.AD_TYPE_VIDEO_CONTENT_DISCOVER;
            case AD_TYPE_VIDEO_CONTENT_TUBE:
                return AdType.AD_TYPE_VIDEO_CONTENT_TUBE;
            default:
                return AdType.AD_TYPE_NO;
        }
    }

    private String getTag() {
        return "VideoContentLoad";
    }

    private String getLoadAction() {
        return "load";
    }

    private String getPlayTag() {
        return "play";
    }

    private String getOtherTag() {
        return "other";
    }

    /**
     * Polls the upstream SDK state every 100 ms until it reaches START_SUCCESS, then loads once.
     * There is no retry limit: a state that never settles keeps re-posting. After
     * INIT_STATUS_START_FAIL, start is called again and the same re-check is scheduled.
     */
    public void initAndLoad() {
        // The global SDK init must finish before the per-advertiser state is examined; until then
        // the whole check is rescheduled every 100 ms.
        if (SdkSettings.isInitFinished()) {
            // The config is looked up by the advertiser string the bridge reports; a null result
            // means that upstream was never set up, reported as error 70015 with no retry.
            InitConfigBean configBean = InitConfigManager.getInitConfig(getAdvertisers());
            if (configBean != null) {
                switch (configBean.getInitStatus()) {
                    case INIT_STATUS_INIT_FAIL:
                        OsetLogger.info(getTag(), "初始化状态判断->初始化结束,初始化失败了，继续去调用初始化方法");
                        configBean.getAdapter().init(configBean.getContext(), configBean.getAppId());
                        // falls through: retry after the delay
                    case INIT_STATUS_INITIALIZING:
                    case INIT_STATUS_STARTING:
                        OsetLogger.info(getTag(), "初始化状态判断->初始化还未结束，延迟加载" + adSession.toString());
                        handler.postDelayed(this::initAndLoad, 100);
                        break;
                    // Initialized but not started: start is requested and the check repeats, and
                    // the next pass acts on whatever state start leaves.
                    case INIT_STATUS_INIT_SUCCESS:
                        configBean.getAdapter().start(configBean.getContext(), configBean.getAppId());
                        handler.postDelayed(this::initAndLoad, 100);
                        break;
                    case INIT_STATUS_START_FAIL:
                        OsetLogger.info(getTag(), "初始化状态判断->start结束,start失败了，继续去调用start方法");
                        configBean.getAdapter().start(configBean.getContext(), configBean.getAppId());
                        handler.postDelayed(this::initAndLoad, 100);
                        break;
                    case INIT_STATUS_START_SUCCESS:
                        OsetLogger.info(getTag(), "初始化状态判断->初始化结束，初始化成功，开始加载视频内容");
                        // The only branch that loads; every other branch either reposts the check
                        // or reports an error.
                        loadVideoContent();
                        break;
                    // Any remaining status is treated as an upstream that was never initialized
                    // and is reported as error 70015, without rescheduling.
                    default:
                        OsetLogger.error(getTag(), configBean.getAdvertiser() + "这个上游没有调用sdk初始化，也就是没有在媒体处配置这个上游的appid");
                        reportError(String.valueOf(70015), configBean.getAdvertiser() + "这个上游没有调用sdk初始化，也就是没有在媒体处配置这个上游的appid。", getLoadAction());
                        break;
                }
            } else {
                OsetLogger.error(getTag(), getAdvertisers() + "这个上游没有调用sdk初始化，也就是没有在媒体处配置这个上游的appid");
                reportError(String.valueOf(70015), getAdvertisers() + "这个上游没有调用sdk初始化，也就是没有在媒体处配置这个上游的appid。", getLoadAction());
            }
        } else {
            OsetLogger.info(getTag(), "初始化状态判断->初始化流程还未结束，m延迟加载" + adSession.toString());
            handler.postDelayed(this::initAndLoad, 100);
        }
    }

    /**
     * Fills the bean's shared fields from the session, bridge and SDK settings, then hands it to
     * LogUploader. The session is read here without a null check; reportError checks it before
     * calling.
     */
    public void uploadLog(OSETLogUploadBean logUploadBean) {
        logUploadBean.setPosId(getAdId());
        logUploadBean.setRequestId(adSession.getRequestId());
        logUploadBean.setRequestTime(adSession.getRequestTime());
        logUploadBean.setAdvertisers(getAdvertisers());
        logUploadBean.setUserId(getUserId());
        logUploadBean.setAdType(resolveAdType().getValue());
        logUploadBean.setAppKey(SdkSettings.getAppKey());
        logUploadBean.setGroupId(adSession.getGroupId());

        // Price and raw price are set on every log except error-track logs whose stage is "other";
        // a "load" or "play" error log still carries them.
        if (logUploadBean.getLogType() != LogUploadType.ERROR_TRACK || !getOtherTag().equals(logUploadBean.getErrorStage())) {
            logUploadBean.setPrice(String.valueOf(getPrice()));
            logUploadBean.setRawPrice(getRawPrice());
        }

        logUploadBean.setStrategyId(adSession.getStrategyId());
        logUploadBean.setParentAdId(getParentAdId());
        LogUploader.upload(logUploadBean);
    }

    /**
     * Also stores the code and message on the session, so it holds the latest error; callers in
     * this class pass "load" or "play" as the tag.
     */
    public void reportError(String errorCode, String errorMsg, String tag) {
        if (adSession == null) {
            return;
        }

        OSETLogUploadBean logUploadBean = new OSETLogUploadBean();
        logUploadBean.setLogType(LogUploadType.ERROR_TRACK);
        logUploadBean.setErrorCode(errorCode);
        logUploadBean.setErrorStage(tag);
        logUploadBean.setErrorMessage(errorMsg);

        adSession.setErrorCode(errorCode);
        adSession.setErrorMessage(errorMsg);
        uploadLog(logUploadBean);
    }
}
