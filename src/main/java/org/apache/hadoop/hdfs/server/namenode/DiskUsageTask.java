/*
 * Computes content totals for a path without following links: counts of symlinks, regular files
 * and directories, total file length, and disk space as each file's length times its replication.
 * It walks the tree the same way as deletion, batching large directories and sending large
 * subtrees to the shared summary pool while that pool is within its thread limit. All threads add
 * into one Summary of atomic counters. The first IOException from any submitted work is kept and
 * rethrown once that level's futures are awaited, so a failed walk ends computeDiskUsage with an
 * exception rather than a result.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DiskUsageTask extends AbstractTask {

  public DiskUsageTask(Path path) {
    this.root = path;
  }

  /**
   * The root itself is counted, so a directory holding two files reports DIRECTORY 1 and FILE 2,
   * while a root that is a file reports DIRECTORY 0.
   */
  public Map<Content, Long> computeDiskUsage() throws IOException {
    Map<Content, Long> result = new EnumMap<>(Content.class);
    Summary summary = new Summary();
    sizeRecursiveAnyElement(root, summary);

    // Read only after the walk returns, when every submitted task has been awaited, so the
    // counters no longer change.
    result.put(Content.SYMLINK, summary.symlinkValue.get());
    result.put(Content.FILE, summary.fileValue.get());
    result.put(Content.LENGTH, summary.lenghtValue.get());
    result.put(Content.DISKSPACE, summary.diskSpaceValue.get());
    result.put(Content.DIRECTORY, summary.dirValue.get());

    return result;
  }

  private void sizeRecursiveAnyElement(Path path, Summary summary) throws IOException {
    // Links are not followed, so a symlink to a directory is counted as a symlink and not walked.
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      LOG.debug("Size for a directory {}", path);
      sizeRecursiveDirs(path, summary);
    } else {
      LOG.debug("Size for a non-directory {}", path);
      sizeRecursiveNonDir(path, summary);
    }
  }

  private void sizeRecursiveDirs(Path dir, Summary summary) throws IOException {
    // A snapshot directory adds nothing, not even to the directory count.
    if (isSnapshotDir(dir)) {
      return;
    }
    try (Stream<Path> children = Files.list(dir)) {
      List<Path> childrenList = children.collect(Collectors.toList());
      // With a threshold of 100, 250 entries give three batches of 100, 100 and 50; a batch runs
      // inline when the pool's active count exceeds the max thread count.
      if (childrenList.size() > GPFSDetails.parallelSummaryPerDirThreshold) {
        List<List<Path>> partionedChildrenLists = partition(childrenList, GPFSDetails.parallelSummaryPerDirThreshold);
        LOG.debug("Created {} partitions for directory: {}", partionedChildrenLists.size(), dir);
        List<Future<?>> futures = new ArrayList<>();
        // Holds the first failure from any batch; compareAndSet(null, e) keeps later failures from
        // replacing it.
        AtomicReference<IOException> failure = new AtomicReference<>();
        for (List<Path> partition : partionedChildrenLists) {
          if (getActiveThreadCount(SUMMARY_EXECUTOR) <= GPFSDetails.parallelSummaryMaxThreadCount) {
            Runnable r = () -> {
              try {
                sizeChildren(partition, summary);
              } catch (IOException e) {
                LOG.error("Failed du operation due to exception:", e);
                failure.compareAndSet(null, e);
              }
            };
            futures.add(SUMMARY_EXECUTOR.submit(r));
          } else {
            sizeChildren(partition, summary);
          }
        }
        // A failed batch or subtree is logged and its error is rethrown once all batches finish.
        awaitAll(futures);
        IOException failed = failure.get();
        if (failed != null) {
          throw failed;
        }
      } else {
        sizeChildren(childrenList, summary);
      }
    }
    // Counted once the listing and all child tasks succeeded.
    summary.dirValue.incrementAndGet();
  }

  /**
   * For each child, the size of its subtree decides where it runs. With a sub-directory threshold
   * of 1000, a child whose walk finds 5000 entries is submitted if the pool is within its limit,
   * while a file, counting 1, is sized inline.
   */
  void sizeChildren(List<Path> children, Summary summary) throws IOException {
    List<Future<?>> futures = new ArrayList<>();
    AtomicReference<IOException> failure = new AtomicReference<>();
    for (Path child : children) {
      long childrenCount = countChildren(child);
      if (childrenCount > GPFSDetails.parallelSummarySubDirThreshold &&
              getActiveThreadCount(SUMMARY_EXECUTOR) <= GPFSDetails.parallelSummaryMaxThreadCount) {
        LOG.debug("SUMMARY_EXECUTOR childCount={} - starting asynchronous du of {}", childrenCount, child);
        Runnable r = () -> {
          try {
            sizeRecursiveAnyElement(child, summary);
          } catch (IOException e) {
            LOG.error("Failed to calculate disk usage {} due to exception:", child, e);
            failure.compareAndSet(null, e);
          }
        };
        futures.add(SUMMARY_EXECUTOR.submit(r));
      } else {
        sizeRecursiveAnyElement(child, summary);
      }
    }
    awaitAll(futures);
    // Rethrown only after every submitted child has finished, so no task is still adding to the
    // summary when the caller continues.
    IOException failed = failure.get();
    if (failed != null) {
      throw failed;
    }
  }

  private void sizeRecursiveNonDir(Path path, Summary summary) throws IOException {
    // Files.isSymbolicLink does not follow the link, so a link to a file or a directory counts
    // only as a symlink.
    if (Files.isSymbolicLink(path)) {
      LOG.debug("symlinkSize {}", path);
      summary.symlinkValue.incrementAndGet();
    } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      // The buffer is claimed per file and released in finally, even when the native stat call
      // throws.
      ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
      try {
        GPFSNative.getFileStatus(path.toString(), false, false, stat);
        long fileLen = GPFSFileStatus.getSize(stat);
        LOG.debug("fileSize {} {}", path, fileLen);
        summary.fileValue.incrementAndGet();
        summary.lenghtValue.addAndGet(fileLen);
        // A 100-byte file with replication 3 adds 100 to LENGTH and 300 to DISKSPACE.
        summary.diskSpaceValue.addAndGet(fileLen * GPFSFileStatus.getReplication(stat));
      } finally {
        GPFSFileStatus.releaseStatBuffer(stat);
      }
    } else {
      // Anything else, such as a socket or device file, is logged and counted nowhere.
      LOG.warn("ignore unsupported file {}", path);
    }
  }

  /**
   * Totals shared by every thread of one computeDiskUsage call; the atomic fields let concurrent
   * tasks add to them without locking.
   */
  private class Summary {
    public AtomicLong symlinkValue = new AtomicLong(0);
    public AtomicLong fileValue = new AtomicLong(0);
    public AtomicLong lenghtValue = new AtomicLong(0);
    public AtomicLong diskSpaceValue = new AtomicLong(0);
    public AtomicLong dirValue = new AtomicLong(0);
  }
}
