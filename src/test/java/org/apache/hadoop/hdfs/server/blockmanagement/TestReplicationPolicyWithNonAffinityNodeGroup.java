/*
 * Drives the non-affinity node group placement policy through a real, formatted NameNode whose
 * topology is NetworkTopologyWithNodeGroup, checking where new replicas land, which excess replica
 * is deleted and whether layouts pass verifyBlockPlacement. setUp must run first, because
 * configureStorages registers eight datanodes both in the NameNode's topology and in the policy's
 * node group stats fetched there. Each rack string is a three-level location whose last level
 * names the node group, so "/d1/r1/n1" puts a node in group n1 of rack r1.
 * updateHeartbeatWithUsage changes a node's space while keeping its group stats in step, and tests
 * use it to steer choices. verifyMinTwoTargetsOnSameNodeGroup then bounds how many node groups
 * hold a lone replica.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.apache.hadoop.hdfs.DFSConfigKeys.DFS_NAMENODE_NAME_DIR_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeys;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.TestBlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorage;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.NetworkTopologyWithNodeGroup;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.test.PathUtils;
import org.apache.log4j.Level;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestReplicationPolicyWithNonAffinityNodeGroup {
  static {
    // Debug logging on the placement policy logger makes each target decision visible in the test
    // output when an assertion fails.
    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
  }

  /**
   * Capacities below are multiples of this size: 2L * BLOCK_SIZE is 2048 bytes, room for exactly
   * two blocks of the size every chooseTarget call requests.
   */
  private static final int BLOCK_SIZE = 1024;
  /**
   * configureStorages registers exactly this many nodes, so every racks array passed to it needs
   * at least eight entries; each test here supplies eight.
   */
  private static final int NUM_OF_DATANODES = 8;
  private Configuration conf = new HdfsConfiguration();
  private NetworkTopology cluster;
  private NameNode namenode;
  private BlockManager bm;
  private BlockPlacementPolicyWithNonAffinityNodeGroup replicator;
  /**
   * The policy's own node group statistics, fetched in setUp, so nodes added here and usage
   * changes made around heartbeats are what the policy itself reads.
   */
  private BlockPlacementPolicyWithNonAffinityNodeGroup.NonAffinityNodeGroupStats ngStats;

  private static final String filename = "/dummyfile.txt";
  /**
   * One representative storage per node, the first of each node's storages, indexed like
   * dataNodes.
   */
  private DatanodeStorageInfo[] storages;
  /**
   * Every storage of every node, indexed [node][storage]; the storage-type tests pick a particular
   * SSD or DISK storage of a node from here.
   */
  private DatanodeStorageInfo[][] multipleStorages;
  private DatanodeDescriptor[] dataNodes;
  private BlockStoragePolicy defaultSp =
      TestBlockStoragePolicy.POLICY_SUITE.getDefaultPolicy();

  /**
   * Registers a NORMAL-state storage of the given type on dn through updateStorage, then builds
   * the storage info that ties dn to that storage.
   */
  public static DatanodeStorageInfo addStorageToDn(
      DatanodeDescriptor dn, String storageID, StorageType type) {
    DatanodeStorage storage = new DatanodeStorage(storageID,
        DatanodeStorage.State.NORMAL, type);
    dn.updateStorage(storage);
    return BlockManagerTestUtil.newDatanodeStorageInfo(dn, storage);
  }

  private void configureStorages(String[] racks) {
    configureStorages(racks, null);
  }

  /**
   * Turns a flat type list into one single-element array per node, so node i gets exactly one
   * storage of types[i]; a null list is passed on as null.
   */
  private void configureStorages(String[] racks, StorageType[] types) {
    if (types == null) {
      configureStorages((StorageType[][]) null, racks);
    } else {
      StorageType[][] multiTypes = new StorageType[types.length][];
      for (int i = 0; i < types.length; i++) {
        multiTypes[i] = new StorageType[]{types[i]};
      }
      configureStorages(multiTypes, racks);
    }
  }

  /**
   * The argument order, types before racks, is what separates this overload from the one taking a
   * flat type list. One node is built per rack string.
   */
  private void configureStorages(StorageType[][] types, String[] racks) {
    multipleStorages =
        DFSTestUtil.createDatanodeStorageInfos(racks.length, racks, types,
            null);
    // Tests compare targets against these first storages, and dataNodes is derived from them, so
    // storages[i] and dataNodes[i] always describe the same node.
    storages = new DatanodeStorageInfo[multipleStorages.length];
    for (int i = 0; i < multipleStorages.length; i++) {
      storages[i] = multipleStorages[i][0];
    }
    dataNodes = DFSTestUtil.toDatanodeDescriptor(storages);

    // Each node goes into the topology and into the group stat keyed by its network location; this
    // has to precede setupDataNodeCapacity, which looks the group stat up by that same location.
    for (int i = 0; i < NUM_OF_DATANODES; i++) {
      cluster.add(dataNodes[i]);
      ngStats.addNodeGroup(dataNodes[i].getNetworkLocation()).add(dataNodes[i]);
    }
    setupDataNodeCapacity();
  }

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the NameNode RPC and HTTP servers bind to free ports, so runs do not collide on
    // fixed ports.
    FileSystem.setDefaultUri(conf, "hdfs://localhost:0");
    conf.set(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY, "0.0.0.0:0");
    // Selecting this replicator class is what makes the cast to
    // BlockPlacementPolicyWithNonAffinityNodeGroup in setUp succeed.
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNonAffinityNodeGroup.class.getName());
    // enable TopologyWithNodeGroup
    conf.set(CommonConfigurationKeys.NET_TOPOLOGY_IMPL_KEY,
        NetworkTopologyWithNodeGroup.class.getName());
    // In this test, disable avoiding stale DataNodes for write
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_AVOID_STALE_DATANODE_FOR_WRITE_KEY,
        false);
    // The name directory sits under a per-class test directory and is formatted before the
    // NameNode is constructed on it.
    File baseDir = PathUtils.getTestDir(TestReplicationPolicyWithNodeGroup.class);
    conf.set(DFS_NAMENODE_NAME_DIR_KEY,
        new File(baseDir, "name").getPath());

    DFSTestUtil.formatNameNode(conf);
    namenode = new NameNode(conf);

    bm = namenode.getNamesystem().getBlockManager();
    // The policy instance comes from the running block manager, so its node group stats and the
    // topology below are the ones the NameNode uses.
    replicator = (BlockPlacementPolicyWithNonAffinityNodeGroup) bm.getBlockPlacementPolicy();
    ngStats = replicator.getNodeGroupStats();
    cluster = bm.getDatanodeManager().getNetworkTopology();
  }

  @After
  public void tearDown() throws Exception {
    // Stopping the NameNode after every test releases its ports and storage before the next setUp
    // formats a fresh one.
    namenode.stop();
  }

  /**
   * Sets capacity, used and remaining space on a node's storages and reports them in a heartbeat.
   * With typeToUpdate null every storage is changed; otherwise only storages of that type, as the
   * fallback tests do to fill one node's SSD while its DISK keeps space.
   */
  private void updateHeartbeatWithUsage(
      DatanodeDescriptor dn,
      long capacity, long dfsUsed, long remaining, long blockPoolUsed,
      long dnCacheCapacity, long dnCacheUsed, int xceiverCount,
      int volFailures, StorageType typeToUpdate) {
    // take the node out of its group stats while its usage changes
    BlockPlacementPolicyWithNonAffinityNodeGroup.GroupStat groupStat =
        ngStats.getStat(dn.getNetworkLocation());
    // Subtracting before any storage changes and adding back after the heartbeat keeps the removal
    // and the re-addition symmetric around the usage change, so the group stat ends up reflecting
    // the node's new figures.
    groupStat.subtract(dn);
    // for testing, update every storage in Datanode
    if (typeToUpdate == null) {
      for (DatanodeStorageInfo s : dn.getStorageInfos()) {
        s.setUtilizationForTesting(capacity, dfsUsed, remaining, blockPoolUsed);
      }
    } else {
      DatanodeStorageInfo[] storageInfos = dn.getStorageInfos();
      for (DatanodeStorageInfo storageInfo : storageInfos) {
        if (storageInfo.getStorageType() == typeToUpdate) {
          storageInfo.setUtilizationForTesting(capacity, dfsUsed, remaining, blockPoolUsed);
        }
      }
    }
    // The storage reports are built from the figures just set, so the heartbeat carries the new
    // capacity and remaining space; cache capacity, cache used, xceiver count and volume failures
    // are passed straight through.
    dn.updateHeartbeat(
        BlockManagerTestUtil.getStorageReportsForDatanode(dn),
        dnCacheCapacity, dnCacheUsed, xceiverCount, volFailures, null);
    // add the node back to its group stats
    groupStat.add(dn);
  }

  /**
   * Gives every node the same starting point: 2048 bytes capacity, none used, 2048 remaining, so
   * no node is preferred for space until a test changes one.
   */
  private void setupDataNodeCapacity() {
    for(int i=0; i<NUM_OF_DATANODES; i++) {
      updateHeartbeatWithUsage(dataNodes[i],
        2L * BLOCK_SIZE, 0L,
        2L * BLOCK_SIZE, 0L,
        0L, 0L, 0,
        0, null);
    }
  }

  /**
   * Both same-rack helpers compare the descriptors behind the storages, so two storages of one
   * node count as the same rack.
   */
  private boolean isOnSameRack(DatanodeStorageInfo left, DatanodeStorageInfo right) {
    return isOnSameRack(left.getDatanodeDescriptor(), right);
  }

  private boolean isOnSameRack(DatanodeDescriptor left, DatanodeStorageInfo right) {
    return cluster.isOnSameRack(left, right.getDatanodeDescriptor());
  }

  /**
   * Check if the two targets are on the same NodeGroup.
   */
  private boolean isOnSameNodeGroup(DatanodeStorageInfo left, DatanodeStorageInfo right) {
    return isOnSameNodeGroup(left.getDatanodeDescriptor(), right);
  }

  /**
   * Check if the two targets are on the same NodeGroup.
   */
  private boolean isOnSameNodeGroup(DatanodeDescriptor left, DatanodeStorageInfo right) {
    return cluster.isOnSameNodeGroup(left,right.getDatanodeDescriptor());
  }

  /**
   * The chooseTarget overloads fill in defaults step by step: writer dataNodes[0], an empty chosen
   * list, no excluded nodes and chosen storages left out of the result.
   */
  private DatanodeStorageInfo[] chooseTarget(int numOfReplicas) {
    return chooseTarget(numOfReplicas, dataNodes[0]);
  }

  private DatanodeStorageInfo[] chooseTarget(int numOfReplicas,
                                      Node writer) {
    return chooseTarget(numOfReplicas, writer,
        new ArrayList<DatanodeStorageInfo>());
  }

  private DatanodeStorageInfo[] chooseTarget(int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosenNodes) {
    return chooseTarget(numOfReplicas, writer, chosenNodes, null);
  }

  private DatanodeStorageInfo[] chooseTarget(int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosenNodes,
      Set<Node> excludedNodes) {
    return chooseTarget(numOfReplicas, writer, chosenNodes, false,
        excludedNodes);
  }

  private DatanodeStorageInfo[] chooseTarget(int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosenNodes,
      boolean returnChosenNodes, Set<Node> excludedNodes) {
    // Every call asks for BLOCK_SIZE bytes under the default storage policy, with the remaining
    // optional arguments null or false.
    return replicator.chooseTarget(filename, numOfReplicas, writer, chosenNodes,
        returnChosenNodes, excludedNodes, BLOCK_SIZE, TestBlockStoragePolicy.DEFAULT_STORAGE_POLICY,
        null, false, null, null);
  }

  /**
   * In this testcase, client is dataNodes[0], so the 1st replica should be
   * placed on dataNodes[0] and the other replicas should share node groups
   * with each other wherever possible.
   */
  @Test
  public void testChooseTarget1() throws Exception {
    // Node groups: n1 holds dataNodes[0..2], n2 holds dataNodes[3..4], and n3, n4 and n5 hold one
    // node each.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1",
        "/d1/r1/n2", "/d1/r1/n2",
        "/d1/r2/n3",
        "/d2/r3/n4", "/d2/r3/n5"};
    configureStorages(racks);

    DatanodeStorageInfo[] targets;
    // Asking for zero replicas yields an empty array rather than an error.
    targets = chooseTarget(0);
    assertEquals(targets.length, 0);

    targets = chooseTarget(1);
    assertEquals(1, targets.length);
    assertEquals(storages[0], targets[0]);
    // A single target forms one node group with a count of one, so one lone replica has to be
    // allowed here.
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 1, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    targets = chooseTarget(2);
    assertEquals(2, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    // With two targets in one group no group holds a single replica, hence the limit of zero.
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 2, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    // For three targets the asserts expect all of them in one group; n1 is the only group with
    // three nodes.
    targets = chooseTarget(3);
    assertEquals(3, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameRack(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameRack(targets[0], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[1], targets[2]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 3, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    targets = chooseTarget(4);
    assertEquals(4, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[1], targets[2]));
    assertFalse(isOnSameNodeGroup(targets[2], targets[3]));
    // Four targets split three and one by node group, so exactly one group holds a lone replica.
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    // Five targets pair up as three in one group and two in another, leaving no lone replica.
    targets = chooseTarget(5);
    assertEquals(5, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[1], targets[2]));
    assertFalse(isOnSameNodeGroup(targets[2], targets[3]));
    assertTrue(isOnSameNodeGroup(targets[3], targets[4]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 5, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());
  }

  /**
   * Counts targets per network location, which is the node group path, and fails if more than
   * maxIsolatedReplicas groups hold exactly one. Example: targets in n1, n1, n2 give counts {n1:
   * 2, n2: 1}, one lone group, which passes with a limit of one and fails with zero.
   */
  private void verifyMinTwoTargetsOnSameNodeGroup(
      DatanodeStorageInfo[] targets, int maxIsolatedReplicas) {
    Map<String, Integer> nodeGroupMap = new HashMap<>();
    for (DatanodeStorageInfo target : targets) {
      String ng = target.getDatanodeDescriptor().getNetworkLocation();
      // A location seen for the first time has no entry yet, so its count starts from zero before
      // being incremented.
      Integer count = nodeGroupMap.get(ng);
      if (count == null) {
        count = 0;
      }
      nodeGroupMap.put(ng, ++count);
    }
    int singleReplicaNodeGroupsCount = 0;
    for (Integer count : nodeGroupMap.values()) {
      if (count == 1) {
        singleReplicaNodeGroupsCount++;
      }
    }
    // Only groups with a count of exactly one are tallied; groups holding two or more targets
    // never count against the limit.
    Assert.assertTrue("Only " + maxIsolatedReplicas
        + " nodeGroup can have single replica",
        singleReplicaNodeGroupsCount <= maxIsolatedReplicas);
  }

  /**
   * In this testcase, client is dataNodes[0] and several node groups hold
   * only a single node, so some replicas end up alone in their node group.
   */
  @Test
  public void testChooseTarget2() throws Exception {
    DatanodeStorageInfo[] targets;

    // Node groups: n1 holds dataNodes[0..1], n3 holds dataNodes[3..4], and n2, n4, n5 and n6 hold
    // one node each, so at most four targets can be paired.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
        "/d1/r2/n3", "/d1/r2/n3",
        "/d2/r3/n4", "/d2/r3/n5", "/d2/r3/n6"};
    configureStorages(racks);

    targets = chooseTarget(2);

    assertEquals(2, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 2, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    // Three targets cannot all pair, so the asserts expect a pair with the writer followed by one
    // target in another group.
    targets = chooseTarget(3);
    assertEquals(3, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 3, BLOCK_SIZE, defaultSp,
      null, false).isPlacementPolicySatisfied());

    targets = chooseTarget(4);
    assertEquals(4, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[2], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    // Five targets: two pairs from n1 and n3 plus one from a single-node group, so one lone
    // replica is allowed.
    targets = chooseTarget(5);
    assertEquals(5, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 5, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    // Six targets: the two pairs give four, and the remaining two must come from single-node
    // groups, allowing two lone replicas.
    targets = chooseTarget(6);
    assertEquals(6, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 2);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 6, BLOCK_SIZE, defaultSp, null, false)
        .isPlacementPolicySatisfied());

    // Seven targets: four paired plus three from single-node groups, allowing three lone replicas.
    targets = chooseTarget(7);
    assertEquals(7, targets.length);
    assertEquals(storages[0], targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 3);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 7, BLOCK_SIZE, defaultSp,
      null, false).isPlacementPolicySatisfied());
  }

  /**
   * In this testcase, client is dataNodes[7], which is alone in its node
   * group, and dataNodes[0] and dataNodes[3] get a larger capacity halfway.
   */
  @Test
  public void testChooseTarget3() throws Exception {
    // Same layout as the previous test; the client dataNodes[7] is the only node in n6, so it has
    // no partner in its own group.
    String[] racks =  {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2", "/d1/r2/n3",
                       "/d1/r2/n3", "/d2/r3/n4", "/d2/r3/n5", "/d2/r3/n6"};
    configureStorages(racks);

    DatanodeDescriptor client = dataNodes[7];
    DatanodeStorageInfo clientStorage = storages[7];
    DatanodeStorageInfo[] targets;
    // With an even count the asserts expect the first target not to be the client and the two
    // targets to share a group.
    targets = chooseTarget(2, client);
    assertEquals(2, targets.length);
    assertNotEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);

    // Give node 0 and 3 a larger capacity than the other nodes
    updateHeartbeatWithUsage(dataNodes[0],
        4L * BLOCK_SIZE, 0L,
        2L * BLOCK_SIZE, 0L,
        0L, 0L, 0,
        0, null);

    // dataNodes[0] and dataNodes[3] now report 4096 bytes capacity with 2048 remaining, while the
    // rest keep 2048 and 2048.
    updateHeartbeatWithUsage(dataNodes[3],
        4L * BLOCK_SIZE, 0L,
        2L * BLOCK_SIZE, 0L,
        0L, 0L, 0,
        0, null);

    // Across these calls the asserts expect the client as first target when the count is odd,
    // standing alone in its group, and a different first target when the count is even.
    targets = chooseTarget(3, client);
    assertEquals(3, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertFalse(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[1], targets[2]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);

    targets = chooseTarget(4, client);
    assertEquals(4, targets.length);
    assertNotEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[2], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);

    targets = chooseTarget(5, client);
    assertEquals(5, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertFalse(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[1], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[3], targets[4]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);

    targets = chooseTarget(6, client);
    assertEquals(6, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertFalse(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 2);
  }

  /**
   * In this testcase, dataNodes[1] is excluded and targets are chosen with
   * various already chosen storages, which must be kept in the result.
   */
  @Test
  public void testChooseTarget4() throws Exception {
    // Node groups: n1 holds dataNodes[0..2], n3 holds dataNodes[4..5], and n2, n4 and n5 hold one
    // node each.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", 
        "/d1/r1/n2", "/d1/r2/n3", "/d1/r2/n3", 
        "/d2/r3/n4", "/d2/r3/n5"};
    configureStorages(racks);

    DatanodeDescriptor client = dataNodes[0];
    DatanodeStorageInfo clientStorage = storages[0];
    List<DatanodeStorageInfo> chosen = new ArrayList<>();
    chosen.add(clientStorage);
    DatanodeStorageInfo[] targets;
    // Excluding dataNodes[1] leaves dataNodes[2] as the client's only possible partner inside n1.
    Set<Node> excludes = new HashSet<>();
    excludes.add(dataNodes[1]);
    // With returnChosenNodes true the already chosen client storage comes back in the result, so
    // one new replica gives a length of two.
    targets = chooseTarget(1, client, chosen, true, excludes);
    assertEquals(2, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);

    // The excluded set is rebuilt before each call, so every call starts from only the nodes
    // listed here, whatever an earlier call did to it.
    excludes.clear();
    excludes.add(dataNodes[1]);
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(3, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);

    excludes.clear();
    excludes.add(dataNodes[1]);
    // storages[4] lies in n3, whose other member dataNodes[5] is free, so two new targets can
    // complete a second pair.
    chosen.add(storages[4]);
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(4, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[2], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);

    excludes.clear();
    excludes.add(dataNodes[1]);
    excludes.add(client);
    chosen.clear();
    chosen.add(storages[7]);
    // Both dataNodes[1] and the client are excluded, and storages[7] is alone in n5; the result
    // must still contain that chosen storage.
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(3, targets.length);
    boolean chosenFound = false;
    for(DatanodeStorageInfo s: targets) {
      if(s.equals(storages[7])) {
        chosenFound = true;
        break;
      }
    }
    assertTrue("Already chosen storage should not be removed", chosenFound);
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);

    excludes.clear();
    chosen.clear();
    // leave the client node without remaining space
    updateHeartbeatWithUsage(dataNodes[0],
        4L * BLOCK_SIZE, 3L * BLOCK_SIZE,
        0L,
        0L,
        0L, 0L, 0,
        0, null);
    // The client now has no remaining space, 3072 of 4096 bytes used, so the asserts expect a
    // first target other than the client.
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(2, targets.length);
    assertNotEquals(clientStorage, targets[0]);
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);

    // try to choose remaining 1 targets
    excludes.clear();
    excludes.add(client);
    excludes.add(dataNodes[1]);
    chosen.clear();
    chosen.add(storages[2]);
    chosen.add(storages[3]);
    // Neither chosen storage can get a partner in its own group: the rest of n1 is excluded and n2
    // holds only dataNodes[3]. The asserts expect two targets returned, in one node group, with
    // the chosen storages left out of the result.
    targets = chooseTarget(1, client, chosen, false, excludes);
    assertEquals(2, targets.length);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
  }

  /**
   * In this testcase, the client is not a datanode of the cluster.
   * dataNodes[0] ~ dataNodes[6] get less remaining space than dataNodes[7],
   * then dataNodes[4] and dataNodes[5] get more remaining space again.
   */ 
  @Test
  public void testChooseTarget5() throws Exception {
    // Node groups: n1 holds dataNodes[0..2], n3 holds dataNodes[4..5], and n2, n4 and n5 hold one
    // node each.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
        "/d1/r2/n3", "/d1/r2/n3",
        "/d2/r3/n4", "/d2/r3/n5"};
    configureStorages(racks);

    DatanodeStorageInfo[] targets;
    // dataNodes[0..6] keep 2048 bytes capacity but only 1024 remaining, leaving dataNodes[7] with
    // the most space at 2048.
    for(int i=0; i<NUM_OF_DATANODES - 1 ; i++) {
      // lower the remaining space of data nodes[0~6]
      updateHeartbeatWithUsage(dataNodes[i],
          2L * BLOCK_SIZE, 0L,
          1L * BLOCK_SIZE, 0L,
          0L, 0L, 0,
          0, null);
    }

    // The writer is a bare topology node in a group no datanode belongs to, so no target can be
    // local to it.
    Node client = new NodeBase("/d2/r3/n6/DN9");

    // Repeating the call checks that the same outcome holds over several calls rather than once.
    for (int i =0; i<10; i++) {
      targets = chooseTarget(1, client);
      assertEquals(1, targets.length);
      assertEquals(storages[7], targets[0]);
    }
    
    // dataNodes[4] and dataNodes[5], the pair in n3, now have 3072 bytes capacity and 2048
    // remaining.
    for(int i=4; i<6; i++) {
      // give data nodes[4~5] more remaining space
      updateHeartbeatWithUsage(dataNodes[i],
          3L * BLOCK_SIZE, 0L,
          2L * BLOCK_SIZE, 0L,
          0L, 0L, 0,
          0, null);
    }

    // Two targets are expected to be the n3 pair, which can share a node group.
    for (int i =0; i<10; i++) {
      targets = chooseTarget(2, client);
      assertEquals(2, targets.length);
      List<DatanodeStorageInfo> targetsList = Arrays.asList(targets);
      assertTrue(targetsList.contains(storages[4]));
      assertTrue(targetsList.contains(storages[5]));
    }

    // Three targets are expected to be the n3 pair plus dataNodes[7], the node left with full
    // remaining space.
    for (int i =0; i<10; i++) {
      targets = chooseTarget(3, client);
      assertEquals(3, targets.length);
      List<DatanodeStorageInfo> targetsList = Arrays.asList(targets);
      assertTrue(targetsList.contains(storages[7]));
      assertTrue(targetsList.contains(storages[4]));
      assertTrue(targetsList.contains(storages[5]));
    }
  }

  @Test
  public void testChooseTargetFailMinGroupPlacement() throws Exception {
    // Same layout as testChooseTarget4: n1 holds dataNodes[0..2], n3 holds dataNodes[4..5], the
    // rest are single-node groups.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1",
        "/d1/r1/n2", "/d1/r2/n3", "/d1/r2/n3",
        "/d2/r3/n4", "/d2/r3/n5"};
    configureStorages(racks);

    DatanodeDescriptor client = dataNodes[0];
    DatanodeStorageInfo clientStorage = storages[0];
    List<DatanodeStorageInfo> chosen = new ArrayList<>();
    DatanodeStorageInfo[] targets;
    Set<Node> excludes = new HashSet<>();
    // With these four excluded, the remaining nodes 3, 5, 6 and 7 each lack a usable partner in
    // their own node group, so no pair can be formed.
    excludes.add(dataNodes[0]);
    excludes.add(dataNodes[1]);
    excludes.add(dataNodes[2]);
    excludes.add(dataNodes[4]);

    // Going through the block manager rather than the policy directly means a failed placement
    // surfaces as an IOException with this message.
    try {
      bm.chooseTarget4NewBlock(
          "/test", 3, client, excludes, BLOCK_SIZE, null,
          HdfsConstants.BLOCK_STORAGE_POLICY_ID_UNSPECIFIED, null, null, null);
      fail("Should fail when no targets found in same group");
    } catch (IOException ie) {
      GenericTestUtils.assertExceptionContains(
          "could only be replicated to 0 nodes", ie);
    }

    // The set still holds these nodes, so the adds leave it unchanged and dataNodes[0] stays
    // excluded; storages[0] is chosen yet its n1 partners are all excluded.
    chosen.add(storages[0]);
    excludes.add(dataNodes[1]);
    excludes.add(dataNodes[2]);
    excludes.add(dataNodes[4]);
    // Asking for two more replicas with a minimum of three fails with the minimum placement
    // message because none of the remaining choices can pair up.
    try {
      bm.chooseTarget4AdditionalDatanode(
          "/test", 2, client, chosen, excludes, BLOCK_SIZE,
          HdfsConstants.BLOCK_STORAGE_POLICY_ID_UNSPECIFIED,
          (short) 3, null, null, null);
      fail("Should fail when no targets found in same group");
    } catch (IOException ie) {
      GenericTestUtils.assertExceptionContains(
          "Failed to meet minimum placement requirement", ie);
    }

    // From here on the calls repeat the testChooseTarget4 cases with only dataNodes[1] excluded,
    // showing placement still succeeds once partners are available.
    excludes.clear();
    excludes.add(dataNodes[1]);
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(3, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);

    excludes.clear();
    excludes.add(dataNodes[1]);
    chosen.add(storages[4]);
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(4, targets.length);
    assertEquals(clientStorage, targets[0]);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[1], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[2], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);

    excludes.clear();
    excludes.add(dataNodes[1]);
    excludes.add(client);
    chosen.clear();
    chosen.add(storages[7]);
    targets = chooseTarget(2, client, chosen, true, excludes);
    assertEquals(3, targets.length);
    boolean chosenFound = false;
    for(DatanodeStorageInfo s: targets) {
      if(s.equals(storages[7])) {
        chosenFound = true;
        break;
      }
    }
    assertTrue("Already chosen storage should not be removed", chosenFound);
    verifyMinTwoTargetsOnSameNodeGroup(targets, 1);
  }

  /**
   * In this testcase, excess replicas are chosen for deletion: first the
   * replica alone in its node group, then the replicas with less remaining
   * space.
   */
  @Test
  public void testChooseReplicaToDelete1() throws Exception {
    // Node groups: n1 holds dataNodes[0..2], n2 holds dataNodes[3..4], and n3, n4 and n5 hold one
    // node each.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1",
        "/d1/r1/n2", "/d1/r1/n2", "/d1/r2/n3",
        "/d2/r3/n4", "/d2/r3/n5"};
    configureStorages(racks);

    List<DatanodeStorageInfo> replicaList = new ArrayList<>();
    replicaList.add(storages[0]);
    replicaList.add(storages[1]);
    replicaList.add(storages[2]);
    replicaList.add(storages[5]);

    List<StorageType> excessTypes = new ArrayList<>();
    excessTypes.add(StorageType.DEFAULT);
    // Four replicas against a replication of three with one DEFAULT excess type yields one replica
    // to delete; the asserts expect storages[5], the only replica in n3.
    List<DatanodeStorageInfo> chosen = replicator.chooseReplicasToDelete(
        replicaList, 3, excessTypes, null, null, null, null, null);
    assertEquals(1, chosen.size());
    assertEquals(storages[5], chosen.get(0));
    replicaList.remove(storages[5]);

    // give dataNodes[3] less remaining space than dataNodes[4]
    updateHeartbeatWithUsage(dataNodes[3],
        2L * BLOCK_SIZE, 0L,
        1L * BLOCK_SIZE, 0L,
        0L, 0L, 0,
        0, null);

    // dataNodes[3] now has 1024 bytes remaining and dataNodes[4] 2048, both out of 2048 capacity.
    updateHeartbeatWithUsage(dataNodes[4],
        2L * BLOCK_SIZE, 0L,
        2L * BLOCK_SIZE, 0L,
        0L, 0L, 0,
        0, null);

    replicaList.add(storages[3]);
    replicaList.add(storages[4]);
    excessTypes.clear();
    excessTypes.add(StorageType.DEFAULT);

    // Five replicas, three in n1 and two in n2, against a replication of four: the asserts expect
    // storages[3], the n2 replica with less remaining space.
    chosen = replicator.chooseReplicasToDelete(
        replicaList, 4, excessTypes, null, null, null, null, null);
    assertEquals(1, chosen.size());
    assertEquals(storages[3], chosen.get(0));

    excessTypes.clear();
    excessTypes.add(StorageType.DEFAULT);
    excessTypes.add(StorageType.DEFAULT);
    // Against a replication of three, two DEFAULT excess types give two deletions, expected as
    // storages[3] then storages[4], which leaves the three n1 replicas.
    chosen = replicator.chooseReplicasToDelete(
        replicaList, 3, excessTypes, null, null, null, null, null);
    assertEquals(2, chosen.size());
    assertEquals(storages[3], chosen.get(0));
    assertEquals(storages[4], chosen.get(1));
  }

  /**
   * In this testcase, the placement of the replicas is verified and the
   * excess replica to delete is chosen with dataNodes[5] as the added node.
   */
  @Test
  public void testChooseReplicaToDelete2() throws Exception {
    // Node groups: n1 holds dataNodes[0..3], n2 holds dataNodes[4..5], and n3 and n4 hold one node
    // each.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1",
        "/d1/r1/n2", "/d1/r1/n2",
        "/d2/r3/n3", "/d2/r3/n4"};
    configureStorages(racks);

    List<DatanodeStorageInfo> replicaList = new ArrayList<>();
    replicaList.add(storages[0]);
    replicaList.add(storages[4]);
    replicaList.add(storages[5]);

    // The array is sized to the list, so toArray fills it in place with the three replicas.
    BlockPlacementStatus blockPlacement = replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(replicaList.toArray(new DatanodeStorageInfo[3])),
        2, BLOCK_SIZE, defaultSp, null, false);
    assertTrue(blockPlacement.isPlacementPolicySatisfied());
    List<StorageType> excessTypes = new ArrayList<>();
    excessTypes.add(StorageType.DEFAULT);
    // dataNodes[5] is passed as the newly added node; of storages[0] in n1 and the n2 pair, the
    // asserts expect storages[0] to be chosen.
    List<DatanodeStorageInfo> replicasToDelete = replicator.chooseReplicasToDelete(
        replicaList, 2, excessTypes, dataNodes[5], null, null, null, null);
    // delete the storage that is alone in its nodegroup
    assertEquals(storages[0], replicasToDelete.get(0));

    // All eight storages, spread over four node groups, are then checked against a replication of
    // three.
    replicaList.clear();
    replicaList.addAll(Arrays.asList(storages));
    blockPlacement = replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(replicaList.toArray(new DatanodeStorageInfo[8])),
        3, BLOCK_SIZE, defaultSp, null, false);
    assertTrue(blockPlacement.isPlacementPolicySatisfied());
  }

  @Test
  public void testChooseFallbackReplicasInSameNodeGroup() throws Exception {
    String[] racks =
        {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
            "/d1/r1/n2", "/d2/r3/n3", "/d2/r3/n4"};
    // set first three storage to SSD
    StorageType[] types =
        {StorageType.SSD, StorageType.SSD, StorageType.SSD, StorageType.DISK,
            StorageType.SSD, StorageType.SSD, StorageType.SSD, StorageType.SSD};
    // Node groups: n1 holds dataNodes[0..3], n2 holds dataNodes[4..5], and n3 and n4 hold one node
    // each. Each node gets a single storage of the listed type.
    configureStorages(racks, types);

    BlockStoragePolicy allSSD =
        TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ALL_SSD");
    // ALL_SSD asks for SSD storage, yet the asserts expect all four targets in the node group of
    // the first even though only three n1 nodes have SSD.
    DatanodeStorageInfo[] targets =
        replicator.chooseTarget(filename, 4, dataNodes[0],
            new ArrayList<DatanodeStorageInfo>(), false, null, BLOCK_SIZE,
            allSSD, null, false, null, null);

    assertEquals(4, targets.length);
    // storages[0], storages[1] and storages[2] is SSD, while storages[3] is DISK
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, allSSD, null, false)
        .isPlacementPolicySatisfied());
  }

  @Test
  public void testChooseFallbackReplicasInSameNodeGroup2() throws Exception {
    String[] racks =
        {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
            "/d1/r1/n2", "/d2/r3/n3", "/d2/r3/n4"};
    // set storage 2 and 3 to DISK, the rest to SSD
    StorageType[] types =
        {StorageType.SSD, StorageType.SSD, StorageType.DISK, StorageType.DISK,
            StorageType.SSD, StorageType.SSD, StorageType.SSD, StorageType.SSD};
    // Here n1 offers SSD only on dataNodes[0] and dataNodes[1].
    configureStorages(racks, types);
    BlockStoragePolicy allSSD =
        TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ALL_SSD");
    DatanodeStorageInfo[] targets =
        replicator.chooseTarget(filename, 4, dataNodes[0],
            new ArrayList<DatanodeStorageInfo>(), false, null, BLOCK_SIZE,
            allSSD, null, false, null, null);

    // The asserts expect two pairs, each sharing a node group, without requiring the pairs to
    // share a group with each other.
    assertEquals(4, targets.length);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[2], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, allSSD, null, false)
        .isPlacementPolicySatisfied());
  }

  @Test
  public void testChooseFallbackReplicasInSameNodeGroup3() throws Exception {
    String[] racks =
        {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
            "/d1/r1/n2", "/d2/r3/n3", "/d2/r3/n4"};
    // set storage 2, 3 and 4 to DISK, the rest to SSD
    StorageType[] types =
        {StorageType.SSD, StorageType.SSD, StorageType.DISK, StorageType.DISK,
            StorageType.DISK, StorageType.SSD, StorageType.SSD, StorageType.SSD};
    // Here n1 offers SSD only on dataNodes[0] and dataNodes[1], and n2 only on dataNodes[5], yet
    // the asserts still expect all four targets in one node group.
    configureStorages(racks, types);
    BlockStoragePolicy allSSD =
        TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ALL_SSD");
    DatanodeStorageInfo[] targets =
        replicator.chooseTarget(filename, 4, dataNodes[0],
            new ArrayList<DatanodeStorageInfo>(), false, null, BLOCK_SIZE,
            allSSD, null, false, null, null);

    assertEquals(4, targets.length);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, allSSD, null, false)
        .isPlacementPolicySatisfied());
  }

  @Test
  public void testChooseFallbackReplicasInSameNodeGroup4() throws Exception {
    String[] racks =
        {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
            "/d1/r1/n2", "/d2/r3/n3", "/d2/r3/n4"};
    // every node has SSD, node 3 has an additional DISK
    StorageType[][] types =
        {{StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD},
            {StorageType.SSD, StorageType.DISK}, {StorageType.SSD},
            {StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD}};
    // The two-dimensional overload lets dataNodes[3] carry both an SSD and a DISK storage.
    configureStorages(types, racks);
    // leave no remaining space on the SSD of node 3
    updateHeartbeatWithUsage(dataNodes[3], 2L * BLOCK_SIZE,
        0L, 0L, 0L, 0L, 0L, 0, 0, StorageType.SSD);
    // Only the SSD of dataNodes[3] was filled, so its DISK storage keeps its space.
    BlockStoragePolicy allSSD =
        TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ALL_SSD");
    DatanodeStorageInfo[] targets =
        replicator.chooseTarget(filename, 4, dataNodes[0],
            new ArrayList<DatanodeStorageInfo>(), false, null, BLOCK_SIZE,
            allSSD, null, false, null, null);

    // The asserts expect all four targets in the first target's node group despite the full SSD on
    // dataNodes[3].
    assertEquals(4, targets.length);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[0], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, allSSD, null, false)
        .isPlacementPolicySatisfied());
  }

  @Test
  public void testChooseFallbackReplicasInSameNodeGroup5() throws Exception {
    String[] racks =
        {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
            "/d1/r1/n2", "/d2/r3/n3", "/d2/r3/n4"};
    // every node has SSD, node 2 and 3 have an additional DISK
    StorageType[][] types =
        {{StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD, StorageType.DISK}, {
            StorageType.SSD, StorageType.DISK},
            {StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD}};
    // dataNodes[2] and dataNodes[3] each carry an SSD and a DISK, and only their SSDs are filled
    // next.
    configureStorages(types, racks);
    // leave no remaining space on the SSDs of node 2 and 3
    updateHeartbeatWithUsage(dataNodes[2], 2L * BLOCK_SIZE,
        0L, 0L, 0L, 0L, 0L, 0, 0, StorageType.SSD);
    updateHeartbeatWithUsage(dataNodes[3], 2L * BLOCK_SIZE,
        0L, 0L, 0L, 0L, 0L, 0, 0, StorageType.SSD);
    BlockStoragePolicy allSSD =
        TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ALL_SSD");
    DatanodeStorageInfo[] targets =
        replicator.chooseTarget(filename, 4, dataNodes[0],
            new ArrayList<DatanodeStorageInfo>(), false, null, BLOCK_SIZE,
            allSSD, null, false, null, null);

    // With two n1 SSDs full, the asserts expect a pair in one group and a second pair in a
    // different group.
    assertEquals(4, targets.length);
    assertTrue(isOnSameNodeGroup(targets[0], targets[1]));
    assertFalse(isOnSameNodeGroup(targets[0], targets[2]));
    assertTrue(isOnSameNodeGroup(targets[2], targets[3]));
    verifyMinTwoTargetsOnSameNodeGroup(targets, 0);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), 4, BLOCK_SIZE, allSSD, null, false)
        .isPlacementPolicySatisfied());
  }

  @Test
  public void testChooseCorrectStorageTypeDuringReplication() throws Exception {
    String[] racks =
        {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n2",
            "/d1/r1/n2", "/d2/r3/n3", "/d2/r3/n4"};
    StorageType[][] types =
        {{StorageType.SSD, StorageType.DISK}, {StorageType.SSD, StorageType.DISK}, {
            StorageType.SSD, StorageType.DISK}, {StorageType.SSD, StorageType.DISK}, {
            StorageType.SSD, StorageType.DISK}, {StorageType.SSD, StorageType.DISK},
            {StorageType.SSD, StorageType.DISK}, {StorageType.SSD, StorageType.DISK}};
    // Every node gets an SSD storage at index 0 and a DISK storage at index 1 in multipleStorages.
    configureStorages(types, racks);

    // test ONE_SSD policy
    BlockStoragePolicy oneSSD =
        TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ONE_SSD");
    List<DatanodeStorageInfo> chosen = new ArrayList<>();
    chosen.add(multipleStorages[0][1]); // dn1 disk
    chosen.add(multipleStorages[1][1]); // dn2 disk
    chosen.add(multipleStorages[4][0]); // dn5 ssd
    // One new replica is requested on top of the three chosen storages under the ONE_SSD policy.
    DatanodeStorageInfo[] targets =
        replicator.chooseTarget(filename, 1, dataNodes[0], chosen, false, null,
            BLOCK_SIZE, oneSSD, null, false, null, null);
    assertEquals(1, targets.length);
    // two disks and one ssd already chosen, the new target is SSD
    assertEquals(StorageType.SSD, targets[0].getStorageType());
    chosen.add(targets[0]);
    // The four storages, chosen plus new, are then checked against a replication of three.
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(chosen.toArray(new DatanodeStorageInfo[chosen.size()])),
        3, BLOCK_SIZE, oneSSD, null, false).isPlacementPolicySatisfied());

    oneSSD = TestBlockStoragePolicy.POLICY_SUITE.getPolicy("ONE_SSD");
    chosen.clear();
    chosen.add(multipleStorages[0][0]); // dn1 ssd
    chosen.add(multipleStorages[1][1]); // dn2 disk
    chosen.add(multipleStorages[4][1]); // dn5 disk
    // The chosen set now holds one SSD and two DISKs from the same nodes, and the asserts expect
    // the new replica to land on DISK.
    targets =
        replicator.chooseTarget(filename, 1, dataNodes[0], chosen, false, null,
            BLOCK_SIZE, oneSSD, null, false, null, null);
    assertEquals(1, targets.length);
    // one ssd and two disks already chosen, the new target is DISK
    assertEquals(StorageType.DISK, targets[0].getStorageType());
    chosen.add(targets[0]);
    assertTrue(replicator.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(chosen.toArray(new DatanodeStorageInfo[chosen.size()])),
        3, BLOCK_SIZE, oneSSD, null, false).isPlacementPolicySatisfied());

  }

  @Test
  public void testDecommissionNodeFromGroup() throws IOException {
    // Node groups: n1 holds dataNodes[0..3] and n2 holds dataNodes[4..7], all in one rack.
    String[] racks = {"/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1", "/d1/r1/n1",
        "/d1/r1/n2", "/d1/r1/n2", "/d1/r1/n2", "/d1/r1/n2"};
    configureStorages(racks);
    DatanodeStorageInfo[] targets = chooseTarget(3);
    assertEquals(3, targets.length);

    // Copying into an ArrayList gives a mutable list, which Arrays.asList alone would not allow
    // remove on.
    List<DatanodeStorageInfo> chosen = new ArrayList<>(Arrays.asList(targets));
    chosen.remove(targets[0]);

    Set<Node> excluded = new HashSet<>();
    // The first target's node is both dropped from the chosen list and excluded, as when that node
    // leaves its group.
    excluded.add(targets[0].getDatanodeDescriptor());

    // A single replacement is requested with a surviving replica's node as writer and the two
    // survivors as already chosen.
    targets = chooseTarget(1, chosen.get(0).getDatanodeDescriptor(), chosen,
        excluded);
    assertEquals(1, targets.length);
  }

}
