package org.apache.hadoop.hdfs.server.datanode;

import java.util.Map;

import org.apache.hadoop.metrics2.MetricsSource;

/**
 * Extending MetricsSource lets one object serve both the JMX stats and the metrics system.
 */
public interface DiskIOTunerMBean extends MetricsSource {

    /**
     * Get the usage info of the user's throttler on a device
     * 
     * @param userName
     * @param device
     * @return The usage info of the user's throttler on the device, the
     *         returned map would look like this: { weight:XXX, min:XXX,
     *         max:XXX, allocated:XXX, used:XXX, read:XXX, write:XXX, ... }
     */
  public Map<String, Long> getUserIOStats(String userName, String device);

  /**
   * Keyed by device, then user name, each value shaped as in getUserIOStats.
   */
  public Map<String, Map<String, Map<String, Long>>> getAllUsersIOStats();
}
