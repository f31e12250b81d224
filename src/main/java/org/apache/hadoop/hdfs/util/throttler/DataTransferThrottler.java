package org.apache.hadoop.hdfs.util.throttler;

import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.server.datanode.users.User;
import org.apache.hadoop.hdfs.util.Canceler;
import org.apache.hadoop.metrics2.util.SlideWindowCounter;
import org.apache.hadoop.util.Time;

/**
 * a class that manages the data transferring bandwidth by receiving the
 * actual used bandwidth report, and make necessary throttling
 */
public class DataTransferThrottler extends TunableThrottler {
  private final static Log LOG = LogFactory.getLog(DataTransferThrottler.class);

  private static final long SECOND_MILLIS = 1000;
  public static final long DEFAULT_PERIOD_MILLS = 500;

  // when set, the first tuning of a read throttler only resets the bandwidth to
  // the default limit instead of applying the quota
  private boolean skipFirstTuning = false;

  // the block id we are processing to debug simpler
  private long blockId;

  // the period extension is this multiple of the period; it lets unused reserve
  // from recent periods be carried over so backlogged requests can catch up
  private static int PERIOD_EXTENSION_MULTIPLE = 3;
  private long period;
  private long periodExtension; // == period * PERIOD_EXTENSION_MULTIPLE
  private long bytesPerPeriod; // the number of bandwidth per period
  private long curPeriodStart; // current period starting time
  private long curReserve; // remaining bytes can be sent in the period
  private long bytesAlreadyUsed;

  private ThrottleType throttleType;
  // the IO weight flag this throttler was created with, "" for none
  private String ioWeight = "";
  private SlideWindowCounter counter;

  /**
   * Our root throttler does not need to have the "throttle type".
   * But we still treat this throttler as normal throttler in the throttle tree which can be tuned.
   */
  public DataTransferThrottler(long bandwidthPerSec) {
    this(DEFAULT_PERIOD_MILLS, bandwidthPerSec, null, ThrottleType.GENERAL);
  }

  public DataTransferThrottler(long bandwidthPerSec, User user, ThrottleType throttleType) {
    this(DEFAULT_PERIOD_MILLS, bandwidthPerSec, user, throttleType);
  }

  /**
   * Constructor
   * @param period in milliseconds. Bandwidth is enforced over this period.
   * @param bandwidthPerSec bandwidth allowed in bytes per second.
   */
  public DataTransferThrottler(long period, long bandwidthPerSec, User user, ThrottleType type) {
    // The super constructor calls the overridden setBandwidth while period is still 0, so
    // bytesPerPeriod is 0 at that point. Line 68 recomputes it once period is set.
    super(bandwidthPerSec, user);

    this.curPeriodStart = Time.monotonicNow();
    this.period = period;
    // With the default 500 ms period this is 1500 ms.
    this.periodExtension = period * PERIOD_EXTENSION_MULTIPLE;
    // Worked example: 1,000,000 B/s over a 500 ms period gives 1,000,000 * 500 / 1000 = 500,000
    // bytes per period. Multiplying before dividing keeps the fraction. Rates below 1000/period
    // B/s truncate to 0 (1 B/s * 500 / 1000 = 0), and then throttle() can only return through
    // cancel or interrupt.
    this.bytesPerPeriod = bandwidthPerSec * period / SECOND_MILLIS;
    this.curReserve = this.bytesPerPeriod;
    this.throttleType = type;
  }

  /* Sets the period extension as a multiple of the period, i.e. how far the
   * throttler's quota can be burst.
   */
  public void setBurstExtension(int newExtent) {
    // newExtent is a multiple of the current period. For example, period 500 and newExtent 4 give
    // an extension of 2000 ms.
    this.periodExtension = this.period * newExtent;
  }

  /**
   * Sets period in milliseconds. Bandwidth enforcement will be subjected to
   * the new period from the current period start time and the enforced bandwidth
   * will be kept uniform. The new value takes effect starting from the next period.
   */
  public synchronized void setControlPeriod(long period) {
    // Tricky. Keep same percentage.
    this.periodExtension = this.periodExtension / this.period * period;
    this.bytesPerPeriod = this.bytesPerPeriod * period / this.period;
    // The extension is rescaled from the old period, so this assignment must come after it. For
    // example, 1500 / 500 * 200 = 600 keeps the multiple of 3. Any fraction of a period is
    // truncated.
    this.period = period;
  }

