// Stand-in for the ad SDK's init callback: how the SDK reports the outcome of init.
package com.kc.openset.listener;

public interface OSETInitListener {

    void onError(String error);

    void onSuccess();
}
