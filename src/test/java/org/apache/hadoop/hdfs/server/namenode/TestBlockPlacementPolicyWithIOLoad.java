/*
 * Checks that the default block placement policy averages storage I/O wait over a network scope,
 * and that it turns I/O-aware placement on only when both load settings are enabled. Before each
 * test a fresh NameNode is formatted and started, and five hand-built datanodes are added to its
 * topology: three on /RACK0 and one each on /RACK1 and /RACK2. The I/O test gives every datanode a
 * heartbeat with chosen utilization and await values, then queries scopes. The config test stops
 * that NameNode and starts four short-lived ones of its own.
 */
package org.apache.hadoop.hdfs.server.namenode;

import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_BLOCKSIZE_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY;
import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManagerTestUtil;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyDefault;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeStorageInfo;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.StaticMapping;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestBlockPlacementPolicyWithIOLoad {
  private static final int DEFAULT_BLOCK_SIZE = 1024;
  private NetworkTopology clusterMap;
  private NameNode namenode;
  private BlockPlacementPolicy replicator;
  /**
   * Static, but reassigned by every setup call, so each test works with the datanodes of its own
   * NameNode.
   */
  private static DatanodeStorageInfo[] storages;
  private static DatanodeDescriptor[] dataNodes;

  @Before
  public void setup() throws IOException {
    // Clears the static rack mapping so hosts mapped by an earlier test do not leak into this
    // topology.
    StaticMapping.resetMap();
    Configuration conf = new HdfsConfiguration();
    final String[] racks = {"/RACK0", "/RACK0", "/RACK0", "/RACK1", "/RACK2"};
    final String[] hosts = {
        "/host0", "/host1", "/host2", "/host3", "/host4"};

    // Port 0 for both RPC and HTTP lets the NameNode bind any free port.
    FileSystem.setDefaultUri(conf, "hdfs://localhost:0");
    conf.set(DFS_NAMENODE_HTTP_ADDRESS_KEY, "0.0.0.0:0");
    conf.setLong(DFS_BLOCKSIZE_KEY, DEFAULT_BLOCK_SIZE);
    conf.setBoolean(DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY, true);
    // Both the general load flag and the I/O-load flag are set, the only pairing under which
    // testConsiderIOLoadConfig expects I/O-aware placement.
    conf.setBoolean("dfs.namenode.replication.considerLoad.io-load", true);

    DFSTestUtil.formatNameNode(conf);
    namenode = new NameNode(conf);
    final BlockManager bm = namenode.getNamesystem().getBlockManager();
    replicator = bm.getBlockPlacementPolicy();
    clusterMap = bm.getDatanodeManager().getNetworkTopology();
    // construct network topology
    storages = DFSTestUtil.createDatanodeStorageInfos(racks, hosts);
    dataNodes = DFSTestUtil.toDatanodeDescriptor(storages);
    for(int i=0; i<dataNodes.length; i++) {
      clusterMap.add(dataNodes[i]);
    }
  }

  @After
  public void teardown() {
    if (namenode != null) {
      namenode.stop();
    }
  }

  @Test
  public void testGetScopeAvgStorageTypeIOAwait()
      throws Exception {
    // Only host0 reports zero await and the other four report 5, which produces the averages
    // asserted below.
    for(final DatanodeDescriptor datanode : dataNodes) {
      if (datanode.getHostName().contains("host0")) {
        setupDataNodeIOLoad(datanode, 0, 0);
      } else {
        setupDataNodeIOLoad(datanode, 0, 5);
      }
    }

    String scope;
    int avgAwait;

    scope = "/RACK-non";
    avgAwait = ((BlockPlacementPolicyDefault)replicator)
        .getScopeAvgStorageTypeIOAwait(scope, StorageType.DEFAULT);
    // No datanode sits under a rack that does not exist, so the expected average is 0.
    Assert.assertEquals(0, avgAwait);

    scope = "~/RACK-non";
    avgAwait = ((BlockPlacementPolicyDefault)replicator)
        .getScopeAvgStorageTypeIOAwait(scope, StorageType.DEFAULT);
    // With the "~" prefix on a missing rack, all five nodes count: (0+5+5+5+5)/5 = 4.
    Assert.assertEquals(4, avgAwait);

    scope = "/RACK0";
    avgAwait = ((BlockPlacementPolicyDefault)replicator)
        .getScopeAvgStorageTypeIOAwait(scope, StorageType.DEFAULT);
    // /RACK0 holds host0, host1 and host2: (0+5+5)/3 = 3 with integer division.
    Assert.assertEquals(3, avgAwait);

    scope = "~/RACK0";
    avgAwait = ((BlockPlacementPolicyDefault)replicator)
        .getScopeAvgStorageTypeIOAwait(scope, StorageType.DEFAULT);
    // Outside /RACK0 are host3 and host4: (5+5)/2 = 5.
    Assert.assertEquals(5, avgAwait);
  }

  @Test
  public void testConsiderIOLoadConfig()
      throws Exception {
    // Stops the NameNode from setup first, because each case below formats and starts its own.
    teardown();
    setupClusterAndTestConsiderIOLoadConfig(true, true);
    setupClusterAndTestConsiderIOLoadConfig(false, true);
    setupClusterAndTestConsiderIOLoadConfig(true, false);
    setupClusterAndTestConsiderIOLoadConfig(false, false);
  }

  /**
   * The replicator class is set explicitly so the cast to the default policy holds, and the
   * NameNode is stopped before the next case starts.
   */
  private void setupClusterAndTestConsiderIOLoadConfig(
      boolean considerLoad, boolean considerIOLoad)
      throws Exception {
    StaticMapping.resetMap();
    Configuration conf = new HdfsConfiguration();

    FileSystem.setDefaultUri(conf, "hdfs://localhost:0");
    conf.set(DFS_NAMENODE_HTTP_ADDRESS_KEY, "0.0.0.0:0");

    conf.setLong(DFS_BLOCKSIZE_KEY, DEFAULT_BLOCK_SIZE);
    conf.set(DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyDefault.class. getName());

    conf.setBoolean(DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY,
        considerLoad);

    conf.setBoolean("dfs.namenode.replication.considerLoad.io-load",
        considerIOLoad);

    DFSTestUtil.formatNameNode(conf);
    NameNode namenode = new NameNode(conf);
    final BlockManager bm = namenode.getNamesystem().getBlockManager();
    BlockPlacementPolicyDefault replicator =
        (BlockPlacementPolicyDefault)bm.getBlockPlacementPolicy();

    if (considerLoad && considerIOLoad) {
      Assert.assertTrue(replicator.getConsiderIOLoad());
    } else {
      Assert.assertFalse(replicator.getConsiderIOLoad());
    }

    namenode.stop();
  }

  /**
   * Only storage index 0 is written, and these writes come before the heartbeat, because its
   * storage reports are built from dn afterwards and so carry the new usage and I/O figures.
   */
  private static void updataHeartbeatWithUsageAndIOLoad(DatanodeDescriptor dn,
      long capacity, long dfsUsed, long remaining, long blockPoolUsed,
      long dnCacheCapacity, long dnCacheUsed, int xceiverCount,
      int volFailures, int ioUtilization, int ioAwait) {

    dn.getStorageInfos()[0].setUtilizationForTesting(
        capacity, dfsUsed, remaining, blockPoolUsed);
    dn.getStorageInfos()[0].setIOStatValueForTesting(ioUtilization, ioAwait);

    dn.updateHeartbeat(
        BlockManagerTestUtil.getStorageReportsForDatanode(dn),
        dnCacheCapacity, dnCacheUsed, xceiverCount, volFailures, null);
  }

  // Sets ioUtilization and ioAwait, others are default value.
  private static void setupDataNodeIOLoad(
      DatanodeDescriptor datanode, int ioUtilization, int ioAwait) {
    // Capacity and remaining are both 2048 bytes with nothing used, and the cache, xceiver and
    // failure counts are zero, so the I/O figures are the only load that differs.
    updataHeartbeatWithUsageAndIOLoad(datanode,
        2048L, 0L,
        2048L, 0L, 0L, 0L, 0, 0, ioUtilization, ioAwait);
  }

}