  /**
   * Sets throttling bandwidth. 
   */
  @Override
  public synchronized void setBandwidth(long bytesPerSecond) {
    // The parent check runs first, so a negative value throws before bytesPerPeriod changes.
    super.setBandwidth(bytesPerSecond);
    recalculateVars(bytesPerSecond);
  }

  /**
   * Updates and returns the instant bandwidth usage taken from the counter,
   * or null if this throttler is neither a read nor a write throttler.
   */
  @Override
  public ActualUsed updateActualUsed() {
    long currentActual = getInstantActualUsed();
    super.setActualUsed(currentActual);
    if (throttleType == ThrottleType.READ) {
      super.setActualRead(currentActual);
      return new ActualUsed(currentActual, currentActual, 0);
    }
    if (throttleType == ThrottleType.WRITE) {
      super.setActualWrite(currentActual);
      return new ActualUsed(currentActual, 0, currentActual);
    }
    // GENERAL throttlers still store actualUsed above but report nothing upward.
    return null;
  }

  /**
   * Leaf throttler has no sub throttler, so return null directly
   */
  public List<TunableThrottler> getSubThrottlers() {
    // Callers must handle null here, not an empty list.
    return null;
  }

  @Override
  public void registerThrottler(TunableThrottler child) {
    throw new RuntimeException("It should not register a bandwidth throttler to a throttler.");
  }

  @Override
  public void unregisterThrottler(TunableThrottler child) {
    throw new RuntimeException("It should not unregister a bandwidth throttler from a throttler.");
  }

  /**
   * Leaf throttler means there is no sub throttler, so it should not call this API.
   * @param readCount the count of read throttlers in the subtree
   * @param writeCount the count of write throttlers in the subtree
   * @param count total count of leaf throttlers in the subtree
   * These parameters are used for counting the number of read/write/total throttlers under current subtree.
   * The counts are increased from the leaf to the root layer by layer
   */
  @Override
  public int incrLeafThrottlersCount(int readCount, int writeCount, int count) {
    throw new RuntimeException("Inner error: this should not be called.");
  }

  @Override
  public int decrLeafThrottlersCount(int readCount, int writeCount, int count) {
    throw new RuntimeException("Inner error: this should not be called.");
  }

  @Override
  public int getReadThrottlersCount() {
    // A GENERAL leaf counts toward the leaf total but toward neither the read count nor the write
    // count.
    return throttleType == ThrottleType.READ ? 1 : 0;
  }

  @Override
  public int getWriteThrottlersCount() {
    return throttleType == ThrottleType.WRITE ? 1 : 0;
  }

  @Override
  public int getLeafThrottlersCount() {
    return 1;
  }

  public ThrottleType getThrottleType() {
    return throttleType;
  }

  public void setThrottleType(ThrottleType type) {
    throttleType = type;
  }

  /* update vars when necessary */
  private void recalculateVars(long bytesPerSecond) {
    this.bytesPerPeriod = bytesPerSecond * period / SECOND_MILLIS;
  }

  /**
   * used for leaf throttler to record the actual using throughput periodically
   */
  public SlideWindowCounter getCounter() {
    return counter;
  }

  public void setCounter(SlideWindowCounter counter) {
    Preconditions.checkNotNull(counter);
    this.counter = counter;
  }

  /**
   * get the instant actual throughput used by the read or write ops
   * @return actual used bytes per second
   */
  private long getInstantActualUsed() {
    if (counter == null) {
      LOG.error("Inner error: cannot get the statistic info of throttler since " +
          "the counter is not set and started!");
      return 0;
    }
    // Worked example: 3,000,000 bytes in a 2000 ms window gives 1500 bytes/ms, which is 1,500,000
    // B/s.
    float actualUsedInMillis = (float) (counter.getCount()) / counter.getWindowSizeInMillis();
    return (long) (actualUsedInMillis * SECOND_MILLIS);
  }

  /** Given the numOfBytes sent/received since last time throttle was called,
   * make the current thread sleep as needed so the throughput limit is 
   * guaranteed.
   *
   * Note that if another thread calls throttle(), it may be blocking
   * on a synchronization lock if bandwidth exceeded.  This is intentional
   * as a natural synchronization mechanism for, e.g., balancers. An
   * alternative is to compute bandwidth usage by each thread.
   *
   * @param numOfBytes number of bytes sent/received since last time throttle was called
   */
  public synchronized void throttle(long numOfBytes) {
    throttle(numOfBytes, null);
  }

