/*
 * A BlockManager for GPFS-backed files: it turns the last block into a complete block at commit
 * time, returns the storages kept in the block info, and builds located blocks by arithmetic on
 * block size instead of walking reported ranges. Position math assumes every block but the last
 * has the first block's size. When the file's storage type is shared, the datanode on the client's
 * host is put first in each block's locations. Replication is not checked.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileEncryptionInfo;
import org.apache.hadoop.hdfs.GPFSUtil;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenSecretManager;
import org.apache.hadoop.hdfs.server.namenode.GPFSDetails;
import org.apache.hadoop.hdfs.server.namenode.GPFSINode;
import org.apache.hadoop.hdfs.server.namenode.GPFSRunTimeException;
import org.apache.hadoop.hdfs.server.namenode.INode;
import org.apache.hadoop.hdfs.server.namenode.INodeFile;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.namenode.Namesystem;
import org.apache.hadoop.ipc.RetriableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPFSBlockManager extends BlockManager {
    public static final Logger LOG = LoggerFactory.getLogger(GPFSBlockManager.class);

    private static final Logger blockLog = NameNode.blockStateChangeLog;

    private final Namesystem namesystem;

    public GPFSBlockManager(Namesystem namesystem, Configuration conf) throws IOException {
        super(namesystem, conf);
        this.namesystem = namesystem;
    }
    
    /**
     * True only when the file's current last block has the same id, generation stamp and byte
     * length as the given block.
     */
    public static boolean verifyLastBlock(INodeFile nodeFile,Block lastBlock){
    	BlockInfoContiguous realLastBlock=nodeFile.getLastBlock();
    	if(Block.matchingIdAndGenStamp(realLastBlock, lastBlock)){
    		if(realLastBlock.getNumBytes()==lastBlock.getNumBytes()){
    			return true;
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }

    @Override
    public boolean commitOrCompleteLastBlock(BlockCollection bc, Block commitBlock) throws IOException {
        BlockInfoContiguous lastBlock = bc.getLastBlock();
        LOG.debug("lastblock={} commitblock={}", lastBlock, commitBlock);

        if (commitBlock == null) {
          return false; // not committing
        }

        // A file with no blocks counts as committed.
        if (lastBlock == null) {
          return true;
        }

        if (lastBlock.isComplete()) {
          return false; // already completed
        }
        // A last block that is not complete is taken to be under construction, hence the cast.
        BlockInfoContiguousUnderConstruction ucBlock = (BlockInfoContiguousUnderConstruction) lastBlock;

        // The block is committed and made complete at once, with no wait for replica reports; its
        // expected locations are copied on as storages so the complete block lists the nodes the
        // writer used.
        ucBlock.commitBlock(commitBlock);
    	BlockInfoContiguous block=ucBlock.convertToCompleteBlock();
    	assert ucBlock.getNumExpectedLocations() > 0 : "ucBlock="+ucBlock;
    	for (DatanodeStorageInfo ds : ucBlock.getExpectedStorageLocations()) {
            block.addStorage(ds);
        }
    	// The complete block replaces the under-construction object in the file's last slot, so
    	// later lookups see it.
    	bc.setBlock(bc.numBlocks() - 1, block);
    	return true;
    }

    /**
     * A RetriableException asks the client to try again, since the datanode may not have reported
     * any storage yet.
     */
    public static DatanodeStorageInfo getStorageInfo(DatanodeDescriptor dd) throws RetriableException {
        DatanodeStorageInfo[] storageInfos = dd.getStorageInfos();
        if (storageInfos.length == 0) {
            throw new RetriableException("There is no storage info registed for " + dd +
                    ", please try later.");
        }
        // only the first storage of the datanode is used
        return storageInfos[0];
    }
    
    @Override
    public DatanodeStorageInfo[] getStorages(BlockInfoContiguous block) {
		// A block with no storages cannot be located; the runtime exception names the file and
		// block, and createLocatedBlock unwraps it into an IOException.
		if (block.numNodes() == 0) {
	        INodeFile file = (INodeFile) block.getBlockCollection();
            throw new GPFSRunTimeException(file + " fileid=" + file.getId() + " block=" + block + ", numNodes=0");
        }
        DatanodeStorageInfo[] rt = new DatanodeStorageInfo[block.numNodes()];
        for (int i = 0; i < rt.length; i++) {
            rt[i] = block.getStorageInfo(i);
        }
        return rt;
    }

    @Override
    public LocatedBlocks createLocatedBlocks(final BlockInfoContiguous[] blocks, long fileSizeExcludeBlocksUnderConstruction,
                                             final boolean isFileUnderConstruction, long offset, long length, final boolean needBlockToken, boolean inSnapshot,
                                             FileEncryptionInfo feInfo) throws IOException {
        // Callers must hold the namesystem read lock.
        assert namesystem.hasReadLock();
        if (blocks == null) {
            return null;
        } else if (blocks.length == 0) {
            return new LocatedBlocks(0, isFileUnderConstruction, Collections.<LocatedBlock>emptyList(), null, false, feInfo);
        } else {
            LOG.debug("offset={} length={} filesize={} nblocks={}", offset, length, fileSizeExcludeBlocksUnderConstruction, blocks.length);

            INode inode = ((INode) blocks[0].getBlockCollection()).asFile();
            String clientMachine = GPFSUtil.tls.clientMachine.get();
            DatanodeStorageInfo dsi = null;
            // on shared storage prefer the datanode on the client's host
            if (GPFSDetails.getStorageType(GPFSINode.toGPFSINode(inode).getFile()).isShared()) {

                // If no datanode runs on the client's host, dsi stays null and each block keeps
                // its own storage order.
                DatanodeDescriptor dd = getDatanodeManager().getDatanodeByHost(clientMachine);
                if (dd != null) {
                    dsi = getStorageInfo(dd);
                }
            }
			BlockTokenSecretManager.AccessMode mode = needBlockToken ? BlockTokenSecretManager.AccessMode.READ : null;
			// Integer.MAX_VALUE means the block count never limits the list; only offset and
			// length do.
			List<LocatedBlock> locatedblocks = createLocatedBlockList(blocks, offset, length, Integer.MAX_VALUE, mode, dsi);

            // Check if the last block is under construction
            BlockInfoContiguous last = blocks[blocks.length - 1];
            // For a complete last block its start is the file size minus its length, e.g. 300 − 44
            // = 256; an under-construction block is not in the size, so it starts at the size.
            long lastPos = last.isComplete() ?
                    fileSizeExcludeBlocksUnderConstruction - last.getNumBytes() :
                    fileSizeExcludeBlocksUnderConstruction;
            LocatedBlock lastlb = createLocatedBlock(last, lastPos, mode, dsi);
            boolean isComplete = last.isComplete();

            return new LocatedBlocks(fileSizeExcludeBlocksUnderConstruction, isFileUnderConstruction, locatedblocks, lastlb, isComplete, feInfo);
        }
    }

    /**
     * Create a list of LocatedBlock from the given BlockInfoContiguous array.
     */
    private List<LocatedBlock> createLocatedBlockList(final BlockInfoContiguous[] blocks, final long offset,
                                                      final long length, final int nrBlocksToReturn, final BlockTokenSecretManager.AccessMode mode, DatanodeStorageInfo dsi) throws IOException {

		// Example: three blocks whose first holds 128 bytes and whose last holds 44 give 128 × 2 +
		// 44 = 300.
		long fileSize = blocks.length > 0 ? blocks[0].getNumBytes() * (blocks.length - 1) + blocks[blocks.length - 1].getNumBytes() : 0;
		List<LocatedBlock> results = new ArrayList<>(blocks.length);

        if (offset >= fileSize) {
            return results;
        } else if (fileSize == blocks[0].getNumBytes()) {
            if (nrBlocksToReturn > 0) {
                results.add(createLocatedBlock(blocks[0], 0, mode, dsi));
            }
            return results;
        }

		long blkSize = blocks[0].getNumBytes();
		// The end of the range to cover, capped by file size, requested end and the block-count
		// limit.
		long minSize = Math.min(fileSize, Math.min(offset + length, nrBlocksToReturn * blkSize));

        // Example: block size 128, offset 200, length 50, file size 300: i = 1, curPos = 128;
        // block 1 is added, curPos becomes 256, which is not below 250, so one block is returned;
        // the do-while adds at least one block since offset < fileSize.
        int i = (int) (offset / blkSize);
        long curPos = i * blkSize;
        do {
            results.add(createLocatedBlock(blocks[i], curPos, mode, dsi));
            curPos += blocks[i].getNumBytes();
            i++;
        } while (curPos < minSize);
        return results;
    }

    private LocatedBlock createLocatedBlock(final BlockInfoContiguous blk, final long pos,
                                            final BlockTokenSecretManager.AccessMode mode, DatanodeStorageInfo dsi) throws IOException {
        try {
            final LocatedBlock lb;
            final DatanodeStorageInfo[] machines;

            if (blk instanceof BlockInfoContiguousUnderConstruction) {
                BlockInfoContiguousUnderConstruction bcuc = (BlockInfoContiguousUnderConstruction) blk;
                machines = bcuc.getExpectedStorageLocations();
            } else {
                DatanodeStorageInfo[] storages = getStorages(blk);
                machines = storages;
            }
            // A live client-local storage overwrites the first slot of the location array instead
            // of being added, so the count of locations does not change.
            if (dsi != null && dsi.getDatanodeDescriptor().isAlive) {
                machines[0] = dsi;
            }
            // The namesystem's plain pool id is used, with no file path after a comma.
            ExtendedBlock eb = new ExtendedBlock(namesystem.getBlockPoolId(), blk);
            lb = new LocatedBlock(eb, machines, pos, false);

            if (mode != null) {
                setBlockToken(lb, mode);
            }
            return lb;
        } catch (GPFSRunTimeException rte) {
            LOG.error(rte.getMessage());
            throw rte.getIOExceptionCause();
        }
    }

    @Override
    public void verifyReplication(String src,
                                  short replication,
                                  String clientName) throws IOException {
        // replication is not checked
    }
}
