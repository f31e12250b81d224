/*
 * Answers encryption-zone and per-file encryption questions in two ways: from the in-memory inode
 * xattrs (the INodesInPath overloads) or directly from the GPFS file system through GPFSNative
 * (the java.nio Path overloads). Every lookup first checks GPFSDetails and returns null, false or
 * an empty result, or throws, when encryption is disabled. A zone is found by walking from the
 * deepest path component toward the root and taking the first directory that carries the zone
 * xattr. Per-file info is the parsed file xattr combined with that zone's suite, protocol version
 * and key name. Re-encryption requests are checked against the zone root and the shared
 * ReencryptionStatus, always under its monitor, and are then handed to a GPFSReencryptionHandlerV0
 * whose threads the start/stop overrides manage.
 */
package org.apache.hadoop.hdfs.server.namenode;

import static org.apache.hadoop.hdfs.server.common.HdfsServerConstants.CRYPTO_XATTR_ENCRYPTION_ZONE;
import static org.apache.hadoop.hdfs.server.common.HdfsServerConstants.CRYPTO_XATTR_FILE_ENCRYPTION_INFO;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.crypto.CipherSuite;
import org.apache.hadoop.crypto.CryptoProtocolVersion;
import org.apache.hadoop.fs.BatchedRemoteIterator;
import org.apache.hadoop.fs.FileEncryptionInfo;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.XAttrHelper;
import org.apache.hadoop.hdfs.protocol.EncryptionZone;
import org.apache.hadoop.hdfs.protocol.ReencryptionStatus;
import org.apache.hadoop.hdfs.protocol.ZoneReencryptionStatus;
import org.apache.hadoop.hdfs.protocol.proto.HdfsProtos;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.hdfs.server.common.HdfsServerConstants;
import org.apache.hadoop.util.Time;

public class GPFSEncryptionZoneManagerV0 extends EncryptionZoneManager {
    
    /**
     * Stays null when encryption is disabled or no key provider exists at construction; reencrypt
     * and cancel then reject with an IOException, and the thread start/stop overrides do nothing.
     */
    private GPFSReencryptionHandlerV0 reencryptionHandler = null;

    public GPFSEncryptionZoneManagerV0(FSDirectory dir, Configuration conf) {
        super(dir, conf);
        // Decided once here, so a provider or encryption setting that changes later never creates
        // a handler.
        if (GPFSDetails.isEncryptionEnabled() && getProvider() != null) {
            reencryptionHandler = new GPFSReencryptionHandlerV0(this, conf);
        }       
    }

    /**
     * Serialises the per-file info to protobuf bytes under the file-encryption-info xattr name;
     * callers must handle the null returned when encryption is disabled.
     */
    public static XAttr fileEncryptionInfo2XAttrV0(FileEncryptionInfo fileInfo) {
        if (!GPFSDetails.isEncryptionEnabled()) return null;
        final byte[] protoBytes =
                PBHelperClient.convertPerFileEncInfo(fileInfo).toByteArray();
        return XAttrHelper
                .buildXAttr(HdfsServerConstants.CRYPTO_XATTR_FILE_ENCRYPTION_INFO,
                        protoBytes);
    }

    /**
     * Returns null when disabled before doing any zone lookup; otherwise it resolves the innermost
     * zone by walking the inodes and delegates to the zone-based overload.
     */
    public static FileEncryptionInfo newFileEncryptionInfoV0(final INodesInPath iip,
            final FSDirEncryptionZoneOp.EncryptionKeyInfo ezInfo) throws RetryStartFileException, IOException {
        if (!GPFSDetails.isEncryptionEnabled()) return null;

        return newFileEncryptionInfoV0(getEncryptionZoneForPathV0(iip), ezInfo);
    }

