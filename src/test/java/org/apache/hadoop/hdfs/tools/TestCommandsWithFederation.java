package org.apache.hadoop.hdfs.tools;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockStoragePolicySuite;
import org.apache.hadoop.test.PathUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCommandsWithFederation {

  /**
   * Shared by setUp and the tests: setUp adds the viewfs keys only after the cluster is built, so
   * only file systems and tools created later from this configuration resolve paths through the
   * mount table.
   */
  private static Configuration clusterConf = new Configuration();
  private static MiniDFSCluster cluster = null;

  @BeforeClass
  public static void setUp() throws Exception {
    //init cluster

    clusterConf.setBoolean("dfs.nodelabel.enabled", true);
    File host2labelFile = new File(
      PathUtils.getTestDir(TestCommandsWithFederation.class), "host2label");

    // Deleting and recreating the file leaves an empty label file, so labels left from an earlier
    // run cannot carry into this one.
    if (host2labelFile.exists()) {
      host2labelFile.delete();
    }
    host2labelFile.createNewFile();
    clusterConf.set("dfs.nodelabel.host2labels.file",
      host2labelFile.getAbsolutePath());

    cluster = new MiniDFSCluster.Builder(clusterConf)
      .nnTopology(MiniDFSNNTopology.simpleFederatedTopology(2)).numDataNodes(2)
      .build();

    cluster.waitClusterUp();

    final DistributedFileSystem fHdfs = cluster.getFileSystem(0);
    // Each directory path carries its namespace's URI, so the mount links below point at a
    // specific namenode rather than at a path relative to the default file system.
    Path ns1Dir = new Path(fHdfs.getUri().toString() + "/NS1Test");
    fHdfs.mkdir(ns1Dir, null);

    final DistributedFileSystem fHdfs2 = cluster.getFileSystem(1);
    Path ns2Dir = new Path(fHdfs2.getUri().toString() + "/NS2Test");
    fHdfs2.mkdir(ns2Dir, null);

    clusterConf.set("fs.viewfs.mounttable.ClusterX.link./Dir1", ns1Dir.toUri().toString());
    clusterConf.set("fs.viewfs.mounttable.ClusterX.link./Dir2", ns2Dir.toUri().toString());
    clusterConf.set("fs.defaultFS", "viewfs://ClusterX");
  }

  @Test
  public void testStoragePolicyCommand() throws Exception {
    final String fooPath = "viewfs://Clusterx/Dir1/foo";
    DFSTestUtil.createFile(FileSystem.get(clusterConf), new Path(
        fooPath), 1024, (short) 1 , 0);

    final StoragePolicyAdmin admin = new StoragePolicyAdmin(clusterConf);

    // toolRun asserts the exit code and that the output contains the given text, so only the start
    // of the LAZY_PERSIST entry is checked.
    DFSTestUtil.toolRun(admin, "-listPolicies",
        0, "BlockStoragePolicy{LAZY_PERSIST:15");

    DFSTestUtil.toolRun(admin, "-getStoragePolicy -path " + fooPath,
        0, "The storage policy of " + fooPath + " is unspecified");

    DFSTestUtil.toolRun(admin, "-setStoragePolicy -path " + fooPath +
            " -policy WARM",
        0, "Set storage policy WARM on " + fooPath);

    // The expected text is built from the default suite's WARM policy, so it matches the way the
    // tool prints a policy.
    BlockStoragePolicySuite suite = BlockStoragePolicySuite.
        createDefaultSuite();
    final BlockStoragePolicy policy = suite.getPolicy("WARM");

    DFSTestUtil.toolRun(admin, "-getStoragePolicy -path " + fooPath,
            0, "The storage policy of " + fooPath + ":\n" + policy);
  }

  @Test
  public void testNodeLabelPolicyCommand() throws Exception {
    final String barPath = "viewfs://Clusterx/Dir1/bar";
    DFSTestUtil.createFile(FileSystem.get(clusterConf), new Path(
        barPath), 1024, (short) 1 , 0);

    final NodeLabelAdmin admin = new NodeLabelAdmin(clusterConf);

    // The three commands depend on their order: the list step expects label1 from the set step,
    // and the clear step runs last.
    DFSTestUtil.toolRun(admin, "-setLabelExpression " +
        "-expression label1 -path " + barPath,
        0, "Set label expression label1 on " + barPath);

    DFSTestUtil.toolRun(admin, "-listLabelExpression " +
        "-path " + barPath,
        0, "The label expression of " + barPath + ": label1");

    DFSTestUtil.toolRun(admin, "-clearLabelExpression " +
        "-path " + barPath,
      0, "Clear label expression on " + barPath);
  }

  @AfterClass
  public static void end() throws Exception {
    cluster.shutdown();
  }

}
