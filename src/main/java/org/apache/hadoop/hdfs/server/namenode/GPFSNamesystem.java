/*
 * Runs the namenode namespace on a GPFS file system: it keeps the HDFS client protocol, but
 * applies namespace changes to real files through java.nio calls and GPFSNative, then updates the
 * in-memory inode tree to match. Many RPC handlers wrap the superclass call in a GPFSUtil bundle.
 * The bundle sets thread-local values for the length of the call: the path without its reserved
 * prefix, a client name or machine, a file id, or a status-command bit set. getBlockPoolId,
 * createNewBlock and makeLocatedBlock read those values back, so their results depend on running
 * inside such a bundle. Writing handlers take the namesystem write lock, resolve and
 * permission-check the path, change the file system, then fix the inodes. A GPFSRunTimeException
 * from the superclass is unwrapped to its IOException cause, mostly after a failed audit event;
 * other IOExceptions often go through GPFSException.translate.
 */
package org.apache.hadoop.hdfs.server.namenode;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.CryptoProtocolVersion;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclStatus;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.GPFSUtil;
import org.apache.hadoop.hdfs.protocol.AclException;
import org.apache.hadoop.hdfs.protocol.AlreadyBeingCreatedException;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.DSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DirectoryListing;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.LastBlockWithStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.protocol.SnapshotAccessControlException;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenSecretManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockInfoContiguous;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockInfoContiguousUnderConstruction;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeStorageInfo;
import org.apache.hadoop.metrics2.annotation.Metrics;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metrics(context="dfs")
public class GPFSNamesystem extends GPFSNamesystemBase {
  private static final Logger LOG = LoggerFactory.getLogger(GPFSNamesystem.class);
  /**
   * A separate logger whose name is prefixed with "rwlock." lets lock tracing be switched on apart
   * from the rest of this class's logging.
   */
  private static final Logger lockLOG = LoggerFactory.getLogger("rwlock." + GPFSNamesystem.class);

  public GPFSNamesystem(Configuration conf, FSImage fsimage, boolean ignoreRetryCache)
          throws IOException {
    // The superclass constructor runs first, because the GPFS setup below passes this.dir to
    // GPFSINode.init.
    super(conf, fsimage, ignoreRetryCache);
    GPFSNative.setFSConfig(true);
    GPFSINode.init(this.dir);
  }

  @Override
  public void readLock() {
    super.readLock();
    // The trace is written after the lock is acquired, so each entry marks a held lock. The
    // identity hash tells the entries of different namesystem instances apart.
    if (lockLOG.isTraceEnabled()) {
      lockLOG.trace("readLock " + System.identityHashCode(this));
    }
  }

  @Override
  public void readUnlock() {
    // Unlocks trace after the release, so a readLock entry and its readUnLock entry bracket the
    // time the lock was held.
    super.readUnlock();
    if (lockLOG.isTraceEnabled()) {
      lockLOG.trace("readUnLock " + System.identityHashCode(this));
    }
  }

  @Override
  public void writeLock() {
    super.writeLock();
    if (lockLOG.isTraceEnabled()) {
      lockLOG.trace("writeLock " + System.identityHashCode(this));
    }
  }

  @Override
  public void writeLockInterruptibly() throws InterruptedException {
    // If the wait is interrupted, the superclass throws before this point, so no trace is written
    // for a lock that was never taken.
    super.writeLockInterruptibly();
    if (lockLOG.isTraceEnabled()) {
      lockLOG.trace("writeLockInterruptibly " + System.identityHashCode(this));
    }
  }

  @Override
  public void writeUnlock() {
    // Every write handler below calls this from a finally block, so each writeLock trace line
    // should be followed by one of these.
    super.writeUnlock();
    if (lockLOG.isTraceEnabled()) {
      lockLOG.trace("writeUnLock " + System.identityHashCode(this));
    }
  }

  @Override
  public String getBlockPoolId() {
    // The thread-local path is set only inside a GPFSUtil bundle opened by a handler such as
    // getBlockLocations or appendFile. Outside one, the plain pool id is returned.
    String path = GPFSUtil.tls.path.get();
    if (path == null) {
      return super.getBlockPoolId();
    } else {
      // The pool id then carries the file's native location after a comma. For example, a base id
      // "BP-1", a primary root "/gpfs/fs0" and a path "/user/a/f" give "BP-1,/gpfs/fs0/user/a/f".
      // Every ExtendedBlock built through getExtendedBlock or appendFile inside the bundle carries
      // this longer id.
      return super.getBlockPoolId() + "," + GPFSDetails.getPrimaryRootDir() + path;
    }
  }

