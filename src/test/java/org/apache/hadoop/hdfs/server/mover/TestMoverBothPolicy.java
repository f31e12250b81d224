/*
 * Runs the Mover CLI in "both" mode on a shared six-node mini cluster. Nodes carry node labels and
 * either SSD or DISK storage, and each test checks whether the label expression and the storage
 * policy together cause replicas to move. All tests share the static cluster, file system and
 * client. Each test works under a directory named after itself and deletes it at the end.
 */
package org.apache.hadoop.hdfs.server.mover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Test the data migration tool (for testing nodelabel policy).
 */
public class TestMoverBothPolicy {
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  private static DFSClient client;
  private static HdfsConfiguration conf;

  @BeforeClass
  public static void setup() throws IOException {
    conf = new HdfsConfiguration();
    // Turns off load-aware placement, so the namenode's choice of targets is not skewed by
    // datanode transfer load.
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_REPLICATION_CONSIDERLOAD_KEY,
        false);
    // host0 to host2 have SSD and host3 to host5 have DISK, on alternating racks. LBL_B exists
    // only on the three DISK hosts.
    cluster = new MiniDFSCluster.Builder(conf)
        .numDataNodes(6)
        .racks(new String[]{"/RACK0", "/RACK1", "/RACK0", "/RACK1", "/RACK0", "/RACK1"})
        .hosts(new String[]{"host0", "host1", "host2", "host3", "host4", "host5"})
        .nodeLabels(new String[]{"LBL_A", "LBL_A", "LBL_A,LBL_C", "LBL_B,LBL_C", "LBL_B,LBL_C", "LBL_B,LBL_C"})
        .storageTypes(new StorageType[][]{{StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD},
            {StorageType.DISK}, {StorageType.DISK}, {StorageType.DISK}}).build();

