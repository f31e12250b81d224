/*
 * Tests NodeLabelManager by writing host-to-label rules into a temporary file, pointing a
 * Configuration at it with labels enabled, and checking what the manager or a running cluster
 * derives from those rules. Most tests go through sethost2Labels, which overwrites the file and
 * returns the Configuration. The host2labelsFile field keeps the most recent file so a test can
 * delete it. Covered cases are: parsed rule expressions; labels, label queries and the cluster
 * bitmap after nodes are added and removed; rejection of malformed rule lines; label reports over
 * NameNode RPC from a MiniDFSCluster; and BlockManager refusing one placement policy when labels
 * are enabled.
 */
package org.apache.hadoop.hdfs.nodelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;
import org.apache.hadoop.hdfs.server.protocol.NamenodeProtocols;
import org.apache.hadoop.net.NetworkTopology;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class TestNodeLabelManager {

  /**
   * Base path only; each test appends its own method name, so tests never share a rules file.
   */
  private static final String HOST2LABELS_FILE = System.getProperty
      ("java.io.tmpdir")+ File.separator +"host2labels";
  /**
   * Reassigned by sethost2Labels and by testGetDataNodeReport, so it always refers to the file
   * most recently prepared.
   */
  File host2labelsFile;
  @Rule
  public TestName name = new TestName();

  @Test
  public void testSetNodeLabel() throws IOException {
    // The Java literal "\\\\d" puts two backslashes in the file. The assertion below expects
    // "datanode-\d+", so the stored expression loses its enclosing slashes and one level of
    // backslash escaping.
    String host2Lables = "10.120.1.[10-19]:test" + System.lineSeparator() +
        "/datanode-\\\\d+/:test" + System.lineSeparator() +
        "/datanode-1[3-6]/:sata,ssd" + System.lineSeparator();
    Configuration conf = sethost2Labels(host2Lables);

    NodeLabelManager nodeLabelManager = new NodeLabelManager(conf,
        new NetworkTopology());
    Map<NodeLabelManager.HostMatcher, List<String>>
        ruleMap = nodeLabelManager.getRuleMap();
    List<String> results = new ArrayList<>();
    // Each distinct rule line becomes one HostMatcher key, so three lines should give exactly
    // three expressions.
    for (NodeLabelManager.HostMatcher hostMatcher: ruleMap.keySet()) {
      results.add(hostMatcher.getExpression());
    }
    assertTrue(results.size() == 3);
    assertTrue(results.contains("10.120.1.[10-19]"));
    assertTrue(results.contains("datanode-\\d+"));
    assertTrue(results.contains("datanode-1[3-6]"));
    assertFalse(results.contains("10.120.1.[-]"));
  }

  @Test
  public void testGetDataNodeReport() throws IOException {
    String host2Lables = "10.120.1.[10-19]:test" + System.lineSeparator() +
        "/datanode-\\\\d+/:test" + System.lineSeparator() +
        "/datanode-1[3-6]/:sata,ssd" + System.lineSeparator();
    String[] HOST2TAGS_FILE_CONTENTS = {
        "ssd,rhel",
        "ssd,ubuntu",
        "ssd,sles"
    };
    String notExistsHostLabel = "XXX";
    Configuration conf = new HdfsConfiguration();
    // The file is created empty before the cluster starts because the DataNode ports are known
    // only after startup. It is filled in afterwards and the NameNode is restarted so it loads the
    // rules.
    String filename = HOST2LABELS_FILE + name.getMethodName();
    conf.set("dfs.nodelabel.host2labels.file", filename);
    conf.setBoolean("dfs.nodelabel.enabled", true);
    host2labelsFile = new File(filename);
    host2labelsFile.delete();
    host2labelsFile.createNewFile();

    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).
        numDataNodes(3).build();

    try {
      cluster.waitActive();
      List<DataNode> dns = cluster.getDataNodes();

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < dns.size(); i++) {
        sb.append("127.0.0.1\\:").append(dns.get(i).getXferPort()).append("=").append(HOST2TAGS_FILE_CONTENTS[i]).append("\n");
      }
      // Both extra entries use port 10086, where no datanode runs, so label XXX belongs to no live
      // node and its report must be empty.
      sb.append("1.2.3.4\\:10086=" + notExistsHostLabel + "\n");
      sb.append("127.0.0.1\\:10086=" + notExistsHostLabel + "\n");

      FileUtils.writeStringToFile(host2labelsFile, sb.toString());

      cluster.restartNameNode(true);
      cluster.getNamesystem();

      NamenodeProtocols rpcServer = cluster.getNameNodeRpc();

      DatanodeInfo[] datanodeReport = rpcServer.getDatanodeReport(HdfsConstants.DatanodeReportType.LIVE);
      assertEquals(3,datanodeReport.length);
      for (DatanodeInfo datanodeInfo: datanodeReport) {
        // Each of the three entries assigns exactly two labels, one of which is always "ssd".
        assertTrue(2 == datanodeInfo.getLabels().size());
        boolean hasSsd = false;
        for (NodeLabel label: datanodeInfo.getLabels()) {
          if(label.getName().equals("ssd")) {
            hasSsd = true;
          }
        }
        assertTrue(hasSsd);
      }

      assertNoNodesForLabel(notExistsHostLabel, rpcServer);
    } finally {
      host2labelsFile.delete();
      cluster.shutdown();
    }
  }

  private void assertNoNodesForLabel(String notExistsHostLabel, NamenodeProtocols rpcServer) throws IOException {
    DatanodeInfo[] dnReport = rpcServer.getDatanodeReportByLabel(notExistsHostLabel);
    assertEquals(0,dnReport.length);
  }

  @Test
  public void testIllegalHost2Labels() {
    // Every call below must make the constructor throw IOException. Here the label contains an
    // escaped backslash sequence.
    constructNodeLabelManager("/dn-[5-9]/:di\\\\sk");

    // Only the combined content is checked, so this case passes as soon as any one of the three
    // lines is rejected.
    String host2Lables = "/dn-[5-19]/:disk" + System.lineSeparator() +
                            "10.120.1.[-]:disk" + System.lineSeparator() +
                             "//:low" + System.lineSeparator();
    constructNodeLabelManager(host2Lables);

    String invalidCharacters = "!@#$%^&*()+={}|[];:\"'<>?/.";
    // Appending any one of these characters to an otherwise valid label must cause rejection.
    for(int i = 0; i < invalidCharacters.length(); i++) {
      constructNodeLabelManager("/dn-[5-9]/:disk" + invalidCharacters.charAt(i));
    }

    // Non-ASCII text, doubled or mixed hyphen and underscore, a leading digit, and a hostname
    // pattern without slashes are all expected to be rejected.
    constructNodeLabelManager("/dn-[5-9]/:disk中文");
    constructNodeLabelManager("/dn-[5-9]/:di--sk");
    constructNodeLabelManager("/dn-[5-9]/:di__sk");
    constructNodeLabelManager("/dn-[5-9]/:di_-sk");
    constructNodeLabelManager("/dn-[5-9]/:1disk");
    constructNodeLabelManager("dn-[5-9]:disk");

    //ipv4
    constructNodeLabelManager("9.91.11.251.1=SSD"); //wrong hostname

    constructNodeLabelManager("9.91.11.256=SSD"); //wrong ipv4 address

    constructNodeLabelManager("9.91.11.256=SSD"); //wrong ipv4 address

    //IP范围表达式
    constructNodeLabelManager("10.120.177.[-1-258]=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.[a-c]=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.[30-60=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.30-60]=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.[-]=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.[30-]=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.[-170]=SSD"); //wrong Range Expression
    constructNodeLabelManager("10.120.177.[60-30]=SSD"); //wrong Range Expression

  }

  // The given host2labels content must be rejected by NodeLabelManager
  private void constructNodeLabelManager(String host2Lables) {
    Configuration conf = null;
    try {
      // A failure to write the file fails the test instead of counting as the expected rejection.
      conf = sethost2Labels(host2Lables);

    } catch (IOException e) {
      fail();
    }

    try {
      // fail() throws an AssertionError, not an IOException, so a manager that accepts the content
      // is not swallowed by the empty catch.
      new NodeLabelManager(conf, new NetworkTopology());
      fail();
    } catch (IOException e) {
    }
  }

  @Test
  public void testNodeLabelMaps() throws IOException {

    List<DatanodeDescriptor> arrayList = new ArrayList<>();
    String host2Lables02 = "10.120.1.[1-2]:ssd" + System.lineSeparator() +
                         "/datanode-1[3-6]/:sata,ssd" + System.lineSeparator() +
                         "/datanode-\\\\d/:disk" + System.lineSeparator() +
                         "10.120.1.[10-15]:sata,ramdisk" + System.lineSeparator() +
                         "10.120.1.9:slow";

    Configuration conf = sethost2Labels(host2Lables02);

    NodeLabelManager nodeLabelManager = new NodeLabelManager(conf, new NetworkTopology());
    // Creates nodes i = 0..19 with IP 10.120.1.i and hostname datanode-i, added in index order.
    for(int i = 0 ; i < 20 ; i++) {
      DatanodeDescriptor datanodeDescriptor = createDatanodeDescriptor("10.120.1.%d", "datanode-%d", i);
      nodeLabelManager.onNodeAdd(datanodeDescriptor);
      arrayList.add(datanodeDescriptor);
    }

    List<NodeLabel> labelList = arrayList.get(1).getLabels();
    List<String> labels = new ArrayList<>();
    for (NodeLabel label : labelList) {
      labels.add(label.getName());
    }
    assertTrue(2 == labelList.size() && labels.contains("disk") && labels.contains("ssd"));

    BitMap clusterBitMap = nodeLabelManager.getClusterBitMap();
    nodeLabelManager.getLabelsMap();
    nodeLabelManager.getNodeIndexMap();

    // "disk" matches only datanode-0 through datanode-9. Names with two digits such as datanode-13
    // do not match datanode-\d, which shows the pattern must match the whole hostname.
    DatanodeInfo[] nodeList = nodeLabelManager.getDatanodeReportByLabel("disk");
    assertTrue(10 == nodeList.length);

    //query datanode with node tag
    nodeList = nodeLabelManager.getDatanodeReportByLabel("slow");
    assertTrue(1 == nodeList.length);
    for(DatanodeInfo node :nodeList) {
      assertTrue(node.equals(arrayList.get(9)));
    }

    // The bitmap was fetched before the delete, and bit 9 reads 0 afterwards. So the manager
    // updates that same object in place, and bit positions follow the order in which nodes were
    // added.
    nodeLabelManager.onNodeDelete(arrayList.get(9));
    assertTrue(0 == clusterBitMap.get(9));

    nodeList = nodeLabelManager.getDatanodeReportByLabel("slow");
    assertTrue(0 == nodeList.length);


  }

  @Test
  public void testImcompatibleBPP() throws IOException {
    Configuration conf = new HdfsConfiguration();
    conf.setBoolean("dfs.nodelabel.enabled", true);
    // With labels enabled, choosing BlockPlacementPolicyWithNodeTag must make the BlockManager
    // constructor throw an IOException whose message matches exactly, including its trailing
    // space.
    conf.setClass("dfs.block.replicator.classname",
        BlockPlacementPolicyWithNodeTag.class, BlockPlacementPolicy.class);

    FSNamesystem fsn = mock(FSNamesystem.class);
    doReturn(true).when(fsn).hasWriteLock();

    try {
      new BlockManager(fsn, conf);
      fail();
    } catch (IOException e) {
      assertEquals("dfs.block.replicator.classname = org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag is not allowed when nodelabel is enabled. ", e.getMessage());
    }
  }

  /**
   * The file is created and marked deleteOnExit only when it does not already exist. The write
   * always replaces its content, so repeated calls within one test reuse the file with the latest
   * rules.
   */
  private Configuration sethost2Labels(String host2Lables02) throws IOException {
    String filename = HOST2LABELS_FILE + name.getMethodName();

    Configuration conf = new Configuration();
    conf.set("dfs.nodelabel.host2labels.file", filename);
    conf.setBoolean("dfs.nodelabel.enabled", true);

    host2labelsFile = new File(filename);
    if(!host2labelsFile.exists()) {
      host2labelsFile.createNewFile();
      host2labelsFile.deleteOnExit();
    }

    FileUtils.writeStringToFile(host2labelsFile, host2Lables02);
    return conf;
  }

  private DatanodeDescriptor
      createDatanodeDescriptor(String ipFormat, String hostnameFormat, int k) {
    // The ports and rack are fixed. Each node differs only in IP, hostname and a random storage
    // UUID.
    return new DatanodeDescriptor(new DatanodeID(
        String.format(ipFormat, k),
        String.format(hostnameFormat, k),
        UUID.randomUUID().toString(), 50020, 50030, 50040, 50050), "/default/rack0");
  }
}
