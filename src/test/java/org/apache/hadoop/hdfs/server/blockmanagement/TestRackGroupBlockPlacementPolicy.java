/*
 * Tests BlockPlacementPolicyWithRackGroup and NetworkTopologyWithRackGroup against a NameNode
 * built in startup. That NameNode has ten datanodes, one per rack, spread over five rack groups,
 * and rg3 and rg4 are configured as mandatory. Each test asks the replicator for targets through
 * one of two chooseTarget wrappers, either for a new block or for extra replicas of an existing
 * one. It then sorts the result by whether each node's network location starts with a mandatory
 * group path. startup runs before every test and rebuilds the shared static storages and dataNodes
 * arrays, so each test begins with a freshly formatted NameNode.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.TestBlockStoragePolicy;
import org.apache.hadoop.hdfs.server.common.HdfsServerConstants;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.test.PathUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestRackGroupBlockPlacementPolicy {

  /**
   * Block size in bytes passed to every placement call; setupDataNodeCapacity also scales node
   * capacity by it, so changing it keeps the capacity-to-block ratio.
   */
  private static final int BLOCK_SIZE = 1024;
  /**
   * The NameNode's own topology, cast from the DatanodeManager in startup; tests read its
   * mandatory and non-mandatory group sets.
   */
  private NetworkTopologyWithRackGroup cluster;
  private NameNode namenode;
  /**
   * Placement policy the NameNode built from the configured replicator class;
   * testOverReplicatedBlocks casts it to the rack-group policy.
   */
  private BlockPlacementPolicy replicator;
  /**
   * Static but reassigned by startup before every test; index i holds the storage of the i-th
   * entry of racks and hostNames.
   */
  private static DatanodeStorageInfo storages[];
  private static DatanodeDescriptor dataNodes[];
  /**
   * Source path passed with each placement request; the tests create no file at this path.
   */
  private static final String filename = "/dummyfile.txt";

  /**
   * Names of the groups listed as mandatory in startup; the helpers treat a node as mandatory when
   * its location starts with "/" plus either name, so nodes under rg1, rg2 and rg5 count as
   * non-mandatory.
   */
  private static String RACK_GROUP1 = "rg3";
  private static String RACK_GROUP2 = "rg4";
  //configure dummy rack topology in following format.
  //rgA-Mandatory
  //  |-> rkA - /rgA/rkA /Mandatory
  //  |-> rkB - /rgA/rkB /Mandatory
  //rgB-NonMandatory
  //  |-> rkC - /rgB/rkC /NonMandatory
  //  |-> rkD - /rgB/rkD /NonMandatory
  static final String[] racks =
      {"/rg1/rack1", "/rg1/rack2", "/rg2/rack1", "/rg2/rack2", "/rg3/rack1", "/rg3/rack2",
          "/rg4/rack1", "/rg4/rack2", "/rg5/rack1", "/rg5/rack2"};
  /**
   * Paired by index with racks, one host per rack: for example h5 sits in /rg3/rack1 and h8 in
   * /rg4/rack2.
   */
  static final String[] hostNames = {
      "h1", "h2", "h3", "h4", "h5", "h6", "h7", "h8", "h9", "h10"};


  /**
   * Builds a NameNode whose placement policy and topology are the rack-group classes, then adds
   * the ten test nodes to its topology.
   */
  @Before
  public void startup() throws IOException {
    DefaultMetricsSystem.setMiniClusterMode(true);
    Configuration conf = new Configuration();
    // Port 0 in the default URI and in the HTTP address lets the system pick free ports.
    FileSystem.setDefaultUri(conf, "hdfs://localhost:0");
    conf.set(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY, "0.0.0.0:0");
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithRackGroup.class.getName());
    conf.set(DFSConfigKeys.NET_TOPOLOGY_IMPL_KEY,
        NetworkTopologyWithRackGroup.class.getName());
    // Turned off so the topology class named just above is used; the cast to
    // NetworkTopologyWithRackGroup below would throw ClassCastException if the NameNode built
    // another topology type.
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    // Comma-separated mandatory group names, here "rg3,rg4"; with ten racks over five groups this
    // leaves three non-mandatory groups.
    conf.set("dfs.blockplacement.mandatory.rackgroup.name",
        RACK_GROUP1 + "," + RACK_GROUP2);

    File baseDir = PathUtils.getTestDir(TestRackGroupBlockPlacementPolicy.class);
    conf.set(DFSConfigKeys.DFS_NAMENODE_NAME_DIR_KEY, new File(baseDir, "name").getPath());
    // The name directory must be formatted before a NameNode is constructed on it.
    DFSTestUtil.formatNameNode(conf);
    namenode = new NameNode(conf);

    final BlockManager bm = namenode.getNamesystem().getBlockManager();
    replicator = bm.getBlockPlacementPolicy();
    cluster = (NetworkTopologyWithRackGroup) bm.getDatanodeManager().getNetworkTopology();
    // construct network topology
    storages = DFSTestUtil.createDatanodeStorageInfos(racks, hostNames);
    dataNodes = DFSTestUtil.toDatanodeDescriptor(storages);
    // Each node is added straight into the NameNode's topology; no datanode process runs.
    for (int i = 0; i < dataNodes.length; i++) {
      cluster.add(dataNodes[i]);
    }
    // Capacity is set after the nodes join, giving each node the same free space.
    setupDataNodeCapacity(dataNodes);
  }

  /**
   * A standalone topology whose nodes all sit on /default-rack must report exactly one group,
   * counted as non-mandatory, and no mandatory group.
   */
  @Test
  public void testRackGroupWithDefaultRack() throws Exception {
    NetworkTopologyWithRackGroup topology = new NetworkTopologyWithRackGroup();
    // These locals shadow the static racks and hostNames; this topology is separate from the
    // NameNode's.
    String[] racks =
        {"/default-rack", "/default-rack", "/default-rack", "/default-rack", "/default-rack",
            "/default-rack"};
    String[] hostNames = {"h1", "h2", "h3", "h4", "h5", "h6"};
    DatanodeStorageInfo[] storages = DFSTestUtil.createDatanodeStorageInfos(racks, hostNames);
    DatanodeDescriptor[] dataNodes = DFSTestUtil.toDatanodeDescriptor(storages);
    for (DatanodeDescriptor dn : dataNodes) {
      topology.add(dn);
    }
    Assert.assertTrue(
        (topology.getNonMandatoryGroup().size() == 1) && (topology.getMandatoryGroup().size()
            == 0));
  }

  /**
   * rg1 through rg5 give five groups in total across the mandatory and non-mandatory sets.
   */
  @Test
  public void testNetworkTopologyWithRackGroup() throws Exception {
    List<String> rackGroupList = new ArrayList<String>();
    rackGroupList.addAll(cluster.getMandatoryGroup());
    rackGroupList.addAll(cluster.getNonMandatoryGroup());
    Assert.assertEquals(rackGroupList.size(), 5);
  }

  /**
   * Marks the first rg3 node and the first rg4 node as favored and asks for two replicas from a
   * writer in rg1; both targets must be favored nodes, which also places both in mandatory groups.
   */
  @Test
  public void testReplicaForFavoredNode() {
    List<DatanodeDescriptor> favoredNodes = new ArrayList<DatanodeDescriptor>();
    // Create favored nodes
    for (DatanodeDescriptor dn : dataNodes) {
      // The size check stops after one match, so only the first rg3 node is favored.
      if (dn.getNetworkLocation().startsWith("/"+RACK_GROUP1)) {
        favoredNodes.add(dn);
        if (favoredNodes.size() == 1) {
          break;
        }

      }
    }
    for (DatanodeDescriptor dn : dataNodes) {
      if (dn.getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
        favoredNodes.add(dn);
        // The list already holds one node, so reaching two means exactly one rg4 node was added.
        if (favoredNodes.size() == 2) {
          break;
        }

      }
    }

      DatanodeStorageInfo[] chooseTarget = this.chooseTarget(2, dataNodes[0], favoredNodes, null);
      Assert.assertTrue((checkReplicaInMandatoryGrp(chooseTarget) == 2));
      Assert.assertTrue((favoredNodes.contains(chooseTarget[0].getDatanodeDescriptor()) && (
          favoredNodes.contains(chooseTarget[1].getDatanodeDescriptor()))));

  }

  /**
   * A writer inside a mandatory group asking for one replica must get itself as the only target.
   */
  @Test
  public void testReplicaForLocalDNInMandatoryGroup() {
    List<DatanodeDescriptor> favoredNodes = new ArrayList<DatanodeDescriptor>();
    DatanodeDescriptor writer = getDNFromMandatoryGroup();
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(1, writer, favoredNodes, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chooseTarget) == 1));
    Assert.assertTrue((chooseTarget[0].getDatanodeDescriptor().equals(writer)));

  }

  /**
   * A writer in a non-mandatory group asking for three replicas gets two in mandatory groups, and
   * the single non-mandatory replica must be the writer.
   */
  @Test
  public void testReplicaForLocalDNInNonMandatoryGroup() {
    List<DatanodeDescriptor> favoredNodes = new ArrayList<DatanodeDescriptor>();
    DatanodeDescriptor writer = getDNFromNonMandatoryGroup();
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(3, writer, favoredNodes, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chooseTarget) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chooseTarget) == 1));
    Assert.assertTrue((getReplicaFromNonMandatoryGrp(chooseTarget).getDatanodeDescriptor().equals(writer)));

  }

  /**
   * From a writer in rg1, a single replica still lands in a mandatory group, so it is not the
   * writer.
   */
  @Test
  public void testReplica1() throws Exception {
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(1, dataNodes[0], null, null);
    Assert.assertEquals(chooseTarget.length, 1);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chooseTarget) == 1));
  }

  /**
   * Both replicas must be mandatory and must differ in group name, so one lands in rg3 and one in
   * rg4.
   */
  @Test
  public void testReplica2() throws Exception {
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(2, dataNodes[0], null, null);
    Assert.assertEquals(chooseTarget.length, 2);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chooseTarget) == 2));
    Assert.assertTrue(!Objects.equals(NetworkTopologyWithRackGroup.getRackGroupName(
        chooseTarget[0].getDatanodeDescriptor().getNetworkLocation()), NetworkTopologyWithRackGroup
        .getRackGroupName(chooseTarget[1].getDatanodeDescriptor().getNetworkLocation())));
  }

  /**
   * Three replicas split as two in mandatory groups and one outside them.
   */
  @Test
  public void testReplica3() throws Exception {
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertEquals(chooseTarget.length, 3);
    Assert.assertTrue("Two replica should be from Mandatory group",
        checkReplicaInMandatoryGrp(chooseTarget) == 2);
    Assert.assertTrue("One replica should be from non Mandatory group",
        checkReplicaInNonMandatoryGrp(chooseTarget) == 1);
  }

  /**
   * Four replicas: mandatory groups still receive only two, even though four mandatory nodes
   * exist, and the other two go to non-mandatory groups.
   */
  @Test
  public void testReplica4() throws Exception {
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(4, dataNodes[0], null, null);
    Assert.assertEquals(chooseTarget.length, 4);
    Assert.assertTrue("Two replica should be from Mandatory group",
        checkReplicaInMandatoryGrp(chooseTarget) == 2);
    Assert.assertTrue("Two replica should be from non Mandatory group",
        checkReplicaInNonMandatoryGrp(chooseTarget) == 2);
  }

  /**
   * Six replicas allow either 2 mandatory with 4 non-mandatory, or 3 with 3; the two counts always
   * sum to the array length because the helpers use opposite tests.
   */
  @Test
  public void testReplica6() throws Exception {
    DatanodeStorageInfo[] chooseTarget = this.chooseTarget(6, dataNodes[0], null, null);
    Assert.assertEquals(chooseTarget.length, 6);
    int replica = checkReplicaInMandatoryGrp(chooseTarget);
    Assert.assertTrue("Two or three nodes from the Mandatory group",
        replica == 2 || replica == 3);
    replica = checkReplicaInNonMandatoryGrp(chooseTarget);
    Assert.assertTrue("Three or frour nodes from the Mandatory group",
        replica == 3 || replica == 4);
  }

  /**
   * After a normal three-replica placement, asks for one more with the three passed as chosen and
   * returnChosenNodes false, so only the new target comes back; it must be non-mandatory.
   */
  @Test
  public void testUnderReplicatedBlockForOneReplica() {
    //placed three replica
    DatanodeStorageInfo[] chosenDn = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chosenDn) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chosenDn) == 1));
    //Get extra node for under replication
    DatanodeStorageInfo[] newTargets = this
        .chooseTargetUnderreplicatedBlock(1, dataNodes[0], Arrays.asList(chosenDn), null, false);
    Assert.assertEquals("Should get extra node from the non Mandatory group",
        checkReplicaInNonMandatoryGrp(newTargets), 1);
  }

  /**
   * Same setup asking for two extra replicas: both must come from non-mandatory groups.
   */
  @Test
  public void testUnderReplicatedBlockForTwoReplica() {
    //placed three replica
    DatanodeStorageInfo[] chosenDn = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chosenDn) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chosenDn) == 1));
    //Get extra node for under replication
    DatanodeStorageInfo[] newTargets = this
        .chooseTargetUnderreplicatedBlock(2, dataNodes[0], Arrays.asList(chosenDn), null, false);
    Assert.assertEquals("Should get extra node from the non Mandatory group", 2,
        checkReplicaInNonMandatoryGrp(newTargets));
  }

  /**
   * Three extra replicas: at least two are non-mandatory, so at most one lands in a mandatory
   * group.
   */
  @Test
  public void testUnderReplicatedBlockForThreeReplica() {
    //placed three replica
    DatanodeStorageInfo[] chosenDn = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chosenDn) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chosenDn) == 1));
    //Get extra node for under replication
    DatanodeStorageInfo[] newTargets = this
        .chooseTargetUnderreplicatedBlock(3, dataNodes[0], Arrays.asList(chosenDn), null, false);
    int extraTarget = checkReplicaInNonMandatoryGrp(newTargets);
    Assert.assertTrue("Should get extra node from the non Mandatory group",
        extraTarget == 2 || extraTarget == 3);
  }

  /**
   * After one mandatory replica is dropped from the chosen list, one mandatory and one
   * non-mandatory remain; asking for one more must yield exactly one target.
   */
  @Test
  public void testUnderReplicatedBlockWhenOneMandatoryGrpDontHaveReplica() {
    //placed three replica
    DatanodeStorageInfo[] chosenDn = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chosenDn) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chosenDn) == 1));
    // Copied into an ArrayList because a list from Arrays.asList is fixed-size and its iterator
    // cannot remove.
    ArrayList<DatanodeStorageInfo> chosenList = new ArrayList<DatanodeStorageInfo>(Arrays.asList(chosenDn));
    removeMandatoryGroupReplica(chosenList, 1);
    //Get extra node for under replication by excluding some replica from group
    DatanodeStorageInfo[] newTargets = this
        .chooseTargetUnderreplicatedBlock(1, dataNodes[0], chosenList, null, false);
    Assert.assertTrue("Should get extra node from the Mandatory group",
        newTargets.length == 1);
  }

  /**
   * Both mandatory replicas are dropped and every rg3 and rg4 node is excluded; the request for
   * one more replica must return an empty array rather than a non-mandatory node.
   */
  @Test
  public void testUnderReplicatedBlockWhenMandatoryGrpsDontHaveReplica() {
    //placed three replica
    DatanodeStorageInfo[] chosenDn = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chosenDn) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chosenDn) == 1));
    ArrayList<DatanodeStorageInfo> chosenList = new ArrayList<DatanodeStorageInfo>(Arrays.asList(chosenDn));
    removeMandatoryGroupReplica(chosenList, 2);
    Set<Node> excludedNodes = new HashSet<Node>();
    // Excludes all four mandatory-group nodes, so only non-mandatory nodes stay eligible.
    for (DatanodeDescriptor dn : dataNodes) {
      if (dn.getNetworkLocation().startsWith("/"+RACK_GROUP1) || 
          dn.getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
        excludedNodes.add(dn); 
      }
    }
    //Get extra node for under replication by excluding some replica from group
    DatanodeStorageInfo[] newTargets = this
        .chooseTargetUnderreplicatedBlock(1, dataNodes[0], chosenList, excludedNodes, false);
    Assert.assertTrue("Should get extra node from the Mandatory group",
        newTargets.length == 0);
  }

  @Test
  public void testUnderReplicatedBlockTargetsAreNewNodesInUncoveredGroups() {
    // Both replicas sit in rg3 (h5 and h6), so the one new target must cover rg4.
    DatanodeStorageInfo[] newTargets = this.chooseTargetUnderreplicatedBlock(1, dataNodes[0],
        Arrays.asList(storages[4], storages[5]), null, false);
    Assert.assertEquals(1, newTargets.length);
    Assert.assertTrue(newTargets[0].getDatanodeDescriptor().getNetworkLocation()
        .startsWith("/" + RACK_GROUP2));

    // Five new targets outnumber the four uncovered groups, so the last comes from the whole
    // cluster and must not repeat a node already chosen.
    newTargets = this.chooseTargetUnderreplicatedBlock(5, dataNodes[0],
        Arrays.asList(storages[4]), null, false);
    // Adding storages[4] checks that no new target repeats the existing replica: 5 new plus 1
    // existing must give 6 distinct entries.
    Set<DatanodeStorageInfo> distinct = new HashSet<DatanodeStorageInfo>(Arrays.asList(newTargets));
    distinct.add(storages[4]);
    Assert.assertEquals(6, distinct.size());
  }

  /**
   * Calls chooseReplicaToDelete with all three replicas in exactlyOne, none in moreThanOne, DISK
   * as the only excess type and an empty map. The chosen replica must be the one non-mandatory
   * copy, so each mandatory group keeps its replica.
   */
  @Test
  public void testOverReplicatedBlocks() {
    //placed three replica
    DatanodeStorageInfo[] chosenDn = this.chooseTarget(3, dataNodes[0], null, null);
    Assert.assertTrue((checkReplicaInMandatoryGrp(chosenDn) == 2));
    Assert.assertTrue((checkReplicaInNonMandatoryGrp(chosenDn) == 1));
    // excess replica should be from the non mandatory group.
    List<DatanodeStorageInfo> moreThanOne = new ArrayList<DatanodeStorageInfo>();
    List<DatanodeStorageInfo> exactlyOne = new ArrayList<DatanodeStorageInfo>(Arrays.asList(chosenDn));
    List<StorageType> excessTypes = new ArrayList<StorageType>();
    excessTypes.add(StorageType.DISK);
    DatanodeStorageInfo newTarget = ((BlockPlacementPolicyWithRackGroup) replicator)
        .chooseReplicaToDelete(moreThanOne, exactlyOne, excessTypes,
            new HashMap<String, List<DatanodeStorageInfo>>());
    Assert.assertTrue("Should select non mandatory group replica for delete",
        checkReplicaInNonMandatoryGrp(new DatanodeStorageInfo[]{newTarget}) == 1);
  }

  /**
   * Removes mandatory-group entries in list order until "replica" of them are gone or the list
   * ends; non-mandatory entries skip the countdown through continue. A count of 0 or less never
   * reaches zero after the decrement, so every mandatory entry is removed. Example: with two
   * mandatory entries and replica 1, only the first is removed.
   */
  private void removeMandatoryGroupReplica(ArrayList<DatanodeStorageInfo> list, int replica) {
    Iterator<DatanodeStorageInfo> iterator = list.iterator();
    DatanodeStorageInfo dn = null;
    while (iterator.hasNext()) {
      dn = iterator.next();
      if (dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP1) 
          || dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
        iterator.remove();
      } else {
        continue;
      }
      if (--replica == 0) {
        return;
      }
    }
  }

  /**
   * Verify how many replica exist in mandatory group.
   */
  private int checkReplicaInMandatoryGrp(DatanodeStorageInfo[] chooseTarget) {
    int replica = 0;
    if (chooseTarget != null) {
      for (DatanodeStorageInfo dn : chooseTarget) {
        if (dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP1) 
            || dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
          replica++;
        }
      }
    }
    return replica;
  }

  /**
   * get DN which exist in mandatory group
   */
  private DatanodeDescriptor getDNFromMandatoryGroup() {
    for (DatanodeDescriptor dn : dataNodes) {
      if (dn.getNetworkLocation().startsWith("/"+RACK_GROUP1) || 
          dn.getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
        return dn;
      }
    }
    return null;
  }

  /**
   * get DN which exist in non mandatory group
   */
  private DatanodeDescriptor getDNFromNonMandatoryGroup() {
    for (DatanodeDescriptor dn : dataNodes) {
      if (!dn.getNetworkLocation().startsWith("/"+RACK_GROUP1) && 
          !dn.getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
        return dn;
      }
    }
    return null;
  }

  /**
   * Verify how many replica exist in non mandatory group.
   */
  private int checkReplicaInNonMandatoryGrp(DatanodeStorageInfo[] chooseTarget) {
    int replica = 0;
    if (chooseTarget != null) {
      for (DatanodeStorageInfo dn : chooseTarget) {
        if (!dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP1) && 
            !dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
          replica++;
        }
      }
    }
    return replica;
  }

  /**
   * Get replica from non Mandatory group.
   */
  private DatanodeStorageInfo getReplicaFromNonMandatoryGrp(DatanodeStorageInfo[] chooseTarget) {
    if (chooseTarget != null) {
      for (DatanodeStorageInfo dn : chooseTarget) {
        if (!dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP1) && 
            !dn.getDatanodeDescriptor().getNetworkLocation().startsWith("/"+RACK_GROUP2)) {
          return dn;
        }
      }
    }
    return null;
  }
  /**
   * Return extra node for under replication.
   */
  private DatanodeStorageInfo[] chooseTargetUnderreplicatedBlock(int numOfReplicas,
      DatanodeDescriptor writer, List<DatanodeStorageInfo> chosenNodes,
      Set<Node> excludedNodes, boolean returnChosenNodes) {
    return replicator
        .chooseTarget(filename, numOfReplicas, writer, chosenNodes, returnChosenNodes,
            excludedNodes, BLOCK_SIZE, TestBlockStoragePolicy.DEFAULT_STORAGE_POLICY, null);
  }

  /**
   * Chose replica for a new block.
   */
  private DatanodeStorageInfo[] chooseTarget(int numOfReplicas,
      DatanodeDescriptor writer, List<DatanodeDescriptor> favoredNodes,
      Set<Node> excludedNodes) {
    return replicator
        .chooseTarget(filename, numOfReplicas, writer, excludedNodes, BLOCK_SIZE,
            favoredNodes, TestBlockStoragePolicy.DEFAULT_STORAGE_POLICY, null);
  }

  /**
   * Sets the utilization of the node's first storage, then sends a heartbeat whose storage reports
   * are built from the node. The order matters because the reports read the values just set.
   */
  private static void updateHeartbeatWithUsage(DatanodeDescriptor dn, long capacity, long dfsUsed,
      long remaining, long blockPoolUsed, long dnCacheCapacity, long dnCacheUsed, int xceiverCount,
      int volFailures) {
    dn.getStorageInfos()[0].setUtilizationForTesting(capacity, dfsUsed, remaining, blockPoolUsed);
    dn.updateHeartbeat(BlockManagerTestUtil.getStorageReportsForDatanode(dn), dnCacheCapacity,
        dnCacheUsed, xceiverCount, volFailures, null);
  }

  /**
   * Gives each node capacity and remaining of 2 * MIN_BLOCKS_FOR_WRITE * BLOCK_SIZE bytes, that is
   * 2048 times MIN_BLOCKS_FOR_WRITE, with nothing used, so every node has the same free space.
   */
  private static void setupDataNodeCapacity(DatanodeDescriptor[] dataNodes) {
    for (int i = 0; i < dataNodes.length; i++) {
      updateHeartbeatWithUsage(dataNodes[i], 2 * HdfsServerConstants.MIN_BLOCKS_FOR_WRITE
              * BLOCK_SIZE, 0L, 2 * HdfsServerConstants.MIN_BLOCKS_FOR_WRITE * BLOCK_SIZE, 0L, 0L, 0L,
          0, 0);
    }
  }
}
