/*
 * Runs the node-label admin tool (NodeLabelAdmin, plus DFSAdmin for one report) against a shared
 * three-DataNode mini cluster, passing each command to DFSTestUtil.toolRun with an expected exit
 * code and an expected output fragment. Setup turns node labels on and points the NameNode at a
 * host-to-labels file in the temp directory. It also records each DataNode's transfer address and
 * builds file content that gives DataNode i the labels in HOST2LABELS_FILE_LABELS[i]. Label tests
 * write that content and load it by -refreshNodeLabels or a NameNode restart, then call
 * clearHost2LabelsFile. Several tests begin by asserting "No label in" for each host, so that
 * reset matters.
 */
package org.apache.hadoop.hdfs.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestNodeLabelCommands {
  /**
   * Built once in clusterSetUp and shared by every test; the admin tools are built from this same
   * configuration.
   */
  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem dfs;
  private static String TMP_DIR = System.getProperty("java.io.tmpdir");
  /**
   * Named in the configuration under dfs.nodelabel.host2labels.file, so the NameNode reads its
   * host-to-labels mapping from this local file.
   */
  private static String HOST2LABELS_FILE_PATH =
      TMP_DIR + File.separator + "TestNodeLabelCommands.txt";
  private static List<String> hosts = new ArrayList<>();
  /**
   * One entry per DataNode, each a comma-separated label list; split(",") gives two labels, which
   * is why tests expect "labelNum = 2". The setup loop indexes this array by DataNode, so it needs
   * at least as many entries as numDataNodes.
   */
  private static String[] HOST2LABELS_FILE_LABELS = new String[] {
      "LABEL0,DEFAULT_LABEL", "LABEL1,DEFAULT_LABEL", "LABEL2,DEFAULT_LABEL"};
  private static String HOST2LABELS_FILE_CONTENT;

  /**
   * Local file of "path = expression" lines that is read by -setLabelExpression -f.
   */
  private static String PATH2LABELEXPRESSION =
      TMP_DIR + File.separator + "TestSetLabelExpression.txt";

  /**
   * Local file of HDFS paths, one per line, that is read by -clearLabelExpression -f.
   */
  private static String PATH2LOCALFILE =
      TMP_DIR + File.separator + "TestClearLabelExpression.txt";
  /**
   * Four entries for /test01 to /test04; testSetLabelExpressionByFile expects the "strictFAST"
   * entry to be listed back as "FAST[fallback=NONE]".
   */
  private static String PATH2LABELEXPRESSION_CONTENT =
      "/test01 = SSD&&DISK\n"
          + "/test02 = strictFAST\n"
          + "/test03 = SLOW\n"
          + "/test04 = RAMDISK[replica=1,fallback=GLOBAL]\n";

  /**
   * Differs from the valid content in two lines: the first expression starts with digits and the
   * third line has no path. The test expects the output to report "label expression format
   * incorrect: 02SSD&&DISK".
   */
  private static String LABELEXPRESSION_ILLEGAL =
      "/test01 = 02SSD&&DISK\n"
          + "/test02 = strictFAST\n"
          + " = SLOW\n"
          + "/test04 = RAMDISK[replica=1,fallback=GLOBAL]\n";

  @BeforeClass
  public static void clusterSetUp() throws IOException {
    conf = new HdfsConfiguration();
    // Without this flag the NameNode rejects label lookups, as
    // testListNodesForLabelByShutDownNodeLabelFeature shows.
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.set("dfs.nodelabel.host2labels.file",
        HOST2LABELS_FILE_PATH);
    // Creating the file empty before the cluster starts means the NameNode begins with no labels
    // for any DataNode.
    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (!host2labelsFile.exists()) {
      host2labelsFile.createNewFile();
    }
    // Three DataNodes, matching the three entries of HOST2LABELS_FILE_LABELS.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    // Waits until the DataNodes are up, so that their transfer ports can be read below.
    cluster.waitActive();
    dfs = cluster.getFileSystem();

    List<DataNode> dns = cluster.getDataNodes();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "=" + HOST2LABELS_FILE_LABELS[i]).append("\n");
      // Plain form without the escape, because the admin tool's output and its -node argument use
      // it.
      hosts.add("127.0.0.1:" + dns.get(i).getXferPort());
    }
    HOST2LABELS_FILE_CONTENT = sb.toString();
  }

  @AfterClass
  public static void clusterShutdown() throws IOException{
    // Removes the shared label file, then closes the file system before the cluster shuts down.
    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    if(dfs != null){
      dfs.close();
    }
    if(cluster != null){
      cluster.shutdown();
    }
  }

  /**
   * Resets label state for the next test by replacing the host-to-labels file with an empty one
   * and restarting the NameNodes so they reload the empty mapping. Each label-loading test calls
   * it at its end.
   */
  public void clearHost2LabelsFile() throws Exception {
    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    host2labelsFile.createNewFile();
    cluster.restartNameNodes();
  }

  @Test
  public void testSetLabelExpressionByFile() throws Exception {
    // Creates the four paths named in PATH2LABELEXPRESSION_CONTENT, each 1024 bytes with
    // replication 2, so that every line of the label file refers to an existing file.
    String[] filePath = new String[] {"/test01", "/test02", "/test03", "/test04"};
    for (String s : filePath) {
      Path p = new Path(s);
      DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    }
    File localLabelFile = new File(PATH2LABELEXPRESSION);
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String labelExpression = "SSD&&DISK";
    String path = "/test01";

    // Recreates the local file so no content from an earlier run or test remains.
    if (localLabelFile != null && localLabelFile.exists()) {
      localLabelFile.delete();
    }
    localLabelFile.createNewFile();
    FileUtils.writeStringToFile(localLabelFile, PATH2LABELEXPRESSION_CONTENT);

    // Set label expression for /test01
    DFSTestUtil.toolRun(admin, "-setLabelExpression -f " + localLabelFile, 0,
        "Set label expression " + labelExpression + " on " + path);

    // list label expression of /test02
    path = "/test02";
    // The file sets "strictFAST" on /test02, and listing reports it as FAST with fallback NONE;
    // the strict prefix is shown as that fallback option.
    labelExpression = "FAST[fallback=NONE]";
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + path, 0,
        "The label expression of " + path + ": " + labelExpression);
  }

  @Test
  public void testSetLabelExpressionByErrorLabel() throws Exception {
    String[] filePath = new String[] {"/test01", "/test02", "/test03", "/test04"};
    for (String s : filePath) {
      Path p = new Path(s);
      DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    }
    File localLabelFile = new File(PATH2LABELEXPRESSION);
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    // The file below writes "strict(SSD)" for /test02, and the tool is expected to report it set
    // as "(SSD)[fallback=NONE]". The file's other line, "02_SSD" for /test01, does not change the
    // exit code of 0.
    String labelExpression = "(SSD)[fallback=NONE]";
    String path = "/test02";

    if (localLabelFile != null && localLabelFile.exists()) {
      localLabelFile.delete();
    }
    localLabelFile.createNewFile();
    // No trailing newline after the last entry.
    FileUtils.writeStringToFile(localLabelFile,
        "/test01=02_SSD\n" + "/test02 = strict(SSD)\n");

    // Set label expression for /test02
    DFSTestUtil.toolRun(admin, "-setLabelExpression -f " + localLabelFile, 0,
        "Set label expression " + labelExpression + " on " + path);
  }

  @Test
  public void testSetLabelExpressionByIlleagalFile() throws Exception {
    String[] filePath = new String[] {"/test01", "/test02", "/test03", "/test04"};
    for (String s : filePath) {
      Path p = new Path(s);
      DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    }
    File localLabelFile = new File(PATH2LABELEXPRESSION);
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String labelExpression = "SSD&&DISK";
    String path = "/test01";

    if (localLabelFile != null && localLabelFile.exists()) {
      localLabelFile.delete();
    }
    // The file stays empty for the first run, which must still exit 0; the null fragment means no
    // output is checked.
    localLabelFile.createNewFile();

    // Run with an empty label file
    DFSTestUtil.toolRun(admin, "-setLabelExpression -f " + localLabelFile, 0,
        null);

    // Set label expression for /test02
    path = "/test02";
    // Expected in the format error because it is the first malformed expression in
    // LABELEXPRESSION_ILLEGAL; the tool still exits 0 even with the malformed lines.
    labelExpression = "02SSD&&DISK";
    FileUtils.writeStringToFile(localLabelFile,
        LABELEXPRESSION_ILLEGAL);
    // Ensure output contains "label expression format incorrect: 02SSD&&DISK"
    DFSTestUtil.toolRun(admin, "-setLabelExpression -f " + localLabelFile, 0,
        "label expression format incorrect: " + labelExpression);
  }

  @Test
  public void testClearLabelExpressionwithFile() throws Exception {
    String parentPath1 = "/parent1";
    String filePath1 = parentPath1 + "/test1";
    String filePath2 = parentPath1 + "/test2";
    Path p1 = new Path(filePath1);
    DFSTestUtil.createFile(dfs, p1, 1024, (short) 2, System.currentTimeMillis());
    Path p2 = new Path(filePath2);
    DFSTestUtil.createFile(dfs, p2, 1024, (short) 2, System.currentTimeMillis());

    File localFile = new File(PATH2LOCALFILE);
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String labelExpression = "L1";

    if (localFile.exists()) {
      localFile.delete();
    }
    localFile.createNewFile();
    // Lists both files, separated by one newline with none at the end. Appending is harmless
    // because the file was just recreated empty.
    StringBuffer sb = new StringBuffer();
    sb.append(filePath1);
    sb.append("\n");
    sb.append(filePath2);
    FileUtils.writeStringToFile(localFile, sb.toString(), true);
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
            + labelExpression + " -path " + filePath1, 0,
        "Set label expression " + labelExpression + " on " + filePath1);
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
            + labelExpression + " -path " + filePath2, 0,
        "Set label expression " + labelExpression + " on " + filePath2);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath1, 0,
        "The label expression of " + filePath1 + ": " + labelExpression);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath2, 0,
        "The label expression of " + filePath2 + ": " + labelExpression);
    // Clears both paths from the file in one run; only the first path's message is checked here,
    // and the listings after it confirm that both were cleared.
    DFSTestUtil.toolRun(admin,
        "-clearLabelExpression -f " + localFile, 0,
        "Clear label expression on " + filePath1);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath1, 0,
        "The label expression of " + filePath1 + " is unspecified");
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath2, 0,
        "The label expression of " + filePath2 + " is unspecified");
  }

  @Test
  public void testClearLabelExpressionwithEmptyLinesAndInvalidPath()
      throws Exception {
    String parentPath1 = "/parent1";
    String filePath1 = parentPath1 + "/test1";
    String filePath2 = parentPath1 + "/test2";
    String filePath3 = parentPath1 + "/test3";
    Path p1 = new Path(filePath1);
    DFSTestUtil.createFile(dfs, p1, 1024, (short) 2, System.currentTimeMillis());
    Path p2 = new Path(filePath2);
    DFSTestUtil.createFile(dfs, p2, 1024, (short) 2, System.currentTimeMillis());

    File localFile = new File(PATH2LOCALFILE);
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String labelExpression = "L1";

    if (localFile.exists()) {
      localFile.delete();
    }
    localFile.createNewFile();
    StringBuffer sb = new StringBuffer();
    sb.append(filePath1);
    sb.append("\n");
    // A whitespace-only line between the entries, and later a path (/parent1/test3) that is never
    // created.
    sb.append("   ");
    sb.append("\n");
    sb.append(filePath2);
    sb.append("\n");
    sb.append(filePath3);
    FileUtils.writeStringToFile(localFile, sb.toString(), true);
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
        + labelExpression + " -path " + filePath1, 0,
        "Set label expression " + labelExpression + " on " + filePath1);
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
        + labelExpression + " -path " + filePath2, 0,
        "Set label expression " + labelExpression + " on " + filePath2);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath1, 0,
        "The label expression of " + filePath1 + ": " + labelExpression);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath2, 0,
        "The label expression of " + filePath2 + ": " + labelExpression);
    // Exit code 1 because the list contains the missing path, yet the listings below show both
    // existing paths were still cleared.
    DFSTestUtil.toolRun(admin,
        "-clearLabelExpression -f " + localFile, 1,
        "Clear label expression on " + filePath1);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath1, 0,
        "The label expression of " + filePath1 + " is unspecified");
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath2, 0,
        "The label expression of " + filePath2 + " is unspecified");

  }

  @Test
  public void testLabelExpressionNormal() throws Exception {
    String filePath = "/LabelExpNotNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    String labelExpression = "LABEL_A&&LABEL_B";

    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    executeNodeLabelCommand(filePath, labelExpression, admin);
    // Runs the same cycle with the full file system URI in front of the path, so both plain and
    // qualified paths are accepted. It relies on the first call having cleared the expression
    // again.
    executeNodeLabelCommand(dfs.getUri() + filePath, labelExpression, admin);
  }

  /**
   * Runs a full cycle on one path: unspecified, set, listed with the new expression, cleared,
   * unspecified again. The path must start with no expression of its own, and it ends in that
   * state.
   */
  private void executeNodeLabelCommand(String filePath, String labelExpression,
      NodeLabelAdmin admin) throws Exception {
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath, 0,
        "The label expression of " + filePath + " is unspecified");
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
            + labelExpression + " -path " + filePath, 0,
        "Set label expression " + labelExpression + " on " + filePath);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath, 0,
        "The label expression of " + filePath + ": " + labelExpression);
    DFSTestUtil.toolRun(admin, "-clearLabelExpression -path " + filePath,
        0, "Clear label expression on " + filePath);
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + filePath, 0,
        "The label expression of " + filePath + " is unspecified");
  }

  /*
   * simulate operation of all DataNodes
   */
  @Test
  public void testRefreshNodelabelsByAllNode() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    // Before any labels are loaded, each DataNode's address must appear as having no label.
    for (String host : hosts) {
      DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
          "No label in " + host);
    }

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    // FileUtils creates the file again after the delete.
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    // Makes the running NameNode reread the file without a restart; null means no output is
    // checked.
    DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

    for (int i = 0; i < hosts.size(); i++) {
      String host = hosts.get(i);
      String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
      DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
          host + " labelNum = " + labels.length + ":");
    }

    clearHost2LabelsFile();
  }

  @Test
  public void testDFSAdminReport() throws Exception {
    DFSAdmin dfsAdmin = new DFSAdmin(conf);
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

    // The report is expected to list the first DataNode's labels with DEFAULT_LABEL before LABEL0,
    // although the file gives LABEL0 first.
    DFSTestUtil.toolRun(dfsAdmin, "-report", 0, "DEFAULT_LABEL(type=CONSTRAINT) LABEL0(type=CONSTRAINT) ");

    clearHost2LabelsFile();
  }

  @Test
  public void testListNodeLabelsByAllNode() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    for (String host : hosts) {
      DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
          "No label in " + host);
    }

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    // Loads the labels by restarting the NameNodes instead of refreshing, so both load paths give
    // the same listing.
    cluster.restartNameNodes();

    for (int i = 0; i < hosts.size(); i++) {
      String host = hosts.get(i);
      String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
      DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
          host + " labelNum = " + labels.length + ":");
    }

    clearHost2LabelsFile();
  }

  /*
   * simulate operation of first DataNodes
   */
  @Test
  public void testRefreshNodelabelsBySpecifiedNode() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String host = hosts.get(0);
    DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + host, 0,
        "No label in " + host);

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

    // Builds one expected fragment per output line: the header "host labelNum = 2:" and then
    // "LABEL0(type=CONSTRAINT)" and "DEFAULT_LABEL(type=CONSTRAINT)".
    String[] labels = HOST2LABELS_FILE_LABELS[0].split(",");
    List<String> result = new ArrayList<>();
    result.add(host + " labelNum = " + labels.length + ":");
    for (String label : labels) {
      result.add(label + "(type=CONSTRAINT)");
    }

    // The command runs once per fragment, because each toolRun call checks a single fragment.
    for (String s : result) {
      DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + host, 0, s);
    }

    clearHost2LabelsFile();
  }

  @Test
  public void testListNodeLabelsBySpecifiedNode() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String host = hosts.get(0);
    DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + host, 0,
        "No label in " + host);

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    // Same checks as the test above, but the labels are loaded by a NameNode restart.
    cluster.restartNameNodes();

    String[] labels = HOST2LABELS_FILE_LABELS[0].split(",");
    List<String> result = new ArrayList<>();
    result.add(host + " labelNum = " + labels.length + ":");
    for (String label : labels) {
      result.add(label + "(type=CONSTRAINT)");
    }

    for (String s : result) {
      DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + host, 0, s);
    }

    clearHost2LabelsFile();
  }

  @Test
  public void testListNodeLabelsByNonexistedNode() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String unexistedNode = "NonexistedNode";
    // An unknown node name makes the command exit 1.
    DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + unexistedNode, 1,
        unexistedNode + " is not existed");
  }

  @Test
  public void testListNodesForLabelByNonexistedLabel() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String nonexistedLabel = "NonexistedLabel";
    // An unknown label is not an error: exit 0 with a "No datanode found" message.
    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label " + nonexistedLabel,
        0, "No datanode found for label: " + nonexistedLabel);
  }

  @Test
  public void testListNodesForLabelByFoundDN() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    cluster.restartNameNodes();

    // Gives "LABEL0", which only the first DataNode carries, so exactly one node is expected.
    // DEFAULT_LABEL would match all three.
    String label = HOST2LABELS_FILE_LABELS[0].split(",")[0];
    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label " + label, 0,
        label + " nodeNum = 1");
    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label " + label, 0,
        "[DatanodeInfo[" + hosts.get(0) + "]]");

    clearHost2LabelsFile();
  }

  @Test
  public void testRefreshNodelabelsByIllegalArgs() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    // The extra "-help" argument is not accepted by -refreshNodeLabels, so the tool prints its
    // usage and exits 1.
    DFSTestUtil.toolRun(admin, "-refreshNodeLabels -help", 1,
        "Usage: hdfs nodelabel [-refreshNodeLabels]");

    clearHost2LabelsFile();
  }

  @Test
  public void testRefreshNodelabelsByFoundDN() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    // Same lookup as testListNodesForLabelByFoundDN, but the labels are loaded by
    // -refreshNodeLabels.
    DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

    String label = HOST2LABELS_FILE_LABELS[0].split(",")[0];
    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label " + label, 0,
        label + " nodeNum = 1");
    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label " + label, 0,
        "[DatanodeInfo[" + hosts.get(0) + "]]");

    clearHost2LabelsFile();
  }

  @Test
  public void testListNodesForLabelByShutDownNodeLabelFeature()
      throws Exception {
    // Changes the configuration of NameNode 0 and not the shared conf, so after the restart only
    // the NameNode has labels off while the admin tool is still built with them on.
    Configuration configuration = cluster.getConfiguration(0);
    configuration.setBoolean("dfs.nodelabel.enabled", false);
    cluster.restartNameNodes();

    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String label = "shutdownFeature";
    // The NameNode refuses the lookup, and the tool exits 2 with a message naming the disabled
    // setting.
    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label " + label, 2,
        "Failed to get datanode by label since "
            + "dfs.nodelabel.enabled" + " is set to false");

    // Turns the feature back on and restarts, so that later tests run against a NameNode with
    // labels enabled.
    configuration.setBoolean("dfs.nodelabel.enabled", true);
    cluster.restartNameNodes();
  }

  @Test
  public void testWrongArgument() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    String path = "/WrongArgument";

    // test wrong arguments for each command
    DFSTestUtil.toolRun(admin, "", 1, "Usage");

    DFSTestUtil.toolRun(admin, "-listNodesForLabel -label", 1, "Usage");
    DFSTestUtil.toolRun(admin, "-listNodesForLabel 1 2 3", 1, "Usage");

    DFSTestUtil.toolRun(admin, "-listNodeLabels -node", 1, "Usage");
    DFSTestUtil.toolRun(admin, "-listNodeLabels 1 2 3", 1, "Usage");

    DFSTestUtil.toolRun(admin, "-listLabelExpression -path", 1, "Usage");
    DFSTestUtil.toolRun(admin, "-listLabelExpression 1 2 3", 1, "Usage");

    DFSTestUtil.toolRun(admin, "-setLabelExpression -path", 1, "Usage");
    DFSTestUtil.toolRun(admin, "-setLabelExpression -path "
        + path + " -expression", 1, "Usage");
    DFSTestUtil.toolRun(admin, "-setLabelExpression 1 2 3 4 5", 1, "Usage");

    DFSTestUtil.toolRun(admin, "-clearLabelExpression -path", 1, "Usage");
    DFSTestUtil.toolRun(admin, "-clearLabelExpression 1 2 3", 1, "Usage");
  }

  @Test
  public void testLabelExpressionExceedsMaxLength() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    String filePath = "/LabelExpressionExceedsMaxLength";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());

    StringBuilder sb = new StringBuilder();
    // 85 repetitions of "labellabel&&" give 85 × 12 = 1020 characters; "tail" adds 4, so the
    // expression is 1024 characters long and is accepted.
    for (int i = 0; i < 85; i++) {
      sb.append("labellabel").append("&&");
    }
    sb.append("tail");
    String labelExpression = sb.toString();
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
            + labelExpression + " -path " + filePath, 0,
        "Set label expression");

    // One more character makes 1025, which is rejected with exit code 2 and a length-limit
    // message.
    labelExpression = labelExpression + "a";
    DFSTestUtil.toolRun(admin, "-setLabelExpression" + " -expression "
            + labelExpression + " -path " + filePath, 2,
        "label expression length must <=");
  }

  @Test
  public void testClearNonExistedFile() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    String path = "/NonExistedFile";

    // clear label expression for nonexistent path
    DFSTestUtil.toolRun(admin, "-clearLabelExpression -path " + path, 1,
        "File/Directory does not exist: " + path);
  }

  @Test
  public void testClearChildFile01() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String parentPath = "/parent";
    String childPath = parentPath + "/child";
    dfs.mkdir(new Path(parentPath), FsPermission.getDefault());
    dfs.mkdir(new Path(childPath), FsPermission.getDefault());

    String expression = "RAMDISK";
    // Set label expression for parent
    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expression + " -path " + parentPath, 0,
        "Set label expression " + expression + " on " + parentPath);

    // The child has no expression of its own, yet clearing it still succeeds.
    DFSTestUtil.toolRun(admin, "-clearLabelExpression -path " + childPath, 0,
        "Clear");

    // Listing the child shows the parent's RAMDISK, so listing reports an inherited expression
    // when the path has none.
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + childPath, 0,
        "The label expression of " + childPath + ": " + expression);

    // Deletes /parent recursively so that the other tests using /parent start from a fresh tree.
    dfs.delete(new Path(parentPath), true);
  }

  @Test
  public void testClearChildFile02() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String parentPath = "/parent";
    String childPath = parentPath + "/child";
    dfs.mkdir(new Path(parentPath), FsPermission.getDefault());
    dfs.mkdir(new Path(childPath), FsPermission.getDefault());

    String expressionParent = "RAMDISK";
    String expressionChild = "DISK";
    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expressionParent
            + " -path " + parentPath, 0,
        "Set label expression " + expressionParent + " on " + parentPath);

    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expressionChild
            + " -path " + childPath, 0,
        "Set label expression " + expressionChild + " on " + parentPath);

    // Removes only the child's own DISK expression; the listing below expects the child to fall
    // back to the parent's RAMDISK.
    DFSTestUtil.toolRun(admin, "-clearLabelExpression -path " + childPath, 0,
        "Clear");

    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + childPath, 0,
        "The label expression of " + childPath + ": " + expressionParent);

    dfs.delete(new Path(parentPath), true);
  }

  @Test
  public void testClearChildFile03() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    String parentPath = "/parent";
    String childPath = parentPath + "/child";
    dfs.mkdir(new Path(parentPath), FsPermission.getDefault());
    dfs.mkdir(new Path(childPath), FsPermission.getDefault());

    String expressionParent = "RAMDISK";
    String expressionChild = "DISK";

    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expressionChild
            + " -path " + childPath, 0,
        "Set label expression " + expressionChild + " on " + parentPath);

    // Only the child had an expression, so after the clear nothing is left to inherit and the
    // child reads as unspecified.
    DFSTestUtil.toolRun(admin, "-clearLabelExpression -path " + childPath, 0,
        "Clear");

    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + childPath, 0,
        "The label expression of " + childPath + " is unspecified");

    dfs.delete(new Path(parentPath), true);
  }

  @Test
  public void testListChildFile01() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    String parentPath = "/parent";
    String childPath = parentPath + "/child";
    dfs.mkdir(new Path(parentPath), FsPermission.getDefault());
    dfs.mkdir(new Path(childPath), FsPermission.getDefault());

    String expressionParent = "RAMDISK";
    String expressionChild = "DISK";
    // Set NodeLabel expression for parent and child
    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expressionParent + " -path " + parentPath, 0,
        "Set label expression " + expressionParent + " on " + parentPath);
    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expressionChild + " -path " + childPath, 0,
        "Set label expression " + expressionChild + " on " + parentPath);
    // The child's own DISK is listed rather than the parent's RAMDISK, so a path's own expression
    // takes precedence over an inherited one.
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + childPath, 0,
        "The label expression of " + childPath + ": " + expressionChild);

    dfs.delete(new Path(parentPath), true);
  }

  @Test
  public void testListChildFile02() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    String parentPath = "/parent";
    String childPath = parentPath + "/child";
    dfs.mkdir(new Path(parentPath), FsPermission.getDefault());
    dfs.mkdir(new Path(childPath), FsPermission.getDefault());

    String expressionParent = "RAMDISK";
    String expressionChild = "DISK";
    // Set NodeLabel expression for parent
    DFSTestUtil.toolRun(admin, "-setLabelExpression"
            + " -expression " + expressionParent + " -path " + parentPath, 0,
        "Set label expression " + expressionParent + " on " + parentPath);
    // The child has none of its own and is listed with the parent's RAMDISK.
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + childPath, 0,
        "The label expression of " + childPath + ": " + expressionParent);
    dfs.delete(new Path(parentPath), true);
  }

  @Test
  public void testListChildFile03() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    String parentPath = "/parent";
    String childPath = parentPath + "/child";
    dfs.mkdir(new Path(parentPath), FsPermission.getDefault());
    dfs.mkdir(new Path(childPath), FsPermission.getDefault());
    String expressionParent = "RAMDISK";
    String expressionChild = "DISK";

    // Neither directory has an expression set, so the child reads as unspecified.
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + childPath, 0,
        "The label expression of " + childPath + " is unspecified");

    dfs.delete(new Path(parentPath), true);
  }

  @Test
  public void testListChildFile04() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    // /parent is expected to be absent here; the other tests that create it delete it recursively
    // at their end.
    String path = "/parent";
    // list label expression for nonexistent path
    DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + path, 1,
        "File/Directory does not exist:" + path);
  }

  /**
   * The timeout limits the polling loop below, which would otherwise wait forever if the node
   * never leaves the live report.
   */
  @Test(timeout=60000)
  public void testListNodeLabelsForDeadDN01() throws Exception {
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);
    // Loads the labels by restarting the NameNodes, so that the first DataNode is listed with
    // labels before it is marked dead.
    cluster.restartNameNodes();
    String[] labels = HOST2LABELS_FILE_LABELS[0].split(",");
    DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + hosts.get(0), 0,
        hosts.get(0) + " labelNum = " + labels.length);
    // Marks the first DataNode dead on the NameNode side.
    cluster.setDataNodeDead(cluster.getDataNodes().get(0).getDatanodeId());

    // make sure the datanode is down
    DFSClient client = dfs.getClient();
    // Polls every 500 ms until the live report drops below the three DataNodes started in setup.
    while (client.datanodeReport(HdfsConstants.DatanodeReportType.LIVE).length == 3) {
      Thread.sleep(500);
    }

    // list node labels for dead datanode
    DFSTestUtil.toolRun(admin, "-listNodeLabels -node " + hosts.get(0), 1,
        hosts.get(0) + " is not existed");

    // Resets labels first, then restarts the DataNodes and rebuilds hosts from the restarted list,
    // so later tests see three live nodes and current addresses.
    clearHost2LabelsFile();
    cluster.restartDataNodes(true);
    refreshHosts();
  }

  /**
   * Rebuilds hosts and HOST2LABELS_FILE_CONTENT from the current DataNode list, the same way setup
   * does. Clearing hosts first keeps it at one entry per node instead of adding more.
   */
  private void refreshHosts() {
    hosts.clear();
    List<DataNode> dns = cluster.getDataNodes();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "=" +
          HOST2LABELS_FILE_LABELS[i]).append("\n");
      hosts.add("127.0.0.1:" + dns.get(i).getXferPort());
    }
    HOST2LABELS_FILE_CONTENT = sb.toString();
  }
}
