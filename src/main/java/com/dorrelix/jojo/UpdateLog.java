/*
 * Sends info and warning lines to Android's Log under a single fixed tag, so all update messages
 * can be filtered together.
 */
package com.dorrelix.jojo;

import android.content.Context;
import android.util.Log;

/** The update manager's log, under one tag. */
final class UpdateLog {
  private static final String TAG = "adwatna-update";

  private UpdateLog() {}

  static void i(Context ctx, String msg) {
    Log.i(TAG, msg);
  }

  static void w(Context ctx, String msg, Throwable t) {
    Log.w(TAG, msg, t);
  }
}
