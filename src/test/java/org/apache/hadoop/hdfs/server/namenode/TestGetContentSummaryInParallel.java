/*
 * Builds a tree of small files and directories on a MiniDFSCluster, computes its content summary
 * once sequentially and once in parallel through the namesystem, and asserts that both summaries
 * are equal. Each test runs one tree shape twice, first through getContentSummaryWithoutLock and
 * then through getContentSummary. Both wall-clock durations are stored with the summary in the
 * static RESULTS list, which tearDownClass prints after all tests.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class TestGetContentSummaryInParallel {
  protected static final short REPLICATION = 3;
  protected static final long BLOCKSIZE = 1024;

  private MiniDFSCluster cluster;
  private DistributedFileSystem dfs;

  private static final List<ContentSummaryWithTime>
      RESULTS = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    final Configuration conf = new Configuration();
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, BLOCKSIZE);
    conf.setBoolean("dfs.namenode.get.content.summary.parallel.enable", true);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(REPLICATION)
        .build();
    cluster.waitActive();

    dfs = cluster.getFileSystem();
  }

  @After
  public void tearDown() throws Exception {
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }

  @AfterClass
  public static void tearDownClass() {
    System.out.println(RESULTS);
  }

  /**
   * Holds one test's summary together with its sequential and parallel durations in milliseconds,
   * as measured by testGetContentSummary.
   */
  public static class ContentSummaryWithTime {
    String testName;
    ContentSummary contentSummary;
    long timeSeq;
    long timeParallel;

    public ContentSummaryWithTime(String testName, ContentSummary contentSummary, long timeSeq, long timeParallel) {
      this.testName = testName;
      this.contentSummary = contentSummary;
      this.timeSeq = timeSeq;
      this.timeParallel = timeParallel;
    }

    @Override
    public String toString() {
      return "ContentSummaryWithTime{testName=" + testName
          + ", contentSummary=" + contentSummary
          + ", timeSeq=" + timeSeq
          + ", timeParallel=" + timeParallel + "}";
    }
  }

  /**
   * Height 0 with 10000 files and no subdirectories puts every file directly under the root.
   */
  @Test
  public void testGetContentSummaryFlat() throws Exception {
    // Without lock
    testGetContentSummary("testGetContentSummaryWithoutLockFlat", false, 0, 10000, 0);
    // With lock
    testGetContentSummary("testGetContentSummaryFlat", true, 0, 10000, 0);
  }

  /**
   * Height 1 with no files yields only 100 empty subdirectories under the root.
   */
  @Test
  public void testGetContentSummaryOnlyDirs() throws Exception {
    // Without lock
    testGetContentSummary("testGetContentSummaryWithoutLockOnlyDirs", false, 1, 0, 100);
    // With lock
    testGetContentSummary("testGetContentSummaryOnlyDirs", true, 1, 0, 100);
  }

  /**
   * Height 3 with 100 files and 2 subdirectories per directory gives 1 + 2 + 4 + 8 directories,
   * each holding 100 files. That makes 1500 files and 14 subdirectories.
   */
  @Test
  public void testGetContentSummary_4_100_3() throws Exception {
    // Without lock
    testGetContentSummary("testGetContentSummaryWithoutLock_4_100_3", false, 3, 100, 2);
    // With lock
    testGetContentSummary("testGetContentSummary_4_100_3", true, 3, 100, 2);
  }

  /**
   * 1000 files at the root plus 10 subdirectories of 1000 files each makes 11000 files.
   */
  @Test
  public void testGetContentSummary_1_1000_10() throws Exception {
    // Without lock
    testGetContentSummary("testGetContentSummaryWithoutLock_1_1000_10", false, 1, 1000, 10);
    // With lock
    testGetContentSummary("testGetContentSummary_1_1000_10", true, 1, 1000, 10);
  }

  /**
   * Both calls of a test reuse /dirsWithFilesAndDirs, so the second call creates the same names
   * again over the first call's tree. The sequential summary is timed before the parallel one,
   * each with System.currentTimeMillis.
   */
  private void testGetContentSummary(String testName, boolean needLock, int height, int numFilesInDir, int numDirsInDir) throws Exception {
    Path dirsWithFilesAndDirs = new Path("/dirsWithFilesAndDirs");
    createFilesAndDirs(dfs, dirsWithFilesAndDirs, height, numFilesInDir, numDirsInDir);

    long startTime = System.currentTimeMillis();
    ContentSummary summarySeq = needLock ? cluster.getNameNode().getNamesystem()
        .getContentSummary(dirsWithFilesAndDirs.toString(), false) :
        cluster.getNameNode().getNamesystem()
            .getContentSummaryWithoutLock(dirsWithFilesAndDirs.toString(), false);
    long timeSeq = System.currentTimeMillis() - startTime;

    startTime = System.currentTimeMillis();
    ContentSummary summaryParallel = needLock ? cluster.getNameNode().getNamesystem()
        .getContentSummary(dirsWithFilesAndDirs.toString(), true) :
        cluster.getNameNode().getNamesystem()
            .getContentSummaryWithoutLock(dirsWithFilesAndDirs.toString(), true);
    long timeParallel = System.currentTimeMillis() - startTime;

    // Equal ContentSummary objects show that the parallel traversal counted the same tree as the
    // sequential one.
    TestCase.assertEquals("Parallel and Sequential content summary should be equal", summarySeq, summaryParallel);

    RESULTS.add(new ContentSummaryWithTime(testName, summarySeq, timeSeq, timeParallel));
  }

  /**
   * Creates file0..file<numFilesInDir-1>, each 10 bytes long with REPLICATION replicas and seed 0.
   * For height > 0 it then makes dir0..dir<numDirsInDir-1> and recurses into each with height - 1,
   * so a height of 0 yields only the files.
   */
  static void createFilesAndDirs(DistributedFileSystem dfs, Path root, int height, int numFilesInDir, int numDirsInDir) throws IOException {
    for (int i = 0; i < numFilesInDir; i++) {
      Path file = new Path(root, "file" + i);
      DFSTestUtil.createFile(dfs, file, 10, REPLICATION, 0);
    }

    if (height <= 0) {
      return;
    }

    for (int i = 0; i < numDirsInDir; i++) {
      Path dir = new Path(root, "dir" + i);
      dfs.mkdirs(dir);
      createFilesAndDirs(dfs, dir, height - 1, numFilesInDir, numDirsInDir);
    }
  }
}
