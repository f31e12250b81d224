package org.apache.hadoop.hdfs.server.datanode;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hdfs.server.common.HadoopAuditLogger;
import org.apache.hadoop.hdfs.server.datanode.fsdataset.FsDatasetSpi;
import org.apache.hadoop.hdfs.server.datanode.users.UsersManager;
import org.apache.hadoop.io.IOStat;
import org.apache.hadoop.util.ServicePlugin;

/**
 * Starts this project's DataNode parts inside a stock DataNode, named in dfs.datanode.plugins: the
 * process start and shutdown audit lines, IO statistics, and the disk-IO tuner with each of the
 * DataNode's volumes. The volumes exist only once the DataNode has met its NameNode, so a daemon
 * thread waits for them.
 */
public class DataNodePlugin implements ServicePlugin {
  private static final Log LOG = LogFactory.getLog(DataNodePlugin.class);

  private DiskIOTuner diskIOTuner;
  private Thread volumeRegistrar;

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
  }

  @Override
  public void stop() {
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