    fs = cluster.getFileSystem();
    client = fs.getClient();
    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
    // Shortens the wait between block-move checks to 2000 ms; teardown puts it back to 30000.
    Dispatcher.setBlockMoveWaitTime(2000);
  }

  @AfterClass
  public static void teardown() throws IOException {
    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.INFO);
    if (fs != null) {
      fs.close();
    }
    if (cluster != null) {
      cluster.shutdown();
    }
    fs = null;
    client = null;
    cluster = null;
    conf = null;
    Dispatcher.setBlockMoveWaitTime(30000);
  }

  @Rule
  public TestName name = new TestName();

  @Test
  public void testNoMoveWithNoMatchLabelExpression() throws Exception {
    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);

    // ALL_SSD places every replica of the 1 KB single-block file on host0 to host2.
    client.setStoragePolicy(parent.toString(), "ALL_SSD");
    Path file = new Path(parent, "f1");
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlock lb = client.getLocatedBlocks(file.toString(), 0).get(0);
    for (StorageType storageType : lb.getStorageTypes()) {
      assertEquals(StorageType.SSD, storageType);
    }
    // No node is both LBL_B and SSD, so no target meets the label and the storage policy together,
    // and the Mover is expected to leave the block alone.
    client.setLabelExpression(parent.toString(), "LBL_B");
    int rc = ToolRunner.run(conf, new Mover.Cli(), new String[]{"-p",
        parent.toString(), "-m", "both"});
    assertEquals("Movement should be successfull",
        ExitStatus.NO_MOVE_BLOCK.getExitCode(), rc);

    LocatedBlock lbAfter = client.getLocatedBlocks(file.toString(), 0).get(0);
    printLocations(lbAfter.getLocations());
    printLocations(lb.getLocations());

    // Compares the node sets before and after, ignoring order.
    assertTrue("Location should not changed after Mover.", locationsEquals(lbAfter.getLocations(), lb.getLocations()));
    fs.delete(parent, true);
  }
  void printLocations(DatanodeInfo[] locs) {
    System.out.println("Selected locations (" + locs.length + "): ");
    for (DatanodeInfo loc : locs) {
      System.out.println(loc);
    }
  }
  @Test
  public void testMoveWithBoth() throws Exception {
    // Relabels all six hosts: label1 marks the SSD hosts and label2 the DISK hosts. Labels set in
    // the @BeforeClass setup are replaced for the rest of the class.
    String [] host2={"host0","host1","host2","host3","host4","host5"};
    String [] labels = {"label1", "label1", "label1", "label2", "label2", "label2"};
    final Path parent = new Path("/" + name.getMethodName());
    cluster.refreshNodelabels(host2, labels);
    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(), "label2");
    Path file = new Path(parent, "f1");
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0, Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      // With a count of 0 this only asserts that every replica sits on host3, host4 or host5, the
      // label2 nodes.
      verifyLocations(lb.getLocations(), 0, "host3", "host4", "host5");
    }

    // The new label and ONE_SSD only take effect for existing replicas when the Mover runs in both
    // mode.
    client.setLabelExpression(parent.toString(), "label1");
    client.setStoragePolicy(parent.toString(), "ONE_SSD");

    int rc = ToolRunner.run(conf, new Mover.Cli(), new String[]{"-p",
        parent.toString(), "-m", "both"});
    assertEquals("Movement should be successfull",
        ExitStatus.NO_MOVE_BLOCK.getExitCode(), rc);

    lbs = client.getLocatedBlocks(file.toString(), 0, Long.MAX_VALUE);
    int ssdChosen = 0;
    int diskChosen = 0;
    // The 1 KB file has a single block, so the last located block is the only one.
    for (StorageType type : lbs.getLastLocatedBlock().getStorageTypes()) {
      switch (type) {
      case SSD:
        ssdChosen++;
        break;
      case DISK:
        diskChosen++;
        break;
      default:
        Assert.fail(type + " should not be chosen.");
      }
    }
    // ONE_SSD with three replicas asks for one SSD and two DISK.
    assertEquals("SSD replica count should be " + 1, 1, ssdChosen);
    assertEquals("SSD replica count should be " + 2, 2, diskChosen);
    fs.delete(parent, true);
  }
  /**
   * Orders nodes by datanode UUID so that two location arrays can be compared element by element.
   */
  static Comparator<DatanodeInfo> DN_COMPARATOR = new Comparator<DatanodeInfo>() {
    @Override
    public int compare(DatanodeInfo o1, DatanodeInfo o2) {
      return o1.getDatanodeUuid().compareTo(o2.getDatanodeUuid());
    }
  };

  /**
   * Sorts both arrays in place, so the caller's arrays come back reordered. Two empty arrays
   * compare equal.
   */
  static boolean locationsEquals(DatanodeInfo[] l,
                                 DatanodeInfo[] r) {
    if (l.length != r.length) {
      return false;
    }

    // compare in sorted order
    Arrays.sort(l, DN_COMPARATOR);
    Arrays.sort(r, DN_COMPARATOR);

    for (int i = 0; i < l.length; i++) {
      if (!l[i].equals(r[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Has two modes. With roundNodeCount above 0, there must be exactly that many locations besides
   * the named hosts, and every named host must appear: 3 locations, count 1 and two names pass
   * only if both names are present. With 0 or less, every location must be one of the named hosts.
   */
  public static void verifyLocations(DatanodeID[] locs,
      int roundNodeCount, String... ignoreNodes) {

    if (roundNodeCount > 0) {
      Assert.assertEquals(roundNodeCount, locs.length - ignoreNodes.length);
      for (String ignoreNode : ignoreNodes) {
        boolean found = false;
        for (DatanodeID loc : locs) {
          if (loc.getHostName().equals(ignoreNode)) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    } else {
      // A location whose host name matches no entry fails the assertion; with no names given, any
      // location fails.
      for (DatanodeID loc : locs) {
        boolean found = false;
        for (String ignoreNode : ignoreNodes) {
          if (loc.getHostName().equals(ignoreNode)) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    }
  }
}
