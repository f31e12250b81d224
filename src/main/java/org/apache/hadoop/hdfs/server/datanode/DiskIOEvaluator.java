/*
 * Defines per-device disk bandwidth estimation: register a device, then ask for its current
 * bandwidth given a root throttler's usage.
 */
package org.apache.hadoop.hdfs.server.datanode;

import org.apache.hadoop.hdfs.util.throttler.TunableThrottler;

public interface DiskIOEvaluator {

  /**
   * Reload configuration file
   */
  public void reloadConfig();
  
  public void registerDevice(String device);
  
  /**
   * Whether supported this device
   */
  public boolean ifDeviceSupported(String devName);
  
  public long obtainCurrentBandwidth(String devName, TunableThrottler rootThrottler);
}
