/*
 * Forwards tagged messages to android.util.Log at info, debug, warning and error level; if that
 * call throws, the message is printed to standard output instead, or to standard error for errors.
 */
package com.cybetix.immovie.legacy.util;

import android.util.Log;

/**
 * 兼容<code>android.util.Log</code>的日志输出类，不可用时输出到控制台。
 */
public class LogHelper {
 public static void i(String tag, String msg) {
  try {
   Log.i(tag, msg);
  } catch (Throwable t) {
   System.out.println("[" + tag + "] " + msg);
  }
 }

 public static void d(String tag, String msg) {
  try {
   Log.d(tag, msg);
  } catch (Throwable t) {
   System.out.println("[" + tag + "] " + msg);
  }
 }

 public static void w(String tag, String msg) {
  try {
   Log.w(tag, msg);
  } catch (Throwable t) {
   System.out.println("[" + tag + "] " + msg);
  }
 }

 public static void e(String tag, String msg, Throwable t) {
  try {
   Log.e(tag, msg, t);
  } catch (Throwable ignored) {
   // Only the throwable's message is printed here, not its stack trace.
   System.err.println("[" + tag + "] " + msg + (t != null ? ": " + t.getMessage() : ""));
  }
 }
}
