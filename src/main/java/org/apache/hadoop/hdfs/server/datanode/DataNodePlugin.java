package org.apache.hadoop.hdfs.server.datanode;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.RdmaUtil;
import org.apache.hadoop.hdfs.server.common.HadoopAuditLogger;
import org.apache.hadoop.hdfs.server.datanode.fsdataset.FsDatasetSpi;
import org.apache.hadoop.hdfs.server.datanode.users.UsersManager;
import org.apache.hadoop.io.IOStat;
import org.apache.hadoop.util.Daemon;
import org.apache.hadoop.util.ServicePlugin;

/**
 * Starts this project's DataNode parts inside a stock DataNode, named in dfs.datanode.plugins: the
 * process start and shutdown audit lines, IO statistics, the disk-IO tuner with each of the
 * DataNode's volumes, and, when RDMA is on, the RDMA block server. The volumes exist only once the DataNode has met its NameNode, so a daemon
 * thread waits for them.
 */
public class DataNodePlugin implements ServicePlugin {
  private static final Log LOG = LogFactory.getLog(DataNodePlugin.class);

  private DiskIOTuner diskIOTuner;
  private Thread volumeRegistrar;
  private RdmaDataXceiverServer rdmaServer;

  @Override
  public void start(Object service) {
    HadoopAuditLogger.logAuditProcessStartInit(HadoopAuditLogger.AuditConstants.DN_PROCESS);
    try {
      HadoopAuditLogger.logAuditProcessStartInvoke(HadoopAuditLogger.AuditConstants.DN_PROCESS);
    } catch (IOException e) {
      LOG.warn("Cannot audit the DataNode start", e);
    }
    HadoopAuditLogger.registerShutdownHookForLogging(HadoopAuditLogger.AuditConstants.DN_PROCESS);

    final DataNode dataNode = (DataNode) service;
    IOStat.start(dataNode.getConf());
    // getInstance alone makes only root and default: the user tree is read from conf here.
    UsersManager.getInstance(dataNode.getConf()).refreshUserIOSettings(dataNode.getConf());
    diskIOTuner = new DiskIOTuner(dataNode.getConf());
    // Started first: a volume registered before start() stops the tuner's thread.
    diskIOTuner.start();
    volumeRegistrar = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          while (dataNode.getFSDataset() == null) {
            Thread.sleep(100);
          }
          try (FsDatasetSpi.FsVolumeReferences volumes =
              dataNode.getFSDataset().getFsVolumeReferences()) {
            for (int i = 0; i < volumes.size(); i++) {
              diskIOTuner.registerFsVolume(volumes.getReference(i));
            }
          }
        } catch (InterruptedException e) {
          LOG.info("Stopped waiting for the DataNode's volumes.");
        } catch (IOException e) {
          LOG.warn("Cannot register the DataNode's volumes with the disk-IO tuner", e);
        }
      }
    }, "DataNode plugin volume registrar");
    volumeRegistrar.setDaemon(true);
    volumeRegistrar.start();

    if (RdmaUtil.isRdmaEnabled()) {
      try {
        rdmaServer = new RdmaDataXceiverServer(dataNode.getConf(), dataNode);
        new Daemon(rdmaServer).start();
        LOG.info("RDMA block server started on port "
            + dataNode.getConf().getInt("dfs.datanode.rdma.port", 1234));
      } catch (Throwable t) {
        LOG.error("Cannot start the RDMA block server", t);
      }
    }
  }

  @Override
  public void stop() {
    if (rdmaServer != null) {
      rdmaServer.shutdown();
    }
    if (volumeRegistrar != null) {
      volumeRegistrar.interrupt();
    }
    if (diskIOTuner != null) {
      diskIOTuner.stop();
    }
  }

  @Override
  public void close() {
    stop();
  }
}
