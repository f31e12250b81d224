package org.apache.hadoop.hdfs.nodelabel;

/**
 * Datanode node label information.
 */
public interface NodeLabelManagerMXBean {
  /**
   * JMX exposes this as the attribute DatanodesForLabels.
   */
  public String getDatanodesForLabels();
}
