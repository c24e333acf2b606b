package com.ralsarex.educloud.ah.widget.calendar;

import com.ralsarex.lib.util.LogUtils;

/** Debug logging with a "TimesSquare" prefix. */
final class Logr {
  public static void d(String msg) {
    LogUtils.d("TimesSquare" + msg);
  }

  /**
   * String.format throws on a pattern that does not match args, before anything is logged.
   */
  public static void d(String msg, Object... args) {
    d(String.format(msg, args));
  }
}
