/*
 * Runs a DataNode with the plug-in and talks to its RDMA server over an ordinary loopback socket.
 * It checks that the server accepts a connection, stops with the DataNode, and finalizes a written
 * block only when the block arrives whole. Every message goes out as a frame of kind, index and
 * length words followed by the payload. sendHeader wraps a WRITE_BLOCK request, sendPacket wraps
 * one data packet with its checksums, and readAck takes the block id from an ack frame. Private
 * server fields are read by reflection to tell when a connection or block receiver exists.
 */
package org.apache.hadoop.hdfs.server.datanode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.RdmaUtil;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.datatransfer.Op;
import org.apache.hadoop.hdfs.protocol.datatransfer.PacketHeader;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.test.Whitebox;
import org.apache.hadoop.util.DataChecksum;
import org.junit.Test;

public class TestRdmaDataXceiverServer {
  @Test
  public void testServerAcceptsOnLoopbackAndStopsWithTheDataNode() throws Exception {
    assertTrue(RdmaUtil.isRdmaEnabled());
    int port = freeLoopbackPort();
    MiniDFSCluster cluster = startDataNode(new HdfsConfiguration(), port);
    try {
      final Object server = rdmaServer(cluster);
      try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
        // The first accepted connection is recorded under endpoint id 0; the set is read under its
        // own lock because server threads change it.
        GenericTestUtils.waitFor(() -> {
          Set<?> activeEps = (Set<?>) Whitebox.getInternalState(server, "activeEps");
          synchronized (activeEps) {
            return activeEps.contains(0);
          }
        }, 50, 10000);
      }
    } finally {
      cluster.shutdown();
    }
    // A new connection after shutdown must be refused, which shows that the listener closed with
    // the DataNode.
    try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
      fail("The RDMA port is still open after the DataNode shut down");
    } catch (IOException e) {
      // expected: the server closed its listener
    }
  }

  private static final long GEN_STAMP = 1001;
  private static final DataChecksum CHECKSUM =
      DataChecksum.newDataChecksum(DataChecksum.Type.CRC32C, 512);

  /** A client's write over the stand-in: a block is finalized and acked only when written whole. */
  @Test
  public void testBlockIsFinalizedOnlyWhenWrittenWhole() throws Exception {
    int port = freeLoopbackPort();
    Configuration conf = new HdfsConfiguration();
    // With one handler, write headers are handled one after another, so the failing header for
    // block 1 is finished before the header for block 2 is taken.
    conf.setInt("dfs.rdma.handler.count", 1);
    // The NameNode knows none of these blocks; no heartbeat in the test asks to delete them.
    conf.setLong(DFSConfigKeys.DFS_HEARTBEAT_INTERVAL_KEY, 1000);
    MiniDFSCluster cluster = startDataNode(conf, port);
    try {
      DataNode dn = cluster.getDataNodes().get(0);
      String bpid = cluster.getNamesystem().getBlockPoolId();
      final Object server = rdmaServer(cluster);
      try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
        client.setSoTimeout(20000);
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] data = new byte[512];
        data[7] = 7;

        sendHeader(out, bpid, 1);
        // The server acks the header with its block id before any packet is sent.
        assertEquals(1, readAck(in));
        sendPacket(out, 1, 0, data, false, false);
        // An empty packet marked last ends the block after 512 bytes, and the second ack comes
        // once the block is finalized.
        sendPacket(out, 1, data.length, new byte[0], false, true);
        assertEquals(1, readAck(in));
        // The block must be valid with the same length and generation stamp that the header and
        // packets gave it.
        assertTrue(dn.getFSDataset().isValidBlock(new ExtendedBlock(bpid, 1, 512, GEN_STAMP)));

        // The replica of block 1 exists, so this header fails; the one handler takes the next.
        sendHeader(out, bpid, 1);
        sendHeader(out, bpid, 2);
        assertEquals(2, readAck(in));

        // The checksum of block 2's only chunk is altered, so the receiver must not finalize the
        // block.
        sendPacket(out, 2, 0, data, true, false);
        sendPacket(out, 2, data.length, new byte[0], false, true);
        final Map<?, ?> blocks = (Map<?, ?>) Whitebox.getInternalState(server, "blockToReceiverId");
        // The server drops the block from blockToReceiverId when its receiver ends, and waiting
        // for that keeps the check below from running while the packet is still being handled.
        GenericTestUtils.waitFor(() -> !blocks.containsKey(2L), 50, 10000);
        assertFalse("A block with a bad checksum was finalized",
            dn.getFSDataset().isValidBlock(new ExtendedBlock(bpid, 2, 512, GEN_STAMP)));
      }
    } finally {
      cluster.shutdown();
    }
  }

  /**
   * Binds port 0 on loopback and closes the socket, which gives a port that was free at that
   * moment.
   */
  private static int freeLoopbackPort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** One DataNode with the plug-in, whose RDMA server listens on port. */
  private static MiniDFSCluster startDataNode(Configuration conf, int port) throws IOException {
    conf.set(DFSConfigKeys.DFS_DATANODE_PLUGINS_KEY, DataNodePlugin.class.getName());
    // The port must be in the configuration before the cluster is built, because the DataNode and
    // its plug-in start during the build.
    conf.setInt("dfs.datanode.rdma.port", port);
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    cluster.waitActive();
    return cluster;
  }

  private static Object rdmaServer(MiniDFSCluster cluster) {
    // The DataNode's first plug-in is the one configured in startDataNode, and its rdmaServer
    // field holds the server.
    return Whitebox.getInternalState(((List<?>) Whitebox.getInternalState(
        cluster.getDataNodes().get(0), "plugins")).get(0), "rdmaServer");
  }

  /** One message of the stand-in's framing: kind 0 (data), index 0, length, then the payload. */
  private static void sendFrame(DataOutputStream out, byte[] payload) throws IOException {
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(payload.length);
    out.write(payload);
    out.flush();
  }

  private static void sendHeader(DataOutputStream out, String bpid, long blockId)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream header = new DataOutputStream(bytes);
    // The request fields follow in the order the server reads them: a leading short, the op, block
    // id, generation stamp, pool id, stage, client flag and name, source flag, target count,
    // token, checksum header, lazy persist flag, and then one storage type.
    header.writeShort(28);
    Op.WRITE_BLOCK.write(header);
    header.writeLong(blockId);
    header.writeLong(GEN_STAMP);
    Text.writeString(header, bpid);
    header.writeInt(0); // stage
    header.writeBoolean(true); // from a client
    Text.writeString(header, "DFSClient_test");
    header.writeBoolean(false); // no source DataNode
    header.writeInt(0); // no targets
    new Token<>().write(header);
    CHECKSUM.writeHeader(header);
    header.writeBoolean(false); // no lazy persist
    header.writeInt(1);
    WritableUtils.writeEnum(header, StorageType.DISK);
    // The payload starts with the word 10 and the total length, which counts the 8 bytes of these
    // two words plus the request body.
    ByteBuffer message = ByteBuffer.allocate(8 + bytes.size());
    message.putInt(10).putInt(8 + bytes.size()).put(bytes.toByteArray());
    sendFrame(out, message.array());
  }

  private static void sendPacket(DataOutputStream out, long blockId, long offset, byte[] data,
      boolean badChecksum, boolean last) throws IOException {
    // CRC32C over 512-byte chunks gives one 4-byte checksum per chunk, so the 512-byte data needs
    // one checksum and the empty last packet needs none.
    byte[] sums = new byte[data.length == 0 ? 0 : CHECKSUM.getChecksumSize()];
    CHECKSUM.calculateChunkedSums(data, 0, data.length, sums, 0);
    if (badChecksum) {
      // Changing one checksum byte leaves the data intact but makes it fail verification.
      sums[0]++;
    }
    // The packet length counts its own 4-byte field plus checksums and data, so a 512-byte packet
    // has length 4 + 4 + 512 = 520; the last packet takes sequence number 1.
    PacketHeader header = new PacketHeader(4 + sums.length + data.length, offset,
        last ? 1 : 0, last, data.length, false);
    // 12 bytes come before the packet header: the kind word, 2 for the last packet and 1
    // otherwise, and the 8-byte block id.
    ByteBuffer message = ByteBuffer.allocate(12 + header.getSerializedSize() + sums.length
        + data.length);
    message.putInt(last ? 2 : 1).putLong(blockId);
    header.putInBuffer(message);
    message.put(sums).put(data);
    sendFrame(out, message.array());
  }

  /** Reads one ack frame of the stand-in and answers the block id it carries. */
  private static long readAck(DataInputStream in) throws IOException {
    // An ack frame must be of kind 1; its index word is skipped, and its payload starts with the
    // block id.
    assertEquals(1, in.readInt());
    in.readInt();
    byte[] ack = new byte[in.readInt()];
    in.readFully(ack);
    return ByteBuffer.wrap(ack).getLong();
  }
}