    /**
     * Unlike most entry points, this overload throws UnsupportedOperationException when encryption
     * is disabled. A null zone yields a null result, so files outside any zone get no encryption
     * info.
     */
    public static FileEncryptionInfo newFileEncryptionInfoV0(EncryptionZone zone,
            final FSDirEncryptionZoneOp.EncryptionKeyInfo ezInfo) throws RetryStartFileException {
        if (!GPFSDetails.isEncryptionEnabled()) {
            String msg = "Encryption disabled, create an encryption zone is not supported. Enable encryption and retry the command.";
            throw new UnsupportedOperationException(msg);
        }

        FileEncryptionInfo feInfo = null;
        if (zone != null) {
            // The path is now within an encryption zone,
            // so we need key material
            if (ezInfo == null) {
                throw new RetryStartFileException();
            }
            String ezKeyName = zone.getKeyName();
            // The EDEK must have been generated with the zone's key.
            if (!ezKeyName.equals(ezInfo.edek.getEncryptionKeyName())) {
                throw new RetryStartFileException();
            }
            // The key name stored here is the zone's, which the check above has proved equal to
            // the EDEK's key name.
            feInfo = new FileEncryptionInfo(ezInfo.suite,
                    ezInfo.protocolVersion,
                    ezInfo.edek.getEncryptedKeyVersion().getMaterial(),
                    ezInfo.edek.getEncryptedKeyIv(),
                    ezKeyName,
                    ezInfo.edek.getEncryptionKeyVersionName());
        }
        return feInfo;
    }
    
    public static FileEncryptionInfo getFileEncryptionInfoV0(final INodesInPath iip,
            final EncryptionZone zone) throws IOException {
        if (!GPFSDetails.isEncryptionEnabled()) return null;
        
        // Raw paths and non-files, such as directories, always get null here.
        if (!iip.isRaw() && iip.getLastINode().isFile()) {
            // A zone passed in by the caller skips the ancestor walk; a null zone triggers the
            // walk, and null is returned if no zone is found.
            EncryptionZone ez = zone;
            if (ez == null) {
                ez = getEncryptionZoneForPathV0(iip);
                if (ez == null) return null;
            }
            // Suite, version and key name come from the zone, and only the remaining per-file
            // fields come from the file's own xattr.
            CryptoProtocolVersion version = ez.getVersion();
            CipherSuite suite = ez.getSuite();
            String keyName = ez.getKeyName();
            
            XAttr fileXAttr = XAttrStorage.readINodeXAttrByPrefixedName(iip,
                    CRYPTO_XATTR_FILE_ENCRYPTION_INFO);
            // A file inside a zone without its xattr is logged and treated as having no encryption
            // info rather than raising an error.
            if (fileXAttr == null) {
                LOG.warn("Could not find encryption XAttr for file " + iip.getPath() + " in encryption zone " + ez.getPath());
                return null;
            }

            try {
                HdfsProtos.PerFileEncryptionInfoProto fileProto =
                        HdfsProtos.PerFileEncryptionInfoProto.parseFrom(fileXAttr.getValue());
                return PBHelperClient.convert(fileProto, suite, version, keyName);
            } catch (InvalidProtocolBufferException e) {
                throw new IOException("Could not parse file encryption info for " +
                        "inode " + iip.getPath(), e);
            }
        }
        return null;
    }

    public static boolean isInAnEncryptionZoneV0(INodesInPath iip) {
        if (!GPFSDetails.isEncryptionEnabled()) return false;
        
        // Checks every component from the target back to the root, the target included, and skips
        // null inodes for components that do not exist yet. For [root, ez, dir, newfile] with
        // newfile absent: i=3 is skipped, i=2 has no xattr, i=1 has it, so the result is true.
        for (int i = iip.length() - 1; i >= 0; i--) {
            final INode inode = iip.getINode(i);
            if (inode != null) {
                final XAttrFeature xaf = inode.getXAttrFeature();
                if (xaf != null && xaf.getXAttr(CRYPTO_XATTR_ENCRYPTION_ZONE) != null)
                    return true;
            }
        }

        return false;
    }

