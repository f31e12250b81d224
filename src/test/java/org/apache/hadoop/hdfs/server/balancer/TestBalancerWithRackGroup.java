/*
 * Tests the balancer under a rack-group topology and placement policy, with racks under
 * /datacenter1 and /datacenter2 as separate groups. Each test builds a MiniDFSCluster from
 * createConf and fills it to 80% with one file. It then adds an empty datanode and runs the
 * balancer through runBalancerCanFinish, which waits on namenode stats before and after. The test
 * compares per-node usage ratios, and the set of blocks with a replica on rackA, before and after.
 * The first test expects balancing only among nodes of the new node's group. The second expects no
 * move from a lone group-1 node to an empty group-2 node. The cluster and client fields are reset
 * by each test, and the cluster is shut down in finally.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockPlacementPolicyWithRackGroup;
import org.apache.hadoop.net.NetworkTopologyWithRackGroup;
import org.junit.Assert;
import org.junit.Test;

public class TestBalancerWithRackGroup {
    private static final Log LOG = LogFactory.getLog(
            "org.apache.hadoop.hdfs.TestBalancerWithRackGroupBPP");
    /**
     * Simulated capacity of every datanode in bytes.
     */
    private static final long CAPACITY = 5000L;
    private static final String RACK_IN_GROUP1 = "/datacenter1/rackA";
    private static final String RACK_IN_GROUP2 = "/datacenter2/rackB";
    private static final String fileName = "/tmp.txt";
    private static final Path filePath = new Path(fileName);
    MiniDFSCluster cluster;

    ClientProtocol client;
    /**
     * Milliseconds that waitForHeartBeat keeps polling before giving up.
     */
    static final long TIMEOUT = 40000L;
    /**
     * Relative tolerance for both total and used space in waitForHeartBeat; for an expected total
     * of 15000 it allows a 75-byte difference.
     */
    static final double CAPACITY_ALLOWED_VARIANCE = 0.005;  // 0.5%
    static final double BALANCE_ALLOWED_VARIANCE = 0.11;    // 10%+delta
    /**
     * Tiny blocks split each test file into many blocks, for example 4000 bytes into 40, so the
     * balancer has many units to move.
     */
    static final int DEFAULT_BLOCK_SIZE = 100;

    static {
        // Runs once when the class loads, before any test builds a cluster.
        TestBalancer.initTestSetup();
    }

    /**
     * Starts from TestBalancer's balancer settings, then switches block size, topology and
     * placement to the rack-group variants.
     */
    static Configuration createConf() {
        Configuration conf = new HdfsConfiguration();
        TestBalancer.initConf(conf);
        conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, DEFAULT_BLOCK_SIZE);
        // A minimum of 0 lets the namenode accept the 100-byte block size set above.
        conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, 0);
        conf.set("net.topology.impl", NetworkTopologyWithRackGroup.class.getName());
        // Disabled so the class given by net.topology.impl is the topology that gets used.
        conf.setBoolean(DFSConfigKeys.DFS_USE_DFS_NETWORK_TOPOLOGY_KEY, false);
        conf.set(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY, BlockPlacementPolicyWithRackGroup.class.getName());
        return conf;
    }

    /**
     * Polls getStats every 100 ms until status[0] (total) and status[1] (used) are both within
     * 0.5% of the expected values. Otherwise it throws TimeoutException after TIMEOUT ms. An
     * expected value of 0 makes its ratio infinite or NaN, so such a call can only end by timing
     * out.
     */
    private void waitForHeartBeat(long expectedUsedSpace, long expectedTotalSpace)
            throws IOException, TimeoutException {
        long timeout = TIMEOUT;
        // A non-positive timeout means waiting without limit.
        long failtime = (timeout <= 0L) ? Long.MAX_VALUE
                : System.currentTimeMillis() + timeout;

        while (true) {
            long[] status = client.getStats();
            double totalSpaceVariance = Math.abs(((double) status[0]) - expectedTotalSpace)
                    / expectedTotalSpace;
            double usedSpaceVariance = Math.abs(((double) status[1]) - expectedUsedSpace)
                    / expectedUsedSpace;
            if (totalSpaceVariance < CAPACITY_ALLOWED_VARIANCE
                    && usedSpaceVariance < CAPACITY_ALLOWED_VARIANCE)
                break; // done

            if (System.currentTimeMillis() > failtime) {
                throw new TimeoutException("Cluster failed to reached expected values of "
                        + "totalSpace (current: " + status[0]
                        + ", expected: " + expectedTotalSpace + "), "
                        + "or usedSpace (current: " + status[1]
                        + ", expected: " + expectedUsedSpace
                        + "), in more than " + timeout + " msec.");
            }
            try {
                // An interrupt is swallowed and polling continues.
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Only when balance is false is the exit code checked, and it must be NO_MOVE_BLOCK. The
     * second wait makes the stats match the expected totals again before callers read datanode
     * reports.
     */
    private void runBalancerCanFinish(Configuration conf, long totalUsedSpace, long totalCapacity, boolean balance) throws Exception {
        waitForHeartBeat(totalUsedSpace, totalCapacity);

        // start rebalancing
        Collection<URI> namenodes = DFSUtil.getInternalNsRpcUris(conf);
        // Runs one balancer over every namenode RPC URI found in conf, with default parameters.
        final int r = Balancer.run(namenodes, BalancerParameters.DEFAULT, conf);
        if (!balance) {
            Assert.assertTrue(r == ExitStatus.NO_MOVE_BLOCK.getExitCode());
        }
        waitForHeartBeat(totalUsedSpace, totalCapacity);
        LOG.info("Rebalancing with default factor.");
    }

    /**
     * Returns each block that has at least one replica whose network location equals rack exactly.
     * The inner break stops after the first match, and the set removes repeats.
     */
    private Set<ExtendedBlock> getBlocksOnRackGroup(List<LocatedBlock> blks, String rack) {
        Set<ExtendedBlock> ret = new HashSet<>();
        for (LocatedBlock blk : blks)
            for (DatanodeInfo di : blk.getLocations())
                if (rack.equals(di.getNetworkLocation())) {
                    ret.add(blk.getBlock());
                    break;
                }
        return ret;
    }

    /**
     * Test a cluster with even distribution,
     * then a new empty node is added to the cluster
     */
    @Test
    public void testBalancerWithRackGroup() throws Exception {
        Configuration conf = createConf();
        // One datanode per group, so every block with replication 2 starts with a replica in each
        // group.
        long[] capacities = new long[]{CAPACITY, CAPACITY};
        String[] racks = new String[]{RACK_IN_GROUP1, RACK_IN_GROUP2};
        int numOfDatanodes = capacities.length;
        Assert.assertEquals(numOfDatanodes, racks.length);
        double usedBeforeRackGroup1Node = 0.0;
        double usedBeforeRackGroup2Node = 0.0;
        double usedAfterRackGroup1Node = 0.0;
        double usedAfterRackGroup2Node = 0.0;
        DatanodeInfo dnOnRackGroup1Node = null;
        DatanodeInfo dnOnRackGroup2Node = null;
        cluster = new MiniDFSCluster.Builder(conf)
                .numDataNodes(capacities.length)
                .racks(racks)
                .simulatedCapacities(capacities)
                .build();
        try {
            cluster.waitActive();
            client = NameNodeProxies.createProxy(conf,
                    cluster.getFileSystem(0).getUri(),
                    ClientProtocol.class).getProxy();
            long totalCapacity = TestBalancer.sum(capacities);
            // fill up the cluster to be 80% full
            long totalUsedSpace = totalCapacity * 8 / 10;

            // totalCapacity is 10000, so 8000 bytes are used; the file is 4000 bytes with two
            // replicas, which puts 4000 of 5000 bytes on each node.
            long length = totalUsedSpace / numOfDatanodes;
            TestBalancer.createFile(cluster, filePath, length, (short) (numOfDatanodes), 0);

            // Forces fresh block reports so the datanode report below reflects the written data.
            cluster.triggerBlockReports();

            DatanodeInfo[] datanodeReport = client.getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);

            Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
            // With one node per rack, any node not on rackA is the group-2 node.
            for (DatanodeInfo datanode : datanodeReport) {
                if (RACK_IN_GROUP1.equals(datanode.getNetworkLocation())) {
                    dnOnRackGroup1Node = datanode;
                    usedBeforeRackGroup1Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                } else {
                    dnOnRackGroup2Node = datanode;
                    usedBeforeRackGroup2Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                }
            }
            // The range 0..length covers the whole file, so every block is returned.
            LocatedBlocks lbs = client.getBlockLocations(filePath.toUri().getPath(), 0, length);
            Set<ExtendedBlock> before = getBlocksOnRackGroup(lbs.getLocatedBlocks(), RACK_IN_GROUP1);

            // start up an empty node with the same capacity and on the same rack
            long newCapacity = CAPACITY;
            String rack = RACK_IN_GROUP2;
            // The empty node joins group 2; total capacity becomes 15000.
            cluster.startDataNodes(conf, 1, true, null, new String[]{rack}, new long[]{newCapacity});
            totalCapacity += newCapacity;
            // run balancer and validate results
            runBalancerCanFinish(conf, totalUsedSpace, totalCapacity, true);

            lbs = client.getBlockLocations(filePath.toUri().getPath(), 0, length);
            Set<ExtendedBlock> after = getBlocksOnRackGroup(lbs.getLocatedBlocks(), RACK_IN_GROUP1);

            datanodeReport = client.getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
            Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
            for (DatanodeInfo datanode : datanodeReport) {
                // Ratios are read again only for the two nodes saved earlier; the new node is
                // ignored.
                if (datanode.equals(dnOnRackGroup1Node)) {
                    usedAfterRackGroup1Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                }
                if (datanode.equals(dnOnRackGroup2Node)) {
                    usedAfterRackGroup2Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                }
            }

            // Exact equality means the rackA node lost no data. The group-2 node's ratio must
            // change, so data moved to the new node in its group. The rackA block set must be
            // unchanged.
            Assert.assertTrue(usedBeforeRackGroup1Node == usedAfterRackGroup1Node);
            Assert.assertFalse(usedBeforeRackGroup2Node == usedAfterRackGroup2Node);
            Assert.assertEquals(before, after);


            // start up an empty node with the same capacity and on the same rack
            rack = RACK_IN_GROUP1;
            // A second empty node now joins group 1; total capacity becomes 20000.
            cluster.startDataNodes(conf, 1, true, null, new String[]{rack}, new long[]{newCapacity});
            totalCapacity += newCapacity;
            // run balancer and validate results
            runBalancerCanFinish(conf, totalUsedSpace, totalCapacity, true);

            lbs = client.getBlockLocations(filePath.toUri().getPath(), 0, length);
            after = getBlocksOnRackGroup(lbs.getLocatedBlocks(), RACK_IN_GROUP1);

            datanodeReport = client.getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
            Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
            for (DatanodeInfo datanode : datanodeReport) {
                if (datanode.equals(dnOnRackGroup1Node)) {
                    usedAfterRackGroup1Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                }
            }

            // Now the original rackA node's ratio must change as well, yet every block still has a
            // replica on rackA, because the moves stayed inside group 1.
            Assert.assertFalse(usedBeforeRackGroup1Node == usedAfterRackGroup1Node);
            Assert.assertFalse(usedBeforeRackGroup2Node == usedAfterRackGroup2Node);
            Assert.assertEquals(before, after);
        } finally {
            cluster.shutdown();
        }
    }

    /**
     * Test a cluster with even distribution,
     * then a new empty node is added to the cluster
     */
    @Test
    public void testBalancerEndInNoMoveProgress() throws Exception {
        Configuration conf = createConf();
        // A single group-1 node whose only peer group, added later, starts empty.
        long[] capacities = new long[]{CAPACITY};
        String[] racks = new String[]{RACK_IN_GROUP1};
        DatanodeInfo dnOnRackGroup1Node = null;
        double usedBeforeRackGroup1Node = 0.0;
        double usedAfterRackGroup1Node = 0.0;
        double usedRackGroup2Node = 0.0;
        int numOfDatanodes = capacities.length;
        Assert.assertEquals(numOfDatanodes, racks.length);
        cluster = new MiniDFSCluster.Builder(conf)
                .numDataNodes(capacities.length)
                .racks(racks)
                .simulatedCapacities(capacities)
                .build();
        try {
            cluster.waitActive();
            client = NameNodeProxies.createProxy(conf,
                    cluster.getFileSystem(0).getUri(),
                    ClientProtocol.class).getProxy();
            long totalCapacity = TestBalancer.sum(capacities);
            // fill up the cluster to be 80% full
            long totalUsedSpace = totalCapacity * 8 / 10;

            // Replication 1 puts all 4000 bytes, as 40 blocks, on the single rackA node.
            TestBalancer.createFile(cluster, filePath, totalUsedSpace, (short) 1, 0);

            cluster.triggerBlockReports();

            DatanodeInfo[] datanodeReport = client.getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);

            Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
            for (DatanodeInfo datanode : datanodeReport) {
                if (RACK_IN_GROUP1.equals(datanode.getNetworkLocation())) {
                    dnOnRackGroup1Node = datanode;
                    usedBeforeRackGroup1Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                }
            }

            // start up an empty node with the same capacity in another rack group
            long newCapacity = CAPACITY;
            String newRack = RACK_IN_GROUP2;
            // The new node is in group 2. Because it is passed false, runBalancerCanFinish asserts
            // the run ends with NO_MOVE_BLOCK.
            cluster.startDataNodes(conf, 1, true, null, new String[]{newRack}, new long[]{newCapacity});
            totalCapacity += newCapacity;
            // run balancer and validate results
            runBalancerCanFinish(conf, totalUsedSpace, totalCapacity, false);

            cluster.triggerBlockReports();

            datanodeReport = client.getDatanodeReport(HdfsConstants.DatanodeReportType.ALL);
            Assert.assertEquals(datanodeReport.length, cluster.getDataNodes().size());
            for (DatanodeInfo datanode : datanodeReport) {
                // dnOnRackGroup1Node is non-null, since the only original node is on rackA; the
                // else branch is the new group-2 node.
                if (dnOnRackGroup1Node.equals(datanode)) {
                    usedAfterRackGroup1Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                } else {
                    usedRackGroup2Node = (double) datanode.getDfsUsed() / datanode.getCapacity();
                }
            }

            // Unchanged usage on the rackA node and a zero ratio on the new node show that no
            // block crossed groups.
            Assert.assertTrue(usedBeforeRackGroup1Node == usedAfterRackGroup1Node);
            Assert.assertTrue(usedRackGroup2Node == 0);
        } finally {
            cluster.shutdown();
        }
    }
}
