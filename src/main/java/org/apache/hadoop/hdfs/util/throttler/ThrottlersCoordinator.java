/*
 * Divides IO bandwidth among the child throttlers of one node in a tree of throttlers, in
 * proportion to each child's weight. Registering a child adds its weight to the total, pushes read
 * and write leaf counts up the parent chain, and attaches each leaf's counter to a shared
 * slide-window mover. It then recomputes every child's fair and dynamic share and sets the new
 * child's bandwidth. Both shares are split in rounds: children whose weighted share falls outside
 * their guaranteed-to-limit range are pinned to that bound, and the rest of the share is divided
 * again among the others. tune() later splits a quota among needy, active children; registerLock
 * guards the child list and creation of the mover, while updateLock guards leaf-count propagation.
 */
package org.apache.hadoop.hdfs.util.throttler;

import com.google.common.annotations.VisibleForTesting;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.server.datanode.users.User;
import org.apache.hadoop.metrics2.util.CollectiveSlideWindowsMover;

/**
 * Class was used for allocating IO bandwidth between its subclasses, by their
 * leaf throttlers number.
 */
public class ThrottlersCoordinator extends TunableThrottler {
  private static final Log LOG = LogFactory.getLog(ThrottlersCoordinator.class);

  /**
   * Sum of the weights of all registered children, whether active or not; it is the starting
   * denominator for both share splits and is changed under registerLock.
   */
  private AtomicInteger weightNormalizer = new AtomicInteger();
  // dynaWeightNormalizer is total weight of "active" children, only children
  // who's getLeafThrottlersCount() is > 0 counts.
  private AtomicInteger dynaWeightNormalizer = new AtomicInteger();
  /**
   * Read and write leaf throttlers anywhere below this node; a zero total marks the node as
   * inactive for dynamic sharing and tuning.
   */
  private AtomicInteger readThrottlersCount = new AtomicInteger();
  private AtomicInteger writeThrottlersCount = new AtomicInteger();
  /**
   * Shared mover that slides every leaf's counter window; it is created on the first leaf
   * registration unless one was supplied through setSlideWindowsMover.
   */
  private CollectiveSlideWindowsMover windowsMover;
  /**
   * Together with unit and slices this gives a 1000 ms window cut into 50 slices of 20 ms each.
   */
  public static final int windowSize = 1000;
  public static final TimeUnit unit = TimeUnit.MILLISECONDS;
  public static final int slices = 50;
  /**
   * Three minutes, 180000 ms, passed to threadAutoDie when this class creates the mover.
   */
  private static final long autoDieWait = 3 * 60 * 1000L;
  // protect updating counter and counting leaf throttlers.
  private Lock updateLock = new ReentrantLock();
  // protect registering and unregistering throttlers.
  private Lock registerLock = new ReentrantLock();
  /**
   * When true, a newly registered READ leaf starts at the default IO limit rather than at its
   * computed fair share.
   */
  private boolean skipFirstTuning = false;

  public ThrottlersCoordinator(long bandwidth, User user) {
    super(bandwidth, user);
  }

  /**
   * Set windowsMover for use tune(quota).
   * @param windowsMover
   */
  public synchronized void setSlideWindowsMover(CollectiveSlideWindowsMover windowsMover) {
    this.windowsMover = windowsMover;
  }

