/*
 * Holds node-wide GPFS settings in static state that `init` fills once from the Hadoop
 * configuration and the namesystem. The first configured mount point becomes the primary file
 * system, and each later one becomes a secondary, keyed by its device name and numbered by its
 * position. Path-based lookups send a path to a secondary when its component just below the
 * primary root matches that key, and to the primary otherwise. File ids pack that fs number into
 * the top byte above the inode number. Refresh handlers reload fs info or reset cached inode
 * content state, and block placement maps disk ids to datanodes, filling any gaps with random
 * topology-aware picks.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.apache.hadoop.hdfs.server.namenode.snapshot.Snapshot;
import org.apache.hadoop.hdfs.util.ReadOnlyList;
import org.apache.hadoop.ipc.RefreshHandler;
import org.apache.hadoop.ipc.RefreshRegistry;
import org.apache.hadoop.ipc.RefreshResponse;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.util.ShutdownHookManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Utility class for accessing node-wide GPFS related resources. */
public class GPFSDetails {

  public static final Logger LOG =
      LoggerFactory.getLogger(GPFSDetails.class);
  /**
   * Separate logger for placement decisions made by `chooseTarget`, `getDatanodeByIPs` and
   * `chooseTargetDefault`, so they can be traced apart from other output.
   */
  public static final Logger RackAwareLOG =
      LoggerFactory.getLogger("RackAware");

  private static FSNamesystem namesystem = null;
  private static Configuration conf = null;

  /**
   * These tuning values stay 0 until `init` sets them from configuration with its own defaults;
   * the getters below only read them.
   */
  private static final AtomicInteger maxDirentBufferSize = new AtomicInteger(0);
  private static final AtomicInteger updateThreadCount = new AtomicInteger(0);
  private static final AtomicInteger maxUpdateThreadCountPerDir = new
      AtomicInteger(0);
  private static final AtomicInteger updateThreadCountFactorPerDir = new
      AtomicInteger(0);
  private static final AtomicInteger scandirDueToLookupThreshold = new
      AtomicInteger(0);
  /**
   * Volatile because it is written in `init` and read by `isUseGlobalFileSetSnapshot` from any
   * thread.
   */
  private static volatile boolean useGlobalFileSetSnapshot;

  /**
   * Throws even when reached through reflection, so the class is used only through its static
   * members.
   */
  private GPFSDetails() {
    throw new GPFSRunTimeException("GPFSDetails cannot be instantiated.");
  }

  //Helper method for getting multiple values for a given key, using a given
  //default val and making sure that the received value length matches the
  //expected length
  private static String[] getValuesForKey(String key, String defVal, int length)
      throws GPFSRunTimeException {
    // The default `{""}` lets an unset key be told apart from a real list. One empty entry means
    // "not configured", and every slot gets `defVal`. For example, with 3 mount points and no key,
    // the result is `["local","local","local"]`. A configured list must have exactly one entry per
    // mount point.
    String[] values = conf.getStrings(key, new String[] {""});
    if (values.length == 1 && values[0].isEmpty()) {
      values = new String[length];
      Arrays.fill(values, defVal);
    } else {
      if (values.length != length) {
        throw new GPFSRunTimeException(key
            + " does not match "
            + "gpfs.mnt.dir");
      }
    }
    return values;
  }

  private static void checkMountPoints(String[] mountPoints)
      throws GPFSRunTimeException {
    // `getStrings` with a null default gives null when `gpfs.mnt.dir` is unset, which is rejected
    // here. The nested loop then rejects any two equal entries, compared pairwise.
    if (mountPoints == null) {
      throw new GPFSRunTimeException("Invalid configuration: at least one GPFS"
                              + " mountpoint must be specified.");      
    }
    for (int i = 0; i < mountPoints.length; i++) {
      for (int j = i + 1; j < mountPoints.length; j++) {
        if (mountPoints[i].equals(mountPoints[j])) {
          throw new GPFSRunTimeException("Invalid configuration:"
                                + " mountpoint " + i + " is the same as"
                                + " mountpoint " + j);
        }
      }
    }
  }

