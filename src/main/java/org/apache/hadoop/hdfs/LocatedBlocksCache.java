/*
 * Caches block locations per file path for paths that match a configured regex, so that repeated
 * reads of closed files can skip a namenode call. The get method checks the cache first and falls
 * back to namenode.getBlockLocations. It stores a result only when the file is not under
 * construction and its last block is complete. Directory listings that carry located statuses
 * enter through updateCache(String, DirectoryListing), which hands them to a thread pool that
 * caches each closed file's blocks. The clear method shuts the pool down and empties the cache,
 * and the next listing update rebuilds the pool.
 */
package org.apache.hadoop.hdfs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DirectoryListing;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.HdfsLocatedFileStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
@InterfaceStability.Evolving
class LocatedBlocksCache{
  final static Logger LOG = LoggerFactory.getLogger(LocatedBlocksCache.class);

  private final Cache<String, CacheValue> cache;
  private Pattern cachedFilesPattern;
  private final int maxListingUpdateThreads;
  private volatile ThreadPoolExecutor executor;

  /**
   * Constructs a cache for located blocks.
   * @param conf the configuration
   */
  LocatedBlocksCache(Configuration conf) {
    // set the cache pattern
    String pattern = conf.get("dfs.client.metadata.cache.pattern");
    // Both a null and an empty value stop construction. The compiled pattern is later applied with
    // matches(), so it must match the whole path.
    if (pattern == null || pattern.isEmpty()) {
      throw new HadoopIllegalArgumentException("Metadata cache pattern cannot be empty. "
          + "Configure valid pattern for "
          + "'dfs.client.metadata.cache.pattern'");
    }
    cachedFilesPattern = Pattern.compile(pattern);

    // set the expiry value for newly created entries
    long expireInsec = conf.getTimeDuration("dfs.client.metadata.cache.expiry.sec",
        60L, TimeUnit.SECONDS);
    long maxEntry = conf.getLong("dfs.client.metadata.cache.max.entries",
        65536L);

    // Entries expire a fixed time after they are written, not after the last access. Soft values
    // let the garbage collector drop entries under memory pressure. With the defaults, that is 60
    // seconds and at most 65536 paths.
    cache = CacheBuilder.newBuilder()
        .maximumSize(maxEntry)
        .expireAfterWrite(expireInsec, TimeUnit.SECONDS)
        .softValues()
        .build();
    LOG.debug("LocatedBlocks cache enabled for pattern {} with timeout of {} seconds",
        pattern, expireInsec);

    this.maxListingUpdateThreads = conf.getInt("dfs.client.metadata.cache.listing.update.threads-max",
        5);
    createExecutor();
  }

