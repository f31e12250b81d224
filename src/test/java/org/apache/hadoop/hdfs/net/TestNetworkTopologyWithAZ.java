/*
 * Checks a network topology that groups racks under AZ path components such as "/#az1", first on
 * its own and then as the NameNode's topology. setAZ narrows later calls to one AZ and setAZ(null)
 * lifts that, so each assertion depends on the AZ set just before it. chooseRandom, contains,
 * getNumOfRacks and getNumOfLeaves are all read through that setting. Adding and removing nodes
 * changes the per-AZ rack counts as well as membership.
 */
package org.apache.hadoop.hdfs.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.junit.Test;

public class TestNetworkTopologyWithAZ {
  @Test
  public void testAZScopesMembershipAndRackCounts() {
    Configuration conf = new Configuration();
    conf.set(DFSConfigKeys.NET_TOPOLOGY_IMPL_KEY, NetworkTopologyWithAZ.class.getName());
    NetworkTopologyWithAZ topology = (NetworkTopologyWithAZ) NetworkTopologyWithAZ.getInstance(conf);
    DatanodeDescriptor az1r1 = DFSTestUtil.getDatanodeDescriptor("127.0.0.1", "/#az1/r1");
    DatanodeDescriptor az1r2 = DFSTestUtil.getDatanodeDescriptor("127.0.0.2", "/#az1/r2");
    // "/#az10" begins with the same characters as "/#az1", so this node shows that AZ scoping
    // matches whole path components rather than string prefixes.
    DatanodeDescriptor az10r1 = DFSTestUtil.getDatanodeDescriptor("127.0.0.3", "/#az10/r1");
    topology.add(az1r1);
    topology.add(az1r2);
    topology.add(az10r1);

    // A scope inside the AZ limits the choice to that scope; /#az10 is not inside /#az1.
    topology.setAZ("/#az1");
    // chooseRandom draws at random, so twenty draws give a wrong pick many chances to show; rack
    // r1 of az1 holds only az1r1, so every draw must return it.
    for (int i = 0; i < 20; i++) {
      assertSame(az1r1, topology.chooseRandom("/#az1/r1", null));
    }
    assertNull(topology.chooseRandom("/#az10/r1", null));
    // With the AZ set to /#az1, a node that was added is still reported absent when it sits in
    // another AZ.
    assertFalse(topology.contains(az10r1));

    // A node that was never added is absent even though its rack exists.
    topology.setAZ(null);
    // The descriptor differs from az1r1 only by address, so membership goes by node and not by
    // network location.
    assertFalse(topology.contains(DFSTestUtil.getDatanodeDescriptor("127.0.0.4", "/#az1/r1")));

    // Removing a rack's last node takes the rack out of its AZ's count.
    topology.remove(az1r2);
    topology.setAZ("/#az1");
    assertEquals(1, topology.getNumOfRacks());
    topology.add(az1r2);
    assertEquals(2, topology.getNumOfRacks());
  }

  @Test
  public void testTopologyInsideNameNode() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.NET_TOPOLOGY_IMPL_KEY, NetworkTopologyWithAZ.class.getName());
    // Turning off the DFS network topology makes the NameNode build its topology from
    // NET_TOPOLOGY_IMPL_KEY, so the cast below holds.
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3)
        .racks(new String[] {"/#az1/rack1", "/#az1/rack2", "/#az2/rack1"}).build();
    try {
      cluster.waitActive();
      DatanodeManager dm = cluster.getNamesystem().getBlockManager().getDatanodeManager();
      NetworkTopologyWithAZ topology = (NetworkTopologyWithAZ) dm.getNetworkTopology();
      // AZ names come back without the leading slash.
      assertEquals(new HashSet<>(Arrays.asList("#az1", "#az2")),
          new HashSet<>(topology.getAZList()));
      topology.setAZ("/#az1");
      assertEquals(2, topology.getNumOfRacks());
      assertEquals(2, topology.getNumOfLeaves());
      topology.setAZ("/#az2");
      assertEquals(1, topology.getNumOfRacks());
      assertEquals(1, topology.getNumOfLeaves());
      // With no AZ set all three racks count, and az1/rack1 and az2/rack1 count as two racks even
      // though both end in "rack1".
      topology.setAZ(null);
      assertEquals(3, topology.getNumOfRacks());

      Path file = new Path("/az-file");
      DFSTestUtil.createFile(cluster.getFileSystem(), file, 1024, (short) 3, 0);
      DFSTestUtil.waitReplication(cluster.getFileSystem(), file, (short) 3);
      DatanodeInfo[] locations = DFSTestUtil.getAllBlocks(cluster.getFileSystem(), file)
          .get(0).getLocations();
      // Three replicas on a three-node cluster must land on three distinct nodes, one in each
      // rack.
      assertEquals(3, new HashSet<>(Arrays.asList(locations)).size());

      DatanodeDescriptor dn = dm.getDatanode(cluster.getDataNodes().get(0).getDatanodeId());
      assertTrue(topology.contains(dn));
      // Removing the node straight from the topology drops the leaf count from three to two, since
      // no AZ is set.
      topology.remove(dn);
      assertFalse(topology.contains(dn));
      assertEquals(2, topology.getNumOfLeaves());
    } finally {
      cluster.shutdown();
    }
  }
}