    /**
     * A null inode raises FileNotFoundException only when encryption is enabled; when disabled,
     * the method returns false even for a missing inode.
     */
    static boolean isEncryptionZoneRootV0(final INode inode, final String srcName) throws FileNotFoundException {
        if (!GPFSDetails.isEncryptionEnabled()) return false;
        
        if (inode == null) {
            throw new FileNotFoundException("INode does not exist for " + srcName);
        } else {
            if (!inode.isDirectory()) {
                return false; // A file is never an EZ root
            }
            final XAttrFeature xaf = inode.getXAttrFeature();
            if (xaf == null) {
                return false;
            }
            if (xaf.getXAttr(CRYPTO_XATTR_ENCRYPTION_ZONE) != null) return true;
        }
        return false;
    }

    /**
     * Because the root check returns false when encryption is disabled, this method always throws
     * in that case.
     */
    static void checkEncryptionZoneRootV0(final INode inode, final String srcName) throws IOException {
        if (!isEncryptionZoneRootV0(inode, srcName)) {
            throw new IOException("Path " + srcName + " is not the root of an " +
                    "encryption zone.");
        }
    }

    /**
     * Walks the path the same way as isInAnEncryptionZoneV0 but returns the innermost zone, so
     * nested zones resolve to the deepest one. The zone path is iip.getPath(i), the prefix up to
     * that component, and the id is that inode's id.
     */
    public static EncryptionZone getEncryptionZoneForPathV0(INodesInPath iip) throws IOException {
        if (!GPFSDetails.isEncryptionEnabled()) return null;
        
        for (int i = iip.length() - 1; i >= 0; i--) {
            final INode inode = iip.getINode(i);
            if (inode == null) continue;
            final XAttrFeature xaf = inode.getXAttrFeature();
            if (xaf == null) continue;
            final XAttr xattr = xaf.getXAttr(CRYPTO_XATTR_ENCRYPTION_ZONE);
            if (xattr != null) {
                LOG.debug("get encryption zone for path {}", inode);
                try {
                    final HdfsProtos.ZoneEncryptionInfoProto ezProto =
                            HdfsProtos.ZoneEncryptionInfoProto.parseFrom(
                                    xattr.getValue());
                    return new EncryptionZone(inode.getId(),
                            iip.getPath(i),
                            PBHelperClient.convert(ezProto.getSuite()),
                            PBHelperClient.convert(ezProto.getCryptoProtocolVersion()),
                            ezProto.getKeyName());
                } catch (InvalidProtocolBufferException e) {
                    throw new IOException("Could not parse encryption zone info for directory "
                            + inode.getFullPathName(), e);
                }
            }
        }

        return null;
    }
    
    /**
     * Looks only at the parent so that the moved item being a zone root itself does not count; a
     * path without a parent gives null.
     */
    private static EncryptionZone getParentEncryptionZoneForPathV0(INodesInPath iip)
            throws IOException {
        Preconditions.checkNotNull(iip);
        final INodesInPath parentIIP = iip.getParentINodesInPath();
        return parentIIP == null ? null : getEncryptionZoneForPathV0(parentIIP);
    }
    
    /**
     * Asks GPFS directly instead of the inode tree. A null path throws with an empty message, and
     * a path that does not exist throws with its name in the message.
     */
    static boolean isEncryptionZoneRootV0(Path p) throws FileNotFoundException {
        if (!GPFSDetails.isEncryptionEnabled()) return false;
        
        if (p == null || !Files.exists(p)) {
            String msg = (p == null) ? "" : p.toString() + " does not exist";
            throw new FileNotFoundException(msg);
        }        
        if (!Files.isDirectory(p)) {
            return false; // A file is never an EZ root
        }
        try {
            // The HDFS-style xattr name is converted to the GPFS namespace form; exactly one
            // returned xattr means the zone marker is present.
            String[] nameList = {GPFSNative.XAttrNameSpace.convertXAttrName(
                    XAttrHelper.buildXAttr(CRYPTO_XATTR_ENCRYPTION_ZONE))};
            if (GPFSNative.getXAttrs(p.toString(), nameList).size() != 1)
                return false;
            return true;
        } catch (IOException e) {
            // A failed lookup is treated as not being a zone root
            LOG.warn("Failed to get xattr for {}: {}", p, e);
            return false;
        }
    }    
    
