/*
 * Adapts the HDFS namenode's FSNamesystem to a namespace kept on mounted file systems. The
 * constructor takes the cluster ID, block pool ID and a GPFSDirectory from GPFSDetails. Many
 * block, cache, quota, storage-policy and safe-mode operations only check the operation category,
 * then do nothing or return empty results. Datanode registration and heartbeats keep an IP-to-port
 * map in GPFSDetails in step with which nodes are live. Capacity comes from the primary and
 * secondary mount points. Snapshots are checked through a native stat buffer and created or
 * deleted on the file set holding the root, under a name built from the directory's inode number.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BatchedRemoteIterator;
import org.apache.hadoop.fs.CacheFlag;
import org.apache.hadoop.fs.InvalidPathException;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.GPFSUtil;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.CacheDirectiveEntry;
import org.apache.hadoop.hdfs.protocol.CacheDirectiveInfo;
import org.apache.hadoop.hdfs.protocol.CachePoolEntry;
import org.apache.hadoop.hdfs.protocol.CachePoolInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.SnapshotAccessControlException;
import org.apache.hadoop.hdfs.protocol.SnapshotDiffReport;
import org.apache.hadoop.hdfs.protocol.SnapshotException;
import org.apache.hadoop.hdfs.protocol.SnapshottableDirectoryStatus;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenSecretManager;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.apache.hadoop.hdfs.server.namenode.NameNode.OperationCategory;
import org.apache.hadoop.hdfs.server.namenode.snapshot.Snapshot;
import org.apache.hadoop.hdfs.server.protocol.DatanodeRegistration;
import org.apache.hadoop.hdfs.server.protocol.HeartbeatResponse;
import org.apache.hadoop.hdfs.server.protocol.NamespaceInfo;
import org.apache.hadoop.hdfs.server.protocol.ReceivedDeletedBlockInfo;
import org.apache.hadoop.hdfs.server.protocol.StorageReceivedDeletedBlocks;
import org.apache.hadoop.hdfs.server.protocol.StorageReport;
import org.apache.hadoop.hdfs.server.protocol.VolumeFailureSummary;
import org.apache.hadoop.metrics2.annotation.Metrics;
import org.apache.hadoop.security.AccessControlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metrics(context = "dfs")
public abstract class GPFSNamesystemBase extends FSNamesystem {

    private static final Logger LOG = LoggerFactory.getLogger(GPFSNamesystemBase.class);
    /**
     * Shares the namenode's block-state-change logger, so messages from incremental block reports
     * land in the same log as the standard namenode block messages.
     */
    protected final static Logger blockLog = NameNode.blockStateChangeLog;
    /**
     * Hides FSNamesystem's own dir field; the constructor assigns both, so base-class code and
     * this subclass work on the same GPFSDirectory instance.
     */
    protected final GPFSDirectory dir;

    /**
     * Returns at once, so callers never block waiting for an image to load.
     */
    @Override
    void waitForLoadingFSImage() {
    }

    public GPFSNamesystemBase(Configuration conf, FSImage fsimage,
                              boolean ignoreRetryCache) throws IOException {
        super(conf, fsimage, ignoreRetryCache);

        // Must run before the following lines, which read the cluster ID, the primary device name
        // and other settings from GPFSDetails.
        GPFSDetails.init(conf, this);

        fsimage.getStorage().setClusterID(GPFSDetails.getClusterid());
        // The block pool ID is "BP-" followed by the primary device name; a device named fs0 gives
        // "BP-fs0".
        setBlockPoolId("BP-" + GPFSDetails.getPrimaryDeviceName());

        // Sets the inherited field and this class's field to the same object in one step.
        super.dir = this.dir = GPFSDirectory.init(this, conf);

        LOG.info("lsLimit: {}", dir.getLsLimit());
        LOG.info("isAclEnabled: {}", dir.isAclsEnabled());
    }

    @Override
    NamespaceInfo unprotectedGetNamespaceInfo() {
        // The bundle sets GPFSUtil.tls.path to null and is closed when the try block ends. Closing
        // may throw IOException, which is why the catch below exists. On any IOException the
        // method logs and returns null instead of throwing, so callers must cope with a null
        // NamespaceInfo.
        try (final Closeable c = GPFSUtil.buildBundleCloseable().set(GPFSUtil.tls.path, null)) {
            return new NamespaceInfo(
                getFSImage().getStorage().getNamespaceID(),
                getClusterId(),
                super.getBlockPoolId(),
                getFSImage().getStorage().getCTime()
            );
        } catch (IOException e) {
            LOG.error("get namespace info error: {}", e.getMessage());
            return null;
        }
    }

    @Override
    void registerDatanode(DatanodeRegistration nodeReg) throws IOException {
        // The cluster ID check, the base registration and the port mapping all run under one write
        // lock, so no other namesystem writer sees a node that is registered but not yet mapped.
        writeLock();
        try {
            // A node whose storage carries another cluster ID is rejected before base
            // registration, so it is never added to the datanode manager.
            if (!nodeReg.getStorageInfo().getClusterID().equals(getClusterId())) {
                throw new IOException("ClusterIds mismatched, current is: "
                        + nodeReg.getStorageInfo().getClusterID() + " expect: " + getClusterId());
            }

            super.registerDatanode(nodeReg);

            DatanodeDescriptor dn = getBlockManager().getDatanodeManager().getDatanode(nodeReg);
            // Looks up the descriptor that the base registration just created, and records that
            // IP's data-transfer port in GPFSDetails.
            GPFSDetails.mapIP2Port(dn.getIpAddr(), dn.getXferPort());
        }
        finally {
            writeUnlock();
        }
    }

    @Override
    HeartbeatResponse handleHeartbeat(DatanodeRegistration nodeReg,
                                      StorageReport[] reports, long cacheCapacity, long cacheUsed,
                                      int xceiverCount, int xmitsInProgress, int failedVolumes,
                                      VolumeFailureSummary volumeFailureSummary) throws IOException {
        HeartbeatResponse reponse = super.handleHeartbeat(nodeReg, reports, cacheCapacity, cacheUsed, xceiverCount, xmitsInProgress, failedVolumes, volumeFailureSummary);
        DatanodeManager dm = getBlockManager().getDatanodeManager();
        // After normal heartbeat handling, every datanode currently reported as dead has its IP
        // unmapped. This runs on every heartbeat from any node, so the map drops a dead node at
        // the first heartbeat after it is marked dead.
        List<DatanodeDescriptor> DNs = dm.getDatanodeListForReport(HdfsConstants.DatanodeReportType.DEAD);
        for (DatanodeDescriptor dn: DNs) {
            GPFSDetails.unmapIP2Port(dn.getIpAddr());
        }

        return reponse;
    }

    @Override
    public BlockStoragePolicy[] getStoragePolicies() throws IOException {
        // Only checks that reads are allowed; no storage policies are offered.
        checkOperation(OperationCategory.READ);
        return new BlockStoragePolicy[0];
    }

    @Override
    public void setStoragePolicy(String src, String policyName)
            throws IOException {
        // Checks that writes are allowed, then accepts the request and ignores it; no policy is
        // recorded.
        checkOperation(OperationCategory.WRITE);
    }

    /**
     * The given node is reporting incremental information about some blocks.
     * This includes blocks that are starting to be received, completed being
     * received, or deleted.
     */
    @Override
    public void processIncrementalBlockReport(final DatanodeID nodeID,
                                              final StorageReceivedDeletedBlocks srdb)
            throws IOException {
        // Only logs the reported blocks; no block state changes. The three known statuses pass
        // silently. An unknown one is logged as a warning, and if assertions are off the loop
        // carries on. Each entry, known or not, then gets a debug line.
        for (ReceivedDeletedBlockInfo rdbi : srdb.getBlocks()) {
            switch (rdbi.getStatus()) {
                case DELETED_BLOCK:
                case RECEIVING_BLOCK:
                case RECEIVED_BLOCK:
                    break;
                default:
                    String msg =
                            "Unknown block status code reported by " + nodeID +
                                    ": " + rdbi;
                    blockLog.warn(msg);
                    assert false : msg; // if assertions are enabled, throw.
                    break;
            }
            blockLog.debug("BLOCK* block {}: {} is received from {}",
                    rdbi.getStatus(), rdbi.getBlock(), nodeID);
        }
    }

    @Override
    public void reportBadBlocks(LocatedBlock[] blocks) throws IOException {
        // Bad-block reports are accepted after the write check and dropped.
        checkOperation(OperationCategory.WRITE);
    }

    @Override
    public SnapshottableDirectoryStatus[] getSnapshottableDirListing()
            throws IOException {
        // Always an empty listing, since no directories are tracked as snapshottable here.
        checkOperation(OperationCategory.READ);
        return new SnapshottableDirectoryStatus[0];
    }

    @Override
    public void renewLease(final String clientName) throws AccessControlException, IOException {
        LOG.debug("renewLease() clientName: {}", clientName);
        // Logs the client name, then leaves lease renewal entirely to the base class.
        super.renewLease(clientName);
    }

    @Override
    boolean recoverLease(String src, String holder, String clientMachine)
            throws IOException {
        LOG.debug("recoverLease() src: {} clientMachine: {}", src, clientMachine);
        // Only the write-category check runs; src and holder are used for logging or not at all.
        checkOperation(OperationCategory.WRITE);
        // reports success without performing any lease recovery
        return true;
    }

    @Override
    public long[] getStats() {
        try {
            // Sums total and unallocated bytes over the primary mount and each secondary mount,
            // and takes used as total minus remaining. With a primary of 100 total and 40 free
            // plus one secondary of 50 and 10, the result is total 150, remaining 50, used 100.
            // The last four slots are always zero.
            FileStore store = Files.getFileStore(Paths.get(GPFSDetails.getPrimaryMountPoint()));
            long total = store.getTotalSpace();
            long remaining = store.getUnallocatedSpace();
            for (GPFSFs fs : GPFSDetails.secondaryFs()) {
                store = Files.getFileStore(Paths.get(fs.getMountPoint()));
                total += store.getTotalSpace();
                remaining += store.getUnallocatedSpace();
            }
            long used = total - remaining;
            return new long[]{total, used, remaining, 0, 0, 0, 0};
        } catch (IOException e) {
            LOG.warn(e.getMessage());
            // If any mount's file store cannot be read, every figure is reported as zero, not a
            // partial sum.
            return new long[]{0, 0, 0, 0, 0, 0, 0};
        }
    }

    @Override
    boolean setSafeMode(HdfsConstants.SafeModeAction action) throws IOException {
        // Never acts on the requested action and always returns false.
        return false;
    }

    @Override
    public void metaSave(String filename) throws IOException {
        // Writes no metadata file; only the operation-category check runs.
        checkOperation(OperationCategory.UNCHECKED);
    }

    @Override
    public void setQuota(String path, long namespaceQuota,
                         long storagespaceQuota, StorageType type) throws AccessControlException,
            FileNotFoundException, UnresolvedLinkException,
            SnapshotAccessControlException, IOException {
        // Quotas are not stored; the call succeeds after the write check.
        checkOperation(OperationCategory.WRITE);
    }

    @Override
    public LocatedBlock updateBlockForPipeline(ExtendedBlock block,
                                               String clientName) throws IOException {
        // Checked once before taking the lock and again under it, because the namenode's state may
        // change while this thread waits for the lock.
        checkOperation(OperationCategory.WRITE);
        writeLock();
        try {
            checkOperation(OperationCategory.WRITE);
            // The block is returned with no datanode locations, just a write-access block token
            // set by the block manager.
            LocatedBlock locatedBlock = new LocatedBlock(block, new DatanodeInfo[0]);
            getBlockManager().setBlockToken(locatedBlock, BlockTokenSecretManager.AccessMode.WRITE);
            return locatedBlock;
        } finally {
            writeUnlock();
        }
    }

    @Override
    void updatePipeline(String clientName, ExtendedBlock oldBlock,
                        ExtendedBlock newBlock, DatanodeID[] newNodes, String[] newStorageIDs,
                        boolean logRetryCache)
            throws IOException {
        // The new pipeline is not recorded; only the write check runs.
        checkOperation(OperationCategory.WRITE);
    }

    @Override
    String createSnapshot(String snapshotRoot, String snapshotName,
                          boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
        // Taken before the native stat, so the ownership check below can compare against the
        // calling user.
        FSPermissionChecker pc = getPermissionChecker();
        String nativeSnapRoot = GPFSDirectory.toGPFSpath(snapshotRoot);
        try {
            long inum;
            {
                // The stat buffer is claimed here and returned in the finally block, so every exit
                // path, including each throw, gives it back.
                ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
                try {
                    GPFSNative.getFileStatus(nativeSnapRoot, stat);

                    if (!GPFSFileStatus.isDirectory(stat)) {
                        throw new IOException("Path not a valid directory:" + snapshotRoot);
                    }

                    // A non-superuser may snapshot only a directory they own, compared by owner
                    // name against the caller's user name.
                    if (!pc.isSuperUser() && !GPFSFileStatus.getOwner(stat).equals(pc.getUser())) {
                        throw new AccessControlException("No permission to createSnapshot for user=" + pc.getUser());
                    }

                    inum = GPFSFileStatus.getINum(stat);

                } catch (NoSuchFileException e) {
                    throw new FileNotFoundException("Path not existed: " + snapshotRoot);
                } catch (AccessDeniedException e) {
                    throw new AccessControlException(e.getCause());
                } finally {
                    GPFSFileStatus.releaseStatBuffer(stat);
                }
            }

            // A null or empty name gets a generated default name. Any other name must pass the
            // same check as a single path component.
            if (snapshotName ==null || snapshotName.isEmpty()) {
                snapshotName = Snapshot.generateDefaultSnapshotName();
            } else if(!DFSUtil.isValidNameForComponent(snapshotName)){
                throw new InvalidPathException("Invalid snapshot name: " + snapshotName);
            }

            // the inum is part of the GPFS snapshot name, so a directory recreated at the
            // same path does not share snapshots with the old one.
            GPFSFileSet fileSet = GPFSDetails.getFileSetByPath(nativeSnapRoot);

            String gpfsSnapshotName = fileSet.generateSnapshotName(inum, snapshotName);

            // Duplicate names within the file set are rejected. Because the name includes the
            // inode number, the same user name on two different directories does not clash.
            if (fileSet.hasSnapshotName(gpfsSnapshotName)) {
                throw new SnapshotException("failed to create snapshot=" + snapshotName + ", the snapshot already exists in fileset=" + fileSet.getName());
            }

            fileSet.createSnapshot(fileSet, gpfsSnapshotName);

            logAuditEvent(true, "createSnapshot", snapshotRoot, snapshotName, null);

            // Returns the Hadoop-style snapshot path. A root of "/data/dir" with name "s1" gives
            // "/data/dir/.snapshot/s1", and normalize removes any "." or ".." segments.
            return Paths.get(snapshotRoot, ".snapshot", snapshotName).normalize().toString();
        } catch (IOException e1) {
            // Any IOException, including the ownership and duplicate failures above, is audited as
            // a failed createSnapshot and then rethrown unchanged.
            logAuditEvent(false, "createSnapshot", snapshotRoot, snapshotName, null);
            throw e1;
        }
    }

    @Override
    void deleteSnapshot(String snapshotRoot, String snapshotName,
                        boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
        FSPermissionChecker pc = getPermissionChecker();
        String nativeSnapRoot = GPFSDirectory.toGPFSpath(snapshotRoot);
        try {
            long inum;
            {
                ByteBuffer stat = GPFSFileStatus.claimStatBuffer();
                try {
                    GPFSNative.getFileStatus(nativeSnapRoot, stat);

                    if (!GPFSFileStatus.isDirectory(stat)) {
                        throw new IOException("Path not a valid directory: " + snapshotRoot);
                    }

                    // Same rule as createSnapshot: only a superuser or the directory's owner may
                    // delete its snapshots.
                    if (!pc.isSuperUser() && !GPFSFileStatus.getOwner(stat).equals(pc.getUser())) {
                        throw new AccessControlException("No permission to deleteSnapshot for user=" + pc.getUser());
                    }

                    inum = GPFSFileStatus.getINum(stat);
                } catch (NoSuchFileException e) {
                    throw new FileNotFoundException("Path not existed:" + snapshotRoot);
                } catch (AccessDeniedException e) {
                    throw new AccessControlException(e.getCause());
                } finally {
                    GPFSFileStatus.releaseStatBuffer(stat);
                }
            }

            // the inum is part of the GPFS snapshot name, so a directory recreated at the
            // same path does not share snapshots with the old one.
            GPFSFileSet fileSet = GPFSDetails.getFileSetByPath(nativeSnapRoot);

            // Unlike createSnapshot, the name is neither defaulted nor validated here. A null or
            // unknown name simply fails the existence check and ends in a SnapshotException.
            String gpfsSnapshotName = fileSet.generateSnapshotName(inum, snapshotName);
            if (fileSet.hasSnapshotName(gpfsSnapshotName)) {
                fileSet.deleteSnapshot(fileSet, gpfsSnapshotName);
            } else {
                throw new SnapshotException("failed to delete snapshot=" + snapshotName + ", the snapshot doesn't exist in fileset=" + fileSet.getName());
            }

            logAuditEvent(true, "deleteSnapshot", snapshotRoot, snapshotName, null);
        } catch (IOException e1) {
            logAuditEvent(false, "deleteSnapshot", snapshotRoot, snapshotName, null);
            throw e1;
        }
    }

    @Override
    void removeSnapshottableDirs(List<INodeDirectory> toRemove) {
        // not supported
        LOG.debug("Not supported, could be ignored.");
    }

    @Override
    void renameSnapshot(String snapshotRoot, String snapshotOldName,
                        String snapshotNewName, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
        // Always audited as a failure and then rejected. The audit records the old and new names
        // in the source and destination fields, not the root.
        logAuditEvent(false, "renameSnapshot", snapshotOldName, snapshotNewName, null);

        throw new IOException("Not supported");
    }

    @Override
    public void allowSnapshot(String snapshotRoot) throws IOException {
        // Passes after the write check without marking anything, so any path is accepted.
        checkOperation(OperationCategory.WRITE);
        // still supported
    }

    @Override
    public void disallowSnapshot(String snapshotRoot) throws IOException {
        // Always fails after the write check.
        checkOperation(OperationCategory.WRITE);
        throw new IOException("Not supported");
    }

    @Override
    public SnapshotDiffReport getSnapshotDiffReport(String snapshotRoot, String fromSnapshot, String toSnapshot) throws IOException {
        // TODO: just a stub code.
        checkOperation(OperationCategory.READ);
        // Returns null instead of a report, so callers must handle a null result.
        return null;
    }

    @Override
    long addCacheDirective(CacheDirectiveInfo directive, EnumSet<CacheFlag> flags, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
        // No directive is stored; the returned ID is always 0.
        return 0;
    }

    @Override
    void modifyCacheDirective(CacheDirectiveInfo directive, EnumSet<CacheFlag> flags, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
    }

    @Override
    void removeCacheDirective(long id, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
    }

    @Override
    public BatchedRemoteIterator.BatchedListEntries<CacheDirectiveEntry> listCacheDirectives(long prevId, CacheDirectiveInfo filter) throws IOException {
        // The filter's path is read before the category check, so the filter must not be null.
        LOG.debug("listCacheDirectives: {}", filter.getPath());
        checkOperation(OperationCategory.READ);
        // An empty batch with hasMore false, so a batched client stops after one call.
        return new BatchedRemoteIterator.BatchedListEntries<CacheDirectiveEntry>(new ArrayList<CacheDirectiveEntry>(), false);
    }

    @Override
    void addCachePool(CachePoolInfo req, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);
    }

    @Override
    void modifyCachePool(CachePoolInfo req, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);

    }

    @Override
    void removeCachePool(String cachePoolName, boolean logRetryCache) throws IOException {
        checkOperation(OperationCategory.WRITE);

    }

    @Override
    public BatchedRemoteIterator.BatchedListEntries<CachePoolEntry> listCachePools(String prevPool) throws IOException {
        // Also an empty batch with no more entries, whatever prevPool is.
        LOG.debug("listCachePools: {}", prevPool);
        checkOperation(OperationCategory.READ);
        return new BatchedRemoteIterator.BatchedListEntries<CachePoolEntry>(new ArrayList<CachePoolEntry>(), false);
    }

    @Override
    public long getCapacityTotal() {
        // Each capacity getter calls getStats again, which queries every mount's file store;
        // values from separate calls may disagree if space changes between them.
        return getStats()[0];
    }

    @Override
    public long getCapacityUsed() {
        return getStats()[1];
    }

    @Override
    public long getCapacityRemaining() {
        return getStats()[2];
    }

    @Override
    public long getCapacityUsedNonDFS() {
        // Always zero, since getStats fills no non-DFS figure.
        return 0;
    }

    @Override
    public boolean isUpgradeFinalized() {
        // Always reports the upgrade as finalized.
        return true;
    }

    /**
     * Checks whether the given user is the owner of the path.
     *
     * @param path
     * @param username
     * @return
     * @throws IOException
     */
    protected boolean isOwner(Path path, String username) throws IOException {
        // Compares the file owner's principal name with username exactly. FileSystemException and
        // its subclasses, such as NoSuchFileException, become AccessControlException. Other
        // IOExceptions go to GPFSException.translate with a map from exception class to message,
        // covering FileNotFoundException and UserPrincipalNotFoundException.
        try {
            FileOwnerAttributeView view = Files.getFileAttributeView(path, FileOwnerAttributeView.class);
            if (LOG.isDebugEnabled()) {
                LOG.debug("file owner is {}", view.getOwner().getName());
            }
            return view.getOwner().getName().equals(username);
        } catch (FileSystemException e) {
            LOG.debug(e.toString());
            throw new AccessControlException(e.toString());
        } catch (IOException e){
            Map<Class, String> msgs = new HashMap<Class, String>();
            msgs.put(FileNotFoundException.class, "File doesn't exist: " + path.toString());
            msgs.put(UserPrincipalNotFoundException.class, "Cannot find user " + username);
            throw GPFSException.translate(e, msgs);
        }
    }

    /**
     * Sets the owner only when a username is given, looking it up by name through the path's own
     * file system. The group is set next, except on the primary root directory, which is matched
     * by exact string comparison of the path.
     */
    protected void setBsdOwner(Path file, String username, GroupPrincipal group) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        if (username != null){
            UserPrincipal user = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(username);
            view.setOwner(user);
        }
        // the group of the primary root dir is left unchanged
        if (file.toString().equals(GPFSDetails.getPrimaryRootDir())) {
            return;
        }

        // With no group given, the file takes its parent directory's group.
        if (group == null) {
            PosixFileAttributes attrs = Files.getFileAttributeView(file.getParent(), PosixFileAttributeView.class).readAttributes();
            group = attrs.group();

        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("setBsdOwner: group {} for {}", group.getName(), file);
        }
        view.setGroup(group);
    }

    /**
     * Copies the ACL, permissions, owner, group and times from src to dest.
     *
     * @param src
     * @param dest
     */
    protected static void copyAttributes(Path src, Path dest, boolean isDir) throws IOException {
        // The ACL is copied first, by reading it natively from src as entries, encoding it and
        // applying it to dest. Permissions, group and owner follow, then the three timestamps.
        // isDir is passed on so the ACL calls handle directory entries.
        List<AclEntry> aclList = GPFSNative.getAclEntryList(src.toString(), isDir);
        byte[] buf = GPFSNative.convertAclEntryListBuffer(aclList, isDir);

        GPFSNative.setAcl(dest.toString(), buf);

        // copy other attributes
        PosixFileAttributes srcPosixAttr = Files.readAttributes(src, PosixFileAttributes.class);
        Files.getFileAttributeView(dest, PosixFileAttributeView.class).setPermissions(srcPosixAttr.permissions());
        Files.getFileAttributeView(dest, PosixFileAttributeView.class).setGroup(srcPosixAttr.group());
        Files.getFileAttributeView(dest, FileOwnerAttributeView.class).setOwner(srcPosixAttr.owner());

        BasicFileAttributes srcBasicAttr = Files.readAttributes(src, BasicFileAttributes.class);
        Files.getFileAttributeView(dest, BasicFileAttributeView.class)
                .setTimes(srcBasicAttr.lastAccessTime(), srcBasicAttr.lastModifiedTime(), srcBasicAttr.creationTime());
    }

    /**
     * Moves directly within one filesystem, otherwise copies and deletes.
     *
     * @param src move from here
     * @param dest move to here
     * @param options ATOMIC_MOVE is rejected when moving between filesystems
     * @return
     * @throws IOException
     */
    protected static Path moveInternal(Path src, Path dest, CopyOption... options) throws IOException {
        // GPFSDetails decides whether both paths are on one file system. If so, a plain Files.move
        // with the caller's options is used; otherwise the copy-and-delete path runs.
        if (GPFSDetails.inSameFs(src.toString(), dest.toString())){
            return Files.move(src, dest, options);
        } else {
            return moveBetweenFilesystem(src, dest, options);
        }
    }

    protected static Path moveBetweenFilesystem(Path src, Path dest, CopyOption... options) throws IOException{
        // A move across file systems cannot be atomic, so ATOMIC_MOVE is refused before anything
        // is touched.
        if (Arrays.asList(options).contains(StandardCopyOption.ATOMIC_MOVE)){
            throw new UnsupportedOperationException("ATOMIC_MOVE is not supported");
        }

        boolean overwrite = Arrays.asList(options).contains(StandardCopyOption.REPLACE_EXISTING);

        // NOFOLLOW_LINKS means a symbolic link to a directory is not treated as a directory; it
        // goes to the copy branch below.
        if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
            Path newDest = dest;

            if (overwrite) {
                // Files.deleteIfExists removes a directory only if it is empty; a non-empty
                // existing dest makes this throw DirectoryNotEmptyException.
                Files.deleteIfExists(dest);
            }

            // An existing dest directory is kept and merged into; a missing one is created
            // together with any missing parents.
            if (!Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
                newDest = Files.createDirectories(dest);
            }

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(src)) {
                for (Path entry: stream) {
                    // Each child is moved by recursion to the same name under newDest. The
                    // recursive call passes no copy options.
                    moveBetweenFilesystem(entry, Paths.get(newDest.toString(), entry.getFileName().toString()));
                }

                // Attributes are copied only after all children have moved. src is deleted last,
                // and by then it should be empty because each child was deleted as it moved.
                copyAttributes(src, newDest, true);
                Files.deleteIfExists(src);
                return newDest;
            }

        } else {
            // Files are copied with the caller's options, then given src's ACL and attributes. The
            // source is deleted only if both steps succeed, so a failure leaves the original in
            // place.
            Path newDest = Files.copy(src, dest, options);
            copyAttributes(src, newDest, false);
            Files.delete(src);
            return newDest;
        }
    }


}
