/*
 * The NameNode passes itself to start. start audits the process start and adds a shutdown hook for
 * the audit log. It then builds the node-label manager over the network topology of the NameNode's
 * datanode manager and registers its MBeans. stop and close unregister them.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.nodelabel.NodeLabelManager;
import org.apache.hadoop.hdfs.server.common.HadoopAuditLogger;
import org.apache.hadoop.util.ServicePlugin;
import org.apache.hadoop.util.ShutdownHookManager;

/**
 * Starts this project's NameNode parts inside a stock NameNode, named in dfs.namenode.plugins:
 * the process start and shutdown audit lines, and the node-label manager with its MXBean.
 */
public class NameNodePlugin implements ServicePlugin {
  private static final Log LOG = LogFactory.getLog(NameNodePlugin.class);

  private NodeLabelManager nodeLabelManager;

  @Override
  public void start(Object service) {
    HadoopAuditLogger.logAuditProcessStartInit(HadoopAuditLogger.AuditConstants.NN_PROCESS);
    try {
      HadoopAuditLogger.logAuditProcessStartInvoke(HadoopAuditLogger.AuditConstants.NN_PROCESS);
    } catch (IOException e) {
      LOG.warn("Cannot audit the NameNode start", e);
    }
    // In Hadoop's ShutdownHookManager, hooks with a higher priority run earlier.
    ShutdownHookManager.get().addShutdownHook(new NNShudownHook(), 100);

    NameNode nameNode = (NameNode) service;
    try {
      nodeLabelManager = new NodeLabelManager(nameNode.getConf(), nameNode.getNamesystem()
          .getBlockManager().getDatanodeManager().getNetworkTopology());
    } catch (IOException e) {
      // Rethrown unchecked because start cannot declare an IOException.
      throw new IllegalStateException("Cannot start the node-label manager", e);
    }
    nodeLabelManager.registerMBeans();
  }

  @Override
  public void stop() {
    // The field is null when start failed before it was set.
    if (nodeLabelManager != null) {
      nodeLabelManager.unregisterMBeans();
    }
  }

  @Override
  public void close() {
    stop();
  }
}
