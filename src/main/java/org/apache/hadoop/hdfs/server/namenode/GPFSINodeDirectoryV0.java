/*
 * Represents a directory of a GPFS file system as a NameNode inode whose children are loaded on
 * demand from the native directory listing. syncChildren reads directory entries on a background
 * executor task that hands filled buffers over a blocking queue. It rebuilds childrenRawOrder in
 * the order entries were read, builds a name-sorted copy in children, and records the directory's
 * modification time so later calls skip the reload unless that time moves forward. updateChildren
 * pages through childrenRawOrder, with several RefreshMetaData tasks sharing one atomic index to
 * refresh changed child metadata in parallel. A separate directory-only list, dirChildren, is
 * filled by updateSubDirs.
 */
package org.apache.hadoop.hdfs.server.namenode;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.DirectoryListingStartAfterNotFoundException;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockStoragePolicySuite;
import org.apache.hadoop.hdfs.server.namenode.snapshot.DirectorySnapshottableFeature;
import org.apache.hadoop.hdfs.server.namenode.snapshot.DirectoryWithSnapshotFeature;
import org.apache.hadoop.hdfs.util.ReadOnlyList;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.ChunkedArrayList;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps two views of the same children: childrenRawOrder in read order, used for paging, and the
 * inherited children list sorted by name bytes, used for binary-search lookups.
 */
@SuppressWarnings({"SyncOnNonFinalField", "IfMayBeConditional"})
public class GPFSINodeDirectoryV0 extends INodeDirectory implements INodeDirectoryAttributes, GPFSINode.Feature {
  public static final Logger LOG = LoggerFactory.getLogger(GPFSINodeDirectoryV0.class);

  // GPFS-side handle for this directory; its getFile() path is used by every native call here, so
  // initGPFSFeature or setGPFSINode must run before any sync, listing or stat.
  private GPFSINode gNode;
  // Children in the order they were read from disk; this order drives paging in updateChildren and
  // the startAfter lookup in nextChild.
  private List<INode> childrenRawOrder = new ChunkedArrayList<INode>();
  // Shared cursor into childrenRawOrder: updateChildrenInt sets it to the page start and each
  // RefreshMetaData task claims indices with getAndIncrement, so no index is handed to two tasks.
  private AtomicInteger childrenRawOrderCurrentIndex = new AtomicInteger();
  // Directory modification time at the last completed reload; the initTimeSpec object means no
  // reload has happened yet and forces the next syncChildren to read the directory.
  private GPFSFileStatus.TimeSpec syncTime;

  public GPFSINodeDirectoryV0(final long id, final byte[] name, final PermissionStatus permissions, final long mtime) {
    super(id, name, permissions, mtime);
    this.syncTime = GPFSFileStatus.TimeSpec.initTimeSpec;
  }

  // Replaces the list reference itself, so the caller's list object becomes this directory's
  // raw-order list.
  public void setChildrenRawOrder(List<INode> children) {
    this.childrenRawOrder = children;
  }

  public List<INode> getChildrenRawOrder() {
    return this.childrenRawOrder;
  }

  public void setGPFSINode(GPFSINode fd) {
    this.gNode = fd;
  }

  // Maps the native entry type to an inode class; any type other than directory or symlink yields
  // a regular-file inode, with unknown types logged first. New directories get mtime 0 and new
  // files start with no blocks.
  private INode createChild(long fileId, int type, byte[] name, PermissionStatus initPerm,
      long blocksize, short replica) {
    switch (type) {
      case 4: // directory
        return new GPFSINodeDirectoryV0(fileId, name, initPerm, 0);
      case 8: // regular file
        return new GPFSINodeFile(fileId, name, initPerm, 0L, 0L,
            BlockInfo.EMPTY_ARRAY, replica, blocksize);
      case 10: // symlink
        return new GPFSINodeSymlink(fileId, name, initPerm, 0L, 0L, "");
      default:
        LOG.warn("Unknown file type (treat as regular file): {} inum: {} fileid: {} name: {}",
            type, GPFSDetails.getINumByFileId(fileId), fileId, DFSUtil.bytes2String(name));
        break;
    }
    // Reached by the regular-file case and by the default case after its break, so both build the
    // same file inode.
    return new GPFSINodeFile(fileId, name, initPerm, 0L, 0L,
        BlockInfo.EMPTY_ARRAY, replica, blocksize);
  }

