/*
 * Callback contract that VideoContentLoad uses toward the host: load results, a task signal,
 * per-item playback events as VideoItemInfo, and three configuration queries that are read each
 * time the bridge asks for them.
 */
package com.kc.openset.ad.base.video;

import android.support.v4.app.Fragment;

import com.kc.openset.bean.VideoItemInfo;
import com.kc.openset.video.VideoTubeDramaMode;
import com.qihoo.SdkProtected.OSETSDK.a_2;

@a_2
public interface VideoContentStatusListener {

    /**
     * Forwarded unchanged from the bridge's doTask; it carries no arguments.
     */
    void doTask();

    /**
     * 视频内容加载成功回调
     */
    void onLoadSuccess(Fragment fragment);

    /**
     * 视频内容加载失败回调
     */
    void onLoadFail(String code, String message);

    /**
     * 获取免费集数配置
     */
    int getFreeEpisodeCount();

    /**
     * 获取解锁集数配置
     */
    int getUnlockEpisodeCount();

    /**
     * 获取追剧模式配置
     */
    VideoTubeDramaMode getTubeDramaMode();

    /**
     * 视频开始播放回调
     */
    void doVideoStart(VideoItemInfo videoItemInfo);

    /**
     * 视频暂停回调
     */
    void doVideoPaused(VideoItemInfo videoItemInfo);

    /**
     * 视频恢复回调
     */
    void doVideoResume(VideoItemInfo videoItemInfo);

    /**
     * 视频播放完成回调
     */
    void doVideoCompleted(VideoItemInfo videoItemInfo);

    /**
     * 视频播放错误回调
     */
    void doVideoError(VideoItemInfo videoItemInfo, String errorCode, String errorMsg);
}
