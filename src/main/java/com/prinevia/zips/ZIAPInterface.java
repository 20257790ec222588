/*
 * Looks up configuration values by key through a native method, after the static initializer calls
 * Zcloud.no_op_load().
 */
package com.prinevia.zips;

public class ZIAPInterface
{
  static {
    Zcloud.no_op_load();
  }

  public static String getConfigValue(String key)
  {
    return getConfigValueFromNative(key);
  }

  private static native String getConfigValueFromNative(String key);
}
