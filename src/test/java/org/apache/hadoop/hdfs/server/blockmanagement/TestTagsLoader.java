/*
 * Tests the node-tag loader and the tag-based block placement policy. Each test writes a
 * host-to-tags text and a path-to-expression text into two fixed files under the JVM temp
 * directory, and points a Configuration at them. It then builds a TagsLoader or a
 * BlockPlacementPolicyWithNodeTag over a topology and host map filled with generated datanodes.
 * Finally it checks which tag expressions appear in the evaluation cache and how many nodes an
 * expression returns. The two file paths are shared by every test, so each setup rewrites both
 * files before anything reads them.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.net.NetworkTopology;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TestTagsLoader {
  /**
   * Fixed path shared by all tests. initTagLoader deletes this file after loading, but
   * testJmxNullPoint and initBlockPlacementPolicyWithNodeTag leave it in place until the next
   * setup overwrites it.
   */
  private static final String HOST2TAGS_FILE = System.getProperty(
    "java.io.tmpdir") + File.separator + "host2Tag";

  private static final String PATH2EXPRESSION_FILE =
      System.getProperty("java.io.tmpdir") + File.separator + "path2Exp";

  /**
   * Long slash-wrapped pattern whose closing slash is followed by a space. complexRegex() uses it
   * as a single host entry and expects it to produce no cache entry for its tag.
   */
  private static final String complexRegex =
      "/((\\d{2}(([02468][048])|([13579][26]))[\\-\\/\\s]?((((0?[13578]\\ )" +
      "|(1[02]))" +
          "[\\-\\/\\s]?((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[4\\ 69])|(11))" +
          "[\\-\\/\\s]?((0?[1-9])|([1-2][0-9])|" +
          "(30)))|(0?2[\\-\\/\\\\ s]?((0?[1-9])" +
          "|([1-2][0-9])))))|(\\d{2}(([02468][1235679])|([1\\ 3579][01345789])" +
          ")[\\-\\/\\s]?((((0?[13578])|(1[02]))[\\-\\/\\s]?((\\ 0?[1-9])" +
          "|([1-2][0-9])|(3[01])))/ ";

  @Test
  public void testJmxNullPoint() throws IOException {
    // Builds the loader with a null topology and a null host map, and never calls load(). The
    // assertions expect the getters to report "{}" and the not-loaded message instead of throwing.
    Configuration conf = new Configuration();
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION_FILE);
    File fHostTage = new File(HOST2TAGS_FILE);
    File fPath2Exp = new File(PATH2EXPRESSION_FILE);
    // The Java literal "\\:" puts a backslash before the port colon in the file text, as in
    // 10.120.1.[0-7]\:50020:test, so the address-and-port part is kept apart from the final colon
    // that introduces the tags.
    String host2Tag = "10.120.1.[0-7]\\:50020:test" + System.lineSeparator() +
        "10.120.1.2\\:50030:test";
    String path2Exp = "/user:test";
    FileUtils.writeStringToFile(fHostTage, host2Tag);
    FileUtils.writeStringToFile(fPath2Exp, path2Exp);
    TagsLoader tagLoad = new TagsLoader(conf, null, null);
    Assert.assertTrue(tagLoad.getHost2Tags().equals("{}"));
    Assert.assertTrue(tagLoad.getPath2Nodes().equals("{}"));
    Assert.assertEquals(tagLoad.getLastLoadTime(), "Tags have not been loaded");
  }

  @Test
  public void testTagsLoaderSimpleIp() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = "10.120.1.[10-19]:test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 10);
  }

  @Test
  public void testTagsLoaderSimpleIpAndPort() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = "10.120.1.[0-7]\\:50020:test" + System.lineSeparator() +
        "10.120.1.2\\:50030:test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    // Nodes carry xfer port 50020 and info port 50030 (see createDatanodeDescriptor). The range
    // [0-7] with port 50020 therefore covers nodes 0 to 7. The 50030 line names node 2, which is
    // already listed. The expected JSON holds eight entries, each written hostname_ip in node
    // order, which gives the count of 8.
    String path2Nodes = tagLoad.getPath2Nodes();
    Assert.assertTrue(path2Nodes.equals("{\"/user\":[\"datanode-0_10.120.1.0\",\"datanode-1_10" +
        ".120.1.1\",\"datanode-2_10.120.1.2\",\"datanode-3_10.120.1" +
        ".3\",\"datanode-4_10.120.1.4\",\"datanode-5_10.120.1" +
        ".5\",\"datanode-6_10.120.1.6\",\"datanode-7_10.120.1.7\"]}"));
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 8);
    }

  @Test
  public void testTagsLoaderHostRegex01() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // The literal "\\\\d" writes two backslashes into the file text. The test expects the
    // resulting pattern to tag all ten hostnames, datanode-0 to datanode-9.
    String host2Tag = "/datanode-\\\\d+/:test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 10);
  }

  @Test
  public void testTagsLoaderHostNameAndIp() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // A regex line and an address-range line assign the same tag. The expected count stays at ten,
    // so a node named by both lines is not counted twice.
    String host2Tag = "/datanode-\\\\d+/:test" + System.lineSeparator() + "10.120.1.[10-19]:test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 10);
  }

  @Test
  public void testTagsLoaderHostRegex02() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // Hosts receive tag-03 and /user maps to "tag-01 || tag-03", but the query below is for
    // "test". The assertion expects ten nodes for that query.
    String host2Tag = "/^\\\\w+.+$/:tag-03";
    String path2Exp = "/user:tag-01 || tag-03";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 10);
  }

  @Test
  public void testTagsLoaderUnion() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = "/datanode-1[3-6]/:sata" + System.lineSeparator() +
        "[10-11].[120-128].[0-255].[0-7]:" +
        "ssd,zkfc" + System.lineSeparator() + "/datanode-[0123]/:hdfs"
        + System.lineSeparator() + "10.120.1.28" +
        ":sata";
    String path2Exp = "/user:sata" + System.lineSeparator() + "/zAkfc:ssd&&zkfc" +
        System.lineSeparator() + "/fs:hdfs";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    // The query strings match the expressions written in the path file, so each one is looked up
    // under the same key.
    Assert.assertTrue(tagLoad.getNodeByExpression("sata").size() == 10);
    Assert.assertTrue(tagLoad.getNodeByExpression("ssd&&zkfc").size() == 8);
    Assert.assertTrue(tagLoad.getNodeByExpression("hdfs").size() == 4);
  }

  @Test
  public void testTagsLoaderOverTagPut() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = "/datanode-\\\\d/:sata" + System.lineSeparator() + "10.120.1.255" +
        ":ssd,zkfc" + System.lineSeparator() + "/datanode-8/:hdfs" +
        System.lineSeparator() + "/datanode-6/:sata10.120.1.3" +
        ":sata";
    String path2Exp = "/user:sata" + System.lineSeparator() + "/zkfc:ssd&&zkfc" +
        System.lineSeparator() + "/fs:hdfs";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("sata").size() == 10);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("ssd&&zkfc"));
    Assert.assertTrue(tagLoad.getNodeByExpression("hdfs").size() == 1);
  }

  @Test
  public void testTagsLoaderIllegal() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // Each host entry names no generated node or is malformed. The "dn-" and "dataxnode-" prefixes
    // match no hostname, [117-4] runs high to low, and 8.10.120.1.28 has five octets. The
    // assertions expect none of the three expressions to be cached.
    String host2Tag = "/dn-([5-9])|(1[0-6])/:sata" + System.lineSeparator() + "10.120.1" +
        ".[117-4]" +
        ":ssd,zkfc" + System.lineSeparator() + "/dataxnode-\\\\d/:hdfs" +
        System.lineSeparator() + "8.10.120" +
        ".1.28:sata";
    String path2Exp = "/user:sata" + System.lineSeparator() + "/zkfc:ssd&&zkfc" +
        System.lineSeparator() + "/fs:hdfs";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("sata"));
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("ssd&&zkfc"));
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("hdfs"));
  }

  @Test
  public void testTagsLoaderIllegalIPFomat() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // No hostname starts with "dn-", and 258 is beyond the 0 to 255 octet range. Neither tag
    // should reach the cache.
    String host2Tag = "/dn-[5-19]/:sata" + System.lineSeparator() + "10.120.1.258" +
        ":ssd,zkfc";
    String path2Exp = "/user:sata" + System.lineSeparator() + "/zkfc:ssd&&zkfc";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("sata"));
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("ssd&&zkfc"));
  }

  @Test
  public void testTagsLoaderIllegalIPRange() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // The range has no bounds on either side of the dash. The assertion expects its tag to be left
    // out of the cache.
    String host2Tag = "10.120.1.[-]:KKK";
    String path2Exp = "/user:KKK";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("KKK"));
  }

  @Test
  public void testTagsLoaderIllegalHostName() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // The slashes wrap an empty pattern. The test expects that pattern to tag nothing.
    String host2Tag = "//:KKK1";
    String path2Exp = "/user:KKK1";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("KKK1"));
  }

  @Test
  public void testTagsLoaderPartialMatch() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    // "data" occurs inside every hostname, yet the test expects no cache entry. Per this
    // assertion, a pattern must cover a whole hostname, not just a substring of it.
    String host2Tag = "/data/:KKK2";
    String path2Exp = "/user:KKK2";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("KKK2"));
  }

  @Test
  public void testHostExp2Path() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = "10.120.1.[10-19]:test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 10);
  }

  @Test
  public void complexRegex() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = complexRegex + ":test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(!tagLoad.getEvaluationCache().containsKey("test"));
  }

  @Test
  public void testdoubleLoaded() throws IOException {
    Host2NodesMap hostMap = new Host2NodesMap();
    NetworkTopology networkTopology = new NetworkTopology();
    String host2Tag = "10.120.1.[10-19]:test";
    String path2Exp = "/user:test";
    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, hostMap);
    TagsLoader tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("test").size() == 10);

    // Range [1-5] covers nodes 1 to 5, so "ssd" reaches five nodes while "disk" is on none. The
    // file text has spaces around || but the query has none. The assertion expects both forms to
    // name the same five-node result.
    host2Tag = "10.120.1.[1-5]:ssd";
    path2Exp = "/test:ssd || disk";
    tagLoad = initTagLoader(host2Tag, path2Exp, networkTopology, hostMap);
    Assert.assertTrue(tagLoad.getNodeByExpression("ssd||disk").size() == 5);
  }

  @Test
  public void testFsck() throws IOException, InterruptedException {
    DatanodeManager dm = createDatanodeManager();
    NetworkTopology networkTopology = dm.getNetworkTopology();
    Host2NodesMap host2NodesMap = dm.getHost2DatanodeMap();
    addDatanode2Cluster(10, "10.120.1.%d", "datanode-%d", dm);
    String host2Tag = "10.120.1.[0-3]:test-03\n" +
        "10.120.1.[3-18]:test-01,test-02";
    String path2Exp = "/user:test-01&&test-02\n" +
        "/ssd:test-03";
    BlockPlacementPolicyWithNodeTag bpp =
        initBlockPlacementPolicyWithNodeTag(host2Tag, path2Exp, networkTopology, host2NodesMap,
            null);
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.isEmpty());
  }

  @Test
  public void testNextPolicy() throws IOException, InterruptedException {
    DatanodeManager dm = createDatanodeManager();
    NetworkTopology networkTopology = dm.getNetworkTopology();
    Host2NodesMap host2NodesMap = dm.getHost2DatanodeMap();
    addDatanode2Cluster(10, "10.120.1.%d", "datanode-%d", dm);
    // Over nodes 0 to 9, [0-3] tags nodes 0 to 3 with test-03. [3-18] tags nodes 3 to 9 with
    // test-01 and test-02, so node 3 carries all three tags.
    String host2Tag = "10.120.1.[0-3]:test-03\n" +
        "10.120.1.[3-18]:test-01,test-02";
    String path2Exp = "/user:test-01&&test-02\n" +
        "/ssd:test-03";
    FSClusterStats fsClusterStats = dm.getFSClusterStats();
    BlockPlacementPolicyWithNodeTag bpp =
        initBlockPlacementPolicyWithNodeTag(host2Tag, path2Exp, networkTopology, host2NodesMap,
            fsClusterStats);
    // With real cluster stats, both path expressions are expected in the cache once initialize
    // returns.
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test-03"));
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test-01&&test-02"));

    // Second scenario on a fresh manager. SSD is on nodes 0 to 3, SATA is on none, and the
    // expression SSD||SATA is still expected to be cached.
    dm = createDatanodeManager();
    networkTopology = dm.getNetworkTopology();
    host2NodesMap = dm.getHost2DatanodeMap();
    addDatanode2Cluster(10, "10.120.1.%d", "datanode-%d", dm);
    host2Tag = "10.120.1.[0-3]:SSD";
    path2Exp = "/tmp:SSD||SATA";
    fsClusterStats = dm.getFSClusterStats();
    bpp =
        initBlockPlacementPolicyWithNodeTag(host2Tag, path2Exp, networkTopology, host2NodesMap,
            fsClusterStats);
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("SSD||SATA"));

  }

  /**
   * Manager built around mocks. The FSNamesystem mock is stubbed to answer true to hasWriteLock,
   * where Mockito's default answer would be false.
   */
  private DatanodeManager createDatanodeManager() throws IOException {
    Configuration conf = new Configuration();
    FSNamesystem fsn = Mockito.mock(FSNamesystem.class);
    Mockito.when(fsn.hasWriteLock()).thenReturn(true);
    return new DatanodeManager(Mockito.mock(BlockManager.class), fsn, conf);
  }

  /**
   * Puts descriptors straight into the given topology and host map. Unlike addDatanode2Cluster,
   * this never goes through DatanodeManager.addDatanode.
   */
  private void createclusterMap(int dnCount, String ipFormat,
                                String hostnameFormat, NetworkTopology topo, Host2NodesMap hostMap) {
    for (int i = 0; i < dnCount; i++) {
      DatanodeDescriptor dnd = createDatanodeDescriptor(ipFormat, hostnameFormat, i);
      topo.add(dnd);
      hostMap.add(dnd);
    }
  }

  private DatanodeDescriptor createDatanodeDescriptor(String ipFormat, String hostnameFormat, int k) {
    return new DatanodeDescriptor(new DatanodeID(String.format(
        ipFormat, k),
        String.format(hostnameFormat, k),
        UUID.randomUUID().toString(),
        50020, 50030, 50040, 50050), "/default/rack0");
  }

  @Test
  public void testAddDnToClusterMap() throws Exception {
    DatanodeManager dm = createDatanodeManager();
    NetworkTopology networkTopology = dm.getNetworkTopology();
    Host2NodesMap host2NodesMap = dm.getHost2DatanodeMap();

    createclusterMap(10, "10.120.1.%d", "datanode-%d", networkTopology, host2NodesMap);
    String host2Tag = "10.120.1.[0-15]:test-03\n" +
        "10.120.1.[10-20]:test-01,test-02";
    String path2Exp = "/user:test-01&&test-02\n" +
        "/ssd:test-03\n" +
        "/tmp:test-01&&test-02&&test-03";
    FSClusterStats fsClusterStats = dm.getFSClusterStats();
    BlockPlacementPolicyWithNodeTag bpp =
        initBlockPlacementPolicyWithNodeTag(host2Tag, path2Exp, networkTopology, host2NodesMap,
            fsClusterStats);

    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test-03"));
    Assert.assertTrue(!bpp.getTagsLoader().evaluationCache.keySet().contains("test" +
        "-01&&test-02&&test-03"));
    for (int i = 0; i < 10; i++) {
      DatanodeDescriptor dn = createDatanodeDescriptor("10.120.1.1%d", "datanode-11%d", i);
      dm.addDatanode(dn);
    }
    // The cache is rebuilt after addDatanode, but not on this thread. Poll until both entries
    // appear, allowing up to 15 s as testRemoveDnFromCluster does for removal.
    long deadline = System.currentTimeMillis() + 15000;
    while (!(bpp.getTagsLoader().evaluationCache.keySet().contains("test-01&&test-02&&test-03")
        && bpp.getTagsLoader().evaluationCache.keySet().contains("test-01&&test-02"))
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test" +
        "-01&&test-02&&test-03"));
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test-01&&test-02"));

  }

  @Test
  public void testRemoveDnFromCluster() throws Exception {
    DatanodeManager dm = createDatanodeManager();
    Host2NodesMap host2NodesMap = dm.getHost2DatanodeMap();

    addDatanode2Cluster(10, "10.120.1.%d", "datanode-%d", dm);
    String host2Tag = "10.120.1.[0-3]:test-03\n" +
        "10.120.1.[3-18]:test-01,test-02";
    String path2Exp = "/user:test-01&&test-02\n" +
        "/ssd:test-03";
    FSClusterStats fsClusterStats = dm.getFSClusterStats();
    BlockPlacementPolicyWithNodeTag bpp =
        initBlockPlacementPolicyWithNodeTag(host2Tag, path2Exp, dm.getNetworkTopology(),
            dm.getHost2DatanodeMap(), fsClusterStats);
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test-01&&test-02"));
    Assert.assertTrue(bpp.getTagsLoader().evaluationCache.keySet().contains("test-03"));

    // Raw cast of the host map's descriptor collection. The loop reads indexes 0 to 9, so it needs
    // at least ten entries.
    List<DatanodeDescriptor> dnList = (List) host2NodesMap.getAllDataNodeDescriptor();

    for (int i = 0; i < 10; i++) {
      String uuid = dnList.get(i).getDatanodeUuid();
      String ipAddr = dnList.get(i).getIpAddr();
      String hostName = dnList.get(i).getHostName();
      int xferPort = dnList.get(i).getXferPort();
      int infoPort = dnList.get(i).getInfoPort();
      int infoSecurePort = dnList.get(i).getInfoSecurePort();
      int ipcPort = dnList.get(i).getIpcPort();
      // Rebuilds each node's ID from the registered descriptor's own UUID, address, hostname and
      // four ports before removing it.
      DatanodeID datanodeID =
          new DatanodeID(ipAddr, hostName, uuid, xferPort, infoPort, infoSecurePort,
              ipcPort);
      dm.removeDatanode(datanodeID);
    }
    // Fixed 15-second wait, the same bound the polling loop in testAddDnToClusterMap uses, before
    // checking that test-03 is gone.
    Thread.sleep(15000);
    Assert.assertTrue(!bpp.getTagsLoader().evaluationCache.keySet().contains("test-03"));
  }

  /**
   * Registers each generated descriptor through DatanodeManager.addDatanode, so the manager places
   * it in its own topology and host map.
   */
  private void addDatanode2Cluster(int count, String ipFormat, String hostnameFormat,
                                   DatanodeManager dm) {
    for (int i = 0; i < count; i++) {
      DatanodeDescriptor dnd = createDatanodeDescriptor(ipFormat, hostnameFormat, i);
      dm.addDatanode(dnd);
    }
  }

  /**
   * Writes both files, builds the loader over the given topology and host map, and calls load()
   * before returning. The files are deleted right after loading, so later assertions rely only on
   * state the loader already holds. The boolean results of delete are ignored.
   */
  private TagsLoader initTagLoader(String host2Tag,
                                   String path2Exp, NetworkTopology topo, Host2NodesMap hostMap)
      throws IOException {
    Configuration conf = new Configuration();
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION_FILE);
    File fHostTage = new File(HOST2TAGS_FILE);
    File fPath2Exp = new File(PATH2EXPRESSION_FILE);
    FileUtils.writeStringToFile(fHostTage, host2Tag);
    FileUtils.writeStringToFile(fPath2Exp, path2Exp);
    TagsLoader tagLoad = new TagsLoader(conf, topo, hostMap);
    tagLoad.load();
    fHostTage.delete();
    fPath2Exp.delete();
    return tagLoad;
  }

  /**
   * Writes both files but leaves them in place. The policy is initialized from the Configuration,
   * the given stats, topology and host map, and a null final argument. Tests read the loader
   * afterwards through getTagsLoader.
   */
  private BlockPlacementPolicyWithNodeTag initBlockPlacementPolicyWithNodeTag(String host2Tag,
                                                                              String path2Exp, NetworkTopology topology, Host2NodesMap hostMap,
                                                                              FSClusterStats stats)
      throws IOException {
    Configuration conf = new Configuration();
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION_FILE);
    File fHostTage = new File(HOST2TAGS_FILE);
    File fPath2Exp = new File(PATH2EXPRESSION_FILE);
    FileUtils.writeStringToFile(fHostTage, host2Tag);
    FileUtils.writeStringToFile(fPath2Exp, path2Exp);
    BlockPlacementPolicyWithNodeTag bpp = new BlockPlacementPolicyWithNodeTag();
    bpp.initialize(conf, stats, topology, hostMap, null);
    return bpp;
  }

}
