/*
 * Checks that ClientCache resolves client host names to topology nodes using a static host-to-rack
 * mapping. A NetworkTopology of seven datanodes on racks /d1/r1, /d1/r2 and /d2/r3 is built once,
 * together with two groups of six clients. One group is mapped onto those racks and the other onto
 * /d3/r4, which has no datanode. The test expects each client in the first group to resolve to a
 * node on its mapped rack, and each client in the second group to resolve to null.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.StaticMapping;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestClientCache {

  private static NetworkTopology cluster;
  private static DatanodeDescriptor[] dataNodes;
  private static Map<String, String> inTopoClientMap;
  private static Map<String, String> offTopoClientMap;
  private static ClientCache cache;

  /**
   * Builds an ID that differs only by IP and transfer port; both name strings are empty and the
   * other three ports are fixed.
   */
  private static DatanodeID newDatanodeID(String ipAddr, int xferPort) {
    return new DatanodeID(ipAddr, "", "", 
        xferPort,
        50075,
        50475,
        50020);
  }

  @BeforeClass
  public static void init() {
    cluster = new NetworkTopology();
    dataNodes = 
      new DatanodeDescriptor[] {
          new DatanodeDescriptor(newDatanodeID("h1", 5020), "/d1/r1"),
          new DatanodeDescriptor(newDatanodeID("h2", 5020), "/d1/r1"),
          new DatanodeDescriptor(newDatanodeID("h3", 5020), "/d1/r2"),
          new DatanodeDescriptor(newDatanodeID("h4", 5020), "/d1/r2"),
          new DatanodeDescriptor(newDatanodeID("h5", 5020), "/d1/r2"),
          new DatanodeDescriptor(newDatanodeID("h6", 5020), "/d2/r3"),
          new DatanodeDescriptor(newDatanodeID("h7", 5020), "/d2/r3")};
    // Adding every descriptor registers its rack in the topology, so only /d1/r1, /d1/r2 and
    // /d2/r3 exist there.
    for (int i = 0; i < dataNodes.length; i++) {
      cluster.add(dataNodes[i]);
    }

    Configuration conf = new Configuration();
    conf.setBoolean("dfs.rackawareness.with.client", true);
    // Both size limits are 5, one fewer than the six clients in each group.
    conf.setInt("dfs.rackawareness.with.client.blacklist.size",
        5);
    conf.setInt("dfs.rackawareness.with.client.cache.size", 5);
    inTopoClientMap = new HashMap<String, String>();
    inTopoClientMap.put("c1", "/d1/r1");
    inTopoClientMap.put("c2", "/d1/r1");
    inTopoClientMap.put("c3", "/d1/r2");
    inTopoClientMap.put("c4", "/d1/r2");
    inTopoClientMap.put("c5", "/d2/r3");
    inTopoClientMap.put("c6", "/d2/r3");

    offTopoClientMap = new HashMap<String, String>();
    offTopoClientMap.put("c11", "/d3/r4");
    offTopoClientMap.put("c12", "/d3/r4");
    offTopoClientMap.put("c13", "/d3/r4");
    offTopoClientMap.put("c14", "/d3/r4");
    offTopoClientMap.put("c15", "/d3/r4");
    offTopoClientMap.put("c16", "/d3/r4");

    StaticMapping mapping = new StaticMapping();

    // addNodeToRack is called on the StaticMapping class rather than on the mapping instance
    // passed to the cache.
    for (Map.Entry<String, String> entry : inTopoClientMap.entrySet()) {
      StaticMapping.addNodeToRack(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : offTopoClientMap.entrySet()) {
      StaticMapping.addNodeToRack(entry.getKey(), entry.getValue());
    }
    // The cache is created only after every client has been added to the mapping.
    cache = new ClientCache(cluster, mapping, conf);
  }

  @Test
  public void testGetNodeByHost() {
    for (Map.Entry<String, String> entry : inTopoClientMap.entrySet()) {
      Node client = cache.getNodeByHost(entry.getKey());
      Assert.assertEquals(entry.getValue(), client.getNetworkLocation());
    }

    // These clients map to /d3/r4, a rack that holds no datanode.
    for (Map.Entry<String, String> entry : offTopoClientMap.entrySet()) {
      Node client = cache.getNodeByHost(entry.getKey());
      Assert.assertNull(client);
    }
  }
}
