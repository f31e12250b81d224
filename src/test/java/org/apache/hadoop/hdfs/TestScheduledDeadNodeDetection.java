/*
 * Tests the HDFS client's scheduled dead-node detection. Each cluster test starts a
 * MiniDFSCluster, writes one small file, stops data nodes and forces a failing read so the
 * detector records those nodes. It then waits through DeadNodeDetectorSynchronizer before checking
 * the detected-dead and suspect counts, both while streams are open and after they close. The
 * other tests build no cluster. They open file systems on a fixed local URI to check how clients
 * share and shut down the detector, how the bounded unique queue behaves, and that check times
 * never decrease. setUp rebuilds the configuration before every test, and tearDown shuts down a
 * cluster only if one was built.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.datanode.DataNode;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestScheduledDeadNodeDetection {

  public static final Logger LOG =
          LoggerFactory.getLogger(TestScheduledDeadNodeDetection.class);

  /**
   * Stays null in tests that never build a cluster, so tearDown skips the shutdown for them.
   */
  private MiniDFSCluster cluster;
  /**
   * A fresh configuration for each test; every test adds its own settings to the ones made in
   * setUp.
   */
  private Configuration conf;

  @Before
  public void setUp() {
    cluster = null;
    conf = new HdfsConfiguration();
    conf.setBoolean("dfs.client.deadnode.detection.enabled", true);
    // Picks ScheduledDeadNodeDetector as the NodeDetector implementation. Every test casts
    // getDeadNodeDetector() to this class, so any other detector class would make those casts
    // throw ClassCastException.
    conf.setClass("dfs.deadnode.detector.class", ScheduledDeadNodeDetector.class, NodeDetector.class);
    conf.setLong("dfs.client.deadnode.detection.probe.connection.timeout.ms", 1000L);
    // Allows zero block-acquisition failures. The read tests expect a read with no live replica to
    // end in BlockMissingException, which they catch.
    conf.setInt("dfs.client.max.block.acquire.failures", 0);
    // Suspect nodes are probed every 10000 ms. DeadNodeDetectorSynchronizer waits at most 3 × 2000
    // = 6000 ms, so its loop can end before a probe round completes.
    conf.setLong("dfs.client.deadnode.detection.probe.suspectnode.interval.ms", 10000L);
    // 256 bytes per checksum matches the 256-byte block size that createFile passes, so each block
    // is a whole number of checksum chunks.
    conf.setInt("dfs.bytes-per-checksum", 256);
  }

  @After
  public void tearDown() {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  @Test
  public void testDeadNodeDetectionInBackground() throws Exception {
    // Names the client context. The detector reached through getClientContext() is the one the
    // assertions after stream close read.
    conf.set("dfs.client.context", "testDeadNodeDetectionInBackground");
    // Three data nodes let the replication factor of 3 in createFile place one replica on each
    // node.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    cluster.waitActive();

    FileSystem fs = cluster.getFileSystem();
    Path filePath = new Path("/testDetectDeadNodeInBackground");

    // 256 bytes data chunk for writes
    createFile(fs, filePath);

    // Firstly make 3 data nodes to dead
    for (int index = 3; index > 0; index--) {
      // stopDataNode(0) is repeated three times. Each stop removes the node at index 0, so the
      // next node moves into that slot, and after three rounds none is left running.
      cluster.stopDataNode(0);
    }

    TestScheduledDeadNodeDetection.DeadNodeDetectorSynchronizer deadNodeDetectorSynchronizer = new TestScheduledDeadNodeDetection.DeadNodeDetectorSynchronizer();
    try (FSDataInputStream fsDataInputStream = fs.open(filePath)) {
      DFSClient dfsClient;
      ScheduledDeadNodeDetector scheduledDeadNodeDetector;
      // Unwraps the DFSInputStream to reach its DFSClient and per-stream dead-node list. Closing
      // it at the end of this try is what the zero-count assertions after the block depend on.
      try (DFSInputStream dfsInputStream = (DFSInputStream) fsDataInputStream.getWrappedStream()) {
        dfsClient = dfsInputStream.getDFSClient();
        // Start read
        try {
          // With every replica down, this read fails. That failure is how the stopped nodes get
          // reported to the detector. The test only needs the side effect, so the exception is
          // logged and dropped.
          dfsInputStream.read();
        } catch (BlockMissingException e) {
          // Ignore exception to provoke failure storing node entry
          LOG.info("BlockMissing, skip for test");
        }

        scheduledDeadNodeDetector = (ScheduledDeadNodeDetector) dfsClient.
                getDeadNodeDetector();
        // Sync through detector
        deadNodeDetectorSynchronizer.startSync(dfsClient, 3);
        // Dead nodes
        Assert.assertEquals(3, dfsClient
                .getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
        // Suspect nodes
        Assert.assertEquals(3, scheduledDeadNodeDetector.getSuspectNodeSize());
      }
      // Their locations have been removed since that inputstream is closed
      Assert.assertEquals(0, dfsClient
              .getClientContext().getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
      // Closing the only reading stream empties both the suspect set and the detected dead nodes.
      Assert.assertEquals(0, scheduledDeadNodeDetector.getSuspectNodeSize());
    } finally {
      // Deletes the file even when an assertion fails, so the path is free for the next run.
      fs.delete(filePath, true);
    }
  }

  @Test
  public void testDeadNodeDetectionInBackgroundWithMultipleStreams() throws IOException {
    conf.set("dfs.client.context", "testDeadNodeDetectionInBackgroundWithMultipleStreams");
    // One data node, although createFile asks for 3 replicas, so the file has a single replica and
    // stopping this node leaves none.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    // Captures the UUID before the node stops, so the detected dead node can be compared with it
    // later.
    String datanodeUuid = cluster.getDataNodes().get(0).getDatanodeUuid();
    FileSystem fs = cluster.getFileSystem();
    Path filePath = new Path("/testDeadNodeDetectionInBackgroundWithMultipleStreams");

    createFile(fs, filePath);

    // Stop last datanode and check dead node
    cluster.stopDataNode(0);

    TestScheduledDeadNodeDetection.DeadNodeDetectorSynchronizer deadNodeDetectorSynchronizer = new TestScheduledDeadNodeDetection.DeadNodeDetectorSynchronizer();
    try (FSDataInputStream dataInputStreamA = fs.open(filePath)) {
      DFSClient dfsClientA;
      try (DFSInputStream dfsInputStreamA = (DFSInputStream) dataInputStreamA.getWrappedStream()) {
        dfsClientA = dfsInputStreamA.getDFSClient();
        // Start read
        try {
          dfsInputStreamA.read();
        } catch (BlockMissingException e) {
          // Ignore exception to provoke failure storing node entry
          LOG.info("BlockMissing, skip for test");
        }

        // Sync through detector
        deadNodeDetectorSynchronizer.startSync(dfsClientA, 1);
        // A second stream is opened only after detection has finished. Stream B never reads, so
        // any dead node it reports came from detection driven by stream A.
        try (FSDataInputStream dataInputStreamB = fs.open(filePath);
             DFSInputStream dfsInputStreamB = (DFSInputStream) dataInputStreamB.getWrappedStream()) {

          DFSClient dfsClientB = dfsInputStreamB.getDFSClient();
          ScheduledDeadNodeDetector scheduledDeadNodeDetector = (ScheduledDeadNodeDetector) dfsClientA.getDeadNodeDetector();

          Assert.assertEquals(1, scheduledDeadNodeDetector.getSuspectNodeSize());
          Assert.assertEquals(1, dfsClientA.getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
          // Client B sees the same single dead node that client A's read led to.
          Assert.assertEquals(1, dfsClientB.getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());

          Assert.assertEquals(1, dfsClientA.getDeadNodes(dfsInputStreamA).size());
          // The per-stream lists for both streams hold the node, even though stream B never failed
          // a read itself.
          Assert.assertEquals(1, dfsClientB.getDeadNodes(dfsInputStreamB).size());

          // Calling clearAndGetDetectedDeadNodes again still returns the node, and its UUID must
          // match the stopped node's.
          Assert.assertEquals(datanodeUuid,
                  dfsClientA.getDeadNodeDetector().clearAndGetDetectedDeadNodes().toArray(new DatanodeInfo[0])[0].getDatanodeUuid());
          Assert.assertEquals(datanodeUuid,
                  dfsClientB.getDeadNodeDetector().clearAndGetDetectedDeadNodes().toArray(new DatanodeInfo[0])[0].getDatanodeUuid());
        }
      }

      ScheduledDeadNodeDetector scheduledDeadNodeDetector = (ScheduledDeadNodeDetector)
              dfsClientA.getDeadNodeDetector();

      // Both streams are closed here, so the detector holds no suspect and no detected dead node.
      Assert.assertEquals(0, scheduledDeadNodeDetector.getSuspectNodeSize());
      Assert.assertEquals(0, dfsClientA
              .getClientContext().getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
    } finally {
      fs.delete(filePath, true);
    }
  }

  @Test
  public void testDeadNodeDetectionInBackgroundWithMultipleStreamsAndDataNodeRecovery() throws IOException {
    // Uses the same context name as the multiple-streams test.
    conf.set("dfs.client.context", "testDeadNodeDetectionInBackgroundWithMultipleStreams");
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    String datanodeUuid = cluster.getDataNodes().get(0).getDatanodeUuid();
    FileSystem fs = cluster.getFileSystem();
    Path filePath = new Path("/testDeadNodeDetectionInBackgroundWithMultipleStreams");

    createFile(fs, filePath);

    // Stop last datanode and check dead node
    MiniDFSCluster.DataNodeProperties dataNodeProperties = cluster.stopDataNode(0);

    TestScheduledDeadNodeDetection.DeadNodeDetectorSynchronizer deadNodeDetectorSynchronizer = new TestScheduledDeadNodeDetection.DeadNodeDetectorSynchronizer();
    try (FSDataInputStream dataInputStreamA = fs.open(filePath)) {
      DFSClient dfsClientA;
      try (DFSInputStream dfsInputStreamA = (DFSInputStream) dataInputStreamA.getWrappedStream()) {
        dfsClientA = dfsInputStreamA.getDFSClient();
        // Start read
        try {
          dfsInputStreamA.read();
        } catch (BlockMissingException e) {
          // Ignore exception to provoke failure storing node entry
          LOG.info("BlockMissing, skip for test");
        }

        // Sync through detector
        deadNodeDetectorSynchronizer.startSync(dfsClientA, 1);
        // Stream B stays open across the restart below, so the detector must clear the node while
        // a stream still references it.
        try (FSDataInputStream dataInputStreamB = fs.open(filePath)) {
          try (DFSInputStream dfsInputStreamB = (DFSInputStream) dataInputStreamB.getWrappedStream()) {

            DFSClient dfsClientB = dfsInputStreamB.getDFSClient();
            ScheduledDeadNodeDetector scheduledDeadNodeDetector = (ScheduledDeadNodeDetector) dfsClientA.getDeadNodeDetector();

            Assert.assertEquals(1, scheduledDeadNodeDetector.getSuspectNodeSize());
            Assert.assertEquals(1, dfsClientA.getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
            Assert.assertEquals(1, dfsClientB.getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());

            Assert.assertEquals(1, dfsClientA.getDeadNodes(dfsInputStreamA).size());
            Assert.assertEquals(1, dfsClientB.getDeadNodes(dfsInputStreamB).size());

            Assert.assertEquals(datanodeUuid,
                    dfsClientA.getDeadNodeDetector().clearAndGetDetectedDeadNodes().toArray(new DatanodeInfo[0])[0].getDatanodeUuid());
            Assert.assertEquals(datanodeUuid,
                    dfsClientB.getDeadNodeDetector().clearAndGetDetectedDeadNodes().toArray(new DatanodeInfo[0])[0].getDatanodeUuid());
          }
          // restart the dead node with the same port
          cluster.restartDataNode(dataNodeProperties, true);

          ScheduledDeadNodeDetector scheduledDeadNodeDetector = (ScheduledDeadNodeDetector)
                  dfsClientA.getDeadNodeDetector();

          // Waits for a count of 0. The loop stops as soon as either the detected or the suspect
          // count reaches 0, or after three ticks.
          deadNodeDetectorSynchronizer.startSync(dfsClientA, 0);

          // After the restart the node is no longer suspect, and the context detector reports no
          // dead node.
          Assert.assertEquals(0, scheduledDeadNodeDetector.getSuspectNodeSize());
          Assert.assertEquals(0, dfsClientA
                  .getClientContext().getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
        }
      }

      ScheduledDeadNodeDetector scheduledDeadNodeDetector = (ScheduledDeadNodeDetector)
              dfsClientA.getDeadNodeDetector();

      // The counts stay at zero after both streams close.
      Assert.assertEquals(0, scheduledDeadNodeDetector.getSuspectNodeSize());
      Assert.assertEquals(0, dfsClientA
              .getClientContext().getDeadNodeDetector().clearAndGetDetectedDeadNodes().size());
    } finally {
      fs.delete(filePath, true);
    }
  }

  @Test
  public void testCloseDeadNodeDetector() throws Exception {
    // FileSystem.newInstance skips the FileSystem cache, so A and B are separate instances built
    // from the same configuration.
    DistributedFileSystem distributedFileSystemA =
            (DistributedFileSystem) FileSystem.newInstance(new URI("hdfs://127.0.0.1:2025/"), conf);
    DistributedFileSystem distributedFileSystemB =
            (DistributedFileSystem) FileSystem.newInstance(new URI("hdfs://127.0.0.1:2025/"), conf);

    ScheduledDeadNodeDetector scheduledDeadNodeDetectorA =
            (ScheduledDeadNodeDetector) distributedFileSystemA.getClient().getDeadNodeDetector();

    Assert.assertNotNull(scheduledDeadNodeDetectorA);
    // Both clients return one shared detector instance.
    Assert.assertSame(scheduledDeadNodeDetectorA, distributedFileSystemB.getClient().getDeadNodeDetector());

    // Closing A while B is still open leaves the shared detector in place, and A's client still
    // returns it.
    distributedFileSystemA.close();
    scheduledDeadNodeDetectorA =
            (ScheduledDeadNodeDetector) distributedFileSystemA.getClient().getDeadNodeDetector();
    Assert.assertNotNull(scheduledDeadNodeDetectorA);
    Assert.assertSame(scheduledDeadNodeDetectorA, distributedFileSystemB.getClient().getDeadNodeDetector());

    // Closing the last open file system releases the detector, and the client then returns null.
    distributedFileSystemB.close();
    ScheduledDeadNodeDetector scheduledDeadNodeDetectorB =
            (ScheduledDeadNodeDetector) distributedFileSystemB.getClient().getDeadNodeDetector();
    Assert.assertNull(scheduledDeadNodeDetectorB);

    // Opening a new file system C creates a detector again. The clients of the closed A and B then
    // report that same instance, as the two assertSame calls check.
    DistributedFileSystem distributedFileSystemC =
            (DistributedFileSystem) FileSystem.newInstance(new URI("hdfs://127.0.0.1:2025/"), conf);
    ScheduledDeadNodeDetector scheduledDeadNodeDetectorC =
            (ScheduledDeadNodeDetector) distributedFileSystemC.getClient().getDeadNodeDetector();
    scheduledDeadNodeDetectorA =
            (ScheduledDeadNodeDetector) distributedFileSystemA.getClient().getDeadNodeDetector();
    scheduledDeadNodeDetectorB =
            (ScheduledDeadNodeDetector) distributedFileSystemB.getClient().getDeadNodeDetector();

    Assert.assertSame(scheduledDeadNodeDetectorA, scheduledDeadNodeDetectorC);
    Assert.assertSame(scheduledDeadNodeDetectorB, scheduledDeadNodeDetectorC);

    distributedFileSystemC.close();
  }

  @Test
  public void testNullElementRemove() throws Exception {
    // Reuses the multiple-streams context name; the cluster provides a real data node ID for the
    // second removal.
    conf.set("dfs.client.context", "testDeadNodeDetectionInBackgroundWithMultipleStreams");
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();

    // Opened on the fixed local URI, like the other non-cluster tests, not on the cluster's own
    // file system.
    DistributedFileSystem distributedFileSystemA =
            (DistributedFileSystem) FileSystem.newInstance(new URI("hdfs://127.0.0.1:2025/"), conf);

    ScheduledDeadNodeDetector scheduledDeadNodeDetectorA =
            (ScheduledDeadNodeDetector) distributedFileSystemA.getClient().getDeadNodeDetector();

    Assert.assertNotNull(scheduledDeadNodeDetectorA);

    // create mock of DFSInputStream
    DFSInputStream DFSInputStreamMockito = Mockito.mock(DFSInputStream.class);
    // DatanodeInfo of the first datanode
    DatanodeInfo datanodeInfo = new DatanodeInfo.DatanodeInfoBuilder().setNodeID(
            cluster.getDataNodes().get(0).getDatanodeId()
    ).build();

    // remove a null node
    scheduledDeadNodeDetectorA.removeNodeFromDeadNodeDetector(DFSInputStreamMockito, (DatanodeInfo) null);
    // remove a real node
    scheduledDeadNodeDetectorA.removeNodeFromDeadNodeDetector(DFSInputStreamMockito, datanodeInfo);

  }

  @Test
  public void testDeadNodeDetectorShutdown() throws Exception {
    DistributedFileSystem distributedFileSystemA =
            (DistributedFileSystem) FileSystem.newInstance(new URI("hdfs://127.0.0.1:2025/"), conf);
    ScheduledDeadNodeDetector scheduledDeadNodeDetector =
            (ScheduledDeadNodeDetector) distributedFileSystemA.getClient().getDeadNodeDetector();
    // Both executors are running right after the client creates the detector.
    Assert.assertFalse(scheduledDeadNodeDetector.getProbingExecutorService().isShutdown());
    Assert.assertFalse(scheduledDeadNodeDetector.getScheduledExecutorService().isShutdown());

    // A single shutdown call must stop both the probing executor and the scheduled executor.
    scheduledDeadNodeDetector.shutdown();
    Assert.assertTrue(scheduledDeadNodeDetector.getProbingExecutorService().isShutdown());
    Assert.assertTrue(scheduledDeadNodeDetector.getScheduledExecutorService().isShutdown());
    distributedFileSystemA.close();
  }

  @Test
  public void testUniquePriorityBlockingBoundQueue() throws InterruptedException {
    // Capacity 3 means the fourth distinct offer below must be rejected.
    int capacity = 3;
    ScheduledDeadNodeDetector.UniquePriorityBlockingBoundQueue<String> uniquePriorityBlockingBoundQueue = new ScheduledDeadNodeDetector.UniquePriorityBlockingBoundQueue<>(capacity);

    // Testing queue bound
    Assert.assertTrue(uniquePriorityBlockingBoundQueue.offer("x860"));
    Assert.assertTrue(uniquePriorityBlockingBoundQueue.offer("x861"));
    Assert.assertTrue(uniquePriorityBlockingBoundQueue.offer("x862"));
    Assert.assertFalse(uniquePriorityBlockingBoundQueue.offer("x863"));

    //testing poll
    uniquePriorityBlockingBoundQueue.remove("x862");
    Assert.assertFalse(uniquePriorityBlockingBoundQueue.offer("x861"));

    // Polls come back in natural String order, so x860 comes before x861.
    Assert.assertEquals("x860", uniquePriorityBlockingBoundQueue.poll());
    Assert.assertEquals("x861", uniquePriorityBlockingBoundQueue.poll());

    Assert.assertEquals(0, uniquePriorityBlockingBoundQueue.size());

    // take() on the now-empty queue blocks this thread. After 100 ms it is expected to be in
    // WAITING state.
    Thread t = new Thread(() -> {
      try {
        String queueHead = uniquePriorityBlockingBoundQueue.take();
        // main-thread adds the new element
        Assert.assertEquals("x862", queueHead);
      } catch (InterruptedException e) {
        LOG.error("Check test");
      }
    });
    t.start();
    Thread.sleep(100);
    //t.take() waiting
    Assert.assertEquals(Thread.State.WAITING, t.getState());
    //offer head
    uniquePriorityBlockingBoundQueue.offer("x862");
    Thread.sleep(100);
    // verify that the queue is now empty
    Assert.assertEquals(0, uniquePriorityBlockingBoundQueue.size());

    // verify that the poll method returns null when the queue is empty
    Assert.assertNull(uniquePriorityBlockingBoundQueue.poll());
    //fill queue
    uniquePriorityBlockingBoundQueue.offer("x860");
    uniquePriorityBlockingBoundQueue.offer("x861");
    uniquePriorityBlockingBoundQueue.offer("x862");

    // Refills the queue to capacity, so this timed put of a fourth element cannot succeed. The
    // lambda expects it to throw InterruptedException.
    Thread t2 = new Thread(() -> {
      //queue is full
      Assert.assertThrows(InterruptedException.class,
              () -> uniquePriorityBlockingBoundQueue.put("x863", 10, TimeUnit.MILLISECONDS));
    });
    t2.start();
    Thread.sleep(100);

    // Offering null throws NullPointerException rather than returning false.
    Assert.assertThrows(NullPointerException.class,
            () -> uniquePriorityBlockingBoundQueue.offer(null));

  }

  @Test
  public void testCalculateCheckTimeLogic() throws Exception {
    final int numberOfChecks = 7;

    // create mock of  DatanodeInfo
    DatanodeInfo mockDataNodeInfo = Mockito.mock(DatanodeInfo.class);

    DistributedFileSystem distributedFileSystemA =
            (DistributedFileSystem) FileSystem.newInstance(new URI("hdfs://127.0.0.1:2025/"), conf);

    ScheduledDeadNodeDetector scheduledDeadNodeDetector =
            (ScheduledDeadNodeDetector) distributedFileSystemA.getClient().getDeadNodeDetector();

    long[] nextCheckTimeUpdate = new long[numberOfChecks];

    // The check starts with 0 as its second constructor argument and is fed back through the
    // detector seven times.
    ScheduledDeadNodeDetector.DatanodeCheck datanodeCheck = new ScheduledDeadNodeDetector.DatanodeCheck(mockDataNodeInfo, 0);

    for (int i = 0; i < numberOfChecks; i++) {
      // Each round passes the returned check back in, after incrementNumberOfChecks raises its
      // count. The recorded times therefore show how the next check time grows with the number of
      // checks.
      datanodeCheck = scheduledDeadNodeDetector.calculateAndSetNextTimeCheck(datanodeCheck);
      datanodeCheck.incrementNumberOfChecks();
      nextCheckTimeUpdate[i] = datanodeCheck.getNextCheckTime();
    }

    for (int i = 1; i < numberOfChecks; i++) {
      //checking if every new nextCheckTime is greater than previous
      Assert.assertTrue(nextCheckTimeUpdate[i] >= nextCheckTimeUpdate[i - 1]);
    }
    distributedFileSystemA.close();
  }

  /**
   * Writes two 128-byte chunks of '0', 256 bytes in all. With a 256-byte block size, 3 replicas
   * and a 4096-byte buffer, that is one full block. The data is flushed with hflush and the stream
   * is closed.
   */
  private static void createFile(FileSystem fs, Path filePath)
          throws IOException {
    byte[] bytes = new byte[128];
    Arrays.fill(bytes, (byte) '0');
    FSDataOutputStream out =
            fs.create(filePath, true, 4096, (short) 3, 256);
    out.write(bytes);
    out.write(bytes);
    out.hflush();
    out.close();
  }

  /**
   * Blocks the calling test until the detector reaches an expected count or a fixed time budget
   * runs out. It holds no state of its own.
   */
  public static class DeadNodeDetectorSynchronizer {

    /**
     * The loop runs while both the detected-dead count and the suspect count differ from size and
     * ticks remain. Each pass sleeps 2000 ms, so the wait is about 6 s at most. An interrupted
     * sleep does not use up a tick. The method never fails by itself; the caller's assertions
     * decide. For example, with size 3, detected 0 and suspect 3, the condition is false and it
     * returns at once.
     */
    public void startSync(DFSClient dfsClient, int size) {

      int ticks = 3;
      ScheduledDeadNodeDetector scheduledDeadNodeDetector =
              (ScheduledDeadNodeDetector) dfsClient.getDeadNodeDetector();

      // The detected-dead count is read through clearAndGetDetectedDeadNodes, and that call runs
      // again on every pass.
      while (scheduledDeadNodeDetector.clearAndGetDetectedDeadNodes().size() != size
              && scheduledDeadNodeDetector.getSuspectNodeSize() != size
              && ticks > 0) {
        try {
          Thread.sleep(2000);
          ticks -= 1;
        } catch (InterruptedException e) {
          LOG.info("DeadNodeDetectorSync failed");
        }
      }
    }
  }
}
