/*
 * Checks the node-tag block placement policy end to end on a nine-datanode MiniDFSCluster. setup
 * writes a host-to-tags file and a path-to-expression file, points the configuration at them, and
 * starts the cluster with the policy as replicator. It then blocks until the policy's TagsLoader
 * has filled both maps. The tests share that static cluster, policy and client: two build their
 * own TagsLoader to check which entries are kept, one calls chooseTarget directly, and testEnd2End
 * writes files under tagged directories and checks where every block's replicas land.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.TestBlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestBlockPlacementPolicyWithNodeTag {
  private static StringBuffer sb = null;
  private static final String HOST2TAGS_FILE = "/tmp/nodeTagHost2tags";
  /**
   * Tag list for each datanode by index; setup uses only as many entries as there are datanodes,
   * nine here, so index 0 gets ssd,rhel and index 8 gets disk,sles.
   */
  private static final String[] HOST2TAGS_FILE_CONTENTS =
      new String[] {"ssd,rhel", "ssd,ubuntu", "ssd,sles", "disk, ssd, rhel",
          "disk, ssd, ubuntu", "disk, ssd, sles", "disk, rhel", "disk, ubuntu",
          "disk, sles", "sele_,disk", ""};

  private static final String PATH2EXPRESSION_FILE = "/tmp/nodeTagPath2exp";
  /**
   * Each line maps a path prefix to a tag expression. testTagsLoader expects the loader to drop
   * /sdir3 (unclosed parenthesis), /sdir4 and the two /hassinglechar entries, and testEnd2End
   * relies on the rest.
   */
  private static final String PATH2EXPRESSION_FILE_CONTENT =
      "/hot = ssd \n" + "/warm = ssd || disk\n" + "/cold = disk\n"
          + "/dir1 = !ssd\n" + "/dir2 = ssd && sles\n"
          + "/dir3 = (rhel || ubuntu) && ssd\n" + "/sdir2 = strict(ssd && sles)\n"
          + "/sdir3 = strict(ssd && sles\n" + "/sdir4 = sels_\n" + "/hassinglechar1 = sels&ss\n" + "/hassinglechar2 = sels|ss\n";


  /**
   * Transfer addresses of the datanodes in cluster order, with the colon backslash-escaped as in
   * the tags file; verifyLocations strips the backslash before comparing.
   */
  private static List<String> hosts = new ArrayList<>();
  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static BlockManager bm;
  private static Host2NodesMap host2NodesMap;
  private static DatanodeManager dm;
  private static BlockPlacementPolicyWithNodeTag placement;
  private static DistributedFileSystem fs;
  private static DFSClient client;

  private static long blockSize = 1024;
  private static short repl = 3;
  private static NetworkTopology clusterMap;

  /**
   * Copies of the two tag files under HADOOP_CONF_DIR, kept so teardown can remove them as well.
   */
  static String  host2tags = null;
  static String path2exp = null;

  @BeforeClass
  public static void setup() throws IOException, TimeoutException, InterruptedException {
    conf = new Configuration();
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file",
        PATH2EXPRESSION_FILE);
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNodeTag.class.getName());
    conf.setLong(DFSConfigKeys.DFS_BLOCKSIZE_KEY, blockSize);
    conf.set("dfs.nodetag.nextpolicy",
        BlockPlacementPolicyWithNodeTag.class.getName());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(9).build();

    sb = new StringBuffer();
    List<DataNode> dns = cluster.getDataNodes();
    for (int i = 0; i < dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "="
          + HOST2TAGS_FILE_CONTENTS[i]).append("\n");
      hosts.add("127.0.0.1\\:" + dns.get(i).getXferPort());
    }
    System.out.println("===hosts===");
    for (String host : hosts) {
      System.out.println(host);
    }
    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE), sb.toString());
    FileUtils.writeStringToFile(new File(PATH2EXPRESSION_FILE),
        PATH2EXPRESSION_FILE_CONTENT);

    // With HADOOP_CONF_DIR unset, getNotNull yields an empty string and this becomes
    // File.separator followed by /tmp/nodeTagHost2tags, for example //tmp/nodeTagHost2tags on
    // Unix.
    host2tags = getNotNull(System.getenv("HADOOP_CONF_DIR")) + File.separator
        + HOST2TAGS_FILE;
    path2exp = getNotNull(System.getenv("HADOOP_CONF_DIR")) + File.separator
        + PATH2EXPRESSION_FILE;

    FileUtils.writeStringToFile(new File(host2tags), sb.toString());
    FileUtils.writeStringToFile(new File(path2exp), PATH2EXPRESSION_FILE_CONTENT);

    cluster.waitActive();
    bm = cluster.getNamesystem().getBlockManager();
    dm = bm.getDatanodeManager();
    host2NodesMap = dm.getHost2DatanodeMap();
    clusterMap = dm.getNetworkTopology();
    // The cast holds because DFS_BLOCK_REPLICATOR_CLASSNAME_KEY named this class in the
    // configuration above.
    placement = (BlockPlacementPolicyWithNodeTag) bm.getBlockPlacementPolicy();
    // Wait until the policy has loaded both tag files.
    GenericTestUtils.waitFor(new Supplier<Boolean>() {
      @Override
      public Boolean get() {
        // Polls every 1000 ms and gives up with a TimeoutException after 30000 ms; placement in
        // every test depends on both maps being non-empty.
        if (placement.getTagsLoader().getHost2TagsForTest().entries().size()
            == 0) {
          return false;
        }
        if (placement.getTagsLoader().getPath2ExpressionForTest().size()
            == 0) {
          return false;
        }
        return true;
      }
    }, 1000, 30000);
    client = cluster.getFileSystem().getClient();
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void teardown() {
    cluster.shutdown();
    // deleteOnExit only schedules removal for JVM exit, so the files persist until the JVM ends.
    File file = new File(HOST2TAGS_FILE);
    file.deleteOnExit();
    file = new File(PATH2EXPRESSION_FILE);
    file.deleteOnExit();

    new File(host2tags).deleteOnExit();
    new File(path2exp).deleteOnExit();

  }

  @Test
  public void testTagsLoader() throws Exception {
    TagsLoader loader =
        new TagsLoader(conf, clusterMap, host2NodesMap);
    loader.load();
    Assert.assertTrue(loader.getHost2TagsForTest().entries().size() > 0);

    Assert.assertTrue(loader.getPath2ExpressionForTest().size() > 0);
    // Each of these four expressions is malformed in the written file, so none of their paths may
    // be loaded.
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/sdir3"));
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/sdir4"));
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/hassinglechar1"));
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/hassinglechar2"));

    // Neither of these raw tag strings may appear among the loaded tag values.
    Assert.assertFalse(loader.getHost2TagsForTest().values().contains("sele_,disk"));
    Assert.assertFalse(loader.getHost2TagsForTest().values().contains(""));

  }


  @Test
  public void testTagsLoaderForClient() throws Exception {
    // Re-sets the file keys on the shared conf so this loader reads the same /tmp files as the one
    // the policy built.
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file",
        PATH2EXPRESSION_FILE);
    TagsLoader loader =
        new TagsLoader(conf, clusterMap, host2NodesMap);
    loader.load();
    Assert.assertTrue(loader.getHost2TagsForTest().entries().size() > 0);

    Assert.assertTrue(loader.getPath2ExpressionForTest().size() > 0);
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/sdir3"));
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/sdir4"));
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/hassinglechar1"));
    Assert.assertFalse(loader.getPath2ExpressionForTest().containsKey("/hassinglechar2"));

    Assert.assertFalse(loader.getHost2TagsForTest().values().contains("sele_,disk"));
    Assert.assertFalse(loader.getHost2TagsForTest().values().contains(""));

  }


  @Test
  public void testNumOfReplicasLargerThanClusterSize() throws Exception {
    String file = "/dir2/testFile";
    Path path = new Path(file);
    // One block of blockSize bytes with three replicas; /dir2 is mapped to ssd && sles.
    DFSTestUtil.createFile(fs, path, blockSize, repl, 0);
    LocatedBlocks lbs = client.getLocatedBlocks(file, 0, Long.MAX_VALUE);
    DatanodeInfo[] datanodeInfos =
        lbs.getLastLocatedBlock().getLocations();
    Assert.assertEquals(repl, datanodeInfos.length);

    List<Node> datanodes = new ArrayList<Node>();
    List<DatanodeStorageInfo> chosenNodes = new ArrayList<DatanodeStorageInfo>();
    // Collects each replica's descriptor as a node to exclude and its first storage as an already
    // chosen target.
    for (DatanodeInfo dn : datanodeInfos) {
      DatanodeDescriptor datanodeDescriptor =
          bm.getDatanodeManager().getDatanode(dn.getDatanodeUuid());
      datanodes.add(datanodeDescriptor);
      DatanodeStorageInfo[] datanodeStorageInfos =
          datanodeDescriptor.getStorageInfos();
      chosenNodes.add(datanodeStorageInfos[0]);
    }
    Set<Node> excludedNodes = new HashSet<Node>(datanodes);
    Node writer = datanodes.get(0);

    // Asks for seven more targets with the three holders excluded; only 9 - 3 = 6 datanodes
    // remain, so six are expected.
    DatanodeStorageInfo[] datanodeStorageInfos =
        placement.chooseTarget(file,
            7, writer, chosenNodes, false, excludedNodes, blockSize,
            TestBlockStoragePolicy.DEFAULT_STORAGE_POLICY, null, false, null,
            null);
    Assert.assertEquals(6, datanodeStorageInfos.length);
    fs.delete(path, false);
  }

  @Test
  public void testNullOrEmpty() throws Exception {
    try {
      // Builds a policy with null for the first and last arguments and an empty Host2NodesMap; any
      // exception fails the test.
      NetworkTopology networktopology = NetworkTopology.getInstance(conf);
      Host2NodesMap host2DatanodeMap =
          new Host2NodesMap();
      BlockPlacementPolicy
          .getInstance(conf, null, networktopology, host2DatanodeMap, null);
    } catch (Exception e) {
      Assert.fail();
    }
  }

  @Test
  public void testEnd2End() throws Exception {
    // Expected hosts follow from the tags: /hot (ssd) matches hosts 0-5, /warm all nine, /cold
    // (disk) 3-8, /dir1 (!ssd) 6-8, and /dir3 hosts 0, 1, 3 and 4.
    runTest("/hot/file1", new String[] {hosts.get(0), hosts.get(1),
        hosts.get(2), hosts.get(3), hosts.get(4), hosts.get(5)}, 0);
    runTest("/warm/file1", new String[] {hosts.get(0), hosts.get(1),
        hosts.get(2), hosts.get(3), hosts.get(4), hosts.get(5), hosts.get(6),
        hosts.get(7), hosts.get(8)}, 0);
    runTest("/cold/file1", new String[] {hosts.get(3), hosts.get(4),
        hosts.get(5), hosts.get(6), hosts.get(7), hosts.get(8)}, 0);
    runTest("/dir1/file1", new String[] {hosts.get(6), hosts.get(7),
        hosts.get(8)}, 0);
    // Only hosts 2 and 5 carry both ssd and sles, fewer than the three replicas, so each block is
    // expected to hold both plus one other node.
    runTest("/dir2/file1", new String[] {hosts.get(2), hosts.get(5)}, 1);
    runTest("/dir3/file1", new String[] {hosts.get(0), hosts.get(1),
        hosts.get(3), hosts.get(4)}, 0);
    // The strict form of the same expression expects every replica on host 2 or 5, with no extra
    // node.
    runTest("/sdir2/file1", new String[] {hosts.get(2), hosts.get(5)}, 0);
  }

  private void runTest(String src, String[] targets, int roundNodeCount)
      throws Exception {
    Path file1 = new Path(src);
    // Twenty blocks of 1024 bytes, each checked separately in the loop below.
    DFSTestUtil.createFile(fs, file1, blockSize * 20, repl, 0);

    LocatedBlocks lbs =
        client.getLocatedBlocks(file1.toString(), 0, Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), roundNodeCount, targets);
    }
    fs.delete(file1, false);
  }

  /**
   * With roundNodeCount above zero, every target must be present and exactly that many locations
   * lie outside the list, e.g. 3 locations minus 2 targets gives 1 for /dir2. Otherwise every
   * location must be one of the targets, though not every target need be used.
   */
  private void verifyLocations(DatanodeID[] locs, int roundNodeCount,
      String... targets) {
    if (roundNodeCount > 0) {
      Assert.assertEquals(roundNodeCount, locs.length - targets.length);
      for (String target : targets) {
        boolean found = false;
        for (DatanodeID loc : locs) {
          // Drops the backslash before the colon so the target matches the plain ip:port transfer
          // address.
          if (loc.getXferAddr().equals(target.replace("\\", ""))) {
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
          if (loc.getXferAddr().equals(target.replace("\\", ""))) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    }
  }

  /**
   * Treats an unset variable or the literal string null as empty, so the caller's path starts with
   * File.separator alone.
   */
  private static String getNotNull(String values) {
    if (values == null || values.equals("null")) {
      return "";
    } else {
      return values;
    }

  }

}
