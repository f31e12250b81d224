/*
 * Base class for recursive filesystem tasks that start at a root path. It owns three static cached
 * thread pools that subclasses submit subtree work to. It also provides helpers that split child
 * lists into batches, count the entries under a path, detect snapshot directories and wait on
 * submitted futures. A daemon timer started when the class loads polls each pool every second and,
 * at debug level, logs a pool's active thread count only when it differs from the previous poll.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTask {
  protected Path root;
  protected static final Logger LOG = LoggerFactory.getLogger(AbstractTask.class);

  protected static final ExecutorService DELETE_EXECUTOR = Executors.newCachedThreadPool();
  protected static final ExecutorService SUMMARY_EXECUTOR = Executors.newCachedThreadPool();
  protected static final ExecutorService UPDATE_CHILDREN_EXECUTOR = Executors.newCachedThreadPool();

  // periodic debug logging of executor activity
  protected static Map<ExecutorService, Integer> lastActiveThreadCountMap = new HashMap<>();
  protected static Timer EXECUTOR_STAT_LOGGER = new Timer(true);
  static {
    initLastActiveThreadCounts(DELETE_EXECUTOR);
    initLastActiveThreadCounts(SUMMARY_EXECUTOR);
    initLastActiveThreadCounts(UPDATE_CHILDREN_EXECUTOR);
    TimerTask logTask = new TimerTask() {
      @Override
      public void run() {
        logExecutorStats((ThreadPoolExecutor) DELETE_EXECUTOR, "DELETE_EXECUTOR");
        logExecutorStats((ThreadPoolExecutor) SUMMARY_EXECUTOR, "SUMMARY_EXECUTOR");
        logExecutorStats((ThreadPoolExecutor) UPDATE_CHILDREN_EXECUTOR, "UPDATE_CHILDREN_EXECUTOR");
      }
    };
    // The first run is one second after class load, then every second after that; the timer thread
    // is a daemon, so it does not keep the JVM alive.
    EXECUTOR_STAT_LOGGER.schedule(logTask, 1000L, 1000L);
  }

  protected static void initLastActiveThreadCounts(ExecutorService executor) {
    lastActiveThreadCountMap.put(executor, -1);
  }

  protected static synchronized void logExecutorStats(ThreadPoolExecutor executor, String name) {
    if (LOG.isDebugEnabled()) {
      int activeThreadCount = executor.getActiveCount();
      int lastActiveThreadCount = lastActiveThreadCountMap.put(executor, activeThreadCount);
      if (lastActiveThreadCount != activeThreadCount) { // log only on change
        LOG.debug(String.format("%s activeThreads/poolSize: %d/%d", name, activeThreadCount, executor.getPoolSize()));
      }
    }
  }

  /**
   * Files.walk includes the start path and its whole subtree, so a regular file gives 1 and a
   * directory holding three files gives 4.
   */
  protected long countChildren(Path dir) throws IOException {
    try (Stream<Path> list = Files.walk(dir)) {
      return list.parallel().count();
    }
  }

  protected boolean isSnapshotDir(Path dir) {
    return dir.getFileName().toString().equals(".snapshots");
  }

  protected boolean hasSnapshots(Path dir) throws IOException {
    return GPFSFs.hasSnapshotPrefix(GPFSDetails.getFileSetByPath(dir.toString()), GPFSNative.getINum(dir.toString(), false));
  }

  /**
   * Returns consecutive subList views of the list: 10 items with batchSize 4 give [0,4), [4,8) and
   * [8,10), and an empty list gives no batches.
   */
  public static <T> List<List<T>> partition(List<T> list, int batchSize) {
    return IntStream.range(0, getNumberOfPartitions(list, batchSize))
            .mapToObj(i -> list.subList(i * batchSize, Math.min((i + 1) * batchSize, list.size())))
            .collect(Collectors.toList());
  }

  /**
   * Ceiling division: (10 + 4 - 1) / 4 = 3.
   */
  protected static <T> int getNumberOfPartitions(List<T> list, int batchSize) {
    return (list.size() + batchSize - 1) / batchSize;
  }

  /**
   * Executors that are not ThreadPoolExecutor report 0, so callers' thread-limit checks always
   * pass for them.
   */
  protected int getActiveThreadCount(ExecutorService executor) {
    return executor instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) executor).getActiveCount() : 0;
  }

  /**
   * Waits on each future in turn; a failed one is logged and waiting continues, so no exception
   * reaches the caller.
   */
  protected static void awaitAll(List<Future<?>> futures) {
    for (Future<?> f : futures) {
      try {
        f.get();
      } catch (Exception e) {
        LOG.error("Exception while waiting for du operation to complete", e);
      }
    }
  }
}
