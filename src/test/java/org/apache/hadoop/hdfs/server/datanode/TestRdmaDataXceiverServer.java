package org.apache.hadoop.hdfs.server.datanode;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.RdmaUtil;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.test.Whitebox;
import org.junit.Test;

public class TestRdmaDataXceiverServer {
  @Test
  public void testServerAcceptsOnLoopbackAndStopsWithTheDataNode() throws Exception {
    assertTrue(RdmaUtil.isRdmaEnabled());
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_DATANODE_PLUGINS_KEY, DataNodePlugin.class.getName());
    conf.setInt("dfs.datanode.rdma.port", port);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    try {
      cluster.waitActive();
      final Object server = Whitebox.getInternalState(((List<?>) Whitebox.getInternalState(
          cluster.getDataNodes().get(0), "plugins")).get(0), "rdmaServer");
      try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
        GenericTestUtils.waitFor(() -> {
          Set<?> activeEps = (Set<?>) Whitebox.getInternalState(server, "activeEps");
          synchronized (activeEps) {
            return activeEps.contains(0);
          }
        }, 50, 10000);
      }
    } finally {
      cluster.shutdown();
    }
    try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
      fail("The RDMA port is still open after the DataNode shut down");
    } catch (IOException e) {
      // expected: the server closed its listener
    }
  }
}
