/*
 * Runs content summary queries on the NameNode's namesystem in a loop on one thread while another
 * thread deletes the files under the queried path, and fails if any query throws. Each test method
 * repeats its scenario for all four combinations of locked versus lock-free summary and sequential
 * versus parallel traversal, reusing the one cluster built in setUp. The tree is built with
 * TestGetContentSummaryInParallel.createFilesAndDirs and removed file by file with removeFiles,
 * which follows the same file<i> and dir<i> naming.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestGetContentSummaryConcurrency {
  protected static final short REPLICATION = 3;
  protected static final long BLOCKSIZE = 1024;

  private MiniDFSCluster cluster;
  private DistributedFileSystem dfs;

  private static final List<TestGetContentSummaryInParallel.ContentSummaryWithTime>
      RESULTS = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    final Configuration conf = new Configuration();
    // Every scenario runs with these settings: a 1024-byte block size, a content summary limit of
    // 1, a 10-microsecond summary sleep and a parallel batch size of 10.
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, BLOCKSIZE);
    conf.setBoolean("dfs.namenode.get.content.summary.parallel.enable", true);
    conf.setInt(DFSConfigKeys.DFS_CONTENT_SUMMARY_LIMIT_KEY, 1);
    conf.setInt(DFSConfigKeys.DFS_CONTENT_SUMMARY_SLEEP_MICROSEC_KEY, 10);
    conf.setInt("dfs.namenode.get.content.summary.parallel.batch.size", 10);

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

  @Test
  public void testDirContentSummaryWithConcurrentDelete() throws IOException, InterruptedException {
    testDirContentSummaryWithConcurrentDelete(true, false);
    testDirContentSummaryWithConcurrentDelete(false, false);

    testDirContentSummaryWithConcurrentDelete(true, true);
    testDirContentSummaryWithConcurrentDelete(false, true);
  }

  /**
   * needLock chooses between getContentSummary and getContentSummaryWithoutLock, and parallel is
   * passed straight through to it. The tree has height 1 with 1000 files and 3 subdirectories, so
   * it holds 1000 + 3 * 1000 = 4000 files. The method runs four times on one cluster, and
   * removeFiles deletes only files, so later runs find dir0..dir2 still present and refill them.
   */
  public void testDirContentSummaryWithConcurrentDelete(boolean needLock, boolean parallel) throws IOException, InterruptedException {
    Path dirsWithFilesAndDirs = new Path("/dirsWithFilesAndDirs");
    int height = 1;
    int numFilesInDir = 1000;
    int numDirsInDir = 3;
    TestGetContentSummaryInParallel.createFilesAndDirs(dfs, dirsWithFilesAndDirs, height, numFilesInDir, numDirsInDir);

    AtomicReference<Exception> caughtException = new AtomicReference<>();
    AtomicReference<Boolean> keepWorking = new AtomicReference<>(true);

    // Queries the directory until keepWorking turns false. A failure is stored in caughtException
    // and also clears the flag, so the loop stops.
    Thread contentSummaryThread = new Thread(() -> {
      try {
        while (keepWorking.get()) {
          if (needLock) {
            cluster.getNameNode().getNamesystem().getContentSummary(dirsWithFilesAndDirs.toString(), parallel);
          } else {
            cluster.getNameNode().getNamesystem().getContentSummaryWithoutLock(dirsWithFilesAndDirs.toString(), parallel);
          }
        }
      } catch (Exception e) {
        caughtException.set(e);
        keepWorking.set(false);
        // The rethrow only ends this thread. The test thread learns of the failure solely through
        // caughtException.
        throw new RuntimeException(e);
      }
    });

    Thread deletingThread = new Thread(() -> {
      try {
        removeFiles(dfs, dirsWithFilesAndDirs, height, numFilesInDir, numDirsInDir);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });


    deletingThread.start();
    contentSummaryThread.start();

    // The flag is cleared only after every delete has finished, so the summary loop keeps querying
    // while deletes may still happen. It is then joined before the assertion reads
    // caughtException.
    deletingThread.join();
    keepWorking.set(false);
    contentSummaryThread.join();

    Assert.assertNull(caughtException.get());
  }

  @Test
  public void testFileContentSummaryWithConcurrentDelete() throws IOException, InterruptedException {
    testFileContentSummaryWithConcurrentDelete(true, false);
    testFileContentSummaryWithConcurrentDelete(false, false);

    testFileContentSummaryWithConcurrentDelete(true, true);
    testFileContentSummaryWithConcurrentDelete(false, true);

  }

  /**
   * Targets a single file, focus_file, created beside 2000 flat files (height 0, no
   * subdirectories). removeFiles deletes only file0..file1999, so the queried file stays present
   * while all its siblings are removed.
   */
  public void testFileContentSummaryWithConcurrentDelete(boolean needLock, boolean parallel) throws IOException, InterruptedException {
    Path dirsWithFilesAndDirs = new Path("/dir");
    int height = 0;
    int numFilesInDir = 2000;
    TestGetContentSummaryInParallel.createFilesAndDirs(dfs, dirsWithFilesAndDirs, height, numFilesInDir, 0);
    Path pathToCheck = new Path(dirsWithFilesAndDirs + "/focus_file");
    DFSTestUtil.createFile(dfs, pathToCheck, 10, REPLICATION, 0);

    AtomicReference<Exception> caughtException = new AtomicReference<>();
    AtomicReference<Boolean> keepWorking = new AtomicReference<>(true);

    Thread contentSummaryThread = new Thread(() -> {
      try {
        while (keepWorking.get()) {
          if (needLock) {
            cluster.getNameNode().getNamesystem().getContentSummary(pathToCheck.toString(), parallel);
          } else {
            cluster.getNameNode().getNamesystem().getContentSummaryWithoutLock(pathToCheck.toString(), parallel);
          }
        }
      } catch (Exception e) {
        caughtException.set(e);
        keepWorking.set(false);
        throw new RuntimeException(e);
      }
    });

    Thread deletingThread = new Thread(() -> {
      try {
        removeFiles(dfs, dirsWithFilesAndDirs, height, numFilesInDir, 0);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });

    deletingThread.start();
    contentSummaryThread.start();

    deletingThread.join();
    keepWorking.set(false);
    contentSummaryThread.join();

    // Prints the stack trace before the assertion so the cause is visible when the assertion
    // fails.
    if (caughtException.get() != null) {
      caughtException.get().printStackTrace();
    }
    Assert.assertNull(caughtException.get());
  }

  /**
   * Deletes file0..file<numFilesInDir-1> in root non-recursively, then recurses into
   * dir0..dir<numDirsInDir-1> with height reduced by one. Directories themselves are never
   * deleted. With height 0 it stops after the files, which is the case the single-file test uses.
   */
  private static void removeFiles(DistributedFileSystem dfs, Path root, int height, int numFilesInDir, int numDirsInDir) throws IOException {
    for (int i = 0; i < numFilesInDir; i++) {
      Path file = new Path(root, "file" + i);
      dfs.delete(file, false);
    }

    if (height <= 0) {
      return;
    }

    for (int i = 0; i < numDirsInDir; i++) {
      Path dir = new Path(root, "dir" + i);
      removeFiles(dfs, dir, height - 1, numFilesInDir, numDirsInDir);
    }
  }


}
