package org.apache.hadoop.metrics2.util;

import java.util.concurrent.TimeUnit;

/**
 * A self-sliding SlideWindowCounter given by its window and slice sizes, e.g. a 5000 ms window of
 * 200 ms slices.
 */
public class SimpleSlideWindowCounter extends SlideWindowCounter {
  public SimpleSlideWindowCounter(int windowSize, int sliceSize, TimeUnit unit) {
    super(windowSize, unit, true, Math.max(1, windowSize / sliceSize));
  }
}
