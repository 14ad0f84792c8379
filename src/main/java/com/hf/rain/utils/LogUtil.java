/*
 * Wraps Log.d under a fixed or caller-given tag, and the DEBUG constant gates both methods.
 */
package com.hf.rain.utils;

import android.util.Log;

public class LogUtil {

  private static final String TAG = "SceneBase";

  private static final boolean DEBUG = true;

  public static final void log(String str) {
    if (DEBUG) {
      Log.d(TAG, str);
    }
  }

  public static final void log(String tag, String msg) {
    if (DEBUG) {
      Log.d(tag, msg);
    }
  }
}
