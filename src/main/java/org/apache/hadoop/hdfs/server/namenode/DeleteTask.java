/*
 * Deletes a path and everything beneath it depth first, removing each file's in-memory lease
 * before the file and each directory only after its children. Large directories are split into
 * batches, and large subtrees go to the shared delete pool while its active thread count is within
 * the limit; otherwise the work runs on the calling thread. One counter shared by all threads
 * tallies removed files and directories. The total and the elapsed seconds are reported once the
 * root is done.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.hdfs.protocol.SnapshotException;
import org.apache.hadoop.util.Time;

public class DeleteTask extends AbstractTask {

  private GPFSLeaseManagerV0 leaseManager;
  private String src;

  public DeleteTask(Path path, String src, GPFSLeaseManagerV0 leaseManager) {
    this.leaseManager = leaseManager;
    this.root = path;
    this.src = src;
  }

  public void deleteRecursive() throws IOException {
    AtomicLong filesRemoved = new AtomicLong(0);
    long start = Time.now();
    deleteRecursiveAnyElement(root, filesRemoved);
    // Elapsed milliseconds divided by 1000 are truncated, so a 2500 ms delete reports 2.
    GPFSSlowOpLogger.logSlowOpFinishedMessage(src, "delete", filesRemoved.get(), (Time.now() - start) / 1000);
  }

  private void deleteRecursiveAnyElement(Path path, AtomicLong filesRemoved) throws IOException {
    if (Files.isDirectory(path)) {
      LOG.debug("Deleting directory {}", path);
      deleteRecursiveDirs(path, filesRemoved);
    } else {
      LOG.debug("Deleting non-directory {}", path);
      deleteRecursiveNonDir(path, filesRemoved);
    }
  }

  private void deleteRecursiveDirs(Path dir, AtomicLong filesRemoved) throws IOException {
    // A directory named .snapshots is left in place and not counted.
    if (isSnapshotDir(dir)) {
      return;
    }

    // Checked before listing, so when this throws, none of this directory's own entries have been
    // removed.
    if (hasSnapshots(dir)) {
      throw new SnapshotException("The directory " + dir.getFileName().toString()
              + " cannot be deleted since it already has snapshots");
    }
    try (Stream<Path> children = Files.list(dir)) {
      List<Path> childrenList = children.collect(Collectors.toList());
      // With a threshold of 100, 250 entries give batches of 100, 100 and 50; a batch runs inline
      // instead when the pool's active count exceeds the max thread count.
      if (childrenList.size() > GPFSDetails.parallelDeletionPerDirThreshold) {
        List<List<Path>> partionedChildrenLists = partition(childrenList, GPFSDetails.parallelDeletionPerDirThreshold);
        LOG.debug("Created {} partitions for directory: {}", partionedChildrenLists.size(), dir);
        List<Future<?>> futures = new ArrayList<>();
        for (List<Path> partition : partionedChildrenLists) {
          if (getActiveThreadCount(DELETE_EXECUTOR) <= GPFSDetails.parallelDeletionMaxThreadCount) {
            Runnable r = () -> {
              try {
                deleteChildren(partition, filesRemoved);
              } catch (IOException e) {
                LOG.error("Failed delete operation due to exception:", e);
              }
            };
            futures.add(DELETE_EXECUTOR.submit(r));
          } else {
            deleteChildren(partition, filesRemoved);
          }
        }
        // Errors in submitted batches are only logged, so if entries remain, the Files.delete
        // below throws DirectoryNotEmptyException.
        awaitAll(futures);
      } else {
        deleteChildren(childrenList, filesRemoved);
      }
    }
    // This runs only after all batches have finished, because a directory must be empty to be
    // deleted.
    Files.delete(dir);
    filesRemoved.getAndIncrement();
  }

  private void deleteChildren(List<Path> children, AtomicLong filesRemoved) throws IOException {
    List<Future<?>> futures = new ArrayList<>();
    for (Path child : children) {
      // The child's whole subtree is walked to size it, so a plain file counts 1 and stays inline
      // unless the threshold is below 1.
      long childrenCount = countChildren(child);
      if (childrenCount > GPFSDetails.parallelDeletionSubDirThreshold &&
              getActiveThreadCount(DELETE_EXECUTOR) <= GPFSDetails.parallelDeletionMaxThreadCount) {
        LOG.debug("DELETE_EXECUTOR childCount={} - starting asynchronous deletion of {}", childrenCount, child);
        Runnable r = () -> {
          try {
            deleteRecursiveAnyElement(child, filesRemoved);
          } catch (IOException e) {
            LOG.error("Failed to delete {} due to exception:", child, e);
          }
        };
        futures.add(DELETE_EXECUTOR.submit(r));
      } else {
        deleteRecursiveAnyElement(child, filesRemoved);
      }
    }
    awaitAll(futures);
  }

  private void deleteRecursiveNonDir(Path file, AtomicLong filesRemoved) throws IOException {
    // The id is read before the delete, while the path still resolves.
    long fileId = GPFSNative.getFileId(file.toString(), false);
    leaseManager.removeLeaseInMem(fileId);
    Files.delete(file);
    filesRemoved.getAndIncrement();
  }
}