  @Override
  LocatedBlocks getBlockLocations(String clientMachine, String src, long offset, long length)
      throws IOException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("getBlockLocations clientMachine={} src={} offset={} length={}",
          clientMachine, src, offset, length);
    }

    // The bundle holds the reserved-prefix-free path, the client machine and a status command
    // asking for block locations. These stay in place while the superclass builds the located
    // blocks, and the bundle is closed when the block exits. A GPFSRunTimeException is recorded as
    // a failed "open" audit, and its IOException cause is thrown.
    try (Closeable c = GPFSUtil
        .buildBundleCloseable()
        .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
        .set(GPFSUtil.tls.clientMachine, clientMachine)
        .set(GPFSUtil.tls.statusCommand, GPFSBitSet.of(GPFSINode.OP.Location))
    ) {
      return super.getBlockLocations(clientMachine, src, offset, length);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "open", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public HdfsFileStatus startFile(
    String src, PermissionStatus permissions, String holder, String clientMachine,
    EnumSet<CreateFlag> flag, boolean createParent, short replication, long blockSize,
    CryptoProtocolVersion[] supportedVersions, boolean logRetryCache
  ) throws IOException {
    LOG.debug(
      "startFile src={} permissions={} holder={} clientMachine={} flag={} createParent={} " +
        "replication={} blockSize ={}",
      src, permissions, holder, clientMachine, flag, createParent, replication, blockSize
    );

    // Only the path goes into the bundle here, so getBlockPoolId can append it while the
    // superclass creates the file.
    try (Closeable c = GPFSUtil
      .buildBundleCloseable()
      .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
    ) {
      String nativeSrc = GPFSDirectory.toGPFSpath(src);
      // The block size is checked against the native path before any namespace change, so a size
      // the file system rejects fails the call before the superclass creates anything.
      GPFSDetails.verifyBlockSize(nativeSrc, blockSize);
      HdfsFileStatus status = super.startFile(src, permissions, holder, clientMachine,
        flag, createParent, replication, blockSize, supportedVersions, logRetryCache);
      if (LOG.isDebugEnabled()) {
        // The inode number comes from the file id through GPFSDetails. It is only looked up when
        // debug logging is on, because the lookup is extra work.
        LOG.debug("localname={} fileId={} inum={} perm={}", status.getLocalName(),
          status.getFileId(), GPFSDetails.getINumByFileId(status.getFileId()), status.getPermission());
      }
      return status;
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "create", src);
      throw e.getIOExceptionCause();
    }
  }

  /**
   * If the file is under construction, this either rejects the request or takes over the lease. It
   * rejects when the path's lease is the requesting holder's own lease, or when the writer's soft
   * limit has not expired. Otherwise it drops the old lease, commits or completes the last block and closes
   * the file. Files not under construction are left alone. The last inode must be an existing
   * file, and the caller holds the write lock.
   */
  void checkAndCloseLease(String op, String src, String holder, INodesInPath iip) throws IOException {
    // The caller has already checked that the last inode exists and is not a directory, so the
    // conversion to a file is expected to succeed.
    INodeFile myFile = iip.getLastINode().asFile();
    BlockInfoContiguous lastBlock = myFile.getLastBlock();
    if (myFile.isUnderConstruction()) {
      FileUnderConstructionFeature uc = myFile.getFileUnderConstructionFeature();
      LeaseManager.Lease oldLease = leaseManager.getLease(uc.getClientName());
      LeaseManager.Lease srcLease = leaseManager.getLeaseByPath(src);
      if (LOG.isDebugEnabled()) {
        LOG.debug("found client={} oldlease={} srclease={}", uc.getClientName(), oldLease, srcLease);
      }
      // The lease found by path is compared with the requesting holder's lease. If they match, the
      // holder is re-applying a lease it already owns, and that is refused.
      if (srcLease.equals(leaseManager.getLease(holder))) {
        throw new AlreadyBeingCreatedException(
            op + " this file lease is currently owned by "
                + uc.getClientName() + " is trying to re-apply lease");
      } else if (!oldLease.expiredSoftLimit()) {
        throw new AlreadyBeingCreatedException(
            op + " this file lease is currently owned by "
                + uc.getClientName() + " on " + uc.getClientMachine());
      }
      // The old holder's soft limit has expired: take over and close the file.
      leaseManager.removeLease(uc.getClientName(), src);
      // The last block must be committed or completed before toCompleteFile, because a file cannot
      // close with an open last block. The file keeps its current modification time.
      getBlockManager().commitOrCompleteLastBlock(myFile, lastBlock);
      myFile.toCompleteFile(myFile.getModificationTime());
    }
  }

  @Override
  LastBlockWithStatus appendFile(String src, String holder, String clientMachine,
    EnumSet<CreateFlag> flag, boolean logRetryCache) throws IOException {
    // Unlike most write handlers, append does the whole job here under the write lock instead of
    // delegating to the superclass. The bundle sets the path and a Location status command for the
    // duration.
    LOG.debug("appendFile src={} holder={} clientMachine={} flag={}", src, holder, clientMachine, flag);
    // The operation category is checked once before the lock for a fast refusal, and again inside
    // the lock, because the namenode state can change while this thread waits for it.
    checkOperation(NameNode.OperationCategory.WRITE);
    LocatedBlock lb = null;
    HdfsFileStatus stat = null;
    // Path components are split before the lock is taken. resolvePath later uses them to turn a
    // reserved path into an ordinary one.
    byte[][] pathComponents = FSDirectory.getPathComponentsForReservedPath(src);
    writeLock();
    LastBlockWithStatus status = null;
    try (Closeable c = GPFSUtil.buildBundleCloseable()
      .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
      .set(GPFSUtil.tls.statusCommand, GPFSBitSet.of(GPFSINode.OP.Location)))
    {
      final FSPermissionChecker pc = getPermissionChecker();
      checkOperation(NameNode.OperationCategory.WRITE);
      checkNameNodeSafeMode("Cannot append to file" + src);
      src = dir.resolvePath(pc, src, pathComponents);

      final boolean newBlock = flag.contains(CreateFlag.NEW_BLOCK);
      final INodesInPath iip = dir.getINodesInPath4Write(src);

      // Verify that the destination does not exist as a directory already
      final INode inode = iip.getLastINode();
      if (inode == null)
        throw new FileNotFoundException(
            "failed to append to non-existent file " + src + " for client " + clientMachine);
      if (inode.isDirectory()) {
        throw new FileAlreadyExistsException("Cannot append to directory " + src
            + "; already exists as a directory.");
      }
      if (dir.isPermissionEnabled()) {
        dir.checkPathAccess(pc, iip, FsAction.WRITE);
      }
      // valueOf turns the inode into a file. A non-file inode reaching this point fails here with
      // an IOException.
      final INodeFile myFile = INodeFile.valueOf(inode, src);
      final BlockInfoContiguous lastBlock = myFile.getLastBlock();
      // The last block must be complete before appending.
      if (lastBlock != null && !lastBlock.isComplete())
        throw new IOException("append: lastBlock=" + lastBlock + " of src=" + src + " is not completed yet.");

      // Opening an existing file for append - may need to recover lease.
      checkAndCloseLease("append()", src, holder, iip);

      // After any old lease has been recovered or refused, the file goes back under construction
      // for the new holder. A lease is then registered under the holder's client name for this
      // path.
      myFile.toUnderConstruction(holder, clientMachine);
      LeaseManager.Lease lease = leaseManager.addLease(myFile.getFileUnderConstructionFeature().getClientName(), src);
      LOG.debug("lease={} clientMachine={}", lease, clientMachine);

      // With NEW_BLOCK the client will always start a fresh block. The response then holds only
      // the identity of the current last block, with no datanodes, or nothing at all when the file
      // has no blocks.
      if (newBlock) {
        if (lastBlock == null) {
          lb = (LocatedBlock) null;
        } else {
          ExtendedBlock blk = new ExtendedBlock(this.getBlockPoolId(), lastBlock);
          lb = new LocatedBlock(blk, new DatanodeInfo[0]);
        }
      } else if (lastBlock == null || lastBlock.getNumBytes() == myFile.getPreferredBlockSize()) {
        lb = (LocatedBlock) null;
      } else {
        int replication = myFile.getFileReplication();
        DatanodeStorageInfo[] targets = getBlockManager().getStorages(lastBlock);
        // A partial last block is reopened where it already lives. If fewer storages hold it than
        // the file's replication, more targets are chosen for the shortfall. For example,
        // replication 3 with 1 storage asks for 2 more, and the returned array replaces the
        // original.
        if (targets.length < myFile.getFileReplication()) {
          DatanodeDescriptor clientNode = this.getClientNode(clientMachine);
          targets = getBlockManager().chooseTarget4AdditionalDatanode(src,
              replication - targets.length, clientNode, Arrays.asList(targets),
              (Set) null, myFile.getPreferredBlockSize(), myFile.getStoragePolicyID());
        }
        // setLastBlock turns the last block back into an under-construction block on the chosen
        // targets. Its generation stamp then goes into the located block, which gets a WRITE token
        // so the client can write to those targets.
        BlockInfoContiguousUnderConstruction ucBlock =
            myFile.setLastBlock(lastBlock, targets);
        ExtendedBlock blk = new ExtendedBlock(this.getBlockPoolId(), ucBlock);
        lb = new LocatedBlock(blk, targets, ucBlock.getGenerationStamp(), false);
        this.getBlockManager().setBlockToken(lb, BlockTokenSecretManager.AccessMode.WRITE);
      }

      // The file status is read after the inode has been converted, so it reflects the
      // under-construction state.
      stat = FSDirStatAndListingOp.getFileInfo(dir, src, false, FSDirectory.isReservedRawName(src), true);

      if (!myFile.isUnderConstruction()) {
        throw new IOException("append: file=" + myFile + " is not under construction.");
      } else {
        if (lb != null && NameNode.stateChangeLog.isDebugEnabled()) {
          NameNode.stateChangeLog.debug("DIR* NameSystem.appendFile: file " + src + " for " + holder + " at " + clientMachine + " block " + lb.getBlock() + " block size " + lb.getBlock().getNumBytes());
        }

        logAuditEvent(true, "append", src);
        status = new LastBlockWithStatus(lb, stat);
      }
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "append", src);
      throw GPFSException.translate(e.getIOExceptionCause());
    } catch (IOException e) {
      logAuditEvent(false, "append", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }

    return status;
  }

  @Override
  ExtendedBlock getExtendedBlock(Block blk) {
    // This goes through the overridden getBlockPoolId, so inside a bundle that holds a path, the
    // block's pool id gains the path suffix.
    return new ExtendedBlock(getBlockPoolId(), blk);
  }

  @Override
  LocatedBlock getAdditionalBlock(
      String src, long fileId, String clientName, ExtendedBlock previous,
      Set<Node> excludedNodes, List<String> favoredNodes
  ) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("getAdditionalBlock src={} fileId={} inum={} excluded={} favored={}", src,
        fileId, GPFSDetails.getINumByFileId(fileId), excludedNodes, favoredNodes);
    }

    // The file id placed in the bundle is what createNewBlock reads when the superclass allocates
    // the block. Calling that allocation outside this bundle makes createNewBlock throw.
    try (Closeable c = GPFSUtil.buildBundleCloseable()
        .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
        .set(GPFSUtil.tls.fileId, fileId)
        .set(GPFSUtil.tls.clientName, clientName))
    {
      return super.getAdditionalBlock(src, fileId, clientName, previous, excludedNodes, favoredNodes);
    } catch (GPFSRunTimeException e) {
      throw e.getIOExceptionCause();
    }
  }

  @Override
  FSNamesystem.FileState analyzeFileState(
      String src, long fileId, String clientName,
      ExtendedBlock previous, LocatedBlock[] onRetryBlock
  ) throws IOException {
    // The previous block arrives with a pool id that may carry a path suffix. It is reset to the
    // value getRealBlockPoolId reports, keeping the same local block, before the superclass checks
    // the file's state against it.
    if (previous != null) {
      previous.set(previous.getRealBlockPoolId(), previous.getLocalBlock());
    }
    return super.analyzeFileState(src, fileId, clientName, previous, onRetryBlock);
  }

  @Override
  public boolean setReplication(String src, short replication) throws AccessControlException,
          DSQuotaExceededException, FileNotFoundException, SafeModeException,
          UnresolvedLinkException, SnapshotAccessControlException, IOException {
    LOG.debug("setReplication src={} replication={}", src, replication);
    checkOperation(NameNode.OperationCategory.WRITE);
    boolean result = false;
    INode iNode = null;
    writeLock();
    try {
      // The native path is computed first because the requested replication is checked against the
      // file system before anything changes.
      final String nativeSrc = GPFSDirectory.toGPFSpath(src);
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      if (LOG.isDebugEnabled()) {
        LOG.debug("caller {}", pc.getUser());
      }
      // verifyReplication returns the value that is actually used, so the replication stored and
      // set below may differ from what the client asked for.
      replication = GPFSDetails.verifyReplication(nativeSrc, replication);
      final INodesInPath iip = dir.getINodesInPath4Write(src);

      if (dir.isPermissionEnabled()) {
        dir.checkPathAccess(pc, iip, FsAction.WRITE);
      }

      iNode = iip.getLastINode();
      if (iNode == null) {
        throw new FileNotFoundException(src + " doesn't exist.");
      }
      // The replication is set on the native file first. The inode's replication is only updated
      // when that succeeds and the path is a file, so a directory always gives false and a failed
      // audit.
      result = GPFSDetails.setReplication(
        GPFSDirectory.getFullPathName(iNode), replication, true);
      if (result && iNode.isFile()) {
        ((INodeFile) iNode).setFileReplication(replication);
        if (iNode instanceof GPFSINodeFile) {
          // Cached content state is reset on GPFS file inodes so later summaries are computed
          // again with the new replication.
          GPFSINode.toGPFSINode(iNode).resetContentState();
        }
        logAuditEvent(true, "setReplication", src);
      } else {
        result = false;
        logAuditEvent(false, "setReplication", src);
      }
    } catch (IOException e) {
      logAuditEvent(false, "setReplication", src);
      // FileNotFoundException is mapped to a message naming the requested path. Other IOExceptions
      // are translated with their own message.
      Map<Class, String> msgs = new HashMap<>();
      msgs.put(FileNotFoundException.class, "File doesn't exist: " + src);
      throw GPFSException.translate(e, msgs);
    } finally {
      this.writeUnlock();
    }
    return result;
  }

  @Override
  public void setPermission(String src, FsPermission permission) throws IOException {
    LOG.debug("setPermission src={} permission={}", src, permission);
    try {
      super.setPermission(src, permission);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "setPermission", src);
      Throwable cause = e.getCause();
      // A FileSystemException cause is what java.nio raises for a refused or failed file operation
      // on the native path. It is reported to the client as an AccessControlException, and every
      // other cause is rethrown as its IOException.
      if (cause != null && cause instanceof FileSystemException) {
        LOG.debug(e.getMessage());
        throw new AccessControlException(cause);
      } else {
        throw e.getIOExceptionCause();
      }
    }
  }

  @Override
  public void setOwner(String src, String username, String groupname)
          throws AccessControlException,
          FileNotFoundException, SafeModeException, UnresolvedLinkException,
          SnapshotAccessControlException, IOException {
    LOG.debug("setOwner src={} username={} groupname={}", src, username, groupname);
    checkOperation(NameNode.OperationCategory.WRITE);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      if (LOG.isDebugEnabled()) {
        LOG.debug("caller: {}", pc.getUser());
      }
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      // The caller must own the path. After that, a non-superuser may only name themselves as
      // owner and a group they belong to, and a null username or group skips that part of the
      // check.
      dir.checkOwner(pc, iip);
      INode inode = iip.getLastINode();
      if (inode == null) {
        throw new FileNotFoundException(src + " doesn't exist.");
      }
      if (!pc.isSuperUser()) {
        if (username != null && !pc.getUser().equals(username)) {
          throw new AccessControlException("Non-super user cannot change owner");
        }
        if (groupname != null && !pc.containsGroup(groupname)) {
          throw new AccessControlException("User does not belong to " + groupname);
        }
      }
      // The ownership change is applied to the native file behind the inode, found through its
      // GPFS view.
      dir.setOwnerInternal(Paths.get(GPFSINode.toGPFSINode(inode).getFile()), username, groupname);
    } catch (FileSystemException e) {
      logAuditEvent(false, "setOwner", src);
      LOG.debug(e.getMessage());
      throw new AccessControlException(e);
    } catch (IOException e) {
      logAuditEvent(false, "setOwner", src);
      Map<Class, String> msgs = new HashMap<>();
      msgs.put(FileNotFoundException.class, "File doesn't exist: " + src);
      msgs.put(UserPrincipalNotFoundException.class,
              "Cannot find user " + username + " or group " + groupname);
      throw GPFSException.translate(e, msgs);
    } finally {
      this.writeUnlock();
    }
    // The success audit runs only after the lock is released, and only when nothing was thrown.
    logAuditEvent(true, "setOwner", src);
  }

  @Override
  public boolean abandonBlock(ExtendedBlock b, long fileId, String src, String holder)
      throws AccessControlException, FileNotFoundException,
      UnresolvedLinkException, IOException
  {
    // Only the client name is placed in the bundle here. No path is set, so getBlockPoolId returns
    // the plain id during this call.
    try (Closeable c = GPFSUtil.buildBundleCloseable().set(GPFSUtil.tls.clientName, holder)) {
      return super.abandonBlock(b, fileId, src, holder);
    }
  }

  @Override
  LocatedBlock makeLocatedBlock(Block blk, DatanodeStorageInfo[] locs, long offset)
      throws IOException
  {
    LocatedBlock lb = super.makeLocatedBlock(blk, locs, offset);
    if (LOG.isDebugEnabled()) {
      LOG.debug("block={} offset={} timestamp={}", lb, offset, blk.getGenerationStamp());
    }
    // These checks run only with assertions enabled. They require a bundle path to be set, so
    // block pool ids carry the file's location, and the new block's pool id to agree with
    // getBlockPoolId.
    assert GPFSUtil.tls.path.get() != null;
    assert lb.getBlock().getBlockPoolId().equals(getBlockPoolId());
    return lb;
  }

  @Override
  LocatedBlock getAdditionalDatanode(String src, long fileId,
      final ExtendedBlock blk, final DatanodeInfo[] existings,
      final String[] storageIDs, final Set<Node> excludes,
      final int numAdditionalNodes, final String clientName
  ) throws IOException {

    if (LOG.isDebugEnabled()) {
      LOG.debug("getAdditionalDatanode src={} fileId={} inum={} clientName={} ", src, fileId,
        GPFSDetails.getINumByFileId(fileId), clientName);
    }

    // The bundle sets the path and client name while the superclass picks extra datanodes for a
    // block being written.
    try (Closeable c = GPFSUtil
      .buildBundleCloseable()
      .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
      .set(GPFSUtil.tls.clientName, clientName)
    ) {
      return super.getAdditionalDatanode(src, fileId, blk, existings, storageIDs, excludes, numAdditionalNodes, clientName);
    }
  }

  @Override
  boolean completeFile(String srcArg, final String holder, final ExtendedBlock last,
      long fileId)
      throws SafeModeException, UnresolvedLinkException, IOException
  {
    checkOperation(NameNode.OperationCategory.WRITE);
    if (LOG.isDebugEnabled()) {
      LOG.debug("completeFile src={} holder={} fileId={} inum={} last={} numbytes={}", srcArg, holder,
        fileId, GPFSDetails.getINumByFileId(fileId), last, last == null ? 0 : last.getNumBytes());
    }
    // Completion is done here under the write lock with a bundle holding the path and holder. It
    // is not delegated to the superclass.
    this.writeLock();

    try (Closeable c = GPFSUtil.buildBundleCloseable()
        .set(GPFSUtil.tls.path, this.dir.dropReservedPath(srcArg))
        .set(GPFSUtil.tls.clientName, holder)
    ) {
      checkOperation(NameNode.OperationCategory.WRITE);

      INode inode = null;
      final String ident = srcArg + " (inode " + fileId + ")";

      // The file is looked up by id first. When the id is unknown, the path is tried next. A file
      // found that way that is not under construction is put back under construction for the
      // holder, with an empty client machine, so completion can go on below.
      inode = this.dir.getInode(fileId);
      if (inode == null) {
        INodesInPath iip = this.dir.getINodesInPath(srcArg, true);
        inode = iip.getLastINode();
        if (inode == null) {
          LeaseManager.Lease lease = this.leaseManager.getLease(holder);
          throw new LeaseExpiredException("No lease on " + ident
              + ": File does not exist. " + (lease != null ? lease.toString() : "Holder " + holder + " does not have any open files."));
        } else {
          if (!inode.asFile().isUnderConstruction()) {
            inode.asFile().toUnderConstruction(holder, "");
          }
        }
      }

      // The inode must be a regular file. Otherwise the holder's lease, if it has one, is included
      // in a LeaseExpiredException.
      if (!inode.isFile()) {
        LeaseManager.Lease lease = this.leaseManager.getLease(holder);
        throw new LeaseExpiredException("No lease on " + ident
            + ": INode is not a regular file. " + (lease != null ? lease.toString() : "Holder " + holder + " does not have any open files."));
      }
      final INodeFile pendingFile = inode.asFile();
      if (!pendingFile.isUnderConstruction()) {
        final BlockInfoContiguous realLastBlock = inode.asFile().getLastBlock();
        // A closed file whose last block has the same id and generation stamp as the client's last
        // block means a retried completion, which reports success. Any other closed file means the
        // caller has no lease on it.
        if (Block.matchingIdAndGenStamp(ExtendedBlock.getLocalBlock(last), realLastBlock)) {
          NameNode.stateChangeLog.info("DIR* completeFile: request from " + holder
              + " to complete inode " + fileId + "(" + srcArg
              + ") which is already closed. But, it appears to be an RPC retry. Returning success");
          return true;
        } else {
          LeaseManager.Lease lease = this.leaseManager.getLease(holder);
          throw new LeaseExpiredException("No lease on " + ident
              + ": File is not open for writing. " + (lease != null ? lease.toString() : "Holder " + holder + " does not have any open files."));
        }
      } else if (!checkFileProgress(srcArg, pendingFile, false)) {
        return false;
      }
      // The last block is committed using the local block the client reports, which carries the
      // client's final length.
      this.getBlockManager().commitOrCompleteLastBlock(pendingFile, ExtendedBlock.getLocalBlock(last));
      if (!checkFileProgress(srcArg, pendingFile, true)) {
        return false;
      } else {
        FileUnderConstructionFeature uc = pendingFile.getFileUnderConstructionFeature();
        // The lease is removed under the client name held by the under-construction feature, then
        // the file is marked complete with its current modification time.
        Preconditions.checkArgument(uc != null);
        leaseManager.removeLease(uc.getClientName(), srcArg);
        pendingFile.toCompleteFile(pendingFile.getModificationTime());
        return true;
      }
    } finally {
      this.writeUnlock();
    }
  }

  @Override
  BlockInfoContiguous saveAllocatedBlock(String src, INodesInPath inodesInPath,
                                         Block newBlock, DatanodeStorageInfo[] targets) throws IOException {
    assert hasWriteLock();
    // The new block is attached to the file's inode with its targets. The caller must already hold
    // the write lock.
    BlockInfoContiguous b = dir.addBlock(src, inodesInPath, newBlock, targets);
    NameNode.stateChangeLog.debug("BLOCK* allocate " + b + " for " + src);
    /* no persisting metadata to disk */
    return b;
  }

  @Override
  Block createNewBlock() throws IOException {
    assert hasWriteLock();
    // The file id comes from the bundle set in getAdditionalBlock. Zero means no id was set, and
    // that fails the allocation.
    long fildId = GPFSUtil.tls.fileId.get();
    if (fildId == 0) {
      throw new GPFSRunTimeException("file id is not cached in thread local");
    }
    INodeFile node = dir.getInode(fildId).asFile();
    BlockInfoContiguous bc = node.getLastBlock();
    // The generation stamp carries the block's start offset within the file.
    long blockStartOffset = bc != null ? bc.getGenerationStamp() + node.getPreferredBlockSize() : 0;
    // The block id is the file id itself, and the length starts at 0.
    Block b = new Block(fildId, 0, blockStartOffset);

    return b;
  }

  @Override
  void concat(String target, String[] srcs, boolean logRetryCache)
      throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("concat target={} srcs={}", target, srcs);
    }
    checkOperation(NameNode.OperationCategory.WRITE);
    // An empty target or an empty source list is refused before the lock is taken.
    Preconditions.checkArgument(!target.isEmpty(), "Target file name is empty");
    Preconditions.checkArgument(srcs != null && srcs.length > 0, "No sources given");
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      checkNameNodeSafeMode("Cannot concat " + target);
      final FSPermissionChecker pc = getPermissionChecker();
      // The target must be a writable, closed file. Each source must be a readable, closed file
      // whose parent is writable, because the source is removed afterwards.
      final INodesInPath targetIIP = dir.getINodesInPath4Write(target);
      if (dir.isPermissionEnabled()) {
        dir.checkPathAccess(pc, targetIIP, FsAction.WRITE);
      }
      // check the target
      final INodeFile targetNode = INodeFile.valueOf(targetIIP.getLastINode(), target);
      if (targetNode.isUnderConstruction()) {
        throw new HadoopIllegalArgumentException(
          "concat: target file " + target + " is under construction");
      }

      String[] fullSrcs = new String[srcs.length];
      INodesInPath[] srcIIPs = new INodesInPath[srcs.length];

      for (int i = 0; i < srcs.length; i++) {
        final INodesInPath iip = dir.getINodesInPath4Write(srcs[i]);
        if (pc != null && dir.isPermissionEnabled()) {
          dir.checkPathAccess(pc, iip, FsAction.READ);
          dir.checkParentAccess(pc, iip, FsAction.WRITE);
        }
        INodeFile n = INodeFile.valueOf(iip.getLastINode(), srcs[i]);
        if (n.isUnderConstruction()) {
          throw new HadoopIllegalArgumentException("concat: source file " + n + " is under construction");
        }
        // The native path of each source is collected in the same order as srcs, because the copy
        // below appends them in that order.
        fullSrcs[i] = GPFSINode.toGPFSINode(n).getFile();
        srcIIPs[i] = iip;
      }

      // The target is opened in append mode, and each source's bytes are copied onto its end in
      // turn.
      try (FileOutputStream out = new FileOutputStream(GPFSDirectory.getFullPathName(targetNode), true)) {
        for (String src : fullSrcs) {
          InputStream in = new FileInputStream(src);
          IOUtils.copy(in, out);
          in.close();
        }
      }
      // A source's inode is removed only when its native file is actually deleted. A source that
      // cannot be deleted stays in the namespace, with a warning logged, even though its bytes
      // were already appended to the target.
      for (int i = 0; i < srcIIPs.length; i++) {
        File gpfsSrcFile = new File(fullSrcs[i]);
        if (gpfsSrcFile.delete()) {
          dir.removeLastINode(srcIIPs[i]);
        } else {
          LOG.warn("Unable to delete src file: {}", fullSrcs[i]);
        }
      }
      // The audit records the sources as one bracketed list and names the target as the
      // destination.
      logAuditEvent(true, "concat", Arrays.toString(srcs), target, null);
    } catch (IOException e) {
      logAuditEvent(false, "concat", Arrays.toString(srcs), target, null);
      throw GPFSException.translate(e);
    } finally {
      writeUnlock();
    }
  }

  /**
   * Thrown for a rename that is not allowed. renameTo catches it, logs it and returns false, while
   * other IOExceptions reach the caller.
   */
  private static class RenameException extends IOException {
    public RenameException(String msg) {
      super(msg);
    }
  }

  @Override
  boolean renameTo(String src, String dst, boolean logRetryCache) throws IOException {
    LOG.debug("renameTo src={} dst={}", src, dst);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      LOG.debug("rename src: {} dst: {}", src, dst);
      if (NameNode.stateChangeLog.isDebugEnabled()) {
        NameNode.stateChangeLog.debug("DIR* NameSystem.renameTo: "
            + src + " to " + dst);
      }
      // The destination name is checked before either path is resolved, so an invalid name fails
      // as a plain IOException, not as a false return.
      if (!DFSUtil.isValidName(dst)) {
        throw new IOException("Invalid name: " + dst);
      }

      byte[][] srcComponents = FSDirectory.getPathComponentsForReservedPath(src);
      byte[][] dstComponents = FSDirectory.getPathComponentsForReservedPath(dst);
      src = dir.resolvePath(pc, src, srcComponents);
      dst = dir.resolvePath(pc, dst, dstComponents);

      INodesInPath srcIIP = dir.getINodesInPath4Write(src, false);
      INode srcInode = srcIIP.getLastINode();
      if (srcInode == null) {
        throw new RenameException("src " + src + " doesn't exist");
      }

      INodesInPath dstIIP = dir.getINodesInPath4Write(dst, false);
      INode dstInode = dstIIP.getLastINode();
      // Renaming onto an existing directory moves the source inside it under its own name. For
      // example, "/a/f" to "/d" becomes "/d/f", and the new destination is resolved again.
      if (dstInode != null && dstInode.isDirectory()) { // move src to dst directory
        dst = dst + '/' + srcInode.getLocalName();
        dstComponents = FSDirectory.getPathComponentsForReservedPath(dst);
        dst = dir.resolvePath(pc, dst, dstComponents);
        LOG.debug("new dst: {}", dst);
        dstIIP = dir.getINodesInPath4Write(dst, false);
        dstInode = dstIIP.getLastINode();
      }

      // Index -2 is the second-to-last inode in the path, which is the destination's parent.
      INode dstParent = dstIIP.getINode(-2);
      // handle dst path
      if (src.length() < dst.length() &&
        dst.startsWith(src) && dst.charAt(src.length()) == '/') {
        // dst is in src subpath.
        throw new RenameException("the dest " + dst + " is under " + src);
      }
      if (dstInode != null) {
        throw new RenameException("dst " + dst + " exists");
      }
      if (dstParent == null) {
        throw new RenameException("the parent of dst file " + dst + " doesn't exist");
      }
      if (dir.isPermissionEnabled()) {
        // Write access is checked on the source's parent and on the destination's parent; the
        // arguments after pc in each call select what is checked.
        dir.checkPermission(pc, srcIIP, false, null, FsAction.WRITE, null, null, false);
        dir.checkPermission(pc, dstIIP, false, FsAction.WRITE, null, null, null, false);
      }

      Path srcPath = Paths.get(GPFSDirectory.getFullPathName(srcInode));
      // The native destination is the parent's native path joined with the last name of dst.
      Path dstPath = Paths.get(GPFSDirectory.getFullPathName(dstParent), Paths.get(dst).getFileName().toString());
      moveInternal(srcPath, dstPath);

      assert srcInode.getParent() != null;
      // The moved file is read back with a native stat, and the inode tree is rebuilt from that
      // stat.
      ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
      GPFSNative.getFileStatus(dstPath.toString(), stat);

      // A moved directory is not carried over. Its inode leaves the inode map and its parent, and
      // a new inode is built under the destination parent from the stat and registered in the map.
      if (srcInode.isDirectory()) {
        /* This is the case of moving directory. */
        dir.removeFromInodeMap(Arrays.asList(srcInode));
        srcInode.getParent().removeChild(srcInode);

        org.apache.hadoop.hdfs.server.namenode.INode inode = ((GPFSINodeDirectory) dstParent.asDirectory()).addFromStat(
            DFSUtil.string2Bytes(Paths.get(dst).getFileName().toString()), stat);
        GPFSINode.toGPFSINode(inode).updateMetaAsync(stat, GPFSINode.noOps);
        dir.addToInodeMap(inode);

      } else {
        /* This is the case of moving file. */
        srcInode.getParent().removeChild(srcInode);
        srcInode.setLocalName(dstIIP.getLastLocalName());
        GPFSINode.toGPFSFeature(srcInode).initGPFSFeature(dstPath.toString());
        dstParent.asDirectory().addChild(srcInode);
        GPFSINode.toGPFSINode(srcInode).updateMetaAsync(stat, GPFSINode.noOps);
      }

      logAuditEvent(true, "rename", src, dst, null);
      return true;
    } catch (RenameException e) {
      LOG.warn(e.getMessage());
    } catch (IOException e) {
      logAuditEvent(false, "rename", src, dst, null);
      throw e;
    } finally {
      writeUnlock();
    }
    logAuditEvent(false, "rename", src, dst, null);
    return false;
  }

  @Override
  void renameTo(final String src, final String dst,
                boolean logRetryCache,
                Options.Rename... options) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("renameTo src={} dst={} options={}", src, dst, Arrays.toString(options));
    }
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);

      FSPermissionChecker pc = getPermissionChecker();

      // Paths are not resolved here, and links are not followed. Both write checks are made before
      // the inodes are examined.
      final INodesInPath srcIIP = dir.getINodesInPath4Write(src, false);
      final INodesInPath dstIIP = dir.getINodesInPath4Write(dst, false);
      if (dir.isPermissionEnabled()) {
        // Rename does not operate on link targets
        // Do not resolveLink when checking permissions of src and dst
        dir.checkPermission(pc, srcIIP, false, null, FsAction.WRITE,
          null, null, false);
        dir.checkPermission(pc, dstIIP, false, FsAction.WRITE,
          null, null, null, false);
      }

      final INode srcInode = srcIIP.getLastINode();
      final INode dstInode = dstIIP.getLastINode();

      final INode dstParent = dstIIP.getINode(-2);
      boolean overwrite = options != null && Arrays.asList(options).contains(Options.Rename.OVERWRITE);
      // A missing source or a missing destination parent is reported as the source not existing.
      if (srcInode == null || dstParent == null) {
        final String error = String.format("src file %s doesn't exist", src);
        LOG.warn(error);
        throw new FileNotFoundException(error);
      }
      // A destination path of length one names only the root.
      if (dstIIP.length() == 1) {
        final String error = "rename destination cannot be the root";
        LOG.warn(error);
        throw new IOException(error);
      }
      if (!dstParent.isDirectory()) {
        throw new ParentNotDirectoryException(dst);
      }

      Path srcPath = Paths.get(GPFSDirectory.getFullPathName(srcInode));
      final Path dstPath;
      // A new destination is built by joining the root's native path with dst. An existing
      // destination is used only when OVERWRITE is given, and is otherwise refused.
      if (dstInode == null) {
        dstPath = Paths.get(GPFSDirectory.getFullPathName(dir.rootDir), dst);
      } else if (!overwrite) {
        final String error = String.format("dst file %s already exists", dst);
        LOG.warn(error);
        throw new FileAlreadyExistsException(error);
      } else {
        dstPath = Paths.get(GPFSDirectory.getFullPathName(dstInode));
      }
      try {
        // Renaming a path onto itself through overwrite is refused. Any other failure of the
        // same-file check only records a failed audit, and the rename goes on.
        if (dstInode != null) {
          if (Files.isSameFile(srcPath, dstPath)) {
            throw new FileAlreadyExistsException(
              "The source " + src + " and destination " + dst + " are the same");
          }
        }
      } catch (IOException e) {
        logAuditEvent(false, "rename (options=" + Arrays.toString(options) + ")", src, dst, null);
        if (e instanceof FileAlreadyExistsException) {
          throw e;
        }
      }
      if (dstInode != null) { // Destination exists
        // When overwriting, the source and destination must both be files or both be directories.
        if (srcInode.isDirectory() != dstInode.isDirectory()) {
          logAuditEvent(false, "rename (options=" + Arrays.toString(options) + ")", src, dst, null);
          throw new IOException("Source " + src + " and destination " + dst
              + "must both be directories");
        }
      }

      if (overwrite) {
        // With OVERWRITE the native move replaces an existing destination. Without it, the move is
        // expected to fail if something is already there.
        moveInternal(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING);
      } else {
        moveInternal(srcPath, dstPath);
      }

      assert srcInode.getParent() != null;
      ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
      // From here the inode tree is updated just as in the boolean renameTo: directories are
      // rebuilt from a native stat and files are moved as the same inode.
      GPFSNative.getFileStatus(dstPath.toString(), stat);

      if (srcInode.isDirectory()) {
        /* This is the case of moving directory. */
        dir.removeFromInodeMap(Arrays.asList(srcInode));
        srcInode.getParent().removeChild(srcInode);

        org.apache.hadoop.hdfs.server.namenode.INode inode = ((GPFSINodeDirectory) dstParent.asDirectory()).addFromStat(
          DFSUtil.string2Bytes(dstPath.getFileName().toString()), stat);
        GPFSINode.toGPFSINode(inode).updateMetaAsync(stat, GPFSINode.noOps);
        dir.addToInodeMap(inode);
      } else {
        /* This is the case of moving file. */
        srcInode.getParent().removeChild(srcInode);
        srcInode.setLocalName(dstIIP.getLastLocalName());
        GPFSINode.toGPFSFeature(srcInode).initGPFSFeature(dstPath.toString());
        dstParent.asDirectory().addChild(srcInode);
        GPFSINode.toGPFSINode(srcInode).updateMetaAsync(stat, GPFSINode.noOps);
      }

      // Move leases held under src over to dst
      unprotectedChangeLease(src, dst);

    } catch (IOException e) {
      logAuditEvent(false, "rename (options=" + Arrays.toString(options) + ")", src, dst, null);
      throw e;
    } finally {
      writeUnlock();
    }
    // The success audit is written only after the lock is released and nothing was thrown, and it
    // records the options given.
    logAuditEvent(true, "rename (options=" + Arrays.toString(options) + ")", src, dst, null);
  }

  @Override
  boolean truncate(String src, long newLength, String clientName, String clientMachine,
                   long mtime) throws IOException, UnresolvedLinkException
  {
    LOG.debug("truncate src={} newLength={} clientName={} clientMachine={}", src, newLength,
      clientName, clientMachine);
    checkOperation(NameNode.OperationCategory.WRITE);
    writeLock();
    // The bundle sets the client-name entry to the clientMachine argument for the length of the
    // truncate.
    try (Closeable c = GPFSUtil.buildBundleCloseable().set(GPFSUtil.tls.clientName, clientMachine)) {
      checkOperation(NameNode.OperationCategory.WRITE);
      checkNameNodeSafeMode("Cannot truncate for " + src);
      final FSPermissionChecker pc = getPermissionChecker();
      if (NameNode.stateChangeLog.isDebugEnabled()) {
        NameNode.stateChangeLog.debug("DIR* NameSystem.truncate: src=" + src + " newLength=" + newLength);
      }
      if (newLength < 0) {
        throw new HadoopIllegalArgumentException(
          "Cannot truncate to a negative file size: " + newLength + ".");
      }

      // A missing path returns false instead of throwing.
      final INodesInPath iip = dir.getINodesInPath4Write(src, true);
      if (iip.getLastINode() == null) {
        return false;
      }
      if (dir.isPermissionEnabled()) {
        dir.checkPathAccess(pc, iip, FsAction.WRITE);
      }
      // Any open writer must be recovered first. checkAndCloseLease closes the file when the old
      // lease has expired, and fails otherwise.
      checkAndCloseLease("truncate()", src, clientName, iip);

      INodeFile file = iip.getLastINode().asFile();
      final long oldLength = file.computeFileSize();

      // Truncate only shrinks. Equal sizes return true with no change, and a larger size is
      // refused. For example, a 300-byte file can go to 100, but not to 400.
      if (oldLength == newLength) {
        return true;
      }

      if (oldLength < newLength) {
        throw new HadoopIllegalArgumentException(
            "Cannot truncate to a larger file size. Current size: " + oldLength +
                ", truncate size: " + newLength + ".");
      }

      {
        // The native file is opened for writing and cut to the new length. Block bookkeeping is
        // not changed here.
        String path = GPFSDirectory.getFullPathName(iip.getLastINode());
        FileChannel gpfsFileChannel = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE);
        gpfsFileChannel.truncate(newLength);
        gpfsFileChannel.close();
      }

      NameNode.stateChangeLog.debug("BLOCK* truncate: Truncate to new size " + newLength);

      logAuditEvent(true, "truncate", src);
    } catch (IOException e) {
      logAuditEvent(false, "truncate", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }
    return true;
  }

  @Override
  boolean delete(String src, boolean recursive, boolean logRetryCache) throws IOException {
    LOG.debug("delete src={} recursive={}", src, recursive);
    try {
      // Deletion itself is done by the superclass. A GPFSRunTimeException from it is recorded as a
      // failed audit and unwrapped.
      return super.delete(src, recursive, logRetryCache);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "delete", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  boolean mkdirs(String src, PermissionStatus permissions
      , boolean createParent) throws IOException {
    LOG.debug("mkdirs src={} mode={}", src, permissions);
    try {
      // Directory creation is delegated to the superclass, and GPFS runtime failures are unwrapped
      // into their IOException cause.
      return super.mkdirs(src, permissions, createParent);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "mkdirs", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public DirectoryListing getListing(String src, byte[] startAfter,
                                     boolean needLocation) throws AccessControlException, FileNotFoundException,
          UnresolvedLinkException, IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("getListing src={} startAfter={} needLocation={}", src,
        DFSUtil.bytes2String(startAfter), needLocation);
    }
    // Block locations are only fetched for listed entries when the caller asked for them.
    // Otherwise the status command is empty.
    final long ops;
    if (needLocation) {
      ops = GPFSBitSet.of(GPFSINode.OP.Location);
    } else {
      ops = GPFSINode.noOps;
    }
    try (Closeable c = GPFSUtil.buildBundleCloseable()
        .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
        .set(GPFSUtil.tls.statusCommand, ops)) {
      return super.getListing(src, startAfter, needLocation);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "listStatus", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public long getPreferredBlockSize(String src) throws IOException, UnresolvedLinkException {
    LOG.debug("getPreferredBlockSize src={}", src);
    // This only logs and delegates; the superclass resolves the path and reads the size.
    return super.getPreferredBlockSize(src);
  }

  @Override
  public HdfsFileStatus getFileInfo(String src, boolean resolveLink) throws AccessControlException, FileNotFoundException,
      UnresolvedLinkException, IOException
  {
    LOG.debug("getFileInfo src={}", src);
    try {
      // A null status means the path was not found. The inode-number lookup is skipped for it.
      HdfsFileStatus status = super.getFileInfo(src, resolveLink);
      if (LOG.isDebugEnabled() && status != null) {
        LOG.debug("src={} localname={} fileId={} inum={} perm={}", src,
            status.getLocalName(), status.getFileId(), GPFSDetails.getINumByFileId(status.getFileId()),
            status.getPermission());
      }
      return status;
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "getfileinfo", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public boolean isFileClosed(String src) throws AccessControlException,
      FileNotFoundException, UnresolvedLinkException, IOException {
    // These delegate unchanged, with no bundle, so no thread-local path is set while they run.
    return super.isFileClosed(src);
  }

  @Override
  public ContentSummary getContentSummary(String path) throws AccessControlException,
      FileNotFoundException, UnresolvedLinkException, IOException {
    return super.getContentSummary(path);
  }

  @Override
  public void fsync(String src, long fileId, String client, long lastBlockLength)
      throws AccessControlException, FileNotFoundException,
      UnresolvedLinkException, IOException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("fsync src={} fileId={} inum={} lastBlockLength={}", src, fileId,
        GPFSDetails.getINumByFileId(fileId), lastBlockLength);
    }
    // The bundle sets the path and client name while the superclass records the client's last
    // block length.
    try (Closeable c = GPFSUtil.buildBundleCloseable()
        .set(GPFSUtil.tls.path, this.dir.dropReservedPath(src))
        .set(GPFSUtil.tls.clientName, client)) {
      super.fsync(src, fileId, client, lastBlockLength);
    }
  }

  @Override
  public void setTimes(String src, long mtime, long atime)
      throws AccessControlException, FileNotFoundException,
      UnresolvedLinkException, SnapshotAccessControlException, IOException
  {
    LOG.debug("setTimes src={} mtime={} atime={}", src, mtime, atime);
    checkOperation(NameNode.OperationCategory.WRITE);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      if (LOG.isDebugEnabled()) {
        LOG.debug("caller {}}", pc.getUser());
      }

      // With access times unsupported, any atime other than -1 is refused, even when mtime alone
      // could have been set.
      if (!dir.isAccessTimeSupported() && atime != -1) {
        logAuditEvent(true, "setTimes", src);
        throw new IOException("Access time is not configured. Please set " +
            "dfs.namenode.accesstime.precision configuration parameter.");
      }
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      if (dir.isPermissionEnabled()) {
        dir.checkPathAccess(pc, iip, FsAction.WRITE);
      }
      INode iNode = iip.getLastINode();
      if (iNode == null) {
        throw new FileNotFoundException(src + " doesn't exist.");
      }

      // The times are written to the native file, and the inode's cached change time is reset so
      // later status reads pick up the new values.
      Path path = Paths.get(GPFSDirectory.getFullPathName(iNode));
      FileTime latime = atime == -1 ? null : FileTime.fromMillis(atime);
      FileTime lmtime = mtime == -1 ? null : FileTime.fromMillis(mtime);
      // A null time leaves it unchanged: -1 keeps the access or modification time, and the
      // creation time is never set.
      Files.getFileAttributeView(path, BasicFileAttributeView.class)
          .setTimes(lmtime, latime, null);

      GPFSINode.toGPFSINode(iNode).resetCTime();

    } catch (IOException e) {
      // FileNotFoundException gets a message naming the path. The success audit after the finally
      // block runs only when nothing was thrown.
      logAuditEvent(false, "setTimes", src);
      Map<Class, String> msgs = new HashMap<>();
      msgs.put(FileNotFoundException.class, "File doesn't exist: " + src);
      throw GPFSException.translate(e, msgs);
    } finally {
      this.writeUnlock();
    }
    logAuditEvent(true, "setTimes", src);
  }

  @Override
  void createSymlink(String target, String link, PermissionStatus dirPerms, boolean createParent,
                     boolean logRetryCache) throws IOException {
    LOG.debug("createSymlink target={} link={} dirPerms={} createParent={}", target, link, dirPerms, createParent);
    // Symlink creation is delegated unchanged after logging.
    super.createSymlink(target, link, dirPerms, createParent, logRetryCache);
  }

  /**
   * Refuses every ACL change when ACL support is turned off in configuration. Each ACL writer
   * calls it before taking the lock.
   */
  private static void checkAclsConfigFlag(GPFSNamesystem fs) throws AccessControlException {
    if (!fs.dir.isAclsEnabled()) {
      throw new AccessControlException(String.format(
          "The ACL operation has been rejected.  "
              + "Support for ACLs has been disabled by setting %s to false.",
          "dfs.namenode.acls.enabled"));
    }
  }

  /**
   * Wraps an IOException as an AclException, keeping its message and the original stack trace so
   * the failure point is still shown.
   */
  public static AclException newAclException(IOException e) {
    AclException e1 = new AclException(e.getMessage());
    e1.setStackTrace(e.getStackTrace());
    return e1;
  }

  @Override
  public void modifyAclEntries(String src, List<AclEntry> aclSpec) throws IOException {
    checkOperation(NameNode.OperationCategory.WRITE);
    checkAclsConfigFlag(this);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      // Each ACL writer requires the path to exist and the caller to own it. It then passes the
      // change to GPFSNative using the native full path.
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      if (iip.getLastINode() == null) {
        throw new FileNotFoundException("Path is not a file: " + src);
      }
      dir.checkOwner(pc, iip);
      // The ACL entries are encoded into a byte buffer for the native call. The last inode is
      // passed along with the entries.
      byte[] buf = GPFSNative.convertAclEntryListBuffer(aclSpec, iip.getLastINode());
      GPFSNative.modifyAclEntries(GPFSDirectory.getFullPathName(iip), buf);

      // After the native change, the inode's cached metadata is refreshed asynchronously with no
      // extra status operations.
      GPFSINode.toGPFSINode(iip.getLastINode()).updateMetaAsync(GPFSINode.noOps);

      logAuditEvent(true, "modifyAclEntries", src);
    } catch (AccessDeniedException e) {
      logAuditEvent(false, "modifyAclEntries", src);
      throw newAclException(e);
    } catch (IOException e) {
      logAuditEvent(false, "modifyAclEntries", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }
  }

  @Override
  public void removeAclEntries(String src, List<AclEntry> aclSpec) throws IOException {
    checkOperation(NameNode.OperationCategory.WRITE);
    checkAclsConfigFlag(this);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      if (iip.getLastINode() == null) {
        throw new FileNotFoundException("Path is not a file: " + src);
      }
      dir.checkOwner(pc, iip);
      // Removal uses the same encoding as modifyAclEntries, but the native call drops the listed
      // entries.
      byte[] buf = GPFSNative.convertAclEntryListBuffer(aclSpec, iip.getLastINode());
      GPFSNative.removeAclEntries(GPFSDirectory.getFullPathName(iip), buf);

      GPFSINode.toGPFSINode(iip.getLastINode()).updateMetaAsync(GPFSINode.noOps);

      logAuditEvent(true, "removeAclEntries", src);
    } catch (AccessDeniedException e) {
      logAuditEvent(false, "removeAclEntries", src);
      throw newAclException(e);
    } catch (IOException e) {
      logAuditEvent(false, "removeAclEntries", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }
  }

  @Override
  public void removeDefaultAcl(String src) throws IOException {
    checkOperation(NameNode.OperationCategory.WRITE);
    checkAclsConfigFlag(this);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      if (iip.getLastINode() == null) {
        throw new FileNotFoundException("Path is not a file: " + src);
      }
      dir.checkOwner(pc, iip);
      // Default ACLs are removed by the native call, which is told whether the path is a
      // directory.
      GPFSNative.removeDefaultAcl(GPFSDirectory.getFullPathName(iip), iip.getLastINode().isDirectory());

      GPFSINode.toGPFSINode(iip.getLastINode()).updateMetaAsync(GPFSINode.noOps);

      logAuditEvent(true, "removeDefaultAcl", src);
    } catch (AccessDeniedException e) {
      logAuditEvent(false, "removeDefaultAcl", src);
      throw newAclException(e);
    } catch (IOException e) {
      logAuditEvent(false, "removeDefaultAcl", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }
  }

  @Override
  public void removeAcl(String src) throws IOException {
    checkOperation(NameNode.OperationCategory.WRITE);
    checkAclsConfigFlag(this);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      if (iip.getLastINode() == null) {
        throw new FileNotFoundException("Path is not a file: " + src);
      }
      dir.checkOwner(pc, iip);
      // The whole ACL is removed by the native call, which is also told whether the path is a
      // directory.
      GPFSNative.removeAcl(GPFSDirectory.getFullPathName(iip), iip.getLastINode().isDirectory());

      GPFSINode.toGPFSINode(iip.getLastINode()).updateMetaAsync(GPFSINode.noOps);

      logAuditEvent(true, "removeAcl", src);
    } catch (AccessDeniedException e) {
      logAuditEvent(false, "removeAcl", src);
      throw newAclException(e);
    } catch (IOException e) {
      logAuditEvent(false, "removeAcl", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }
  }

  @Override
  public void setAcl(String src, List<AclEntry> aclSpec) throws IOException {
    checkOperation(NameNode.OperationCategory.WRITE);
    checkAclsConfigFlag(this);
    writeLock();
    try {
      checkOperation(NameNode.OperationCategory.WRITE);
      final FSPermissionChecker pc = getPermissionChecker();
      final INodesInPath iip = dir.getINodesInPath4Write(src);
      if (iip.getLastINode() == null) {
        throw new FileNotFoundException("Path is not a file: " + src);
      }
      dir.checkOwner(pc, iip);
      // The encoded ACL is set as a whole by the native call, which then triggers the same
      // metadata refresh as the other ACL writers.
      byte[] buf = GPFSNative.convertAclEntryListBuffer(aclSpec, iip.getLastINode());
      GPFSNative.setAcl(GPFSDirectory.getFullPathName(iip), buf);

      GPFSINode.toGPFSINode(iip.getLastINode()).updateMetaAsync(GPFSINode.noOps);

      logAuditEvent(true, "setAcl", src);
    } catch (AccessDeniedException e) {
      logAuditEvent(false, "setAcl", src);
      throw newAclException(e);
    } catch (IOException e) {
      logAuditEvent(false, "setAcl", src);
      throw GPFSException.translate(e);
    } finally {
      this.writeUnlock();
    }
  }

  @Override
  public AclStatus getAclStatus(String src) throws IOException {
    // ACL reads are delegated unchanged, with no bundle.
    return super.getAclStatus(src);
  }

  @Override
  void setXAttr(String src, XAttr xAttr, EnumSet<XAttrSetFlag> flag,  boolean logRetryCache)
      throws IOException {
    String operationName = "setXAttr";
    try {
      // Setting an xattr is done by the superclass. A GPFS failure is recorded as a failed audit
      // and unwrapped.
      super.setXAttr(src, xAttr, flag, logRetryCache);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "setXAttr", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public List<XAttr> getXAttrs(String src, List<XAttr> xAttrs)
      throws IOException {
    String operationName = "getXAttrs";
    // The GetXATTR status command makes xattrs part of the status read while the superclass looks
    // them up.
    try (Closeable c = GPFSUtil.buildBundleCloseable()
        .set(GPFSUtil.tls.statusCommand, GPFSBitSet.of(GPFSINode.OP.GetXATTR))) {
      return super.getXAttrs(src, xAttrs);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "getXAttrs", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public List<XAttr> listXAttrs(String src) throws IOException {
    String operationName = "listXAttrs";
    // Listing uses the same GetXATTR command as getXAttrs.
    try (Closeable c = GPFSUtil.buildBundleCloseable()
        .set(GPFSUtil.tls.statusCommand, GPFSBitSet.of(GPFSINode.OP.GetXATTR))) {
      return super.listXAttrs(src);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "listXAttrs", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  void removeXAttr(String src, XAttr xAttr, boolean logRetryCache) throws IOException {
    String operationName = "removeXAttr";
    try {
      // Removal is delegated, and a GPFSRunTimeException is reported the same way as in setXAttr.
      super.removeXAttr(src, xAttr, logRetryCache);
    } catch (GPFSRunTimeException e) {
      logAuditEvent(false, "removeXAttr", src);
      throw e.getIOExceptionCause();
    }
  }

  @Override
  public void checkAccess(String src, FsAction mode) throws IOException {
    LOG.debug("checkAccess src={} mode={}", src, mode);
    // Access checking is delegated after logging the requested mode.
    super.checkAccess(src, mode);
  }

  protected void createDirectoryAndSetOwner(Path p, UserGroupInformation ugi,
                                            GroupPrincipal group, FileAttribute<?>... attr) throws IOException {
    // Files.createDirectory creates exactly one level and fails if the directory already exists or
    // its parent is missing. The owner is set only after it succeeds, using the user's short name
    // and the given group.
    Files.createDirectory(p, attr);
    this.setBsdOwner(p, ugi.getShortUserName(), group);
  }

  @Override
  void stopActiveServices() {
    // Once the superclass has stopped its active services, the directory state is reset under the
    // write lock, so no handler sees it half cleared.
    super.stopActiveServices();
    writeLock();
    try {
      this.dir.reset();
    } finally {
      writeUnlock();
    }
  }
}