  /**
   * Ordering matters: the child is added and weighted first, so the share recomputation below
   * already includes it before its bandwidth is set.
   */
  @Override
  public void registerThrottler(TunableThrottler throttler) {
    try {
      registerLock.lock();
      super.registerThrottler(throttler);
      weightNormalizer.addAndGet(throttler.getWeight());
    } finally {
      registerLock.unlock();
    }
    // Only DataTransferThrottler instances count as leaves; BALANCE and GENERAL leaves change no
    // counts but their counters are still registered with the mover.
    if (throttler instanceof DataTransferThrottler) {
      DataTransferThrottler leafThrottler = (DataTransferThrottler) throttler;
      if (leafThrottler.getThrottleType() == ThrottleType.READ) {
        incrLeafThrottlersCount(1, 0, leafThrottler.getWeight());
      } else if (leafThrottler.getThrottleType() == ThrottleType.WRITE) {
        incrLeafThrottlersCount(0, 1, leafThrottler.getWeight());
      }
      try {
        registerLock.lock();
        // Lazily create the background slide-window mover.
        if (windowsMover == null) {
          windowsMover = new CollectiveSlideWindowsMover(windowSize, unit, slices);
          windowsMover.threadAutoDie(autoDieWait);
        }
      } finally {
        registerLock.unlock();
      }
      try {
        windowsMover.registerSlideWindow(leafThrottler.getCounter());
      } catch (Exception e) {
        LOG.error("Cannot register throttler may because there's something wrong with the" +
           " background slide-window mover thread: " + e.getMessage());
      }
    } else if (throttler.getLeafThrottlersCount() > 0) {
      incrLeafThrottlersCount(throttler.getReadThrottlersCount(),
          throttler.getWriteThrottlersCount(), throttler.getWeight());
    }
    // Re-splits this node's current shares so that every child, including the new one, is given a
    // fair and dynamic share.
    updateFairShare(getFairShare());
    updateDynamicShare(getDynamicShare());
    if (skipFirstTuning &&
        throttler instanceof DataTransferThrottler &&
        ((DataTransferThrottler) throttler) .getThrottleType() == ThrottleType.READ) {
      throttler.setBandwidth(User.UserIOSettings.DEFAULT_IO_SETTINGS.getLimit());
    } else {
      throttler.setBandwidth(throttler.getFairShare());
    }
  }

  @Override
  public void unregisterThrottler(TunableThrottler throttler) {
    // Mirrors registration but does not recompute the remaining children's shares.
    try {
      registerLock.lock();
      super.unregisterThrottler(throttler);
      weightNormalizer.addAndGet(-throttler.getWeight());
    } finally {
      registerLock.unlock();
    }
    if (throttler instanceof DataTransferThrottler) {
      DataTransferThrottler leafThrottler = (DataTransferThrottler) throttler;
      if (leafThrottler.getThrottleType() == ThrottleType.READ) {
        decrLeafThrottlersCount(1, 0, leafThrottler.getWeight());
      } else if (leafThrottler.getThrottleType() == ThrottleType.WRITE) {
        decrLeafThrottlersCount(0, 1, leafThrottler.getWeight());
      }
      // A registered leaf means the mover already exists, either supplied or created during that
      // leaf's registration.
      windowsMover.unregisterSlideWindowCounter(leafThrottler.getCounter());
    } else if (throttler.getLeafThrottlersCount() > 0) {
      decrLeafThrottlersCount(throttler.getReadThrottlersCount(),
          throttler.getWriteThrottlersCount(), throttler.getWeight());
    }
  }

  @Override
  public void updateFairShare(long fairShare) {
    super.updateFairShare(fairShare);
    // Each child is divided against the total weight of all children.
    updateFairShareUsingFairAlgorithm(getSubThrottlers(), weightNormalizer.get(), fairShare, false);
  }

  /**
   * update subThrottler's fairShare by its weight, using fair algorithm.
   * This process may execute much more once than expected and request
   * considerable overhead, use with caution.
   * @param throttlerList
   * @param weightNormalizer
   * @param share
   * @param finalRound
   */
  @VisibleForTesting
  static void updateFairShareUsingFairAlgorithm(List<TunableThrottler> throttlerList,
      int weightNormalizer, long share, boolean finalRound) {
    // Example: share 100, weights A=1, B=1, C=2, normalizer 4; A has guaranteed 30, B has limit
    // 10. A's 25 is raised to 30, B's 25 is cut to 10, leaving 60 and weight 2. Then C gets
    // 2/2*60=60 in a clamping round and the same 60 in the final round, for a total of 100.
    if (throttlerList != null) {
      // share and weightNormalizer will change in next round for those throttler
      // do not be allotted,  make next round use the updated.
      long tmpShare = share;
      int tmpWeightNormalizer = weightNormalizer;
      List<TunableThrottler> subList = new LinkedList<>();
      // The final round does no clamping; it is reached only after a round in which no child was
      // pinned.
      if (finalRound) {
        for (TunableThrottler throttler : throttlerList) {
          long subFairShare =
              (long) ((float) throttler.getWeight() / weightNormalizer * share);
          throttler.updateFairShare(subFairShare);
        }
      } else {
        boolean needAnotherRound = false;
        for (TunableThrottler throttler : throttlerList) {
          long subFairShare =
              (long) ((float) throttler.getWeight() / weightNormalizer * share);
          long guaranteed = throttler.getGuaranteed();
          long limited = throttler.getLimit();
          // A pinned child's amount and weight leave the pool, so the next round divides only what
          // is left among the remaining children.
          if (subFairShare < guaranteed) {
            tmpShare -= guaranteed;
            tmpWeightNormalizer -= throttler.getWeight();
            throttler.updateFairShare(guaranteed);
            needAnotherRound = true;
          } else if (subFairShare > limited) {
            tmpShare -= limited;
            tmpWeightNormalizer -= throttler.getWeight();
            throttler.updateFairShare(limited);
            needAnotherRound = true;
          } else {
            subList.add(throttler);
          }
        }
        // Recursion stops once a round pins nothing: the next call is final. If every child was
        // pinned, the next call gets an empty list and does nothing.
        ThrottlersCoordinator.updateFairShareUsingFairAlgorithm(subList,
            tmpWeightNormalizer, tmpShare, !needAnotherRound);
      }
    }
  }

