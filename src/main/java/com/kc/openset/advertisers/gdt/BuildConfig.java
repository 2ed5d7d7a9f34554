package com.kc.openset.advertisers.gdt;

public final class BuildConfig {
  public static final String ADVERTISERS_ADAPTER_VERSION = "4.640.1510.1";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.kc.openset.advertisers.gdt";
}