  /**
   * Initialize {@link GPFSDetails} from configuration values.
   * @param config Handle to namenode configuration.
   */
  public static synchronized void init(Configuration config, FSNamesystem
      ns)
      throws IOException {
    // `conf` doubles as the "initialized" flag. It is set right below, so any second call fails,
    // including after an exception partway through a first call.
    if (conf != null) {
      throw new IOException("GPFSDetails has already been initialized.");
    }
    conf = config;
    namesystem = ns;

    useGlobalFileSetSnapshot = conf.getBoolean(
            "gpfs.fileset.use-global-snapshot",
            false);
    LOG.info("{}: {}",
            "gpfs.fileset.use-global-snapshot",
            useGlobalFileSetSnapshot);

    // Mount point order matters: index 0 becomes the primary fs, and each later index becomes that
    // secondary's fs id.
    String[] mountPoints = conf.getStrings("gpfs.mnt.dir",
        null);
    checkMountPoints(mountPoints);
    String dataDir = conf.get("gpfs.data.dir",
        "");

    String[] storageTypes = getValuesForKey(
        "gpfs.storage.type",
        "local",
        mountPoints.length);

    String[] replicationPolicys = getValuesForKey(
        "gpfs.replica.enforced",
        "dfs",
        mountPoints.length);

    // Only the primary gets the data dir. Secondaries get a null data dir and the primary's root
    // dir instead.
    for (int i = 0; i < mountPoints.length; i++) {
      if (i == 0) {
        primaryFs = new GPFSFs(mountPoints[i], dataDir,
                null, storageTypes[i], replicationPolicys[i]);
        LOG.debug("primary Fs {}", mountPoints[i]);
      } else {
        assert primaryFs != null;
        GPFSFs fs = new GPFSFs(mountPoints[i],
                null, primaryFs.getRootDir(), storageTypes[i], replicationPolicys[i]);
        secondaryFsMap.put(fs.getDeviceName(), fs);
        // The loop index is stored as the fs id, so secondaries get 1..n-1 and the primary
        // implicitly keeps 0 (see `getFsIdByPath`).
        secondaryFsIdMap.put(fs.getDeviceName(), i);
        LOG.debug("secondary Fs {} id {}", mountPoints[i], i);
      }
    }

    // Gives the position of the path component that names a secondary. For example, root
    // `/gpfs/hadoop` splits into `["", "gpfs", "hadoop"]`, length 3. So for `/gpfs/hadoop/dev2/f`,
    // component 3 (`"dev2"`) is looked up as a secondary key.
    secondaryFsIndex = primaryFs.getRootDir().split("/").length;

    minDfsBlockSize = conf.getLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY,
        DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_DEFAULT);
    defaultDfsBlockSize = conf.getLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY,
        DFSConfigKeys.DFS_BLOCK_SIZE_DEFAULT);
    // Pushes the configured default block size to the native layer before any fs info is
    // collected.
    GPFSNative.setDefaultBlockSize(defaultDfsBlockSize);
    maxDfsReplication = conf.getInt(DFSConfigKeys.DFS_REPLICATION_MAX_KEY,
        DFSConfigKeys.DFS_REPLICATION_MAX_DEFAULT);
    minDfsReplication = conf.getInt(DFSConfigKeys.DFS_NAMENODE_REPLICATION_MIN_KEY,
        DFSConfigKeys.DFS_NAMENODE_REPLICATION_MIN_DEFAULT);

    validateBlockSize = conf.getBoolean(
        "gpfs.test.blocksize-validation",
        true);

    rangerEnabled = conf.getBoolean("gpfs.ranger.enabled",
        true);

    encryptionEnabled = conf.getBoolean("gpfs.encryption.enabled",
        false);

    sshUser = conf.get("gpfs.ssh.user",
        "root");

    LOG.debug("secondaryFsIndex: {}", secondaryFsIndex);
    LOG.debug("{}: {}",
        DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY,
        minDfsBlockSize);
    LOG.debug("{}: {}",
        DFSConfigKeys.DFS_BLOCK_SIZE_KEY,
        defaultDfsBlockSize);
    LOG.debug("{}: {}",
        "gpfs.test.blocksize-validation",
        validateBlockSize);
    LOG.info("{}: {}",
        "gpfs.ranger.enabled",
        rangerEnabled);
    LOG.info("{}: {}",
        "gpfs.ssh.user",
        sshUser);

    maxDirentBufferSize.set(conf.getInt(
            "gpfs.inode.getdirent-max-buffer-size",
            67108864));
    updateThreadCount.set(conf.getInt(
            "gpfs.inode.update-thread-count",
            100));
    maxUpdateThreadCountPerDir.set(conf.getInt(
            "gpfs.inode.max-update-thread-count-per-dir",
            8));
    updateThreadCountFactorPerDir.set(conf.getInt(
            "gpfs.inode.update-thread-count-factor-per-dir",
            5000));
    scandirDueToLookupThreshold.set(conf.getInt(
            "gpfs.scandir-due-to-lookup-threshold",
            10000));
    LOG.info("{}: {}",
            "gpfs.inode.getdirent-max-buffer-size",
            maxDirentBufferSize.get());
    LOG.info("{}: {}",
            "gpfs.inode.update-thread-count",
            updateThreadCount.get());
    LOG.info("{}: {}",
            "gpfs.inode.max-update-thread-count-per-dir",
            maxUpdateThreadCountPerDir.get());
    LOG.info("{}: {}",
            "gpfs.inode.update-thread-count-factor-per-dir",
            updateThreadCountFactorPerDir.get());
    LOG.info("{}: {}",
            "gpfs.scandir-due-to-lookup-threshold",
            scandirDueToLookupThreshold.get());

    // Fs info must be collected before the refresh handlers are registered, since they read the
    // same fs objects. The flag tells `collectInfo` whether a namesystem was supplied.
    refreshCoreGPFSConfig(namesystem != null);
    RefreshRegistry.defaultRegistry().register("refreshGPFSConfig", configRefreshHandler);
    // The file-blocks handler dereferences `namesystem`, so it is registered only when one exists
    // and the ranger flag is on.
    if (rangerEnabled && namesystem != null) {
      RefreshRegistry.defaultRegistry().register("fileBlocks", refreshFileBlocks);
    }

    //ShutdownHook releases the bind mounts of the secondary fs on exit.
    ShutdownHookManager.get().addShutdownHook(
        new Runnable() {
          @Override
          public void run() {
            umountSecondaryFs();
          }
        },
            30
        );
  }


  /**
   * Called from the shutdown hook. It asks every secondary to release its bind mount; the primary
   * is not touched.
   */
  static void umountSecondaryFs() {
    for (GPFSFs sfs : secondaryFsMap.values()) {
      sfs.umountBind();
    }
  }

  public static boolean isEncryptionEnabled() {
    return encryptionEnabled;
  }

  /**
   * These getters return the values `init` loaded; before `init` they return 0.
   */
  public static int getMaxDirentBufferSize() {
    return maxDirentBufferSize.get();
  }

  public static int getUpdateThreadCount() {
    return updateThreadCount.get();
  }

  public static int getMaxUpdateThreadCountPerDir() {
    return maxUpdateThreadCountPerDir.get();
  }

  public static int getUpdateThreadCountFactorPerDir() {
    return updateThreadCountFactorPerDir.get();
  }

  public static int getScandirDueToLookupThreshold() {
    return scandirDueToLookupThreshold.get();
  }

  public static final String DOT_GPFSSNAPSHOT_DIR = ".snapshots";
  public static final byte[] DOT_GPFSSNAPSHOT_DIR_BYTES =
      DFSUtil.string2Bytes(DOT_GPFSSNAPSHOT_DIR);
  /**
   * Public and mutable: `init` overwrites this and `rangerEnabled` from configuration, and the
   * field defaults apply only before that.
   */
  public static boolean validateBlockSize = true;
  private static long defaultDfsBlockSize = 0;
  private static long minDfsBlockSize = 0;
  private static int minDfsReplication = 0;
  private static int maxDfsReplication = 0;
  public static boolean rangerEnabled = true;
  private static boolean encryptionEnabled = false;
  /**
   * Left null until `init` reads `gpfs.ssh.user` (default `root`).
   */
  public static String sshUser;

  /**
   * Supplies the random index `chooseTarget` uses to pick among eligible datanodes.
   */
  private static final SecureRandom r = new SecureRandom();
  /**
   * Guarded by the class lock: the two synchronized mapping methods and the synchronized block in
   * `getDatanodeByIPs` are its only accesses.
   */
  private static Map<String, Integer> IP2Port = new HashMap<>();

  //start of block to store primary Disks information//
  private static GPFSFs primaryFs = null;

  /**
   * These primary getters require `init` to have run; until then `primaryFs` is null.
   */
  public static String getPrimaryDeviceName() {
    return primaryFs.getDeviceName();
  }

  public static String getPrimaryMountPoint() {
    return primaryFs.getMountPoint();
  }

  public static String getPrimaryDataDir() {
    return primaryFs.getDataDir();
  }

  public static String getPrimaryRootDir() {
    return primaryFs.getRootDir();
  }

  public static String getPrimarySnapDir() {
    return primaryFs.getSnapDir();
  }

  /**
   * Keyed by each secondary's device name, which must equal the path component at
   * `secondaryFsIndex` for routing to find it.
   */
  private static Map<String, GPFSFs> secondaryFsMap =
      new HashMap<String, GPFSFs>();

  private static Map<String, Integer> secondaryFsIdMap =
      new HashMap<String, Integer>();

  /**
   * Returns the map's live values view, not a copy.
   */
  public static Collection<GPFSFs> secondaryFs() {
    return secondaryFsMap.values();
  }

  private static int secondaryFsIndex = -1;

  /**
   * Returns null when the path is too short to reach the index, e.g. the primary root itself. A
   * null key then misses both maps, so the path resolves to the primary.
   */
  private static String getSecondaryFsKeyByPath(String path) {
    assert (path != null);

    String[] entries = path.split("/");
    assert (entries.length >= secondaryFsIndex);
    if (entries.length > secondaryFsIndex) {
      return entries[secondaryFsIndex];
    }
    return null;
  }

  public static boolean isUseGlobalFileSetSnapshot() {
    return useGlobalFileSetSnapshot;
  }

  /**
   * Picks the fs owning the path, then asks that fs for the fileset containing it.
   */
  public static GPFSFileSet getFileSetByPath(String path) {
    GPFSFs fs = getFsByPath(path);
    return fs.getFileSet(path);
  }

  private static GPFSFs getFsByPath(String path) {
    //Paths under a secondary fs key belong to that fs, all others to the
    //primary fs
    String key = getSecondaryFsKeyByPath(path);
    GPFSFs fs = secondaryFsMap.get(key);
    fs = (fs != null) ? fs : primaryFs;

    if (LOG.isTraceEnabled()) {
      LOG.trace("fs {} key {} for {}", fs.getMountPoint(), key, path);
    }
    return fs;
  }


  /**
   * A path not under any secondary gets id 0, the primary's id.
   */
  private static int getFsIdByPath(String path) {
    String key = getSecondaryFsKeyByPath(path);
    Integer fsId = secondaryFsIdMap.get(key);
    LOG.trace("fs id {} key {} for {}", fsId, key, path);
    return (fsId != null) ? fsId : 0;
  }

  /**
   * Compares fs ids rather than `GPFSFs` objects; any two primary-owned paths both give 0 and
   * match.
   */
  static boolean inSameFs(String path1, String path2) {
    int key1 = getFsIdByPath(path1);
    int key2 = getFsIdByPath(path2);
    return key1 == key2;
  }

  /**
   * The high 8 bits of a file id hold the fs id and the low 56 bits hold the inode number, so at
   * most 256 fs ids fit.
   */
  private static final long FSID_SHIFT = 56;
  private static final long INUM_MASK = (1L << FSID_SHIFT) - 1;
  private static final long FSID_MASK = ((-1) ^ INUM_MASK);

  public static long constructFileId(String path, long inum) {
    long fsId = getFsIdByPath(path);
    // `FSID_MASK >>> 56` is 255, so fs ids 0..255 are allowed. For example, fs id 2 with inum 5
    // yields `(2 << 56) | 5`, which is `0x0200000000000005`.
    assert (inum < INUM_MASK && fsId <= (FSID_MASK >>> FSID_SHIFT));
    return (fsId << FSID_SHIFT) | (inum & INUM_MASK);
  }

  /**
   * Masks off the fs id byte, undoing `constructFileId`; the fs id itself is not recovered here.
   */
  public static long getINumByFileId(long id) {
    return (id & INUM_MASK);
  }

  /**
   * This and the following methods route by path to the owning fs and delegate. The block-size and
   * replication checks pass along the node-wide min and max values and the validation flag.
   */
  public static String getDeviceName(String path) {
    return getFsByPath(path).getDeviceName();
  }

  public static String getMountPoint(String path) {
    return getFsByPath(path).getMountPoint();
  }

  public static String getDataDir(String path) {
    return getFsByPath(path).getDataDir();
  }

  public static String getRootDir(String path) {
    return getFsByPath(path).getRootDir();
  }
  public static void verifyBlockSize(String path, long blockSize) throws IOException {
    getFsByPath(path).verifyBlockSize(blockSize, minDfsBlockSize, validateBlockSize);
  }

  public static int getBGFByBlockSize(String path, long blockSize) {
    return getFsByPath(path).getBGFByBlockSize(blockSize, validateBlockSize);
  }

  public static short verifyReplication(String path, short replication) throws IOException {
    return getFsByPath(path).verifyReplication(replication, minDfsReplication, maxDfsReplication);
  }

  public static int getReplication(String path) throws IOException {
    return getFsByPath(path).getReplication();
  }

  public static boolean setReplication(String path, short replication, boolean doRestripe) throws IOException {
    return getFsByPath(path).setReplication(path, replication ,doRestripe);
  }

  public static  GPFSStorageType getStorageType(String path){
    return getFsByPath(path).getStorageType();
  }

  /** Handler for refreshing GPFS core configuration. */
  private static final RefreshHandler configRefreshHandler =
      new RefreshHandler() {
        @Override
        public RefreshResponse handleRefresh(String identifier, String[] args) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Refresh GPFS configuration: identifier={} args={}",
                    identifier, Arrays.toString(args));
          }

          String hostName = null;
          try {
            hostName = InetAddress.getLocalHost().getHostName();
          } catch (Exception e) {
            hostName = "Unkown Host: " + e.getMessage();
          }
          String msg = "GPFS configuration is reloaded successfully on " +
                  hostName + "\n";
          RefreshResponse res = null;
          try {
            refreshCoreGPFSConfig(namesystem != null);
            msg += asString();
            res = new RefreshResponse(0, msg);
          } catch (Exception e) {
            msg = "Failed to refresh GPFS configuration: " + e.getMessage();
            res = new RefreshResponse(-1, msg);
          }

          return res;
        }
      };

  /** Handler for resetting the cached content state of file inodes. */
  private static final RefreshHandler refreshFileBlocks =
      new RefreshHandler() {
        @Override
        public RefreshResponse handleRefresh(String s, String[] strings) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Refresh File Blocks: identifier={} srcs={}",
                    s, Arrays.toString(strings));
          }
          GPFSDirectory dir = (GPFSDirectory) namesystem.getFSDirectory();
          long count = 0;
          StringBuilder err = new StringBuilder();
          Stack<INode> stack = new Stack<INode>();
          // Relies on `namesystem` being non-null, which the registration condition in `init`
          // ensures.
          if (strings.length == 0) {
            // handle root directory
            stack.push(dir.getRoot());
          } else {
            for (String src : strings) {
              try {
                INodesInPath iip = dir.getINodesInPath(src, true);
                if (iip.getLastINode() != null) {
                  stack.push(iip.getLastINode());
                } else {
                  err.append("resolve path ").append(src).append(" failed, can't find the path\n");
                }
              } catch (UnresolvedLinkException e) {
                err.append("resolve path ").append(src).append(" failed, ")
                        .append(e.getLocalizedMessage()).append("\n");
              }
            }
          }

          while (!stack.empty()) {
            INode inode = stack.pop();
            if (inode.isDirectory()) {
              // Only the current-state children are visited, so inodes seen only through snapshots
              // are not reset.
              ReadOnlyList<INode> children = inode.asDirectory().
                      getChildrenList(Snapshot.CURRENT_STATE_ID);
              for (INode child : children) {
                stack.push(child);
              }
            } else {
              GPFSINode.toGPFSINode(inode).resetContentState();
              count++;
            }
          }

          if (err.length() == 0) {
            return new RefreshResponse(0,
                    "Refresh total inode instances " + count);
          } else {
            // Drops the trailing newline of the last error line. The response is -1 whenever any
            // path failed, while `count` still reflects the files that were reset.
            err.deleteCharAt(err.length() - 1);
            return new RefreshResponse(-1, "Refresh total inode instances "
                    + count + "\n" + err);
          }
        }
      };

  public static String getClusterid() { return primaryFs.getClusterid(); }

  /**
   * A later call for the same ip replaces its port. An unmapped ip is looked up with port 0 in
   * `getDatanodeByIPs`.
   */
  public static synchronized void mapIP2Port(String ip, Integer port) {
    IP2Port.put(ip, port);
    LOG.debug("add IP2Port map for datanode {}", ip);
  }

  public static synchronized void unmapIP2Port(String ip) {
    IP2Port.remove(ip);
    LOG.debug("remove IP2Port map datanode {}", ip);
  }

  /**
   * A scope starting with `~` means every leaf outside the named subtree. For example, `~/rack1`
   * allows nodes not under `/rack1`. Otherwise the scope means leaves inside it. Returns null when
   * no non-excluded node is available, or else a uniformly random eligible node cast to
   * `DatanodeDescriptor`.
   */
  private static DatanodeDescriptor chooseTarget(
          NetworkTopology topology, String scope,
          List<DatanodeDescriptor> exclude) {
    List<Node> excludeNodes =
            (exclude == null) ? new ArrayList<Node>() : new ArrayList<Node>(exclude);
    int count = topology.countNumOfAvailableNodes(scope, excludeNodes);
    RackAwareLOG.debug("{} nodes are choosable for {} excludes {}",
            count, scope, excludeNodes.toString());
    if (count > 0) {
      List<Node> choosable = null;
      if (scope.startsWith("~")) {
        // remove leaves under scope
        choosable = topology.getLeaves("");
        choosable.removeAll(topology.getLeaves(scope.substring(1)));
      } else {
        // get leaves under scope
        choosable = topology.getLeaves(scope);
      }

      // remove excludes
      choosable.removeAll(excludeNodes);
      RackAwareLOG.debug("choosable nodes are: {}", choosable);

      // return a random one
      return (DatanodeDescriptor) choosable.get(r.nextInt(choosable.size()));
    }
    return null;
  }

  private static ArrayList<DatanodeDescriptor> getDatanodeByIPs(String[] IPs) {
    ArrayList<DatanodeDescriptor> result = new ArrayList<DatanodeDescriptor>();
    DatanodeManager dm =
            namesystem.getBlockManager().getDatanodeManager();

    // Locations are resolved for all ips at once, and `locs.get(i)` is assumed to line up with
    // `IPs[i]`.
    List<String> locs = dm.resolveNetworkLocation(Arrays.asList(IPs));
    for (int i = 0; i < IPs.length; i++) {
      String ip = IPs[i];
      Integer port;
      synchronized (GPFSDetails.class) {
        port = IP2Port.get(ip);
      }
      if (ip != null) {
        DatanodeDescriptor node = dm.getDatanodeByXferAddr(ip,
                port != null ? port.intValue() : 0);
        // The ip has no live datanode at that transfer address. Instead, a random live node in the
        // same network location is picked, excluding nodes already chosen.
        if (node == null) {
          // if the disk is not mapped to any living datanode then remap it
          // to a living one
          RackAwareLOG.debug("host {} is at {} is not a living datanode",
                  ip, locs.get(i));
          node = chooseTarget(dm.getNetworkTopology(), locs.get(i), result);
        }

        // Duplicates are skipped, so the result can be shorter than the ip list, and its order
        // follows the ips.
        if (node != null && !result.contains(node)) {
          result.add(node);
          RackAwareLOG.debug("{} for {}", node, ip);
        }
      }
    }
    return result;
  }

  /**
   * Fills result up to `replication`, at most 3, one stage at a time. Each stage runs only when
   * the earlier stages left exactly its expected count. The method returns at the first stage that
   * finds no node, which leaves a shorter list.
   */
  private static void chooseTargetDefault(
      List<DatanodeDescriptor> result, int replication, GPFSStorageType storageType) {
    assert (result.size() < replication);

    NetworkTopology topology =
        namesystem.getBlockManager().getDatanodeManager().getNetworkTopology();

    DatanodeDescriptor dn0 = null;
    DatanodeDescriptor dn1 = null;
    DatanodeDescriptor dn2 = null;
    if (result.size() == 0 && replication > 0) {
      dn0 = chooseTarget(topology, "", result);
      if (dn0 != null) {
        result.add(dn0);
        RackAwareLOG.debug("replica 1: {}", dn0);
      } else {
        return;
      }
    }
    if (result.size() == 1 && replication > 1) {
      dn0 = result.get(0);
      // With rack awareness the second replica avoids the first's rack. Otherwise the scope
      // `location/name` excludes only the first node itself.
      if (storageType.isRackAware()) {
        dn1 = chooseTarget(topology, "~" + dn0.getNetworkLocation(), result);
      } else {
        dn1 = chooseTarget(topology, "~" + dn0.getNetworkLocation() + "/" + dn0.getName(), result);
      }
      if (dn1 != null) {
        result.add(dn1);
        RackAwareLOG.debug("replica 2: {}", dn1);
      } else {
        return;
      }
    }
    if (result.size() == 2 && replication > 2) {
      dn0 = result.get(0);
      dn1 = result.get(1);
      if (storageType.isRackAware()) {
        // If the first two replicas share a rack, the third goes off that rack. Otherwise it goes
        // on the second's rack, with both chosen nodes excluded. Without rack awareness it only
        // avoids the second node, since the first is already in the exclude list.
        if (topology.isOnSameRack(dn0, dn1)) {
          dn2 = chooseTarget(topology, "~" + dn0.getNetworkLocation(), result);
          RackAwareLOG.debug("replica 3(1 and 2 are on the same rack): {}", dn2);
        } else {
          dn2 = chooseTarget(topology, dn1.getNetworkLocation(), result);
          RackAwareLOG.debug("replica 3(1 and 2 are on the different rack): {}", dn2);
        }
      } else {
        dn2 = chooseTarget(topology, "~" + dn1.getNetworkLocation() + "/" + dn1.getName(), result);
        RackAwareLOG.debug("replica 3: {}", dn2);
      }
      if (dn2 != null) {
        result.add(dn2);
      }
    }
  }

  /**
   * Disk ids are mapped to ips by the owning fs and then to live datanodes. Topology-based picks
   * are added only when fewer than `replication` nodes result. A disk mapping that already yields
   * more nodes is returned as is.
   */
  public static DatanodeDescriptor[] getDatanodeForFileByDiskIdList(String path, int[] diskIds, int replication) {
    assert (replication > 0 && replication <= 3);
    if (RackAwareLOG.isDebugEnabled()) {
      RackAwareLOG.debug("disk array: {}", Arrays.toString(diskIds));
    }

    GPFSFs fs = getFsByPath(path);
    ArrayList<DatanodeDescriptor> result = getDatanodeByIPs(fs.mapDisk2IP(diskIds));
    if (result.size() < replication) {
      chooseTargetDefault(result, replication, fs.getStorageType());
    }

    return result.toArray(new DatanodeDescriptor[result.size()]);
  }

  private static void refreshCoreGPFSConfig(boolean isNameNode)
      throws IOException {
    // Read on every refresh, not cached by `init`, so each call consults `conf` for the flag.
    boolean runRemotely = conf.getBoolean(
        "gpfs.remotecluster.autorefresh",
        true);
    LOG.debug("gpfs.remotecluster.autorefresh" + "=" +
        runRemotely);

    // The primary is collected first, then each secondary. The first `IOException` stops the loop,
    // so later file systems keep their previous info, and it is rethrown wrapped.
    try {
      primaryFs.collectInfo(isNameNode, runRemotely);
      for (GPFSFs sfs : secondaryFsMap.values()) {
        sfs.collectInfo(isNameNode, runRemotely);
      }
    } catch (IOException e) {
      throw new IOException(
          "Failed to refresh configurations", e);
    }
  }

  /**
   * Builds the text that the config refresh handler returns on success. It needs `init` to have
   * set `primaryFs` and `conf`.
   */
  public static String asString() {
    String str = "ClusterId: " + primaryFs.getClusterid() + "\n"
               + "Configuration Files: " + conf.toString() + "\n"
               + "minDfsBlockSize: " + minDfsBlockSize + "\n"
               + "defaultDfsBlockSize: " + defaultDfsBlockSize + "\n"
               + "validateBlockSize: " + validateBlockSize + "\n";
    str += "Primary FS:\n";
    str += primaryFs.toString();
    str += "Secondary FS:\n";
    for (GPFSFs sfs : secondaryFsMap.values()) {
      str += sfs.toString();
    }
    return str;
  }
}
