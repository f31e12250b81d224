/*
 * Models a tree of named nodes, each holding IO settings: a weight, a guaranteed and a maximum
 * bandwidth, and per-operation weights. A node is built as a user and becomes a queue the first
 * time a child is added to it. Its full name is its parent's full name, a dot, and its own name.
 * Nodes built without explicit settings share the single DEFAULT_IO_SETTINGS object, which
 * setDefaultIoSettings changes in place.
 */
package org.apache.hadoop.hdfs.server.datanode.users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to be used to specify queues/users' resource allocations.
 */
public class User {
  private static final Log LOG = LogFactory.getLog(User.class);

  /**
   * IO settings class for users or queues.
   */
  public static class UserIOSettings {
    private int ioWeight = 10;
    private long guaranteed = 0;
    /**
     * toString reads this as bytes per second, so 10 * 1024^3 = 10737418240 prints as 10485760
     * KB/s.
     */
    private long limit = 1024L * 1024 * 1024 * 10; // 10G
    /**
     * Keyed by operation flag. For a flag not in the map, getOpWeight returns the default
     * settings' weight, not this object's ioWeight.
     */
    private Map<String, Integer> opWeightMap = new HashMap<>();

    public static final UserIOSettings DEFAULT_IO_SETTINGS =
        new UserIOSettings();

    /**
     * Mutates the shared default instance, so every node still holding DEFAULT_IO_SETTINGS sees
     * the new values at once. Settings objects created separately are unaffected.
     */
    public static void setDefaultIoSettings(final int ioWeight, final long guaranteed,
        final long limit) {
      DEFAULT_IO_SETTINGS.setIOWeight(ioWeight);
      DEFAULT_IO_SETTINGS.setGuaranteed(guaranteed);
      DEFAULT_IO_SETTINGS.setLimit(limit);
    }

    public int getIOWeight() {
      return ioWeight;
    }

    public int getIOWeightForUser() {
      return getIOWeight();
    }

    public long getGuaranteed() {
      return guaranteed;
    }

    public long getLimit() {
      return limit;
    }

    public int getOpWeight(String opFlag) {
      return opWeightMap.get(opFlag) != null ? opWeightMap.get(opFlag) :
          DEFAULT_IO_SETTINGS.getIOWeight();
    }

    public void setIOWeight(int ioWeight) {
      this.ioWeight = ioWeight;
    }

    public void setGuaranteed(long guaranteed) {
      this.guaranteed = guaranteed;
    }

    public void setLimit(long limit) {
      this.limit = limit;
    }

    public void addOpWeight(String flag, int weight) {
      opWeightMap.put(flag, weight);
    }

    public boolean containsFlag(String opFlag) {
      return opWeightMap.containsKey(opFlag);
    }

    @Override
    public String toString() {
      String summary = "IO settings: weight = " +ioWeight +
          ", guaranteed bandwidth = " + guaranteed / 1024 + " KB/s" +
          ", and maximum bandwidth = " + limit / 1024 + " KB/s";
      // Per-flag weights are appended after the bandwidth figures, skipping an empty flag key. The
      // extra part is added only when at least one entry was written.
      StringBuffer buf = new StringBuffer();
      for(Map.Entry<String, Integer> entry : opWeightMap.entrySet()) {
        if(!entry.getKey().equals("")) {
          buf.append(", " + entry.getKey() +"-weight = " + entry.getValue());
        }
      }
      if(buf.length() > 0) {
        summary += ". " +buf.toString();
      }
      return summary + ".";
    }
  }

  private String name;
  private String fullName;
  private User parent = null;
  private Set<User> children;
  private boolean isUser; // false means queue.

  private UserIOSettings ioSettings;

  public User(String name, User parent) {
    this(name, parent, UserIOSettings.DEFAULT_IO_SETTINGS);
  }

  User(String name, User parent, UserIOSettings ioSettings) {
    this.name = name;
    if(parent != null) {
      this.parent = parent;
      // Example: default under root gets the full name root.default, and a child alice of it gets
      // root.default.alice.
      this.fullName = parent.getFullName() + "." + this.name;
      // Registering with the parent also sets this node's parent again and turns the parent into a
      // queue.
      parent.addChild(this);
    } else {
      this.fullName = this.name;
    }
    // Every node starts as a user; only addChild changes this.
    this.isUser = true;
    this.children = new HashSet<>();

    this.ioSettings = ioSettings;
  }

  public String getName() {
    return this.name;
  }

  public String getFullName() {
    return this.fullName;
  }

  public void setIOSettings(UserIOSettings ioSettings) {
    this.ioSettings = ioSettings;
  }

  public UserIOSettings getUsersIOSettings() {
    return this.ioSettings;
  }

  /**
   * A null child is ignored. Otherwise the child is linked both ways and this node becomes a
   * queue, and it stays one because nothing resets isUser.
   */
  public void addChild(User child) {
    if(child != null) {
      children.add(child);
      child.setParent(this);
      isUser = false;
    }
  }

  public List<User> getChildren() {
    // Returns a copy, so callers cannot change the child set through it.
    return new ArrayList<>(children);
  }

  public void setParent(User parent) {
    this.parent = parent;
  }

  public User getParent() {
    return this.parent;
  }

  public boolean isUser() {
    return this.isUser;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public int hashCode() {
    return this.fullName.hashCode();
  }
}
