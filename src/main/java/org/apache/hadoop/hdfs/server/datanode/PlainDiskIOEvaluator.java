package org.apache.hadoop.hdfs.server.datanode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.util.throttler.TunableThrottler;

/**
 * A usage example of DiskIOEvaluator, it's a ad-hoc class, providing only one
 * key value of io setting (fixed bandwidth) which is assigned to every
 * registered device.
 */
public class PlainDiskIOEvaluator implements DiskIOEvaluator, Configurable {
  static final private Log LOG = LogFactory
      .getLog(PlainDiskIOEvaluator.class);

  /**
   * Concurrent: the tuner registers devices from its synchronized method and reads them from its
   * thread.
   */
  private Map<String, Long> bandwidthOfDevice = new ConcurrentHashMap<String, Long>();
  private Configuration conf;
  private long bandwidth;

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
    this.reloadConfig();
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  /**
   * Affects only devices registered afterwards. Devices already registered keep the value stored
   * when they were registered.
   */
  @Override
  public void reloadConfig() {
    // 150M per second by default
    this.bandwidth =
        ConfigurationParser.convertToBytes(conf.get("dfs.datanode.disk-fixed-bandwidth",
            "150M"));
    LOG.info("Added/Refreshed conf for PlainDiskIOEvaluator: " + 
             "dfs.datanode.disk-fixed-bandwidth: " + this.bandwidth / 1024 +
             " KB/s.");
  }

  @Override
  public void registerDevice(String device) {
    // Registering a device again resets it to the currently configured bandwidth.
    this.bandwidthOfDevice.put(device, this.bandwidth);
  }

  @Override
  public boolean ifDeviceSupported(String device) {
    return bandwidthOfDevice.containsKey(device);
  }

  @Override
  public long
      obtainCurrentBandwidth(String devName, TunableThrottler rootThrottler) {

    // Unknown devices fall back to the configured bandwidth. The throttler argument is not used.
    Long bwOfDevice = bandwidthOfDevice.get(devName);
    if (bwOfDevice != null) {
      return bwOfDevice;
    }
    return this.bandwidth;
  }
}
