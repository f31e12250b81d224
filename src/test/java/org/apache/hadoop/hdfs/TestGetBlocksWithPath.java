/*
 * Checks the namenode call getBlocksWithPathForExcludePaths, which returns the blocks held by a
 * given datanode, each with its storage IDs and the path of its file. A shared two-datanode
 * cluster with 1024-byte blocks and replication 2 puts each block on both nodes. The first test
 * writes a two-block file and checks how many blocks come back for different size limits. The
 * second test writes three 20-block files and checks that blocks of the comma-separated excluded
 * paths never appear in the result. Block locations are read first through a separate DFSClient,
 * and the call under test goes through a NamenodeProtocol proxy.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.protocol.BlocksWithLocationsPath;
import org.apache.hadoop.hdfs.server.protocol.NamenodeProtocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestGetBlocksWithPath {
  private static Configuration conf = new HdfsConfiguration();
  /**
   * With two datanodes and replication 2, every block ends up on both nodes once fully replicated.
   */
  static final short REPLICATION_FACTOR = (short) 2;
  /**
   * Bytes per block, so a 2048-byte file spans exactly two blocks.
   */
  static final int DEFAULT_BLOCK_SIZE = 1024;
  static DFSClient client;
  static MiniDFSCluster cluster = null;
  static FileSystem fs;

  @BeforeClass
  public static void setup() throws IOException {
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, DEFAULT_BLOCK_SIZE);

    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();
    cluster.waitActive();

    // A separate DFSClient is used to read raw block locations from the namenode.
    client = new DFSClient(NameNode.getAddress(conf), conf);
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void afterClass() throws IOException {
    if (client != null) {
      client.close();
    }
    if (cluster != null) {
      cluster.shutdown();
    }
  }


  @Test
  public void testGetBlocksWithPath() throws Exception {
    Random r = new Random();
    FSDataOutputStream out = fs.create(new Path("/tmp.txt"),
        REPLICATION_FACTOR);
    byte[] data = new byte[1024];
    long fileLen = 2 * DEFAULT_BLOCK_SIZE;
    long bytesToWrite = fileLen;
    // Writes 2048 bytes in 1024-byte chunks, so the loop runs twice and fills two blocks.
    while (bytesToWrite > 0) {
      r.nextBytes(data);
      int bytesToWriteNext = (1024 < bytesToWrite) ? 1024 : (int) bytesToWrite;

      out.write(data, 0, bytesToWriteNext);
      bytesToWrite -= bytesToWriteNext;
    }
    out.close();

    // get the blocks
    boolean notWritten;
    DatanodeInfo[] dataNodes = null;
    // Polls every 10 ms until both blocks report two locations. When the loop ends, dataNodes
    // holds the locations of the second block, and dataNodes[0] holds both blocks.
    do {
      final LocatedBlocks locatedBlocks = client.getNamenode().
          getBlockLocations("/tmp.txt", 0, fileLen);
      List<LocatedBlock> locatedBlockList = locatedBlocks.getLocatedBlocks();
      assertEquals(2, locatedBlockList.size());
      notWritten = false;
      for (int i = 0; i < 2; i++) {
        dataNodes = locatedBlockList.get(i).getLocations();
        if (dataNodes.length != 2) {
          notWritten = true;
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
          }
          break;
        }
      }
    } while (notWritten);

    InetSocketAddress addr = new InetSocketAddress("localhost",
        cluster.getNameNodePort());

    // The call under test is on NamenodeProtocol, so a proxy is built from the namenode's actual
    // port.
    NamenodeProtocol namenode = NameNodeProxies.createProxy(conf,
        NameNode.getUri(addr), NamenodeProtocol.class).getProxy();

    // A size limit of fileLen (2048) covers both blocks, each stored on two datanodes.
    BlocksWithLocationsPath.BlockWithLocationsPath[] locs  =
        namenode.getBlocksWithPathForExcludePaths(dataNodes[0],
            fileLen, "").getBlocks();

    assertEquals(locs.length, 2);
    assertEquals(locs[0].getStorageIDs().length, 2);
    assertEquals(locs[1].getStorageIDs().length, 2);
    assertTrue(locs[0].getPath().contains("/tmp.txt"));

    // get blocks of size BlockSize from dataNodes[0]
    locs = namenode.getBlocksWithPathForExcludePaths(dataNodes[0],
        DEFAULT_BLOCK_SIZE, "").getBlocks();
    // A limit of one block size (1024) is expected to return a single block.
    assertEquals(locs.length, 1);
    assertEquals(locs[0].getStorageIDs().length, 2);
    assertTrue(locs[0].getPath().contains("/tmp.txt"));

    // get blocks of size 1 from dataNodes[0]
    locs = namenode.getBlocksWithPathForExcludePaths(dataNodes[0], 1, "")
        .getBlocks();
    // Even a 1-byte limit is expected to return one whole block.
    assertEquals(locs.length, 1);
    assertEquals(locs[0].getStorageIDs().length, 2);
    assertTrue(locs[0].getPath().contains("/tmp.txt"));
  }

  @Test
  public void testGetBlocksWithPathForExcludePath() throws Exception {
    // 20 blocks of 1024 bytes per file, written to three files.
    long fileLen = 20 * DEFAULT_BLOCK_SIZE;

    Path file = new Path("/path");
    DFSTestUtil.createFile(fs, file, fileLen, REPLICATION_FACTOR, 0);

    Path fileForExclude1 = new Path("/pathforExclude1");
    DFSTestUtil.createFile(fs, fileForExclude1, fileLen, REPLICATION_FACTOR, 0);

    Path fileForExclude2 = new Path("/pathforExclude2");
    DFSTestUtil.createFile(fs, fileForExclude2, fileLen, REPLICATION_FACTOR, 0);

    DatanodeInfo[] dataNodes = null;
    List<LocatedBlock> locatedBlockList =
        client.getNamenode().getBlockLocations("/path", 0, fileLen)
            .getLocatedBlocks();
    List<Long> pathBlockIds = new ArrayList<Long>();
    for (LocatedBlock lb : locatedBlockList) {
      pathBlockIds.add(lb.getBlock().getBlockId());
      dataNodes = lb.getLocations();
      if (dataNodes.length != 2) {
        dataNodes = lb.getLocations();
      }
    }

    locatedBlockList = client.getNamenode().getBlockLocations(
        "/pathforExclude1",0, fileLen).getLocatedBlocks();
    List<Long> pathForExcludeBlockIds1 = new ArrayList<Long>();
    for (LocatedBlock lb : locatedBlockList) {
      pathForExcludeBlockIds1.add(lb.getBlock().getBlockId());
    }

    locatedBlockList = client.getNamenode().getBlockLocations(
        "/pathforExclude2",0, fileLen).getLocatedBlocks();
    List<Long> pathForExcludeBlockIds2 = new ArrayList<Long>();
    for (LocatedBlock lb : locatedBlockList) {
      pathForExcludeBlockIds2.add(lb.getBlock().getBlockId());
    }

    InetSocketAddress addr = new InetSocketAddress("localhost",
        cluster.getNameNodePort());

    NamenodeProtocol namenode = NameNodeProxies.createProxy(conf,
        NameNode.getUri(addr), NamenodeProtocol.class).getProxy();

    // get blocks while excluding the two other files
    BlocksWithLocationsPath.BlockWithLocationsPath [] locs =
        namenode.getBlocksWithPathForExcludePaths(dataNodes[0],
            fileLen, "/pathforExclude1,/pathforExclude2").getBlocks();

    for (BlocksWithLocationsPath.BlockWithLocationsPath loc : locs) {
      if (loc.getPath().contains("/pathforExclude")) {
        fail();
      }
    }
  }
}
