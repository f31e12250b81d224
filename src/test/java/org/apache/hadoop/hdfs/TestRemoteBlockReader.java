/*
 * Runs the shared block reader tests with the legacy remote block reader enabled.
 */
package org.apache.hadoop.hdfs;

public class TestRemoteBlockReader extends TestBlockReaderBase {

  @Override
  HdfsConfiguration createConf() {
    HdfsConfiguration conf = new HdfsConfiguration();
    conf.setBoolean(DFSConfigKeys.DFS_CLIENT_USE_LEGACY_BLOCKREADER, true);
    return conf;
  }
}
