/*
 * Starts a three-datanode MiniDFSCluster with node labels enabled and drives
 * DFSClient.setLabelExpression against it, checking what the namenode stores and what it rejects.
 * setup runs once and fills the static cluster, filesystem and client that every test shares, and
 * cleanUp closes and shuts them down. Valid expressions come back from getFileInfo and listPaths
 * with whitespace removed, and null or empty input clears them. Malformed ones must fail with
 * InvalidLabelExpressionException carried in a RemoteException. The last test reads reference
 * counts from LabelExpressionStore directly, which works because the mini cluster's namenode runs
 * in the test's own JVM.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DirectoryListing;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.namenode.LabelExpressionStore;
import org.apache.hadoop.ipc.RemoteException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Class to test the functionality of {@link DFSClient#setLabelExpression()} and
 * namenode validation of {@link LabelExpression}
 */
public class TestClientLabelExpression {
  private static MiniDFSCluster cluster;
  private static DFSClient client;
  private static DistributedFileSystem dfs;
  /**
   * The label mapping file lives in the JVM temp directory under a fixed name, so repeated runs
   * reuse the same path.
   */
  private static String TMP_DIR = System.getProperty("java.io.tmpdir");
  private static String HOST2LABELS_FILE_PATH =
      TMP_DIR + File.separator + "TestClientLabelExpression.txt";

  private static List<String> hosts = new ArrayList<String>();
  /**
   * One label list per datanode, indexed by the datanode's position in cluster.getDataNodes();
   * each node carries DEFAULT_LABEL plus its own label.
   */
  private static String[] HOST2LABELS_FILE_LABELS =
      { "LABEL0,DEFAULT_LABEL", "LABEL1,DEFAULT_LABEL",
          "LABEL2,DEFAULT_LABEL" };
  private static String HOST2LABELS_FILE_CONTENT;

