/*
 * Tests the NameNode's label-expression feature through the DFS client on a shared three-DataNode
 * mini cluster with node labels enabled. Each test creates a small file, then sets a label
 * expression on it and reads it back. Valid expressions are checked through both getFileInfo and a
 * directory listing, with whitespace stripped from the expected value. Invalid ones go through
 * assertInvalidLabelExpression, which requires the set call to fail with
 * InvalidLabelExpressionException. Clearing with null or an empty string must leave no expression.
 * setup must run before any test, and cleanUp tears the cluster down once after all of them.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.io.File;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DirectoryListing;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.ipc.RemoteException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestServerLabelExpression {

  private static MiniDFSCluster miniCluster;

  private static DistributedFileSystem dfs;

  /**
   * Host-to-labels mapping file in the JVM temp directory; setup creates it empty and cleanUp
   * deletes it.
   */
  private static File host2Label =
      new File(System.getProperty("java.io.tmpdir") + File.separator
          + "host2labels");

  @BeforeClass
  public static void setup() throws IOException {

    HdfsConfiguration conf = new HdfsConfiguration();
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.set("dfs.nodelabel.host2labels.file", host2Label.getAbsolutePath());
    // Created before the cluster is built so the configured path already exists at startup;
    // createNewFile just returns false if a leftover file is there.
    host2Label.createNewFile();
    miniCluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    dfs = miniCluster.getFileSystem();
  }

  @AfterClass
  public static void cleanUp() throws IOException {
    // The finally block still shuts the cluster down and removes the temp file when closing the
    // file system throws.
    try {
      dfs.close();
    } finally {
      dfs = null;
      miniCluster.shutdown();
      miniCluster = null;
      host2Label.delete();
    }
  }

  @Test
  public void testLabelExpressionNotNull() throws IOException {
    String filePath = "/LabelExpNotNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    String labelExpression = "LABEL_A&& LABEL_B";
    dfs.getClient().setLabelExpression(filePath, labelExpression);

    HdfsFileStatus status = dfs.getClient().getFileInfo(filePath);

    // The stored expression is expected with whitespace removed, so "LABEL_A&& LABEL_B" must come
    // back as "LABEL_A&&LABEL_B".
    Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
        status.getLabelExpression());

    // The empty byte array as start-after lists the parent from its first entry, so the expression
    // is also checked on the listing path, not only on getFileInfo.
    DirectoryListing list =
        dfs.getClient().listPaths(p.getParent().toString(), new byte[0], false);

    boolean found = false;
    for (HdfsFileStatus hdfsFileStatus : list.getPartialListing()) {
      // A listing entry holds only a local name, so getFullPath resolves it against the parent
      // before comparing with the file's path.
      if (hdfsFileStatus.getFullPath(p.getParent()).equals(p)) {
        found = true;
        Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
            hdfsFileStatus.getLabelExpression());
        break;
      }
    }
    // Fails if the file never showed up in the first page of the listing.
    Assert.assertTrue(found);
  }

  @Test
  public void testLabelExpressionNull() throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    String labelExpression = "LABEL_A&& LABEL_B";
    dfs.getClient().setLabelExpression(filePath, labelExpression);

    HdfsFileStatus status = dfs.getClient().getFileInfo(filePath);

    Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
        status.getLabelExpression());

    // A null expression must clear the stored value rather than be rejected.
    dfs.getClient().setLabelExpression(filePath, null);

    status = dfs.getClient().getFileInfo(filePath);

    Assert.assertEquals(null, status.getLabelExpression());
  }

  @Test
  public void testLabelExpressionEmpty() throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    String labelExpression = "LABEL_A&& LABEL_B";
    dfs.getClient().setLabelExpression(filePath, labelExpression);

    HdfsFileStatus status = dfs.getClient().getFileInfo(filePath);

    Assert.assertEquals(labelExpression.replaceAll("\\s+", ""),
        status.getLabelExpression());

    // An empty string is expected to clear the expression just as null does.
    dfs.getClient().setLabelExpression(filePath, "");

    status = dfs.getClient().getFileInfo(filePath);

    Assert.assertEquals(null, status.getLabelExpression());
  }

  @Test
  public void testLabelExpressionValidationStartInteger() throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    // The leading digit on the first label is the only difference from the valid expression used
    // above.
    String labelExpression = "1LABEL_A&& LABEL_B";

    assertInvalidLabelExpression(filePath, labelExpression.toString());

  }

  @Test
  public void testLabelExpressionValidationMaxLengthExceed() throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    StringBuilder labelExpression = new StringBuilder("LABEL_A");
    // Starts at 7 characters and grows by 9 per pass; at 1024 the loop still runs once more, so
    // the expression sent is 1033 characters long.
    while (labelExpression.length() <= 1024) { // Max label 64, Max
      // expression 1024
      labelExpression.append("||LABEL_B");
    }
    assertInvalidLabelExpression(filePath, labelExpression.toString());

  }

  @Test
  public void testLabelExpressionLongLabel() throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    StringBuilder labelExpression = new StringBuilder();
    // Stops once the builder exceeds 64, so a single 65-character label is sent.
    while (labelExpression.length() <= 64) { // Max label 64, Max
      // expression 1024
      labelExpression.append("A");
    }
    assertInvalidLabelExpression(filePath, labelExpression.toString());

  }

  @Test
  public void testLabelExpressionValidationInvalidSaparator() throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());

    // Rejected forms include '+' inside a label, doubled '-' or '_', a trailing '-' or '_', and
    // each punctuation mark listed below.
    assertInvalidLabelExpression(filePath, "LABEL+A");
    assertInvalidLabelExpression(filePath, "LABEL--A");
    assertInvalidLabelExpression(filePath, "LABEL__A");
    assertInvalidLabelExpression(filePath, "LABELA-");
    assertInvalidLabelExpression(filePath, "LABELA_");
    assertInvalidLabelExpression(filePath, "LAB!ELA_");
    assertInvalidLabelExpression(filePath, "LAB@ELA_");
    assertInvalidLabelExpression(filePath, "LAB#ELA_");
    assertInvalidLabelExpression(filePath, "LAB$ELA_");
    assertInvalidLabelExpression(filePath, "LAB%ELA_");
    assertInvalidLabelExpression(filePath, "LAB^ELA_");
    assertInvalidLabelExpression(filePath, "LAB&ELA_");
    assertInvalidLabelExpression(filePath, "LAB*ELA_");
    assertInvalidLabelExpression(filePath, "LAB(ELA_");
    assertInvalidLabelExpression(filePath, "LAB)ELA_");
    assertInvalidLabelExpression(filePath, "LAB+ELA_");
    assertInvalidLabelExpression(filePath, "LAB=ELA_");
    assertInvalidLabelExpression(filePath, "LAB{ELA_");
    assertInvalidLabelExpression(filePath, "LAB}ELA_");
    assertInvalidLabelExpression(filePath, "LAB|ELA_");
    assertInvalidLabelExpression(filePath, "LAB\\ELA_");
    assertInvalidLabelExpression(filePath, "LAB[ELA_");
    assertInvalidLabelExpression(filePath, "LAB]ELA_");
    assertInvalidLabelExpression(filePath, "LAB;ELA_");
    assertInvalidLabelExpression(filePath, "LAB\"ELA_");
    assertInvalidLabelExpression(filePath, "LAB'ELA_");
    assertInvalidLabelExpression(filePath, "LAB<ELA_");
    assertInvalidLabelExpression(filePath, "LAB>ELA_");
    assertInvalidLabelExpression(filePath, "LAB?ELA_");
    assertInvalidLabelExpression(filePath, "LAB/ELA_");
    assertInvalidLabelExpression(filePath, "LAB.ELA_");

  }

  @Test
  public void testLabelExpressionValidationInvalidLogicOp()
      throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());
    // Covers single or tripled '|' and '&', '!' or '+' between labels, and operators split by
    // spaces.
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
  public void testLabelExpressionValidationInvalidProp()
      throws IOException {
    String filePath = "/LabelExpNull";

    Path p = new Path(filePath);
    DFSTestUtil.createFile(dfs, p, 1024, (short) 2,
        System.currentTimeMillis());
    // Bracketed properties with an empty value, no '=', nested or repeated brackets, or a space
    // inside a value must all be rejected.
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
   * A server-side failure reaches the client as a RemoteException carrying the original class
   * name, so that name is compared; any other exception must be the label exception itself.
   * Assert.fail throws an AssertionError, which the catch blocks for Exception don't take, so a
   * call that succeeds fails the test.
   */
  private void assertInvalidLabelExpression(String filePath,
      String labelExpression1) throws IOException {
    try {
      dfs.getClient().setLabelExpression(filePath, labelExpression1);
      Assert.fail();
    } catch (RemoteException e) {
      Assert.assertEquals(InvalidLabelExpressionException.class.getName(),
          e.getClassName());
    } catch (Exception e) {
      Assert.assertTrue(e instanceof InvalidLabelExpressionException);
    }

  }
}
