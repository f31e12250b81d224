/*
 * Runs the shared block reader tests with a default HdfsConfiguration.
 */
package org.apache.hadoop.hdfs;

public class TestRemoteBlockReader2 extends TestBlockReaderBase {
  @Override
  HdfsConfiguration createConf() {
    HdfsConfiguration conf = new HdfsConfiguration();
    return conf;
  }
}
