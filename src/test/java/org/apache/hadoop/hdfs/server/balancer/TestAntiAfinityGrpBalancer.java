/*
 * Exercises the anti-affinity group balancer on mini clusters that use the node-group topology and
 * the non-affinity node-group placement policy. The first test skews disk usage across groups by
 * writing through favored nodes. It then feeds the live storage reports to calculateGroupStatics
 * and checks each group's average utilization and its bytes to move or consume. The other two
 * tests fill one or two groups, add empty DataNodes in a new group, and run the balancer's Cli
 * through ToolRunner. They then read the block locations and expect some replica in the new group.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNonAffinityNodeGroup;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.NetworkTopologyWithNodeGroup;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.junit.Test;

public class TestAntiAfinityGrpBalancer {
  /**
   * Simulated capacity in bytes given to every DataNode, so 4000 used bytes is 80% of one node.
   */
  final static long CAPACITY = 5000L;
  
  @Test
  public void testNodeGroupStatics() throws Exception {
    Configuration conf = new Configuration();
    final String[] hosts = { "host0", "host1", "host2", "host3" };
    final String[] racks = new String[] { "/rack/n1", "/rack/n1", "/rack/n2",
        "/rack/n3" };
    final long capacities[] = new long[] { CAPACITY, CAPACITY, CAPACITY,
        CAPACITY };
    // With the node-group topology the last level of each rack path (n1, n2, n3) is the node
    // group, and groups are keyed by the full path, such as "/rack/n1".
    conf.setClass("net.topology.impl",
        NetworkTopologyWithNodeGroup.class, NetworkTopology.class);
    // One-second heartbeats and a short recheck let the NameNode see the new usage within the
    // two-second sleeps below.
    conf.setLong(DFSConfigKeys.DFS_HEARTBEAT_INTERVAL_KEY, 1);
    conf.setInt(
        DFSConfigKeys.DFS_NAMENODE_HEARTBEAT_RECHECK_INTERVAL_KEY, 500);
    conf.setLong(
        DFSConfigKeys.DFS_NAMENODE_REDUNDANCY_INTERVAL_SECONDS_KEY, 1L);
    // A 1024-byte block splits the 4000-byte file into three full blocks and a 928-byte tail.
    conf.set(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, "1024");
    conf.set(DFSConfigKeys.DFS_REPLICATION_KEY, "1");
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNonAffinityNodeGroup.class.getName());
    // Turning off the DFS network topology makes the NameNode build the class set under
    // net.topology.impl.
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf)
        .numDataNodes(4).hosts(hosts).racks(racks)
        .simulatedCapacities(capacities).storagesPerDatanode(1).build();
    cluster.waitActive();

    // Fill the two DataNodes of /rack/n1 via favored nodes
    long totalUsedSpace = 4000;
    // Favored nodes are host0 and host1, both in /rack/n1, each paired with the transfer port of
    // its DataNode.
    InetSocketAddress favoredNodes[] = new InetSocketAddress[2];
    for (int i = 0; i < favoredNodes.length; i++) {
      int port = cluster.getDataNodes().get(i).getXferAddress().getPort();
      favoredNodes[i] = new InetSocketAddress(hosts[i], port);
    }
    // Writes 4000 bytes with replication 2 onto the two favored nodes, so each node in /rack/n1
    // holds 4000 of 5000 bytes.
    DFSTestUtil.createFile(
            cluster.getFileSystem(0),
            new Path("/test"),
            false,
            1024,
            totalUsedSpace,
            1024,
            (short) 2,
            0,
            false,
            favoredNodes
     );

    // Place a single-replica file on host3 in /rack/n3
    int port = cluster.getDataNodes().get(3).getXferAddress().getPort();
    // Reuses the variable for one favored node, host3, so that /rack/n3 holds 1000 bytes and
    // /rack/n2 holds none.
    favoredNodes = new InetSocketAddress[1];
    favoredNodes[0] = new InetSocketAddress(hosts[3], port);
    
    DFSTestUtil.createFile(
            cluster.getFileSystem(0),
            new Path("/test1"),
            false,
            1024,
            1000,
            1024,
            (short) 1,
            0,
            false,
            favoredNodes
     );
    
    // Gives heartbeats time to report the written bytes before the storage reports are read.
    Thread.sleep(2000);
    
    List<NameNodeConnector> namenodes =
      NameNodeConnector.newNameNodeConnectors(DFSUtil.getInternalNsRpcUris(conf),
          Balancer.class.getSimpleName(), Balancer.BALANCER_ID_PATH, conf,
          20);
    try {
    AntiAffinityGrpBalancer balancer = new AntiAffinityGrpBalancer(namenodes.get(0), conf);
    // Fills the map read on the next line from the live storage reports. The expected figures fit
    // a cluster average of 9000 used of 20000, or 45%: /rack/n1 has 8000 used against 4500, so
    // 3500 moves out. /rack/n3 has 1000 against 2250, so 1250 is consumed. /rack/n2 has 0 against
    // 2250, so 2250 is consumed.
    balancer.calculateGroupStatics(Arrays.asList(namenodes.get(0).getLiveDatanodeStorageReport())); 
    Map<String, AntiAffinityGrpBalancer.NodeGroupStatus> nodeGroupMap = balancer.getNodeGroupMap();
    AntiAffinityGrpBalancer.NodeGroupStatus nodeGroupStatus = nodeGroupMap.get("/rack/n1");
    Assert.assertTrue("DISK average for /rack/n1 should be 80%", nodeGroupStatus.getAvgUtilizations().get(StorageType.DISK) == 80);
    Assert.assertTrue("DISK move/consume space for /rack/n1", nodeGroupStatus.getDataToBeMoved().get(StorageType.DISK) == 3500 &&
        nodeGroupStatus.getDataToBeConsumed().get(StorageType.DISK) == 0);

    nodeGroupStatus = nodeGroupMap.get("/rack/n3");
    Assert.assertTrue("DISK average for /rack/n3 should be 20%", nodeGroupStatus.getAvgUtilizations().get(StorageType.DISK) == 20);
    Assert.assertTrue("DISK move/consume space for /rack/n3", nodeGroupStatus.getDataToBeMoved().get(StorageType.DISK) == 0 &&
        nodeGroupStatus.getDataToBeConsumed().get(StorageType.DISK) == 1250);

    nodeGroupStatus = nodeGroupMap.get("/rack/n2");
    Assert.assertTrue("DISK average for /rack/n2 should be 0%", nodeGroupStatus.getAvgUtilizations().get(StorageType.DISK) == 0);
    Assert.assertTrue("DISK move/consume space for /rack/n2", nodeGroupStatus.getDataToBeMoved().get(StorageType.DISK) == 0 &&
        nodeGroupStatus.getDataToBeConsumed().get(StorageType.DISK) == 2250);
    } finally {
      for (NameNodeConnector nnc : namenodes) {
        nnc.close();
      }
      cluster.shutdown();
    }

  }
  

  @Test
  public void testAntiAffinityBalancer() throws Exception {
    // Starts with two nodes in /rack/n1 that each hold every block at 80% usage, then adds two
    // empty nodes in /rack/n2 as the target group.
    Configuration conf = new Configuration();
    final String[] racks = new String[] { "/rack/n1", "/rack/n1"};
    final long capacities[] = new long[] { CAPACITY, CAPACITY};

    conf.setClass("net.topology.impl",
        NetworkTopologyWithNodeGroup.class, NetworkTopology.class);
    conf.setLong(DFSConfigKeys.DFS_HEARTBEAT_INTERVAL_KEY, 1);
    conf.setInt(
        DFSConfigKeys.DFS_NAMENODE_HEARTBEAT_RECHECK_INTERVAL_KEY, 500);
    // Lowers the minimum block size that the balancer asks the NameNode for, so these 1024-byte
    // blocks can be chosen.
    conf.setLong("dfs.balancer.getBlocks.min-block-size", 1024L);
    conf.setLong(
        DFSConfigKeys.DFS_NAMENODE_REDUNDANCY_INTERVAL_SECONDS_KEY, 1L);
    conf.set(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, "1024");
    conf.set(DFSConfigKeys.DFS_REPLICATION_KEY, "1");
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNonAffinityNodeGroup.class.getName());
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNonAffinityNodeGroup.class.getName());
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2)
        .racks(racks).simulatedCapacities(capacities).storagesPerDatanode(1)
        .build();
    cluster.waitActive();

    long totalUsedSpace = 4000;

    // Without favored nodes the placement policy picks the nodes, and with two nodes and
    // replication 2 both get a replica of every block.
    DFSTestUtil.createFile(
            cluster.getFileSystem(0),
            new Path("/test"),
            false,
            1024,
            totalUsedSpace,
            1024,
            (short) 2,
            0,
            false,
            null
     );
    // Adds two DataNodes with managed storage directories, both in /rack/n2, each with the same
    // capacity as the first two.
    cluster.startDataNodes(conf, 2, true, null,
        new String[] { "/rack/n2", "/rack/n2"},
        new long[] { CAPACITY, CAPACITY});

    Thread.sleep(2000);

    // The balancer stops after three iterations in a row that move nothing.
    ToolRunner.run(conf, new AntiAffinityGrpBalancer.Cli(),
      new String[] {"-idleiterations", "3" });

    BlockLocation[] fileBlockLocations = cluster.getFileSystem()
        .getFileBlockLocations(new Path("/test"), 0, totalUsedSpace);
    boolean moved = false;
    // Reads indices 0 and 1 because each block has two replicas. The check passes once both
    // replicas of at least one block sit in /rack/n2.
    for (BlockLocation blk : fileBlockLocations) {
      String[] topologyPaths = blk.getTopologyPaths();
      if (topologyPaths[0].contains("/rack/n2")
          && topologyPaths[1].contains("/rack/n2")) {
        moved = true;
      }
    }
    Assert.assertTrue("Moved some block's in node group 2", moved);
    cluster.shutdown();

  }

  @Test
  public void testAntiAffinityBalancerWhenReplicaIsAvailableInDiffNG() throws Exception {
    // Three nodes across /rack/n1 and /rack/n2 each hold every block through replication 3. The
    // two empty nodes added in /rack/n3 become the only place to move replicas to.
    Configuration conf = new Configuration();
    final String[] hosts = { "host0", "host1", "host2"};
    final String[] racks = new String[] { "/rack/n1", "/rack/n1", "/rack/n2"};
    final long capacities[] = new long[] { CAPACITY, CAPACITY, CAPACITY};

    conf.setClass("net.topology.impl", NetworkTopologyWithNodeGroup.class,
        NetworkTopology.class);
    conf.setLong(DFSConfigKeys.DFS_HEARTBEAT_INTERVAL_KEY, 1);
    conf.setInt(
        DFSConfigKeys.DFS_NAMENODE_HEARTBEAT_RECHECK_INTERVAL_KEY, 500);
    conf.setLong("dfs.balancer.getBlocks.min-block-size", 1024L);
    conf.setLong(
        DFSConfigKeys.DFS_NAMENODE_REDUNDANCY_INTERVAL_SECONDS_KEY, 1L);
    conf.set(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, "1024");
    conf.set(DFSConfigKeys.DFS_REPLICATION_KEY, "1");
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY, BlockPlacementPolicyWithNonAffinityNodeGroup.class.getName());
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf)
        .numDataNodes(3).hosts(hosts).racks(racks)
        .simulatedCapacities(capacities).storagesPerDatanode(1).build();
    cluster.waitActive();

    long totalUsedSpace = 4000;

    // Replication 3 on three nodes puts a replica of all four blocks on each node, so every node
    // is at 80%.
    DFSTestUtil.createFile(
            cluster.getFileSystem(0),
            new Path("/test"),
            false,
            1024,
            totalUsedSpace,
            1024,
            (short) 3,
            0,
            false,
            null
     );

    cluster.startDataNodes(conf, 2, true, null, new String[]{"/rack/n3", "/rack/n3"},
        new long[]{CAPACITY, CAPACITY});

    Thread.sleep(2000);

    ToolRunner.run(conf, new AntiAffinityGrpBalancer.Cli(),
        new String[] {"-idleiterations", "3" });

    BlockLocation[] fileBlockLocations = cluster.getFileSystem().getFileBlockLocations
        (new Path("/test"), 0, totalUsedSpace);
    boolean moved = false;
    // Indices 0 to 2 rely on each block keeping three replicas. Any one replica in /rack/n3 counts
    // as moved.
    for (BlockLocation blk : fileBlockLocations) {
      String[] topologyPaths = blk.getTopologyPaths();
      if (topologyPaths[0].contains("/rack/n3")
          || topologyPaths[1].contains("/rack/n3")
          || topologyPaths[2].contains("/rack/n3")) {
        moved = true;
      }
    }
    Assert.assertTrue("Moved some block's in node group 3", moved);
    cluster.shutdown();

  }

}
