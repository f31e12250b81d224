/*
 * Starts one DataNode with two storages and the I/O-load-balancing volume choosing policy. It
 * checks by reflection that the dataset's volume list uses that policy. Then it writes and reads a
 * four-block file through it.
 */
package org.apache.hadoop.hdfs.server.datanode.fsdataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.test.Whitebox;
import org.junit.Test;

public class TestIOLoadBalanceVolumeChoosingPolicyInCluster {
  @Test
  public void testDataNodeWritesThroughThePolicy() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_DATANODE_FSDATASET_VOLUME_CHOOSING_POLICY_KEY,
        IOLoadBalanceVolumeChoosingPolicy.class.getName());
    // Lowering the minimum block size allows the 1024-byte blocks written below.
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, 0);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1)
        .storagesPerDatanode(2).build();
    try {
      cluster.waitActive();
      Object volumes = Whitebox.getInternalState(cluster.getDataNodes().get(0).getFSDataset(),
          "volumes");
      // The volume list keeps its chooser in the blockChooser field.
      assertTrue(Whitebox.getInternalState(volumes, "blockChooser")
          instanceof IOLoadBalanceVolumeChoosingPolicy);
      Path file = new Path("/io-load-file");
      // 4096 bytes in 1024-byte blocks with one replica gives four new replicas on this DataNode,
      // each needing a volume.
      DFSTestUtil.createFile(cluster.getFileSystem(), file, 1024, 4096, 1024, (short) 1, 0);
      assertEquals(4, DFSTestUtil.getAllBlocks(cluster.getFileSystem(), file).size());
      // Reading the file back goes through the blocks placed on the chosen volumes.
      DFSTestUtil.readFile(cluster.getFileSystem(), file);
    } finally {
      cluster.shutdown();
    }
  }
}
