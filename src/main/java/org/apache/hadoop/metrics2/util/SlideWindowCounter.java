package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.util.Time;

/**
 * Counts what was recorded over the last window, the window cut into equal slices. Each slide
 * starts a new slice and drops the oldest. A self-sliding counter slides by the clock whenever it
 * is read or written; any other is slid by a CollectiveSlideWindowsMover.
 */
public class SlideWindowCounter {
  private final long windowSizeInMillis;
  private final long sliceInMillis;
  private final boolean selfSliding;
  private final long[] slices;
  private int current = 0;
  private long count = 0;
  private long currentSliceStart = Time.monotonicNow();

  public SlideWindowCounter(int windowSize, TimeUnit unit, boolean selfSliding, int numOfSlices) {
    this.windowSizeInMillis = unit.toMillis(windowSize);
    this.sliceInMillis = Math.max(1, windowSizeInMillis / numOfSlices);
    this.selfSliding = selfSliding;
    this.slices = new long[numOfSlices];
  }

  /** A fresh, empty counter with the window and slices of another. */
  public SlideWindowCounter(SlideWindowCounter other) {
    this.windowSizeInMillis = other.windowSizeInMillis;
    this.sliceInMillis = other.sliceInMillis;
    this.selfSliding = other.selfSliding;
    this.slices = new long[other.slices.length];
  }

  public synchronized void record(long value) {
    slideByClock();
    slices[current] += value;
    count += value;
  }

  /** The sum recorded over the window. */
  public synchronized long getCount() {
    slideByClock();
    return count;
  }

  public long getWindowSizeInMillis() {
    return windowSizeInMillis;
  }

  /** Starts a new slice, dropping the oldest. */
  public synchronized void slide() {
    current = (current + 1) % slices.length;
    count -= slices[current];
    slices[current] = 0;
  }

  private void slideByClock() {
    if (!selfSliding) {
      return;
    }
    long passed = (Time.monotonicNow() - currentSliceStart) / sliceInMillis;
    for (long i = 0; i < Math.min(passed, slices.length); i++) {
      slide();
    }
    currentSliceStart += passed * sliceInMillis;
  }
}
