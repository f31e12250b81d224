/*
 * Starts a ten-node, single-rack mini cluster in which six nodes carry LBL_A and four carry LBL_B.
 * It then asks the available-space placement policy for three LBL_A targets many times over. Setup
 * builds the shared cluster once and teardown shuts it down, so the test method depends on setup
 * having run first. Three of the six LBL_A nodes are half full, which lets the test measure how
 * strongly emptier nodes are favoured.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.TestBlockStoragePolicy;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.net.StaticMapping;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestAvailableSpaceBlockPlacementPolicyWithNodeLabel {

  private static HdfsConfiguration conf;
  private static MiniDFSCluster cluster;
  private static PermissionStatus perm;
  private static FSNamesystem namesystem;
  private static int BLOCK_SIZE = 1024;

  @BeforeClass
  public static void setup() throws IOException {
    StaticMapping.resetMap();
    conf = new HdfsConfiguration();
    String[] racks =
        {"/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0", "/RACK0",
            "/RACK0", "/RACK0", "/RACK0"};
    String[] hosts =
        {"host0", "host1", "host2", "host3", "host4", "host5", "host6",
            "host7", "host8", "host9"};
    String[] labels =
        {"LBL_A", "LBL_A", "LBL_A", "LBL_A", "LBL_A", "LBL_A", "LBL_B",
            "LBL_B", "LBL_B", "LBL_B"};
    // Every node gets 100 blocks of simulated capacity (102400 bytes). The first three nodes, all
    // LBL_A, have 50 blocks used, so they report 50% remaining against 100% for every other node.
    long[] capacities = {BLOCK_SIZE * 100, BLOCK_SIZE * 100,
        BLOCK_SIZE * 100, BLOCK_SIZE * 100, BLOCK_SIZE * 100,
        BLOCK_SIZE * 100, BLOCK_SIZE * 100, BLOCK_SIZE * 100,
        BLOCK_SIZE * 100, BLOCK_SIZE * 100};
    long[] used = {BLOCK_SIZE * 50, BLOCK_SIZE * 50, BLOCK_SIZE * 50, 0, 0,
        0, 0, 0, 0, 0};
    // This 0.6 fraction shifts how often emptier nodes win. The 0.52 to 0.55 bounds checked at the
    // end of testChooseTarget depend on it.
    conf.setFloat(
        DFSConfigKeys.DFS_NAMENODE_AVAILABLE_SPACE_BLOCK_PLACEMENT_POLICY_BALANCED_SPACE_PREFERENCE_FRACTION_KEY,
        0.6f);
    conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        AvailableSpaceBlockPlacementPolicy.class.getName());
    cluster =
        new MiniDFSCluster.Builder(conf).numDataNodes(10).racks(racks)
          .hosts(hosts).nodeLabels(labels).simulatedCapacities(capacities)
          .simulatedUsed(used).build();
    cluster.waitActive();
    namesystem = cluster.getNamesystem();
    perm = new PermissionStatus(
        TestAvailableSpaceBlockPlacementPolicyWithNodeLabel.class.getSimpleName(),
        null, FsPermission.getDefault());

  }

  @AfterClass
  public static void teardown() {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  @Test
  public void testChooseTarget() throws InvalidLabelExpressionException {
    // three of the LBL_A nodes are half used, so nodes with more remaining space should be preferred
    int total = 0;
    int moreRemainingNode = 0;
    int chooseTimes = 10000;
    LabelExpression exp = new LabelExpression("LBL_A");
    String file = "/test/test";
    int replica = 3;
    int blockSize = 1024;
    for(int i=0;i<chooseTimes;i++){
      DatanodeStorageInfo[] targets = namesystem.getBlockManager()
          .getBlockPlacementPolicy().chooseTarget(file, replica, null,
              new ArrayList<DatanodeStorageInfo>(), false, null, blockSize,
              TestBlockStoragePolicy.DEFAULT_STORAGE_POLICY, exp, false, null, null);
      Assert.assertTrue(targets.length == replica);
      for(int j=0; j<replica; j++){
        total++;
        // The 60% threshold separates the three empty LBL_A nodes (100% remaining) from the three
        // half-used ones (50% remaining).
        if(targets[j].getDatanodeDescriptor().getRemainingPercent()>60f){
          moreRemainingNode++;
        }
        // Only the first label is read, since setup gives each node exactly one label.
        Assert.assertEquals("chosen node should have LBL_A label. ", "LBL_A", targets[j].getDatanodeDescriptor().getLabels().get(0).getName());
      }
    }
    Assert.assertTrue(total == replica*chooseTimes);
    // If the choice among the six LBL_A nodes were uniform, this ratio would be 3/6 = 0.5. The
    // policy's space preference should push it into the range 0.52 to 0.55 over 30000 samples.
    double possibility = 1.0*moreRemainingNode/total;
    Assert.assertTrue("actual possiblility is " + possibility, possibility > 0.52);
    Assert.assertTrue("actual possiblility is " + possibility, possibility < 0.55);
  }

}
