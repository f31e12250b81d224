/*
 * Tests that a Dispatcher whose namenode connector finds no blocks still reports that balancing
 * can continue, and that the balancer id file exists afterwards. A six-datanode MiniDFSCluster is
 * shared by the class. MockNameNodeConnector overrides getBlocksWithPath to return an empty array
 * whatever it is asked.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocationsPath;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestDispatcher {
  private static MiniDFSCluster cluster;
  private static Configuration conf;

  @BeforeClass
  public static void beforeClass() throws IOException {
    conf = new Configuration();
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(6).build();
  }
  
  @AfterClass
  public static void afterClass() {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  /**
   * Test if Dispatcher does not receive any blocks
   * and still write BalancerId file
   * @throws InterruptedException
   * @throws IOException
   */
  @Test(timeout=100000)
  public void testNoReceivedBlocks() throws IOException, InterruptedException {
    // Each tuning value comes from conf with its default. Concurrent moves per node fall back to 5
    // when unset.
    long movedWinWidth = conf.getLong(
        DFSConfigKeys.DFS_BALANCER_MOVEDWINWIDTH_KEY,
        DFSConfigKeys.DFS_BALANCER_MOVEDWINWIDTH_DEFAULT);
    int moverThreads = conf.getInt(
        DFSConfigKeys.DFS_BALANCER_MOVERTHREADS_KEY,
        DFSConfigKeys.DFS_BALANCER_MOVERTHREADS_DEFAULT);
    int dispatcherThreads = conf.getInt(
        DFSConfigKeys.DFS_BALANCER_DISPATCHERTHREADS_KEY,
        DFSConfigKeys.DFS_BALANCER_DISPATCHERTHREADS_DEFAULT);
    int maxConcurrentMovesPerNode = conf.getInt(
        DFSConfigKeys.DFS_DATANODE_BALANCE_MAX_NUM_CONCURRENT_MOVES_KEY,
        5);
    Balancer.Parameters p = Balancer.Parameters.DEFAULT;
    Collection<URI> namenodes = DFSUtil.getInternalNsRpcUris(conf);
    // Connects to the first namenode URI and passes BALANCER_ID_PATH as the id file path that the
    // existence check below looks for.
    NameNodeConnector nnc = new MockNameNodeConnector(TestDispatcher.class.getSimpleName(),
        namenodes.toArray(new URI[0])[0], Balancer.BALANCER_ID_PATH, conf, p.maxIdleIteration);
    Dispatcher dispatcher = null;
    try {
      dispatcher = new Dispatcher(nnc, null,
          p.nodesToBeIncluded, p.nodesToBeExcluded,
          movedWinWidth, moverThreads, dispatcherThreads, maxConcurrentMovesPerNode,
          conf);
      // With no blocks to move, dispatchAndCheckContinue must still return true.
      Assert.assertTrue(dispatcher.dispatchAndCheckContinue());
      FileSystem fs = cluster.getFileSystem(0);
      Assert.assertTrue("'balancer.id' file doesn't exist!",
          fs.exists(Balancer.BALANCER_ID_PATH));
    } finally {
      // dispatcher stays null if its constructor threw; nnc is closed in either case.
      if (dispatcher != null) {
        dispatcher.shutdownNow();
      }
      nnc.close();
    }
  }

  static class MockNameNodeConnector extends NameNodeConnector {
    public MockNameNodeConnector(String name, URI nameNodeUri, Path idPath,
        Configuration conf, int maxNotChangedIterations) throws IOException {
      // Passes null for the argument between idPath and conf.
      super(name, nameNodeUri, idPath, null, conf, maxNotChangedIterations);
    }

    /**
     * Returns an empty block list whatever the datanode, size or excluded path.
     */
    public BlocksWithLocationsPath getBlocksWithPath(DatanodeInfo datanode, long size,
        String excludePath) throws IOException {
      return new BlocksWithLocationsPath(new BlocksWithLocationsPath.BlockWithLocationsPath[0]);
    }

  }
}
