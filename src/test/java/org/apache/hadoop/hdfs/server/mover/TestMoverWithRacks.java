/*
 * Exercises the HDFS Mover on a six-node MiniDFSCluster with node labels enabled. Each test writes
 * a 1024-byte file under a directory named after the test and checks where its replicas landed. It
 * then changes node labels, racks or the storage policy, runs Mover.Cli on that directory, and
 * checks the replica hosts and the exit code again. Both tests shorten the Dispatcher's static
 * block-move wait and put it back to 30000 ms in finally, because that setting outlives the test.
 */
package org.apache.hadoop.hdfs.server.mover;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Mover moves blocks if blocks are not satisfying racks policy.
 */
public class TestMoverWithRacks {
  /**
   * Supplies the running test's method name, which gives each test its own parent directory.
   */
  @Rule
  public TestName name = new TestName();

  @Test
  public void testMoveWithRemoteRacks() throws Exception {
    HdfsConfiguration conf = new HdfsConfiguration();
    conf.setBoolean("dfs.nodelabel.enabled", true);
    // Static setting shared by every Dispatcher in the JVM; the finally block restores 30000 ms so
    // later tests do not inherit 5000 ms.
    Dispatcher.setBlockMoveWaitTime(5000L);

    final String[] host2 = new String[] {"host0", "host1", "host2",
        "host3", "host4", "host5"};
    // All six nodes start on one rack, so only the labels decide the first placement.
    final String[] racks = new String[]{"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0"};

    final String[] labels =
        {"label1", "label1", "label1", "label2", "label2", "label2"};

    // The arrays are matched by index: host0 to host2 carry label1 and host3 to host5 carry
    // label2.
    final MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(6).racks(racks)
        .hosts(host2).nodeLabels(labels).build();

    final DistributedFileSystem fs = cluster.getFileSystem();
    final DFSClient client = fs.getClient();
    final Path parent = new Path("/" + name.getMethodName());

    try {
      cluster.getNamesystem()
          .getBlockManager().getDatanodeManager().getNetworkTopology();
      fs.mkdirs(parent);
      // The file created below falls under label1, so the first check expects its replicas only on
      // host0, host1 and host2.
      client.setLabelExpression(parent.toString(), "label1");
      final Path file = new Path(parent, "f1");
      final FSDataOutputStream out = fs.create(file);
      out.write(new byte[1024]);
      out.close();

      LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : lbs.getLocatedBlocks()) {
        verifyLocations(lb.getLocations(), 0, "host0", "host1", "host2");
      }

      // After these refreshes host5 is alone on /RACK1 and host0 is the only label1 node, leaving
      // host1 to host5 as label2.
      final String[] newRacks = {"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK1"};
      final String[] newLabels =
          {"label1", "label2", "label2", "label2", "label2", "label2"};

      cluster.refreshNodelabels(host2, newLabels);
      cluster.refreshRacks(host2, newRacks);

      // Switching the directory to label2 leaves the replica on host0 out of place, so the Mover
      // run below has to relocate it.
      client.setLabelExpression(parent.toString(), "label2");

      final int rc = ToolRunner.run(conf, new Mover.Cli(),
          new String[]{"-p", parent.toString(), "-m", "both"});

      Assert.assertEquals("Movement should be successfull", ExitStatus.SUCCESS.getExitCode(), rc);

      lbs = client.getLocatedBlocks(file.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : lbs.getLocatedBlocks()) {
        // Expected: host1 and host2 keep their replicas, which now satisfy label2, and the third
        // lands on host5, the only node on a second rack, rather than on host3 or host4.
        verifyLocations(lb.getLocations(), 0, "host5", "host1", "host2");
      }

      fs.delete(parent, true);
    } finally {
      Dispatcher.setBlockMoveWaitTime(30000L);
      fs.close();
      cluster.shutdown();
    }
  }

  @Test
  public void testMoveWithNoMove() throws Exception {
    final HdfsConfiguration conf = new HdfsConfiguration();
    conf.setBoolean("dfs.nodelabel.enabled", true);

    Dispatcher.setBlockMoveWaitTime(5000L);

    // All hosts share one rack, and the empty label array gives no node labels, so storage type
    // drives placement here.
    final String[] racks = new String[] {"/defalut/RACK0",
        "/defalut/RACK0", "/defalut/RACK0", "/defalut/RACK0",
        "/defalut/RACK0", "/defalut/RACK0"};
    final String[] host2 = new String[] {"host0", "host1", "host2",
        "host3", "host4", "host5"};
    final String[] labels = new String[] {};

    // Indexed like the hosts: host0 to host2 offer only SSD, and host3 to host5 offer only DISK.
    final StorageType[][] storageTypes = {{StorageType.SSD},
        {StorageType.SSD}, {StorageType.SSD},
        {StorageType.DISK}, {StorageType.DISK}, {StorageType.DISK}};

    final MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(6)
        .storageTypes(storageTypes).nodeLabels(labels).hosts(host2).racks(racks).build();

    final DistributedFileSystem fs = cluster.getFileSystem();
    final DFSClient client = fs.getClient();
    try {
      final Path parent = new Path("/" + name.getMethodName());
      fs.mkdirs(parent);

      // HOT keeps every replica on DISK, so the file lands on host3 to host5.
      client.setStoragePolicy(parent.toString(), "HOT");
      final Path file = new Path(parent, "f1");
      final FSDataOutputStream out = fs.create(file);
      out.write(new byte[1024]);
      out.close();

      LocatedBlocks lbs = client.getLocatedBlocks(file.toString(), 0, Long.MAX_VALUE);
      for (LocatedBlock lb : lbs.getLocatedBlocks()) {
        verifyLocations(lb.getLocations(), 0,
            "host3", "host4", "host5");
      }

      // COLD asks for ARCHIVE storage, and no node in this cluster has any, so the Mover has
      // nowhere to send the replicas.
      client.setStoragePolicy(parent.toString(), "COLD");

      final int rc = ToolRunner.run(conf, new Mover.Cli(),
          new String[]{"-p", parent.toString(), "-m", "both"});

      // The Mover must report NO_MOVE_BLOCK rather than SUCCESS, and the check below confirms the
      // replicas stayed on host3 to host5.
      Assert.assertEquals("Movement should be successfull",
          ExitStatus.NO_MOVE_BLOCK.getExitCode(), rc);

      lbs = client.getLocatedBlocks(file.toString(), 0,  Long.MAX_VALUE);
      for (LocatedBlock lb : lbs.getLocatedBlocks()) {
        verifyLocations(lb.getLocations(), 0,
            "host3", "host4", "host5");
      }

      fs.delete(parent, true);
    } finally {
      Dispatcher.setBlockMoveWaitTime(30000L);
      fs.close();
      cluster.shutdown();
    }
  }

  /**
   * Asserts replica hosts. With roundNodeCount > 0, locs must hold exactly roundNodeCount more
   * entries than targets and contain every target; for example, 4 locations, 3 targets and
   * roundNodeCount 1 pass. With 0 or less, it only checks that each location's host is among the
   * targets, so a block on host0 and host1 passes against host0, host1, host2; the number of
   * locations is not checked.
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
}
