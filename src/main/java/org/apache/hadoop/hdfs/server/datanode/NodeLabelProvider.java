package org.apache.hadoop.hdfs.server.datanode;

import java.util.Set;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;

/**
 * Interface to get Node Labels.
 */
@InterfaceAudience.LimitedPrivate("HDFS")
public interface NodeLabelProvider {

  /**
   * Get node labels.
   *
   * @return set of node labels
   * @throws Exception any exception
   */
  Set<String> getNodeLabels() throws Exception;

  /**
   * Init operation of Node Labels provider.
   *
   * Initializes the NodeLabelProvider with the given configuration.
   * @param conf configuration
   * @throws Exception any exception
   */
  void init(Configuration conf) throws Exception;

}