    /**
     * Starts at p, or at its parent for non-directories, and climbs until the primary root, which
     * is itself never examined. For root /r and /r/ez/a/new.txt not yet created: /r/ez/a has no
     * xattr, then /r/ez has it, giving a zone whose path is the GPFS path string "/r/ez".
     */
    public static EncryptionZone getEncryptionZoneForPathV0(Path p) throws IOException {
        if (!GPFSDetails.isEncryptionEnabled()) return null;
        
        Path rootPath = Paths.get(GPFSDetails.getPrimaryRootDir());
        if (!Files.isDirectory(p)) p = p.getParent();
        while (!p.equals(rootPath)) {
            // Missing components are skipped so that zones can be resolved for paths that are
            // still being created.
            if (!Files.exists(p)) {
                p = p.getParent();
                continue;
            }
            // An existing component that is not a directory ends the search with no zone.
            if (!Files.isDirectory(p)) return null;
            byte[] value = GPFSNative.getxattr(p.toString(), CRYPTO_XATTR_ENCRYPTION_ZONE);
            if (value != null) {
                // A parse failure propagates as InvalidProtocolBufferException, an IOException
                // subtype, without the wrapping the inode overload adds.
                final HdfsProtos.ZoneEncryptionInfoProto ezProto = HdfsProtos.ZoneEncryptionInfoProto.parseFrom(value);
                // The zone id is the GPFS file id of the directory, not an inode id from the
                // namespace tree.
                long id = GPFSNative.getFileId(p.toString());
                return new EncryptionZone(id, p.toString(),
                        PBHelperClient.convert(ezProto.getSuite()),
                        PBHelperClient.convert(ezProto.getCryptoProtocolVersion()),
                        ezProto.getKeyName());
            }
            p = p.getParent();
        }
        
        return null;
    }
    
    /**
     * Null paths, non-regular files, disabled encryption, no enclosing zone and a missing file
     * xattr all give null; only an unparsable xattr throws.
     */
    public static FileEncryptionInfo getFileEncryptionInfoV0(Path p, final EncryptionZone zone) throws IOException {
        if (!GPFSDetails.isEncryptionEnabled() || p == null || !Files.isRegularFile(p))
            return null;
       
        EncryptionZone ez = zone;
        if (ez == null) {
            ez = getEncryptionZoneForPathV0(p);
            if (ez == null) return null;
        }
        CryptoProtocolVersion version = ez.getVersion();
        CipherSuite suite = ez.getSuite();
        String keyName = ez.getKeyName();
        
        try {
            byte[] value = GPFSNative.getxattr(p.toString(), CRYPTO_XATTR_FILE_ENCRYPTION_INFO);
            if (value == null) return null;
            HdfsProtos.PerFileEncryptionInfoProto fileProto = HdfsProtos.PerFileEncryptionInfoProto.parseFrom(value);
            return PBHelperClient.convert(fileProto, suite, version, keyName);
        } catch (InvalidProtocolBufferException e) {
            throw new IOException("Could not parse file encryption info for file " + p, e);
        }
    }