  @BeforeClass
  public static void setup() throws IOException {
    HdfsConfiguration conf = new HdfsConfiguration();
    // Both keys must be set before the cluster is built, since the builder takes this
    // configuration.
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.set("dfs.nodelabel.host2labels.file", HOST2LABELS_FILE_PATH);

    // An empty file is created when missing so the configured path exists by the time the cluster
    // starts.
    File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    if (!host2labelsFile.exists()) {
      host2labelsFile.createNewFile();
    }

    // The datanode count must not exceed the three entries of HOST2LABELS_FILE_LABELS, because the
    // loop below indexes that array by datanode position.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    dfs = cluster.getFileSystem();
    client = dfs.getClient();
    List<DataNode> dns = cluster.getDataNodes();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "=" + HOST2LABELS_FILE_LABELS[i]).append("\n");
      hosts.add("127.0.0.1:" + dns.get(i).getXferPort());
    }
    HOST2LABELS_FILE_CONTENT = sb.toString();

  }

  @AfterClass
  public static void cleanUp() throws IOException {
    // Shutdown and the clearing of the shared fields sit in finally, so the cluster stops even if
    // closing the filesystem throws.
    try {
      dfs.close();
    } finally {
      dfs = null;
      client = null;
      cluster.shutdown();
      cluster = null;
    }
  }

  @Test
  public void testLabelExpressionNotNull() throws IOException {
    String filePath = "/LabelExpNotNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    String labelExpression = "LABEL_A&& LABEL_B";
    // The space in the expression is stripped before storage, so "LABEL_A&& LABEL_B" is expected
    // back as "LABEL_A&&LABEL_B".
    client.setLabelExpression(filePath, labelExpression);

    HdfsFileStatus status = client.getFileInfo(filePath);
    Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
        status.getLabelExpression());

    // An empty start-after key lists the parent from its first entry, and false skips block
    // locations; the loop then picks out this file by full path.
    DirectoryListing list =
        client.listPaths(p.getParent().toString(), new byte[0], false);
    boolean found = false;
    for (HdfsFileStatus hdfsFileStatus : list.getPartialListing()) {
      if (hdfsFileStatus.getFullPath(p.getParent()).equals(p)) {
        found = true;
        Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
            hdfsFileStatus.getLabelExpression());
        break;
      }
    }
    Assert.assertTrue(found);
  }

  @Test
  public void testLabelExpressionNull() throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    String labelExpression = "LABEL_A&& LABEL_B";
    client.setLabelExpression(filePath, labelExpression);
    HdfsFileStatus status = client.getFileInfo(filePath);
    Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
        status.getLabelExpression());

    // Passing null removes the expression, so the status afterwards reports null.
    client.setLabelExpression(filePath, null);
    HdfsFileStatus status1 = client.getFileInfo(filePath);
    Assert.assertEquals(null, status1.getLabelExpression());
  }

  @Test
  public void testLabelExpressionEmpty() throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    String labelExpression = "LABEL_A&& LABEL_B";
    client.setLabelExpression(filePath, labelExpression);
    HdfsFileStatus status = client.getFileInfo(filePath);
    Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
        status.getLabelExpression());

    // An empty string is treated like null and clears the stored expression.
    client.setLabelExpression(filePath, "");
    HdfsFileStatus status1 = client.getFileInfo(filePath);
    Assert.assertEquals(null, status1.getLabelExpression());
  }

  /**
   * Assert.fail throws AssertionError, not RemoteException, so the test fails if
   * setLabelExpression returns normally.
   */
  @Test(expected = RemoteException.class)
  public void testLabelExpressionValidationStartInteger() throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    String labelExpression = "1LABEL_A&& LABEL_B";
    //Label name should not start with the integer
    client.setLabelExpression(filePath, labelExpression);
    Assert.fail();
  }

  @Test(expected = RemoteException.class)
  public void testLabelExpressionValidationMaxLengthExceed()
      throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    // Starting at 7 characters and adding 9 per pass, the loop stops at 7 + 9 × 114 = 1033
    // characters, just past the 1024 limit.
    StringBuilder labelExpression = new StringBuilder("LABEL_A");
    while (labelExpression.length() <= 1024) {
      labelExpression.append("||LABEL_B");
    }

    //labelExpression Max length is 1024
    client.setLabelExpression(filePath, labelExpression.toString());
    Assert.fail();
  }

  @Test
  public void testLabelExpressionValidationInvalidSaparator()
      throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    // Rejected here are a plus sign inside a name, a doubled - or _, and a name ending in - or _.
    assertInvalidLabelExpression(filePath, "LABEL+A");
    assertInvalidLabelExpression(filePath, "LABEL--A");
    assertInvalidLabelExpression(filePath, "LABEL__A");
    assertInvalidLabelExpression(filePath, "LABELA-");
    assertInvalidLabelExpression(filePath, "LABELA_");

  }

  @Test
  public void testLabelExpressionValidationInvalidLogicOp() throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    // A single or tripled | or &, a ! or + between names, and || or && split by spaces are each
    // expected to fail validation.
    assertInvalidLabelExpression(filePath, "LABEL-A|Label");
    assertInvalidLabelExpression(filePath, "LABEL-A|||Label");
    assertInvalidLabelExpression(filePath, "LABEL-A&Label");
    assertInvalidLabelExpression(filePath, "LABEL-A&&&Label");
    assertInvalidLabelExpression(filePath, "LABEL-A!Label");
    assertInvalidLabelExpression(filePath, "LABEL-A+Label");
    assertInvalidLabelExpression(filePath, "LABEL-A    | |  Label");
    assertInvalidLabelExpression(filePath, "LABEL-A    & & Label");
  }

  @Test
  public void testLabelExpressionValidationInvalidProp() throws IOException {
    String filePath = "/LabelExpNull";
    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2, System.currentTimeMillis());
    // Each bracketed property list here is malformed: an empty or missing value, a value with !,
    // nested or repeated brackets, or spaces inside a value.
    assertInvalidLabelExpression(filePath, "LABEL-A[AA=,]");
    assertInvalidLabelExpression(filePath, "LABEL-A[AAA]");
    assertInvalidLabelExpression(filePath, "LABEL-A[AA!]");
    assertInvalidLabelExpression(filePath, "LABEL-A[AA=1,XXX=,]");
    assertInvalidLabelExpression(filePath, "LABEL-A[AA=1-2-3-4,XXX=,]");
    assertInvalidLabelExpression(filePath, "LABEL-A[[AA=1-2-3-4],XXX=]");
    assertInvalidLabelExpression(filePath, "LABEL-A[AA=BB][A=C]");
    assertInvalidLabelExpression(filePath, "LABEL-A [   AA   =B B]");

  }

  /**
   * Passes only when the server rejects the expression with a RemoteException naming
   * InvalidLabelExpressionException; success, another remote class, or a non-remote IOException
   * all fail the test.
   */
  private void assertInvalidLabelExpression(String filePath,
      String labelExpression1) throws IOException {
    try {
      client.setLabelExpression(filePath, labelExpression1);
      Assert.fail();
    } catch (RemoteException e) {
      if (!e.getClassName().equals(
          InvalidLabelExpressionException.class.getName())) {
        Assert.fail();
      }
      e.printStackTrace();
    }
  }

  @Test
  public void testLabelExpressionReferenceCount() throws IOException {
    String filePath1 = "/LabelExpRefCount1";
    DFSTestUtil.createFile(dfs, new Path(filePath1), 1024, (short) 2,
        System.currentTimeMillis());

    String filePath2 = "/LabelExpRefCount2";
    DFSTestUtil.createFile(dfs, new Path(filePath2), 1024, (short) 2,
        System.currentTimeMillis());

    // Trace: the first file gives LABEL_A a count of 1 and the second raises it to 2, clearing the
    // first drops it to 1, and moving the second to LABEL_B leaves LABEL_A at 0.
    String expression = new String("LABEL_A");
    client.setLabelExpression(filePath1, expression);
    LabelExpression labelAExpr = LabelExpressionStore.get(expression);
    Assert.assertEquals(1, labelAExpr.getRefCount());

    client.setLabelExpression(filePath2, expression);
    Assert.assertEquals(2, labelAExpr.getRefCount());

    client.setLabelExpression(filePath1, "");
    Assert.assertEquals(1, labelAExpr.getRefCount());

    expression = new String("LABEL_B");
    client.setLabelExpression(filePath2, expression);
    LabelExpression labelBExpr = LabelExpressionStore.get(expression);
    Assert.assertEquals(1, labelBExpr.getRefCount());
    Assert.assertEquals(
        "Label_A count should be 0, becuase all the refrence are removed", 0,
        labelAExpr.getRefCount());

    // Deleting the file releases its LABEL_B reference, so the count returns to 0; false makes the
    // delete non-recursive.
    client.delete(filePath2, false);
    Assert.assertEquals(
        "Label_B count should be 0, becuase all the refrence are removed", 0,
        labelBExpr.getRefCount());
  }
}