  @Override
  public void updateDynamicShare(long dynamicShare) {
    super.updateDynamicShare(dynamicShare);
    // Also starts from the total static weight; children with no leaves are dropped in the first
    // round, so later rounds split only among active children.
    updateDynamicShareUsingFairAlgorithm(getSubThrottlers(), weightNormalizer.get(), dynamicShare,
        false);
  }

  /**
   * Same as {@link ThrottlersCoordinator#updateFairShareUsingFairAlgorithm}
   * @param throttlerList
   * @param weightNormalizer
   * @param share
   * @param finalRound
   */
  @VisibleForTesting
  static void updateDynamicShareUsingFairAlgorithm(List<TunableThrottler> throttlerList,
      int weightNormalizer, long share, boolean finalRound) {
    if (throttlerList != null) {
      // share and weightNormalizer will change in next round for those throttler
      // do not be allotted,  make next round use the updated.
      long tmpShare = share;
      int tmpWeightNormalizer = weightNormalizer;
      List<TunableThrottler> subList = new LinkedList<>();
      if (finalRound) {
        for (TunableThrottler throttler : throttlerList) {
          long subDynamicShare =
              (long) ((float) throttler.getWeight() / weightNormalizer * share);
          throttler.updateDynamicShare(subDynamicShare);
        }
      } else {
        boolean needAnotherRound = false;
        for (TunableThrottler throttler : throttlerList) {
          // Example: weights 1 and 1, share 100, one child without leaves. It gets 0 and its
          // weight is dropped, and the active child ends with 1/1*100=100 rather than 50.
          if (throttler.getLeafThrottlersCount() == 0) {
            tmpWeightNormalizer -= throttler.getWeight();
            throttler.updateDynamicShare(0);
            needAnotherRound = true;
            continue;
          }
          long subFairShare =
              (long) ((float) throttler.getWeight() / weightNormalizer * share);
          long guaranteed = throttler.getGuaranteed();
          long limited = throttler.getLimit();
          if (subFairShare < guaranteed) {
            tmpShare -= guaranteed;
            tmpWeightNormalizer -= throttler.getWeight();
            throttler.updateDynamicShare(guaranteed);
            needAnotherRound = true;
          } else if (subFairShare > limited) {
            tmpShare -= limited;
            tmpWeightNormalizer -= throttler.getWeight();
            throttler.updateDynamicShare(limited);
            needAnotherRound = true;
          } else {
            subList.add(throttler);
          }
        }
        ThrottlersCoordinator.updateDynamicShareUsingFairAlgorithm(subList,
            tmpWeightNormalizer, tmpShare, !needAnotherRound);
      }
    }
  }

  /**
   * Recursively sums the children's figures, stores them on this node, and returns the same totals
   * to the caller, so one call at the root refreshes the whole tree.
   */
  @Override
  public TunableThrottler.ActualUsed updateActualUsed() {
    long actualUsed, actualRead, actualWrite;
    actualUsed = actualRead = actualWrite = 0;
    for (TunableThrottler throttler : children) {
      ActualUsed subActual = throttler.updateActualUsed();
      actualUsed += subActual.actualUsed;
      actualRead += subActual.actualRead;
      actualWrite += subActual.actualWrite;
    }
    super.setActualUsed(actualUsed);
    super.setActualRead(actualRead);
    super.setActualWrite(actualWrite);
    return new TunableThrottler.ActualUsed(actualUsed, actualRead, actualWrite);
  }

