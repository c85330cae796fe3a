package com.calbetec;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.artstudio.text.photo.editor.pic.edit";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comartstudiotextphotoeditorpicedit";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
}
