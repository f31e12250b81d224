package org.apache.hadoop.hdfs.util.throttler;

/**
 * Enum for data transfer throttle type.
 */
public enum ThrottleType {
  /**
   * Only READ and WRITE leaves change ThrottlersCoordinator's read and write counts.
   */
  READ,
  WRITE,
  BALANCE,
  GENERAL
}
