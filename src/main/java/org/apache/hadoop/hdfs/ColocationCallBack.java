/*
 * Callback handed a datanode array to create a colocation group.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;

import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

public interface ColocationCallBack {
  void createColocationGroup(DatanodeInfo[] datanodes) throws IOException;

}
