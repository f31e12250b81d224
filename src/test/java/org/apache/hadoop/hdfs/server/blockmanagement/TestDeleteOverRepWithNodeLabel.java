/*
 * Tests that the default block placement policy, when asked which excess replica of a block to
 * delete, respects node labels and label expressions. A six-datanode MiniDFSCluster is started
 * once per class with 1024-byte blocks. Each datanode's transfer port is mapped to labels in a
 * temporary host-to-labels file, which the NodeLabelAdmin tool reloads with -refreshNodeLabels.
 * Each test writes that mapping, creates a labelled directory and file, and builds detached
 * DatanodeStorageInfo objects for each block location, with labels from getLabelsbyDNIP. It then
 * calls chooseReplicasToDelete directly and checks the one replica picked. The static label array
 * and hosts list are shared by all tests and by getLabelsbyDNIP.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorage;
import org.apache.hadoop.hdfs.tools.NodeLabelAdmin;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * All state is static and built once in clusterSetUp; the tests reuse one cluster and each removes
 * only its own directory when it finishes.
 */
public class TestDeleteOverRepWithNodeLabel {

    /**
     * The configuration the cluster was built with, including the label file path; every
     * NodeLabelAdmin in the tests is created from it.
     */
    private static Configuration conf;

    private static MiniDFSCluster cluster;

    private static DistributedFileSystem dfs;

    /**
     * JVM temporary directory; both label files are created here.
     */
    private static String TMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * Passed to the cluster as dfs.nodelabel.host2labels.file; holds one line per datanode, an
     * escaped host:port key followed by '=' and its labels.
     */
    private static String HOST2LABELS_FILE_PATH =
            TMP_DIR + File.separator + "TestDeleteOverRepWithNodeLabel_" + "Host2Labels.txt";

    private static List<String> hosts = new ArrayList<>();

    /**
     * Per-datanode labels by index, comma separated when a node has several; most tests reassign
     * this array, and getLabelsbyDNIP reads whichever array was assigned last.
     */
    private static String[] HOST2LABELS_FILE_LABELS =
            {"LABEL0", "LABEL1", "LABEL2", "LABEL3", "LABEL4", "LABEL5"};

    /**
     * Text written to the host-to-labels file by clusterSetUp, built from the initial label array.
     */
    private static String HOST2LABELS_FILE_CONTENT;

    /**
     * Second temporary file, recreated by clusterSetUp with PATH2LABELEXPRESSION_CONTENT.
     */
    private static String PATH2LABELEXPRESSION =
            TMP_DIR + File.separator + "TestDeleteOverRepWithNodeLabel_" + "Path2LabelExpression.txt";

    /**
     * Supplies the running test's method name, which becomes that test's own top-level directory
     * so tests do not share paths.
     */
    @Rule
    public TestName name = new TestName();

    /**
     * One line mapping /test01 to the LABEL0 expression.
     */
    private static String PATH2LABELEXPRESSION_CONTENT = "/test01 = LABEL0\n";

    /**
     * Starts the cluster, then writes the label file, because its keys need the datanode transfer
     * ports that exist only after startup.
     */
    @BeforeClass
    public static void clusterSetUp() throws IOException {
        conf = new HdfsConfiguration();
        conf.setBoolean("dfs.nodelabel.enabled", true);
        conf.set("dfs.nodelabel.host2labels.file", HOST2LABELS_FILE_PATH);
        // With 1024-byte blocks a 1024-byte file is one block and a 20480-byte file is 20 blocks,
        // so the per-block loops in the tests run 20 times.
        conf.setInt("dfs.blocksize", 1024);
        // Turns off load-based exclusion of datanodes during placement, so node load does not drop
        // candidates the label checks rely on.
        conf.setBoolean("dfs.namenode.replication.considerLoad", false);
        // The file is created empty before the cluster is built; its real content is written only
        // after the datanodes have ports.
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (!host2labelsFile.exists()) {
            host2labelsFile.createNewFile();
        }
        // Six datanodes, one for each entry of the initial label array.
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(6).build();
        cluster.waitActive();
        dfs = cluster.getFileSystem();
        List<DataNode> dns = cluster.getDataNodes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dns.size(); i++) {
            //                0-LABEL0        1-LABEL1      2-LABEL2
            //                3-LABEL3        4-LABEL4      5-LABEL5
            sb.append("127.0.0.1\\:" + dns.get(i).getXferPort()
                    + "=" + HOST2LABELS_FILE_LABELS[i]).append("\n");
            hosts.add("127.0.0.1:" + dns.get(i).getXferPort());
        }
        HOST2LABELS_FILE_CONTENT = sb.toString();
        // Any leftover file from an earlier run is deleted and recreated before being written.
        File path2ExpFile = new File(PATH2LABELEXPRESSION);
        if (path2ExpFile != null && path2ExpFile.exists()) {
            path2ExpFile.delete();
        }
        path2ExpFile.createNewFile();
        FileUtils.writeStringToFile(path2ExpFile, PATH2LABELEXPRESSION_CONTENT);
        // Labels in this file take effect only when a test runs -refreshNodeLabels.
        FileUtils.writeStringToFile(host2labelsFile, HOST2LABELS_FILE_CONTENT);