  // Submits a background pass that calls Files.size on each entry of this directory and returns at
  // once; any failure ends the pass silently and only the elapsed time is logged when it exceeds
  // the perf threshold.
  private void preloadForLookup(){
    GPFSINode.executor.submit(new Runnable() {
      // The path is captured when the task object is built on the submitting thread, not when the
      // task runs.
      final Path dirPath = Paths.get(gNode.getFile());
      public void run() {
        final long tmBegin = Time.monotonicNow();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath)) {
          for (Path file : stream) {
            Files.size(file);
          }
        } catch (Exception e) {
          //safe to skip
        }
        long duration = (Time.monotonicNow() - tmBegin);
        if (duration > GPFSDetails.getPerfLogDurationThreshold()) {
          LOG.info("load {} time {}", dirPath, duration);
        }
      }
    });
    //Not waiting the completion
  }

  // Holds the directory's monitor across the whole of syncChildren, so the modification-time check
  // and the syncTime update happen under the same lock as the rebuild.
  public void syncChildrenHandler(long fileSize) {
    synchronized (this) {
      syncChildren(fileSize);
    }
  }

  // Builds the child with block size 0 and replication 1, binds it to its full path, appends it to
  // childrenRawOrder and sets this directory as parent. It does not touch the sorted children
  // list, so callers must insert it there or rebuild that list.
  private INode addFileToChildrenRawOrder(String childPath, long ino, int type, byte[] name, PermissionStatus initPerm){
    INode inode = createChild(GPFSDetails.constructFileId(childPath, ino), type, name, initPerm,
            0L, (short) 1);
    GPFSINode.toGPFSFeature(inode).initGPFSFeature(childPath);
    childrenRawOrder.add(inode);
    inode.setParent(this);

    return inode;
  }

  // Reads this directory's modification time through a pooled stat buffer, which is returned in
  // finally; on IOException the initTimeSpec object is returned instead.
  private GPFSFileStatus.TimeSpec getModifiedTime(){
    GPFSFileStatus.TimeSpec modifiedTime = GPFSFileStatus.TimeSpec.initTimeSpec;
    ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
    try {
      // Resets the pooled buffer's position and limit before the native call writes into it.
      stat.clear();
      GPFSNative.getFileStatus(this.gNode.getFile(), stat);
      modifiedTime = GPFSFileStatus.getModifiedTimeSpec(stat);
    } catch (IOException e) {
      LOG.debug("Failed to get the filestatus for the directory. Using initial time." + e);
    } finally {
      GPFSFileStatus.releaseStatBuffer(stat);
    }
    return modifiedTime;
  }

  // Adds one entry that appeared on disk without rereading the whole directory: stats the path,
  // adds the child to both lists, then moves syncTime to the directory's current modification time
  // so the next syncChildren does not reload for this change.
  public void addNewChild(Path filePath) throws IOException {
    ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
    try{
      GPFSNative.getFileStatus(filePath.toFile().getAbsolutePath(), stat);

      PermissionStatus initPerm = getPermissionStatus();
      long ino = GPFSFileStatus.getINum(stat);
      int type = GPFSFileStatus.getDType(stat);
      byte[] name = filePath.getFileName().toString().getBytes();

      String dirPath = this.gNode.getFile();

      //construct child path
      String childName = DFSUtil.bytes2String(name);
      String childPath = Paths.get(dirPath, childName).toString();

      // Skip snapshot dirs
      if (childName.equals(".snapshot") || childName.equals(".snapshots")){
        return;
      }

      synchronized (this) {
        INode newNode = addFileToChildrenRawOrder(childPath, ino, type, name, initPerm);
        // A found index i becomes -i-1, the same encoded form searchChildren returns for a missing
        // name, so addChild always gets an encoded position; for example a found index 3 is passed
        // as -4.
        int idx = searchChildren(name);
        super.addChild(newNode, idx < 0 ? idx : -idx - 1);
      }
    } finally{
      GPFSFileStatus.releaseStatBuffer(stat);
    }

    // If the stat fails this stores the initTimeSpec object, which makes the next syncChildren
    // reload regardless of time.
    this.syncTime = getModifiedTime();
    LOG.debug("add New Child to dir: " + getFullPathName() + ", sync time: " + this.syncTime.toMillis());
  }

  // Removes the inode from the sorted list by name and from childrenRawOrder by equals, then
  // refreshes syncTime the same way addNewChild does.
  public void removeChildFromDir(INode inode) throws IOException {
    synchronized (this){
      int i = searchChildren(inode.getLocalNameBytes());
      if (i >= 0) {
        children.remove(i);
      }
      childrenRawOrder.remove(inode);
    }

    this.syncTime = getModifiedTime();
    LOG.debug("remove child from dir: " + getFullPathName() + ", sync time: " + this.syncTime.toMillis());
  }

  private void syncChildren(long fileSize) {
    // A non-root directory without a parent has been unlinked from the tree, so there is nothing
    // to reload.
    if (getParent() == null && !isRoot()) {
      //skip deleted directory
      return;
    }

    GPFSFileStatus.TimeSpec dirModifiedTime = getModifiedTime();
    // The identity check catches both a directory never synced and one whose last time lookup
    // failed.
    if (this.syncTime == GPFSFileStatus.TimeSpec.initTimeSpec ||
            dirModifiedTime.compareTo(this.syncTime) > 0) {

      final long tmBegin = Time.monotonicNow();
      final String dirPath = gNode.getFile();
      BlockingQueue<ByteBuffer> resultQueue = new LinkedBlockingQueue<>();
      // One eighth of the file size, clamped to at least 4 KiB and at most the configured maximum;
      // for example 4096 gives 512, raised to 4096, and 1 MiB gives 128 KiB unless the maximum is
      // lower.
      final int bufferSize =
              (int) Math.min(Math.max((fileSize >> 3), 4 * 1024), GPFSDetails.getMaxDirentBufferSize());

      GPFSINode.executor.submit(() -> {
        ByteBuffer buffer = null;
        try {
          int left;
          // Each round claims a fresh buffer and queues it; a positive return means more entries
          // remain, so another round follows. Ownership of each queued buffer passes to the
          // consumer, which releases it.
          do {
            buffer = GPFSNative.claimByteBuffer(bufferSize);
            left = GPFSNative.getDirents(dirPath, buffer);
            resultQueue.put(buffer);
          } while (left > 0);
        } catch (InterruptedException e) {
          //safe to skip
        } finally {
          try {
            // The sentinel is queued in finally so the consumer sees an end marker even when
            // reading stops early; the directory handle is closed only after the last read.
            resultQueue.put(GPFSNative.INVALIDBUFFER);
          } catch (InterruptedException e) {
            //safe to skip
          }
          final long elapsed = Time.monotonicNow() - tmBegin;
          if (elapsed > GPFSDetails.getPerfLogDurationThreshold()) {
            LOG.info("load {} time {}", dirPath, elapsed);
          }
          GPFSNative.closeDir(dirPath, null);
        }
      });

      final long childrenStart = Time.monotonicNow();

      final PermissionStatus initPerm = getPermissionStatus();
      // Clearing and refilling happen under the monitor so other synchronized methods do not
      // observe a partly filled list.
      synchronized (this) {
        this.childrenRawOrder.clear();
        try {
          while (true) {
            ByteBuffer dbuf = resultQueue.take();
            if (dbuf == GPFSNative.INVALIDBUFFER) {
              break;
            }
            // Buffer layout: an int entry count, then per entry a long ino, a short type, an int
            // name length and that many name bytes.
            int count = dbuf.getInt();
            try {
              while (count-- > 0) {
                long ino = dbuf.getLong();
                short type = dbuf.getShort();
                byte[] name = new byte[dbuf.getInt()];
                dbuf.get(name);

                //construct child path
                String childName = DFSUtil.bytes2String(name);
                String childPath = Paths.get(dirPath, childName).toString();

                // Skip snapshot dirs
                if (childName.equals(".snapshot") || childName.equals(".snapshots")){
                  continue;
                }
                addFileToChildrenRawOrder(childPath, ino, type, name, initPerm);
              }
              if (LOG.isDebugEnabled()) {
                LOG.debug("updateMeta fileid {} inum {} found child count {} buffer remaining {}",
                    getId(), GPFSDetails.getINumByFileId(getId()), childrenRawOrder.size(),
                    dbuf.remaining());
              }
            } finally {
              GPFSNative.releaseByteBuffer(dbuf);
            }
          }
          // The sorted list is a fresh copy of the raw order sorted by local name bytes, which
          // searchChildren's binary search depends on.
          this.children = new ArrayList<>(this.childrenRawOrder);

          Collections.sort(this.children, new Comparator<INode>() {
            @Override
            public int compare(INode n1, INode n2) {
              return n1.compareTo(n2.getLocalNameBytes());
            }
          });
          // Set only after the full rebuild; on interruption syncTime keeps its old value, so the
          // next call tries again.
          this.syncTime = dirModifiedTime;
        } catch (InterruptedException ie) {
          //safe to skip
        } finally {
          final long duration = (Time.monotonicNow() - childrenStart);
          if (duration > GPFSDetails.getPerfLogDurationThreshold()) {
            LOG.info("createChild {} time {}", dirPath, duration);
          }
          // Logged in finally, so it runs after interruption too; dividing elapsed milliseconds by
          // 1000 reports whole seconds, for example 2500 ms as 2.
          GPFSSlowOpLogger.logSlowOpFinishedMessage(dirPath, "syncChildren", this.children.size(),
              (Time.monotonicNow() - tmBegin) / 1000);
          LOG.debug("Sync Children Complete, dir: " + getFullPathName() + ", syncTime: " + this.syncTime.toMillis());
        }
      }
    } else {
      LOG.debug("Sync Bypassed, directory: " + getFullPathName() + ", modified time: " + dirModifiedTime.toMillis() +
              " - last sync performed: " + this.syncTime.toMillis());
    }
  }

  // Copies access time, modification time, owner and group from a stat buffer; permissions and
  // size are not touched here.
  public void updateInodeFromStat(INode inode, ByteBuffer stat) {
    inode.setAccessTime(GPFSFileStatus.getAccessTime(stat));
    inode.setModificationTime(GPFSFileStatus.getModifiedTime(stat));
    inode.setUser(GPFSFileStatus.getOwner(stat));
    inode.setGroup(GPFSFileStatus.getGroup(stat));
  }

  // Refreshes metadata of children in the window from start to start plus totalInodesToProcess of
  // childrenRawOrder. Instances pull indices from the shared atomic cursor, so several of them
  // split the window without further coordination. Each returns the inodes it could not refresh,
  // which the caller drops from the listing.
  private class RefreshMetaData implements Callable<List<INode>> {
    private int totalInodesToProcess, start;
    private long ops;

    public RefreshMetaData(int totalInodesToProcess, long ops, int start) {
      this.totalInodesToProcess = totalInodesToProcess;
      this.ops = ops;
      this.start = start;
    }

    @Override
    public List<INode> call() {
      final List<INode> removedList = new ArrayList<>(totalInodesToProcess);
      final ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
      try {
        LOG.debug("enter={} node={}", Thread.currentThread(), this);
        // The first index is claimed before the loop and every later one in the finally block, so
        // each continue still advances the cursor and the loop cannot stall on one index.
        int currentIndex = childrenRawOrderCurrentIndex.getAndIncrement();
        final int endingIndex = start + totalInodesToProcess;
        // The window end and the list's current size both bound the loop; an index past the end
        // from concurrent removal is caught as IndexOutOfBoundsException below.
        while (currentIndex < endingIndex &&
            currentIndex < childrenRawOrder.size()) {
          INode inode = null;
          try {
            inode = childrenRawOrder.get(currentIndex);
            if (inode == null) {
              LOG.debug("UpdateMeta value at index: " + currentIndex + " is null, total to process: " +
                      totalInodesToProcess);
              continue;
            }
            GPFSINode gNode = GPFSINode.toGPFSINode(inode);
            if (gNode == null) {
              LOG.debug("UpdateMeta GPFS INode feature not initialized. inode: " + inode.getId());
              // A child without a GPFS feature cannot be refreshed and is dropped from the
              // returned page.
              removedList.add(inode);
              continue;
            }
            stat.clear();
            // A full stat is taken only when ctime or mtime differ from the values recorded at the
            // child's last update; otherwise the child is left as is.
            if (GPFSNative.isCMTimeChanged(gNode.getFile(),
                gNode.getUpdateCTime(), gNode.getUpdateMTime())) {
              gNode.stat(stat, false);
              updateInodeFromStat(gNode.getInode(), stat);
              gNode.updateMeta(stat, ops);
            }
          } catch (IndexOutOfBoundsException ioe) {
            LOG.debug("INode was removed from childrenRawOrder during the inode retrieval.");
          } catch (IOException gie) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("updateMeta inode {} got unknown execution error: {}", gNode.getFile(), gie);
            }
            // A child whose stat fails is reported back so it is left out of the listing.
            removedList.add(inode);
          } finally {
            currentIndex = childrenRawOrderCurrentIndex.getAndIncrement();
          }
        }
      } finally {
        LOG.debug("exit={} node={}", Thread.currentThread(), this);
        GPFSFileStatus.releaseStatBuffer(stat);
      }
      return removedList;
    }
  }

  // Returns the index just after the child whose key equals startAfter, or 0 for a null or empty
  // startAfter, and throws DirectoryListingStartAfterNotFoundException when no child matches. For
  // example raw order a, b, c with startAfter b gives 2.
  private int nextChild(final byte[] startAfter) throws DirectoryListingStartAfterNotFoundException {
    final int start;
    if (startAfter != null && startAfter.length != 0) {
      final Optional<INode> childInode = childrenRawOrder.stream()
          .filter(e -> Arrays.equals(e.getKey(), startAfter))
          .findFirst();
      start = childrenRawOrder.indexOf((childInode.orElseThrow(() ->
          new DirectoryListingStartAfterNotFoundException("Can't find startAfter " + DFSUtil.bytes2String(startAfter)))))+1;
    } else {
      start = 0;
    }
    return start;
  }

  // Runs under the directory's monitor from updateChildren: reloads children if needed, finds the
  // page start, refreshes the page in parallel, fills content with the page and returns how many
  // children follow it.
  private int updateChildrenInt(final byte[] startAfter, final int length,
                                final long ops, final List<INode> content)
      throws IOException, DirectoryListingStartAfterNotFoundException {
    // 4 KiB yields the minimum buffer size in syncChildren: 4096 shifted right by 3 is 512, raised
    // to 4096.
    syncChildren(4 * 1024); // sync childen with estimated filesize 4K
    if (childrenRawOrder.isEmpty()) {
     return 0;
    }
    final int start = nextChild(startAfter);
    // The preload runs only for the first page of a directory larger than the configured
    // threshold.
    if (start == 0 && childrenRawOrder.size() > GPFSDetails.getScandirDueToLookupThreshold()) {
      preloadForLookup();
    }

    childrenRawOrderCurrentIndex.set(start);

    // For example 1000 children, start 200 and length 300 give a page of 300 and a remaining count
    // of 500; a start equal to the size gives a page of 0.
    int totalInodesToProcess = Math.min(childrenRawOrder.size() - start, length);

    int remainingCount = childrenRawOrder.size() - start - totalInodesToProcess;

    //total threads possible, tunable
    final int threadCapacity = GPFSDetails.getUpdateThreadCountFactorPerDir();
    // One task per threadCapacity children, rounded up and capped; a page of 300 with capacity 100
    // gives 3 tasks, and an empty page gives none.
    int threadCount = Math.min(GPFSDetails.getMaxUpdateThreadCountPerDir(),
        (totalInodesToProcess + threadCapacity - 1) / threadCapacity);

    ArrayList<Future<List<INode>>> futures = new ArrayList<Future<List<INode>>>(threadCount);
    for (int i = 0; i < threadCount ; i++) {
      // Every task gets the same window; they divide it through the shared cursor rather than by
      // fixed sub-ranges.
      futures.add(AbstractTask.UPDATE_CHILDREN_EXECUTOR.submit(new RefreshMetaData(totalInodesToProcess, ops, start)));
    }
    // let the futures complete
    List<INode> removedList = new ArrayList<>(totalInodesToProcess);
    for (Future<List<INode>> future : futures) {
      try {
        // Blocks until each task ends; an interruption or task failure is rethrown as IOException.
        removedList.addAll(future.get());
      } catch (InterruptedException | ExecutionException ie) {
        throw new IOException("UpdateChildren by thread failed.", ie);
      }
    }
    //Fix others add to the list
    int toIndex = Math.min(start + totalInodesToProcess, childrenRawOrder.size());
    content.addAll(childrenRawOrder.subList(start, toIndex));
    //Remove from the list
    content.removeAll(removedList);

    return remainingCount;
  }

  // Lists one page of children after startAfter into content, which must be empty; ops must not
  // contain the Children bit and length must be positive. Returns the number of children after the
  // page. The monitor is held for the whole call, including while waiting on the worker tasks.
  public int updateChildren(byte[] startAfter, int length, long ops, List<INode> content)
      throws IOException {
    Preconditions.checkArgument(!GPFSBitSet.contains(ops, GPFSINode.OP.Children));
    Preconditions.checkArgument(length > 0);
    Preconditions.checkArgument(content.isEmpty());
    LOG.debug("updateChildren {} op {} children start {} length {}",
        this.gNode.getFile(),ops, startAfter,length);

    int remaining = 0;
    final long tmStart = Time.monotonicNow();
    synchronized (this) {
      remaining = updateChildrenInt(startAfter, length, ops, content);
    }
    final long last = (Time.monotonicNow() - tmStart);
    if (last > GPFSDetails.getPerfLogDurationThreshold()) {
      LOG.info("updateChildren {} time {}", this.gNode.getFile(), last);
    }

    return remaining;
  }

  @Override
  public void initGPFSFeature(String file) {
    // The anonymous GPFSINode supplies directory-specific hooks: clearing children on reset,
    // adding a child from a stat result, reloading on mtime change, and returning this directory
    // as its inode.
    this.gNode = new GPFSINode(file) {
      @Override
      protected void resetContentStateInt() {
        // directory needs to get children
        synchronized (GPFSINodeDirectoryV0.this) {
          // Clears childrenRawOrder under the directory's monitor.
          GPFSINodeDirectoryV0.this.childrenRawOrder.clear();
        }
      }

      @Override
      public INode addFromStat(byte[] childname, ByteBuffer statBuffer) {
        String childPath = this.getFile() + File.separatorChar  +
                DFSUtil.bytes2String(childname);
        long inum = GPFSFileStatus.getINum(statBuffer);
        PermissionStatus initPerm = new PermissionStatus(GPFSFileStatus.getOwner(statBuffer),
            GPFSFileStatus.getGroup(statBuffer),
            new FsPermission(GPFSFileStatus.getPermission(statBuffer)));

        // The id comes from the full child path and the inode number, so a name reused by a
        // different file yields a different id.
        long fileid = GPFSDetails.constructFileId(childPath, inum);

        synchronized (GPFSINodeDirectoryV0.this) {
          int idx = GPFSINodeDirectoryV0.this.searchChildren(childname);
          INode curNode = null;
          if (idx >= 0) {
            curNode = GPFSINodeDirectoryV0.this.children.get(idx);
          }
          if (curNode!=null && curNode.getId() == fileid) {
            //only happens at same time, reuse
            LOG.trace("name={} reuse child={}", this, childPath);
            return curNode;
          } else {
            INode newNode = createChild(fileid,
                GPFSFileStatus.getDType(statBuffer),
                childname, initPerm,
                GPFSFileStatus.getBlockSize(statBuffer),
                GPFSFileStatus.getReplication(statBuffer));
            if (curNode != null && curNode.getId() != fileid) {
              LOG.trace("name={} replace child={} idx={}", this, childPath, idx);
              GPFSINodeDirectoryV0.this.children.remove(idx);
              //replace the old one
              idx = -idx-1;
            } else {
              LOG.trace("name={} add child={}", this, childPath);
            }
            GPFSINodeDirectoryV0.this.addChild(newNode, idx);
            GPFSINode.toGPFSFeature(newNode).initGPFSFeature(childPath);
            return newNode;
          }
        }
      }

      @Override
      public void handleMTimeChanged(ByteBuffer stat, long ops)
          throws PostponeContentUpdate {
        // getInode() is this directory, so this is the same monitor syncChildrenHandler takes, and
        // Java monitors allow the reentry.
        synchronized (this.getInode()) {
          if (!GPFSBitSet.contains(ops, OP.Children)) {
            // Without the Children op the reload is skipped by throwing the shared ignore_children
            // instance.
            throw PostponeContentUpdate.ignore_children;
          }
          LOG.debug("Reload children because of mtime change");
          syncChildrenHandler(GPFSFileStatus.getSize(stat));
        }
      }

      @Override
      public boolean stat(ByteBuffer statBuffer, boolean lease) throws IOException {
        // The lease argument is not used.
        return GPFSNative.getFileStatusFast(this.getFile(), false, statBuffer,
            GPFSFileStatus.TimeSpec.MIN_VALUE);
      }

      @Override
      public INode getInode() {
        return GPFSINodeDirectoryV0.this;
      }
    }; //this.gNode
  }

  @Override
  public GPFSINode getGPFSFeature() {
    return this.gNode;
  }

  @Override
  public void destroyAndCollectBlocks(INode.ReclaimContext reclaimContext) {
    LOG.warn("Not Implemented");
  }

  @Override
  public ContentSummaryComputationContext computeContentSummary(int snapshotId,
      ContentSummaryComputationContext summary) throws AccessControlException {
    LOG.warn("Not Implemented");
    return summary;
  }

  @Override
  void setQuota(BlockStoragePolicySuite bsps, long nsQuota, long ssQuota, StorageType type) {
    LOG.warn("Not Implemented");
  }

  @Override
  DirectoryWithQuotaFeature addDirectoryWithQuotaFeature(DirectoryWithQuotaFeature q) {
    LOG.warn("Not Implemented");
    return null;
  }

  @Override
  public DirectoryWithSnapshotFeature addSnapshotFeature(DirectoryWithSnapshotFeature.DirectoryDiffList diffs) {
    LOG.warn("Not Implemented");
    return null;
  }

  @Override
  public DirectorySnapshottableFeature getDirectorySnapshottableFeature() {
    LOG.warn("Not Implemented");
    return null;
  }

  @Override
  public boolean isSnapshottable() {
    return true;
  }

  @Override
  public void recordModification(int latestSnapshotId) {

  }

  protected GPFSDirectory getFSDirectory(){
    return null;
  }

  @Override
  public byte getStoragePolicyID() {
    return 0;
  }

  // Synchronized so a lookup does not run while a synchronized reload is replacing the sorted
  // list.
  @Override
  public synchronized INode getChild(byte[] name, int snapshotId) {
    return super.getChild(name, snapshotId);
  }

  @Override
  public final int getChildrenNum(int snapshotId) {
    // Counts childrenRawOrder, not the sorted list.
    return childrenRawOrder.size();
  }

  @Override
  public synchronized ReadOnlyList<INode> getChildrenList(int snapshotId) {
    // only the current state is supported
    Preconditions.checkArgument(snapshotId == 2147483646);
    return getChildrenListV0();
  }

  // Name-sorted list of child directories filled by updateSubDirs through addFromStatV0; it is
  // null until the first insert.
  private List<INode> dirChildren = null;

  // Returns a read-only copy of dirChildren, or an empty list when nothing was added yet, so
  // callers never see later changes.
  public synchronized ReadOnlyList<INode> getChildrenListV0 () {
    assert !GPFSDetails.isNativeRanger();
    // debug aid: dump the call stack for selected callers
    final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
    if (stack[3].getClassName().equals("FSPermissionChecker") &&
            stack[3].getClassName().equals("GPFSDirectory")) {
      for (StackTraceElement s : stack) {
        LOG.warn("{}: methold {}", s, s.getMethodName());
      }
    }
    if (dirChildren == null) {
      return ReadOnlyList.Util.emptyList();
    }
    List<INode> newList = new ArrayList<>(dirChildren);
    return ReadOnlyList.Util.asReadOnlyList(newList);
  }

  // Binary search over dirChildren by name bytes; returns null when the name is absent or the list
  // is still null.
  private INode getChildV0(byte[] name) {
    int i = searchChildrenV0(name);

    return i < 0 ? null : dirChildren.get(i);
  }

  private int searchChildrenV0(byte[] name) {
    return (dirChildren == null ? -1 : Collections.binarySearch(dirChildren, name));
  }

  // Returns the existing index without inserting when the name is already present; otherwise
  // inserts at the sorted position, sets this directory as parent and returns -1. For example
  // adding b to a, c searches to -2 and inserts at index 1; on a null list the search gives -1 and
  // the node goes to index 0.
  private int addDirChild(INode node) {
    int idx = searchChildrenV0(node.getLocalNameBytes());
    if (idx >= 0) {
      return idx;
    }
    if (dirChildren == null) {
      dirChildren = new ArrayList<>(2);
    }
    node.setParent(this);
    dirChildren.add(-idx - 1, node);
    return -1;
  }

  //return the existing child if it has the same id, otherwise the given node
  private synchronized INode addDirChildV0(INode node) {
    int idx = addDirChild(node);
    if (idx >= 0) {
      INode cur = dirChildren.get(idx);
      if (cur.getId() != node.getId()) {
        dirChildren.remove(idx);
        addDirChild(node);
      } else {
        node = cur;
      }
    }
    return node;
  }

  private INode addFromStatV0(byte[] childName, ByteBuffer stat) {
    // Only directory entries are added; for any other type this returns null.
    if (GPFSFileStatus.getDType(stat) != 4) { // not a directory
      return null;
    }
    String childPath = this.gNode.getFile() + File.separatorChar  +
            DFSUtil.bytes2String(childName);

    PermissionStatus perm =
          new PermissionStatus(GPFSFileStatus.getOwner(stat),
              GPFSFileStatus.getGroup(stat),
              new FsPermission(GPFSFileStatus.getPermission(stat)));
    if (LOG.isTraceEnabled()) {
      LOG.trace("parent={} add child={}", this, childPath);
    }

    long fileid = GPFSDetails.constructFileId(childPath, GPFSFileStatus.getINum(stat));
    INode newNode =
            new GPFSINodeDirectoryV0(fileid, childName, perm,
                    GPFSFileStatus.getModifiedTime(stat));
    INode oldNode = addDirChildV0(newNode);
    // The feature is bound only when the new node was actually inserted, not when an existing node
    // was returned.
    if (newNode == oldNode) {
      GPFSINode.toGPFSFeature(newNode).
              initGPFSFeature(childPath);
    }
    return oldNode;
  }

  // Reads entries in rounds through one 4 KiB buffer, cleared before each round. Each name missing
  // from dirChildren is stat'ed and added, and an existing child is re-stat'ed only when its ctime
  // changed. Both pooled buffers are released and the directory closed in finally.
  public void updateSubDirs() throws IOException {
    final ByteBuffer buffer =
        GPFSNative.claimByteBuffer(4 * 1024);
    final ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
    try {
      final String dirPath = this.gNode.getFile();
      int left = 0;
      do {
        buffer.clear();
        left = GPFSNative.getDirents(dirPath, buffer, true);
        final int count = buffer.getInt();
        synchronized (this) {
          for (int i = 0; i < count; i++) {
            // The inode number and type are read only to advance the buffer position; the type is
            // taken from the stat in addFromStatV0 instead.
            buffer.getLong();
            buffer.getShort();
            final byte[] childName = new byte[buffer.getInt()];
            buffer.get(childName);
            stat.clear();
            INode child = getChildV0(childName);
            if (child == null) {
              GPFSINode.fastStat(dirPath, childName, stat);
              child = addFromStatV0(childName, stat);
              // Updates the new child's metadata from the same stat with ops 0.
              GPFSINode.toGPFSINode(child).updateMeta(stat, 0);
            } else if (GPFSNative.isCTimeChanged(
                GPFSINode.toGPFSINode(child).getFile(), GPFSINode.toGPFSINode(child).getUpdateCTime())) {
              GPFSINode.fastStat(dirPath, childName, stat);
              GPFSINode.toGPFSINode(child).updateMeta(stat, 0);
            }
          }
        }
      } while (left > 0);
    } finally {
      GPFSNative.releaseByteBuffer(buffer);
      GPFSFileStatus.releaseStatBuffer(stat);
      GPFSNative.closeDir(this.gNode.getFile(), null);
    }
  }
}
