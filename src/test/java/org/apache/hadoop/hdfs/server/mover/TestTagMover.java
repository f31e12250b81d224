/*
 * Tests the TagMover command-line tool on a six-datanode MiniDFSCluster that uses
 * BlockPlacementPolicyWithNodeTag. Setup starts the cluster, writes a host-to-tags file keyed by
 * each datanode's transfer address and a path-to-expression file, then waits until the policy's
 * tags loader has a non-empty evaluation cache. Each test creates a file, may point the shared
 * configuration at different tag files, runs TagMover.Cli with "-p", and checks the exit code;
 * runTest also checks replica locations before and after the move. The conf, cluster and tag files
 * are static and shared by all tests, so a test that swaps a file key must set or restore it
 * itself.
 */
package org.apache.hadoop.hdfs.server.mover;

import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.net.StaticMapping;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestTagMover {

  /**
   * Base directory for every tag file this class writes.
   */
  private static String TMP_DIR = System.getProperty("java.io.tmpdir");

  private static final String HOST2TAGS_FILE = TMP_DIR + File.separator
      + "tagMoverHost2tags";
  private static final String HOST2TAGS_FILE2 = TMP_DIR + File.separator
      + "tagMoverHost2tags2";
  /**
   * One tag list per datanode, matched by position in cluster.getDataNodes(); its six entries
   * match numDataNodes(6). With these tags only indexes 3 to 5 lack ssd.
   */
  private static final String[] HOST2TAGS_FILE_CONTENTS = {"ssd,rhel",
      "ssd,ubuntu", "ssd,sles", "disk,  rhel", "disk,  rhel", "disk,  rhel" };

  private static final String PATH2EXPRESSION_FILE = TMP_DIR + File.separator
      + "tagMoverPath2exp";
  /**
   * Path prefixes mapped to tag expressions read by the placement policy and TagMover; files under
   * /dir1 go to nodes without the ssd tag.
   */
  private static final String PATH2EXPRESSION_FILE_CONTENT = 
      "/dir1 = !ssd\n" + 
      "/dir2 = ssd && sles\n" + 
      "/dir3 = (rhel || ubuntu) && ssd\n" +  
      "/sdir2 = strict(ssd && sles)\n" + 
      "/dir4 = ssd";
  /**
   * The last expression has an unbalanced parenthesis, so loading this file is expected to end
   * with ExitStatus.ILLEGAL_ARGUMENTS in testTagInvaild.
   */
  private static final String PATH2EXPRESSION_FILE_CONTENT_INVAILD =
      "/dir1 = !ssd\n" + 
      "/dir2 = ssd && sles\n" + 
      "/dir3 = (rhel || ubuntu) && ssd\n" +  
      "/sdir2 = strict((ssd && sles)\n";
  
  private static List<String> hosts = new LinkedList<String>();

  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static BlockManager bm;
  private static DatanodeManager dm;
  private static BlockPlacementPolicyWithNodeTag placement;
  private static DistributedFileSystem fs;
  private static DFSClient client;

  /**
   * With 1024-byte blocks, a file of blockSize * 3 bytes has three blocks.
   */
  private static long blockSize = 1024;
  private static short repl = 3;

  /**
   * The cluster must be built before the tag files are written, because the datanode transfer
   * ports are only known once the datanodes are running.
   */
  static void loadTagLoader() throws IOException, TimeoutException,
      InterruptedException {
    conf = new Configuration();
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    conf.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION_FILE);
    conf.set("dfs.block.replicator.classname",
        BlockPlacementPolicyWithNodeTag.class.getName());
    conf.set("dfs.replication", "" + repl);
    // Limits mover retries so the failure cases end quickly.
    conf.setInt("dfs.mover.retry.max.attempts", 2);
    conf.setLong("dfs.blocksize", blockSize);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(6).build();

    StringBuffer sb = new StringBuffer();
    List<DataNode> dns = cluster.getDataNodes();
    for (int i = 0; i < dns.size(); i++) {
      // Each line is "address=tags", using the tags at the datanode's index.
      sb.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "="
          + HOST2TAGS_FILE_CONTENTS[i]).append("\n");
      hosts.add("127.0.0.1\\:" + dns.get(i).getXferPort());
    }
    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE), sb.toString());
    FileUtils.writeStringToFile(new File(PATH2EXPRESSION_FILE),
        PATH2EXPRESSION_FILE_CONTENT);
    
    System.out.println("===hosts===");
    for (String host : hosts) {
      System.out.println(host);
    }
    cluster.waitActive();

    bm = cluster.getNamesystem().getBlockManager();
    dm = bm.getDatanodeManager();
    // This cast only holds because the replicator class key was set to
    // BlockPlacementPolicyWithNodeTag above.
    placement = (BlockPlacementPolicyWithNodeTag) bm.getBlockPlacementPolicy();
    
    // Polls every 1000 ms for up to 30000 ms until the policy has cached evaluations; the tests
    // place files only after the tag files are in use.
    GenericTestUtils.waitFor(new Supplier<Boolean>() {
      @Override
      public Boolean get() {
        if (placement.getTagsLoader().getEvaluationCache().size() == 0) {
          return false;
        }
        return true;
      }
    }, 1000, 30000);

    client = cluster.getFileSystem().getClient();

    fs = cluster.getFileSystem();
  }

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Clears the static host-to-rack mapping before the cluster is built.
    StaticMapping.resetMap();
    loadTagLoader();
  }

  /**
   * deleteOnExit only removes the files when the JVM exits, not when this method returns.
   */
  @AfterClass
  public static void afterClass() {
    if (cluster != null) {
      cluster.shutdown();
    }
    File file = new File(HOST2TAGS_FILE);
    file.deleteOnExit();
    
    file = new File(PATH2EXPRESSION_FILE);
    file.deleteOnExit();
    
    file = new File(HOST2TAGS_FILE2);
    file.deleteOnExit();
  }



  @Test
  public void testTagInvaild() throws Exception {
    File invaildFile = new File(TMP_DIR + File.separator
        + "tagMoverPath2expInvaild");
    FileUtils.writeStringToFile(invaildFile,
        PATH2EXPRESSION_FILE_CONTENT_INVAILD);
    invaildFile.deleteOnExit();
    // The mover reads the expression file path from conf, so swapping it here makes only this run
    // see the invalid expressions.
    conf.set("dfs.nodetag.path2expression.file", invaildFile.getPath());

    Path file1 = new Path("/dir1/invaild");
    DFSTestUtil.createFile(fs, file1, blockSize, repl, 0);
    int rc;
    try {
      rc = ToolRunner.run(conf, new TagMover.Cli(), new String[] { "-p",
          file1.toString() });
    } finally {
      // Restored in finally so later tests using the shared conf get the valid file even if the
      // run throws.
      conf.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION_FILE);
    }

    Assert.assertEquals("Tag Movement to ARCHIVE should be failed",
        ExitStatus.ILLEGAL_ARGUMENTS.getExitCode(), rc);
  }


  /**
   * Writes a file under /dir1, stops datanode 0, then retags so host 5 carries ssd while hosts 0,
   * 3 and 4 do not; the mover is expected to end with IO_EXCEPTION.
   */
  @Test
  public void testKilledDN() throws Exception {
    conf.set("dfs.mover.retry.max.attempts", "2");
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);

    //mock Dead DN 
    String content = 
        hosts.get(0)+" = rhel\n" + 
        hosts.get(1)+" = ubuntu, ssd\n" + 
        hosts.get(2)+" = sles, ssd\n" + 
        hosts.get(3)+" = disk, rhel\n" + 
        hosts.get(4)+" = disk, ubuntu\n" + 
        hosts.get(5)+" = disk, ssd, ubuntu";
    Path file1 = new Path("/dir1/killedDN");
    DFSTestUtil.createFile(fs, file1, blockSize, repl, 0);
    MiniDFSCluster.DataNodeProperties stoppedDn = cluster.stopDataNode(0);

    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE2), content);
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE2);
    int rc = ToolRunner.run(conf, new TagMover.Cli(), new String[] { "-p",
        file1.toString() });
    Assert.assertEquals("Tag Movement to ARCHIVE should be failed", ExitStatus.IO_EXCEPTION.getExitCode(), rc);
    // Brings the stopped datanode back so later tests run against six datanodes again.
    cluster.restartDataNode(stoppedDn, true);
  }
  
  /**
   * First case: with the initial tags, /dir1 (!ssd) replicas must be on hosts 3 to 5; after ssd is
   * added to those hosts they must move to hosts 0 to 2. Second case: /sdir2 first fits only host
   * 2 (ssd and sles), then hosts 3 to 5 once they gain sles.
   */
  @Test
  public void testEnd2End() throws Exception {
    runTest("/dir1/file1",
        hosts.get(0)+" = rhel\n" + 
        hosts.get(1)+" = ubuntu\n" + 
        hosts.get(2)+" = sles\n" + 
        hosts.get(3)+" = disk, ssd, rhel\n" + 
        hosts.get(4)+" = disk, ssd, ubuntu\n" + 
        hosts.get(5)+" = disk, ssd, ubuntu",
      new String[]{hosts.get(4),hosts.get(5),hosts.get(3)}, new String[]{hosts.get(0),hosts.get(1),hosts.get(2)},0 );
    
    runTest("/sdir2/file1",
        hosts.get(0)+" = rhel\n" + 
        hosts.get(1)+" = ubuntu\n" + 
        hosts.get(2)+" = sles\n" + 
        hosts.get(3)+" = disk, ssd, sles\n" + 
        hosts.get(4)+" = disk, ssd, ubuntu,sles\n" + 
        hosts.get(5)+" = disk, ssd, ubuntu,sles",
      new String[]{hosts.get(2)}, new String[]{hosts.get(3),hosts.get(4),hosts.get(5)},0 );
  }

  @Test
  public void testPathIsNotExist() throws Exception {
    // A path that does not exist is not an error for the mover and yields SUCCESS.
    int rc = ToolRunner.run(conf, new TagMover.Cli(), new String[] { "-p", "/pathnotexits" });

    Assert.assertEquals("Tag Movement to ARCHIVE should be sucess", ExitStatus.SUCCESS.getExitCode(), rc);
  }

  /**
   * Creates a three-block file under the current tags, checks every block against targets, writes
   * hostContent to HOST2TAGS_FILE2 and points conf at it, runs the mover, and checks every block
   * against experts. roundNodeCount is passed to verifyLocations to pick its checking mode.
   */
  public void runTest(String src, String hostContent, String[] targets, String[] experts, int roundNodeCount)
      throws Exception {
    // Resets the key that an earlier call left pointing at HOST2TAGS_FILE2; it is switched back
    // before the mover runs.
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE);
    Path file1 = new Path(src);
    DFSTestUtil.createFile(fs, file1, blockSize * 3, repl, 0);
    FileUtils.writeStringToFile(new File(HOST2TAGS_FILE2), hostContent);
    conf.set("dfs.nodetag.host2tags.file", HOST2TAGS_FILE2);

    LocatedBlocks lbs = client.getLocatedBlocks(file1.toString(), 0,
        Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), roundNodeCount, targets);
    }

    // call tag mover
    int rc = ToolRunner.run(conf, new TagMover.Cli(), new String[] { "-p", src });

    // Exit code 0 is required before the new locations are checked.
    Assert.assertEquals("Tag Movement to ARCHIVE should be successfull", 0, rc);

    lbs = client.getLocatedBlocks(file1.toString(), 0, Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      verifyLocations(lb.getLocations(), roundNodeCount, experts);
    }
    
    // The file is deleted so the next call can create the same path again.
    fs.delete(file1, false);
    new File(HOST2TAGS_FILE2).deleteOnExit();
  }

  /**
   * verify that the given <code>locs</code> is the same as targets. locs and
   * targets do not need to return in same order.
   */
  public static void verifyLocations(DatanodeID[] locs, int roundNodeCount, String... targets) {

    // Positive roundNodeCount: locs must have exactly that many more entries than targets and
    // contain every target, e.g. 4 locations, 3 targets, roundNodeCount 1. Targets are compared as
    // given, with no backslash removed.
    if(roundNodeCount > 0){
      Assert.assertEquals(roundNodeCount, (locs.length - targets.length));
      for (String target : targets) {
        boolean found = false;

        for (DatanodeID loc : locs) {
          if (loc.getXferAddr().equals(target)) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    } else {
      // Otherwise every location must match some target after backslashes are removed; unused
      // targets and the location count are not checked, so empty locs passes.
      for (DatanodeID loc : locs) {
        boolean found = false;
        for (String target : targets) {
          if (loc.getXferAddr().equals(target.replace("\\", ""))) {
            found = true;
            break;
          }
        }
        Assert.assertTrue(found);
      }
    }


  }
  

}
