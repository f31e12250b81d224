/*
 * Runs TagMover on six datanodes split over three racks (four in rack1, one each in rack2 and
 * rack3) with simulated capacities and the node-tag placement policy. The test writes tag files to
 * fixed /tmp paths after the cluster starts and waits for the policy's evaluation cache to fill.
 * It then creates a /dir1 file, whose rule is !ssd, so the replicas land on hosts 3 to 5. After
 * retagging, hosts 4 and 5 carry ssd and every node without ssd is in rack1. The test expects the
 * mover to return -3 and the replicas to stay where they were. The block move wait time is lowered
 * for the run and set back to 30000 in finally.
 */
package org.apache.hadoop.hdfs.server.mover;

import com.google.common.base.Supplier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.balancer.Dispatcher;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithNodeTag;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.junit.Test;

public class TestTagMoverWithRack {
  /**
   * Fixed paths under /tmp are used here, unlike TestTagMover, which writes under java.io.tmpdir.
   */
  private static final String HOST2TAGS = "/tmp/host2tags";
  private static final String HOST2TAGS2 = "/tmp/host2tags2";
  private static final String PATH2EXPRESSION = "/tmp/path2Exp";
  /**
   * Simulated capacity of each datanode in bytes, set through simulatedCapacities.
   */
  private static final long CAPACITY = 5 * 1000l;
  private static final String RACK_IN_GROUP1 = "/default/rack1";
  private static final String RACK_IN_GROUP2 = "/default/rack2";
  private static final String RACK_IN_GROUP3 = "/default/rack3";

  /**
   * Filled in datanode order while the test runs; callTagMover builds the new tag lines from it by
   * index.
   */
  private static List<String> hostName = new ArrayList<String>();
  private static Configuration configuration;
  private static long blockSize = 1024;
  private static short repl = 3;
  private static final String[] HOST2TAGS_FILE_CONTENTS = {"ssd,rhel",
      "ssd,ubuntu", "ssd,sles", "disk,  rhel", "disk,  rhel", "disk,  rhel" };

  private static final String PATH2EXPRESSION_FILE_CONTENT =
      "/dir1 = !ssd\n" + 
      "/dir2 = ssd && sles\n" + 
      "/dir3 = (rhel || ubuntu) && ssd\n" +  
      "/sdir2 = strict(ssd && sles)\n" + 
      "/dir4 = ssd";

