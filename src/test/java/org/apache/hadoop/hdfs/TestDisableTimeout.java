/*
 * Starts a five-datanode cluster with the client socket timeout set to 0, then checks that a write
 * of about 10 MB completes and the file can be deleted.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 直接把客户端的超时时间设置为0.
 */
public class TestDisableTimeout {
  private static final Logger LOG = Logger.getLogger(TestDisableTimeout.class);

  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static FileSystem fileSystem;

  @BeforeClass
  public static void setUp() throws IOException {
    conf = new Configuration();
    init(conf);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    if (cluster != null)
      cluster.shutdown();
    // Clearing the field keeps a later init from shutting down a cluster that is already stopped.
    cluster = null;
  }

  private static void init(Configuration conf) throws IOException {
    if (cluster != null)
      cluster.shutdown();

    // 客户端的超时关闭。
    conf.setInt("dfs.client.socket-timeout", 0);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(5).build();
    // Blocks until the cluster reports that it is up, and only then takes the file system.
    cluster.waitClusterUp();
    fileSystem = cluster.getFileSystem();
  }

  @Test
  public void testWrite() throws IOException {
    Path p = new Path("/testDisableTimeout");
    OutputStream os = fileSystem.create(p);
    byte[] buffer = new byte[1024 * 10];

    // 1000 writes of 10,240 zero bytes, 10,240,000 bytes in all.
    for (int i = 0; i < 1000; i++) {
      os.write(buffer);
    }
    os.close();
    fileSystem.delete(p, false);
  }
}
