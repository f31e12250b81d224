/*
 * Writes a 17-byte file through file systems set up for the CRC32, CRC32C and NULL checksum types
 * in turn. After each write it reads the file back through the cluster's default file system and
 * checks the contents. One five-datanode cluster serves the whole class. Each algorithm run builds
 * its own FileSystem from a copy of the cluster configuration, and that works only because the
 * client cache is disabled at startup.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCheckSumAlgorithms {

  public static final Log LOG = LogFactory
      .getLog(TestCheckSumAlgorithms.class);

  private static final Path FILE_PATH = new Path("/test");
  /**
   * 文件每4个字节生成一个校验和。
   */
  private static final int BYTES_PER_CHECKSUM = 4;
  /**
   * 一个packet包括1个校验和。
   */
  private static final int PACKET_SIZE = BYTES_PER_CHECKSUM;
  /**
   * 一个block包括2个packet。
   */
  private static final int BLOCK_SIZE = 2 * PACKET_SIZE;
  /**
   * 每个块有3个副本。
   */
  private static final short REPLICATION = 3;
  /**
   * 集群5个dn节点。
   */
  private static final int DATANODE_NUM = 5;

  private static Configuration conf;

  private static MiniDFSCluster cluster;

  private static FileSystem fs;

  @BeforeClass
  public static void startUp() throws IOException {
    conf = new HdfsConfiguration();
    // With the cache off, FileSystem.get returns a new instance on each call, so each
    // per-algorithm configuration takes effect instead of reusing an earlier client.
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
    // Lets the 8-byte BLOCK_SIZE pass the namenode's minimum block size check.
    conf.setLong("dfs.namenode.fs-limits.min-block-size", 0);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(DATANODE_NUM)
        .build();
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void tearDown() throws IOException {
    cluster.shutdown();
  }

  /**
   * 创建一个指定校验算法类型和校验算法字节数的文件系统。
   */
  private FileSystem createFsWithChecksum(String type, int bytes)
      throws IOException {
    // A copy, so the checksum settings below do not leak into the shared cluster configuration or
    // into later algorithm runs.
    Configuration conf = new Configuration(fs.getConf());
    conf.set("dfs.checksum.type", type);
    conf.setInt("dfs.bytes-per-checksum", bytes);
    // Both the dfs key and the io key are set, so the chunk size is 4 under either name.
    conf.setInt("io.bytes.per.checksum", bytes);
    return FileSystem.get(conf);
  }

  private void testAlgorithm(String algorithm) throws IOException {
    // 17 bytes give three blocks of 8, 8 and 1 bytes, and four full 4-byte checksum chunks plus
    // one 1-byte partial chunk.
    int fileLen = 17;
    byte contents[] = AppendTestUtil.initBuffer(fileLen);

    FileSystem fsWithNullCheckSum = createFsWithChecksum(algorithm,
        BYTES_PER_CHECKSUM);

    FSDataOutputStream out = fsWithNullCheckSum.create(FILE_PATH, true,
        conf.getInt("io.file.buffer.size", 4096), REPLICATION, BLOCK_SIZE);
    out.write(contents, 0, fileLen);
    out.close();

    // Read through fs, not the checksum-specific file system, so the data is checked by a client
    // with default settings.
    AppendTestUtil.checkFullFile(fs, FILE_PATH, fileLen, contents,
        FILE_PATH.toString());

    fsWithNullCheckSum.delete(FILE_PATH, false);
  }

  @Test
  public void testAlgorithms() throws IOException {

    testAlgorithm("CRC32");
    testAlgorithm("CRC32C");
    testAlgorithm("NULL");
  }
}
