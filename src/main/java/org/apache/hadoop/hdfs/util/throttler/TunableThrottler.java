package org.apache.hadoop.hdfs.util.throttler;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hdfs.server.datanode.users.User;
import org.apache.hadoop.util.Time;

/**
 * A node in the throttle tree: leaves throttle transfers, inner nodes hold children. Weight,
 * guarantee and limit come from the user's IO settings.
 */
public abstract class TunableThrottler {

  private User user;
  private int weight; // The weight assigned to this user
  private long fairShare;
  private long dynamicShare;
  private long guaranteed; // from user io settings
  private long limit; // from user io settings
  private long bandwidth; // the bandwidth that current group is using, may differ from
                          // guaranteed since it is set by tuning
  private long actualUsed; // Actual I/O bandwidth used
  private long actualRead;
  private long actualWrite;

  TunableThrottler parent;
  /**
   * A concurrent set, so getSubThrottlers can copy it without the lock while children are
   * registered or removed.
   */
  Set<TunableThrottler> children = Collections.newSetFromMap(
      new ConcurrentHashMap<TunableThrottler, Boolean>());
  /**
   * This stays 0 until updateTime is first called.
   */
  private AtomicLong updateTime = new AtomicLong(0);

  public TunableThrottler(long init, User user) {
    // This calls an overridable method before subclass fields are initialised.
    setBandwidth(init);
    refreshUserIOSettings(user);
  }

  /**
   * Sets user ioSettings, falling back to the defaults when no user is given,
   * and re-registers this throttler at its parent if it has one.
   */
  public synchronized void refreshUserIOSettings(User user) {
    // A null user keeps the previously stored user and applies the default settings.
    User.UserIOSettings ioSettings = null;
    if (user != null) {
      this.user = user;
      ioSettings = user.getUsersIOSettings();
    } else {
      ioSettings = User.UserIOSettings.DEFAULT_IO_SETTINGS;
    }

    // The throttler is out of its parent's set while its settings change. If setWeight throws on a
    // negative weight, it stays unregistered.
    if (parent != null) {
      parent.unregisterThrottler(this);
    }

    setWeight(ioSettings.getIOWeightForUser());
    setGuaranteed(ioSettings.getGuaranteed());
    setLimit(ioSettings.getLimit());

    // Usage readings from the old settings are discarded.
    actualUsed = 0L;
    actualRead = 0L;
    actualWrite = 0L;

    if (parent != null) {
      parent.registerThrottler(this);
    }
  }

  // tuning the group or throttler by the quota and conditions
  // The quota meaning will differ from different throttlers
  public abstract long tune(long quota);

  /** Access to the user associated with the throttler. */
  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  /** Access to the assigned fairShare */
  public long getFairShare() { return fairShare; }

  /** Assign a new fairShare */
  public void updateFairShare(long update) {
    Preconditions.checkArgument(update >= 0);
    fairShare = update;
  }

  /** Access to the assigned dynamicShare */
  public long getDynamicShare() { return dynamicShare; }

  /** Assign a new dynamicShare */
  public void updateDynamicShare(long update) {
    Preconditions.checkArgument(update >= 0);
    dynamicShare = update;
  }
  
  /** Access to guaranteed */
  public synchronized long getGuaranteed() {
    return guaranteed;
  }
  
  public synchronized void setGuaranteed(long guaranteed) {
    // Zero or negative falls back to the default guarantee. Limit, by contrast, is stored as
    // given.
    if (guaranteed <= 0) {
      this.guaranteed = User.UserIOSettings.DEFAULT_IO_SETTINGS.getGuaranteed();
    } else {
      this.guaranteed = guaranteed;
    }
  }

  /** Access to limit */
  public synchronized long getLimit() {
    return limit;
  }
  
  public synchronized void setLimit(long limit) {
    this.limit = limit;
  }
  

  /** Access to the bandwidth */
  public long getBandwidth() { return bandwidth; }

  /** Assign a new bandwidth */
  public void setBandwidth(long bandwidth) {
    // Zero is accepted, and only negatives throw.
    Preconditions.checkArgument(bandwidth >= 0);
    this.bandwidth = bandwidth;
  }

