/*
 * Places block replicas so that a write or re-replication first takes one node from each mandatory
 * rack group, then one from each non mandatory rack group, and hands any replicas still needed to
 * a policy over the whole cluster. The actual node choice is done by a delegate policy of the
 * class named in dfs.rackgroup.nextpolicy, with one instance per topology. The full-cluster
 * delegate is built in initialize; the mandatory and non mandatory ones are built lazily on first
 * use. Spreading comes from excluding every node of a rack group once a node in it is chosen.
 * Deletion prefers replicas outside mandatory groups. initialize must run before any chooseTarget
 * or chooseReplicaToDelete call.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.util.ReflectionUtils;

public class BlockPlacementPolicyWithRackGroup extends BlockPlacementPolicyDefault {

  private static final Log LOG = LogFactory
      .getLog(BlockPlacementPolicyWithRackGroup.class);

  /**
   * Delegate bound to the mandatory rack group topology; stays null until
   * getNextPolicyForManadatoryGrp first builds and caches it.
   */
  private BlockPlacementPolicy nextPolicyForMandatoryRack = null;
  private BlockPlacementPolicy nextPolicyForNonMandatoryRack = null;
  /**
   * Delegate bound to the full topology, built in initialize; it takes over whole requests when no
   * mandatory group is configured and fills any replicas the group passes leave open.
   */
  private BlockPlacementPolicy nextPolicyForCompeleteCluster = null;

  protected BlockPlacementPolicyWithRackGroup(Configuration conf, FSClusterStats stats,
      NetworkTopology clusterMap, DatanodeManager datanodeManager) {
    initialize(conf, stats, clusterMap, host2datanodeMap);
  }

  protected BlockPlacementPolicyWithRackGroup() {

  }

  /**
   * Kept so getNextBPP can read dfs.rackgroup.nextpolicy and configure each delegate it creates.
   */
  Configuration conf = null;
  /**
   * The same topology object the superclass receives, held with its rack group type so the
   * mandatory and non mandatory lookups are reachable.
   */
  NetworkTopologyWithRackGroup clusterMap=null;
  private FSClusterStats stats;

  @Override
  public void initialize(Configuration conf, FSClusterStats stats, NetworkTopology clusterMap,
      Host2NodesMap host2datanodeMap) {
    this.conf=conf;
    this.stats = stats;
    // Rack group lookups need this topology type, so any other implementation is rejected at
    // startup. The balancer's policy check passes no topology at all.
    if (clusterMap != null && !(clusterMap instanceof NetworkTopologyWithRackGroup)) {
      throw new RuntimeException(new StringBuilder().append(
          "Invalid netowork topology. Please configure 'net.topology.impl' property with value ")
          .append(NetworkTopologyWithRackGroup.class).toString());
    }
    this.clusterMap = (NetworkTopologyWithRackGroup) clusterMap;
    // The superclass is initialized with the checked topology, so inherited logic such as the
    // default chooseReplicaToDelete works on the same cluster map.
    super.initialize(conf, stats, this.clusterMap, host2datanodeMap);

    // Using this class as its own delegate would make getNextBPP call initialize on a new
    // instance, which calls getNextBPP again without end, so that setting is rejected; the default
    // delegate is BlockPlacementPolicyDefault.
    if (conf.get("dfs.rackgroup.nextpolicy",
        BlockPlacementPolicyDefault.class.getName())
        .equals(BlockPlacementPolicyWithRackGroup.class.getName())) {
      throw new HadoopIllegalArgumentException(
          "The dfs.block.replicator.classname can not be same as the dfs.rackgroup.nextpolicy");
    }
    nextPolicyForCompeleteCluster = getNextBPP(this.clusterMap);
  }

  /**
   * Creates a new delegate of the configured class and initializes it with the given topology, so
   * each level picks nodes only from that topology.
   */
  private synchronized BlockPlacementPolicy getNextBPP(NetworkTopology topology) {
    Class<? extends BlockPlacementPolicy> bppClass = conf.getClass("dfs.rackgroup.nextpolicy",
        BlockPlacementPolicyDefault.class, BlockPlacementPolicy.class);
    BlockPlacementPolicy newInstance = (BlockPlacementPolicy) ReflectionUtils.newInstance(bppClass,
        conf);
    newInstance.initialize(conf, stats, topology, host2datanodeMap);
    return newInstance;
  }

  /**
   * Builds the mandatory delegate once and caches it; an empty mandatory topology is only logged,
   * and the delegate is still built and kept.
   */
  private BlockPlacementPolicy getNextPolicyForManadatoryGrp() {
    if (nextPolicyForMandatoryRack == null) {
      NetworkTopology topology = clusterMap.getMandatoryTopology();
      if (topology.getLeaves("").size() == 0) {
        LOG.warn("No Datanode's are registered from the mandatory rack groups");
      }
      nextPolicyForMandatoryRack = getNextBPP(topology);
    }
    return nextPolicyForMandatoryRack;
  }

  /**
   * Same lazy build and caching as the mandatory getter, over the non mandatory topology.
   */
  private BlockPlacementPolicy getNextPolicyForNonManadatoryGrp() {
    if (nextPolicyForNonMandatoryRack == null) {
      NetworkTopology topology = clusterMap.getNonMandatoryTopology();
      if (topology.getLeaves("").size() == 0) {
        LOG.warn("No Datanode's are registered from the non mandatory rack groups");
      }
      nextPolicyForNonMandatoryRack = getNextBPP(topology);
    }
    return nextPolicyForNonMandatoryRack;
  }

  /**
   * Chooses targets for a new block: mandatory groups, then non mandatory groups, then the full
   * cluster for what is left. Example: with two mandatory groups, one non mandatory group and 3
   * replicas, the first pass picks one node in each mandatory group (3 to 1), the second picks one
   * node in the non mandatory group (1 to 0), and results are returned without reaching the
   * full-cluster delegate.
   */
  @Override
  public DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, List<DatanodeDescriptor> favoredNodes,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {

    if (LOG.isDebugEnabled()) {
      String writerName = (writer == null ? "null" : writer.getName());
      StringBuilder msg = new StringBuilder();
      msg.append("Choosing target by passing favored Nodes :  Required replicas are: ")
          .append(numOfReplicas).append("; ").append("src machine is:").append(writerName)
          .append("; ").append("Favored Nodes are: ").append(favoredNodes).append("; ")
          .append("excluded Nodes are :").append(excludedNodes).append("; ")
          .append("block size is ").append(blocksize).append("; ")
          .append("storage policy: ").append(storagePolicy);
      LOG.debug(msg);
    }

    // With no mandatory group configured, the whole request goes to the full-cluster delegate, and
    // the flags argument is not forwarded.
    if (clusterMap.getMandatoryGroup().size() == 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Configured mandatory groups are zero (Mandatory BPP is disabled). Considering next policy as primary policy");
      }
      return nextPolicyForCompeleteCluster.chooseTarget(src, numOfReplicas, writer, excludedNodes,
          blocksize, favoredNodes, storagePolicy, null);
    }

    // A copy is made because chooseNodeFromRackGroup removes favored nodes as they are used, which
    // must not change the caller's list.
    List<DatanodeDescriptor> favoredNodesList =
        (favoredNodes != null ? new ArrayList<DatanodeDescriptor>(favoredNodes) : null);
    List<DatanodeStorageInfo> results = new ArrayList<DatanodeStorageInfo>();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Trying to select targets from the mandatory groups for file " + src);
    }
    // numOfReplicas becomes the count still needed after at most one pick per mandatory group.
    numOfReplicas =
        chooseNodeFromRackGroup(src, numOfReplicas, writer, excludedNodes, blocksize,
            favoredNodesList, storagePolicy, results, getNextPolicyForManadatoryGrp(),
            clusterMap.getMandatoryTopology(), clusterMap.getMandatoryGroup());
    if (numOfReplicas == 0) {
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    // No node from any mandatory group means the mandatory rule cannot be met, so no target at all
    // is returned instead of placing every replica elsewhere.
    if (results.size() == 0) {
      LOG.warn(
          "Failed to choose target for file " + src + ". Mandatory rack group replica not available.");
      return new DatanodeStorageInfo[0];
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Trying to select targets from the non mandatory groups for file " + src);
    }
    numOfReplicas =
        chooseNodeFromRackGroup(src, numOfReplicas, writer, excludedNodes, blocksize,
            favoredNodesList, storagePolicy, results, getNextPolicyForNonManadatoryGrp(),
            clusterMap.getNonMandatoryTopology(), clusterMap.getNonMandatoryGroup());
    if (numOfReplicas == 0) {
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Delegating on full topology and trying to choose random targets for file " + src);
    }
    // Group picks go in as chosen nodes with returnChosenNodes true, so the returned array holds
    // them together with the delegate's new picks. The exclusions added by the group passes lived
    // in local copies, so only the caller's excludedNodes reach the delegate here.
    DatanodeStorageInfo[] chooseTarget = nextPolicyForCompeleteCluster.chooseTarget(src,
        numOfReplicas, writer, results, true, excludedNodes, blocksize, storagePolicy, null);
    return chooseTarget;
  }

  /**
   * Chooses extra targets for a block whose existing replicas are in chosenNodes. Groups that
   * those replicas already cover count as selected, so only uncovered groups get a new node before
   * the full-cluster delegate fills the rest.
   */
  @Override
  public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas, Node writer,
      List<DatanodeStorageInfo> chosenNodes, boolean returnChosenNodes, Set<Node> excludedNodes,
      long blocksize, BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {

    if (LOG.isDebugEnabled()) {
      String writerName = (writer == null ? "null" : writer.getName());
      StringBuilder msg = new StringBuilder();
      msg.append("Choosing target for ").append(srcPath).append(". Required replicas are: ")
          .append(numOfReplicas).append("; ").append("src machine is:").append(writerName)
          .append("; ").append("chosen Nodes are: ").append(chosenNodes).append("; ")
          .append("excluded Nodes are :").append(excludedNodes).append("; ")
          .append("block size is ").append(blocksize).append("; ")
          .append("storage policy: ").append(storagePolicy);
      LOG.debug(msg);
    }

    if (clusterMap.getMandatoryGroup().size() == 0) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Configured mandatory groups are zero (Mandatory BPP is disabled). Considering next policy as primary policy");
      }

      return nextPolicyForCompeleteCluster.chooseTarget(srcPath, numOfReplicas, writer,
          chosenNodes, returnChosenNodes, excludedNodes, blocksize, storagePolicy, null);
    }

    // results starts with the existing replicas so group coverage can be read from it; they are
    // taken out again before returning unless returnChosenNodes is set.
    List<DatanodeStorageInfo> results = new ArrayList<DatanodeStorageInfo>();
    results.addAll(chosenNodes);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Trying to select targets for replication from the mandatory groups for file "
          + srcPath);
    }

    numOfReplicas =
        chooseNodeFromGroupListForReplication(srcPath, numOfReplicas, writer, excludedNodes,
            blocksize, storagePolicy, results, getNextPolicyForManadatoryGrp(),
            clusterMap.getMandatoryTopology(), clusterMap.getMandatoryGroup());
    if (numOfReplicas == 0) {
      if (!returnChosenNodes) {
        results.removeAll(chosenNodes);
      }
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    // At least one replica, old or new, must sit in a mandatory group before filling from non
    // mandatory groups; otherwise an empty array is returned.
    List<String> chosenNodesGroup = getNodesGroupList(results);
    if (!isMandatoryGroupReplicaAvailable(srcPath, chosenNodesGroup)) {
      return new DatanodeStorageInfo[0];
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Trying to select targets for replication from the non mandatory groups for file "
          + srcPath);
    }
    numOfReplicas =
        chooseNodeFromGroupListForReplication(srcPath, numOfReplicas, writer, excludedNodes,
            blocksize, storagePolicy, results, getNextPolicyForNonManadatoryGrp(),
            clusterMap.getNonMandatoryTopology(), clusterMap.getNonMandatoryGroup());
    if (numOfReplicas == 0) {
      if (!returnChosenNodes) {
        results.removeAll(chosenNodes);
      }
      return results.toArray(new DatanodeStorageInfo[results.size()]);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Delegating on full topology and trying to choose random target for file " + srcPath);
    }
    // Existing replicas and group picks so far go in, with returnChosenNodes false. The delegate's
    // new picks are appended to results below.
    DatanodeStorageInfo[] chosenTargets = nextPolicyForCompeleteCluster.chooseTarget(srcPath,
        numOfReplicas, writer, results, false, excludedNodes, blocksize, storagePolicy, null);
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Chosen " + Arrays.toString(chosenTargets) + " randomly for the file " + srcPath);
    }
    results.addAll(Arrays.asList(chosenTargets));
    // After chosenNodes are removed, only the group picks and the delegate's picks remain.
    if (!returnChosenNodes) {
      results.removeAll(chosenNodes);
    }
    // An empty result is only logged at debug level, and the caller gets an empty array.
    if (results.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Failed to choose target for file " + srcPath
            + ". Not able to get new target from the available groups.");
      }
    }
    return results.toArray(new DatanodeStorageInfo[results.size()]);
  }

  /**
   * Choose the replica that should be deleted. Replicas in non mandatory rack
   * groups are preferred over those in mandatory rack groups.
   */
  @Override
  public DatanodeStorageInfo chooseReplicaToDelete(
      Collection<DatanodeStorageInfo> moreThanone, Collection<DatanodeStorageInfo> exactlyOne,
      List<StorageType> excessTypes, Map<String, List<DatanodeStorageInfo>> rackMap) {

    // When some rack holds more than one replica, the default logic chooses among those replicas
    // alone, and rack groups are ignored.
    if (!moreThanone.isEmpty()) {
      return super.chooseReplicaToDelete(moreThanone,
          Collections.<DatanodeStorageInfo> emptySet(), excessTypes, rackMap);
    }

    List<String> chosenNodesGroup = getNodesGroupList(exactlyOne);
    List<String> mandatoryGroup = clusterMap.getMandatoryGroup();
    // removeAll drops every occurrence of each mandatory name, so what is left are group names,
    // possibly repeated, that hold a replica outside the mandatory set.
    chosenNodesGroup.removeAll(mandatoryGroup);

    if (chosenNodesGroup.size() > 0) {
      return chooseReplicaForDeleteFromTheGroup(
          Collections.<DatanodeStorageInfo> emptySet(), exactlyOne, excessTypes, chosenNodesGroup,
          rackMap);
    }
    // Every replica sits in a mandatory group, so candidates are those in any mandatory group.
    return chooseReplicaForDeleteFromTheGroup(
        Collections.<DatanodeStorageInfo> emptySet(), exactlyOne, excessTypes,
        clusterMap.getMandatoryGroup(), rackMap);
  }

  /**
   * Narrows second to storages whose rack group is in rackGroupList and lets the default logic
   * choose among them. If none of those storages has an excess storage type, their own types are
   * added to the excess list so a candidate can still be chosen. Example: excess [SSD] with only
   * DISK candidates gives [SSD, DISK].
   */
  private DatanodeStorageInfo chooseReplicaForDeleteFromTheGroup(
      Collection<DatanodeStorageInfo> first, Collection<DatanodeStorageInfo> second,
      List<StorageType> excessTypes, List<String> rackGroupList,
      Map<String, List<DatanodeStorageInfo>> rackMap) {
    Set<DatanodeStorageInfo> selectedForDelete = new HashSet<DatanodeStorageInfo>();
    boolean containExcessStorage = false;
    // Copied so that adding types never changes the caller's list.
    List<StorageType> excessTypesStorage = new ArrayList<StorageType>(excessTypes);

    for (DatanodeStorageInfo storage : second) {
      if (rackGroupList
          .contains(NetworkTopologyWithRackGroup.getRackGroupName(storage.getDatanodeDescriptor().getNetworkLocation()))) {
        selectedForDelete.add(storage);
        if (!containExcessStorage && excessTypesStorage.contains(storage.getStorageType())) {
          containExcessStorage = true;
        }
      }
    }
    if (!containExcessStorage) {
      for (DatanodeStorageInfo storage : selectedForDelete) {
        if (!excessTypesStorage.contains(storage.getStorageType())) {
          excessTypesStorage.add(storage.getStorageType());
        }
      }
      LOG.warn("Choosing " + excessTypesStorage + "  storage type to delete as " + rackGroupList
          + " doesn't have " + excessTypes + " type");
    }
    return super.chooseReplicaToDelete(first, selectedForDelete,
        excessTypesStorage, rackMap);
  }

  /**
   * One rack group name per storage, in iteration order, with duplicates kept.
   */
  private List<String> getNodesGroupList(Collection<DatanodeStorageInfo> chosenNodes) {
    List<String> selectedNodes = new ArrayList<String>();
    for (DatanodeStorageInfo storage : chosenNodes) {
      selectedNodes
          .add(NetworkTopologyWithRackGroup.getRackGroupName(storage.getDatanodeDescriptor().getNetworkLocation()));
    }
    return selectedNodes;
  }

  /**
   * Asks the delegate for one node at a time. Each node is kept, its rack group is recorded, and
   * every node of that group is excluded, so later picks fall in other groups. The loop stops when
   * as many groups are recorded as rackGroupList has entries, when the delegate returns nothing,
   * or when no replicas remain. It returns the count still needed. Example: with groups [a, b] and
   * 3 needed, it keeps one node from a and one from b, then returns 1.
   */
  private int chooseNodeFromRackGroup(String src, int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, List<DatanodeDescriptor> favoredNodes,
      BlockStoragePolicy storagePolicy, List<DatanodeStorageInfo> results,
      BlockPlacementPolicy nextPolicy, NetworkTopology topology, List<String> rackGroupList) {

    // Local copy, so exclusions added here reach neither the caller's set nor a later pass.
    Set<Node> excludedNodesSet = new HashSet<Node>();
    if (excludedNodes != null) {
      excludedNodesSet.addAll(excludedNodes);
    }
    List<String> selectedGroup = new ArrayList<String>();
    DatanodeStorageInfo datanodeStorageInfo = null;
    while (selectedGroup.size() < rackGroupList.size()) {
      DatanodeStorageInfo[] selectedTargets =
          nextPolicy.chooseTarget(src, 1, writer, excludedNodesSet, blocksize, favoredNodes,
              storagePolicy, null);
      if (selectedTargets == null || selectedTargets.length == 0) {
        return numOfReplicas;
      }
      datanodeStorageInfo = selectedTargets[0];

      // A used favored node is removed from the shared list, so later calls and the non mandatory
      // pass no longer get it.
      if (favoredNodes != null && favoredNodes.contains(datanodeStorageInfo.getDatanodeDescriptor())) {
        favoredNodes.remove(datanodeStorageInfo.getDatanodeDescriptor());
      }
      String rackGroupName = NetworkTopologyWithRackGroup.getRackGroupName(datanodeStorageInfo.getDatanodeDescriptor().getNetworkLocation());
      if (!selectedGroup.add(rackGroupName)) {
        excludedNodesSet.add(datanodeStorageInfo.getDatanodeDescriptor());
      } else {
        excludeDNsFromRackGroup(excludedNodesSet, topology, rackGroupName);
        results.add(datanodeStorageInfo);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Chosen " + datanodeStorageInfo + " from the rack group " + rackGroupName + " for file " + src);
        }
        // Returns as soon as the request is met, even if some groups got no node.
        if (--numOfReplicas == 0) {
          return 0;
        }
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Not chosen any target from the group " + rackGroupList);
    }
    return numOfReplicas;
  }

  /**
   * Works like chooseNodeFromRackGroup but for replication. Groups in rackGroupList that already
   * hold a replica in results are first recorded as selected and excluded, so new picks go only to
   * uncovered groups. Example: with mandatory groups [a, b], an existing replica in a and 2
   * needed, only b gets a node, and the method returns 1.
   */
  private int chooseNodeFromGroupListForReplication(String src, int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, BlockStoragePolicy storagePolicy,
      List<DatanodeStorageInfo> results, BlockPlacementPolicy nextPolicy,
      NetworkTopology networkTopology, List<String> rackGroupList) {
    Set<Node> excludedNodesSet = new HashSet<Node>();
    if (excludedNodes != null) {
      excludedNodesSet.addAll(excludedNodes);
    }
    List<String> chosenNodesGroup = getNodesGroupList(results);
    List<String> selectedGroup = new ArrayList<String>();
    for (String grp : chosenNodesGroup) {
      if (rackGroupList.contains(grp) && !selectedGroup.contains(grp)) {
        excludeDNsFromRackGroup(excludedNodesSet, networkTopology, grp);
        selectedGroup.add(grp);
      }
    }
    DatanodeStorageInfo datanodeStorageInfo = null;
    while (selectedGroup.size() < rackGroupList.size()) {
      // The delegate gets an empty chosen list with returnChosenNodes false, so its array holds
      // only its own pick.
      DatanodeStorageInfo[] selectedTargets =
          nextPolicy.chooseTarget(src, 1, writer, new ArrayList<DatanodeStorageInfo>(0), false,
              excludedNodesSet, blocksize, storagePolicy, null);
      if (selectedTargets == null || selectedTargets.length == 0) {
        return numOfReplicas;
      }
      datanodeStorageInfo = selectedTargets[0];
      String rackGroupName = NetworkTopologyWithRackGroup.getRackGroupName(datanodeStorageInfo.getDatanodeDescriptor().getNetworkLocation());
      if (!selectedGroup.add(rackGroupName)) {
        excludedNodesSet.add(datanodeStorageInfo.getDatanodeDescriptor());
      } else {
        excludeDNsFromRackGroup(excludedNodesSet, networkTopology, rackGroupName);
        results.add(datanodeStorageInfo);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Chosen " + datanodeStorageInfo + " from the rack group " + rackGroupName + " for file " + src);
        }
        if (--numOfReplicas == 0) {
          return 0;
        }
      }
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Not chosen any target from the group " + rackGroupList);
    }
    return numOfReplicas;
  }

  /**
   * The group is looked up as a path directly under the topology root, and every node under that
   * path goes into the exclusion set.
   */
  private void excludeDNsFromRackGroup(Set<Node> excludedNodesSet, NetworkTopology networkTopology,
      String rackGroupName) {
    List<Node> leaves = networkTopology.getLeaves("/" + rackGroupName);
    for (Node node : leaves) {
      excludedNodesSet.add(node);
    }
  }

  /**
   * True when at least one of the given group names is mandatory; an empty list gives false.
   */
  private boolean isMandatoryGroupReplicaAvailable(String srcPath, List<String> chosenNodesGroup) {
    List<String> mandatoryGrpList = clusterMap.getMandatoryGroup();
    for (String grp : chosenNodesGroup) {
      if (mandatoryGrpList.contains(grp)) {
        return true;
      }
    }
    return false;
  }
}