  @Test
  public void testEndlessLoop() throws Exception {
    // Shortens how long the dispatcher waits on a block move so the run ends sooner; restored in
    // finally.
    Dispatcher.setBlockMoveWaitTime(3000);
    configuration = new Configuration();
    configuration.set("dfs.nodetag.host2tags.file", HOST2TAGS);
    configuration.set("dfs.nodetag.path2expression.file", PATH2EXPRESSION);
    configuration.set("dfs.block.replicator.classname",
        BlockPlacementPolicyWithNodeTag.class.getName());
    configuration.set("dfs.replication", "" + repl);
    configuration.setLong("dfs.blocksize", blockSize);

    long[] capacities = {CAPACITY, CAPACITY, CAPACITY, CAPACITY, CAPACITY, CAPACITY};
    String[] racks = {RACK_IN_GROUP1, RACK_IN_GROUP1, RACK_IN_GROUP1, RACK_IN_GROUP1,
            RACK_IN_GROUP2, RACK_IN_GROUP3};
    int numOfDatanodes = capacities.length;
    // The builder pairs capacities and racks by index, so both arrays must have one entry per
    // datanode.
    Assert.assertEquals(numOfDatanodes, racks.length);

    MiniDFSCluster.Builder builder = new MiniDFSCluster.Builder(configuration).numDataNodes(capacities.length)
        .racks(racks).simulatedCapacities(capacities);
    MiniDFSCluster dfsCluster = builder.build();

    StringBuilder str = new StringBuilder();
    List<DataNode> dns = dfsCluster.getDataNodes();
    for (int i = 0; i < dns.size(); i++) {
      str.append("127.0.0.1\\:" + dns.get(i).getXferPort() + "="
              + HOST2TAGS_FILE_CONTENTS[i]).append("\n");
      hostName.add("127.0.0.1\\:" + dns.get(i).getXferPort());
    }

    FileUtils.writeStringToFile(new File(HOST2TAGS), str.toString());
    FileUtils.writeStringToFile(new File(PATH2EXPRESSION), PATH2EXPRESSION_FILE_CONTENT);

    System.out.println("===hosts===");
    for (String host : hostName) {
      System.out.println(host);
    }

    String src = "/dir1/file1.txt";
    // Hosts 3 to 5 are the only nodes without ssd under HOST2TAGS_FILE_CONTENTS, so the /dir1
    // replicas are expected there.
    String[] targets = {hostName.get(4), hostName.get(5), hostName.get(3)} ;
    try {
      dfsCluster.waitActive();
      DistributedFileSystem fileSystem = dfsCluster.getFileSystem();
      DFSClient dfsClient = dfsCluster.getFileSystem().getClient();
      BlockManager blockManager = dfsCluster.getNamesystem().getBlockManager();

      final BlockPlacementPolicyWithNodeTag blockPlacementPolicyWithNodeTag = (BlockPlacementPolicyWithNodeTag) blockManager
              .getBlockPlacementPolicy();
      // Polls every 1000 ms for up to 30000 ms until the policy has cached evaluations, so
      // placement uses the tags written above.
      GenericTestUtils.waitFor(new Supplier<Boolean>() {
        @Override
        public Boolean get() {

          if (blockPlacementPolicyWithNodeTag.getTagsLoader().getEvaluationCache().size() == 0) {
            return false;
          }else {
            return true;
          }
        }
      }, 1000, 30000);
      int rc =callTagMover(fileSystem, dfsClient, src, targets);

      Assert.assertEquals("Tag Movement to !SSD should be successfull", -3, rc);
    } finally {
      dfsCluster.shutdown();
      Dispatcher.setBlockMoveWaitTime(30000);
    }

  }

  /**
   * Checks locations against the same targets both before and after the mover, so it passes only
   * if no replica left hosts 3 to 5; it returns the mover's exit code for the caller to assert.
   */
  private int callTagMover(DistributedFileSystem fileSystem,
                       DFSClient dfsClient, String src, String[] targets)
          throws Exception {
    Path file = new Path(src);
    DFSTestUtil.createFile(fileSystem, file, blockSize * 3, repl, 0);

    // Hosts 4 and 5 gain ssd here. Only hosts 0 to 3 lack it, and all four sit in rack1.
    String host2tags =
            hostName.get(0) + " = rhel\n" +
                    hostName.get(1) + " = ubuntu\n" +
                    hostName.get(2) + " = sles\n" +
                    hostName.get(3) + " = disk, rhel\n" +
                    hostName.get(4) + " = disk, ssd, ubuntu\n" +
                    hostName.get(5) + " = disk, ssd, ubuntu";
    LocatedBlocks lbs = dfsClient.getLocatedBlocks(file.toString(), 0,
            Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      TestTagMover.verifyLocations(lb.getLocations(), 0, targets);
    }
    FileUtils.writeStringToFile(new File(HOST2TAGS2), host2tags);
    configuration.set("dfs.nodetag.host2tags.file", HOST2TAGS2);

    // call tag mover
    int rc = ToolRunner.run(configuration, new TagMover.Cli(), new String[] { "-p", src });


    lbs = dfsClient.getLocatedBlocks(file.toString(), 0, Long.MAX_VALUE);
    for (LocatedBlock lb : lbs.getLocatedBlocks()) {
      TestTagMover.verifyLocations(lb.getLocations(), 0, targets);
    }
    fileSystem.delete(file, false);
    return rc;
  }


  
}
