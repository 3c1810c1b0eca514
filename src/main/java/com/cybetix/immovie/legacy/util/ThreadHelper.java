/*
 * Offers two dispatch points: postOnMain queues work on the main looper through one shared
 * Handler, and postIo hands work to a shared cached thread pool. Both ignore null runnables.
 */
package com.cybetix.immovie.legacy.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {
  private static Handler sMainHandler;
  private static final ExecutorService sIoExecutor = Executors.newCachedThreadPool();

  static {
    try {
      Looper mainLooper = Looper.getMainLooper();
      if (mainLooper != null) sMainHandler = new Handler(mainLooper);
    } catch (Throwable t) {
      // ignore
    }
  }

  public static void postOnMain(Runnable runnable) {
    if (runnable == null) return;
    // If no main Handler could be created, the task runs right away on the calling thread.
    if (sMainHandler != null) sMainHandler.post(runnable);
    else runnable.run();
  }

  /** Runs blocking work, such as network loads, on a background thread. */
  public static void postIo(Runnable runnable) {
    if (runnable == null) return;
    sIoExecutor.execute(runnable);
  }
}
