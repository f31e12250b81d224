package org.apache.hadoop.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

/**
 * A network topology whose first level below the root is the rack group (/$group/$rack/$host).
 * Besides the whole cluster it keeps two sub-topologies in step with it: the nodes of the mandatory
 * rack groups, named in dfs.blockplacement.mandatory.rackgroup.name, and those of all other groups.
 * A node added to two trees keeps only its last parent, so membership is checked by path.
 */
public class NetworkTopologyWithRackGroup extends NetworkTopology
    implements Configurable, NodeAddOrDelObserver.Source {
  public static final String MANDATORY_RACKGROUP_KEY = "dfs.blockplacement.mandatory.rackgroup.name";

  private Configuration conf;
  private final List<String> mandatoryGroup = new ArrayList<String>();
  /** Node count of each non mandatory group that has nodes. */
  private final Map<String, Integer> nonMandatoryGroup = new LinkedHashMap<String, Integer>();
  private final NetworkTopology mandatoryTopology = new PathNetworkTopology();
  private final NetworkTopology nonMandatoryTopology = new PathNetworkTopology();
  private final List<NodeAddOrDelObserver> observers =
      new CopyOnWriteArrayList<NodeAddOrDelObserver>();

  /** Checks membership by path, for nodes whose parent lies in another tree. */
  private static class PathNetworkTopology extends NetworkTopology {
    @Override
    public boolean contains(Node node) {
      return node != null && getNode(NodeBase.getPath(node)) == node;
    }
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
    mandatoryGroup.clear();
    mandatoryGroup.addAll(Arrays.asList(conf.getTrimmedStrings(MANDATORY_RACKGROUP_KEY)));
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  /** The first level of a rack path: /g1/r1 is in group g1. */
  public static String getRackGroupName(String rack) {
    String path = NodeBase.normalize(rack);
    int end = path.indexOf(NodeBase.PATH_SEPARATOR, 1);
    return end < 0 ? path.substring(1) : path.substring(1, end);
  }

  @Override
  public void add(Node node) {
    if (node == null) {
      return;
    }
    String group = getRackGroupName(node.getNetworkLocation());
    boolean mandatory = mandatoryGroup.contains(group);
    netlock.writeLock().lock();
    try {
      boolean added = !contains(node);
      // The sub-topology first, so that the node's parent is the one of the whole cluster.
      (mandatory ? mandatoryTopology : nonMandatoryTopology).add(node);
      super.add(node);
      if (added && !mandatory) {
        Integer count = nonMandatoryGroup.get(group);
        nonMandatoryGroup.put(group, count == null ? 1 : count + 1);
      }
    } finally {
      netlock.writeLock().unlock();
    }
    for (NodeAddOrDelObserver observer : observers) {
      observer.onNodeAdd(node);
    }
  }

  @Override
  public void remove(Node node) {
    if (node == null) {
      return;
    }
    String group = getRackGroupName(node.getNetworkLocation());
    netlock.writeLock().lock();
    try {
      if (!contains(node)) {
        return;
      }
      if (mandatoryGroup.contains(group)) {
        mandatoryTopology.remove(node);
      } else {
        nonMandatoryTopology.remove(node);
        int count = nonMandatoryGroup.get(group) - 1;
        if (count == 0) {
          nonMandatoryGroup.remove(group);
        } else {
          nonMandatoryGroup.put(group, count);
        }
      }
      super.remove(node);
    } finally {
      netlock.writeLock().unlock();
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
  public boolean contains(Node node) {
    return node != null && getNode(NodeBase.getPath(node)) == node;
  }

  public List<String> getMandatoryGroup() {
    return new ArrayList<String>(mandatoryGroup);
  }

  /** The groups that have nodes and are not mandatory. */
  public List<String> getNonMandatoryGroup() {
    netlock.readLock().lock();
    try {
      return new ArrayList<String>(nonMandatoryGroup.keySet());
    } finally {
      netlock.readLock().unlock();
    }
  }

  public NetworkTopology getMandatoryTopology() {
    return mandatoryTopology;
  }

  public NetworkTopology getNonMandatoryTopology() {
    return nonMandatoryTopology;
  }
}
