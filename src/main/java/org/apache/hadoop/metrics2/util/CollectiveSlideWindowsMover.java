package org.apache.hadoop.metrics2.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.util.Time;

/**
 * One daemon thread that slides every registered SlideWindowCounter once a slice. The thread
 * starts with the first registration; unless threadAutoDie was given a negative wait, it ends
 * after that many milliseconds with no counter registered, and the next registration starts it
 * again.
 */
public class CollectiveSlideWindowsMover {
  private static final Log LOG = LogFactory.getLog(CollectiveSlideWindowsMover.class);

  private final long sliceInMillis;
  private final Set<SlideWindowCounter> counters =
      ConcurrentHashMap.<SlideWindowCounter>newKeySet();
  private long autoDieWait = -1;
  private Thread mover;

  public CollectiveSlideWindowsMover(int windowSize, TimeUnit unit, int numOfSlices) {
    this.sliceInMillis = Math.max(1, unit.toMillis(windowSize) / numOfSlices);
  }

  /** Milliseconds without counters after which the thread ends; negative for never. */
  public synchronized void threadAutoDie(long wait) {
    this.autoDieWait = wait;
  }

  public synchronized void registerSlideWindow(SlideWindowCounter counter) {
    counters.add(counter);
    if (mover == null) {
      mover = new Thread(new Runnable() {
        @Override
        public void run() {
          moveWindows();
        }
      }, "Slide windows mover");
      mover.setDaemon(true);
      mover.start();
    }
  }

  public void unregisterSlideWindowCounter(SlideWindowCounter counter) {
    counters.remove(counter);
  }

  private void moveWindows() {
    long idleSince = Time.monotonicNow();
    while (true) {
      try {
        Thread.sleep(sliceInMillis);
      } catch (InterruptedException e) {
        LOG.info("Slide windows mover interrupted, now exit.");
        synchronized (this) {
          mover = null;
        }
        return;
      }
      for (SlideWindowCounter counter : counters) {
        counter.slide();
      }
      synchronized (this) {
        long now = Time.monotonicNow();
        if (!counters.isEmpty()) {
          idleSince = now;
        } else if (autoDieWait >= 0 && now - idleSince >= autoDieWait) {
          mover = null;
          return;
        }
      }
    }
  }
}
