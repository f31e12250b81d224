package org.apache.hadoop.hdfs.protocol;

import org.apache.hadoop.net.Node;

/**
 * The class carries Client information that is used to
 * obtain a location of the Client.
 */
public class ClientInfo implements Node {

  String name;
  String loc;
  Node parent;
  int level;
  
  /**
   * Fields are package-visible and mutable, with no checks on any value. ClientCache builds
   * instances with a rack node as parent and the rack's level plus one, so the client sits one
   * level below its rack.
   */
  public ClientInfo(String name, String loc, Node parent, int level) {
    this.name = name;
    this.loc = loc;
    this.parent = parent;
    this.level = level;
  }
  
  /** Return this client's network location */
  public String getNetworkLocation() {
    return loc;
  }

  /** Set this client's network location */
  public void setNetworkLocation(String location) {
    this.loc = location;
  }

  /** Return this client's name */
  public String getName() {
    return name;
  }

  /** Return this client's parent */
  public Node getParent() {
    return parent;
  }

  /** Set this client's parent */
  public void setParent(Node parent) {
    this.parent = parent;
  }

  /** Return this client's level in the tree */
  public int getLevel() {
    return level;
  }

  /** Set this client's level in the tree */
  public void setLevel(int level) {
    this.level = level;
  }
}
