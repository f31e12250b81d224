/*
 * Checks how the Mover combines storage policies with node-label expressions on one shared
 * MiniDFSCluster. The cluster is built once per class with six hosts on two racks. host0-host2
 * have SSD and LBL_A (host2 also LBL_C), and host3-host5 have DISK and LBL_B,LBL_C. Each test
 * writes a single 1024-byte block under its own directory, then changes the label expression
 * and/or storage policy. It then runs Mover.Cli and checks its exit status and the block's
 * locations or storage types. locationsEquals and hasLabelInDatanode support the checks.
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
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeInfoWithStorage;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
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

public class TestMoverStoragePolicy {

  /**
   * Static fields shared by every test, set in setup and cleared in teardown; tests must not shut
   * the cluster down themselves.
   */
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  private static DFSClient client;

  private static HdfsConfiguration conf;

  @BeforeClass
  public static void setup() throws IOException {
    conf = new HdfsConfiguration();
    // Racks, hosts, labels and storage types are matched by index, so, for example, host2 sits on
    // /RACK0 with labels LBL_A and LBL_C and SSD storage.
    cluster =
        new MiniDFSCluster.Builder(conf).numDataNodes(6)
            .racks(new String[]{"/RACK0", "/RACK1", "/RACK0", "/RACK1", "/RACK0", "/RACK1"})
            .hosts(new String[]{"host0", "host1", "host2", "host3", "host4", "host5"})
            .nodeLabels(new String[]{"LBL_A", "LBL_A", "LBL_A,LBL_C",
                    "LBL_B,LBL_C", "LBL_B,LBL_C", "LBL_B,LBL_C"})
            .storageTypes(new StorageType[][]{
                {StorageType.SSD}, {StorageType.SSD}, {StorageType.SSD},
                {StorageType.DISK}, {StorageType.DISK}, {StorageType.DISK}})
            .build();

    fs = cluster.getFileSystem();
    client = fs.getClient();
    // Placement decisions are logged at DEBUG while the class runs and set back to INFO in
    // teardown.
    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
    Dispatcher.setBlockMoveWaitTime(5000L);
  }

  /**
   * Restores the log level and sets the static dispatcher wait to 30000 ms, then nulls the static
   * fields so the closed cluster is not reused.
   */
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
    Dispatcher.setBlockMoveWaitTime(30000L);
  }

  @Rule
  public TestName name = new TestName();

  @Test
  public void testMoverMode() throws Exception {
    // Each test works under a directory named after its method and deletes it at the end, keeping
    // tests on the shared cluster apart.
    final Path parent = new Path("/" + name.getMethodName());
    fs.mkdirs(parent);

    // The directory is empty, so these runs check only argument handling: storagepolicy, nodelabel
    // and both are accepted and end in SUCCESS.
    int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString(), "-m", "storagepolicy"});
    assertEquals("Movement should be SUCCESS", ExitStatus.SUCCESS.getExitCode(), rc);

    rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString(), "-m", "nodelabel"});
    assertEquals("Movement should be SUCCESS", ExitStatus.SUCCESS.getExitCode(), rc);

    rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString(), "-m", "both"});
    assertEquals("Movement should be SUCCESS", ExitStatus.SUCCESS.getExitCode(), rc);

    // An unknown mode value is rejected with ILLEGAL_ARGUMENTS.
    rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString(), "-m", "invalid"});
    assertEquals("Movement should be ILLEGAL_ARGUMENTS", ExitStatus.ILLEGAL_ARGUMENTS.getExitCode(), rc);

    // An extra positional argument after a valid mode is also rejected with ILLEGAL_ARGUMENTS.
    rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString(), "-m", "nodelabel","moreparam"});
    assertEquals("Movement should be ILLEGAL_ARGUMENTS", ExitStatus.ILLEGAL_ARGUMENTS.getExitCode(), rc);

    fs.delete(parent, true);
  }

  // no match label expression but match storage type
  @Test
  public void testNoMoveWithNoMatchLabelExpression() throws Exception {
    final Path parent = new Path("/" + name.getMethodName());
    fs.mkdirs(parent);

    //set storage type on path
    client.setStoragePolicy(parent.toString(), HdfsConstants.ALLSSD_STORAGE_POLICY_NAME);

    final Path file = new Path(parent, "f1");
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    // verify before movement
    LocatedBlock lb = client.getLocatedBlocks(file.toString(), 0).get(0);

    for(StorageType storageType : lb.getStorageTypes()) {
      Assert.assertEquals(StorageType.SSD, storageType);
    }

    //set label on path
    client.setLabelExpression(parent.toString(), "LBL_B");

    // Without -m the Mover runs in its default mode; the test expects exit code 0 with no replica
    // moved.
    final int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString()});
    assertEquals("Movement should be successfull", 0, rc);
    LocatedBlock lbAfter =
        client.getLocatedBlocks(file.toString(), 0).get(0);

    // Comparison is by datanode UUID and ignores replica order.
    Assert.assertTrue("Location should not changed after Mover.",
        locationsEquals(lbAfter.getLocations(), lb.getLocations()));

    fs.delete(parent, true);
  }

  // match label expression but no match storage type
  @Test
  public void testMatchLabelExpressionNoMatchStoragePolicyNoValidMove()
      throws Exception {
    final Path parent = new Path("/" + name.getMethodName());
    fs.mkdirs(parent);

    //set label on path
    client.setLabelExpression(parent.toString(), "LBL_B");
    final Path file = new Path(parent, "f1");
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    // verify before movement
    LocatedBlock lb = client.getLocatedBlocks(file.toString(), 0).get(0);

    for(DatanodeInfo dn : lb.getLocations()) {
      assertTrue("Datanode should have LBL_B", hasLabelInDatanode(dn, "LBL_B"));
    }

    //set storage type on path: ALL_SSD
    client.setStoragePolicy(parent.toString(), HdfsConstants.ALLSSD_STORAGE_POLICY_NAME);

    final int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString()});

    // With no valid target the Mover reports NO_MOVE_BLOCK, and the locations must stay as they
    // were.
    assertEquals("Movement should have no block to move", ExitStatus.NO_MOVE_BLOCK.getExitCode(), rc);

    LocatedBlock lbAfter =
        client.getLocatedBlocks(file.toString(), 0).get(0);

    Assert.assertTrue("Location should not changed after Mover.",
        locationsEquals(lbAfter.getLocations(), lb.getLocations()));

    fs.delete(parent, true);
  }

  /**
   * Returns false when the node has no labels (null) or none of them has the given name.
   */
  private boolean hasLabelInDatanode(DatanodeInfo dn, String label) {
    if (dn.getLabels() != null) {
      for(NodeLabel nodeLabel : dn.getLabels()) {
        if(nodeLabel.getName().equals(label)) {
          return true;
        }
      }
    }
    return false;
  }

  // match label expression but no match storage type
  @Test
  public void testMatchLabelExpressionNoMatchStoragePolicyHasMove() throws Exception {
    final Path parent = new Path("/" + name.getMethodName());
    fs.mkdirs(parent);

    final Path file = new Path(parent, "f1");
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    // verify before movement
    LocatedBlock lb = client.getLocatedBlocks(file.toString(), 0).get(0);

    // With no policy or label set yet, the block is expected on DISK storage only.
    for(StorageType storageType : lb.getStorageTypes()) {
      Assert.assertEquals(StorageType.DISK, storageType);
    }


    //set storage policy : ONE_SSD
    client.setStoragePolicy(parent.toString(), HdfsConstants.ONESSD_STORAGE_POLICY_NAME);

    //set label on path
    client.setLabelExpression(parent.toString(), "LBL_C");

    final int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString()});
    assertEquals("Movement should be successful", ExitStatus.SUCCESS.getExitCode(), rc);
    LocatedBlock lbAfter =
        client.getLocatedBlocks(file.toString(), 0).get(0);
    boolean host2Chosen = false;
    // Stops at host2; only the replicas listed before it are checked for DISK storage.
    for(DatanodeInfo dn : lbAfter.getLocations()) {
      if(dn.getHostName().equals("host2")) {
        host2Chosen = true;
        break;
      }
      Assert.assertEquals("other datanode should have DISK storage",
          StorageType.DISK, ((DatanodeInfoWithStorage) dn).getStorageType());
    }
    Assert.assertTrue("host2 should be chosen" +
        "as it satisfy both label expression and storage policy", host2Chosen);

    fs.delete(parent, true);
  }

  // no match label expression and no match storage type
  @Test
  public void testNoMatchLabelExpressionNoMatchStoragePolicyHasMove()
      throws Exception {
    final Path parent = new Path("/" + name.getMethodName());
    fs.mkdirs(parent);

    //set label on path
    client.setLabelExpression(parent.toString(), "LBL_B");

    final Path file = new Path(parent, "f1");
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    // verify before movement
    LocatedBlock lb = client.getLocatedBlocks(file.toString(), 0).get(0);

    for(StorageType storageType : lb.getStorageTypes()) {
      Assert.assertEquals(StorageType.DISK, storageType);
    }

    //change label expression
    client.setLabelExpression(parent.toString(), "LBL_A");
    //set storage type on path
    client.setStoragePolicy(parent.toString(), HdfsConstants.ALLSSD_STORAGE_POLICY_NAME);

    final int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[] {"-p", parent.toString()});
    assertEquals("Movement should be successful", ExitStatus.SUCCESS.getExitCode(), rc);
    LocatedBlock lbAfter =
        client.getLocatedBlocks(file.toString(), 0).get(0);

    // Every replica must now be on SSD.
    for(StorageType type :lbAfter.getStorageTypes()){
      assertEquals("after movement, sotrage type should be SSD", StorageType.SSD, type);
    }
    fs.delete(parent, true);
  }

  /**
   * Orders datanodes by UUID string so that two location arrays can be compared position by
   * position.
   */
  static Comparator<DatanodeInfo> DN_COMPARATOR = new Comparator<DatanodeInfo>() {
    @Override
    public int compare(DatanodeInfo o1, DatanodeInfo o2) {
      return o1.getDatanodeUuid().compareTo(o2.getDatanodeUuid());
    }
  };

  /**
   * Sorts both arrays in place, which reorders the callers' arrays, then compares them element by
   * element with equals. For example, [B, A] and [A, B] both become [A, B] and count as equal;
   * arrays of different lengths return false at once.
   */
  static boolean locationsEquals(DatanodeInfo[] l, DatanodeInfo[] r) {
    if(l.length != r.length) {
      return false;
    }
    Arrays.sort(l, DN_COMPARATOR);
    Arrays.sort(r, DN_COMPARATOR);

    for (int i = 0; i < l.length; i++) {
      if(!l[i].equals(r[i])) {
        return false;
      }
    }
    return true;
  }
}
