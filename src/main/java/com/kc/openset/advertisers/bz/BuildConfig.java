package com.kc.openset.advertisers.bz;

public final class BuildConfig {
  public static final String ADVERTISERS_ADAPTER_VERSION = "5.2.1.6.1";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.kc.openset.advertisers.bz";
}
