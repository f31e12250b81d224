/*
 * Runs the HDFS Mover against label expressions on one five-node MiniDFSCluster built once for the
 * whole class. Each test writes a 1024-byte file under a directory named after the test and
 * verifies the first placement. It then changes node labels, racks or the directory's label
 * expression, runs Mover.Cli on the directory and checks the replica hosts again. The cluster,
 * file system and configuration are static and shared, so each test ends by calling clearSetting
 * to restore the setup's racks and labels, and by deleting its directory. Five tests pass the mode
 * field to the Mover's -m option; two pass nodelabel, and only those two assert the exit code.
 */
package org.apache.hadoop.hdfs.server.mover;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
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

public class TestMoverWithReplicaPolicy {
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  private static DFSClient client;
  private static HdfsConfiguration conf;
  /**
   * Passed as the Mover's -m option by the tests that do not select nodelabel.
   */
  private String mode = "both";

  /**
   * The five original hosts, used by the refresh calls and by clearSetting; host5, added only in
   * testMoveWithExcess, is not in it.
   */
  String[] hosts = new String[]{"host0", "host1", "host2", "host3", "host4"};

  @BeforeClass
  public static void setup() throws IOException {
    conf = new HdfsConfiguration();
    // Turns off load-based avoidance of busy datanodes, so node load does not steer placement in
    // these tests.
    conf.setBoolean("dfs.namenode.replication.considerLoad", false);
    // Index-matched arrays: host0 to host2 are L1 and host3 to host4 are L2, all on /RACK0.
    // clearSetting returns the cluster to this layout.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(5)
        .racks(new String[]{"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0"})
        .hosts(new String[]{"host0", "host1", "host2", "host3", "host4"})
        .nodeLabels(new String[]{"L1", "L1", "L1", "L2", "L2"})
        .build();
    fs = cluster.getFileSystem();
    client = fs.getClient();

    GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
    GenericTestUtils.setLogLevel(Mover.LOG, Level.DEBUG);
    // Static Dispatcher setting; teardown restores 30000 ms.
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
    // Clears the statics so nothing of the cluster stays reachable after the class finishes.
    fs = null;
    client = null;
    cluster = null;
    conf = null;
    Dispatcher.setBlockMoveWaitTime(30000L);
  }

  @Rule
  public TestName name = new TestName();

  @Test
  public void testMoveDelayDeletion() throws Exception {
    // Written to the shared conf and picked up by the restart on the next line; it delays the
    // namenode's block deletion for an hour after startup and stays set for the rest of the class.
    conf.setLong("dfs.namenode.startup.delay.block.deletion.sec", 3600);
    cluster.restartNameNodes();

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    // With L1 on host0 to host2, the file's replicas are expected only on those hosts.
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    final FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1", "host2");
    }

    String[] hosts = new String[]{"host0", "host1", "host2", "host3", "host4"};
    // host4 moves to a rack of its own, /RACK1, and the labels below take L1 from host0 and give
    // it to host3 and host4.
    cluster.refreshRacks(hosts,
        new String[]{"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK1"});
    cluster.refreshNodelabels(hosts,
        new String[]{"L2", "L1", "L1", "L1", "L1"});

    // Restarted after the relabeling, still under the hour-long deletion delay set above.
    cluster.restartNameNodes();

