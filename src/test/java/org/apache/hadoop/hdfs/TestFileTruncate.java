/*
 * Checks truncate on every pair of original length and new length, for files of up to one block
 * plus one byte, using 4-byte checksum chunks, 4-byte packets and 8-byte blocks. For each pair a
 * file is written and then truncated. If truncate reports that recovery is still running, the test
 * waits for it. The file is then compared with the written prefix and deleted before the next pair
 * reuses its path.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestFileTruncate {

  public static final Log LOG = LogFactory.getLog(TestFileTruncate.class);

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
  private static DistributedFileSystem fs;

  private static void init(Configuration conf) {
    conf.setInt("dfs.bytes-per-checksum", BYTES_PER_CHECKSUM);
    conf.setLong("dfs.blocksize", BLOCK_SIZE);
    conf.setInt("dfs.client-write-packet-size", PACKET_SIZE);
    conf.setBoolean("dfs.support.append", true);
    conf.setLong("dfs.namenode.fs-limits.min-block-size", 0);
  }

  @BeforeClass
  public static void startUp() throws IOException {
    conf = new HdfsConfiguration();
    init(conf);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(DATANODE_NUM)
        .build();
    fs = cluster.getFileSystem();
  }

  @AfterClass
  public static void tearDown() throws IOException {
    cluster.shutdown();
  }

  /**
   * 验证简单情况的文件截断
   */
  @Test
  public void testTruncate() throws IOException {
    // 9 bytes with BLOCK_SIZE 8. Lengths 1 to 9, each with truncate counts 0 to length, give 54
    // create-truncate-check cycles.
    final int maxOldFileLen = 1 * BLOCK_SIZE + 1;
    int maxTruncateBytes = 0;
    byte[] contents = AppendTestUtil.initBuffer(maxOldFileLen);

    for (int oldFileLen = 1; oldFileLen <= maxOldFileLen; oldFileLen++) {
      maxTruncateBytes = oldFileLen;
      for (int truncateBytes = 0; truncateBytes <= maxTruncateBytes; truncateBytes++) {
        // The path depends only on oldFileLen, so every inner iteration reuses it. The create
        // below passes overwrite false, which is why the file is deleted at the end of each
        // iteration.
        Path p = new Path("/foo" + oldFileLen);
        LOG.info("Creating file " + p);
        FSDataOutputStream out = fs.create(p, false,
            conf.getInt("io.file.buffer.size", 4096), REPLICATION, BLOCK_SIZE);

        out.write(contents, 0, oldFileLen);
        out.close();

        // Logs all nine buffer bytes, not just the oldFileLen bytes that were written.
        for (int i = 0; i < contents.length; i++) {
          LOG.info("contents[" + i + "] = " + contents[i]);
        }

        // For example, oldFileLen 9 and truncateBytes 3 give size 6, which drops the one-byte
        // second block and cuts the first block inside its second packet.
        int size = oldFileLen - truncateBytes;
        // Stock truncate returns false while the last block is recovered in the background.
        if (!fs.truncate(p, size)) {
          // Fully qualified because this class has the same simple name as the namenode test class
          // that holds the helper.
          org.apache.hadoop.hdfs.server.namenode.TestFileTruncate.checkBlockRecovery(p, fs);
        }

        AppendTestUtil.checkFullFile(fs, p, size, contents, p.toString());
        fs.delete(p, false);
      }
    }
  }
}
