package com.bratevel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bratevel.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.88";
  public static final int VERSION_CODE = 102;
  public static final String API_BASES = "https://vpn.example/cabinet/api,https://vpn-mirror.example/cabinet/api";
  public static final String SITE = "https://vpn.example";
  public static final boolean PURCHASE_EXTERNAL = false;
  public static final boolean DIRECT_SITE_APK = true;
  public static final boolean DIRECT_TRIBUTE_APK = false;
  public static final String BOT = "ExampleVpn_bot";
  public static final boolean ENCRYPTED_DNS = true;
}
