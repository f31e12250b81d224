/*
 * Checks how chained block placement policies are built from configuration, and how a rack-group
 * policy that delegates to a node-tag policy picks targets. Each test writes host-to-tag and
 * path-to-expression mappings into two files under the temporary directory and points the
 * configuration at them. It then builds a small topology of hand-made datanodes and obtains a
 * policy through BlockPlacementPolicy.getInstance. The helpers at the bottom create those
 * datanodes, register them in both the topology and the host map, and supply a cluster-stats stub.
 * Because the mapping files sit at fixed shared paths, every test must rewrite them before
 * creating its policy.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorage;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.apache.hadoop.net.Node;
import org.junit.Assert;
import org.junit.Test;

public class TestBPPCombination {
  /**
   * These fixed paths are shared by all tests, and setNodeTagsConfiguration overwrites them on
   * each call.
   */
  final static String HOST2TAGS_FILE = System.getProperty("java.io.tmpdir") + File.separator + "host2Tag";
  final static String PATH2EXPRESSION_FILE = System.getProperty("java.io.tmpdir") + File.separator + "path2Exp";
  /**
   * Supplies the default storage policy passed to every chooseTarget call.
   */
  final static BlockStoragePolicySuite defaultPolicySuite = BlockStoragePolicySuite.createDefaultSuite();

  /**
   * If configured NextPolicy not available then it should set by default as {@link BlockPlacementPolicyDefault}.
   * @throws IOException
   * @throws NoSuchMethodException
   * @throws InvocationTargetException
   * @throws IllegalAccessException
   */
  @Test
  public void testNodeTagInvalidNextPolicy() throws IOException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // The node-tag policy is the main policy here, with the rack-group class named as its next
    // policy. The final assertion expects getNextPolicy to return BlockPlacementPolicyDefault
    // instead.
    Configuration conf = new Configuration();
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag");
    conf.set("dfs.nodetag.nextpolicy",
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithRackGroup");
    String host2Tags = "10.120.[170-180].[50-120]=DISK,SSD\n" + "10.120.177.30=DISK,ARCHIVE\n" + "10.120.177.164=DISK\n"
        + "10.120.170.101=ARCHIVE\n" + "10.120.175.111=DISK,RAMDISK\n";

    String path2Exp = "/folder1=strict(ARCHIVE)\n" + "/folder2=ARCHIVE";

    setNodeTagsConfiguration(host2Tags, path2Exp, conf);
    conf.set("dfs.blockplacement.mandatory.rackgroup.name", "default0,default1");

    NetworkTopology topo = new NetworkTopologyWithRackGroup();
    Host2NodesMap nodeMap = new Host2NodesMap();
    addNode("vm-10", "10.120.170.101", "/default1/rack1", topo, nodeMap);
    addNode("vm-11", "10.120.175.111", "/default1/rack1", topo, nodeMap);
    addNode("vm-7", "10.120.177.58", "/default0/rack2", topo, nodeMap);
    addNode("vm-8", "10.120.177.164", "/default0/rack0", topo, nodeMap);
    addNode("vm-9", "10.120.177.30", "/default3/rack3", topo, nodeMap);

    BlockPlacementPolicy bpp = BlockPlacementPolicy.getInstance(conf, makeFSClusterStats(), topo, nodeMap, null);
    Assert.assertEquals(bpp.getClass().getName(), "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag");

    BlockPlacementPolicy nextBpp =  ((BlockPlacementPolicyWithNodeTag) bpp).getNextPolicy();
    // Verify that set next policy by default
    Assert
        .assertEquals(nextBpp.getClass().getName(), "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyDefault");
  }

  /**
   * Suppose we have 2 policy {@link BlockPlacementPolicyWithRackGroup} and {@link
   * BlockPlacementPolicyWithNodeTag}
   *
   * Set BPP main (dfs.block.replicator.classname) -> {@link BlockPlacementPolicyWithRackGroup}
   * Set correct NextToPolicy (dfs.rackgroup.nextpolicy) -> {@link BlockPlacementPolicyWithNodeTag}
   *
   * Verifiy that Node tag policy picked up properly when choose target
   *
   * @throws IOException
   */
  @Test
  public void testRackGroupWithNodeTag() throws IOException {
    Configuration conf = new Configuration();
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithRackGroup");
    // The roles are reversed from the previous test: the rack-group policy is the main one and
    // delegates to the node-tag policy.
    conf.set("dfs.rackgroup.nextpolicy",
            "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag");
    String host2Tags = "10.120.[170-180].[50-120]=DISK,SSD\n" + "10.120.177.30=DISK,ARCHIVE\n" + "10.120.177.164=DISK\n"
        + "10.120.170.101=ARCHIVE\n" + "10.120.175.111=DISK,RAMDISK\n";

    String path2Exp = "/folder1=strict(ARCHIVE)\n" + "/folder2=ARCHIVE";

    setNodeTagsConfiguration(host2Tags, path2Exp, conf);
    conf.set("dfs.blockplacement.mandatory.rackgroup.name", "default0,default1");

    NetworkTopology topo = new NetworkTopologyWithRackGroup();
    Host2NodesMap nodeMap = new Host2NodesMap();
    addNode("vm-10", "10.120.170.101", "/default1/rack1", topo, nodeMap);
    addNode("vm-11", "10.120.175.111", "/default1/rack1", topo, nodeMap);
    addNode("vm-7", "10.120.177.58", "/default0/rack2", topo, nodeMap);
    addNode("vm-8", "10.120.177.164", "/default0/rack0", topo, nodeMap);
    // The writer vm-9 sits in rack group default3, which is outside the mandatory groups default0
    // and default1.
    addNode("vm-9", "10.120.177.30", "/default3/rack3", topo, nodeMap);

    BlockPlacementPolicy bpp = BlockPlacementPolicy.getInstance(conf, makeFSClusterStats(), topo, nodeMap, null);

    // strict(ARCHIVE) only allows the 2 ARCHIVE nodes, so only 2 targets can be chosen
    Set<Node> excludedNodes = new HashSet<>();
    // The 128 MB block size (134217728 bytes) fits within the 512000 KB (524288000 bytes) that
    // makeDatanodeDescriptor leaves free on every node.
    DatanodeStorageInfo[] result = bpp.chooseTarget("/folder1/a", 3, nodeMap.getDataNodeByHostName("vm-9"), excludedNodes,
            1024 * 1024 * 128, null, defaultPolicySuite.getDefaultPolicy(), null, null, null);
    Assert.assertEquals(2, result.length);

    // A non-strict ARCHIVE expression may fall back to other nodes, so all 3 targets are chosen
    excludedNodes.clear();
    DatanodeStorageInfo[] result1 = bpp.chooseTarget("/folder2/a", 3, nodeMap.getDataNodeByHostName("vm-9"), excludedNodes,
            1024 * 1024 * 128, null, defaultPolicySuite.getDefaultPolicy(), null, null, null);

    Assert.assertEquals(3, result1.length);
  }

  /**
   * Like {@link TestBPPCombination#testRackGroupWithNodeTag()} but with a single mandatory rack group,
   * verifying that nodes carrying the path's tag are preferred.
   *
   * @throws IOException
   */
  @Test
  public void testRackGroupWithNodeTag_GivePreferenceToPrimaryTag()
      throws IOException {
    Configuration conf = new Configuration();
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithRackGroup");
    conf.set("dfs.rackgroup.nextpolicy",
        "org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag");
    // These tags give vm-10, the only node in mandatory group default1, both DISK and ARCHIVE.
    // vm-7 gets DISK only, vm-8 gets ARCHIVE only, and the writer vm-9 gets no tag.
    String host2Tags =
        "10.120.170.101=DISK,ARCHIVE\n" + "10.120.177.58=DISK\n"
            + "10.120.177.164=ARCHIVE\n";
    String path2Exp = "/folder1=ARCHIVE\n" + "/folder2=DISK";

    setNodeTagsConfiguration(host2Tags, path2Exp, conf);
    conf.set("dfs.blockplacement.mandatory.rackgroup.name",
        "default1");

    NetworkTopology topo = new NetworkTopologyWithRackGroup();
    Host2NodesMap nodeMap = new Host2NodesMap();
    addNode("vm-10", "10.120.170.101", "/default1/rack1", topo, nodeMap);
    addNode("vm-7", "10.120.177.58", "/default2/rack1", topo, nodeMap);
    addNode("vm-8", "10.120.177.164", "/default3/rack1", topo, nodeMap);
    addNode("vm-9", "10.120.177.30", "/default4/rack1", topo, nodeMap);

    BlockPlacementPolicy bpp = BlockPlacementPolicy.getInstance(conf, makeFSClusterStats(), topo, nodeMap, null);

    // Replicas for /folder1 should be picked from ARCHIVE nodes
    Set<Node> excludedNodes = new HashSet<>();
    // The expected pair is vm-10 from the mandatory group plus vm-8, the other ARCHIVE node.
    // Neither the untagged writer vm-9 nor the DISK-only vm-7 is expected.
    DatanodeStorageInfo[] result = bpp.chooseTarget("/folder1/a", 2, nodeMap.getDataNodeByHostName("vm-9"),
        excludedNodes, 1024 * 1024 * 128, null, defaultPolicySuite.getDefaultPolicy(), null, null, null);

    Assert.assertEquals(2, result.length);

    // Every node has a distinct network location, so the collected locations identify which nodes
    // were chosen, whatever their order in the array.
    List<String> group = new ArrayList<String>();
    group.add(result[0].getDatanodeDescriptor().getNetworkLocation());
    group.add(result[1].getDatanodeDescriptor().getNetworkLocation());

    Assert.assertTrue("Should select node from ARCHIVE tag", group.contains("/default1/rack1")
        && group.contains("/default3/rack1"));

    // Both the exclusion set and the location list are reset so the second placement starts from
    // nothing.
    excludedNodes.clear();
    group.clear();

    // For the DISK expression the expected pair is again vm-10, now with vm-7, the other
    // DISK-tagged node.
    result = bpp.chooseTarget("/folder2/a", 2, nodeMap.getDataNodeByHostName("vm-9"),
        excludedNodes, 1024 * 1024 * 128, null, defaultPolicySuite.getDefaultPolicy(), null, null, null);

    Assert.assertEquals(2, result.length);

    group.add(result[0].getDatanodeDescriptor().getNetworkLocation());
    group.add(result[1].getDatanodeDescriptor().getNetworkLocation());

    Assert.assertTrue("Should select node from DISK tag", group.contains("/default1/rack1")
        && group.contains("/default2/rack1"));
  }

  /**
   * The node has to be in both structures: the policy is built from the topology, while the tests
   * look up the writer by host name through the host map.
   */
  static void addNode(String hostname, String ip, String networkLocation, NetworkTopology topo, Host2NodesMap nodeMap) {
    DatanodeDescriptor dn = makeDatanodeDescriptor(hostname, ip, networkLocation);
    topo.add(dn);
    nodeMap.add(dn);
  }

  static FSClusterStats makeFSClusterStats() {
    // Stub that reports zero total load, zero in-service datanodes and a zero transfer average,
    // with stale-node avoidance switched off.
    return new FSClusterStats() {
      public int getTotalLoad() {
        return 0;
      }

      public boolean isAvoidingStaleDataNodesForWrite() {
        return false;
      }

      @Override
      public int getNumDatanodesInService() {
        return 0;
      }

      @Override
      public double getInServiceXceiverAverage() {
        return 0;
      }
    };
  }

  static DatanodeDescriptor makeDatanodeDescriptor(String hostname, String ip, String networkLocation) {
    // A null location falls back to /default-rack.
    DatanodeDescriptor dn =
        new DatanodeDescriptor(new DatanodeID(ip, hostname, UUID.randomUUID().toString(), 50020, 50030, 50040, 50050),
            networkLocation == null ? "/default-rack" : networkLocation);
    // Each node gets one storage with a random ID. setUtilizationForTesting then sets 512000 KB of
    // capacity, the same amount remaining, and nothing used.
    dn.updateStorage(new DatanodeStorage(UUID.randomUUID().toString()));
    dn.getStorageInfos()[0].setUtilizationForTesting(512000 * FileUtils.ONE_KB, 0, 512000 * FileUtils.ONE_KB, 0);
    return dn;
  }

  /**
   * Records both file paths under the node-tag configuration keys, then writes the mapping strings
   * to those files, replacing any earlier contents.
   */
  static void setNodeTagsConfiguration(String host2Tag, String path2Exp, Configuration conf) throws IOException {
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION_FILE);

    File fHostTage = new File(HOST2TAGS_FILE);
    File fPath2Exp = new File(PATH2EXPRESSION_FILE);

    FileUtils.writeStringToFile(fHostTage, host2Tag);
    FileUtils.writeStringToFile(fPath2Exp, path2Exp);
  }
}
