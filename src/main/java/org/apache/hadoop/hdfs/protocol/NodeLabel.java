package org.apache.hadoop.hdfs.protocol;

/**
 * A label that the NameNode gives a DataNode, by name and type.
 */
public class NodeLabel {
  public enum Type {
    CONSTRAINT
  }

  private final String name;
  private final Type type;

  public NodeLabel(String name, Type type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  @Override
  public String toString() {
    return name + "(type=" + type + ")";
  }
}
