// Stand-in for the ad SDK's privacy controller: the questions that the SDK asks the app before it
// reads device data, which the app answers by overriding them.
package com.kc.openset.config.controller;

import android.location.Location;

import java.util.List;

public abstract class OSETCustomController {

    public abstract boolean canReadLocation();

    public abstract Location getLocation();

    public abstract boolean canUsePhoneState();

    public abstract String getImei();

    public abstract boolean canUseNetworkState();

    public abstract boolean canReadInstalledPackages();

    public abstract boolean canUseStoragePermission();

    public abstract List<String> getInstalledPackages();

    public abstract String getAndroidId();

    public abstract String getMacAddress();

    public abstract String getOaid();

    public abstract boolean canUseMacAddress();

    public abstract boolean canUseOaid();

    public abstract boolean canUsePersonalizedAd();
}
