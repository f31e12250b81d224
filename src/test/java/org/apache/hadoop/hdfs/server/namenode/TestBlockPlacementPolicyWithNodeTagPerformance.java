/*
 * Measures how long the node-tag placement policy takes to choose targets, both by calling it
 * directly and through file creation on the NameNode. A mini cluster with nine datanodes is
 * started once for the class. Setup then writes a host-to-tags file keyed by each datanode's
 * transfer port, and a path-to-expression file that maps directories such as /hot to tag
 * expressions. Both tests loop many times and print the elapsed milliseconds without asserting
 * anything, so they report timing rather than correctness.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockStoragePolicySuite;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.apache.hadoop.hdfs.server.blockmanagement.Host2NodesMap;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestBlockPlacementPolicyWithNodeTagPerformance {
  /**
   * Both file paths are handed to the configuration in setup and are overwritten on every run.
   */
  private static final String HOST2TAGS_FILE = "/tmp/performanceHost2tags";
  /**
   * Entry i gives the tags of the i-th started datanode, and the array length sets how many
   * datanodes start.
   */
  private static final String[] HOST2TAGS_FILE_CONTENTS = new String[]{
      "ssd,rhel",
      "ssd,ubuntu",
      "ssd,sles",
      "disk, ssd, rhel",
      "disk, ssd, ubuntu",
      "disk, ssd, sles",
      "disk, rhel",
      "disk, ubuntu",
      "disk, sles"
  };
  private static final String HOST2TAGS_FILE_CONTENT =
      "127.0.0.1\\:45001 = ssd, rhel\n"
          + "127.0.0.1\\:45002 = ssd, ubuntu\n"
          + "127.0.0.1\\:45003 = ssd, sles\n"
          + "127.0.0.1\\:45004 = disk, ssd, rhel\n"
          + "127.0.0.1\\:45005 = disk, ssd, ubuntu\n"
          + "127.0.0.1\\:45006 = disk, ssd, sles\n"
          + "127.0.0.1\\:45007 = disk, rhel\n"
          + "127.0.0.1\\:45008 = disk, ubuntu\n"
          + "127.0.0.1\\:45009 = disk, sles\n";
  private static final String PATH2EXPRESSION_FILE =
      "/tmp/performancePath2exp";
  /**
   * Each line maps a path to a tag expression built from ||, &&, ! and parentheses; /hot requires
   * the ssd tag, which the first six datanodes carry.
   */
  private static final String PATH2EXPRESSION_FILE_CONTENT =
      "/hot = ssd \n"
          + "/warm = ssd || disk\n"
          + "/cold = disk\n"
          + "/dir1 = !ssd\n"
          + "/dir2 = ssd && sles\n"
          + "/dir3 = (rhel || ubuntu) && ssd\n";
  private static List<String> hosts = new ArrayList<String>();
  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static BlockManager bm;
  private static Host2NodesMap host2NodesMap;
  private static DatanodeManager dm;
  private static BlockPlacementPolicyWithNodeTag placement;
  private static DistributedFileSystem fs;
  private static DFSClient client;
  /**
   * Block size in bytes for the cluster; repl is shadowed by a local variable in testEndToEnd.
   */
  private static long blockSize = 1024;
  private static short repl = 3;
  private static NetworkTopology clusterMap;

  static {
    // Lowers NameNode, namesystem and topology logging to warnings, and placement policy logging
    // to errors, so millions of placement calls do not flood the output.
    GenericTestUtils.setLogLevel(FSNamesystem.LOG, Level.WARN);
    GenericTestUtils.setLogLevel(NameNode.LOG, Level.WARN);
    GenericTestUtils.setLogLevel(NameNode.blockStateChangeLog, Level.WARN);
    GenericTestUtils.setLogLevel(NameNode.stateChangeLog, Level.WARN);
    GenericTestUtils.setLogLevel(NetworkTopology.LOG, Level.WARN);
    ((Log4JLogger) LogFactory.getLog(BlockPlacementPolicy.class))
        .getLogger().setLevel(Level.ERROR);
  }

  @BeforeClass
  public static void setup()
      throws IOException, TimeoutException, InterruptedException {
    conf = new Configuration();
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file",
        PATH2EXPRESSION_FILE);
    conf.set("dfs.block.replicator.classname",
        BlockPlacementPolicyWithNodeTag.class.getName());
    conf.setLong("dfs.blocksize", blockSize);

    // The datanodes start before the tag file is written, since the transfer ports that key it are
    // only known once they are up.
    cluster = new MiniDFSCluster.Builder(conf)
        .numDataNodes(HOST2TAGS_FILE_CONTENTS.length).build();

    StringBuffer sb = new StringBuffer();
    List<DataNode> dns = cluster.getDataNodes();
    for (int i = 0; i < dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort()
          + "=" + HOST2TAGS_FILE_CONTENTS[i]).append("\n");
      hosts.add("127.0.0.1\\:" + dns.get(i).getXferPort());
    }
    System.out.println("===hosts===");
    for (String host : hosts) {
      System.out.println(host);
    }

    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE), sb.toString());
    FileUtils.writeStringToFile(new File(PATH2EXPRESSION_FILE),
        PATH2EXPRESSION_FILE_CONTENT);

    cluster.waitActive();
    bm = cluster.getNamesystem().getBlockManager();
    dm = bm.getDatanodeManager();
    host2NodesMap = dm.getHost2DatanodeMap();
    clusterMap = dm.getNetworkTopology();
    placement =
        (BlockPlacementPolicyWithNodeTag)bm.getBlockPlacementPolicy();
    Thread.sleep(5000);
    client = cluster.getFileSystem().getClient();
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void teardown() {
    cluster.shutdown();
  }

  @Test
  public void testChooseTarget() throws Exception {
    BlockStoragePolicy storagePolicy =
        BlockStoragePolicySuite.createDefaultSuite().getDefaultPolicy();
    // Makes 3,000,000 direct calls for /hot/file1 with 3 replicas, empty chosen and excluded
    // collections, a 1024-byte block and the default storage policy; only wall-clock time is
    // measured.
    int loop = 3000000;
    long start = System.currentTimeMillis();
    for (int i = 0; i < loop; i++) {
      placement.chooseTarget("/hot/file1", 3, null,
          new ArrayList<>(), true,
          new HashSet<>(), 1024, storagePolicy, null, false,
          null, null);
    }
    long end = System.currentTimeMillis();
    System.out.println("testSimple, lasts " + (end - start));
  }

  @Test
  public void testEndToEnd()
      throws Exception {
    String clientMachine = "client.foo.com";
    PermissionStatus perm = new PermissionStatus(
        "TestBlockPlacementPolicy", null, FsPermission.getDefault());
    short repl = 3;

    long start = System.currentTimeMillis();

    for (int i = 0; i < 300000; i++) {
      // Spreads 300,000 files over 100 subdirectories of /hot, so every file falls under the ssd
      // expression; for example, i = 250 gives /hot/50/testfile250.
      String src = "/hot/" + i % 100 + "/testfile" + i;
      final HdfsFileStatus fileStatus = cluster.getNamesystem().startFile(
          src, perm, clientMachine, clientMachine, EnumSet.of(CreateFlag.CREATE),
          true, repl, blockSize, null, false);
      // Adding the first block makes the NameNode run placement, so each iteration pays for one
      // file creation plus one target choice.
      cluster.getNameNodeRpc().addBlock(src,
          clientMachine, null, null,
          fileStatus.getFileId(), null);
    }
    long end = System.currentTimeMillis();
    System.out.println("testEndToEnd, lasts " + (end - start));
  }
}