    /**
     * A move is allowed only if both parents are outside zones or both are in the same zone,
     * compared with EncryptionZone.equals. For example, /ez1/a to /ez1/b passes, while /ez1/a to
     * /plain and /ez1/a to /ez2/a both throw.
     */
    @Override
    void checkMoveValidity(final INodesInPath srcIIP,
            final INodesInPath dstIIP) throws IOException {
        if (!GPFSDetails.isEncryptionEnabled()) return;
        
        final EncryptionZone srcParentEZI =
                getParentEncryptionZoneForPathV0(srcIIP);
        final EncryptionZone dstParentEZI =
                getParentEncryptionZoneForPathV0(dstIIP);
        final boolean srcInEZ = (srcParentEZI != null);
        final boolean dstInEZ = (dstParentEZI != null);
        if (srcInEZ) {
            if (!dstInEZ) {
                throw new IOException(
                        srcIIP.getPath() + " can't be moved from an encryption zone.");
            }
        } else {
            if (dstInEZ) {
                throw new IOException(
                        srcIIP.getPath() + " can't be moved into an encryption zone.");
            }
        }

        // The checks above guarantee that both zones are non-null when either side is inside a
        // zone, so both can be dereferenced here.
        if (srcInEZ || dstInEZ) {
            if (!srcParentEZI.equals(dstParentEZI)) {
                final String srcEZPath = srcParentEZI.getPath();
                final String dstEZPath = dstParentEZI.getPath();
                final StringBuilder sb = new StringBuilder(srcIIP.getPath());
                sb.append(" can't be moved from encryption zone ");
                sb.append(srcEZPath);
                sb.append(" to encryption zone ");
                sb.append(dstEZPath);
                sb.append(".");
                throw new IOException(sb.toString());
            }
            
            // Uses the source zone's id, which equals the destination's once the equality check
            // has passed.
            checkMoveValidityForReencryption(srcIIP.getPath(), srcParentEZI.getId());
        }
    }
    
    /**
     * Holds the shared status monitor while reading. A move is blocked when the zone has a
     * recorded status that is not Completed; no status or a Completed status lets it through.
     */
    private void checkMoveValidityForReencryption(String pathName, long zoneId) throws IOException {
        ReencryptionStatus reencryptionStatus = getReencryptionStatus();
        synchronized (reencryptionStatus) {
            ZoneReencryptionStatus zs = reencryptionStatus.getZoneStatus(zoneId);
            if (zs != null && zs.getState() != ZoneReencryptionStatus.State.Completed) {
                StringBuilder sb = new StringBuilder(pathName);
                sb.append(" can't be moved because encryption zone ");
                sb.append(zs.getZoneName());
                sb.append(" is currently under re-encryption");
                throw new IOException(sb.toString());
            }
        }
    }
    
    @Override
    List<XAttr> reencryptEncryptionZone(INodesInPath zoneIIP, String keyVersionName) throws IOException {
        // When disabled, this throws, whereas cancel quietly returns null.
        if (!GPFSDetails.isEncryptionEnabled()) {
            String msg = "Encryption disabled, reencrypt an encryption zone is not supported. Enable encryption and retry the command.";
            throw new UnsupportedOperationException(msg);
        }        
        if (reencryptionHandler == null)
            throw new IOException("No key provider configured, re-encryption "
                    + "operation is rejected");
        
        final INode inode = zoneIIP.getLastINode();
        String zoneName = zoneIIP.getPath();
        // The zone-root check runs first, so a path that is inside a zone but not its root is
        // rejected before any status is consulted.
        checkEncryptionZoneRootV0(inode, zoneName);
        long zoneId = inode.getId();
        ReencryptionStatus reencryptionStatus = getReencryptionStatus();
        synchronized (reencryptionStatus) {
            if (reencryptionStatus.hasRunningZone(zoneId)) {
                throw new IOException("Zone " + zoneName
                    + " is already submitted for re-encryption.");
            }
        }
        LOG.info("Zone {}({}) is submitted for re-encryption.", zoneName, zoneId);
        
        // The request records the key version name and the current time, with the remaining proto
        // fields set to false, zero or null.
        HdfsProtos.ReencryptionInfoProto reProto = PBHelperClient.convert(keyVersionName,
                Time.now(), false, 0, 0, null, null);
        reencryptionHandler.submitZone(zoneId, zoneName, reProto);

        // Returns null instead of a list of xattrs, so callers cannot rely on receiving xattrs to
        // persist.
        return null;
    }
    