  /** Access to the actual used bandwidth */
  public long getActualUsed() { return actualUsed; }
  public long getActualRead() { return actualRead; }
  public long getActualWrite() { return actualWrite; }

  /** update the actual used bandwidth */
  public abstract ActualUsed updateActualUsed();

  /**
   * A snapshot of one leaf's rates. A read leaf reports (used, used, 0) and a write leaf reports
   * (used, 0, used).
   */
  protected static class ActualUsed {
    long actualUsed;
    long actualRead;
    long actualWrite;

    ActualUsed(long actualUsed, long actualRead, long actualWrite) {
      this.actualUsed = actualUsed;
      this.actualRead = actualRead;
      this.actualWrite = actualWrite;
    }
  }

  /** Assign a new actualUsed */
  public void setActualUsed(long update) { actualUsed = update; }

  /** Assign a new actualRead */
  public void setActualRead(long update) { actualRead = update; }

  /** Assign a new actualWrite */
  public void setActualWrite(long update) { actualWrite = update; }


  /** Access to the weight */
  public int getWeight() { return weight; }

  /** Assign a new weight */
  public void setWeight(int weight) {
    Preconditions.checkArgument(weight >= 0);
    this.weight = weight;
  }

  /**
   * get all the sub throttlers of current throttler
   */
  public List<TunableThrottler> getSubThrottlers() {
    // Returns a copy, so edits by the caller do not change children.
    return new ArrayList<>(children);
  }

  /**
   * Registers a new throttler as a child of this one and sets this throttler as its parent.
   */
  public synchronized void registerThrottler(TunableThrottler child) {
    Preconditions.checkNotNull(child);
    children.add(child);
    // The child is not removed from any earlier parent's set.
    child.setParent(this);
  }

  /**
   * Removes a child throttler from this one.
   */
  public synchronized void unregisterThrottler(TunableThrottler child) {
    Preconditions.checkNotNull(child);
    // The child's parent field is left unchanged.
    children.remove(child);
  }

  public TunableThrottler getParent() {
    return parent;
  }

  public void setParent(TunableThrottler parent) {
    this.parent = parent;
  }

  /**
   * Use to count the number of leaf throttlers under current node's subtree.
   * To increase the count from the leaf node layer by layer to the root node.
   * @param readCount count of read throttlers under current node's subtree for increasing
   * @param writeCount count of write throttlers under current node's subtree for increasing
   * @param count count of all the throttlers under current node's subtree for increasing
   */
  public abstract int incrLeafThrottlersCount(int readCount, int writeCount, int count);

  /**
   * Use to count the number of leaf throttlers under current node's subtree.
   * To decrease the count from the leaf node layer by layer to the root node.
   * @param readCount count of read throttlers under current node's subtree for decreasing
   * @param writeCount count of write throttlers under current node's subtree for decreasing
   * @param count count of all the throttlers under current node's subtree for decreasing
   */
  public abstract int decrLeafThrottlersCount(int readCount, int writeCount, int count);

  /**
   * @return count of read throttlers under current node's subtree
   */
  public abstract int getReadThrottlersCount();

  /**
   * @return count of write throttlers under current node's subtree
   */
  public abstract int getWriteThrottlersCount();

  /**
   * @return count of leaf throttlers under current node's subtree
   */
  public abstract int getLeafThrottlersCount();

  /**
   * A throttler is needy only if it has leaf throttlers and its update time
   * was refreshed within the last second; otherwise it is skipped.
   */
  public boolean isNeedy() {
    if (getLeafThrottlersCount() == 0) {
      return false;
    }
    // A throttler with no activity in the last 1000 ms is not needy.
    if (Time.monotonicNow() - updateTime.get() > 1000) {
      return false;
    }
    return true;
  }

  /**
   * The update on children should effect the parent.
   * @param now current time
   */
  public void updateTime(long now) {
    this.updateTime.set(now);
    // Each call walks up to the root, so every ancestor shares the newest activity time.
    if (parent != null) {
      parent.updateTime(now);
    }
  }
}
