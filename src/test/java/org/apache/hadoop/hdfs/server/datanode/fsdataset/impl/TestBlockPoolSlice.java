/*
 * Checks that BlockPoolSlice can rebuild a replica's length from a block file that was written
 * without checksums. A one-datanode MiniDFSCluster is started once for the class. The test writes
 * a 16-byte file through a FileSystem configured with the NULL checksum type, then finds that
 * block's file on the datanode's local disk. It builds a separate BlockPoolSlice over the
 * directory three levels above the block file and scans the block's directory into a fresh
 * ReplicaMap.
 */
package org.apache.hadoop.hdfs.server.datanode.fsdataset.impl;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.datanode.DataNodeTestUtils;
import org.apache.hadoop.hdfs.server.datanode.ReplicaInfo;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests to verify the behavior of {@link BlockPoolSlice}
 */
public class TestBlockPoolSlice {

  static MiniDFSCluster cluster;
  static Configuration conf;

  @BeforeClass
  public static void setUp() throws IOException {
    conf = new Configuration();
    // With the FileSystem cache disabled, FileSystem.get returns a new instance that uses the
    // test's own configuration, and closing it leaves the cluster's instance open.
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).format(true).build();
    cluster.waitActive();
  }

  /**
   * Verifies that a block written without checksums is picked up by
   * addToReplicasMap and that the replica map gets the correct block length.
   */
  @Test
  public void testValidateIntegrity() throws IOException {
    FileSystem fs = cluster.getFileSystem();
    Configuration conf = new Configuration(fs.getConf());
    // no checksum
    conf.set("dfs.checksum.type", "NULL");
    fs = FileSystem.get(conf);
    try {
    DataNode dn = cluster.getDataNodes().get(0);
    // Writes 16 bytes with replication 1 and random seed 23, so the file has a single block.
    DFSTestUtil.createFile(fs, new Path("/tmp/x"), 16, (short) 1, 23);
    LocatedBlocks lb = cluster.getNameNode().getRpcServer()
        .getBlockLocations("/tmp/x", 0, 16);
    // Get block.
    ExtendedBlock blk = new ExtendedBlock(lb.get(0).getBlock());
    String blockPath = DataNodeTestUtils.getFSDataset(dn).getBlockLocalPathInfo(blk).getBlockPath();
    File blockFile = new File(blockPath);
    // The block pool directory sits three levels above the block file.
    File bpdir = blockFile.getParentFile().getParentFile().getParentFile();
    // Get the block pool slice info
    BlockPoolSlice bps = new BlockPoolSlice(blk.getBlockPoolId(), null, bpdir, conf);
    ReplicaMap volumeMap = new ReplicaMap(this);
    // Only the directory that holds the block file is scanned.
    bps.addToReplicasMap(volumeMap, blockFile.getParentFile(), false);
    ReplicaInfo replica = volumeMap.get(blk.getBlockPoolId(), blk.getBlockId());
    // The recovered length must equal the 16 bytes written, even though no checksum data was
    // stored.
    Assert.assertEquals(16, replica.getNumBytes());
    } finally {
      fs.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    // Runs once after every test in the class and stops the shared cluster.
    cluster.shutdown();
  }
}
