package org.apache.hadoop.hdfs.server.protocol;

/**
 * An FBRCommand is an instruction to a datanode to do a full blockreport.
 */
public class FBRCommand extends DatanodeCommand {
  final String poolId;

  /**
   * The pool id is fixed at construction and names the block pool to report.
   */
  public FBRCommand(String poolId) {
    super(11);
    this.poolId = poolId;
  }

  public String getBlockPoolId() {
    return poolId;
  }
}
