/*
 * Builds a DiskIOTuner with a fixed 1M disk bandwidth and a single user, alice, under root, then
 * pushes writes through the throttler it creates for her. Over three seconds the measured rate
 * must stay within wide bounds around that bandwidth.
 */
package org.apache.hadoop.hdfs.server.datanode;

import static org.junit.Assert.assertTrue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.datanode.users.UsersManager;
import org.apache.hadoop.hdfs.util.throttler.DataTransferThrottler;
import org.apache.hadoop.hdfs.util.throttler.ThrottleType;
import org.apache.hadoop.util.Time;
import org.junit.Test;

public class TestDiskIOTunerThrottling {
  @Test
  public void testUserStreamIsHeldToItsShare() throws Exception {
    Configuration conf = new Configuration();
    conf.set("dfs.datanode.disk-io-evaluator", PlainDiskIOEvaluator.class.getName());
    conf.set("dfs.datanode.disk-fixed-bandwidth", "1M");
    conf.set("dfs.datanode.usersmanager.root.users", "alice");
    // User settings are loaded into the shared UsersManager before the tuner is built and before
    // alice is looked up.
    UsersManager.getInstance(conf).refreshUserIOSettings(conf);
    DiskIOTuner tuner = new DiskIOTuner(conf);
    tuner.start();
    try {
      tuner.registerFsVolume("testdisk");
      DataTransferThrottler throttler = (DataTransferThrottler) tuner.createBwThrottlerForUser(
          "testdisk", UsersManager.getInstance(conf).getUser("alice"), true, "client",
          ThrottleType.WRITE, null);
      long start = Time.monotonicNow();
      long sent = 0;
      while (Time.monotonicNow() - start < 3000) {
        // Each call may block until the throttler allows another 64 KiB.
        throttler.throttle(64 * 1024);
        sent += 64 * 1024;
      }
      // For example, 3 MiB sent in 3000 ms gives 1048576 bytes per second, which lies inside both
      // bounds.
      double bytesPerSec = sent * 1000.0 / (Time.monotonicNow() - start);
      assertTrue("rate " + bytesPerSec, bytesPerSec < 1.5 * 1024 * 1024);
      assertTrue("rate " + bytesPerSec, bytesPerSec > 0.25 * 1024 * 1024);
    } finally {
      tuner.stop();
      UsersManager.reset();
    }
  }
}
