package org.apache.hadoop.hdfs.net;

import java.util.List;

import org.apache.hadoop.net.Node;

/**
 * The availability-zone view of a network topology whose first level below the root is the AZ
 * (/$az/$rack/$host).
 */
public interface AZTopology {
  /** Names of the AZs in the topology, without slashes. */
  List<String> getAZList();

  /** Limits this thread's rack and leaf counts, searches and lookups to one AZ path; null lifts it. */
  void setAZ(String az);

  /** The inner node of the given AZ, or null. */
  Node getNodeByName(String azName);

  boolean isExternalTopologyAware();

  /** The scope a balancer keeps a node's blocks in: its AZ. */
  String getBalancingScope(Node node);

  /** True when both nodes lie in the same AZ. */
  boolean isExternalTopoMatch(Node left, Node right);
}
