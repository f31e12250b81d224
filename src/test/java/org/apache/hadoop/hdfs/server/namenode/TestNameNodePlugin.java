/*
 * Starts a NameNode with the plug-in while capturing the audit log, checks the tab-separated start
 * lines, then runs the plug-in's shutdown hook by hand and checks the shutdown line. The hook is
 * taken from those registered with ShutdownHookManager, so it runs without the JVM exiting.
 */
package org.apache.hadoop.hdfs.server.namenode;

import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.server.common.HadoopAuditLogger;
import org.apache.hadoop.test.GenericTestUtils.LogCapturer;
import org.apache.hadoop.test.Whitebox;
import org.apache.hadoop.util.ShutdownHookManager;
import org.junit.Test;

public class TestNameNodePlugin {
  @Test
  public void testAuditLinesOfStartAndShutdown() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_NAMENODE_PLUGINS_KEY, NameNodePlugin.class.getName());
    LogCapturer audit = LogCapturer.captureLogs(
        LogFactory.getLog(HadoopAuditLogger.class.getName() + ".audit"));
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(0).build();
    try {
      // Start logs two lines, one with result=init and one with result=invoked that carries a
      // non-blank ugi field.
      assertTrue(audit.getOutput().contains("process=Namenode\toperation=start\tresult=init\t"));
      assertTrue(audit.getOutput().matches(
          "(?s).*process=Namenode\toperation=start\tugi=\\S+.*\tresult=invoked\t.*"));
      // ShutdownHookManager keeps its hooks in a set of entries, each holding its hook in a field
      // named "hook".
      Set<?> hooks = (Set<?>) Whitebox.getInternalState(ShutdownHookManager.get(), "hooks");
      for (Object entry : hooks) {
        Object hook = Whitebox.getInternalState(entry, "hook");
        if (hook instanceof NNShudownHook) {
          ((Runnable) hook).run();
        }
      }
      assertTrue(audit.getOutput().contains(
          "process=Namenode\toperation=shutdown\tresult=invoked\t"));
    } finally {
      cluster.shutdown();
    }
  }
}
