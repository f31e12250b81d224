/*
 * Runs one iteration of the standard Balancer on a three-node cluster with an availability-zone
 * aware topology and placement policy, and checks that it succeeds without moving anything. The
 * class-level setup starts one shared cluster with one DataNode per zone rack path, and the
 * teardown shuts it down. A zone expression file is created empty before start-up and deleted at
 * teardown. The test writes ten blocks with replication 3, so each node holds a replica of every
 * block and no node lacks one.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.net.NetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithAZExpression;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestBalancerWithAZ {
  private static final int BLOCK_SIZE = 1024;
  /**
   * Relative path, so the file is made in the working directory and its absolute path is passed to
   * the NameNode.
   */
  private static final File AZ_EXPRESSION_FILE = new File("az_expression");
  private static final Path TEST_DATA_FILE =
          new Path("/testBalancerWithAZ/file.txt");
  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem dfs;

  @BeforeClass
  public static void startup() throws IOException {
    conf = new Configuration();
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, BLOCK_SIZE);
    conf.setInt(DFSConfigKeys.DFS_BYTES_PER_CHECKSUM_KEY, BLOCK_SIZE);
    conf.set(DFSConfigKeys.DFS_NET_TOPOLOGY_IMPL_KEY,
            DFSNetworkTopologyWithAZ.class.getName());
    conf.set(CommonConfigurationKeysPublic.NET_TOPOLOGY_IMPL_KEY,
            NetworkTopologyWithAZ.class.getName());
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
            BlockPlacementPolicyWithAZExpression.class.getName());
    conf.set(DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_KEY,
            BlockPlacementPolicyWithAZExpression.class.getName());
    conf.setInt(DFSConfigKeys.DFS_HEARTBEAT_INTERVAL_KEY, 1);
    conf.set("dfs.namenode.az.count", "AZ1=1;AZ2=1;AZ3=1");
    conf.set("dfs.namenode.az.file",
            AZ_EXPRESSION_FILE.getAbsolutePath());
    // Any leftover file is replaced by an empty one before the cluster reads it.
    if (AZ_EXPRESSION_FILE.exists()) {
      AZ_EXPRESSION_FILE.delete();
    }
    AZ_EXPRESSION_FILE.createNewFile();

    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).
            hosts(new String[]{"host1", "host2", "host3"}).
            racks(new String[]{"/#AZ1/r1", "/#AZ2/r1", "/#AZ3/r1"}).
            storageTypes(new StorageType[][]{{StorageType.DISK},
                    {StorageType.DISK}, {StorageType.DISK}}).
            simulatedCapacities(new long[]{10 * BLOCK_SIZE, 20 * BLOCK_SIZE,
                    20 * BLOCK_SIZE}).build();
    cluster.waitActive();
    dfs = cluster.getFileSystem();
  }

  @AfterClass
  public static void shutdown() throws Exception {
    // The null check covers a start-up that failed before the cluster was assigned. Resetting it
    // stops a second shutdown.
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
    if (AZ_EXPRESSION_FILE.exists()) {
      AZ_EXPRESSION_FILE.delete();
    }
  }

  @Test
  public void testBalancerWithAZ() throws Exception {
    DFSTestUtil.createFile(dfs, TEST_DATA_FILE, 10 * BLOCK_SIZE,
            (short) 3, 0);
    // Polls about once a second until used space reaches 10 blocks × 3 replicas × 1024 = 30720
    // bytes. It fails when the counter reaches zero, after at most 30 checks.
    int retry = 30;
    while (dfs.getClient().getDiskStatus().getUsed() != 10 * 3 * BLOCK_SIZE) {
      if (--retry == 0) {
        Assert.fail();
      }
      Thread.sleep(1000);
    }
    URI nnUri = DFSUtil.getInternalNsRpcUris(conf).iterator().next();
    // The connector uses the default parameters' idle-iteration limit, and the same defaults
    // configure the balancer below.
    NameNodeConnector nnc = new NameNodeConnector(
            Balancer.class.getSimpleName(), nnUri, Balancer.BALANCER_ID_PATH,
            null, conf, BalancerParameters.DEFAULT.getMaxIdleIteration());
    try {
    nnc.getKeyManager().startBlockKeyUpdater();
    Balancer balancer = new Balancer(nnc, BalancerParameters.DEFAULT, conf);
    // runOneIteration makes a single pass, so the result shows only that pass's moves.
    Balancer.Result result = balancer.runOneIteration();
    // Header for the single row that result.print writes next.
    System.out.println(
            "Time Stamp               Iteration#  Bytes Already Moved  " +
                    "Bytes Left To Move  Bytes Being Moved  NameNode");
    result.print(0, nnc, System.out);
    Assert.assertEquals(ExitStatus.SUCCESS, result.getExitStatus());
    Assert.assertEquals(0L, result.getBlocksMoved());
    Assert.assertEquals(0L, result.getBytesLeftToMove());
    } finally {
      nnc.close();
    }
  }
}
