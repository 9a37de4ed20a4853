package org.belremex.simplenotepad.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.belremex.simplenotepad.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "post14";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.23";
}
