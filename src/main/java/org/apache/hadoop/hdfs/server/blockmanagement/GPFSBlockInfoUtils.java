/*
 * Static helpers that attach and detach datanode storages on a BlockInfoContiguous passed in; the
 * class extends BlockInfoContiguous, but its helpers act only on their arguments.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import org.apache.hadoop.hdfs.protocol.Block;

public class GPFSBlockInfoUtils extends BlockInfoContiguous{
    public GPFSBlockInfoUtils(Block blk, short replication) {
        super(blk, replication);
    }

    public static void clearDatanodes(BlockInfoContiguous block) {
    	// The node count is read once before the loop, and each slot is checked for null before
    	// removal.
    	int nodes=block.numNodes();
    	for(int i=0;i<nodes;i++){
    		DatanodeStorageInfo ds=block.getStorageInfo(i);
			if(ds!=null){
				block.removeStorage(ds);
			}
		}
    }
    
    public static boolean removeDatanode(DatanodeStorageInfo storageInfo, BlockInfoContiguous blockInfo) {
        return blockInfo.removeStorage(storageInfo);
    }

    public static void addDatanode(DatanodeStorageInfo storageInfo, BlockInfoContiguous blockInfo) {
        blockInfo.addStorage(storageInfo, blockInfo);
    }
}