  /**
   * Returns this node's read plus write count from before the addition. The parent gets this
   * node's weight only when that count was zero, that is, when the node has just become active.
   * Example: under parent P, a coordinator of weight 3 registering its first READ leaf calls
   * P.incr(1,0,3); a second leaf calls P.incr(1,0,0). Each node's updateLock is held while the
   * parent's is taken, so locks are acquired from the leaf toward the root.
   */
  @Override
  public int incrLeafThrottlersCount(int readCount, int writeCount, int weight) {
    int previousValue = 0;
    try {
      updateLock.lock();
      dynaWeightNormalizer.addAndGet(weight);
      previousValue += readThrottlersCount.getAndAdd(readCount);
      previousValue += writeThrottlersCount.getAndAdd(writeCount);
      if (parent != null) {
        int addToParentDynamicWeightNormalizer = 0;
        // If the throttler is not "active," we add weight to all of its parents
        // weight_normalizer.
        if (previousValue == 0) {
          addToParentDynamicWeightNormalizer = getWeight();
        }
        parent.incrLeafThrottlersCount(readCount, writeCount,
            addToParentDynamicWeightNormalizer);
      }
    } finally {
      updateLock.unlock();
    }
    return previousValue;
  }

  @Override
  public int decrLeafThrottlersCount(int readCount, int writeCount, int weight) {
    int previousValue = 0;
    try {
      updateLock.lock();
      previousValue += readThrottlersCount.getAndAdd(-readCount);
      previousValue += writeThrottlersCount.getAndAdd(-writeCount);
      dynaWeightNormalizer.addAndGet(-weight);
      if (parent != null) {
        // If the throttler is no longer "active," its weight is removed from
        // its parent's dynamic weight normalizer.
        int subFromParentDynamicWeightNormalizer = 0;
        if (getLeafThrottlersCount() == 0)
          subFromParentDynamicWeightNormalizer = getWeight();
        parent.decrLeafThrottlersCount(readCount, writeCount,
            subFromParentDynamicWeightNormalizer);
      }
    } finally {
      updateLock.unlock();
    }
    return previousValue;
  }

  @Override
  public int getReadThrottlersCount() {
    return readThrottlersCount.intValue();
  }

  @Override
  public int getWriteThrottlersCount() {
    return writeThrottlersCount.intValue();
  }

  @Override
  public int getLeafThrottlersCount() {
    return readThrottlersCount.intValue() + writeThrottlersCount.intValue();
  }

  /**
   * Splits the quota among needy sub throttlers by weight and sets this
   * throttler's bandwidth.
   * @param quota
   * @return the bandwidth used by the sub throttlers
   */
  @Override
  public long tune(long quota) {
    // The child list is copied under registerLock so that registrations during tuning do not
    // change the loop. Inactive or non-needy children are tuned with 0 and contribute what they
    // report. Needy active children split the quota by weight, with division first: quota 1000 and
    // weights 3 and 4 give 1000/7=142, then 426 and 568, each clamped to [guaranteed, limit].
    long newBandwidth = 0;
    List<TunableThrottler> subThrottlers;
    try {
      registerLock.lock();
      // Protect value changing in loop
      subThrottlers = new LinkedList<>(this.getSubThrottlers());
    } finally {
      registerLock.unlock();
    }
    List<TunableThrottler> fullLoadThrottlers = new LinkedList<>();
    int fullLoadWeightNormalizer = 0;
    for (TunableThrottler throttler : subThrottlers) {
      if (throttler.getLeafThrottlersCount() != 0 && throttler.isNeedy()) { /* full load*/
        fullLoadThrottlers.add(throttler);
        fullLoadWeightNormalizer += throttler.getWeight();
      } else { // do not need much bandwidth
        newBandwidth += throttler.tune(0);
      }
    }
    for (TunableThrottler throttler : fullLoadThrottlers) {
      long subQuota = quota / fullLoadWeightNormalizer * throttler.getWeight();
      subQuota = (subQuota < throttler.getGuaranteed()) ? throttler.getGuaranteed() : subQuota;
      subQuota = (subQuota > throttler.getLimit()) ? throttler.getLimit() : subQuota;
      newBandwidth += throttler.tune(subQuota);
    }
    // The returned value is what the children report. This node's own bandwidth is raised to at
    // least max(fairShare, dynamicShare); for example, children reporting 400 with fair share 500
    // and dynamic share 300 give bandwidth 500 while 400 is returned.
    quota = newBandwidth;
    long lowLimit = Math.max(this.getFairShare(), this.getDynamicShare());
    newBandwidth = (newBandwidth > lowLimit) ? newBandwidth : lowLimit;
    this.setBandwidth(newBandwidth);
    return quota;
  }
}
