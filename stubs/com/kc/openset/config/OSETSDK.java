// Stand-in for the ad SDK's entry point: the ad service is not rebuilt here, and there is no ad
// network to reach. It keeps what the app hands it, and its init always reports failure.
package com.kc.openset.config;

import android.content.Context;

import com.kc.openset.config.controller.OSETCustomController;
import com.kc.openset.listener.OSETInitListener;

public class OSETSDK {

    private static final OSETSDK INSTANCE = new OSETSDK();

    private String userId;
    private OSETCustomController customController;
    private Context context;
    private String appKey;

    public static OSETSDK getInstance() {
        return INSTANCE;
    }

    public OSETSDK setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public OSETSDK setCustomController(OSETCustomController customController) {
        this.customController = customController;
        return this;
    }

    public void init(Context context, String appKey, OSETInitListener listener) {
        this.context = context;
        this.appKey = appKey;
        listener.onError("no ad network in this build");
    }
}