    @Override
    List<XAttr> cancelReencryptEncryptionZone(INodesInPath zoneIIP)
            throws IOException {
        if (!GPFSDetails.isEncryptionEnabled()) return null;
        
        if (reencryptionHandler == null)
            throw new IOException("No key provider configured, re-encryption "
                    + "operation is rejected");
        
        long zoneId = zoneIIP.getLastINode().getId();
        String zoneName = zoneIIP.getPath();
        // Cancellation goes through the same root check as submission and is then handed to the
        // handler, which does the state change.
        checkEncryptionZoneRootV0(zoneIIP.getLastINode(), zoneName);
        
        reencryptionHandler.cancelZone(zoneId, zoneName);
        LOG.info("Cancelled zone {}({}) for re-encryption.", zoneName, zoneId);
        
        return null;
    }
    
    @Override
    BatchedRemoteIterator.BatchedListEntries<ZoneReencryptionStatus> listReencryptionStatus(
            final long prevId) throws IOException {        
        // Statuses are keyed by zone id, and tailMap excludes prevId, so each page resumes right
        // after the last id the caller saw.
        if (!GPFSDetails.isEncryptionEnabled()) return EMPTY_LIST;
        
        ReencryptionStatus reencryptionStatus = getReencryptionStatus();
        synchronized (reencryptionStatus) {
            NavigableMap<Long, ZoneReencryptionStatus> stats =
                    reencryptionStatus.getZoneStatuses();
            if (stats.isEmpty()) {
                LOG.debug("no re-encryption status info.");
                return EMPTY_LIST;
            }
            NavigableMap<Long, ZoneReencryptionStatus> tailMap =
                stats.tailMap(prevId, false);
            LOG.debug("has re-encryption status info: {} {}.",
                    stats.size(), tailMap.size());

            // At most maxListRecncryptionStatusResponses entries are returned; with a limit of 100
            // and 150 entries after prevId, numResp is 100 and hasMore is true.
            final int numResp = Math.min(maxListRecncryptionStatusResponses,
                    tailMap.size());
            final List<ZoneReencryptionStatus> ret =
                Lists.newArrayListWithExpectedSize(numResp);
            final List<ZoneReencryptionStatus> toDelete = Lists.newArrayList();

            int count = 0;
            for (ZoneReencryptionStatus zs : tailMap.values()) {
                String zoneName = zs.getZoneName();
                // Each zone name is mapped to its GPFS path, and zones whose directory no longer
                // exists are pruned from the shared status rather than listed.
                Path p = Paths.get(GPFSDirectory.toGPFSpath(zoneName, false));
                if (!Files.exists(p)) {
                    LOG.info("Encryption zone {} removed, skipping", zoneName);
                    toDelete.add(zs);
                    continue;
                }
                ret.add(zs);
                if (++count >= numResp) break;
            }
            // Removals wait until after the loop because tailMap is a live view of the map being
            // iterated.
            for (ZoneReencryptionStatus zs : toDelete) {
                reencryptionStatus.removeZone(zs.getId());
            }
            
            LOG.debug("has re-encryption status info: {}.", count);
            // hasMore compares against the unpruned tail size, so pruned zones still count toward
            // it and a page can come back shorter than numResp.
            final boolean hasMore = (numResp < tailMap.size());
            return new BatchedRemoteIterator.BatchedListEntries<ZoneReencryptionStatus>(ret, hasMore);
        }
    }

    /**
     * Runs the handler on a new single-thread executor and then starts its updater thread; without
     * a provider or handler, nothing is started.
     */
    @Override
    synchronized void startReencryptThreads() {
        if (getProvider() == null || reencryptionHandler == null) return;
        reencryptHandlerExecutor =
                Executors.newSingleThreadExecutor(reencryptionThreadFactory);
        reencryptHandlerExecutor.execute(reencryptionHandler);
        reencryptionHandler.startUpdaterThread();
    }
    
    /**
     * Stops the handler's threads before interrupting the executor with shutdownNow, and clears
     * the executor reference so that a repeated stop skips the shutdown.
     */
    @Override
    synchronized void stopReencryptThread() {
        if (getProvider() == null || reencryptionHandler == null) return;
        reencryptionHandler.stopThreads();
        if (reencryptHandlerExecutor != null) {
            reencryptHandlerExecutor.shutdownNow();
            reencryptHandlerExecutor = null;
        }
    }
}
