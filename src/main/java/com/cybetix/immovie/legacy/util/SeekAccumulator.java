/*
 * Merges a run of relative seek steps into one absolute target, clamped to 0..duration, which
 * callers read with getTarget or take with commit.
 */
package com.cybetix.immovie.legacy.util;

/**
 * 混合寻址逻辑合并处理单位，累积变化量，输出单次跳转的目标Seek位置。
 */
public final class SeekAccumulator {
  private long basePositionMs;
  private long accumulatedDeltaMs;
  private long targetPositionMs = -1L;

  public long update(long currentPositionMs, long durationMs, long deltaMs) {
    // A non-positive duration returns -1 and leaves the state untouched.
    if (durationMs <= 0) return -1L;

    boolean isDirectionChanged =
        accumulatedDeltaMs != 0L && (deltaMs > 0) != (accumulatedDeltaMs > 0);
    // Re-bases when nothing is pending, after a zero sum, or when the direction reverses. At 10000
    // of 60000, two steps of +5000 give 20000; a following -5000 re-bases on 20000 and gives
    // 15000.
    if (targetPositionMs < 0 || accumulatedDeltaMs == 0L || isDirectionChanged) {
      basePositionMs = targetPositionMs >= 0 ? targetPositionMs : clamp(currentPositionMs, durationMs);
      accumulatedDeltaMs = 0L;
    }
    accumulatedDeltaMs += deltaMs;
    targetPositionMs = clamp(basePositionMs + accumulatedDeltaMs, durationMs);
    return targetPositionMs;
  }

  public long getTarget() {
    return targetPositionMs;
  }

  public long getAccumulatedDeltaMs() {
    return accumulatedDeltaMs;
  }

  public boolean hasPendingSeek() {
    return targetPositionMs >= 0;
  }

  public long commit() {
    long target = targetPositionMs;
    reset();
    return target;
  }

  public void reset() {
    basePositionMs = 0L;
    accumulatedDeltaMs = 0L;
    targetPositionMs = -1L;
  }

  private static long clamp(long value, long durationMs) {
    return Math.max(0L, Math.min(durationMs, value));
  }
}