        // Debug logging for the placement policy during the tests; clusterShutdown puts it back to
        // INFO.
        GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.DEBUG);
    }

    /**
     * Deletes the host-to-labels file, closes the client file system before shutting down the
     * cluster, and restores the log level.
     */
    @AfterClass
    public static void clusterShutdown() throws IOException {
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (host2labelsFile != null && host2labelsFile.exists()) {
            host2labelsFile.delete();
        }
        if (dfs != null) {
            dfs.close();
        }
        if (cluster != null) {
            cluster.shutdown();
        }
        GenericTestUtils.setLogLevel(BlockPlacementPolicy.LOG, Level.INFO);
    }

    /**
     * One LABEL0 node among six and a one-block file with four replicas under a LABEL0 directory;
     * the test expects the replica chosen for deletion to be on a node without LABEL0.
     */
    @Test
    public void testNormal() throws Exception {
        NodeLabelAdmin admin = new NodeLabelAdmin(conf);
        // Reloads the labels written by clusterSetUp, since this test does not rewrite the file;
        // toolRun expects exit code 0, and null means no output text is checked.
        DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
            DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
                    host + " labelNum = " + labels.length + ":");
        }


        Path parent = new Path("/" + name.getMethodName());
        DFSClient client = dfs.getClient();
        client.mkdirs(parent.toString(), FsPermission.getDefault(), true);

        // Sets the directory's expression through the admin tool and checks its confirmation
        // message.
        DFSTestUtil.toolRun(admin, "-setLabelExpression -expression " + "LABEL0" +
                " -path " + parent, 0, "Set label expression LABEL0 on " + parent);
        DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + parent, 0,
                "The label expression of " + parent);
        /**
         * 向集群中写数据,并且准备Collection<DatanodeStorageInfo>对象.
         */
        Path p = new Path(parent, "testNormal");
        // 1024 bytes is exactly one block, written with replication 4.
        DFSTestUtil.createFile(dfs, p, 1024, (short) 4, System.currentTimeMillis());

        // The range 0 to Long.MAX_VALUE returns every block of the file; this test checks only the
        // first.
        LocatedBlocks lbs = client.getLocatedBlocks(p.toString(), 0, Long.MAX_VALUE);
        List<LocatedBlock> locatedBlocks = lbs.getLocatedBlocks();
        Collection<DatanodeStorageInfo> dns = new ArrayList<>();
        for (int i = 0; i < locatedBlocks.get(0).getLocations().length; i++) {
            DatanodeInfo datanodeInfo = locatedBlocks.get(0).getLocations()[i];
            // Copies the location's identity fields into a new DatanodeID, so the descriptor built
            // from it is a separate object whose labels and usage can be set without touching the
            // namenode's own descriptors.
            DatanodeID datanodeID = new DatanodeID(datanodeInfo.getIpAddr(), datanodeInfo.getHostName(),
                    datanodeInfo.getDatanodeUuid(), datanodeInfo.getXferPort(),
                    datanodeInfo.getInfoPort(), datanodeInfo.getInfoSecurePort(),
                    datanodeInfo.getIpcPort());
            DatanodeDescriptor datanodeDescriptor = new DatanodeDescriptor(datanodeID);
            // The storage ID at the same index as the location, so each storage info pairs the
            // right node and storage.
            String storageID = locatedBlocks.get(0).getStorageIDs()[i];
            // Labels come from the current label array, matched by transfer port because all
            // datanodes share 127.0.0.1.
            List<NodeLabel> nodeLabels = getLabelsbyDNIP(datanodeInfo.getXferPort());
            datanodeDescriptor.setLabels(nodeLabels);
            // Random space usage for each candidate node.
            datanodeDescriptor.setDfsUsed(new Random().nextLong());

            DatanodeStorageInfo datanodeStorageInfo = new DatanodeStorageInfo(
                    datanodeDescriptor, new DatanodeStorage(storageID));
            dns.add(datanodeStorageInfo);
        }
        BlockManager bm = cluster.getNameNode().getNamesystem().getBlockManager();
        BlockPlacementPolicy replicator = bm.getBlockPlacementPolicy();

        // A single DISK entry, matching the single replica the assertion expects to get back.
        List<StorageType> excessTypes = new ArrayList<>();
        excessTypes.add(StorageType.DISK);
        DatanodeDescriptor addedNode = null;
        DatanodeDescriptor delNodeHint = null;

        // The same LABEL0 expression as the directory, handed to the policy explicitly.
        LabelExpression labelExpression = LabelExpression.getIgnoreException("LABEL0");

        // Four candidate replicas and a target of 3, so one replica is expected back; the two
        // trailing arguments are null.
        List<DatanodeStorageInfo> results =
                ((BlockPlacementPolicyDefault) replicator).chooseReplicasToDelete(dns, 3,
                        excessTypes, addedNode, delNodeHint, labelExpression, null, null);
        Assert.assertEquals(results.size(), 1);
        // Passes only if the chosen replica's transfer port belongs to a candidate whose first
        // label is not LABEL0.
        boolean isFound = false;
        for (DatanodeStorageInfo dn : dns) {
            if (!dn.getDatanodeDescriptor().getLabels().get(0).getName().equals("LABEL0")) {
                if (dn.getDatanodeDescriptor().getXferPort() ==
                        results.get(0).getDatanodeDescriptor().getXferPort()) {
                    isFound = true;
                }
            }
        }
        Assert.assertTrue(isFound);
        // Removes this test's directory so later tests start from an empty namespace.
        client.delete(parent.toString(), true);
    }

    /**
     * Linear scan over hosts that parses the port after ':'. If several entries matched, the last
     * one would win. If none matches, index stays -1 and the array access throws
     * ArrayIndexOutOfBoundsException. Each comma-separated name becomes a CONSTRAINT label; for
     * example "LABEL0,LABEL1" yields two labels in that order.
     */
    private List<NodeLabel> getLabelsbyDNIP(int xferPort) {
        int index = -1;
        for (int i = 0; i < hosts.size(); i++) {
            int port = Integer.parseInt(hosts.get(i).split(":")[1]);
            if (port == xferPort) {
                index = i;
            }
        }
        List<NodeLabel> nodeLabels = new ArrayList<>();
        for (String s : HOST2LABELS_FILE_LABELS[index].split(",")) {
            nodeLabels.add(new NodeLabel(s, NodeLabel.Type.CONSTRAINT));
        }
        return nodeLabels;
    }

    /**
     * Three LABEL0 nodes and three others, with a 20-block file of replication 4 under a LABEL0
     * directory. Four distinct locations cannot all be LABEL0 nodes, so for each block the test
     * expects the deleted replica to be on the non-LABEL0 node.
     */
    @Test
    public void testOnlyOneNotMatchAnyExp() throws Exception {

        NodeLabelAdmin admin = new NodeLabelAdmin(conf);

        // Replaces the shared array; getLabelsbyDNIP and later tests see this assignment.
        HOST2LABELS_FILE_LABELS =
                new String[]{"LABEL0", "LABEL0", "LABEL0", "LABEL3", "LABEL4", "LABEL5"};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            // Rebuilds the file keys from hosts, putting back the backslash before the colon, in
            // the same form clusterSetUp wrote.
            sb.append(hosts.get(i).replace(":", "\\:") + "="
                    + HOST2LABELS_FILE_LABELS[i]).append("\n");
        }
        // The old file is replaced and then overwritten with the new mapping, which
        // -refreshNodeLabels loads right after.
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (host2labelsFile.exists()) {
            host2labelsFile.delete();
            host2labelsFile.createNewFile();
        }
        FileUtils.writeStringToFile(host2labelsFile, sb.toString());
        DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
            DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
                    host + " labelNum = " + labels.length + ":");
        }
        Path parent = new Path("/" + name.getMethodName());

        DFSClient client = dfs.getClient();
        client.mkdirs(parent.toString(), FsPermission.getDefault(), true);

        DFSTestUtil.toolRun(admin, "-setLabelExpression -expression " + "LABEL0" +
                " -path " + parent, 0, "Set label expression LABEL0 on " + parent);

        DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + parent, 0,
                "The label expression of " + parent);

        Path p = new Path(parent, "testNormal");

        // 20480 bytes at 1024 per block gives 20 blocks, each checked in the loop below.
        DFSTestUtil.createFile(dfs, p, 20480, (short) 4, System.currentTimeMillis());
        LocatedBlocks lbs = client.getLocatedBlocks(p.toString(), 0, Long.MAX_VALUE);
        List<LocatedBlock> locatedBlocks = lbs.getLocatedBlocks();

        BlockManager bm = cluster.getNameNode().getNamesystem().getBlockManager();
        BlockPlacementPolicy replicator = bm.getBlockPlacementPolicy();
        DatanodeDescriptor addedNode = null;
        DatanodeDescriptor delNodeHint = null;
        LabelExpression labelExpression = LabelExpression.getIgnoreException("LABEL0");


        // Builds a fresh candidate collection for each block, so candidates from different blocks
        // never mix.
        for (int i = 0; i < locatedBlocks.size(); i++) {
            Collection<DatanodeStorageInfo> dns = new ArrayList<>();
            for (int j = 0; j < locatedBlocks.get(i).getLocations().length; j++) {
                DatanodeInfo datanodeInfo = locatedBlocks.get(i).getLocations()[j];
                DatanodeID datanodeID = new DatanodeID(datanodeInfo.getIpAddr(), datanodeInfo.getHostName(),
                        datanodeInfo.getDatanodeUuid(), datanodeInfo.getXferPort(),
                        datanodeInfo.getInfoPort(), datanodeInfo.getInfoSecurePort(),
                        datanodeInfo.getIpcPort());
                DatanodeDescriptor datanodeDescriptor = new DatanodeDescriptor(datanodeID);
                String storageID = locatedBlocks.get(i).getStorageIDs()[j];

                List<NodeLabel> nodeLabels = getLabelsbyDNIP(datanodeInfo.getXferPort());
                datanodeDescriptor.setLabels(nodeLabels);
                DatanodeStorageInfo datanodeStorageInfo = new DatanodeStorageInfo(
                        datanodeDescriptor, new DatanodeStorage(storageID));
                dns.add(datanodeStorageInfo);
            }
            List<StorageType> excessTypes = new ArrayList<>();
            excessTypes.add(StorageType.DISK);
            List<DatanodeStorageInfo> results;
            // A target of 3 with four located replicas, so exactly one deletion is expected for
            // each block.
            results = ((BlockPlacementPolicyDefault) replicator).chooseReplicasToDelete(dns, 3,
                    excessTypes, addedNode, delNodeHint, labelExpression, null, null);
            Assert.assertEquals(results.size(), 1);

            boolean isFound = false;
            // Same check as testNormal: the chosen replica must sit on a node whose first label is
            // not LABEL0.
            for (DatanodeStorageInfo dn : dns) {
                if (!dn.getDatanodeDescriptor().getLabels().get(0).getName().equals("LABEL0")) {
                    if (dn.getDatanodeDescriptor().getXferPort() ==
                            results.get(0).getDatanodeDescriptor().getXferPort()) {
                        isFound = true;
                    }
                }
            }
            Assert.assertTrue(isFound);
        }
        // Deletes the directory, including its 20-block file.
        client.delete(parent.toString(), true);
    }

    /**
     * LABEL0 is on two nodes and labels 2 to 5 are on one node each, with LABEL1 absent. The
     * expression asks for one replica on each of five labels, 1 × 5 = 5, which is the target
     * passed to the policy. With replication 6, the test expects the excess replica to come from a
     * LABEL0 node.
     */
    @Test
    public void testExcessExpressionByType() throws Exception {
        NodeLabelAdmin admin = new NodeLabelAdmin(conf);

        HOST2LABELS_FILE_LABELS =
                new String[]{"LABEL0", "LABEL0", "LABEL2", "LABEL3", "LABEL4", "LABEL5"};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            sb.append(hosts.get(i).replace(":", "\\:") + "="
                    + HOST2LABELS_FILE_LABELS[i]).append("\n");
        }
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (host2labelsFile.exists()) {
            host2labelsFile.delete();
            host2labelsFile.createNewFile();
        }
        FileUtils.writeStringToFile(host2labelsFile, sb.toString());
        DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
            DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
                    host + " labelNum = " + labels.length + ":");
        }
        Path parent = new Path("/" + name.getMethodName());
        DFSClient client = dfs.getClient();
        client.mkdirs(parent.toString(), FsPermission.getDefault(), true);

        String expression = "LABEL0[replica=1], LABEL2[replica=1], LABEL3[replica=1], "
                + "LABEL4[replica=1], LABEL5[replica=1]";

        // Sets the expression with the client call rather than the admin tool; the tool is still
        // used to list it.
        client.setLabelExpression(parent.toString(), expression);
        DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + parent, 0,
                "The label expression of " + parent);
        Path p = new Path(parent, "testExcessExpressionByType");
        // Replication 6 across six datanodes.
        DFSTestUtil.createFile(dfs, p, 20480, (short) 6, System.currentTimeMillis());
        LocatedBlocks lbs = client.getLocatedBlocks(p.toString(), 0, Long.MAX_VALUE);
        List<LocatedBlock> locatedBlocks = lbs.getLocatedBlocks();

        BlockManager bm = cluster.getNameNode().getNamesystem().getBlockManager();
        BlockPlacementPolicy replicator = bm.getBlockPlacementPolicy();
        DatanodeDescriptor addedNode = null;
        DatanodeDescriptor delNodeHint = null;
        // The policy gets the same five-label expression that was set on the directory.
        LabelExpression labelExpression = LabelExpression.getIgnoreException(expression);


        for (int i = 0; i < locatedBlocks.size(); i++) {
            Collection<DatanodeStorageInfo> dns = new ArrayList<>();
            for (int j = 0; j < locatedBlocks.get(i).getLocations().length; j++) {
                DatanodeInfo datanodeInfo = locatedBlocks.get(i).getLocations()[j];
                DatanodeID datanodeID = new DatanodeID(datanodeInfo.getIpAddr(), datanodeInfo.getHostName(),
                        datanodeInfo.getDatanodeUuid(), datanodeInfo.getXferPort(),
                        datanodeInfo.getInfoPort(), datanodeInfo.getInfoSecurePort(),
                        datanodeInfo.getIpcPort());
                DatanodeDescriptor datanodeDescriptor = new DatanodeDescriptor(datanodeID);
                String storageID = locatedBlocks.get(i).getStorageIDs()[j];

                List<NodeLabel> nodeLabels = getLabelsbyDNIP(datanodeInfo.getXferPort());
                datanodeDescriptor.setLabels(nodeLabels);
                DatanodeStorageInfo datanodeStorageInfo = new DatanodeStorageInfo(
                        datanodeDescriptor, new DatanodeStorage(storageID));
                dns.add(datanodeStorageInfo);
            }
            List<StorageType> excessTypes = new ArrayList<>();
            excessTypes.add(StorageType.DISK);
            List<DatanodeStorageInfo> results;
            results = ((BlockPlacementPolicyDefault) replicator).chooseReplicasToDelete(dns, 5,
                    excessTypes, addedNode, delNodeHint, labelExpression, null, null);
            // Requires exactly one chosen replica, on a node carrying only LABEL0.
            Assert.assertTrue(results.size() == 1);
            Assert.assertTrue(results.get(0).getDatanodeDescriptor().getLabels().size() == 1);
            Assert.assertTrue(results.get(0).getDatanodeDescriptor().
                    getLabels().get(0).getName().equals("LABEL0"));
        }
        client.delete(parent.toString(), true);
    }


    /**
     * All six nodes carry distinct labels, and the expression NOMATCH names none of them. The test
     * gives two of each block's three replicas the same rack and expects the deleted replica to
     * come from that shared rack.
     */
    @Test
    public void testOnlyTwoRackThanOne() throws Exception {
        NodeLabelAdmin admin = new NodeLabelAdmin(conf);
        HOST2LABELS_FILE_LABELS =
                new String[]{"LABEL0", "LABEL1", "LABEL2", "LABEL3", "LABEL4", "LABEL5"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            sb.append(hosts.get(i).replace(":", "\\:") + "="
                    + HOST2LABELS_FILE_LABELS[i]).append("\n");
        }
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (host2labelsFile.exists()) {
            host2labelsFile.delete();
            host2labelsFile.createNewFile();
        }
        FileUtils.writeStringToFile(host2labelsFile, sb.toString());
        DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
            DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
                    host + " labelNum = " + labels.length + ":");
        }

        Path parent = new Path("/" + name.getMethodName());
        DFSClient client = dfs.getClient();
        client.mkdirs(parent.toString(), FsPermission.getDefault(), true);

        // Matches no label in the current array, so labels cannot separate the candidates.
        String label = "NOMATCH";
        // The rack given to the first two candidates of each block.
        String rackGroup = "/r0";

        Path p = new Path(parent, "testNormal");
        // No expression is set on this directory; replication 3 over 20 blocks.
        DFSTestUtil.createFile(dfs, p, 20480, (short) 3, System.currentTimeMillis());
        LocatedBlocks lbs = client.getLocatedBlocks(p.toString(), 0, Long.MAX_VALUE);
        List<LocatedBlock> locatedBlocks = lbs.getLocatedBlocks();

        BlockManager bm = cluster.getNameNode().getNamesystem().getBlockManager();
        BlockPlacementPolicy replicator = bm.getBlockPlacementPolicy();
        DatanodeDescriptor addedNode = null;
        DatanodeDescriptor delNodeHint = null;
        LabelExpression labelExpression = LabelExpression.getIgnoreException(label);


        for (int i = 0; i < locatedBlocks.size(); i++) {
            Collection<DatanodeStorageInfo> dns = new ArrayList<>();
            for (int j = 0; j < locatedBlocks.get(i).getLocations().length; j++) {
                DatanodeInfo datanodeInfo = locatedBlocks.get(i).getLocations()[j];
                DatanodeID datanodeID = new DatanodeID(datanodeInfo.getIpAddr(), datanodeInfo.getHostName(),
                        datanodeInfo.getDatanodeUuid(), datanodeInfo.getXferPort(),
                        datanodeInfo.getInfoPort(), datanodeInfo.getInfoSecurePort(),
                        datanodeInfo.getIpcPort());
                DatanodeDescriptor datanodeDescriptor = new DatanodeDescriptor(datanodeID);
                String storageID = locatedBlocks.get(i).getStorageIDs()[j];

                List<NodeLabel> nodeLabels = getLabelsbyDNIP(datanodeInfo.getXferPort());
                datanodeDescriptor.setLabels(nodeLabels);
                // Gives usage values 0, 10001 and 20002 for j = 0, 1, 2, so the candidates differ
                // in used space.
                datanodeDescriptor.setDfsUsed(j * 10000 + j);
                // Only the first two locations are moved to /r0; the third keeps the network
                // location its new descriptor starts with.
                if (j < 2) {
                    datanodeDescriptor.setNetworkLocation(rackGroup);
                }

                DatanodeStorageInfo datanodeStorageInfo = new DatanodeStorageInfo(
                        datanodeDescriptor, new DatanodeStorage(storageID));
                dns.add(datanodeStorageInfo);
            }
            List<StorageType> excessTypes = new ArrayList<>();
            excessTypes.add(StorageType.DISK);
            List<DatanodeStorageInfo> results;
            // Three candidates and a target of 2, so one deletion is expected per block.
            results = ((BlockPlacementPolicyDefault) replicator).chooseReplicasToDelete(dns, 2,
                    excessTypes, addedNode, delNodeHint, labelExpression, null, null);
            Assert.assertEquals(results.size(), 1);

            // The chosen replica must be one of the two in /r0.
            Assert.assertEquals(results.get(0).getDatanodeDescriptor().getNetworkLocation(), rackGroup);
        }

        client.delete(parent.toString(), true);
    }

    /**
     * Node 0 carries both LABEL0 and LABEL1, LABEL1 is also on two more nodes, LABEL2 on two and
     * LABEL5 on one. The expression asks for one replica each of four labels, and the policy gets
     * a target of 5 with replication 6. The test expects a single-label LABEL2 node to be chosen
     * for each block.
     */
    @Test
    public void testExcessExpressionByType02() throws Exception {
        NodeLabelAdmin admin = new NodeLabelAdmin(conf);
        // The first entry's comma gives node 0 two labels through getLabelsbyDNIP.
        HOST2LABELS_FILE_LABELS =
                new String[]{"LABEL0,LABEL1", "LABEL1", "LABEL1", "LABEL2", "LABEL2", "LABEL5"};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            sb.append(hosts.get(i).replace(":", "\\:") + "="
                    + HOST2LABELS_FILE_LABELS[i]).append("\n");
        }
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (host2labelsFile.exists()) {
            host2labelsFile.delete();
            host2labelsFile.createNewFile();
        }
        FileUtils.writeStringToFile(host2labelsFile, sb.toString());
        DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
            DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
                    host + " labelNum = " + labels.length + ":");
        }
        Path parent = new Path("/" + name.getMethodName());
        DFSClient client = dfs.getClient();
        client.mkdirs(parent.toString(), FsPermission.getDefault(), true);

        // One replica each for LABEL0, LABEL1, LABEL2 and LABEL5, four in total.
        String expression = "LABEL0[replica=1], LABEL1[replica=1], LABEL2[replica=1], "
                + "LABEL5[replica=1]";

        client.setLabelExpression(parent.toString(), expression);
        DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + parent, 0,
                "The label expression of " + parent);
        Path p = new Path(parent, "testExcessExpressionByType02");
        DFSTestUtil.createFile(dfs, p, 20480, (short) 6, System.currentTimeMillis());
        LocatedBlocks lbs = client.getLocatedBlocks(p.toString(), 0, Long.MAX_VALUE);
        List<LocatedBlock> locatedBlocks = lbs.getLocatedBlocks();

        BlockManager bm = cluster.getNameNode().getNamesystem().getBlockManager();
        BlockPlacementPolicy replicator = bm.getBlockPlacementPolicy();
        DatanodeDescriptor addedNode = null;
        DatanodeDescriptor delNodeHint = null;
        LabelExpression labelExpression = LabelExpression.getIgnoreException(expression);


        for (int i = 0; i < locatedBlocks.size(); i++) {
            Collection<DatanodeStorageInfo> dns = new ArrayList<>();
            for (int j = 0; j < locatedBlocks.get(i).getLocations().length; j++) {
                DatanodeInfo datanodeInfo = locatedBlocks.get(i).getLocations()[j];
                DatanodeID datanodeID = new DatanodeID(datanodeInfo.getIpAddr(), datanodeInfo.getHostName(),
                        datanodeInfo.getDatanodeUuid(), datanodeInfo.getXferPort(),
                        datanodeInfo.getInfoPort(), datanodeInfo.getInfoSecurePort(),
                        datanodeInfo.getIpcPort());
                DatanodeDescriptor datanodeDescriptor = new DatanodeDescriptor(datanodeID);
                String storageID = locatedBlocks.get(i).getStorageIDs()[j];

                List<NodeLabel> nodeLabels = getLabelsbyDNIP(datanodeInfo.getXferPort());
                datanodeDescriptor.setLabels(nodeLabels);
                // Usage values 0, 10001, 20002 and so on, rising with the location index.
                datanodeDescriptor.setDfsUsed(j * 10000 + j);
                DatanodeStorageInfo datanodeStorageInfo = new DatanodeStorageInfo(
                        datanodeDescriptor, new DatanodeStorage(storageID));
                dns.add(datanodeStorageInfo);
            }
            List<StorageType> excessTypes = new ArrayList<>();
            excessTypes.add(StorageType.DISK);
            List<DatanodeStorageInfo> results;
            results = ((BlockPlacementPolicyDefault) replicator).chooseReplicasToDelete(dns, 5,
                    excessTypes, addedNode, delNodeHint, labelExpression, null, null);
            Assert.assertEquals(results.size(), 1);
            // The one-label check rules out node 0, which carries two labels, and the next check
            // requires that label to be LABEL2.
            Assert.assertTrue(results.get(0).getDatanodeDescriptor().getLabels().size() == 1);
            Assert.assertEquals(results.get(0).getDatanodeDescriptor().
                    getLabels().get(0).getName(), "LABEL2");
        }
        client.delete(parent.toString(), true);
    }

    /**
     * LABEL0 is on one node, LABEL1 on three and LABEL2 on two. The directory gets an expression
     * asking for 1 + 3 + 2 = 6 replicas, matching replication 6. The policy, however, is given a
     * different one-of-each expression, and the test expects a LABEL1 node to be removed. This
     * shows the choice follows the expression passed in, not the one stored on the path.
     */
    @Test
    public void testExcessExpressionByType03() throws Exception {
        NodeLabelAdmin admin = new NodeLabelAdmin(conf);
        HOST2LABELS_FILE_LABELS =
                new String[]{"LABEL0", "LABEL1", "LABEL1", "LABEL2", "LABEL2", "LABEL1"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.size(); i++) {
            sb.append(hosts.get(i).replace(":", "\\:") + "="
                    + HOST2LABELS_FILE_LABELS[i]).append("\n");
        }
        File host2labelsFile = new File(HOST2LABELS_FILE_PATH);
        if (host2labelsFile.exists()) {
            host2labelsFile.delete();
            host2labelsFile.createNewFile();
        }
        FileUtils.writeStringToFile(host2labelsFile, sb.toString());
        DFSTestUtil.toolRun(admin, "-refreshNodeLabels", 0, null);
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            String[] labels = HOST2LABELS_FILE_LABELS[i].split(",");
            DFSTestUtil.toolRun(admin, "-listNodeLabels", 0,
                    host + " labelNum = " + labels.length + ":");
        }
        DFSClient client = dfs.getClient();
        Path parent = new Path("/" + name.getMethodName());
        client.mkdirs(parent.toString(), FsPermission.getDefault(), true);

        // Per-label counts summing to six, one for each datanode in this mapping.
        String expression = "LABEL0[replica=1], LABEL1[replica=3], LABEL2[replica=2]";

        client.setLabelExpression(parent.toString(), expression);
        DFSTestUtil.toolRun(admin, "-listLabelExpression -path " + parent, 0,
                "The label expression of " + parent);
        Path p = new Path(parent, "testExcessExpressionByType03");
        DFSTestUtil.createFile(dfs, p, 20480, (short) 6, System.currentTimeMillis());
        LocatedBlocks lbs = client.getLocatedBlocks(p.toString(), 0, Long.MAX_VALUE);
        List<LocatedBlock> locatedBlocks = lbs.getLocatedBlocks();

        BlockManager bm = cluster.getNameNode().getNamesystem().getBlockManager();
        BlockPlacementPolicy replicator = bm.getBlockPlacementPolicy();
        DatanodeDescriptor addedNode = null;
        DatanodeDescriptor delNodeHint = null;
        // Overwrites the expression after it was stored on the directory; only this one-of-each
        // form reaches chooseReplicasToDelete.
        expression = "LABEL0[replica=1], LABEL1[replica=1], LABEL2[replica=1]";
        LabelExpression labelExpression = LabelExpression.getIgnoreException(expression);

        for (int i = 0; i < locatedBlocks.size(); i++) {
            Collection<DatanodeStorageInfo> dns = new ArrayList<>();
            for (int j = 0; j < locatedBlocks.get(i).getLocations().length; j++) {
                DatanodeInfo datanodeInfo = locatedBlocks.get(i).getLocations()[j];
                DatanodeID datanodeID = new DatanodeID(datanodeInfo.getIpAddr(), datanodeInfo.getHostName(),
                        datanodeInfo.getDatanodeUuid(), datanodeInfo.getXferPort(),
                        datanodeInfo.getInfoPort(), datanodeInfo.getInfoSecurePort(),
                        datanodeInfo.getIpcPort());
                DatanodeDescriptor datanodeDescriptor = new DatanodeDescriptor(datanodeID);
                String storageID = locatedBlocks.get(i).getStorageIDs()[j];

                List<NodeLabel> nodeLabels = getLabelsbyDNIP(datanodeInfo.getXferPort());
                datanodeDescriptor.setLabels(nodeLabels);
                datanodeDescriptor.setDfsUsed(j * 10000 + j);
                DatanodeStorageInfo datanodeStorageInfo = new DatanodeStorageInfo(
                        datanodeDescriptor, new DatanodeStorage(storageID));
                dns.add(datanodeStorageInfo);
            }
            List<StorageType> excessTypes = new ArrayList<>();
            excessTypes.add(StorageType.DISK);
            List<DatanodeStorageInfo> results;
            // Six located replicas per block and a target of 5, so one deletion is expected.
            results = ((BlockPlacementPolicyDefault) replicator).chooseReplicasToDelete(dns, 5,
                    excessTypes, addedNode, delNodeHint, labelExpression, null, null);
            Assert.assertEquals(results.size(), 1);
            Assert.assertTrue(results.get(0).getDatanodeDescriptor().getLabels().size() == 1);
            // The deleted replica must be on a node whose only label is LABEL1, the label with
            // three nodes but only one replica asked for in the expression passed in.
            Assert.assertEquals(results.get(0).getDatanodeDescriptor().
                    getLabels().get(0).getName(), "LABEL1");
        }

        // Deletes this test's directory and its file.
        client.delete(parent.toString(), true);
    }

}