  /** Given the numOfBytes sent/received since last time throttle was called,
   * make the current thread in sleep as needed to meet throughput limit. Return
   * asap when the canceler asks.
   *
   * Note that if another thread calls throttle(), it may be blocking
   * on a synchronization lock if bandwidth exceeded.  This is intentional
   * as a natural synchronization mechanism for, e.g., balancers. An
   * alternative is to compute bandwidth usage by each thread.
   *
   * @param numOfBytes number of bytes sent/received since last time throttle was called
   * @param canceler process canceler
   */
  public synchronized void throttle(long numOfBytes, Canceler canceler) {
    // Zero or negative input is a no-op and is not recorded in the counter.
    if ( numOfBytes <= 0 ) {
      return;
    }

    // The bytes are charged before any waiting. bytesAlreadyUsed holds the bytes of every call
    // still inside this method, including callers blocked in wait().
    curReserve -= numOfBytes;
    bytesAlreadyUsed += numOfBytes;

    while (curReserve <= 0) {
      // On cancel this returns at once. The bytes stay charged against curReserve and are not
      // recorded in the counter.
      if (canceler != null && canceler.isCancelled()) {
        bytesAlreadyUsed -= numOfBytes;
        return;
      }

      long now = Time.monotonicNow();
      // This marks this throttler and its ancestors as active, so isNeedy() holds for the next
      // second.
      updateTime(now);
      long curPeriodEnd = curPeriodStart + period;

      if ( now < curPeriodEnd ) {
        // Wait for next period so that curReserve can be increased.
        try {
          // wait() releases the monitor, so other callers can charge bytes while this one sleeps.
          wait( curPeriodEnd - now );
        } catch (InterruptedException ie) {
          // The interrupt flag is restored, and the call proceeds as if the reserve had been
          // granted.
          Thread.currentThread().interrupt();
          break;
        }
      } else if ( now < (curPeriodStart + periodExtension)) {
        // The period advances by one and adds one period's bytes. Inside the extension window,
        // each loop pass credits one elapsed period. For example, 1200 ms after the start, with
        // period 500, two periods are credited before waiting.
        curPeriodStart = curPeriodEnd;
        curReserve += bytesPerPeriod;
      } else {
        // discard the prev period. Throttler might not have
        // been used for a long time.
        curPeriodStart = now;
        // The window restarts at now. Bytes held by callers still inside throttle() come off the
        // fresh reserve. For example, 500,000 - 600,000 = -100,000, so the loop waits again.
        curReserve = bytesPerPeriod - bytesAlreadyUsed;
      }
    }

    // This call is no longer in flight, so its bytes leave the shared total.
    bytesAlreadyUsed -= numOfBytes;

    if (counter != null) {
      counter.record(numOfBytes);
    }
  }

  /**
   * Tune the bandwidth by the received quota. The new bandwidth is the quota,
   * but never lower than the larger of the fair share and the dynamic share.
   * @param quota the actual quota that is allocated by the upper the layer
   * @return the received quota
   */
  @Override
  public long tune(long quota) {
    // A read throttler uses the default limit here and ignores the quota. The quota is still
    // returned unchanged.
    if ((throttleType == ThrottleType.READ) && (skipFirstTuning)) {
      setBandwidth(User.UserIOSettings.DEFAULT_IO_SETTINGS.getLimit());
      if (skipFirstTuning) {
        skipFirstTuning = false;
      }
      return quota;
    }
    // The quota is floored at the larger share. For example, quota 2 MB with fair 3 MB and dynamic
    // 1 MB gives 3 MB. The return value is always the quota received, not the bandwidth set.
    long lowLimit = Math.max(getFairShare(), getDynamicShare());

    long newBandwidth = (quota > lowLimit) ? quota : lowLimit;

    setBandwidth(newBandwidth);
    return quota;
  }

  public String getIOWeight() {
    return ioWeight;
  }

  public void setIOWeight(String ioWeight) {
    this.ioWeight = ioWeight == null ? "" : ioWeight;
  }

  public long getBlockId() {
    return blockId;
  }

  public void setBlockId(long id) {
    this.blockId = id;
  }
}
