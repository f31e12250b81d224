/*
 * Checks that the balancer moves replicas to satisfy a directory's changed label expression. setup
 * starts one mini cluster of five labelled DataNodes on one rack, opens a NameNode proxy for
 * DataNode reports, raises log levels and shortens the dispatcher's block-move wait. The test adds
 * a sixth node, relabels the nodes, writes a file whose replicas must land on B-labelled nodes,
 * then changes the expression and runs the balancer. verifyLocations checks replica hosts against
 * expected names. teardown restores the log levels and wait time.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class TestBalancerNodeLabelDTS {

  private static MiniDFSCluster cluster;

  private static DistributedFileSystem fs;

  private static DFSClient client;

  private static Configuration conf;

  private static ClientProtocol clintProtocl;

  String hosts[] = new String[]{"host0", "host1", "host2", "host3", "host4"};

  private static final long CAPACITY = 5000L;

  /**
   * One simulated capacity per initial DataNode, in the same order as the hosts passed to the
   * builder.
   */
  private static long[] capacities =
      new long[]{CAPACITY, CAPACITY, CAPACITY, CAPACITY, CAPACITY};

  @BeforeClass
  public static void setup() throws IOException {

    conf = TestBalancerWithNodeLabel.createConf();
    // Turns off load-based placement so target choice depends on labels and capacity.
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY,
        false);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(5)
        .racks(new String[]{"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0"})
        .hosts(new String[]{"host0", "host1", "host2", "host3", "host4"})
        .nodeLabels(new String[]{"A", "B", "A,B", "A,D", "B,D"})
        .simulatedCapacities(capacities).build();

    fs = cluster.getFileSystem();
    client = fs.getClient();

    clintProtocl = NameNodeProxies.createProxy(conf,
        cluster.getFileSystem(0).getUri(), ClientProtocol.class).getProxy();

    GenericTestUtils.setLogLevel(Balancer.LOG, Level.DEBUG);
    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
    GenericTestUtils.setLogLevel(Dispatcher.LOG, Level.DEBUG);

    // Cuts the block-move wait to 2000 ms for the test; teardown puts back 30000 ms.
    Dispatcher.setBlockMoveWaitTime(2000L);

  }

  @AfterClass
  public static void teardown() throws IOException {
    GenericTestUtils.setLogLevel(Balancer.LOG, Level.INFO);
    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.INFO);
    GenericTestUtils.setLogLevel(Dispatcher.LOG, Level.INFO);
    if (fs != null)
      fs.close();
    if (cluster != null)
      cluster.shutdown();
    fs = null;
    client = null;
    cluster = null;
    conf = null;
    Dispatcher.setBlockMoveWaitTime(30000L);
  }

  @Rule
  public TestName name = new TestName();

  @Test
  public void testBalancerWithIsNotRP()
      throws IOException, InterruptedException, TimeoutException {

    Path parent = new Path("/" + name.getMethodName());
    try {
      fs.mkdirs(parent);

      // With fallback=NONE, replicas may only go to nodes matching label B.
      client.setLabelExpression(parent.toString(), "B[replica=3,fallback=NONE]");

      Path file = new Path(parent, "f1");

      cluster.getDataNodes();

      long CAPACITY = 5000L;
      long length = 4000L;

      // new datanode and label assignment
      cluster.startDataNodes(conf, 1, true, null, null, new String[]{"host5"},
          new long[]{CAPACITY});

      // After relabelling, host2, host4 and host5 are the only nodes carrying B, and host1 alone
      // carries C.
      cluster.refreshNodelabels(
          new String[]{"host0", "host1", "host2", "host3", "host4", "host5"},
          new String[]{"A", "C", "A,B", "A,D", "B,D", "B"});

      TestBalancer.createFile(cluster, file, length, (short) 3, 0);
      LocatedBlock lbs = client.getLocatedBlocks(file.toString(), 0).get(0);
      // Three replicas with exactly three B nodes, so every location must be host2, host4 or
      // host5.
      verifyLocations(lbs.getLocations(), 0, "host2", "host4", "host5");

      client.setLabelExpression(parent.toString(),
          "!C[replica=3,fallback=NONE]");
      Collection<URI> namenodes = DFSUtil.getInternalNsRpcUris(conf);
      Balancer.run(namenodes, Balancer.Parameters.DEFAULT, conf);

      LocatedBlocks blocksAfter =
          fs.getClient().getLocatedBlocks(file.toString(), 0);

      for (LocatedBlock block : blocksAfter.getLocatedBlocks()) {
        // The allowed set is every host except host1, the node labelled C.
        verifyLocations(block.getLocations(), 0, "host3", "host0", "host2",
            "host4", "host5");
      }

      DatanodeInfo[] datanodeReport =
          clintProtocl.getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      long nodeCapacityUsed[] = new long[datanodeReport.length];
      for (int i = 0; i < datanodeReport.length; i++) {
        // Integer percentage of capacity used; for example 4000 bytes used of 5000 gives 80.
        nodeCapacityUsed[i] = (datanodeReport[i].getDfsUsed() * 100) / (datanodeReport[i].getCapacity());
        System.out.println("Used Capacity: " + nodeCapacityUsed[i]);
      }
    } finally {
      // Removes the added node and the test directory so the shared cluster is back to its five
      // starting nodes.
      cluster.stopDataNode("host5");
      fs.delete(parent, true);
    }
  }

  /**
   * With roundNodeCount above zero, the locations must hold exactly roundNodeCount entries beyond
   * the targets and include every target; for example, 2 with one target needs 3 locations.
   * Otherwise each location must be one of the targets, but not every target has to appear.
   */
  public static void verifyLocations(DatanodeID[] locs, int roundNodeCount,
      String... targets) {
    if (roundNodeCount > 0) {
      Assert.assertEquals(roundNodeCount, locs.length - targets.length);
      for (String tarNode : targets) {
        boolean found = false;
        for (DatanodeID loc : locs) {
          if (loc.getHostName().equals(tarNode)) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    } else {
      for (DatanodeID loc : locs) {
        boolean found = false;
        for (String target : targets) {
          if (loc.getHostName().equals(target)) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }

    }
  }
}
