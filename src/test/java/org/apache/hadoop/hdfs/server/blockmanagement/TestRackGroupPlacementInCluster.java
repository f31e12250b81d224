/*
 * Runs a five-node cluster whose racks sit in three rack groups, with g1 set as the mandatory
 * group for the rack-group placement policy. A file of four blocks is written with two replicas
 * each. Every block must have exactly one replica inside g1.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.junit.Test;

public class TestRackGroupPlacementInCluster {
  @Test
  public void testEveryBlockHasOneReplicaInTheMandatoryGroup() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithRackGroup.class.getName());
    conf.set(DFSConfigKeys.NET_TOPOLOGY_IMPL_KEY, NetworkTopologyWithRackGroup.class.getName());
    // The DFS network topology is turned off so the NameNode uses the rack-group topology named
    // above.
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    conf.set(NetworkTopologyWithRackGroup.MANDATORY_RACKGROUP_KEY, "g1");
    // Lowering the minimum block size lets the file use 1024-byte blocks.
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, 0);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(5)
        .racks(new String[] {"/g1/r1", "/g1/r2", "/g2/r1", "/g2/r2", "/g3/r1"}).build();
    try {
      cluster.waitActive();
      Path file = new Path("/rackgroup-file");
      // 4096 bytes in 1024-byte blocks gives the four blocks counted below.
      DFSTestUtil.createFile(cluster.getFileSystem(), file, 1024, 4096, 1024, (short) 2, 0);
      assertEquals(4, DFSTestUtil.getAllBlocks(cluster.getFileSystem(), file).size());
      for (LocatedBlock block : DFSTestUtil.getAllBlocks(cluster.getFileSystem(), file)) {
        int inMandatoryGroup = 0;
        for (DatanodeInfo dn : block.getLocations()) {
          // Matching "/g1/" with both slashes keeps racks of any other group whose name starts
          // with "g1" out of the count.
          if (dn.getNetworkLocation().startsWith("/g1/")) {
            inMandatoryGroup++;
          }
        }
        assertEquals(2, block.getLocations().length);
        assertEquals(1, inMandatoryGroup);
      }
    } finally {
      cluster.shutdown();
    }
  }
}
