package org.apache.hadoop.hdfs.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.net.InnerNode;
import org.apache.hadoop.net.InnerNodeImpl;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeAddOrDelObserver;
import org.apache.hadoop.net.NodeBase;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AZ-aware cluster tree
 */
public class NetworkTopologyWithAZ extends NetworkTopology
    implements AZTopology, Configurable, NodeAddOrDelObserver.Source {

  public static final String DEFAULT_AZ = "/#default-AZ";

  public static final Logger LOG =
      LoggerFactory.getLogger(NetworkTopologyWithAZ.class);
  /**
   * Per-thread AZ path, such as "/#az1". While set, rack and leaf counts, chooseRandom and
   * contains are limited to that AZ; null means the whole cluster.
   */
  private final ThreadLocal<String> currentAZ = new ThreadLocal<String>();

  /**
   * The update interval of AZ available space ms
   */
  private long azSpaceUpdateInterval = 0;

  private Configuration conf;

  private final List<NodeAddOrDelObserver> observers =
      new CopyOnWriteArrayList<NodeAddOrDelObserver>();

  public static NetworkTopology getInstance(Configuration conf) {
    return getInstance(conf, InnerNodeWithAZ.FACTORY);
  }

  public static NetworkTopology getInstance(Configuration conf, InnerNodeWithAZ.Factory factory) {
    NetworkTopologyWithAZ nt = ReflectionUtils.newInstance(
        conf.getClass("net.topology.impl", NetworkTopologyWithAZ.class, NetworkTopologyWithAZ.class), conf);
    return nt.init(conf, factory);
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  /** Stock NetworkTopology.getInstance, which net.topology.impl reaches, calls this form. */
  @Override
  protected NetworkTopology init(InnerNode.Factory factory) {
    return init(conf, factory);
  }

  protected NetworkTopology init(Configuration conf, InnerNode.Factory factory) {
    // Default 120000 ms, so an AZ's available space is recalculated at most once every two
    // minutes.
    azSpaceUpdateInterval = conf.getLong(
        "dfs.namenode.az.space.update.interval",
        120000L);
    // Inner nodes are always InnerNodeWithAZ, whatever factory is passed in; the casts to
    // InnerNodeWithAZ in this class rely on that.
    return super.init(new InnerNodeWithAZ.Factory());
  }

  @Override
  public void add(Node node) {
    if (node == null) {
      return;
    }
    if (node instanceof InnerNode) {
      throw new IllegalArgumentException(
          "Not allow to add an inner node: " + NodeBase.getPath(node));
    }
    // Nodes on the default rack are moved under DEFAULT_AZ so every location has an AZ level, e.g.
    // "/default-rack" becomes "/#default-AZ/default-rack".
    if (NetworkTopology.DEFAULT_RACK.equals(node.getNetworkLocation())) {
      node.setNetworkLocation(DEFAULT_AZ + node.getNetworkLocation());
    } else {
      String loc = NodeBase.normalize(node.getNetworkLocation());
      // "/#az1/rack1" splits into ["", "#az1", "rack1"], so index 1 is the AZ. A one-level
      // location like "/rack1" has length 2 and is not checked.
      String[] ancestesr = loc.split(NodeBase.PATH_SEPARATOR_STR);
      if (ancestesr.length > 2) {//the AZ entry must start with #
        if (!ancestesr[1].startsWith("#")) {
          throw new InvalidTopologyException("Failed to add " + NodeBase.getPath(node)
              + "disaster recovery topology AZ name should start with #(/#az1/rack)");
        }
      }
    }

    // Looked up before super.add, so null means this add creates the rack and its AZ's rack count
    // goes up exactly once per rack.
    Node rack = getNodeForNetworkLocation(node);

    super.add(node);

    if (rack == null) {
      //add a new rack , increment rack counter
      String az = getAZPath(node); //location should start from /
      incrementRacks("/" + az);
    }
    for (NodeAddOrDelObserver observer : observers) {
      observer.onNodeAdd(node);
    }
  }

  @Override
  public void remove(Node node) {
    Node rack = node == null ? null : getNodeForNetworkLocation(node);
    super.remove(node);
    if (rack != null && getNodeForNetworkLocation(node) == null) {
      // the rack was removed with its last node, decrement rack counter
      decrementRacks("/" + getAZPath(node));
    }
    for (NodeAddOrDelObserver observer : observers) {
      observer.onNodeDelete(node);
    }
  }

  @Override
  public void addObserver(NodeAddOrDelObserver observer) {
    observers.add(observer);
  }

  @Override
  public boolean isExternalTopologyAware() {
    return true;
  }

  @Override
  public String getBalancingScope(Node node) {
    // balance within the AZ of the node
    return getAZPath(node);
  }

  @Override
  public boolean isExternalTopoMatch(Node left, Node right) {
    return getAZPath(left).equals(getAZPath(right));
  }

  @Override
  public int getNumOfRacks() {
    // With an AZ set, only that AZ's racks are counted; an AZ not in the tree gives 0.
    String az = currentAZ.get();
    if (az == null) {
      return numOfRacks;
    }
    Node node = getNode(az);
    if (node != null) {
      InnerNodeWithAZ inzNode = (InnerNodeWithAZ) node;
      return inzNode.getNumOfRacks();
    }
    return 0;//not should happen
  }

  /**
   * Maps a scope onto this thread's AZ and returns {searchScope, excludedScope}. excludedScope may
   * be null, and null is returned when nothing can match. "~X" means everything but X. With AZ
   * "/#az1": "~/#az1/r1" gives {"/#az1", "/#az1/r1"}, "" gives {"/#az1", null}, and "/#az2/r1"
   * gives null.
   */
  private String[] getScopeAndExclude(String scope) {
    String searchScope;
    String excludedScope;
    String az = currentAZ.get();
    if (az == null) {
      if (scope.startsWith("~")) {
        searchScope = NodeBase.ROOT;
        excludedScope = scope.substring(1);
      } else {
        searchScope = scope;
        excludedScope = null;
      }
    } else {
      if (scope.startsWith("~")) {
        // search $AZ scope, excluding $scope
        searchScope = az;
        excludedScope = scope.substring(1);
      } else if (!scope.isEmpty() && !isInAZ(scope, az)) {
        // search $AZ scope which does not contains $scope, never return any node
        return null;
      } else {
        // search $scope inside $AZ, or the whole $AZ for an empty scope.
        searchScope = scope.isEmpty() ? az : scope;
        excludedScope = null;
      }
    }
    return new String[] {searchScope, excludedScope};
  }

  /**
   * When current AZ is configured, We consider just current AZ and reset searchScope
   * from / to current AZ. If searchScope is already under AZ(start with "currentAZ"),
   * we use it, otherwise null is returned
   */
  @Override
  public Node chooseRandom(String scope, Collection<Node> excludedNodes) {
    String[] scopeAndExclude = getScopeAndExclude(scope);
    // The scope lies outside the current AZ, so no search is made.
    if (scopeAndExclude == null) {
      return null;
    }
    return chooseRandom(scopeAndExclude[0], scopeAndExclude[1], excludedNodes);
  }

  /** 
   * @return the total number of leaf nodes
   */
  @Override
  public int getNumOfLeaves() {
    String az = currentAZ.get();
    if (az == null) {
      return getClusterMap().getNumOfLeaves();
    } else {
      Node node = getNode(az);
      if (node != null) {
        return ((InnerNodeImpl) node).getNumOfLeaves();
      } else {
        return 0; // should not happen
      }
    }
  }

  public List<Node> getChildren() {
    return getClusterMap().getChildren();
  }

  @Override
  public Node getNodeByName(String azName) {
    if (azName == null) {
      return null;
    }
    InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(azName);
    return node;
  }

  public static class InnerNodeWithAZ extends InnerNodeImpl {
    /**
     * Used on AZ nodes only, where it is incremented once for each new rack.
     */
    private int numOfRacks = 0;// num of rack this az has
    private double availableSpace = 0; // in GB
    private long updateTime = 0; // available space updated time

    /** Construct an InnerNodeWithAZ from its name */
    public InnerNodeWithAZ(String parentName, String path,
        InnerNodeWithAZ innerNode, int level) {
      super(parentName, path, innerNode, level);
    }

    public InnerNodeWithAZ(String path) {
      super(path);
    }

    /**
     * A factory interface to get an InnerNode object
     */
    static final public Factory FACTORY = new Factory();

    static final class Factory extends InnerNodeImpl.Factory {

      private Factory() { }

      @Override
      public InnerNodeWithAZ newInnerNode(String path) {
        return new InnerNodeWithAZ(path);
      }
    }

    protected void incrementRacks() {
      numOfRacks++;
    }

    public int getNumOfRacks() {
      return numOfRacks;
    }

    public double getAvailableSpace() {
      return availableSpace;
    }

    public void setAvailableSpace(double availableSpace) {
      this.availableSpace = availableSpace;
    }

    public long getUpdateTime() {
      return updateTime;
    }

    public void setUpdateTime(long updateTime) {
      this.updateTime = updateTime;
    }

    /**
     * A rack can have empty leaf nodes
     */
    @Override
    public boolean isRack() {
      // If children is empty, return true
      if (getChildren().isEmpty()) {
        return true;
      }

      // Only the first child is checked, so all children are taken to be at the same level. An
      // empty inner node counts as a rack, never as an AZ.
      Node firstChild = getChildren().get(0);
      // If the first child is an InnerNode, return false.
      if (firstChild instanceof InnerNodeWithAZ) {
        return false;
      }
      return true;
    }

    boolean isAZ() {
      // If children is empty, return false
      if (getChildren().isEmpty()) {
        return false;
      }

      Node firstChild = getChildren().get(0);
      if (firstChild instanceof InnerNodeWithAZ) {
        return true;
      }
      return false;
    }

    protected InnerNodeWithAZ createParentNode(String parentName) {
      return new InnerNodeWithAZ(parentName, getPath(this), this, this.getLevel() + 1);
    }

    @Override
    public Node getLoc(String loc) {
      // loc is relative to this node, with no leading slash: "#az1/rack1" looks up "#az1", then
      // "rack1" inside it. An empty loc gives this node, and a leaf reached before the path ends
      // gives null.
      if (loc == null || loc.length() == 0) {
        return this;
      }

      String[] path = loc.split(NodeBase.PATH_SEPARATOR_STR, 2);
      Node childnode = childrenMap.get(path[0]);
      if (childnode == null) {
        return null; // non-existing node
      }
      if (path.length == 1) {
        return childnode;
      }
      if (childnode instanceof InnerNode) {
        return ((InnerNode) childnode).getLoc(path[1]);
      } else {
        return null;
      }
    }

    @Override
    public boolean add(Node n) {
      if (!isAncestor(n)) {
        throw new IllegalArgumentException(n.getName() + ", which is located at "
            + n.getNetworkLocation() + ", is not a descendant of "
            + getPath(this));
      }
      if (isParent(n)) {
        // this node is the parent of n; add n directly
        return addChildrenForParent(n);
      } else {
        // find the next ancestor node
        String parentName = getNextAncestorName(n);
        // An existing child under the next ancestor name is taken to be an inner node.
        InnerNode parentNode = (InnerNode) childrenMap.get(parentName);
        if (parentNode == null) {
          // create a new InnerNode
          parentNode = createParentNode(parentName);
          children.add(parentNode);
          childrenMap.put(parentNode.getName(), parentNode);
        }
        // add n to the subtree of the next ancestor node
        if (parentNode.add(n)) {
          // Only a new leaf raises counts; a replaced node returns false, so no ancestor's count
          // changes.
          numOfLeaves++;
          return true;
        } else {
          return false;
        }
      }
    }

    private boolean addChildrenForParent(Node n) {
      n.setParent(this);
      n.setLevel(this.level + 1);
      Node prev = childrenMap.put(n.getName(), n);
      // A node with the same name replaces the old one in both map and list. It returns false so
      // leaf and rack counts are not doubled.
      if (prev != null) {
        for (int i = 0; i < children.size(); i++) {
          if (children.get(i).getName().equals(n.getName())) {
            children.set(i, n);
            return false;// avoid create duplicate rack
          }
        }
      }
      children.add(n);
      numOfLeaves++;
      return true;
    }

    @Override
    public boolean equals(Object o) {
      return super.equals(o);
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

  @Override
  public List<String> getAZList() {
    // Names of the root's direct children, without slashes.
    InnerNodeImpl node = (InnerNodeImpl) getNode("/");
    List<Node> children = node.getChildren();
    List<String> azList = new ArrayList<>();
    for (Node n : children) {
      azList.add(n.getName());
    }
    return azList;
  }

  @Override
  public void setAZ(String az) {
    currentAZ.set(az);
  }

  @Override
  public boolean contains(Node node) {
    String az = currentAZ.get();
    // With an AZ set, nodes outside it count as absent.
    if (node == null || (az != null && !isInAZ(node.getNetworkLocation(), az))) {
      return false;
    }
    return node.equals(getNode(NodeBase.getPath(node)));
  }

  private static boolean isInAZ(String loc, String az) {
    return loc.equals(az) || loc.startsWith(az + NodeBase.PATH_SEPARATOR_STR);
  }

  /**
   * Return the AZ name of this node.
   *
   * The network location uses the hierarchical format: /$az/$rack/$hostname
   */
  public static String getAZPath(Node node) {
    // Limit 3 keeps rack and host together; "/#az1/rack1" gives ["", "#az1", "rack1"], so index 1
    // is the AZ name.
    String[] split = node.getNetworkLocation().split(NodeBase.PATH_SEPARATOR_STR, 3);
    return split[1];
  }

  public synchronized void updateAZSpace(String az, AZStats stats) {
    netlock.readLock().lock();
    try {
      InnerNodeWithAZ node = (InnerNodeWithAZ) super.getNode(az);
      if (node == null) {
        return;
      }
      // Within the interval nothing is recalculated and stats is left as passed in.
      if (System.currentTimeMillis() - node.getUpdateTime() > azSpaceUpdateInterval) {
        calculateRecursivly(node, stats);
        // calculateRecursivly adds onto stats.availableSpace, so the stored value includes whatever
        // stats held before the call.
        node.setAvailableSpace(stats.availableSpace);
        node.setUpdateTime(System.currentTimeMillis());
      }
    } finally {
      netlock.readLock().unlock();
    }
  }

  /**
   * Calculate available space recursively
   */
  private void calculateRecursivly(Node node, AZStats stats) {
    if (node instanceof DatanodeInfo) {
      DatanodeInfo n = (DatanodeInfo) node;
      // Bytes to GB (2^30): 5368709120 remaining bytes adds 5.0.
      stats.availableSpace += n.getRemaining() / 1073741824d;//in GB
      return;
    } else if (node == null) {
      return;
    }
    // Any non-null node that is not a DatanodeInfo is treated as an inner node.
    List<Node> children = ((InnerNode) node).getChildren();
    if (children != null) {
      for (Node n : children) {
        calculateRecursivly(n, stats);
      }
    }
  }

  private synchronized void incrementRacks(String az) {
    // Called right after super.add, so the AZ node exists.
    InnerNodeWithAZ node = (InnerNodeWithAZ) getNode(az);
    node.incrementRacks();
  }

  private synchronized void decrementRacks(String az) {
    // The AZ node is gone if its last rack was removed; a new one starts from zero.
    InnerNodeWithAZ node = (InnerNodeWithAZ) getNode(az);
    if (node != null) {
      node.numOfRacks--;
    }
  }

  /** The root of the tree: the stock clusterMap is not visible from this package. */
  private InnerNode getClusterMap() {
    return (InnerNode) super.getNode(NodeBase.ROOT);
  }

  /**
   * Return the node at the given location in the network topology tree
   */
  @Override
  public Node getNode(String loc) {
    netlock.readLock().lock();
    try {
      loc = NodeBase.normalize(loc);
      // clusterMap.getLoc takes a path relative to the root, so "/#az1/rack1" becomes
      // "#az1/rack1".
      if (!NodeBase.ROOT.equals(loc)) {
        loc = loc.substring(1);
      }
      return getClusterMap().getLoc(loc);
    } finally {
      netlock.readLock().unlock();
    }
  }

  public static class AZStats {
    private double availableSpace = 0; // unit: GB

    public void updateStats(AZStats azStats) {
      // Copies only the available space.
      this.availableSpace = azStats.availableSpace;
    }
  }
}
