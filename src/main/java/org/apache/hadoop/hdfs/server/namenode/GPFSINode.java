package org.apache.hadoop.hdfs.server.namenode;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.DFSUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GPFSINode implements Comparable<Long> {
  public static final Logger LOG = LoggerFactory.getLogger(GPFSINode.class);

  public static enum OP implements GPFSBitSet.BitValue {
    Children,
    IgnoreChildrenMeta,
    NewNode,
    RawChildrenOutOfSync,
    /**
     * changes of location, i.e. the content has been updated
     */
    Location,
    GetXATTR,
    BASIC;

    /**
     * Bits are taken from BIT_BUILDER as constants initialize, which is declaration order, so
     * reordering constants can change their values.
     */
    private final long bit = BIT_BUILDER.build();

    public long value() {
      return bit;
    }
  }

  public static final long noOps = GPFSBitSet.of();

  private static class StatThreadFactory implements ThreadFactory {
    private int id;

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, "statworker " + id++);
    }
  }

  public static final ExecutorService executor;

  static {
    // A count of -1 selects an unbounded cached pool; any other value sets a fixed pool size.
    final int cnt = GPFSDetails.getUpdateThreadCount();
    executor = cnt == -1 ? Executors.newCachedThreadPool(new StatThreadFactory())
        : Executors.newFixedThreadPool(cnt, new StatThreadFactory());

    if (LOG.isTraceEnabled()) {
      for (OP o : OP.values()) {
        LOG.trace("OP: {} -> {}", o, Long.toBinaryString(o.value()));
      }
    }

    final String rawPrefix =
        GPFSNative.XAttrNameSpace.getNameSpacePrefix(XAttr.NameSpace.RAW);
    // Guards the substring below. If the attribute name is not under the raw prefix, class
    // initialization fails instead of storing a wrong name.
    Preconditions.checkState(
        "raw.hdfs.crypto.encryption.zone"
            .startsWith(rawPrefix),
        "raw.hdfs.crypto.encryption.zone"
            + " is not in xattr namespace " + rawPrefix);
    // Kept without the namespace prefix because it is matched against XAttr.getName() together
    // with NameSpace.RAW.
    XATTR_ENCRYPTION_ZONE_NAME =
        "raw.hdfs.crypto.encryption.zone"
            .substring(rawPrefix.length());
  }
  public static final CopyOnWriteArrayList<INode> pendingForInodeMap =
      new CopyOnWriteArrayList<INode>();

  private static final String XATTR_ENCRYPTION_ZONE_NAME;

  private static boolean isAclEnabled;

  /**
   * Must run before metadata updates; until then isAclEnabled is false and ACLs are never
   * refreshed.
   */
  public static void init(FSDirectory dir) {
    isAclEnabled = dir.isAclsEnabled();

  }

  private final String file;

  public GPFSINode(String file) {
    this.file = file;
  }

  public abstract INode getInode();

  public static PermissionStatus getPermissionStatus(INode inode) {
    return inode.getPermissionStatus();
  }

  public String getFile() {
    return file;
  }

  @Override
  public int compareTo(Long o) {
    // Orders by inode id; a null argument throws on unboxing.
    return Long.compare(getInode().getId(), o);
  }

  @Override
  public String toString() {
    return file;
  }

  public static interface Feature extends INode.Feature {
    void initGPFSFeature(String file);

    GPFSINode getGPFSFeature();
  }

  public static class PostponeContentUpdate extends IOException {

    /**
     * Shared instances without stack traces, since fillInStackTrace returns this; they act as
     * signals, not diagnostics.
     */
    public static final PostponeContentUpdate good =
        new PostponeContentUpdate("good");
    public static final PostponeContentUpdate ignore_children =
        new PostponeContentUpdate("ignore children");
    public static final PostponeContentUpdate ignore_underconstruction =
        new PostponeContentUpdate("ignore under construction");
    public static final PostponeContentUpdate ignore_location =
        new PostponeContentUpdate("ignore location");

    private PostponeContentUpdate(String msg) {
      super(msg);
    }

    public PostponeContentUpdate(Throwable cause) {
      super(cause);
      // Reuses the cause's trace because this class never captures its own.
      super.setStackTrace(cause.getStackTrace());
    }

    @Override
    public Throwable fillInStackTrace() {
      return this;
    }
  }

  public static class BaseException extends IOException {
    public BaseException(String message) {
      super(message);
    }

    public BaseException(String message, Throwable cause) {
      super(message, cause);
    }

    public BaseException(Throwable cause) {
      super(cause);
    }
  }

  public static class UpdateMtimeException extends BaseException {
    public UpdateMtimeException(String message) {
      super(message);
    }

    public UpdateMtimeException(String message, Throwable cause) {
      super(message, cause);
    }

    public UpdateMtimeException(Throwable cause) {
      super(cause);
    }
  }

  public static class UpdateCtimeException extends BaseException {
    public UpdateCtimeException(String message) {
      super(message);
    }

    public UpdateCtimeException(String message, Throwable cause) {
      super(message, cause);
    }

    public UpdateCtimeException(Throwable cause) {
      super(cause);
    }
  }


  private GPFSNative.AtomicTimeSpec updateMTime = new GPFSNative.AtomicTimeSpec();

  private GPFSNative.AtomicTimeSpec updateCTime = new GPFSNative.AtomicTimeSpec();
  private long savedUpdateCTime;

  public void disableUpdate() {
    updateMTime.set(GPFSNative.TimeSpec.disableTimeSpec);
  }

  public boolean isUpdateDisabled() {
    // Reference comparison, so only the exact disableTimeSpec instance set by disableUpdate counts
    // as disabled.
    return updateMTime.get() == GPFSNative.TimeSpec.disableTimeSpec;
  }

  public GPFSNative.TimeSpec getUpdateMTime() {
    return updateMTime.get();
  }

  public GPFSNative.TimeSpec getUpdateCTime() {
    return updateCTime.get();
  }

  public void resetMTime() {
    updateMTime.set(GPFSNative.TimeSpec.initTimeSpec);
  }

  public void resetCTime() {
    updateCTime.set(GPFSNative.TimeSpec.initTimeSpec);
  }

  public int updateChildren(final int start, final int length, final long ops,
      final BlockingQueue<INode> out) throws IOException {
    // Only directories may call this; the base version reads nothing and returns 0.
    Preconditions.checkArgument(getInode().isDirectory());

    return 0;
  }

  public Future<Integer> updateDataAsync(final int start, final int length,
      final long ops, final BlockingQueue<INode> out) {
    final Callable<Integer> callable = new Callable<Integer>() {
      @Override
      public Integer call() throws IOException {
        return updateChildren(start, length, ops, out);
      }
    };
    return executor.submit(callable);
  }

  protected abstract void handleMTimeChanged(ByteBuffer stat, long ops)
      throws IOException;

  /**
   * update the meta of this INode from the given stat buffer
   *
   * @param stat the stat of the file
   * @param ops  Now which meta is need to update, this also can through outside
   *             influence, default means no need to update. The OP is just
   *             adding as a update condition the real need ops will calculate
   *             by this method
   * @throws UpdateCtimeException
   * @throws UpdateMtimeException
   */
  public void updateMeta(final ByteBuffer stat, final long ops)
      throws UpdateCtimeException, UpdateMtimeException {
    // trying to update a deleted file
    if (updateMTime.get().isDisabled()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("updateMeta for deleted inode={} is ignored",
            getInode().getId());
      }
      return;
    }

    // Reached only while updates are enabled; after disableUpdate every call returns before
    // reading the stat.
    final GPFSNative.TimeSpec newMTS = GPFSFileStatus.getModifiedTimeSpec(stat);
    final GPFSNative.TimeSpec newCTS = GPFSFileStatus.getChangedTimeSpec(stat);

    if (LOG.isTraceEnabled()) {
      LOG.trace(
          "inode={} name={} compare mtime={} compare ctime={} compare "
              + "new m/ctime={} ops={}",
          getInode().getId(), getInode(),
          updateMTime.get().compareTo(newMTS),
          updateCTime.get().compareTo(newCTS),
          newMTS.compareTo(newCTS),
          Long.toBinaryString(ops));
    }

    // we have either 4 cases
    // newMTS.after (updateMTime) && !newCTS.after (updateCTime)
    // newMTS.after (updateMTime) && newCTS.after (updateCTime)
    // !newMTS.after (updateMTime) && !newCTS.after (updateCTime)
    // !newMTS.after (updateMTime) && newCTS.after (updateCTime)

    // so this is a good indication whether we have a change in the content
    final GPFSNative.TimeSpec preMTS = this.updateMTime.setOnLittle(newMTS);
    // A non-null result means the stored time was advanced to the new stat value, and it is the
    // previous value that any failure path restores. Null means no advance, which skips the
    // content and metadata refresh below.
    final GPFSNative.TimeSpec preCTS = this.updateCTime.setOnLittle(newCTS);

    if (preMTS != null) {
      try {
        handleMTimeChanged(stat, ops);
      } catch (final IOException e) {
        // always revert the modification time,
        // so the posponed update will be applied as soon as possible
        updateMTime.set(preMTS);

        // A PostponeContentUpdate keeps the advanced ctime and falls through to the metadata
        // update. Any other failure also restores ctime and returns before handleCTimeChanged, so
        // both times are retried on the next stat.
        if (!(e instanceof PostponeContentUpdate)) {
          // 3rd party class does not allow use to update the mtime
          // revert ctime as well
          if (preCTS != null) {
            updateCTime.set(preCTS);
          }
          throw new UpdateMtimeException(
              e.getCause() != null ? e.getCause() : e);
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("postpone updateMeta inode={}, reason: {}",
                getInode().getId(), e.getMessage());
          }
          // defer the content update
        }
      }
    }

    long statusCmd = ops;

    // encryption zone flag
    if (GPFSDetails.isEncryptionEnabled()) {
      if (preCTS != null) {
        // With encryption enabled, a ctime advance forces an xattr reload, and without one a
        // caller's GetXATTR request is dropped. With encryption disabled the caller's ops pass
        // through unchanged.
        statusCmd = GPFSBitSet.of(statusCmd, OP.GetXATTR);
      } else {
        statusCmd = GPFSBitSet.remove(statusCmd, OP.GetXATTR); // remove getXATTR op
      }
    }

    // newMTS -> the new modification timestamp
    // newCTS -> the new change timestamp
    if (preCTS != null && (
        newMTS.compareTo(newCTS) != 0 || // mtime != ctime
            preCTS.compareTo(GPFSNative.TimeSpec.initTimeSpec) == 0 // first run
    )) {
      // BASIC is added only when ctime advanced and either mtime differs from ctime or the stored
      // ctime was still the initial value. Otherwise only ownership is rechecked in
      // updateMetaPartial.
      statusCmd = GPFSBitSet.of(statusCmd, OP.BASIC);
    }

    // Always called, even when ctime did not advance, so a GetXATTR bit left in statusCmd still
    // reloads xattrs.
    handleCTimeChanged(stat, preCTS, statusCmd);
  }

  private void handleCTimeChanged(final ByteBuffer stat, final GPFSNative.TimeSpec preCTS, long ops)
      throws UpdateCtimeException {
    try {
      final INode inode = getInode();

      // Inode fields are changed under the inode's monitor, so the times, owner, permission, ACL
      // and xattrs are updated as one step for code locking the same inode.
      synchronized (getInode()) {
        if (preCTS != null) {
          // those might not be updated, so update them regardless...
          inode.setAccessTime(GPFSFileStatus.getAccessTime(stat));
          inode.setModificationTime(GPFSFileStatus.getModifiedTime(stat));

          // setMetaAttributes
          if (GPFSBitSet.contains(ops, OP.BASIC)) {
            updateMetaFull(stat, updateCTime.get());
          } else {
            // just check for ownership changes
            updateMetaPartial(stat, updateCTime.get());
          }
        }

        if (GPFSBitSet.contains(ops, OP.GetXATTR)) {
          final List<XAttr> xAttrList = GPFSNative.listxattr(file);

          XAttrStorage.updateINodeXAttrs(inode, xAttrList, 2147483646);

          if (inode.isDirectory()) {
            for (XAttr attr : xAttrList) {
              if (attr.getNameSpace() == XAttr.NameSpace.RAW && XATTR_ENCRYPTION_ZONE_NAME.equals(attr.getName())) {
                // addIfAbsent keeps a directory queued once even if its xattrs are reloaded
                // repeatedly.
                pendingForInodeMap.addIfAbsent(inode);
              }
            }
          }

          if (LOG.isTraceEnabled()) {
            for (XAttr xattr : xAttrList) {
              LOG.trace("inode={} updateMeta attr={}", getInode().getId(), xattr);
            }
          }
        }
      }
    } catch (Throwable throwable) {
      // revert the change time if it was advanced,
      // so the posponed update will be applied as soon as possible
      if (preCTS != null) {
        updateCTime.set(preCTS);
      }
      throw new UpdateCtimeException(throwable.getCause() != null ? throwable.getCause() : throwable);
    }
  }

  private void updateMetaPartial(ByteBuffer stat, GPFSNative.TimeSpec newCTS) {
    final INode inode = getInode();
    final long time = newCTS.toMillis();

    // if we setup savedUpdateCTime at load time, it is faster, but in case
    // of down time mtime/ctime is different
    if (time - savedUpdateCTime > 10000) {
      // ownership changes are the only ones which can change ctime,
      // we have to worry about this only if we're currently do not have
      // full metadata locally
      inode.setUser(GPFSFileStatus.getOwner(stat));
      inode.setGroup(GPFSFileStatus.getGroup(stat));

      savedUpdateCTime = time;
    }
  }

  private void updateMetaFull(ByteBuffer stat, GPFSNative.TimeSpec newCTS) throws IOException {
    final long changedTime = newCTS.toMillis();
    final INode inode = getInode();
    final long permission = inode.getPermissionLong();
    final String owner;
    final String group;

    // if we setup savedUpdateCTime at load time, it is faster, but in case
    // of down time mtime/ctime is different
    if (changedTime != savedUpdateCTime) {
      owner = GPFSFileStatus.getOwner(stat);
      if (!inode.getUserName().equals(owner)) {
        inode.setUser(owner);
      }

      group = GPFSFileStatus.getGroup(stat);
      if (!inode.getGroupName().equals(group)) {
        inode.setGroup(group);
      }

      savedUpdateCTime = changedTime;
    }

    // Compares only the mode bits of the packed permission, so owner and group bits in the long
    // are ignored.
    if (INodeWithAdditionalFields.PermissionStatusFormat.MODE.BITS.retrieve(permission)
        != GPFSFileStatus.getPermission(stat)) {

      inode.setPermission(new FsPermission(GPFSFileStatus.getPermission(stat)));
    }

    // we do not distinguish between symlink ops, since it is actually
    // not possible to update them
    if (inode.isSymlink()) {
      // Symlinks keep no ACLs here, so the ACL reload is skipped for them.
      return;
    }

    if (isAclEnabled) {
      // handle also directories, since they might have default ACLs
      final List<AclEntry> aclEntries =
          GPFSNative.getAclEntryList(file, GPFSFileStatus.isDirectory(stat));

      AclStorage.updateINodeAcl(inode, aclEntries, 2147483646);

      if (LOG.isTraceEnabled()) {
        final AclFeature aclFeature = inode.getAclFeature();
        if (aclFeature != null) {
          for (int i = 0; i < aclFeature.getEntriesSize(); i++) {
            int n = aclFeature.getEntryAt(i);
            LOG.trace("inode={} updateMeta acl s={} t={} n={} p={}",
                getInode().getId(),
                AclEntryStatusFormat.getScope(n),
                AclEntryStatusFormat.getType(n),
                AclEntryStatusFormat.getName(n),
                AclEntryStatusFormat.getPermission(n));
          }
        }
      }
    }
  }

  public void updateMetaAsync(final ByteBuffer stat, final long ops) {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          updateMeta(stat, ops);
        } catch (final Exception e) {
          // it does not matter, we did not finished it, so the next attempt
          // will do
          // re-try
          LOG.warn("updateMetaAsync exception: " + e);
        } finally {
          // This variant takes ownership of the caller's buffer and always releases it, so the
          // caller must not use it after submitting.
          GPFSFileStatus.releaseStatBuffer(stat);
        }
      }
    });
  }

  public void updateMetaAsync(final long ops) {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        // Claims its own buffer and releases it in finally, whether the stat or the update fails.
        final ByteBuffer stat = GPFSFileStatus.claimStatBuffer();

        try {
          GPFSNative.getFileStatus(getFile(), stat);
          updateMeta(stat, ops);
        } catch (final Exception e) {
          // it does not matter, we did not finished it, so the next attempt
          // will do
          // re-try
          LOG.warn("updateMetaAsync error: {}", e);
        } finally {
          GPFSFileStatus.releaseStatBuffer(stat);
        }
      }
    });
  }

  public static void stat(INode parent, String childname, ByteBuffer stat)
      throws IOException {
    final StringBuilder sb =
        new StringBuilder(toGPFSINode(parent).getFile());

    sb.append(File.separatorChar).append(childname);

    GPFSNative.getFileStatus(sb.toString(), stat);
  }

  public static void stat(INode parent, byte[] childname, ByteBuffer stat) throws IOException {
    stat(parent, DFSUtil.bytes2String(childname), stat);
  }

  public static void stat(INode inode, ByteBuffer stat) throws IOException {
    GPFSNative.getFileStatus(toGPFSINode(inode).getFile(), stat);
  }

  public void delete() throws IOException {
    try {
      if (LOG.isTraceEnabled()) {
        LOG.trace("deleting node={} file={}", getInode(), getFile());
      }

      // A file already gone is logged rather than thrown, so deleting twice does not fail.
      Files.delete(Paths.get(getFile()));
    } catch (final NoSuchFileException e) {
      LOG.warn("no such file: {} has been deleted", getInode());
    }
  }

  protected abstract void resetContentStateInt();

  public void resetContentState() {
    // Clears the stored mtime before resetting content state, so the next stat is compared against
    // the initial value again.
    resetMTime();
    resetContentStateInt();
  }

  public static Feature toGPFSFeature(INode inode) {
    // Throws ClassCastException when the inode does not implement Feature.
    return (Feature) inode;
  }

  public static GPFSINode toGPFSINode(INode inode) {
    return toGPFSFeature(inode).getGPFSFeature();
  }
}
