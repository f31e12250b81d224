package org.apache.hadoop.hdfs.server.balancer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

/**
 * This class tests if balancer can realize node tag balancing
 * 
 */
public class TestBalancerWithNodePhase {
  private static final Log LOG = LogFactory
      .getLog(TestBalancerWithNodePhase.class);

  /**
   * Simulated capacity of each datanode in bytes, so the two initial nodes give 10000 bytes in
   * total.
   */
  final static long CAPACITY = 5000L;

  final static String RACK2 = "/rack2";

  /**
   * Written by initCluster once the datanode ports are known; removed only when the JVM exits.
   */
  final static String HOST2TAGS_FILE = "/tmp/balancerHost2tags";
 
  final static String PATH2EXPRESSION_FILE = "/tmp/balancerPath2exp"; 
 
  /**
   * Helper supplying createFile and runBalancerPath, which create test data and run the balancer
   * restricted to a list of paths.
   */
  private TestBalancer testBalancer = new TestBalancer();

  /**
   * Static and shared across tests; initCluster replaces it and afterClass shuts it down.
   */
  private static MiniDFSCluster cluster;

  static ClientProtocol client;

  /**
   * the balancer test to see if balancer can balance with node tags correctly
   * 
   * @throws Exception
   */
  @Test
  public void doBalancerWithNodePhase() throws Exception {
    long[] capacities = new long[] { CAPACITY, CAPACITY };

    Configuration conf = new Configuration();
    List<String> hosts = new LinkedList<String>();
    String HOST2TAGS_FILE2 = "/tmp/balancerHost2tags2";
    initCluster(capacities, conf, hosts);
    long newCapacity = CAPACITY;

    long totalCapacity = sum(capacities);
    // 10000 * 3 / 10 = 3000 bytes; the file below is 1500 bytes with replication 2, which uses
    // exactly this amount.
    long totalUsedSpace = totalCapacity * 3 / 10;

    LOG.info("newCapacity= " + newCapacity);
    String pathStrict = "/sdir2";
    final Path file2 = new Path(pathStrict);
    // With the 1024-byte block size set in initCluster, 1500 bytes become two blocks, each with a
    // replica on both original nodes.
    testBalancer.createFile(cluster, file2, totalUsedSpace / 2, (short) 2, 0);

    // start up an empty node with the same capacity on another rack
    cluster.startDataNodes(conf, 1, true, null, new String[] { RACK2 },
        null, new long[] { newCapacity });
    totalCapacity += newCapacity;
    
    // Only the two original hosts are listed. hosts.get(1) gets ssd and sles, which satisfy
    // strict(ssd && sles), the expression mapped to /sdir2. hosts.get(0) and the new node do not
    // satisfy it.
    String hostContent = hosts.get(0) + " = rhel\n"
    + hosts.get(1) + " = ssd,sles\n";
    
    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE2), hostContent);
    // Points the balancer run below at this two-host tag file instead of the one written by
    // initCluster.
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE2);

    List<String> pathList = new ArrayList<String>();
    pathList.add(pathStrict);
    
    try {
      cluster.waitActive();
      client = NameNodeProxies
          .createProxy(
              conf,
              cluster.getFileSystem(0).getUri(),
              ClientProtocol.class).getProxy();

      Balancer.Parameters p = Balancer.Parameters.DEFAULT;
      // Balances only the paths in pathList; the used and total figures let the helper check that
      // the cluster stats have reached the expected values.
      testBalancer.runBalancerPath(conf, totalUsedSpace, totalCapacity, p,
          client, cluster, pathList);

      LocatedBlocks lbs = client.getBlockLocations(
          pathStrict, 0, Long.MAX_VALUE);
      for (LocatedBlock lb : lbs.getLocatedBlocks()) {
        // Each block must keep or gain a replica on the ssd,sles host, the only listed node that
        // satisfies the expression.
        verifyLocations(lb, hosts.get(1));
      }     
    } finally {
      // deleteOnExit defers removal until JVM exit, so the file stays in /tmp for the rest of the
      // run.
      new File(HOST2TAGS_FILE2).deleteOnExit();
    }
  }

  /**
   * Repeats the previous test's steps with its own tag file name; the path is again /sdir2, which
   * the expression file maps to a strict expression.
   */
  @Test
  public void doBalancerWithNodePhaseForClient() throws Exception {
    long[] capacities = new long[] { CAPACITY, CAPACITY };

    Configuration conf = new Configuration();
    List<String> hosts = new LinkedList<String>();
    String HOST2TAGS_FILE3 = "/tmp/balancerHost2tags3";
    initCluster(capacities, conf, hosts);
    long newCapacity = CAPACITY;

    long totalCapacity = sum(capacities);
    long totalUsedSpace = totalCapacity * 3 / 10;

    LOG.info("newCapacity= " + newCapacity);
    String pathNotStrict = "/sdir2";
    final Path file1 = new Path(pathNotStrict);
    testBalancer.createFile(cluster, file1, totalUsedSpace / 2, (short) 2, 0);

    // start up an empty node with the same capacity on another rack
    cluster.startDataNodes(conf, 1, true, null, new String[] { RACK2 },
        null, new long[] { newCapacity });
    totalCapacity += newCapacity;
    
    String hostContent = hosts.get(0) + " = rhel\n"
    + hosts.get(1) + " = ssd,sles\n";
    
    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE3), hostContent);
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE3);

    List<String> pathList = new ArrayList<String>();
    pathList.add(pathNotStrict);
    
    try {
      cluster.waitActive();
      client = NameNodeProxies
          .createProxy(
              conf,
              cluster.getFileSystem(0).getUri(),
              ClientProtocol.class).getProxy();

      Balancer.Parameters p = Balancer.Parameters.DEFAULT;
      testBalancer.runBalancerPath(conf, totalUsedSpace, totalCapacity, p,
          client, cluster, pathList);
      LocatedBlocks lbs = client.getBlockLocations(
          pathNotStrict, 0, Long.MAX_VALUE);
      for (LocatedBlock lb : lbs.getLocatedBlocks()) {
        verifyLocations(lb, hosts.get(1));
      }
    } finally {
      new File(HOST2TAGS_FILE3).deleteOnExit();
    }
  }

  public void initCluster(long[] capacities, Configuration conf, List<String> hosts) throws IOException {
    long blockSize = 1024L;
    short repl = 2;

    String[] HOST2TAGS_FILE_CONTENTS = {
        "ssd,rhel",
        "ssd,ubuntu",
        "ssd,sles",
        "ssd, disk,sles,rhel",
        "disk,  rhel",
        "disk,  rhel"
    };
    String PATH2EXPRESSION_FILE_CONTENT = 
        "/dir1 = !ssd\n"
      + "/dir2 = ssd && sles\n"
      + "/dir3 = (rhel || ubuntu) && ssd\n"
      + "/dir4 = disk\n"
      + "/sdir2 = strict(ssd && sles)\n";
    
    // Both tag files are named in conf before the cluster starts, but they are filled in only
    // after it is built, once the ports are known.
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file",
        PATH2EXPRESSION_FILE);
    // Selects the node-tag placement policy. Replication 2 with 1 KB blocks keeps the files small
    // and multi-block.
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithNodeTag.class.getName());

    conf.set(DFSConfigKeys.DFS_REPLICATION_KEY, "" + repl);
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, blockSize);
    
    if (cluster != null) {
      cluster.shutdown();
    }
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(capacities.length)
        .simulatedCapacities(capacities).build();
    
    StringBuffer sb = new StringBuffer();
    List<DataNode> dns = cluster.getDataNodes();
    // hosts and the tag file are filled in the same order, so hosts.get(i) is the host that
    // received HOST2TAGS_FILE_CONTENTS[i].
    for (int i=0; i<dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() 
          + "=" + HOST2TAGS_FILE_CONTENTS[i]).append("\n");
      hosts.add("127.0.0.1\\:" + dns.get(i).getXferPort());
    }
    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE), sb.toString());
    FileUtils.writeStringToFile(new File(PATH2EXPRESSION_FILE), PATH2EXPRESSION_FILE_CONTENT);
  }

  /**
   * verify if the block's locations contains all of the targets
   * 
   * @param lb
   * @param targets
   */
  private void verifyLocations(LocatedBlock lb, String... targets) {
    for (String target : targets) {
      boolean found = false;
      for (DatanodeID loc : lb.getLocations()) {
        if (loc.getXferAddr().equals(target.replace("\\", ""))) {
          found = true;
          break;
        }
      }
      Assert.assertTrue(found);
    }
  }

  /**
   * Plain addition with no overflow check; an empty array gives 0.
   */
  static long sum(long[] x) {
    long s = 0L;
    for (long a : x) {
      s += a;
    }
    return s;
  }

  @AfterClass
  public static void afterClass() {
    // Assumes at least one test has run initCluster; otherwise cluster is null and this call
    // throws.
    cluster.shutdown();
    new File(HOST2TAGS_FILE).deleteOnExit();
    new File(PATH2EXPRESSION_FILE).deleteOnExit();
  }
}
