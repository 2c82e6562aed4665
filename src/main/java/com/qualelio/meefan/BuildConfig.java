package com.qualelio.meefan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
 public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.qualelio.mifan";
  public final static String BUILD_TYPE = "release";
  public final static String VERSION_NAME = "1.10.9";
  public final static int VERSION_CODE = 670;
}