  private void createExecutor() {
    // Core and maximum sizes are equal and the queue is unbounded. At most maxListingUpdateThreads
    // updates therefore run at once, and the rest wait in the queue. Core timeout lets idle
    // threads end after 60 seconds.
    this.executor = new ThreadPoolExecutor(maxListingUpdateThreads, (maxListingUpdateThreads), 60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Holds the offset span covered by the cached blocks, from the first block's start to the end of
   * the last located block. It needs at least one located block, since get(0) is read.
   */
  private class CacheValue {
    long cachedOffsetStart = 0;
    long cachedOffsetEnd = 0;
    LocatedBlocks locatedBlocks;
    public CacheValue(LocatedBlocks locatedBlocks) {
      this.locatedBlocks = locatedBlocks;
      // update the range of offsets cached
      cachedOffsetStart = locatedBlocks.get(0).getStartOffset();
      LocatedBlock lastBlock = locatedBlocks.getLastLocatedBlock();
      // For example, a last block starting at 268435456 with size 134217728 gives an end of
      // 402653184.
      cachedOffsetEnd = lastBlock.getStartOffset() + lastBlock.getBlockSize();
    }
  }

  /**
   * Both bounds are inclusive. With a span of 0 to 402653184, offset 402653184 counts as in range
   * and 402653185 does not.
   */
  private boolean inRangeOfLocatedBlocks(long offset, CacheValue value) {
    // TODO check if the entire length/range is available
      if (offset < value.cachedOffsetStart) {
        return false;
      }
      if (offset > value.cachedOffsetEnd) {
        return false;
      }
    return true;
  }

  /**
   * A path outside the pattern always goes straight to the namenode. For a matching path, a hit
   * whose span contains offset is returned whole, whatever length was asked.
   */
  LocatedBlocks get(String src, long offset, long length, ClientProtocol namenode) throws IOException {
    if (!cachedFilesPattern.matcher(src).matches()) {
      return namenode.getBlockLocations(src, offset, length);
    }
    CacheValue value = cache.getIfPresent(src);
    if(value != null && inRangeOfLocatedBlocks(offset, value)) {
      return value.locatedBlocks;
    }
    LocatedBlocks locatedBlocks = namenode.getBlockLocations(src, offset, length);
    if(locatedBlocks == null) {
      return null; // file not found
    }
    // update the cache only for closed files
    if(!locatedBlocks.isUnderConstruction() && locatedBlocks.isLastBlockComplete()){
      updateCache(src, locatedBlocks);
      return locatedBlocks;
    }
    // file is still open
    if (value != null) {
      invalidate(src);
    }
    return locatedBlocks;
  }

  /**
   * The debug line is logged only when the path matches the pattern and an entry was present.
   */
  void invalidate(String src) {
    if (cachedFilesPattern.matcher(src).matches() && cache.getIfPresent(src) != null) {
      cache.invalidate(src);
      LOG.debug("Invalidated locatedBlocks cache entry for {}", src);
    }
  }

  boolean isCached(String src) {
    return cache.getIfPresent(src) != null;
  }

  /**
   * Runs on the executor and caches each non-directory entry that carries its own located blocks
   * and is closed. Each is keyed by its full name under parentFolder, and no pattern check is
   * applied here.
   */
  class DirectoryListingUpdater implements Runnable{
    final DirectoryListing directoryListing;
    private final String parentFolder;

    public DirectoryListingUpdater(String parent, DirectoryListing dir) {
      this.parentFolder = parent;
      this.directoryListing = dir;
    }

    @Override
    public void run() {
      LOG.debug("Started updating locatedBlocks cache for listing of {}", parentFolder);
      HdfsFileStatus[] list = directoryListing.getPartialListing();
      for (HdfsFileStatus status : list) {
        if (status.isDir()) {
          continue;
        }
        if(status instanceof HdfsLocatedFileStatus) {
          HdfsLocatedFileStatus locatedStatus = (HdfsLocatedFileStatus) status;
          String key = locatedStatus.getFullName(parentFolder);
          LocatedBlocks locatedBlocks = locatedStatus.getLocatedBlocks();
          if (!locatedBlocks.isUnderConstruction() && locatedBlocks.isLastBlockComplete()) {
            updateCache(key, locatedBlocks);
          }
        }
      }
      LOG.debug("Completed locatedBlocks cache update for listing of {}", parentFolder);
    }
  }


  /**
   * This method is synchronized together with clear, so the executor cannot be set to null between
   * the null check and submit. Only the first entry's type decides whether work is queued, so a
   * listing fetched without locations returns at once.
   */
  synchronized void updateCache(String parent, DirectoryListing result) {
    HdfsFileStatus[] list = result.getPartialListing();
    if (list.length == 0) {
      return;
    }
    if (!(list[0] instanceof HdfsLocatedFileStatus)) {
      // if locations are not requested then no need to cache them
      return;
    }
    if(executor == null){
      createExecutor();
    }
    executor.submit(new DirectoryListingUpdater(parent, result));
  }

  private void updateCache(final String src, final LocatedBlocks blocks) {
    cache.put(src, new CacheValue(blocks));
    LOG.debug("Updated the locatedBlocks cache for {}, LocatedBlocks:{}", src, blocks);
  }

  /**
   * The executor is set to null so that the next listing update creates a new pool. cleanUp runs
   * Guava's pending eviction maintenance at once.
   */
  synchronized void clear() {
    if(executor != null) {
      executor.shutdownNow();
      executor = null;
    }
    cache.invalidateAll();
    cache.cleanUp();
    LOG.debug("Cleared the locatedBlocks cache");
  }
}
