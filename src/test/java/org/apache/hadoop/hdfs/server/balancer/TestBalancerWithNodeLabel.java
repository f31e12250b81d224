/*
 * Exercises the HDFS balancer on a MiniDFSCluster with node labels turned on. Each test builds a
 * cluster with simulated capacities and assigns labels to its datanodes, either through the
 * host-to-labels file or through the builder. It then writes a file, adds a node or changes a
 * label expression, and runs the Balancer. Finally it checks per-node usage percentages or how
 * replicas spread over racks. The tests share the static conf, cluster, dfs and client fields and
 * reassign them one after another. client must be set before runBalancerCanFinish or
 * waitForHeartBeat is called, because both poll cluster stats through it.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.tools.NodeLabelAdmin;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class TestBalancerWithNodeLabel {

  private static final Log LOG = LogFactory.getLog(
      "org.apache.hadoop.hdfs.TestBalancerWithNodeLabel");
  /**
   * Simulated capacity of every datanode, in bytes; with the 100-byte block size one node holds 50
   * blocks.
   */
  private final static long CAPACITY = 5000L;

  /**
   * Reassigned by each test before its cluster is built; the added datanode is counted only in the
   * local totals, not here.
   */
  private static long[] capacities;
  private static int numOfDatanodes;

  private static String TMP_DIR = System.getProperty("java.io.tmpdir");
  private static final String fileName = "/testNodeLabel/tmp.txt";
  private static final Path filePath = new Path(fileName);
  /**
   * Same path that createConf puts under dfs.nodelabel.host2labels.file, so writing this file
   * changes what the namenode loads on -refreshNodeLabels.
   */
  private final static String HOST2LABELS_FILE_PATH = TMP_DIR
      + File.separator + "host2label";
  /**
   * Holds the text of the last write by writeContentsToHost2LabelsFiles.
   */
  private static String HOST2LABELS_FILE_CONTENT;

  /**
   * Used by datanode index: the first datanode gets LABEL0 and the second LABEL1, and both also
   * get DEFAULT_LABEL.
   */
  private static String[] HOST2LABELS_FILE_LABELS = new String[]{
      "LABEL0,DEFAULT_LABEL",
      "LABEL1,DEFAULT_LABEL"};

  private static File host2labelsFile;
  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem dfs;
  private static ClientProtocol client;

  /**
   * Upper bound for each waitForHeartBeat poll loop.
   */
  static final long TIMEOUT = 40000L; //msec
  /**
   * Relative tolerance for the stats check; with 15000 bytes expected, the reported total may
   * differ by less than 75.
   */
  static final double CAPACITY_ALLOWED_VARIANCE = 0.005;  // 0.5%
  static final double BALANCE_ALLOWED_VARIANCE = 0.11;    // 10%+delta
  static final int DEFAULT_BLOCK_SIZE = 100;

  /**
   * Puts back the Dispatcher and Balancer log levels that the static initializer raised to DEBUG.
   */
  @AfterClass
  public static void teardown() throws IOException {
    GenericTestUtils.setLogLevel(Dispatcher.LOG, Level.INFO);
    GenericTestUtils.setLogLevel(Balancer.LOG, Level.INFO);
  }

  /**
   * Starts from TestBalancer's settings, then overrides them: 100-byte blocks, node labels
   * enabled, and the host2labels file set to the shared temp path. considerLoad is disabled so
   * datanode load does not affect target choice.
   */
  static Configuration createConf() {
    final Configuration conf = new HdfsConfiguration();
    TestBalancer.initConf(conf);
    conf.setLong("dfs.blocksize", DEFAULT_BLOCK_SIZE);
    conf.setBoolean("dfs.nodelabel.enabled", true);
    conf.setStrings("dfs.nodelabel.host2labels.file",
        new String[]{HOST2LABELS_FILE_PATH});
    conf.setBoolean("dfs.namenode.replication.considerLoad", false);
    return conf;
  }

  @Test
  public void testBalancerWithNoneMeetNodes() throws Exception {
    // Two labelled nodes are filled to 80%, and then a third node is added that has no entry in
    // the labels file. The balancer is expected to make no progress, so the data stays on the
    // original two nodes.
    conf = createConf();
    capacities = new long[]{CAPACITY, CAPACITY};
    numOfDatanodes = capacities.length;
    host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    // The file is created before the cluster starts, so the path named in conf already exists.
    host2labelsFile.createNewFile();
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(capacities.length)
        .simulatedCapacities(capacities).build();

    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    Path file = new Path("/testNodeLabel/test01.txt");

    try {
      // Sized for the two original datanodes plus the one added later; a longer report would
      // overflow it.
      long[] nodeCapacityUsed = new long[3];
      cluster.waitActive();
      dfs = cluster.getFileSystem();
      client = NameNodeProxies.createProxy(conf,
          cluster.getFileSystem(0).getUri(),
          ClientProtocol.class).getProxy();
      //make the first datanode store label0, and make  second datanode store label1
      ArrayList<DataNode> dns = cluster.getDataNodes();
      List<String> host = new ArrayList<>();

      // The returned list holds the unescaped transfer addresses of the two labelled nodes, used
      // below to tell them apart from the added node.
      host = writeContentsToHost2LabelsFiles(dns, host2labelsFile,
          HOST2LABELS_FILE_LABELS);

      // Makes the namenode reload the labels file just written; exit code 0 is expected.
      DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
      DFSTestUtil.toolRun(admin, "-listNodeLabels", 0, null);

      String path = "/testNodeLabel";
      String labelExpression = "LABEL0||DEFAULT_LABEL";
      dfs.mkdirs(new Path(path));
      DFSTestUtil.toolRun(admin, "-setLabelExpression -expression " +
          labelExpression + " -path " + path, 0, "Set label expression");

      long totalCapacity = TestBalancer.sum(capacities);
      // Worked numbers: 10000 capacity gives 8000 used and a 4000-byte file. Two replicas put 4000
      // on each node, which is 80%.
      long totalUsedSpace = totalCapacity * 8 / 10;
      long length = totalUsedSpace / numOfDatanodes;
      TestBalancer.createFile(cluster, file, length, (short) numOfDatanodes, 0);

      cluster.triggerBlockReports();
      DatanodeInfo[] datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.LIVE);
      Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
      LocatedBlocks lbs = client.getBlockLocations(file.toUri().getPath(), 0,
          length);
      getBlocks(lbs.getLocatedBlocks());

      long newCapacity = CAPACITY;
      // The added node gets 5000 bytes, bringing the total to 15000. Its address is not in the
      // labels file.
      cluster.startDataNodes(conf, 1, true, null, null,
          new long[]{newCapacity});

      totalCapacity += newCapacity;

      // Passing false makes the helper assert NO_MOVE_PROGRESS.
      runBalancerCanFinish(conf, totalUsedSpace, totalCapacity, false);

      datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
      lbs = client.getBlockLocations(file.toUri().getPath(), 0, length);
      getBlocks(lbs.getLocatedBlocks());

      datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      for (int i = 0; i < datanodeReport.length; i++) {
        // Integer percentage; 4000*100/5000 gives exactly 80, which the asserts below compare for
        // equality.
        nodeCapacityUsed[i] = datanodeReport[i].getDfsUsed() * 100 /
            datanodeReport[i].getCapacity();
        System.out.println("Used Capacity: " + nodeCapacityUsed[i]);

        if (host.contains(datanodeReport[i].getXferAddr())) {
          Assert.assertTrue(nodeCapacityUsed[i] == 80);
        } else {
          Assert.assertTrue(nodeCapacityUsed[i] == 0);
        }

      }

    } finally {

      File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
      if (host2labelsFile != null && host2labelsFile.exists()) {
        host2labelsFile.delete();
      }
      if (dfs != null){
        dfs.close();
      }
      if (cluster != null) {
        cluster.shutdown();
      }

    }
  }

  @Test
  public void testBalancerWithExistNodes() throws Exception {
    // Same setup at 90% fill, except that the added third node gets DEFAULT_LABEL before the
    // balancer runs. Usage is then expected to even out across all three nodes.
    conf = createConf();
    capacities = new long[]{CAPACITY, CAPACITY};
    numOfDatanodes = capacities.length;
    host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    host2labelsFile.createNewFile();
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(capacities.length)
        .simulatedCapacities(capacities).build();
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    try {
      cluster.waitActive();
      dfs = cluster.getFileSystem();
      client = NameNodeProxies.createProxy(conf,
          cluster.getFileSystem(0).getUri(),
          ClientProtocol.class).getProxy();

      long[] nodeCapacityUsed = new long[3];

      //make the first datanode store label0, and make  second datanode store label1
      ArrayList<DataNode> dns = cluster.getDataNodes();
      writeContentsToHost2LabelsFiles(dns, host2labelsFile,
          HOST2LABELS_FILE_LABELS);

      DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

      String path = "/testNodeLabel";
      String labelExpression = "LABEL0||DEFAULT_LABEL";
      dfs.mkdirs(new Path(path));
      DFSTestUtil.toolRun(admin, "-setLabelExpression -expression " +
          labelExpression + " -path " + path, 0, "Set label expression");

      long totalCapacity = TestBalancer.sum(capacities);
      // 9000 used out of 10000, so each of the two replicas of the 4500-byte file fills its node
      // to 90%.
      long totalUsedSpace = totalCapacity * 9 / 10;
      long length = totalUsedSpace / numOfDatanodes;
      TestBalancer.createFile(cluster, filePath, length, (short)
          numOfDatanodes, 0);

      cluster.triggerBlockReports();
      DatanodeInfo[] datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.LIVE);
      Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
      LocatedBlocks lbs = client.getBlockLocations(filePath.toUri().getPath(), 0,
          length);
      getBlocks(lbs.getLocatedBlocks());

      long newCapacity = CAPACITY;
      cluster.startDataNodes(conf, 1, true, null, null,
          new long[]{newCapacity});

      totalCapacity += newCapacity;


      //update host2lables file
      dns = cluster.getDataNodes();
      // Entries match cluster.getDataNodes() by index, so the third line goes to the node just
      // started. Its DEFAULT_LABEL satisfies LABEL0||DEFAULT_LABEL.
      String[] contents = new String[]{
          "LABEL0,DEFAULT_LABEL",
          "LABEL1,DEFAULT_LABEL",
          "DEFAULT_LABEL"};

      writeContentsToHost2LabelsFiles(dns, host2labelsFile, contents);
      DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

      // true skips the exit-code assert; the usage checks below decide the outcome.
      runBalancerCanFinish(conf, totalUsedSpace, totalCapacity, true);

      datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
      lbs = client.getBlockLocations(filePath.toUri().getPath(), 0, length);
      getBlocks(lbs.getLocatedBlocks());

      datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      for (int i = 0; i < datanodeReport.length; i++) {
        nodeCapacityUsed[i] = datanodeReport[i].getDfsUsed() * 100 /
            datanodeReport[i].getCapacity();
        System.out.println("Used Capacity: " + nodeCapacityUsed[i]);
      }

      // Integer average of three percentages. With 9000 of 15000 used, an even spread is 60 each,
      // and every node must land within 10 points of the average.
      long average = (nodeCapacityUsed[0] + nodeCapacityUsed[1] +
          nodeCapacityUsed[2]) / 3;

      Assert.assertTrue(Math.abs(nodeCapacityUsed[0] - average) <= 10);
      Assert.assertTrue(Math.abs(nodeCapacityUsed[2] - average) <= 10);
      Assert.assertTrue(Math.abs(nodeCapacityUsed[1] - average) <= 10);


    } finally {
      File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
      if (host2labelsFile != null && host2labelsFile.exists()) {
        host2labelsFile.delete();
      }
      if (dfs != null){
        dfs.close();
      }
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }


  @Test
  public void testBalancerWithNoReplicaPolicy() throws Exception {
    // Like the previous test, but no -setLabelExpression is run on the directory and the added
    // node is not written to the labels file. Usage across the three nodes is still expected to
    // even out.
    conf = createConf();
    capacities = new long[]{CAPACITY, CAPACITY};
    numOfDatanodes = capacities.length;
    host2labelsFile = new File(HOST2LABELS_FILE_PATH);
    host2labelsFile.createNewFile();
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(capacities.length)
        .simulatedCapacities(capacities).build();

    NodeLabelAdmin admin = new NodeLabelAdmin(conf);
    try {
      cluster.waitActive();
      dfs = cluster.getFileSystem();
      client = NameNodeProxies.createProxy(conf,
          cluster.getFileSystem(0).getUri(),
          ClientProtocol.class).getProxy();
      long[] nodeCapacityUsed = new long[3];

      //make the first datanode store label0, and make  second datanode store label1
      ArrayList<DataNode> dns = cluster.getDataNodes();
      writeContentsToHost2LabelsFiles(dns, host2labelsFile,
          HOST2LABELS_FILE_LABELS);

      DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);

      String path = "/testNodeLabel";
      String labelExpression = "LABEL0||DEFAULT_LABEL";
      dfs.mkdirs(new Path(path));

      long totalCapacity = TestBalancer.sum(capacities);
      long totalUsedSpace = totalCapacity * 9 / 10;
      long length = totalUsedSpace / numOfDatanodes;
      TestBalancer.createFile(cluster, filePath, length, (short)
          numOfDatanodes, 0);

      cluster.triggerBlockReports();
      DatanodeInfo[] datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.LIVE);
      Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
      LocatedBlocks lbs = client.getBlockLocations(filePath.toUri().getPath(), 0,
          length);
      getBlocks(lbs.getLocatedBlocks());

      long newCapacity = CAPACITY;
      cluster.startDataNodes(conf, 1, true, null, null,
          new long[]{newCapacity});

      totalCapacity += newCapacity;

      runBalancerCanFinish(conf, totalUsedSpace, totalCapacity, true);

      datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
      lbs = client.getBlockLocations(filePath.toUri().getPath(), 0, length);
      getBlocks(lbs.getLocatedBlocks());

      datanodeReport = client
          .getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
      for (int i = 0; i < datanodeReport.length; i++) {
        nodeCapacityUsed[i] = datanodeReport[i].getDfsUsed() * 100 /
            datanodeReport[i].getCapacity();
        System.out.println("Used Capacity: " + nodeCapacityUsed[i]);
      }

      long average = (nodeCapacityUsed[0] + nodeCapacityUsed[1] +
          nodeCapacityUsed[2]) / 3;

      Assert.assertTrue(Math.abs(nodeCapacityUsed[0] - average) <= 10);
      Assert.assertTrue(Math.abs(nodeCapacityUsed[2] - average) <= 10);
      Assert.assertTrue(Math.abs(nodeCapacityUsed[1] - average) <= 10);

    } finally {

      File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
      if (host2labelsFile != null && host2labelsFile.exists()) {
        host2labelsFile.delete();
      }
      if (dfs != null){
        dfs.close();
      }
      if (cluster != null) {
        cluster.shutdown();
      }

    }
  }

  static {
    // Runs once for the class, before any test; teardown lowers the DEBUG levels set here.
    TestBalancer.initTestSetup();
    GenericTestUtils.setLogLevel(Dispatcher.LOG, Level.DEBUG);
    GenericTestUtils.setLogLevel(Balancer.LOG, Level.DEBUG);

  }

  /**
   * Supplies the running test's method name, used as the parent directory below.
   */
  @Rule
  public TestName name = new TestName();


  @Test
  public void testPartBalancedWithRackLimitation() throws Exception {
    try {
      GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
      GenericTestUtils.setLogLevel(Balancer.LOG, Level.DEBUG);
      GenericTestUtils.setLogLevel(Dispatcher.LOG, Level.DEBUG);

      conf = createConf();
      capacities = new long[]{CAPACITY, CAPACITY, CAPACITY, CAPACITY, CAPACITY};
      numOfDatanodes = capacities.length;
      String[] hosts = new String[]{"host0", "host1", "host2", "host3", "host4"};
      String[] nodelabels = new String[]{"LBL_A", "LBL_A", "LBL_A,LBL_B",
          "LBL_B", "LBL_B"};
      String[] racks = new String[]{"/RACK0", "/RACK1", "/RACK2", "/RACK2",
          "/RACK2"};

      // hosts, nodeLabels and racks are matched by index, so host2 carries both labels and sits in
      // /RACK2 with host3 and host4.
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(capacities.length)
          .simulatedCapacities(capacities).hosts(hosts).nodeLabels(nodelabels)
          .racks(racks).build();
      client = NameNodeProxies.createProxy(conf,
          cluster.getFileSystem(0).getUri(),
          ClientProtocol.class).getProxy();
      DistributedFileSystem fs = cluster.getFileSystem();

      Path parent = new Path("/" + name.getMethodName());
      fs.mkdirs(parent);
      // Set before the file is written so that placement already applies LBL_A.
      fs.getClient().setLabelExpression(parent.toString(), "LBL_A");

      Path file = new Path(parent, "file");
      // 2048 bytes at 100-byte blocks makes 21 blocks. Three replicas give 6144 used out of 5*5000
      // = 25000, the figures passed to runBalancerCanFinish below.
      TestBalancer.createFile(cluster, file, 2048, (short) 3, 0);

      Set<String> racksInLocations = new HashSet<>();
      LocatedBlocks blocks = fs.getClient().getLocatedBlocks(file.toString(),
          0);
      // Only host0, host1 and host2 carry LBL_A, one per rack, so a 3-replica block must cover all
      // three racks and all three nodes.
      for (LocatedBlock block : blocks.getLocatedBlocks()) {
        racksInLocations.clear();
        for (DatanodeInfo dn : block.getLocations()) {
          racksInLocations.add(dn.getNetworkLocation());
          boolean lableExists = false;
          for (NodeLabel nodeLabel : dn.getLabels()) {
            if (nodeLabel.getName().equals("LBL_A")) {
              lableExists = true;
            }
          }
          Assert.assertTrue("should have LBL_A in " + dn.getHostName(),
              lableExists);
        }
        Assert.assertEquals("file under " + parent + " should placed in 3 racks",
            3, racksInLocations.size());
      }

      fs.getClient().setLabelExpression(parent.toString(), "LBL_B");
      Collection<URI> namenodes = DFSUtil.getInternalNsRpcUris(conf);
      // The first run only waits until the stats report 6144 used out of 25000; its exit code is
      // not checked.
      runBalancerCanFinish(conf, 6144, 25000, true);

      //balancer does not move the blocks
      int r = Balancer.run(namenodes, Balancer.Parameters.DEFAULT, conf);
      // This second run must report NO_MOVE_PROGRESS.
      Assert.assertEquals("Should have result of NO_MOVE_PROGRESS",
          ExitStatus.NO_MOVE_PROGRESS.getExitCode(), r);

      //check block
      LocatedBlocks blocksAfter = fs.getClient().getLocatedBlocks(file.toString(),
          0);
      // After the runs every block must still span three racks.
      for (LocatedBlock block : blocksAfter.getLocatedBlocks()) {
        racksInLocations.clear();
        for (DatanodeInfo dn : block.getLocations()) {
          racksInLocations.add(dn.getNetworkLocation());
        }
        Assert.assertEquals("file under " + parent + " should placed in 3 racks",
            3, racksInLocations.size());
      }
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
      // Cleared so that a later test does not see a cluster that has already shut down.
      cluster = null;
      GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.INFO);
      GenericTestUtils.setLogLevel(Balancer.LOG, Level.INFO);
      GenericTestUtils.setLogLevel(Dispatcher.LOG, Level.INFO);
    }
  }


  /**
   * Get the set of blocks belonging to the given located blocks
   */
  private Set<ExtendedBlock> getBlocks(List<LocatedBlock> blks)
  {
    // Duplicate blocks collapse in the HashSet; an empty list gives an empty set.
    Set<ExtendedBlock> ret = new HashSet<>();
    for(LocatedBlock blk : blks) {
      ret.add(blk.getBlock());
    }
    return ret;
  }


  private List<String> writeContentsToHost2LabelsFiles(ArrayList<DataNode> dns,
      File host2labelsFile, String[] contents)
      throws IOException {
    // Rewrites the whole file with one line per datanode, in the order of dns. contents[i] is used
    // for the i-th node, so contents shorter than dns throws ArrayIndexOutOfBoundsException.
    List<String> host = new ArrayList<>();
    // Deleted and recreated so that no line from an earlier write survives.
    if (host2labelsFile != null && host2labelsFile.exists()) {
      host2labelsFile.delete();
    }
    host2labelsFile.createNewFile();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < dns.size(); i++) {
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "=" +
          contents[i]).append("\n");
      host.add("127.0.0.1:" + dns.get(i).getXferPort());
    }
    HOST2LABELS_FILE_CONTENT = sb.toString();
    // Written without an explicit charset, so the platform default encoding applies.
    FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

    return host;
  }



  private void runBalancerCanFinish(Configuration conf,
      long totalUsedSpace, long totalCapacity, boolean later)
      throws Exception {

    // Waits first so that the balancer sees stats that already include the new node and the
    // written data.
    waitForHeartBeat(totalUsedSpace, totalCapacity);
    Collection<URI> namenodes = DFSUtil.getInternalNsRpcUris(conf);
    // Runs one balancer pass against every namenode RPC URI in conf and returns its exit code.
    int r = Balancer.run(namenodes, Balancer.Parameters.DEFAULT, conf);
    // When later is false, the caller expects the pass to move nothing.
    if (!later){
      Assert.assertTrue(r == ExitStatus.NO_MOVE_PROGRESS.getExitCode());
    }

    // Wait for balancer to finish
    waitForHeartBeat(totalUsedSpace, totalCapacity);
    LOG.info("Rebalancing with default factor.");
  }

  /**
   * Polls client.getStats every 100 ms until both the total capacity (status[0]) and the used
   * space (status[1]) are within 0.5% of the expected values. It throws TimeoutException after
   * TIMEOUT ms.
   */
  private void waitForHeartBeat(long expectedUsedSpace, long expectedTotalSpace)
      throws IOException, TimeoutException {
    long timeout = TIMEOUT;
    // A non-positive timeout would mean no deadline at all.
    long failtime = (timeout <= 0L) ? Long.MAX_VALUE
        : System.currentTimeMillis() + timeout;

    while (true) {
      long[] status = client.getStats();
      double totalSpaceVariance = Math.abs((double) status[0]
          - expectedTotalSpace)
          / expectedTotalSpace;
      // The relative error divides by expectedUsedSpace, so an expected value of 0 yields Infinity
      // or NaN. That never passes the check, and the loop runs until the timeout.
      double usedSpaceVariance = Math.abs((double) status[1]
          - expectedUsedSpace)
          / expectedUsedSpace;
      if (totalSpaceVariance < CAPACITY_ALLOWED_VARIANCE &&
          usedSpaceVariance < CAPACITY_ALLOWED_VARIANCE) {
        break; // done
      }

      if (System.currentTimeMillis() > failtime) {
        throw new TimeoutException("Cluster failed to reached expected values of "
            + "totalSpace (current: " + status[0]
            + ", expected: " + expectedTotalSpace
            + "), or usedSpace (current: " + status[1] + ", expected: " + expectedUsedSpace
            + "), in more than " + timeout + " msec.");
      }
      try {
        // An interrupt is swallowed and polling goes on until the stats match or the deadline
        // passes.
        Thread.sleep(100L);
      } catch (InterruptedException ignored) {
      }
    }
  }

}
