/*
 * Measures how fast the default block placement policy picks targets on a nine-datanode mini
 * cluster, in two ways. One test calls chooseTarget directly in a tight loop. The other creates
 * files and allocates a block for each through the namenode, so placement runs on the normal write
 * path. Both tests share the static cluster, which is started once before them and shut down after
 * them. Each test prints its elapsed milliseconds and asserts nothing.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockManager;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockStoragePolicySuite;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeManager;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestBlockPlacementPolicyDefaultPerformance {

    static {
        // Raising these namenode loggers to WARN keeps per-operation info logging out of the timed
        // loops.
        GenericTestUtils.setLogLevel(FSNamesystem.LOG, Level.WARN);
        GenericTestUtils.setLogLevel(NameNode.LOG, Level.WARN);
        GenericTestUtils.setLogLevel(NameNode.blockStateChangeLog, Level.WARN);
        GenericTestUtils.setLogLevel(NameNode.stateChangeLog, Level.WARN);
    }

    private static Configuration conf;
    private static MiniDFSCluster cluster;
    private static BlockManager bm;
    private static DatanodeManager dm;
    private static BlockPlacementPolicy placement;
    /**
     * This size is used as dfs.blocksize for the cluster and as the block size of every file that
     * testEndToEnd creates.
     */
    private static long blockSize = 1024L;

    @BeforeClass
    public static void setup() throws IOException, TimeoutException, InterruptedException{
        conf = new Configuration();
        conf.setLong("dfs.blocksize", blockSize);
        // Nine datanodes leave more candidates than the three replicas each request needs.
        cluster = new MiniDFSCluster.Builder(conf)
                .numDataNodes(9).build();
        cluster.waitActive();

        // These handles are read only after waitActive, so they come from the running namesystem.
        bm = cluster.getNamesystem().getBlockManager();
        dm = bm.getDatanodeManager();
        placement = bm.getBlockPlacementPolicy();
    }

    @AfterClass
    public static void teardown() {
        cluster.shutdown();
    }

    @Test
    public void testChooseTarget() throws Exception {
        BlockStoragePolicy storagePolicy = BlockStoragePolicySuite.createDefaultSuite().getDefaultPolicy();

        int loop = 3000000;

        long start = System.currentTimeMillis();
        for (int i = 0; i < loop; i++) {
            // Each call asks for 3 targets of 1024 bytes. A fresh chosen list and excluded set on
            // every iteration keep one call's picks from leaking into the next.
            placement.chooseTarget("/hot/file1", 3, null, new ArrayList<>(), true,
                    new HashSet<Node>(), 1024L, storagePolicy, null);
        }
        long end = System.currentTimeMillis();

        System.out.println("testSimple, lasts " + (end - start));
    }

    @Test
    public void testEndToEnd() throws Exception {
        final String clientMachine = "client.foo.com";
        PermissionStatus perm = new PermissionStatus(
                "TestBlockPlacementPolicy", null, FsPermission.getDefault());
        final short repl = 3;

        long start = System.currentTimeMillis();
        for (int i = 0; i < 300000; i++) {
            // i % 100 spreads files over 100 directories; for example, i = 205 gives
            // /hot/5/testfile205.
            String src = "/hot/" + i % 100 + "/testfile" + i;
            HdfsFileStatus fileStatus = cluster.getNamesystem().startFile(src, perm,
                    clientMachine, clientMachine, EnumSet.of(CreateFlag.CREATE),
                    true, repl, blockSize, null, null, null, false);

            // addBlock allocates the file's first block, which makes the namenode choose repl (3)
            // targets through the placement policy.
            cluster.getNameNodeRpc().addBlock(src, clientMachine, null,
                    null, fileStatus.getFileId(), null, null);
        }
        long end = System.currentTimeMillis();

        System.out.println("testEndToEnd, lasts " + (end - start));
    }
}
