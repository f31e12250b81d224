package org.apache.hadoop.net;

/**
 * Told when a node joins or leaves a network topology.
 */
public interface NodeAddOrDelObserver {
  void onNodeAdd(Node node);

  void onNodeDelete(Node node);

  /** A topology that tells its observers of each node it adds or removes. */
  interface Source {
    void addObserver(NodeAddOrDelObserver observer);
  }
}
