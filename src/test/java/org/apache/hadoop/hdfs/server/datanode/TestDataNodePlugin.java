/*
 * Starts one DataNode with the plug-in, I/O statistics, device resolution and one user queue, then
 * reads the DiskIOTuner JMX bean. Its AllUsersIOStats attribute maps a device name to per-user
 * statistics. The device expected is the one DirToDev resolves for the node's first storage
 * directory.
 */
package org.apache.hadoop.hdfs.server.datanode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.datanode.users.UsersManager;
import org.apache.hadoop.hdfs.util.DirToDev;
import org.apache.hadoop.io.IOStat;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.Test;

public class TestDataNodePlugin {
  @Test
  public void testDiskIOTunerBeanListsDeviceAndUsers() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_DATANODE_PLUGINS_KEY, DataNodePlugin.class.getName());
    conf.setBoolean(IOStat.IOSTAT_ENABLED_KEY, true);
    conf.setBoolean(DirToDev.RESOLVER_ENABLED_KEY, true);
    // Configures a queue "analytics" under root that holds user "alice"; both names must appear
    // among the bean's users.
    conf.set("dfs.datanode.usersmanager.root.queues", "analytics");
    conf.set("dfs.datanode.usersmanager.root.analytics.users", "alice");
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    try {
      cluster.waitActive();
      String device = DirToDev.resolveMountedDevice(
          cluster.getInstanceStorageDir(0, 0).getAbsolutePath(), conf);
      final ObjectName bean = new ObjectName("Hadoop:service=DataNode,name=DiskIOTuner");
      // The bean may be missing or empty right after start, so errors count as not ready; the
      // attribute is polled every 100 ms for up to 10 s.
      GenericTestUtils.waitFor(() -> {
        try {
          return !((Map<?, ?>) ManagementFactory.getPlatformMBeanServer()
              .getAttribute(bean, "AllUsersIOStats")).isEmpty();
        } catch (Exception e) {
          return false;
        }
      }, 100, 10000);
      Map<?, ?> stats = (Map<?, ?>) ManagementFactory.getPlatformMBeanServer()
          .getAttribute(bean, "AllUsersIOStats");
      // The first key must be the resolved device of the node's storage directory.
      assertEquals(device, stats.keySet().iterator().next());
      Map<?, ?> users = (Map<?, ?>) stats.get(device);
      assertTrue(users.keySet().containsAll(
          Arrays.asList("root", "default", "analytics", "alice")));
      // getUserIOStats takes the user or queue name and the device name, both as strings.
      Map<?, ?> root = (Map<?, ?>) ManagementFactory.getPlatformMBeanServer().invoke(bean,
          "getUserIOStats", new Object[] {"root", device},
          new String[] {String.class.getName(), String.class.getName()});
      assertTrue(root.containsKey("allocated"));
    } finally {
      cluster.shutdown();
      // UsersManager keeps one shared instance, so it is reset for tests that run later in the
      // same JVM.
      UsersManager.reset();
    }
  }
}
