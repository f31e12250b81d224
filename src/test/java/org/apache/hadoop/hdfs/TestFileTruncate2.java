/*
 * Runs truncate at the same time as a write, an append, a read or another truncate on the same
 * file, then checks for a RemoteException or for the resulting file length. startUp pre-creates
 * four 300-byte files; the fifth is created by the WriteThread of the writing test. Each test
 * starts one helper thread, sleeps so the thread's work is under way, and runs the competing
 * operation on the shared static fs. It joins the thread in a finally block, so the thread ends
 * before the assertions. The helper threads wrap the static file helpers or fs.truncate and print
 * IOExceptions instead of failing the test.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;

import junit.framework.Assert;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.ipc.RemoteException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestFileTruncate2 {

  public static final Log LOG = LogFactory.getLog(TestFileTruncate2.class);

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
   * 集群5个dn节点。
   */
  private static final int DATANODE_NUM = 5;

  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem fs;
  /**
   * Not created in startUp. WriteThread creates it during testTruncateWhileWriting, and tearDown
   * deletes it.
   */
  private static String truncateWhileWritingFile = "/truncateWhileWritingFile";
  private static String truncateWhileReadingFile = "/truncateWhileReadingFile";
  private static String truncateWhileAppendingFile = "/truncateWhileAppendingFile";
  private static String appendWhileTruncatingFile = "/appendWhileTruncatingFile";
  private static String writeWhileTruncatingFile = "/writeWhileTruncatingFile";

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
    // Each file gets three 100-byte writes of zero bytes. fs.create without a block size uses the
    // configured 8-byte dfs.blocksize, so each file spans 38 blocks, the last one partial.
    createFile(truncateWhileReadingFile, 300, 100, 0);
    createFile(truncateWhileAppendingFile, 300, 100, 0);
    createFile(appendWhileTruncatingFile, 300, 100, 0);
    createFile(writeWhileTruncatingFile, 300, 100, 0);
  }

  @AfterClass
  public static void tearDown() throws IOException {
    dropFile(truncateWhileReadingFile);
    dropFile(truncateWhileWritingFile);
    dropFile(truncateWhileAppendingFile);
    dropFile(appendWhileTruncatingFile);
    dropFile(writeWhileTruncatingFile);
    cluster.shutdown();
  }

  /**
   * blockSize is the size of each write, not the HDFS block size. The loop writes whole chunks
   * until at least length bytes are written: length 500 with chunk 100 writes 500 bytes in five
   * writes, but length 250 would write 300. An existing file is overwritten, and sleepTime is
   * slept after every write, including the last.
   */
  private static void createFile(String file, int length, int blockSize,
      int sleepTime) throws IOException {
    Path path = new Path(file);
    if (fs.exists(path)) {
      LOG.info("File " + file + " already exists, drop it first");
    }
    FSDataOutputStream out = fs.create(path, true);
    byte[] b = new byte[blockSize];
    int size = 0;
    while (size < length) {
      out.write(b, 0, blockSize);
      size += blockSize;
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    out.close();
  }

  /**
   * The same chunked loop as createFile, but appending to an existing file. A missing file is
   * logged and skipped without an exception.
   */
  private static void appendFile(String file, int length, int blockSize,
      int sleepTime) throws IOException {
    Path path = new Path(file);
    if (!fs.exists(path)) {
      LOG.info("File " + file + " does exists.");
      return;
    }
    FSDataOutputStream out = fs.append(path);
    byte[] b = new byte[blockSize];
    int size = 0;
    while (size < length) {
      out.write(b, 0, blockSize);
      size += blockSize;
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    out.close();
  }

  /**
   * Reads up to fileSize bytes in blockSize reads and stops early when read returns -1 at end of
   * file.
   */
  private static void readFile(String file, int fileSize, int blockSize,
      int sleepTime) throws IOException {
    Path path = new Path(file);
    if (!fs.exists(path)) {
      LOG.info("File " + file + " does exists.");
      return;
    }
    FSDataInputStream in = fs.open(path);
    byte[] b = new byte[blockSize];
    int numBytes = 0;
    int read = 0;
    while (read < fileSize && (numBytes = in.read(b)) > 0) {
      read += numBytes;
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    in.close();
  }

  private static void dropFile(String file) throws IOException {
    Path path = new Path(file);
    fs.delete(path, false);
  }

  /**
   * 在文件写入时截断文件。
   */
  @Test(expected = RemoteException.class)
  public void testTruncateWhileWriting() throws IOException,
      InterruptedException {
    // Five 100-byte writes one second apart keep the file open for writing for about five seconds,
    // so the truncate at 1.5 s hits a file still being written.
    Thread t = new WriteThread(truncateWhileWritingFile, 500,
        100, 1000);
    t.start();
    Path path = new Path(truncateWhileWritingFile);
    try {
      Thread.sleep(1500);
      // The test passes only if this call throws RemoteException. Joining in finally lets that
      // exception propagate only after the writer thread has ended.
      fs.truncate(path, 100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      t.join();
    }
    // Reached only if truncate returned without throwing, or if the sleep was interrupted.
    Assert.fail("Execution should not reach here.");
  }

  /**
   * 在文件追加写入时截断文件。
   */

  @Test(expected = RemoteException.class)
  public void testTruncateWhileAppending() throws IOException,
      InterruptedException {

    // Appends 500 bytes to the 300-byte file in five writes one second apart, so the truncate at
    // 1.5 s overlaps an open append.
    Thread t = new AppendThread(truncateWhileAppendingFile, 500,
        100, 1000);
    t.start();

    Path path = new Path(truncateWhileAppendingFile);
    try {
      Thread.sleep(1500);
      fs.truncate(path, 100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      t.join();
    }
    Assert.fail("Execution should not reach here.");
  }

  /**
   * 可以正常执行。
   */
  @Test
  public void testTruncateWhileReading() throws IOException,
      InterruptedException {

    // Reads the 300-byte file 100 bytes at a time with one-second pauses, so the truncate to 100
    // bytes at 1.5 s falls between reads.
    Thread t = new ReadThread(truncateWhileReadingFile, 500,
        100, 1000);
    t.start();

    Path path = new Path(truncateWhileReadingFile);
    try {
      Thread.sleep(1500);
      fs.truncate(path, 100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } finally {
      t.join();
    }
    // Checked after join, so the reader has finished before the length is read.
    Assert.assertEquals("File Length:", 100L, fs
        .getFileStatus(path).getLen());
  }

  /**
   * 在文件截断过程中追加写入。
   */

  @Test
  public void testAppendWhileTruncating() throws IOException,
      InterruptedException {
    boolean appendSucceed = false;

    // Truncates to 620, then 610, then 600, one second apart. The append starts 0.5 s after the
    // thread.
    Thread t = new TruncateThread(appendWhileTruncatingFile, 600,
        10, 3, 1000);
    t.start();

    try {
      Thread.sleep(500);
      LOG.info("before append");
      appendFile(appendWhileTruncatingFile, 300, 100, 0);
      appendSucceed = true;
      LOG.info("after append");
    } catch (Exception e) {
      LOG.info("Append to a file when truncating is in progress");
      appendSucceed = false;
      e.printStackTrace();
    } finally {
      t.join();
    }

    // If the 300-byte append succeeded, the file must be 600 bytes; otherwise it must still be its
    // original 300.
    if (appendSucceed) {
      LOG.info("checking file length");
      Assert.assertEquals("File length:", 600L, fs
          .getFileStatus(new Path(appendWhileTruncatingFile)).getLen());
    } else {
      Assert.assertEquals("File length:", 300L, fs
          .getFileStatus(new Path(appendWhileTruncatingFile)).getLen());
    }
  }

  /**
   * 可以正常执行。
   */
  @Test
  public void testWriteWhileTruncating() throws IOException,
      InterruptedException {
    // Truncation targets are 320, 310 and 300 with one-second pauses. The file is rewritten from
    // scratch one second after the thread starts.
    Thread t = new TruncateThread(writeWhileTruncatingFile, 300, 10,
        3, 1000);
    t.start();

    try {
      Thread.sleep(1000);
      LOG.info("WRITE STARTED: Write a file when truncating is in progress");
      createFile(writeWhileTruncatingFile, 300, 100, 0);
      LOG.info("WRITE SUCCEEDED: Write a file when truncating is in progress");
    } catch (IOException e) {
      LOG.info("WRITE FAILED: Write a file when truncating is in progress");
      e.printStackTrace();
    } finally {
      t.join();
    }

    // Either outcome of the rewrite is expected to leave 300 bytes, the size of both the original
    // file and the rewrite.
    Assert.assertEquals("file length equal", 300L, fs
        .getFileStatus(new Path(writeWhileTruncatingFile)).getLen());
  }

  /**
   * Runs createFile on its own thread, so a test can act on the file while it is still being
   * written.
   */
  class WriteThread extends Thread {
    private String fileName = null;
    private int fileSize = 0;
    private int blockSize = 0;
    private int sleepTime = 0;

    public WriteThread(String name, int fileSize, int blockSize, int sleepTime) {
      this.fileName = name;
      this.fileSize = fileSize;
      this.blockSize = blockSize;
      this.sleepTime = sleepTime;
    }

    @Override
    public void run() {
      try {
        createFile(fileName, fileSize, blockSize, sleepTime);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Issues times truncates to decreasing lengths fileSize + i * stepSize, for i from times - 1
   * down to 0, sleeping sleepTime after each. The first IOException ends the sequence.
   */
  class TruncateThread extends Thread {
    private String fileName = null;
    private int fileSize = 0;
    private int stepSize = 0;
    private int sleepTime = 0;
    private int times = 0;

    public TruncateThread(String name, int fileSize, int stepSize, int times,
        int sleepTime) {
      this.fileName = name;
      this.fileSize = fileSize;
      this.stepSize = stepSize;
      this.times = times;
      this.sleepTime = sleepTime;
    }

    @Override
    public void run() {
      // Declared outside the try so the catch block can log the target length of the truncate that
      // failed.
      int i = times - 1;
      try {
        Path path = new Path(fileName);
        if (!fs.exists(path)) {
          LOG.info("File " + fileName + " already exists, drop it first");
          return;
        }
        for (; i >= 0; i--) {
          LOG.info("TRUNCATE BEGIN: truncate file " + fileName + " to "
              + (fileSize + i * stepSize));
          fs.truncate(path, (long) fileSize + i * stepSize);
          LOG.info("TRUNCATE SUCCEED: truncate file " + fileName + " to "
              + (fileSize + i * stepSize));
          try {
            Thread.sleep(sleepTime);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      } catch (IOException e) {
        LOG.info("TRUNCATE FAIL: truncate file " + fileName + " to "
            + (fileSize + i * stepSize));
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs appendFile on its own thread. IOExceptions are printed, not passed to the test.
   */
  class AppendThread extends Thread {
    private String fileName = null;
    private int fileSize = 0;
    private int blockSize = 0;
    private int sleepTime = 0;

    public AppendThread(String name, int fileSize, int blockSize, int sleepTime) {
      this.fileName = name;
      this.fileSize = fileSize;
      this.blockSize = blockSize;
      this.sleepTime = sleepTime;
    }

    @Override
    public void run() {
      try {
        appendFile(fileName, fileSize, blockSize, sleepTime);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs readFile on its own thread, so the file stays open for reading while the test truncates
   * it.
   */
  class ReadThread extends Thread {
    private String fileName = null;
    private int fileSize = 0;
    private int blockSize = 0;
    private int sleepTime = 0;

    public ReadThread(String name, int fileSize, int blockSize, int sleepTime) {
      this.fileName = name;
      this.fileSize = fileSize;
      this.blockSize = blockSize;
      this.sleepTime = sleepTime;
    }

    @Override
    public void run() {
      try {
        readFile(fileName, fileSize, blockSize, sleepTime);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
