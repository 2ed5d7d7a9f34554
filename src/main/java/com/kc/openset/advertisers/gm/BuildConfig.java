package com.kc.openset.advertisers.gm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.kc.openset.advertisers.gm";
  public static final String BUILD_TYPE = "release";

  public static final String ADVERTISERS_ADAPTER_VERSION = "6.8.4.0.1";
}