    Thread.sleep(5000);
    cluster.getDataNodes();

    ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", mode});

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      // host0 lost L1, so its replica must go; the test expects it on host4, the L1 node on the
      // second rack, rather than on host3.
      verifyLocations(locatedBlock.getLocations(), 0,
          "host1", "host2", "host4");
    }

    clearSetting();
    fs.delete(parent, true);
  }

  @Test
  public void testMoveBetweenReplicaPolicy() throws Exception {

    // Gives host3 L2 and host4 L3, so each part of the later expression has a matching node.
    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L1", "L1", "L2", "L3"});

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    final FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1", "host2");
    }

    // Leaves host0 alone on /RACK0, while the other four share /RACK1.
    cluster.refreshRacks(hosts,
        new String[]{"/RACK0", "/RACK1", "/RACK1", "/RACK1", "/RACK1"});

    // Asks for one L1 replica plus L2 and L3. The expected result is host0 for L1, host3 for L2
    // and host4 for L3, so the replicas on host1 and host2 must move.
    client.setLabelExpression(parent.toString(),
        "L1[replica=1],L2,L3");

    cluster.getDataNodes();

    // The exit code is not checked here; only the final locations are.
    ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", mode});

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      verifyLocations(locatedBlock.getLocations(), 0,
          "host0", "host3", "host4");
    }

    clearSetting();
    fs.delete(parent, true);
  }

  @Test
  public void testMoveNoneMatchedLabel() throws Exception {

    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L1", "L1", "L2", "L3"});

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    final FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1", "host2");
    }

    // No node carries this label, so the Mover finds no matching target.
    client.setLabelExpression(parent.toString(),
        "NoneMatched");

    cluster.getDataNodes();

    final int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", "nodelabel"});

    // Even with no target, the run must end with SUCCESS and leave the replicas on host0 to host2.
    Assert.assertEquals("Movement should be successfull",
        ExitStatus.SUCCESS.getExitCode(), rc);

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      verifyLocations(locatedBlock.getLocations(), 0,
          "host0", "host1", "host2");
    }

    clearSetting();
    fs.delete(parent, true);
  }

  @Test
  public void testMoveLessReplicaThanFactor() throws Exception {

    // Only host0 and host1 carry L1, fewer nodes than the three replicas the expression asks for.
    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L1", "L2", "L2", "L3"});

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    final FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    // Each replica is expected on host0 or host1; verifyLocations only checks membership, so the
    // block may hold fewer than three locations.
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1");
    }

    client.setLabelExpression(parent.toString(),
        "NoneMatched");

    cluster.getDataNodes();

    // As in the previous test, an unmatched label in nodelabel mode must give SUCCESS and move
    // nothing.
    final int rc = ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", "nodelabel"});

    Assert.assertEquals("Movement should be successfull",
        ExitStatus.SUCCESS.getExitCode(), rc);

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      verifyLocations(locatedBlock.getLocations(), 0,
          "host0", "host1");
    }

    clearSetting();
    fs.delete(parent, true);
  }

  @Test
  public void testMoveWithNotEnough() throws Exception {

    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L1", "L1", "L2", "L3"});

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    final FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1", "host2");
    }

    // host0 becomes L2 while host1 to host3 become L1, so the replica on host0 no longer matches
    // L1.
    cluster.refreshNodelabels(hosts,
        new String[]{"L2", "L1", "L1", "L1", "L3"});

    // Asks for three L1 replicas and also names L2. The expected hosts are host1, host2 and host3,
    // all L1, so host0's replica has to leave the L2 node.
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]," +
            "L2");

    cluster.getDataNodes();

    ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", mode});

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      verifyLocations(locatedBlock.getLocations(), 0,
          "host1", "host2", "host3");
    }

    clearSetting();
    fs.delete(parent, true);
  }

  @Test
  public void testMoveWithFallback() throws Exception {
    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L1", "L1", "L2", "L3"});

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(),
        "L1[replica=3,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    final FSDataOutputStream out = fs.create(file);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1", "host2");
    }

    // Only host0 and host4 stay L1, and host2 becomes the single node on /R2.
    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L2", "L2", "L2", "L1"});
    cluster.refreshRacks(hosts,
        new String[]{"/R1", "/R1", "/R2", "/R1", "/R1"});

    // Plain L1 with no replica or fallback part. With two L1 nodes for three replicas, the test
    // expects host0, host4 and host2, where host2 is the node on the other rack.
    client.setLabelExpression(parent.toString(),
        "L1");

    cluster.getDataNodes();

    ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", mode});

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      verifyLocations(locatedBlock.getLocations(), 0,
          "host0", "host2", "host4");
    }

    clearSetting();
    fs.delete(parent, true);
  }

  @Test
  public void testMoveWithExcess() throws Exception {
    // Adds host5 on /RACK0 as a sixth datanode; it is stopped at the end of this test so the
    // cluster goes back to five nodes.
    cluster.startDataNodes(conf, 1, true, null,
        new String[]{"/RACK0"}, new String[]{"host5"}, null, false, false);
    final String[] newHosts = {"host0", "host1", "host2", "host3", "host4", "host5"};
    cluster.refreshNodelabels(newHosts,
        new String[]{"L1", "L1", "L1", "L1", "L2", "L2"});

    final Path parent = new Path("/" + name.getMethodName());

    fs.mkdirs(parent);
    client.setLabelExpression(parent.toString(),
        "L1[replica=4,fallback=NONE]");
    final Path file = new Path(parent, "f1");
    // Replication 4 matches replica=4, and the 1024-byte file fits in one block, whose four
    // locations the next assertion checks.
    final FSDataOutputStream out = fs.create(file, (short) 4);
    out.write(new byte[1024]);
    out.close();

    LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    Assert.assertTrue(lbs.getLocatedBlocks().get(0).getLocations().length == 4);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), 0,
          "host0", "host1", "host2", "host3");
    }

    // New layout: L1 on host0 to host1, L2 on host2 to host3, L3 on host4 and L4 on host5. host0,
    // host4 and host5 share /R0, while host1, host2 and host3 each have a rack of their own.
    cluster.refreshNodelabels(newHosts,
        new String[]{"L1", "L1", "L2", "L2", "L3", "L4"});
    cluster.refreshRacks(newHosts,
        new String[]{"/R0", "/R1", "/R2", "/R3", "/R0", "/R0"});

    // The test expects the four replicas on host1 to host4, so the one on host0 must leave, host4
    // gains one, and host5 (L4) gets none.
    client.setLabelExpression(parent.toString(),
        "L1[replica=1,fallback=NONE]," +
            "L2[replica=1,fallback=NONE],L3");

    cluster.getDataNodes();

    ToolRunner.run(conf, new Mover.Cli(),
        new String[]{"-p", parent.toString(), "-m", mode});

    LocatedBlocks lbAfter = client.getLocatedBlocks(file.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock locatedBlock : lbAfter.getLocatedBlocks()) {
      verifyLocations(locatedBlock.getLocations(), 0,
          "host1", "host2", "host3", "host4");
    }

    clearSetting();
    // Runs after clearSetting, whose five-host arrays do not cover host5.
    cluster.stopDataNode("host5");
    fs.delete(parent, true);
  }

  /**
   * Same check as in the racks test. With roundNodeCount > 0, locs must exceed targets by exactly
   * that many and include every target. Otherwise each location's host must be one of the targets,
   * and the number of locations is not checked.
   */
  public static void verifyLocations(
      DatanodeID[] locs, int roundNodeCount, String... targets) {
    if (roundNodeCount > 0) {
      Assert.assertEquals(roundNodeCount, locs.length - targets.length);
      for (String target : targets) {
        boolean found = false;
        for (DatanodeID loc : locs) {
          if (loc.getHostName().equals(target)) {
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
          if (loc.getHostName().equals(target)) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    }
  }

  /**
   * Restores the setup's all-/RACK0 racks and the L1, L1, L1, L2, L2 labels on host0 to host4,
   * because the cluster is shared and each test expects to start from that layout.
   */
  void clearSetting() throws IOException {
    cluster.refreshRacks(hosts,
        new String[]{"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0"});
    cluster.refreshNodelabels(hosts,
        new String[]{"L1", "L1", "L1", "L2", "L2"});
  }
}
