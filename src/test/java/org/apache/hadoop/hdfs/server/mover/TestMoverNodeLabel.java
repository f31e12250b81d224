/*
 * Checks that the Mover relocates block replicas when a directory's node-label expression changes
 * after its files were written. Each test builds a six-node MiniDFSCluster with a label per host
 * and labels the directory through NodeLabelAdmin. It then writes two three-block files with
 * createFile, and may change the expression, the storage policy or the node labels. Next it runs
 * Mover.Cli in "nodelabel" mode and checks where each block of the first file ended up.
 * verifyLocations does the placement checks, and every test deletes its directory and shuts its
 * cluster down in a finally block.
 */
package org.apache.hadoop.hdfs.server.mover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.tools.NodeLabelAdmin;
import org.apache.hadoop.net.StaticMapping;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class TestMoverNodeLabel {
  private static String TMP_DIR = System.getProperty("java.io.tmpdir");
  private static String HOST2LABELS_FILE_PATH = TMP_DIR + File.separator
      + "TestMoverNodeLabel.txt";
  private long blockSize = 1024;
  /**
   * 3 * 1024 = 3072 bytes, so with DFS_BLOCK_SIZE_KEY set to blockSize each file written by
   * createFile spans exactly three blocks.
   */
  private final long fileLen = 3 * blockSize;
  private short replicationFactor = 3;
  private static final Random r = new Random();

  /**
   * Clears the static host-to-rack table before each test, so mappings registered by an earlier
   * cluster do not leak into the next one.
   */
  @Before
  public void setup() {
    StaticMapping.resetMap();
  }

  @Test
  public void testMoveBlockByNodeLabel() throws Exception {
    String[] hostNames = {"host1", "host2", "host3", "host4", "host5", "host6"};
    // Paired with hostNames by index: host1-host3 carry label1 and host4-host6 carry label2.
    String[] nodelabels = {"label1","label1","label1","label2","label2","label2"};

    final Path parent = new Path("/" + name.getMethodName());
    Configuration conf = new HdfsConfiguration();
    // Node labels are switched on through a raw key string, not through a DFSConfigKeys constant.
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, blockSize);
    // Turns off load-based exclusion of datanodes in block placement, so no labelled node is
    // skipped for being busy while the small files are written.
    conf.setBoolean(
        DFSConfigKeys.DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY, false);

    final NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    final MiniDFSCluster cluster =
        (new MiniDFSCluster.Builder(conf)).numDataNodes(6).hosts(hostNames).nodeLabels(nodelabels).build();

    // Sets the dispatcher's block-move wait through a static call, so the value holds for anything
    // else running in this JVM.
    Dispatcher.setBlockMoveWaitTime(5000L) ;
    try {
      cluster.waitActive();
      final DistributedFileSystem dfs = cluster.getFileSystem();
      final DFSClient client = dfs.getClient();

      //set label on path
      String labelExpression = "label1";
      // Removes any directory left by an earlier run before recreating it, so only the files
      // written below are under the labelled path.
      dfs.delete(parent, true);
      dfs.mkdirs(parent);
      DFSTestUtil
          .toolRun(admin, "-setLabelExpression -expression " + labelExpression
                  + " -path " + parent, 0,
              "Set label expression");

      // Files are written while label1 applies, so their replicas are placed on host1-host3.
      Path filePath1 = createFile(dfs, parent);

      // Changing the expression does not move existing replicas, which is why the check below
      // still expects host1-host3 until the Mover runs.
      labelExpression = "label2";
      DFSTestUtil
          .toolRun(admin, "-setLabelExpression -expression " + labelExpression
                  + " -path " + parent, 0,
              "Set label expression");
      // A null expected string means only the exit code 0 of -listNodeLabels is checked.
      DFSTestUtil
          .toolRun(admin, "-listNodeLabels", 0, null);

      // verify locations
      LocatedBlocks locatedBlocks =
          client.getLocatedBlocks(filePath1.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : locatedBlocks.getLocatedBlocks()) {
        // roundNodeCount 0 selects the host-name branch: every replica must sit on one of the
        // three label1 hosts.
        verifyLocations(lb.getLocations(),0, hostNames[0],hostNames[1],hostNames[2]);
      }

      //move file
      final int rc = ToolRunner.run(conf, new Mover.Cli(),
          new String[] {"-p", parent.toString(),"-m","nodelabel"});
      assertEquals("Movement should be successful", 0, rc);

      locatedBlocks =
          client.getLocatedBlocks(filePath1.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : locatedBlocks.getLocatedBlocks()) {
        // After the move every replica must be on a label2 host (host4-host6).
        verifyLocations(lb.getLocations(),0, hostNames[3],hostNames[4],hostNames[5]);
      }

    } finally {
      // clean up
      deleteFile(cluster.getFileSystem(), parent);
      cluster.shutdown();
    }
  }

  @Test
  public void testMoveBlockWithPartial() throws Exception {
    String[] hostNames = {"host1", "host2", "host3", "host4", "host5", "host6"};
    String[] nodelabels = {"label1","label1","label1","label2","label2","label2"};

    final Path parent = new Path("/" + name.getMethodName());
    Configuration conf = new HdfsConfiguration();
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, blockSize);
    conf.setBoolean(
        DFSConfigKeys.DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY, false);

    final NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    final MiniDFSCluster cluster =
        (new MiniDFSCluster.Builder(conf)).numDataNodes(6).hosts(hostNames)
            .nodeLabels(nodelabels).build();

    Dispatcher.setBlockMoveWaitTime(5000L) ;
    try {
      cluster.waitActive();
      final DistributedFileSystem fs = cluster.getFileSystem();
      final DFSClient client = fs.getClient();

      //set label on path
      String labelExpression = "label1";
      fs.delete(parent, true);
      fs.mkdirs(parent);
      DFSTestUtil
          .toolRun(admin, "-setLabelExpression -expression " + labelExpression
                  + " -path " + parent, 0,
              "Set label expression");

      Path filePath1 = createFile(fs, parent);
      DFSTestUtil
          .toolRun(admin, "-listNodeLabels", 0, null);

      // verify locations
      LocatedBlocks locatedBlocks =
          client.getLocatedBlocks(filePath1.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : locatedBlocks.getLocatedBlocks()) {
        verifyLocations(lb.getLocations(),0, hostNames[0],hostNames[1],hostNames[2]);
      }

      // label path: label1[2] -> label2[1]
      labelExpression =
          "label1[replica=2],label2[replica=1,fallback=NONE]";
      DFSTestUtil
          .toolRun(admin, "-setLabelExpression -expression " + labelExpression
                  + " -path " + parent, 0,
              "Set label expression");

      // label match: label1: host1,host2; label2: host4
      cluster.refreshNodelabels(hostNames,
          new String[]{"label1", "label1", "label3", "label2", "label5", "label6"});

      //move file
      final int rc = ToolRunner.run(conf, new Mover.Cli(),
          new String[] {"-p", parent.toString(), "-m", "nodelabel"});
      assertEquals("Movement should be successful", 0, rc);

      // verify location host1,host2 + host4
      locatedBlocks =
          client.getLocatedBlocks(filePath1.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : locatedBlocks.getLocatedBlocks()) {
        verifyLocations(lb.getLocations(),0, hostNames[0],hostNames[1],hostNames[3]);
      }

    } finally {
      // clean up
      deleteFile(cluster.getFileSystem(), parent);
      cluster.shutdown();
    }
  }

  @Test
  public void testMoveBlockNoTargetToMove() throws Exception {
    String[] hostNames = {"host1", "host2", "host3", "host4", "host5", "host6"};
    String[] nodelabels = {"label1", "label1", "label1", "label2", "label2", "label2"};
    // Indexed like hostNames: only host6 has SSD storage, and all other hosts have DISK.
    StorageType[][] st = {
        {StorageType.DISK},
        {StorageType.DISK},
        {StorageType.DISK},
        {StorageType.DISK},
        {StorageType.DISK},
        {StorageType.SSD}};

    final Path parent = new Path("/" + name.getMethodName());
    Configuration conf = new HdfsConfiguration();
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, blockSize);
    conf.setBoolean(
        DFSConfigKeys.DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY, false);

    final NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    final MiniDFSCluster cluster =
        (new MiniDFSCluster.Builder(conf)).numDataNodes(6).hosts(hostNames)
            .nodeLabels(nodelabels).storageTypes(st).build();

    Dispatcher.setBlockMoveWaitTime(5000L);
    try {
      cluster.waitActive();
      final DistributedFileSystem fs = cluster.getFileSystem();
      final DFSClient client = fs.getClient();

      //set label on path
      String labelExpression = "label1";
      fs.delete(parent, true);
      fs.mkdirs(parent);
      DFSTestUtil
          .toolRun(admin, "-setLabelExpression -expression " + labelExpression
                  + " -path " + parent, 0,
              "Set label expression");

      Path filePath1 = createFile(fs, parent);
      DFSTestUtil.toolRun(admin, "-listNodeLabels", 0, null);
      LocatedBlocks locatedBlocks =
          client.getLocatedBlocks(filePath1.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : locatedBlocks.getLocatedBlocks()) {
        // verify initial locations
        verifyLocations(lb.getLocations(),0, hostNames[0],hostNames[1],hostNames[2]);

      }

      // set label with constraints
      labelExpression =
          "label1[replica=1],label3[replica=2,fallback=NONE]";
      DFSTestUtil
          .toolRun(admin, "-setLabelExpression -expression " + labelExpression
                  + " -path " + parent, 0,
              "Set label expression");

      client.setStoragePolicy(parent.toString(), HdfsConstants.ALLSSD_STORAGE_POLICY_NAME);
      client.getStoragePolicy(parent.toString());

      // After the refresh host1-host3 are label1, host4-host5 are label3 and the SSD host host6 is
      // label6, so no label3 node has SSD.
      cluster.refreshNodelabels(hostNames,
          new String[]{"label1", "label1", "label1", "label3", "label3", "label6"});

      //move file
      final int rc = ToolRunner.run(conf, new Mover.Cli(),
          new String[] {"-p", parent.toString(), "-m", "nodelabel"});
      // The run must still finish with SUCCESS, and the checks below require the label split to
      // hold.
      assertEquals("Movement should be successful", ExitStatus.SUCCESS.getExitCode(), rc);
      locatedBlocks =
          client.getLocatedBlocks(filePath1.toString(), 0, Long.MAX_VALUE);

      for (LocatedBlock lb : locatedBlocks.getLocatedBlocks()) {
        // Counts labels over each block's replicas; a node carrying both labels would add to both
        // counters. The block must end with exactly 1 label1 and 2 label3 counts.
        int label1Chosen = 0;
        int label3Chosen = 0;
        for(DatanodeInfo dn : lb.getLocations()) {
          for(NodeLabel nodeLabel : dn.getLabels()) {
            if (nodeLabel.getName().equals("label1")) {
              ++label1Chosen;
            } else if (nodeLabel.getName().equals("label3")) {
              ++label3Chosen;
            }
          }
        }
        assertEquals("there should be 1 node chosen with label1", 1, label1Chosen);

        assertEquals("there should be 2 node chosen with label3", 2, label3Chosen);
      }

    } finally {
      // clean up
      deleteFile(cluster.getFileSystem(), parent);
      cluster.shutdown();
    }
  }

  /**
   * The delete is recursive, so both files under the directory go with it.
   */
  private void deleteFile(DistributedFileSystem dfs, Path parent) throws IOException {
    dfs.delete(parent, true);
  }

  /**
   * Each file is first created empty and closed, then filled with DFSTestUtil.appendFile, so its
   * 3072 bytes arrive through append. Only file01 is returned and checked, but file02 lies under
   * the same directory, so every Mover run processes it too.
   */
  private Path createFile(DistributedFileSystem dfs, Path parent) throws Exception{
    Path filePath1 = new Path(parent, "file01");
    FSDataOutputStream outStream = dfs.create(filePath1);
    outStream.close();
    DFSTestUtil.appendFile(dfs, filePath1, (int) fileLen);

    Path filePath2= new Path(parent, "file02");
    outStream = dfs.create(filePath2);
    outStream.close();
    DFSTestUtil.appendFile(dfs, filePath2, (int) fileLen);
    return filePath1;
  }

  @Rule
  public TestName name = new TestName();

  /**
   * Asserts replica placement in one of two modes chosen by roundNodeCount.
   */
  public static void verifyLocations(
      DatanodeID[] locs, int roundNodeCount, String... targets) {

    // Positive mode: the replica count minus the target count must equal roundNodeCount, and each
    // target must match a location's transfer address (ip:port). For example, 4 locations, 3
    // targets and roundNodeCount 1 pass if all three addresses are present.
    if (roundNodeCount > 0) {
      assertEquals(roundNodeCount, locs.length - targets.length);
      for (String target : targets) {
        boolean found = false;
        for (DatanodeID loc : locs) {
          if (loc.getXferAddr().equals(target)) {
            found = true;
            break;
          }
        }
        assertTrue(found);
      }
    } else {
      // Zero or negative mode: each location's host name must be one of the targets. The number of
      // locations is not compared, and a target with no replica is not reported.
      for (DatanodeID loc : locs) {
        boolean found = false;
        for (String target : targets) {
          if (loc.getHostName().equals(target)) {
            found = true;
            break;
          }
        }
        assertTrue(found);
      }
    }
  }
}
