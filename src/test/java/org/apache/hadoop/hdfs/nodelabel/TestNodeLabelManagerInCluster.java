/*
 * Starts a NameNode with the plug-in and a host-to-labels rules file, then three DataNodes on
 * chosen transfer ports so that each rule matches a known node. The labels the NameNode assigns
 * are read twice. First they come from the JSON attribute of the NodeLabelManager JMX bean. Then
 * they come from the manager itself, reached by reflection, which resolves a replica policy to
 * nodes.
 */
package org.apache.hadoop.hdfs.nodelabel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.namenode.NameNodePlugin;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.test.Whitebox;
import org.eclipse.jetty.util.ajax.JSON;
import org.junit.Test;

public class TestNodeLabelManagerInCluster {
  @Test
  public void testDataNodesGetTheLabelsOfTheirRules() throws Exception {
    // Each port comes from binding an ephemeral loopback socket and closing it, so the DataNodes
    // can be given fixed addresses that the rules name in advance.
    int[] ports = new int[3];
    for (int i = 0; i < ports.length; i++) {
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        ports[i] = socket.getLocalPort();
      }
    }
    File rules = new File(GenericTestUtils.getTestDir(), "host2labels");
    // The first DataNode gets fast and ssd, the second gets fast, and the address range rule gives
    // every DataNode "all".
    Files.write(rules.toPath(), ("127.0.0.1\\:" + ports[0] + "=fast,ssd\n127.0.0.1\\:" + ports[1]
        + "=fast\n127.0.0.[0-255]=all\n").getBytes(StandardCharsets.UTF_8));
    Configuration conf = new HdfsConfiguration();
    conf.set(DFSConfigKeys.DFS_NAMENODE_PLUGINS_KEY, NameNodePlugin.class.getName());
    conf.set(DFSConfigKeys.NET_TOPOLOGY_IMPL_KEY, NetworkTopologyWithRackGroup.class.getName());
    conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.set("dfs.nodelabel.host2labels.file", rules.getAbsolutePath());
    // No DataNodes start with the NameNode, because each one needs its own transfer address.
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(0).build();
    try {
      for (int port : ports) {
        Configuration dnConf = new Configuration(conf);
        dnConf.set(DFSConfigKeys.DFS_DATANODE_ADDRESS_KEY, "127.0.0.1:" + port);
        // HTTP and IPC ports stay ephemeral; only the transfer port is fixed, because the rules
        // match on it.
        dnConf.set(DFSConfigKeys.DFS_DATANODE_HTTP_ADDRESS_KEY, "127.0.0.1:0");
        dnConf.set(DFSConfigKeys.DFS_DATANODE_IPC_ADDRESS_KEY, "127.0.0.1:0");
        cluster.startDataNodes(dnConf, 1, true, null, null, null, null, false, true);
      }
      cluster.waitActive();

      Map<?, ?> labels = (Map<?, ?>) JSON.parse((String) ManagementFactory.getPlatformMBeanServer()
          .getAttribute(new ObjectName("Hadoop:service=NameNode,name=NodeLabelManager"),
              "DatanodesForLabels"));
      // The bean maps each label to an array of DataNode addresses, and only the three labels
      // named by the rules appear.
      assertEquals(new HashSet<>(Arrays.asList("fast", "ssd", "all")), labels.keySet());
      assertEquals(3, ((Object[]) labels.get("all")).length);
      assertEquals(2, ((Object[]) labels.get("fast")).length);
      Object[] ssd = (Object[]) labels.get("ssd");
      assertEquals(1, ssd.length);
      // The single ssd node must be the one on the first port.
      assertEquals(true, ((String) ssd[0]).endsWith(":" + ports[0]));

      // The manager is read from the first NameNode plug-in, the only one configured.
      NodeLabelManager manager = (NodeLabelManager) Whitebox.getInternalState(
          ((List<?>) Whitebox.getInternalState(cluster.getNameNode(), "plugins")).get(0),
          "nodeLabelManager");
      List<Node> nodes = manager.getNodeList(
          manager.getReplicaPolicyNodeMap(new ReplicaPolicy("all && !fast")));
      assertEquals(1, nodes.size());
      assertEquals(ports[2], ((DatanodeInfo) nodes.get(0)).getXferPort());
    } finally {
      cluster.shutdown();
    }
  }
}
