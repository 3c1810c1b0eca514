package com.cybetix.immovie.legacy.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadHelper {
  private static Handler sMainHandler;

  static {
    // When no main Looper can be obtained, postOnMain runs the task synchronously on the caller's
    // thread.
    try {
      Looper mainLooper = Looper.getMainLooper();
      if (mainLooper != null) sMainHandler = new Handler(mainLooper);
    } catch (Throwable t) {
      // ignore
    }
  }

  public static void postOnMain(Runnable runnable) {
    if (runnable == null) return;
    if (sMainHandler != null) sMainHandler.post(runnable);
    else runnable.run();
  }
}
