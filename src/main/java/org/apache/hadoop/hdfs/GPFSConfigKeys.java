package org.apache.hadoop.hdfs;

/**
 * Extends DFSConfigKeys so every HDFS key is reachable through this class. Same-named static
 * fields here hide the parent's values.
 */
public class GPFSConfigKeys extends DFSConfigKeys {

    /**
     * Namenode and datanode directories default to folders under /tmp/GPFS.
     */
    public static final String DFS_NAMENODE_NAME_DIR_DEFAULT   = "file:///tmp/GPFS/nn";
    public static final String DFS_DATANODE_DATA_DIR_DEFAULT   = "file:///tmp/GPFS/dn";

    // what group is supergroup ?
    public static final String GPFS_SUPERGROUP = "gpfs.supergroup";

    /**
     * mount directory used to build gpfs paths.
     */
    public static final String GPFS_MOUNT_DIR_KEY = "gpfs.mnt.dir";

    /**
     * list of secondary file systems.
     */
    public static final String GPFS_SECONDARY_FSLIST_KEY = "gpfs.secondary.fsList";

    /**
     * No default is defined for this key here.
     */
    public static final String GPFS_DATA_DIR_KEY = "gpfs.data.dir";

    /**
     * config descript the behavior that how replica enforced. support dfs or gpfs.
     */
    public static final String GPFS_REPLICA_ENFORCED_KEY = "gpfs.replica.enforced";
    /**
     * Per the comment above, the supported values are "dfs" and "gpfs".
     */
    public static final String GPFS_REPLICA_ENFORCED_DEFAULT = "dfs";

    /**
     * set true to check gpfs inode blocksize valid.
     */
    public static final String GPFS_TEST_BLOCKSIZE_VALIDATION_KEY = "gpfs.test.blocksize-validation";
    public static final boolean GPFS_TEST_BLOCKSIZE_VALIDATION_DEFAULT = true;

    /**
     * storage type of the gpfs backend.<br>
     * <p>shared: the shared folder/fileset storage type.<br>
     * <p>local: local storage type.
     */
    public static final String GPFS_STORAGE_TYPE_KEY = "gpfs.storage.type";
    /**
     * Per the comment above, the other value is "shared". Shared storage makes block locations
     * prefer the datanode on the client's host.
     */
    public static final String GPFS_STORAGE_TYPE_DEFAULT = "local";

    /**
     * working around with Apache Ranger Authorization.
     */
    public static final String GPFS_RANGER_ENABLED_KEY = "gpfs.ranger.enabled";
    public static final boolean GPFS_RANGER_ENABLED_DEFAULT = true;

    /**
     * enable a flag to push down retrieving encryption zone to GPFS.
     */
    public static final String GPFS_ENCRYPTION_ENABLED_KEY = "gpfs.encryption.enabled";
    public static final boolean GPFS_ENCRYPTION_ENABLED_DEFAULT = false;

    /**
     * max buffer size cross JNI to get one buffer size(default 64MB = 2^26).
     */
    public static final String GPFS_INODE_GETDIRENT_MAX_BUFFER_SIZE_KEY = "gpfs.inode.getdirent-max-buffer-size";
    public static final int GPFS_INODE_GETDIRENT_MAX_BUFFER_SIZE_DEFAULT = 67108864;

    /** thread pool size of updating inode time. <br> */
    public static final String GPFS_INODE_UPDATE_THREAD_COUNT_KEY = "gpfs.inode.update-thread-count";
    /**
     * Pool size for inode time updates across all directories. The per-directory limit and factor
     * below bound how many threads a single directory gets.
     */
    public static final int GPFS_INODE_UPDATE_THREAD_COUNT_DEFAULT = 100;

    /**
     * if short circuit write enabled. <br> and short circuit write buffer size.<br> and short circuit write buffer count.<br>
     */
    public static final String GPFS_SHORT_CIRCUIT_WRITE_ENABLED_KEY = "gpfs.short-circuit-write.enabled";
    public static final boolean GPFS_SHORT_CIRCUIT_WRITE_ENABLED_DEFAULT = true;
    public static final String GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_KEY = "gpfs.short-circuit-write.buffer-size";
    /**
     * 1048576 bytes is 1 MiB. With the default count of 16, the buffers total 16 MiB.
     */
    public static final int GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_DEFAULT = 1048576;
    public static final String GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_KEY = "gpfs.short-circuit-write.buffer-count";
    public static final int GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_DEFAULT = 16;

    /**
     * threshold of lookups that causes a scandir.
     */
    public static final String GPFS_SCANDIR_DUE_TO_LOOKUP_THRESHOLD_KEY = "gpfs.scandir-due-to-lookup-threshold";
    public static final int GPFS_SCANDIR_DUE_TO_LOOKUP_THRESHOLD_DEFAULT = 10000;

    /** max update inode thread count per folder. <br> */
    public static final String GPFS_INODE_MAX_UPDATE_THREAD_COUNT_PER_DIR_KEY = "gpfs.inode.max-update-thread-count-per-dir";
    public static final int GPFS_INODE_MAX_UPDATE_THREAD_COUNT_PER_DIR_DEFAULT = 8;

    /** factor of children per update thread in one directory. */
    public static final String GPFS_INODE_UPDATE_THREAD_COUNT_FACTOR_PER_DIR_KEY = "gpfs.inode.update-thread-count-factor-per-dir";
    public static final int GPFS_INODE_UPDATE_THREAD_COUNT_FACTOR_PER_DIR_DEFAULT = 5000;

    /** switch to use the global snapshot for filesets. <br> */
    public static final String GPFS_FILESET_USE_GLOBAL_SNAPSHOT_KEY = "gpfs.fileset.use-global-snapshot";
    public static final boolean GPFS_FILESET_USE_GLOBAL_SNAPSHOT_DEFAULT = false;

    /** if remote cluster settings are refreshed automatically. <br> */
    public static final String GPFS_REMOTECLUSTER_AUTOREFRESH = "gpfs.remotecluster.autorefresh";
    public static final boolean GPFS_REMOTECLUSTER_AUTOREFRESH_DEFAULT = true;

    /** ssh user name. <br> */
    public static final String GPFS_SSH_USER = "gpfs.ssh.user";
    /**
     * Defaults to the root account when no user is configured.
     */
    public static final String GPFS_SSH_USER_DEFAULT = "root";

    /**
     * retain edit log files not modified for this many seconds (default 30 days).
     */
    public static final String GPFS_EDIT_LOG_RETAIN_NOT_MODIFIED_FOR_SECONDS = "gpfs.edit.log.retain.not-modified-for-seconds";
    /**
     * 30 * 24 * 3600 = 2592000 seconds. The L suffix makes the product a long.
     */
    public static final long GPFS_EDIT_LOG_RETAIN_NOT_MODIFIED_FOR_SECONDS_DEFAULT = 30 * 24 * 3600L;

}
