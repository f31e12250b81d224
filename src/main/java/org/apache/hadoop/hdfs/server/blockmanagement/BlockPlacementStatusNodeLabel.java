/*
 * Reports whether a block's replicas meet a node label expression. The check runs once in the
 * constructor, and the placement status overrides return the stored result. For each replica
 * policy of the expression, the count of chosen replicas is compared with the count it requires. A
 * shortfall while nodes are still available fails at once when some replica lies outside the
 * expression or the policy has no fallback. Otherwise the default status's rack check is applied
 * only when some policy allows fallback.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.nodelabel.NodeLabelFallBack;
import org.apache.hadoop.hdfs.nodelabel.ReplicaPolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;

public class BlockPlacementStatusNodeLabel extends BlockPlacementStatusDefault {

  private boolean satisfied = true;
  private String errorMsg = null;

  /**
   * numOfReplicasForEachPolicy and numOfAvailableNode are indexed in the same order as the
   * expression's replica policies and must be at least that long.
   */
  public BlockPlacementStatusNodeLabel(LabelExpression expression, int numOfReplicas,
      int[] numOfReplicasForEachPolicy, int[] numOfAvailableNode,
      DatanodeInfo[] notInrange, int currentRacks,
      int requiredRacks) {
    super(currentRacks, requiredRacks, requiredRacks);
    List<ReplicaPolicy> policy = expression.getReplicaPolicies();
    boolean allowFallback = false;
    for (int i = 0; i < policy.size(); i++) {
      ReplicaPolicy p = policy.get(i);
      // A shortfall counts only while nodes for that policy are still available; with zero
      // available nodes, it is tolerated.
      if (numOfReplicasForEachPolicy[i] < p.getNumOfReplica() && numOfAvailableNode[i] > 0) {
        if (notInrange != null && notInrange.length > 0) {
          satisfied = false;
          errorMsg = getErrMsgForNodeNotInRage(expression, notInrange);
          return;
        }
        if (p.getFallbackPolicy() == NodeLabelFallBack.NONE) {
          satisfied = false;
          errorMsg = getErrMsgReplicaNotEnough(numOfReplicasForEachPolicy[i], p);
          return;
        }
      }
      if (p.getFallbackPolicy() != NodeLabelFallBack.NONE) {
        allowFallback = true;
      }
    }
    // The rack rule of the default status applies only when some policy permits fallback; if none
    // does, rack spreading is not checked here.
    if (!super.isPlacementPolicySatisfied() && allowFallback) {
      satisfied = false;
      errorMsg = super.getErrorDescription();
    }
  }

  @VisibleForTesting
  public static String getErrMsgReplicaNotEnough(int selectedNum, ReplicaPolicy p) {
    // Example: a policy that needs 3 replicas with 1 chosen gives "Need 2 datanode ...".
    return "Need " + (p.getNumOfReplica() - selectedNum)
        + " datanode to satisfy replica policy : \"" + p.toString() + "\".";
  }

  @VisibleForTesting
  public static String getErrMsgForNodeNotInRage(LabelExpression expression, DatanodeInfo[] notInrange){
    return toNodeListString(notInrange) + " does not in the range of \"" + expression+"\".";
  }

  /**
   * Joins the nodes with commas and drops the trailing comma; the array must be non-empty, because
   * deleteCharAt on an empty builder throws.
   */
  private static String toNodeListString(DatanodeInfo[] notInrange) {
    StringBuilder builder = new StringBuilder();
    for (DatanodeInfo dn : notInrange) {
      builder.append(dn.toString()).append(",");
    }
    builder.deleteCharAt(builder.length() - 1);
    return builder.toString();
  }

  @Override
  public boolean isPlacementPolicySatisfied() {
    return satisfied;
  }

  @Override
  public String getErrorDescription() {
    return errorMsg;
  }

}
