package org.apache.hadoop.hdfs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.fs.CanSetDropBehind;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.Syncable;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.NSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.SnapshotAccessControlException;
import org.apache.hadoop.hdfs.protocol.UnresolvedPathException;
import org.apache.hadoop.hdfs.protocol.datatransfer.BlockConstructionStage;
import org.apache.hadoop.hdfs.protocol.datatransfer.DataTransferProtocol;
import org.apache.hadoop.hdfs.protocol.datatransfer.IOStreamPair;
import org.apache.hadoop.hdfs.protocol.datatransfer.Op;
import org.apache.hadoop.hdfs.protocol.datatransfer.PacketHeader;
import org.apache.hadoop.hdfs.protocol.datatransfer.PipelineAck;
import org.apache.hadoop.hdfs.protocol.datatransfer.Sender;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos;
import org.apache.hadoop.hdfs.protocolPB.PBHelper;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenIdentifier;
import org.apache.hadoop.hdfs.server.blockmanagement.BlockStoragePolicySuite;
import org.apache.hadoop.hdfs.server.datanode.CachingStrategy;
import org.apache.hadoop.hdfs.server.namenode.NotReplicatedYetException;
import org.apache.hadoop.hdfs.server.namenode.SafeModeException;
import org.apache.hadoop.io.EnumSetWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.net.SocketInputWrapper;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Daemon;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Time;

/****************************************************************
 * RdmaDFSOutputStream creates files from a stream of bytes.
 * <p/>
 * Data written by the client is broken up into packets made of
 * chunks, each with an associated checksum. Full packets are
 * enqueued and picked up by the DataStreamer thread, which sends
 * them to the datanodes over RDMA and waits for the ack of the
 * last packet in each block.
 ****************************************************************/
@InterfaceAudience.Private
public class RdmaDFSOutputStream extends DFSOutputStream
    implements CanSetDropBehind, Syncable {
  /**
   * Kept as a field so the RDMA paths can cast it to RdmaDFSClient for its buffers, connection,
   * endpoint calls, ackList and stream maps. Every RDMA branch below assumes that cast succeeds.
   */
  private final DFSClient dfsClient;
  /**
   * Threshold in milliseconds. waitForAck and ResponseProcessor log a warning when a single wait
   * or ack read takes longer than this.
   */
  private final long slowAckThreshold;

  /**
   * waitForQueueSpace blocks while the queued plus unacknowledged packets exceed this count. The
   * check happens before the enqueue, so with one writer at most 65 packets sit in a queue pair:
   * 64 passes the check and the enqueue makes 65.
   */
  private static final int MAX_PACKETS_IN_FLIGHT = 64;

  /**
   * Closed and reset to null by closeStreamer in TCP mode and by closeStreams.
   */
  private Socket socket;
  // closed is accessed by different threads under different locks.
  private volatile boolean closed = false;

  /**
   * Not final because the Code(String) override replaces it after construction.
   */
  private String src;
  private final long fileId;
  private final long blockSize;
  private final DataChecksum checksum;
  /**
   * Either 0 or 1. setupPipeline appends it to the client name sent in the RDMA write header, as
   * "name:index".
   */
  private final int randomPipelineIndex;
  // both dataQueue and ackQueue are protected by dataQueue lock
  private final LinkedList<Packet> dataQueue = new LinkedList<Packet>();
  /**
   * In TCP mode, holds packets that have been sent but not yet acknowledged. ResponseProcessor
   * removes the head when its ack arrives, and processDatanodeError moves the whole list back to
   * the front of dataQueue so the packets are sent again in order.
   */
  private final LinkedList<Packet> ackQueue = new LinkedList<Packet>();
  /**
   * The packet being filled by writeChunk. It is null between an enqueue and the next allocation,
   * and enqueueCurrentPacket does nothing while it is null.
   */
  private Packet currentPacket = null;
  private DataStreamer streamer;
  /**
   * Seqnos start at 0. The value -1 in lastQueuedSeqno and lastAckedSeqno means that nothing has
   * been queued or acknowledged yet.
   */
  private long nextSeqno = 0;
  private long lastQueuedSeqno = -1;
  private long lastAckedSeqno = -1;
  /**
   * Reset to 0 when a block fills up. In append mode it starts at the size of the existing last
   * block.
   */
  private long bytesCurBlock = 0; // bytes written in current block
  private int packetSize = 0; // write packet size, not including the header.
  private int chunksPerPacket = 0;
  /**
   * setLastException keeps only the first error (compareAndSet against null). checkClosed throws
   * whatever is stored, and close consumes it with getAndSet(null), so the error is rethrown
   * exactly once there.
   */
  private final AtomicReference<IOException> lastException = new AtomicReference<IOException>();
  /**
   * Milliseconds that rdmaRun sleeps at the end of each loop pass when nonzero. The setter is
   * meant for tests.
   */
  private long artificialSlowdown = 0;
  /**
   * flushOrSync compares this with bytesCurBlock to skip a flush when nothing new was written
   * since the last one. It is reset to 0 at each block boundary.
   */
  private long lastFlushOffset = 0; // offset when flush was invoked
  // persist blocks on namenode
  private final AtomicBoolean needsFsync = new AtomicBoolean(false);
  /**
   * True while the first chunk after an append is filling the partial checksum chunk left at the
   * end of the file. writeChunk clears it once bytesCurBlock reaches a checksum boundary.
   */
  private volatile boolean appendChunk = false;   // appending to existing partial block
  private long initialLen = 0;   // at time of file open
  private final Progressable progress;
  private final short replication; // replication factor of file

  private boolean syncBlock; // is user closing file or just block

  /**
   * CachingStrategy objects are replaced, not modified: setDropBehind swaps in a new instance with
   * compareAndSet.
   */
  private final AtomicReference<CachingStrategy> cachingStrategy;
  /**
   * Set by ResponseProcessor when the fault injector fails a last packet.
   * setupPipelineForAppendOrRecovery then pauses 2000 ms after rebuilding the pipeline and clears
   * the flag.
   */
  private boolean injectedFailure = false;
  /**
   * Built once in the static initializer and shared by all streams. isLazyPersist looks up the
   * LAZY_PERSIST policy in it.
   */
  private static final BlockStoragePolicySuite blockStoragePolicySuite;

  /**
   * 0 means rdmaRun has to allocate a new block and send its write header before the next packet
   * can go out. setupPipeline sets it to 1 after the header is sent, and rdmaRun sets it back to 0
   * after the last packet of a block.
   */
  private int rdmaConnected = 0;
  // 0 = TCP transfer, 1 = RDMA transfer
  private int transferMode = 0;
  /**
   * Counts the packets sent in the current block. It is reset when a new block is set up, and
   * every 64th count triggers a blocking send in rdmaRun.
   */
  private int packetCount = 0;
  long sendTime = 0L;
  long ackTime = 0L;

  /**
   * Static, so one lock guards the rotating buffer index RdmaDFSClient.protocolVersion across all
   * streams in the process. Packet constructors, nextPacketSlot and finalizeEndpoints take it.
   */
  private static final Object indexLock;
  /**
   * RDMA counterpart of dataQueue, guarded by its own monitor. Writers wait on it for space and
   * the streamer waits on it for data.
   */
  private LinkedList<Packet> rdmaDataQueue = new LinkedList<Packet>();
  /**
   * In RDMA mode, this holds only the last packet of each block. processRdmaAck drains it when the
   * block's ack arrives, and waitForAck waits on its monitor until lastAckedSeqno catches up.
   */
  private LinkedList<Packet> rdmaAckQueue = new LinkedList<Packet>();
  /**
   * setupPipeline assigns the client's shared connection here. The repParEnabled send and poll
   * paths use its id.
   */
  private IBClientConnection ibConnection = null;
  /**
   * Filled by ucrEpPollingPar. The scanning loops read at most 8 entries and stop at the first -1.
   */
  private int pollResults[] = new int[8];
  /**
   * Maps a key made of the datanode host name followed by its RDMA port to the endpoint id
   * returned by ucrExchangeEp, so each datanode endpoint is exchanged once per stream.
   */
  private Map<String, Integer> endpointIds = new Hashtable<String, Integer>();
  /**
   * Keys of the endpoints this stream created, in creation order. close hands them to
   * finalizeEndpoints.
   */
  private Deque<String> newEndpointKeys = new LinkedList<String>();
  private static final int TCP_TRANSFER = 0;
  static int defaultPort;
  static String defaultHost;
  static String defaultAddress;
  static String defaultName;
  /**
   * Key of this stream in the client's outputStreams and the value that setupPipeline maps block
   * ids to in blkIdToStreamId. It stays 0 unless setStreamId is called.
   */
  private int streamId = 0;
  /**
   * processRdmaAck removes this block id from the client's blkIdToStreamId once a block's data ack
   * has been consumed.
   */
  long pendingBlockId = 0L;
  /**
   * setupPipeline and processRdmaAck each wait on this list until it is non-empty and then remove
   * one entry: one for the header ack of a block and one for its data ack.
   */
  LinkedList<Integer> rdmaAckResults = new LinkedList<Integer>();

  static {
    // The policy suite is created once per class load rather than once per stream.
    blockStoragePolicySuite = BlockStoragePolicySuite.createDefaultSuite();
    indexLock = new Object();
    defaultPort = 1234;
  }

  /**
   * setupPipeline reads the id when it registers a block in blkIdToStreamId, and completeFile uses
   * it to remove this stream from outputStreams. It should therefore be set before the streamer
   * sends its first header.
   */
  void setStreamId (int streamId) {
    this.streamId = streamId;
    DFSClient.LOG.info("Stream Id = " + this.streamId);
  }

  /**
   * Create a socket for a write pipeline
   *
   * @param first   the first datanode
   * @param length  the pipeline length
   * @param client  client
   * @return the socket connected to the first datanode
   */
  static Socket createSocket(DatanodeInfo first, int length,
                             DFSClient client) throws IOException {

    String dnAddr = first.getXferAddr(client.getConf().p);
    if (DFSClient.LOG.isDebugEnabled()) {
      DFSClient.LOG.debug("Connecting to datanode " + dnAddr);
    }
    // The socket is connected first, and only then are the read timeout and a fixed 131072-byte
    // send buffer applied. transfer calls this with a length of 2 for the replica-copy connection.
    InetSocketAddress isa = NetUtils.createSocketAddr(dnAddr);
    Socket sock = client.F.createSocket();
    int timeoutValue = client.V(length);
    NetUtils.connect(sock, isa, client.V(), client.getConf().c);
    sock.setSoTimeout(timeoutValue);
    sock.setSendBufferSize(131072);
    if (DFSClient.LOG.isDebugEnabled()) {
      DFSClient.LOG.debug("Send buf size " + sock.getSendBufferSize());
    }
    return sock;
  }

  @Override
  protected void checkClosed() throws IOException {
    // Repeated calls throw the same stored exception, because it is not cleared here. When nothing
    // is stored, a fresh ClosedChannelException is thrown.
    if (closed) {
      final IOException e = lastException.get();
      throw e != null ? e : new ClosedChannelException();
    }
  }

  @Override
  @VisibleForTesting
  public synchronized DatanodeInfo[] getPipeline() {
    // Returns null when there is no streamer or no current pipeline. Otherwise it returns a new
    // array, so callers cannot change the streamer's nodes array.
    if (streamer == null) {
      return null;
    }
    DatanodeInfo[] currentNodes = streamer.getNodes();
    if (currentNodes == null) {
      return null;
    }
    DatanodeInfo[] value = new DatanodeInfo[currentNodes.length];
    for (int i = 0; i < currentNodes.length; i++) {
      value[i] = currentNodes[i];
    }
    return value;
  }

  /**
   * Construct a new output stream for creating a file.
   */
  private RdmaDFSOutputStream(DFSClient dfsClient, String src,
                              Progressable progress, HdfsFileStatus stat, DataChecksum checksum)
      throws IOException {
    super(dfsClient, src, progress, stat, checksum);
    this.dfsClient = dfsClient;
    this.src = src;
    this.fileId = stat.getFileId();
    this.blockSize = stat.getBlockSize();
    this.replication = stat.getReplication();
    this.progress = progress;
    this.cachingStrategy = new AtomicReference<CachingStrategy>(
        dfsClient.getDefaultWriteCachingStrategy());
    if ((progress != null) && DFSClient.LOG.isDebugEnabled()) {
      DFSClient.LOG.debug(
          "Set non-null progress callback on DFSOutputStream " + src);
    }

    // nextInt(2) returns 0 or 1, so randomPipelineIndex is one of those two values.
    this.randomPipelineIndex = new Random().nextInt(2) + 0;
    // Every constructor chains to this one, so streams built by the create methods take the RDMA
    // branches of enqueueCurrentPacket, waitForQueueSpace, waitForAck, closeStreamer and Packet.
    this.transferMode = 1;

    final int bytesPerChecksum = checksum.getBytesPerChecksum();
    // The size check runs before the modulo, so a bytesPerChecksum of 0 is rejected without
    // dividing by zero. Example: 512 bytes per checksum with a 1000-byte block gives 1000 % 512 =
    // 488, which throws; a 134217728-byte block divides evenly and passes.
    if (bytesPerChecksum < 1 || blockSize % bytesPerChecksum != 0) {
      throw new IOException("io.bytes.per.checksum(" + bytesPerChecksum +
          ") and blockSize(" + blockSize +
          ") do not match. " + "blockSize should be a " +
          "multiple of io.bytes.per.checksum");

    }
    this.checksum = checksum;
    this.slowAckThreshold = dfsClient.getConf().w;
  }

  /**
   * Construct a new output stream for creating a file.
   */
  private RdmaDFSOutputStream(DFSClient dfsClient, String src, HdfsFileStatus stat,
                              EnumSet<CreateFlag> flag, Progressable progress,
                              DataChecksum checksum, String[] favoredNodes) throws IOException {
    this(dfsClient, src, progress, stat, checksum);
    // SYNC_BLOCK in the create flags is copied to the end-of-block packets that writeChunk and
    // close build, so closing a block also requests a sync.
    this.syncBlock = flag.contains(CreateFlag.SYNC_BLOCK);

    // Sizes the first packets before any data is written. Later packets are resized in writeChunk
    // as the block fills.
    computePacketChunkSize(dfsClient.getConf().L,
        checksum.getBytesPerChecksum());

    streamer = new DataStreamer(stat);
    // Favored nodes are passed on only when the array has entries. addBlock forwards them with
    // every block request.
    if (favoredNodes != null && favoredNodes.length != 0) {
      streamer.setFavoredNodes(favoredNodes);
    }
  }

  static RdmaDFSOutputStream create(DFSClient dfsClient, String src,
                                    FsPermission permission, EnumSet<CreateFlag> flag, boolean createParent,
                                    short replication, long blockSize, Progressable progress, int buffersize,
                                    DataChecksum checksum, String[] favoredNodes) throws IOException {
    final HdfsFileStatus stat;
    try {
      // On a RemoteException, the listed types are unwrapped into local exceptions. A failure of
      // any other type is rethrown as the RemoteException itself.
      stat = dfsClient.I.create(src, permission, dfsClient.S,
          new EnumSetWritable<CreateFlag>(flag), createParent, replication,
          blockSize, V);
    } catch (RemoteException e) {
      throw e.unwrapRemoteException(AccessControlException.class,
          DSQuotaExceededException.class,
          FileAlreadyExistsException.class,
          FileNotFoundException.class,
          ParentNotDirectoryException.class,
          NSQuotaExceededException.class,
          SafeModeException.class,
          UnresolvedPathException.class,
          SnapshotAccessControlException.class);
    }
    // The streamer thread is started before the stream is returned, so the caller can write at
    // once.
    final RdmaDFSOutputStream out = new RdmaDFSOutputStream(dfsClient, src, stat,
        flag, progress, checksum, favoredNodes);
    out.startStreamer();
    return out;
  }

  static RdmaDFSOutputStream create(DFSClient dfsClient, String src,
                                    FsPermission permission, EnumSet<CreateFlag> flag, boolean createParent,
                                    short replication, long blockSize, Progressable progress, int buffersize,
                                    DataChecksum checksum) throws IOException {
    // Same as the full create method, with no favored nodes.
    return create(dfsClient, src, permission, flag, createParent, replication,
        blockSize, progress, buffersize, checksum, null);
  }

  private RdmaDFSOutputStream(DFSClient dfsClient, String src, Progressable progress,
                              LocatedBlock lastBlock, HdfsFileStatus stat, DataChecksum checksum) throws IOException {
    this(dfsClient, src, progress, stat, checksum);
    // Records the file length at open time for getInitialLen.
    initialLen = stat.getLen();

    // With a last block, writing continues inside it: bytesCurBlock starts at that block's size,
    // and the append DataStreamer sets the packet sizes. Without one, the stream sizes packets as
    // for a new file and starts a new block.
    if (lastBlock != null) {
      // indicate that we are appending to an existing block
      bytesCurBlock = lastBlock.getBlockSize();
      streamer = new DataStreamer(lastBlock, stat, checksum.getBytesPerChecksum());
    } else {
      computePacketChunkSize(dfsClient.getConf().L,
          checksum.getBytesPerChecksum());
      streamer = new DataStreamer(stat);
    }
  }

  static RdmaDFSOutputStream create(DFSClient dfsClient, String src,
                                    int buffersize, Progressable progress, LocatedBlock lastBlock,
                                    HdfsFileStatus stat, DataChecksum checksum) throws IOException {
    // Append counterpart of create: builds the stream for the existing last block and starts the
    // streamer before returning.
    final RdmaDFSOutputStream out = new RdmaDFSOutputStream(dfsClient, src, progress,
        lastBlock, stat, checksum);
    out.startStreamer();
    return out;
  }

  public static void closeRdma() {
  }

  private static boolean isLazyPersist(HdfsFileStatus stat) {
    // Returns false when the suite has no LAZY_PERSIST policy. Otherwise it compares the policy id
    // with the file's storage policy.
    final BlockStoragePolicy p = blockStoragePolicySuite.getPolicy(
        "LAZY_PERSIST");
    return p != null && stat.getStoragePolicy() == p.getId();
  }

  /**
   * Compute packet size and chunk num.
   */
  private void computePacketChunkSize(int psize, int csize) {
    // Each chunk carries its data plus one checksum, and a packet holds at least one chunk.
    // Example: psize 65536, 512-byte chunks and a 4-byte checksum give chunkSize 516,
    // chunksPerPacket 127 and packetSize 65532. A psize of 0 still gives one chunk.
    final int chunkSize = csize + checksum.getChecksumSize();
    chunksPerPacket = Math.max(psize / chunkSize, 1);
    packetSize = chunkSize * chunksPerPacket;
    if (DFSClient.LOG.isDebugEnabled()) {
      DFSClient.LOG.debug("computePacketChunkSize: src=" + src +
          ", chunkSize=" + chunkSize +
          ", chunksPerPacket=" + chunksPerPacket +
          ", packetSize=" + packetSize);
    }
  }

  /**
   * Callers hold this stream's monitor (writeChunk, flushOrSync, close, queueAndWaitForAck), so
   * currentPacket does not change underneath. The queue is chosen by transferMode, and notifyAll
   * wakes the streamer waiting for data as well as writers waiting for space or acks.
   */
  private void enqueueCurrentPacket() {
    if (transferMode == TCP_TRANSFER) {
      synchronized (dataQueue) {
        if (currentPacket == null) return;
        dataQueue.addLast(currentPacket);
        lastQueuedSeqno = currentPacket.seqno;
        if (DFSClient.LOG.isDebugEnabled()) {
          DFSClient.LOG.debug("Queued packet " + currentPacket.seqno);
        }
        currentPacket = null;
        dataQueue.notifyAll();
      }
    } else if (transferMode == 1) {
      synchronized (rdmaDataQueue) {
        if (currentPacket == null) return;
        rdmaDataQueue.addLast(currentPacket);
        lastQueuedSeqno = currentPacket.seqno;
        if (DFSClient.LOG.isDebugEnabled()) {
          DFSClient.LOG.debug("Queued packet " + currentPacket.seqno);
        }
        currentPacket = null;
        rdmaDataQueue.notifyAll();
      }
    }
  }

  /**
   * The packet is queued only after room is made and checkClosed passes. An interrupt ends the
   * wait early but keeps the thread's interrupt status, and the packet is queued anyway.
   */
  private void waitForQueueSpace() throws IOException {
    try {
      if (transferMode == TCP_TRANSFER) {
        synchronized (dataQueue) {
          while (!closed && dataQueue.size() + ackQueue.size() > MAX_PACKETS_IN_FLIGHT) {
            try {
              dataQueue.wait();
            } catch (InterruptedException e) {
              // Stop waiting, keep the interrupt status and still queue the
              // current packet.
              Thread.currentThread().interrupt();
              break;
            }
          }
        }
      } else {
        synchronized (rdmaDataQueue) {
          while (!closed && rdmaDataQueue.size() + rdmaAckQueue.size() > MAX_PACKETS_IN_FLIGHT) {
            try {
              rdmaDataQueue.wait();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              break;
            }
          }
        }
      }

      checkClosed();
      enqueueCurrentPacket();
    } catch (ClosedChannelException e) {
    }
  }

  @Override
  protected synchronized void writeChunk(byte[] b, int offset, int len,
                                         byte[] checksum, int ckoff, int cklen) throws IOException {
    dfsClient.B();
    checkClosed();

    // A chunk may be shorter than bytesPerChecksum, for example the final partial chunk, but never
    // longer. The checksum length must be 0 or exactly one checksum.
    final int bytesPerChecksum = this.checksum.getBytesPerChecksum();
    if (len > bytesPerChecksum) {
      throw new IOException("writeChunk() buffer size is " + len +
          " is larger than supported  bytesPerChecksum " +
          bytesPerChecksum);
    }
    if (cklen != 0 && cklen != getChecksumSize()) {
      throw new IOException("writeChunk() checksum size is supposed to be " +
          this.checksum.getChecksumSize() +
          " but found to be " + checksum.length);
    }

    if (currentPacket == null) {
      // A new packet starts at the current block offset, so its offsetInBlock is the number of
      // bytes in the block before its first chunk.
      currentPacket = new Packet(packetSize, chunksPerPacket, bytesCurBlock);
      if (DFSClient.LOG.isDebugEnabled()) {
        DFSClient.LOG.debug("DFSClient writeChunk allocating new packet seqno=" +
            currentPacket.seqno +
            ", src=" + src +
            ", packetSize=" + packetSize +
            ", chunksPerPacket=" + chunksPerPacket +
            ", bytesCurBlock=" + bytesCurBlock);
      }
    }

    currentPacket.writeChecksum(checksum, ckoff, cklen);
    currentPacket.writeData(b, offset, len);
    currentPacket.numChunks++;
    // bytesCurBlock counts only data bytes, not checksums. It decides both when the block is full
    // and the offset of the next packet.
    bytesCurBlock += len;

    // If packet is full, enqueue it for transmission
    if (currentPacket.numChunks == currentPacket.maxChunks ||
        bytesCurBlock == blockSize) {
      if (DFSClient.LOG.isDebugEnabled()) {
        DFSClient.LOG.debug("DFSClient writeChunk packet full seqno=" +
            currentPacket.seqno +
            ", src=" + src +
            ", bytesCurBlock=" + bytesCurBlock +
            ", blockSize=" + blockSize +
            ", appendChunk=" + appendChunk);
      }
      // Queues the full packet, possibly blocking for space, and leaves currentPacket null for the
      // next chunk.
      waitForQueueSpace();

      // Once the partial chunk of a reopened file is filled up,
      // generate full checksum chunks from now on.
      if (appendChunk && bytesCurBlock % bytesPerChecksum == 0) {
        appendChunk = false;
        resetChecksumBufSize();
      }

      if (!appendChunk) {
        // Later packets never run past the block end. Example: with 32768 bytes left in the block
        // and a larger configured size, psize is 32768, which gives 63 chunks of 516 bytes.
        int psize = Math.min((int) (blockSize - bytesCurBlock), dfsClient.getConf().L);
        computePacketChunkSize(psize, bytesPerChecksum);
      }
      // at a block boundary, send an empty packet to mark the end of
      // the block and reset bytesCurBlock.
      if (bytesCurBlock == blockSize) {
        // The end-of-block marker carries no data (size 0, no chunks). It is queued before the
        // offsets reset, so it still records the full block size as its offset.
        currentPacket = new Packet(0, 0, bytesCurBlock);
        currentPacket.lastPacketInBlock = true;
        currentPacket.syncBlock = syncBlock;
        waitForQueueSpace();
        bytesCurBlock = 0;
        lastFlushOffset = 0;
      }
    }
  }

  @Override
  @Deprecated
  public void sync() throws IOException {
    // Deprecated alias that performs an hflush.
    hflush();
  }

  @Override
  public void hflush() throws IOException {
    // A plain flush: no sync flag on the packet and no length update unless a new block needs
    // fsync.
    flushOrSync(false, EnumSet.noneOf(HdfsDataOutputStream.SyncFlag.class));
  }

  @Override
  public void hsync() throws IOException {
    hsync(EnumSet.noneOf(HdfsDataOutputStream.SyncFlag.class));
  }

  @Override
  public void hsync(EnumSet<HdfsDataOutputStream.SyncFlag> syncFlags) throws IOException {
    // Same path as hflush, but the queued packet has syncBlock set so the datanodes are asked to
    // sync it.
    flushOrSync(true, syncFlags);
  }

  private void flushOrSync(boolean isSync, EnumSet<HdfsDataOutputStream.SyncFlag> syncFlags)
      throws IOException {
    dfsClient.B();
    checkClosed();
    try {
      long toWaitFor;
      long lastBlockLength = -1L;
      boolean updateLength = syncFlags.contains(HdfsDataOutputStream.SyncFlag.UPDATE_LENGTH);
      // The snapshot, the partial-chunk flush and the enqueue all happen under this stream's
      // monitor, so no writeChunk can interleave between them.
      synchronized (this) {
        // record the state of the stream before flushing
        long saveOffset = bytesCurBlock;
        Packet oldCurrentPacket = currentPacket;
        // flush checksum buffer, but keep checksum buffer intact
        flushBuffer(true, true);

        if (DFSClient.LOG.isDebugEnabled()) {
          DFSClient.LOG.debug(
              "DFSClient flush() : saveOffset " + saveOffset
                  + " bytesCurBlock " + bytesCurBlock
                  + " lastFlushOffset " + lastFlushOffset);
        }
        // Flush only if we haven't already flushed till this offset.
        if (lastFlushOffset != bytesCurBlock) {
          // If writes only move forward, a changed offset can only be larger than the last flush
          // offset.
          assert bytesCurBlock > lastFlushOffset;
          // record the valid offset of this flush
          lastFlushOffset = bytesCurBlock;
          // Even with no buffered data left, a sync request needs a packet that carries the
          // syncBlock flag, so an empty one is created at the current offset.
          if (isSync && currentPacket == null) {
            // Nothing to send right now, but sync was requested.
            currentPacket = new Packet(packetSize, chunksPerPacket, bytesCurBlock);
          }
        } else {
          assert oldCurrentPacket == null :
              "Empty flush should not occur with a currentPacket";
          // At bytesCurBlock 0 there is nothing in the block to sync, so no packet is sent.
          if (isSync && bytesCurBlock > 0) {
            // The block was partially written and sync was requested,
            // so send an empty sync packet.
            currentPacket = new Packet(packetSize, chunksPerPacket, bytesCurBlock);
          } else {
            currentPacket = null;
          }
        }

        if (currentPacket != null) {
          currentPacket.syncBlock = isSync;
          waitForQueueSpace();
        }
        // Restore the offset of the last full chunk that was flushed.
        bytesCurBlock = saveOffset;
        // Snapshot of the last queued seqno taken inside the lock, so writes that arrive later do
        // not extend this flush's wait.
        toWaitFor = lastQueuedSeqno;
      }

      // Only the TCP branch waits here for the pipeline ack.
      if (transferMode == TCP_TRANSFER) {
        waitForAck(toWaitFor);
      }

      // The length is read only when an fsync will be sent; otherwise it stays -1.
      if (updateLength || needsFsync.get()) {
        synchronized (this) {
          if (streamer != null && streamer.block != null) {
            lastBlockLength = streamer.block.getNumBytes();
          }
        }
      }
      // If 1) any new blocks were allocated since the last flush, or 2) to
      // update length in NN is required, then persist block locations on
      // namenode.
      if (needsFsync.getAndSet(false) || updateLength) {
        try {
          // The fsync request carries lastBlockLength, which is -1 when neither UPDATE_LENGTH nor
          // a pending fsync asked for it.
          dfsClient.I.fsync(src, fileId,
              dfsClient.S, lastBlockLength);
        } catch (IOException ioe) {
          DFSClient.LOG.warn("Unable to persist blocks in hflush for " +
              src, ioe);
          // If we got an error here, it might be because some other thread called
          // close before our hflush completed. In that case, we should throw an
          // exception that the stream is closed.
          checkClosed();
          // If we aren't closed but failed to sync, we should expose that to the
          // caller.
          throw ioe;
        }
      }

      synchronized(this) {
        // Marks that the file has been flushed. setupPipelineForAppendOrRecovery passes this to
        // the replace-datanode policy check.
        if (streamer != null) {
          streamer.setHflush();
        }
      }
    } catch (InterruptedIOException interrupt) {
      // This kind of error doesn't mean that the stream itself is broken - just the
      // flushing thread got interrupted. So, we shouldn't close down the writer,
      // but instead just propagate the error
      throw interrupt;
    } catch (IOException e) {
      DFSClient.LOG.warn("Error while syncing", e);
      synchronized (this) {
        if (!closed) {
          // Any other flush failure is stored as the stream's error and stops the streamer with an
          // interrupt. Later calls then fail in checkClosed.
          lastException.set(new IOException("IOException flush:" + e));
          closeStreamer(true);
        }
      }
      throw e;
    }
  }

  /**
   * @deprecated use {@link HdfsDataOutputStream#getCurrentBlockReplication()}.
   */
  @Override
  @Deprecated
  public synchronized int getNumCurrentReplicas() throws IOException {
    // Deprecated alias of getCurrentBlockReplication.
    return getCurrentBlockReplication();
  }

  /**
   * Note that this is not a public API;
   * use {@link HdfsDataOutputStream#getCurrentBlockReplication()} instead.
   *
   * @return the number of valid replicas of the current block
   */
  @Override
  public synchronized int getCurrentBlockReplication() throws IOException {
    dfsClient.B();
    checkClosed();
    // Returns the file's replication factor when no pipeline exists. Otherwise it returns the
    // current node count, which can be lower after bad nodes are dropped during recovery.
    if (streamer == null) {
      return replication;  // no pipeline, return repl factor of file
    }
    DatanodeInfo[] currentNodes = streamer.getNodes();
    if (currentNodes == null) {
      return replication;  // no pipeline, return repl factor of file
    }
    return currentNodes.length;
  }

  private void queueAndWaitForAck() throws IOException {
    long toWaitFor;
    // The target seqno is read under the monitor right after the enqueue; the wait for it runs
    // after this block.
    synchronized (this) {
      dfsClient.B();
      checkClosed();
      enqueueCurrentPacket();
      toWaitFor = lastQueuedSeqno;
    }
    waitForAck(toWaitFor);
  }

  /**
   * Returns once lastAckedSeqno reaches toWaitFor or the stream is closed. A closed stream with a
   * stored error makes checkClosed throw that error.
   */
  private void waitForAck(long toWaitFor) throws IOException {
    if (transferMode == TCP_TRANSFER) {
      if (DFSClient.LOG.isDebugEnabled()) {
        DFSClient.LOG.debug("Waiting for ack for: " + toWaitFor);
      }
      long start = Time.monotonicNow();
      try {
        synchronized (dataQueue) {
          while (!closed) {
            checkClosed();
            if (lastAckedSeqno >= toWaitFor) {
              break;
            }
            try {
              // The 1000 ms timeout makes the loop recheck closed and the ack counter even if a
              // notify is missed. An interrupt ends the wait with InterruptedIOException.
              dataQueue.wait(1000); // when we receive an ack, we notify on dataQueue
            } catch (InterruptedException ie) {
              throw new InterruptedIOException(
                  "Interrupted while waiting for data to be acknowledged by pipeline");
            }
          }
        }
        checkClosed();
      } catch (ClosedChannelException e) {
      }
      long duration = Time.monotonicNow() - start;
      // Slow waits are logged but still succeed.
      if (duration > slowAckThreshold) {
        DFSClient.LOG.warn("Slow waitForAckedSeqno took " + duration
            + "ms (threshold=" + slowAckThreshold + "ms)");
      }
    } else if (transferMode == 1) {
      // In RDMA mode, processRdmaAck advances lastAckedSeqno and notifies this monitor.
      // stopStreamer and the streamer's error path also notify it so the loop can see closed.
      synchronized (rdmaAckQueue) {
        while (!closed) {
          checkClosed();
          if (lastAckedSeqno >= toWaitFor) {
            break;
          }
          try {
            rdmaAckQueue.wait();
          } catch (InterruptedException e) {
          }
        }
      }
      checkClosed();
    }
  }

  private synchronized void startStreamer() {
    streamer.start();
  }

  /**
   * Aborts this output stream and releases any system
   * resources associated with this stream.
   */
  @Override
  synchronized void Code() throws IOException {
    // Calling it on a closed stream does nothing.
    if (closed) {
      return;
    }
    // The lease-timeout message divides dfsClient.Z() by 1000. It is recorded only if no earlier
    // error is stored.
    streamer.setLastException(
        new IOException("Lease timeout of "
            + (dfsClient.Z() / 1000) + " seconds expired."));
    closeStreamer(true);
    dfsClient.Code(fileId);
  }

  /**
   * Both branches mark the stream closed even when the join is interrupted. In TCP mode the
   * streamer and socket references are cleared, while in RDMA mode the streamer reference is kept,
   * so B() and Z() still reach it after close.
   */
  private void closeStreamer(boolean interrupt) throws IOException {
    if (transferMode == TCP_TRANSFER) {
      try {
        streamer.shutdown(interrupt);
        streamer.join();
        if (socket != null) {
          socket.close();
        }
      } catch (InterruptedException e) {
        throw new IOException("Failed to shutdown streamer");
      } finally {
        streamer = null;
        socket = null;
        this.closed = true;
      }
    } else if (transferMode == 1) {
      try {
        streamer.stopStreamer();
        streamer.join();
      } catch (InterruptedException e) {
        throw new IOException("Failed to shutdown response thread");
      } finally {
        this.closed = true;
      }

    }
  }

  @Override
  public synchronized void close() throws IOException {
    // A second close rethrows a stored error once, because getAndSet clears it, and returns
    // quietly after that.
    if (closed) {
      IOException e = lastException.getAndSet(null);
      if (e == null)
        return;
      else
        throw e;
    }

    try {
      // Pushes any buffered bytes into packets before the final packets are built.
      flushBuffer();       // flush from all upper layers

      // A partly filled packet is queued first, so its data precedes the end-of-block marker.
      if (currentPacket != null) {
        waitForQueueSpace();
      }

      // No marker is sent when the current block is empty, for example right after a block
      // boundary or for an empty file.
      if (bytesCurBlock != 0) {
        // send an empty packet to mark the end of the block
        currentPacket = new Packet(0, 0, bytesCurBlock);
        currentPacket.lastPacketInBlock = true;
        currentPacket.syncBlock = syncBlock;
      }

      queueAndWaitForAck();

      // The block is read before closeStreamer, because the TCP branch of closeStreamer sets
      // streamer to null.
      ExtendedBlock b = streamer.getBlock();
      // stop the streamer
      closeStreamer(false);

      // Now, ask the NN and wait to complete
      completeFile(b);

      if (transferMode == 1) {
        // Endpoints are finalized only after the file is complete, so no packet of this stream
        // still needs them.
        finalizeEndpoints();
      }

      dfsClient.Code(fileId);
    } catch (ClosedChannelException e) {
    } finally {
      // The stream counts as closed even when completion or finalization failed.
      closed = true;
    }
  }

  private void completeFile(ExtendedBlock last) throws IOException {
    long localstart = Time.now();
    boolean fileComplete = false;
    // Backoff between complete attempts starts at 400 ms and doubles. Example with 5 retries:
    // sleeps of 400, 800, 1600, 3200 and 6400 ms follow the first five failures; after the sixth
    // failure it sleeps 12800 ms and then throws.
    long sleeptime = 400;
    int retries = dfsClient.getConf().j;

    while (!fileComplete) {
      fileComplete =
          dfsClient.I.complete(src, dfsClient.S, last, fileId);
      if (!fileComplete) {
        final int hdfsTimeout = dfsClient.Z();
        // The loop also gives up as soon as dfsClient.B is false, or when dfsClient.Z() is
        // positive and that many milliseconds have passed since the first attempt.
        if (!dfsClient.B ||
            (hdfsTimeout > 0 &&
                localstart + hdfsTimeout < Time.now())) {
          String msg = "Unable to close file because dfsclient " +
              " was unable to contact the HDFS servers." +
              " clientRunning " + dfsClient.B +
              " hdfsTimeout " + hdfsTimeout;
          DFSClient.LOG.info(msg);
          throw new IOException(msg);
        }
        try {
          Thread.sleep(sleeptime);
          if (retries == 0) {
            throw new IOException("Unable to close file because the last block" +
                " does not have enough number of replicas.");
          }
          retries -= 1;
          sleeptime *= 2;
          // Progress is logged only after 5 seconds of retrying.
          if (Time.now() - localstart > 5000) {
            DFSClient.LOG.info("Could not complete " + src + " retrying...");
          }
        } catch (InterruptedException ie) {
        }
      }
    }
    DFSClient.LOG.info("File complete streamId = " + streamId + " src = " + src);
    // After completion the stream's entry is removed from the client's outputStreams under that
    // map's monitor.
    synchronized(((RdmaDFSClient)dfsClient).outputStreams) {
      DFSClient.LOG.info("size  b4 remove = " + ((RdmaDFSClient)dfsClient).outputStreams.size());
      ((RdmaDFSClient)dfsClient).outputStreams.remove(Integer.valueOf(streamId));
      DFSClient.LOG.info("size  after remove = " + ((RdmaDFSClient) dfsClient).outputStreams.size() + " streamId = " + streamId + " src = " + src);
    }
    // Wakes every thread waiting on the client's ackList once this stream is done.
    synchronized(((RdmaDFSClient) dfsClient).ackList) {
      ((RdmaDFSClient) dfsClient).ackList.notifyAll();
    }

  }

  private void finalizeEndpoints() {
    // Each key is taken from the queue and removed from endpointIds, so calling this again does
    // nothing for endpoints that were already finalized.
    while (newEndpointKeys.size() > 0) {
      String key = newEndpointKeys.removeFirst();
      Integer endpointId = endpointIds.remove(key);

      if (endpointId != null) {
        int bufIndex;

        // Takes the next buffer slot. The counter wraps from 150 back to 1, so after the first
        // wrap the slots handed out are 1 to 149: taking 149 leaves 150, which becomes 1.
        synchronized (indexLock) {
          bufIndex = RdmaDFSClient.protocolVersion++;
          if (RdmaDFSClient.protocolVersion >= 150) {
            RdmaDFSClient.protocolVersion = 1;
          }
        }

        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].clear();
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].putInt(0, 500);
        ((RdmaDFSClient) dfsClient).ucrSend(endpointId.intValue(),
            4, ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex],
            ((RdmaDFSClient) dfsClient).connection.getId(),
            bufIndex, 0);

        ((RdmaDFSClient) dfsClient).ucrFinalize(((RdmaDFSClient) dfsClient).connection.getId(),
            endpointId);
      }
    }
  }

  @Override
  @VisibleForTesting
  public void setArtificialSlowdown(long period) {
    // Read by rdmaRun at the end of each loop pass; 0 disables the sleep.
    artificialSlowdown = period;
  }

  @Override
  @VisibleForTesting
  public synchronized void setChunksPerPacket(int value) {
    // This can only lower chunksPerPacket. Example: with 127 chunks of 512 + 4 bytes, passing 4
    // gives 4 chunks and a packetSize of 2064.
    chunksPerPacket = Math.min(chunksPerPacket, value);
    packetSize = (checksum.getBytesPerChecksum() +
        checksum.getChecksumSize()) * chunksPerPacket;
  }

  @Override
  synchronized void Code(String src) {
    // Replaces the path used in later log lines and namenode calls.
    this.src = src;
  }


  /**
   * Returns the size of a file as it was when this stream was opened
   */
  @Override
  public long getInitialLen() {
    return initialLen;
  }

  /**
   * Returns the access token currently used by streamer, for testing only
   */
  @Override
  synchronized Token<BlockTokenIdentifier> Z() {
    // Returns the token of the streamer's current block.
    return streamer.getBlockToken();
  }

  @Override
  public void setDropBehind(Boolean dropBehind) throws IOException {
    CachingStrategy prevStrategy, nextStrategy;
    // CachingStrategy is immutable.  So build a new CachingStrategy with the
    // modifications we want, and compare-and-swap it in.
    do {
      prevStrategy = this.cachingStrategy.get();
      nextStrategy = new CachingStrategy.Builder(prevStrategy).
          setDropBehind(dropBehind).build();
    } while (!cachingStrategy.compareAndSet(prevStrategy, nextStrategy));
  }

  @Override
  @VisibleForTesting
  ExtendedBlock B() {
    // Returns the streamer's current block, whose length is the number of bytes acknowledged so
    // far.
    return streamer.getBlock();
  }

  @Override
  @VisibleForTesting
  public long getFileId() {
    return fileId;
  }

  // The DataStreamer class is responsible for sending data packets to the
  // datanodes in the pipeline. It retrieves a new blockid and block locations
  // from the namenode, and starts streaming packets to the pipeline of
  // Datanodes.
  class DataStreamer extends Daemon {

    /**
     * Stop flag used by the TCP shutdown and recovery paths. rdmaRun's loop tests the outer closed
     * flag instead.
     */
    private volatile boolean streamerDone = false;
    private ExtendedBlock block; // its length is number of bytes acked
    private Token<BlockTokenIdentifier> blockToken;
    private DataOutputStream blockOut;
    private DataInputStream blockIn;
    /**
     * response serves the TCP pipeline. rdmaResponseProcessor is created per RDMA block in rdmaRun
     * and closed at the block's end or after an error.
     */
    private ResponseProcessor response = null;
    private RdmaResponseProcessor rdmaResponseProcessor = null;
    private volatile StorageType[] storageTypes = null;
    /**
     * Replaced per block by rdmaRun and locateNewBlock and per recovery by setPipeline. It is set
     * back to null at the end of each RDMA block.
     */
    private volatile DatanodeInfo[] nodes = null; // list of targets for current block
    private volatile String[] storageIDs = null;
    /**
     * A cache used as a timed set: the loader maps a node to itself, entries expire a fixed time
     * after they are written, and removals are logged. locateNewBlock adds the node that failed
     * setup and excludes every unexpired entry from the next block request.
     */
    private final LoadingCache<DatanodeInfo, DatanodeInfo> excludedNodes =
        CacheBuilder.newBuilder()
            .expireAfterWrite(
                dfsClient.getConf().f,
                TimeUnit.MILLISECONDS)
            .removalListener(new RemovalListener<DatanodeInfo, DatanodeInfo>() {
              @Override
              public void onRemoval(
                  RemovalNotification<DatanodeInfo, DatanodeInfo> notification) {
                DFSClient.LOG.info("Removing node " + notification.getKey()
                    + " from the excluded nodes list");
              }
            }).build(new CacheLoader<DatanodeInfo, DatanodeInfo>() {
              @Override
              public DatanodeInfo load(DatanodeInfo key) throws Exception {
                return key;
              }
            });
    private String[] favoredNodes;
    /**
     * errored marks a failure the streamer or responder has seen. errorIndex and restartIndex are
     * pipeline positions, with -1 meaning none.
     */
    volatile boolean errored = false;
    volatile int errorIndex = -1;
    volatile int restartIndex = -1; // Restart on specified index.
    /**
     * Wall-clock deadline in ms for a restarting datanode. setupPipelineForAppendOrRecovery keeps
     * retrying until it passes and then treats the node as failed.
     */
    private long restartDeadline = 0; // Deadline of DN restart
    private BlockConstructionStage stage;  // block construction stage
    private long bytesSent = 0; // number of bytes that've been sent
    private final boolean isLazyPersistBlock;

    /**
     * Nodes have been used in the pipeline before and have failed.
     */
    private final List<DatanodeInfo> failedNodes = new ArrayList<DatanodeInfo>();
    /**
     * The last ack sequence number before pipeline failure.
     */
    private long lastRecoveredSeqno = -1;
    /**
     * Together with lastRecoveredSeqno, this limits pipeline recovery to five attempts while
     * lastAckedSeqno stays the same.
     */
    private int recoveryRetries = 0;
    private boolean isHflushed = false;
    private final boolean isAppend;
    /**
     * Seqno of the last-in-block packet rdmaRun sent. processRdmaAck uses it to set the block
     * length and lastAckedSeqno.
     */
    private long lastPacketSeqno = -1L;

    /**
     * Default construction for file create
     */
    private DataStreamer(HdfsFileStatus stat) {
      // A create streamer starts with no block; the first packet triggers block allocation.
      isAppend = false;
      isLazyPersistBlock = isLazyPersist(stat);
      stage = BlockConstructionStage.PIPELINE_SETUP_CREATE;
    }

    /**
     * Construct a data streamer for append
     *
     * @param lastBlock last block of the file to be appended
     * @param stat      status of the file to be appended
     * @param bytesPerChecksum number of bytes per checksum
     * @throws IOException if error occurs
     */
    private DataStreamer(LocatedBlock lastBlock, HdfsFileStatus stat, int bytesPerChecksum) throws IOException {
      isAppend = true;
      stage = BlockConstructionStage.PIPELINE_SETUP_APPEND;
      block = lastBlock.getBlock();
      // Bytes already in the last block count as sent, so the append continues from there.
      bytesSent = block.getNumBytes();
      blockToken = lastBlock.getBlockToken();
      isLazyPersistBlock = isLazyPersist(stat);

      // Example with a 1024-byte block, 512-byte chunks and a 1500-byte file: 476 bytes are used
      // in the last block, 548 are free, 476 are used in the last checksum chunk and 36 are free.
      long usedInLastBlock = stat.getLen() % blockSize;
      int freeInLastBlock = (int) (blockSize - usedInLastBlock);

      // calculate the amount of free space in the pre-existing
      // last crc chunk
      int usedInCksum = (int) (stat.getLen() % bytesPerChecksum);
      int freeInCksum = bytesPerChecksum - usedInCksum;

      // if there is space in the last block, then we have to
      // append to that block
      if (freeInLastBlock == blockSize) {
        throw new IOException("The last block for file " +
            src + " is full.");
      }

      // With a partly used checksum chunk, the first packet holds one chunk exactly big enough to
      // fill it: computePacketChunkSize(0, 36) gives one chunk. writeChunk resets the checksum
      // buffer once the boundary is reached.
      if (usedInCksum > 0 && freeInCksum > 0) {
        // if there is space in the last partial chunk, then
        // setup in such a way that the next packet will have only
        // one chunk that fills up the partial chunk.
        //
        computePacketChunkSize(0, freeInCksum);
        setChecksumBufSize(freeInCksum);
        appendChunk = true;
      } else {
        // if the remaining space in the block is smaller than
        // that expected size of of a packet, then create
        // smaller size packet.
        //
        computePacketChunkSize(
            Math.min(dfsClient.getConf().L, freeInLastBlock),
            bytesPerChecksum);
      }

      // setup pipeline to append to the last block
      setPipeline(lastBlock);
      errorIndex = -1;   // no errors yet.
      // The append cannot go on without at least one location for the last block.
      if (nodes.length < 1) {
        throw new IOException("Unable to retrieve blocks locations " +
            " for last block " + block +
            "of file " + src);
      }
    }

    private void setPipeline(LocatedBlock lb) {
      // Takes both the locations and the storage IDs from the located block.
      setPipeline(lb.getLocations(), lb.getStorageIDs());
    }

    private void setPipeline(DatanodeInfo[] nodes, String[] storageIDs) {
      this.nodes = nodes;
      this.storageIDs = storageIDs;
    }

    private void setFavoredNodes(String[] favoredNodes) {
      this.favoredNodes = favoredNodes;
    }

    /**
     * Initialize for data streaming
     */
    private void startDataStreaming() {
      // TCP only: starts the ack reader for the current nodes and moves the block into the
      // DATA_STREAMING stage.
      setName("DataStreamer for file " + src +
          " block " + block);
      response = new ResponseProcessor(nodes);
      response.start();
      stage = BlockConstructionStage.DATA_STREAMING;
    }

    private void closeOldBlock() {
      if (DFSClient.LOG.isDebugEnabled()) {
        DFSClient.LOG.debug("Closing old block " + block);
      }

      // TCP teardown of a finished block: stops the responder, closes the streams and clears the
      // pipeline, so the next packet sets up a new block.
      this.setName("DataStreamer for file " + src);
      closeResponder();
      closeStreams();
      setPipeline(null, null);
      stage = BlockConstructionStage.PIPELINE_SETUP_CREATE;
    }

    @Override
    public void run() {
      // The streamer thread always runs the RDMA loop.
      rdmaRun();
    }

    public void rdmaRun() {
      long lastPacket = 0L;
      long bid = 0L;

      // One pass sends at most one packet. Each pass also handles block setup before the first
      // packet and the ack wait after the last one.
      while (!closed && dfsClient.B) {

        // if the Responder encountered an error, shutdown Responder
        if (errored && rdmaResponseProcessor != null) {
          try {
            rdmaResponseProcessor.close();
            rdmaResponseProcessor = null;
          } catch (Exception e) {
          }
        }

        Packet one = null;
        try {
          // Waits until a packet is queued or the stream is closed or errored.
          // enqueueCurrentPacket, stopStreamer and the error handlers below notify this monitor.
          synchronized (rdmaDataQueue) {
            long timeout;
            long now = System.currentTimeMillis();
            boolean empty = false;
            while (!closed && !errored && dfsClient.B && rdmaDataQueue.size() == 0 || empty) {
              timeout = dfsClient.getConf().c / 2
                  - (now - lastPacket);
              timeout = timeout <= 0 ? 1000 : timeout;

              try {
                rdmaDataQueue.wait();
                now = System.currentTimeMillis();
              } catch (InterruptedException e) {
              }
              empty = false;
            }
            // Goes back to the loop test when there is nothing to send or the stream is closed or
            // errored.
            if (closed || errored || rdmaDataQueue.size() == 0 || !dfsClient.B) {
              continue;
            }

            if (rdmaDataQueue.isEmpty()) {
              one = new Packet(); // heartbeat packet
            } else {
              // The head is only peeked here. It is removed after block setup and the size check
              // succeed, so a failure there leaves it queued.
              one = rdmaDataQueue.getFirst(); // regular data packet
            }
          }

          // The first packet of each block allocates the block at the namenode and sends the write
          // header (see locateNewBlock and setupPipeline). packetCount restarts so the
          // blocking-send rhythm counts from the block start.
          if (rdmaConnected == 0) {
            nodes = locateNewBlock().getLocations();
            setName("RdmaDataStreamer for file " + src +
                    " block " + block);
            bid = block.getBlockId();
            rdmaResponseProcessor = new RdmaResponseProcessor(nodes);
            packetCount = 0;
          }

          long offsetInBlock = one.getEndOffsetInBlock();

          // Example: a 1024-byte block with a packet ending at offset 1048 aborts the file with an
          // IOException.
          if (offsetInBlock > blockSize) {
            throw new IOException("BlockSize " + blockSize +
                " is smaller than data size. " +
                " Offset of packet in block " +
                offsetInBlock +
                " Aborting file " + src);
          }

          if (!one.isHeartbeatPacket()) {
            synchronized (rdmaDataQueue) {
              // Removing the packet frees queue space, so writers blocked in waitForQueueSpace are
              // woken.
              rdmaDataQueue.removeFirst();
              rdmaDataQueue.notifyAll();
            }

            // Only the last packet of a block is tracked for acknowledgement. Its block id goes
            // onto the client's ackList, and the packet goes to rdmaAckQueue for processRdmaAck
            // and waitForAck.
            if (one.lastPacketInBlock) {
              lastPacketSeqno = one.seqno;
              synchronized(((RdmaDFSClient) dfsClient).ackList) {
                ((RdmaDFSClient) dfsClient).ackList.addLast(bid);
                ((RdmaDFSClient) dfsClient).ackList.notify();
              }

              synchronized (rdmaAckQueue) {
                rdmaAckQueue.addLast(one);
                rdmaAckQueue.notifyAll();
              }
            }
          }

          if (ibConnection == null) {
            DFSClient.LOG.warn("Get a null connection.");
          }

          // Copies the checksums and packet header into the buffer slot in front of the data and
          // sets headerOffset and rdmaSize.
          one.prepareRdmaBuffer(bid);

          int connId = -1;
          // Sends are never shorter than 8193 bytes. Example: an rdmaSize of 300 sends 8193 bytes,
          // while 10000 sends 10000.
          int pktSize = one.rdmaSize <= 8192 ? 8193 : one.rdmaSize;
          int res = -1;
          packetCount++;

          // Without parallel replication the packet goes only to the first datanode. Sends are
          // serialized on the client's connection monitor because that connection is shared by all
          // streams.
          if (!((RdmaDFSClient) dfsClient).repParEnabled) {
            String eplId = nodes[0].getHostName() + Integer.toString(nodes[0].getRdmaPort());
            int epId = -1;
            epId = endpointIds.get(eplId);
            if (epId == -1) {
              DFSClient.LOG.info("Connection doesn't exist");
            }
            // every 64th packet and the last packet of a block are sent blocking
            if ((packetCount > 0 && (packetCount % 64) == 0) || one.lastPacketInBlock) {
              synchronized (((RdmaDFSClient) dfsClient).connection) {
                res = ((RdmaDFSClient) dfsClient).ucrSendBlocking(epId, pktSize,
                    ((RdmaDFSClient) dfsClient).recvBuffers[one.bufIndex],
                    ((RdmaDFSClient) dfsClient).connection.getId(),
                    one.bufIndex, one.headerOffset);
              }
            } else {
              synchronized (((RdmaDFSClient) dfsClient).connection) {
                res = ((RdmaDFSClient) dfsClient).ucrSend(epId, pktSize,
                    ((RdmaDFSClient) dfsClient).recvBuffers[one.bufIndex],
                    ((RdmaDFSClient) dfsClient).connection.getId(),
                    one.bufIndex, one.headerOffset);
              }
            }
            if (res != 0) {
              DFSClient.LOG.info("ucrSend failed");
            }
          } else {
            // With parallel replication, the same buffer slot is sent to each datanode in turn.
            // Here only every 64th packet is sent blocking.
            for (int idx = 0; idx < nodes.length; idx++) {
              String eplId = nodes[idx].getHostName() + Integer.toString(nodes[idx].getRdmaPort());
              int epId = -1;
              epId = endpointIds.get(eplId);
              if (epId == -1) {
                DFSClient.LOG.info("Connection doesn't exist");
              }
              if (packetCount > 0 && (packetCount % 64) == 0) {
                res = ((RdmaDFSClient) dfsClient).ucrSendBlocking(epId, pktSize, ((RdmaDFSClient) dfsClient).recvBuffers[one.bufIndex],
                    ibConnection.getId(), one.bufIndex, one.headerOffset);
              } else {
                res = ((RdmaDFSClient) dfsClient).ucrSend(epId, pktSize, ((RdmaDFSClient) dfsClient).recvBuffers[one.bufIndex],
                    ibConnection.getId(), one.bufIndex, one.headerOffset);
              }
              if (res != 0) {
                DFSClient.LOG.info("ucrSend failed");
              }
            }
          }

          lastPacket = System.currentTimeMillis();
          // After a block's last packet the streamer blocks in processRdmaAck until the block's
          // data ack is consumed.
          if (one.lastPacketInBlock) {
            processRdmaAck();
            lastAckedSeqno = one.seqno;
          }

          if (DFSClient.LOG.isDebugEnabled()) {
            DFSClient.LOG.debug("RdmaDataStreamer block " + block +
                " wrote packet seqno:" + one.seqno +
                " size:" + one.buf.length +
                " offsetInBlock:" + one.offsetInBlock +
                " lastPacketInBlock:" + one.lastPacketInBlock);
          }
        } catch (Throwable e) {
          // Any failure ends the stream. An IOException is stored as the stream's error, and both
          // monitors are notified so blocked writers and ack waiters see closed.
          DFSClient.LOG.warn("RdmaDataStreamer Exception: " + StringUtils.stringifyException(e));
          if (e instanceof IOException) {
            setLastException((IOException) e);
          }
          errored = true;
          closed = true;
          synchronized (rdmaDataQueue) {
            rdmaDataQueue.notifyAll();
          }
          synchronized (rdmaAckQueue) {
            rdmaAckQueue.notifyAll();
          }
        }

        if (closed || errored || !dfsClient.B) {
          continue;
        }

        // At a block end, the streamer waits for processRdmaAck to drain rdmaAckQueue, then closes
        // the block's processor.
        if (one.lastPacketInBlock) {
          synchronized (rdmaAckQueue) {
            while (!errored && rdmaAckQueue.size() != 0 && dfsClient.B) {
              try {
                rdmaAckQueue.wait();
              } catch (InterruptedException e) {
              }
            }
          }

          // the endpoint is recreated for each rdma block
          this.setName("RdmaDataStreamer for file " + src);
          rdmaResponseProcessor.close();
          try {
            rdmaResponseProcessor = null;
          } catch (Exception e) {
          }

          if (closed || errored || !dfsClient.B) {
            continue;
          }

          // Clearing nodes and rdmaConnected under the queue monitor makes the next packet
          // allocate and set up a new block.
          synchronized (rdmaDataQueue) {
            nodes = null;
            rdmaResponseProcessor = null;
            rdmaConnected = 0;
          }
        }

        // The progress callback runs once for each pass that reaches this point.
        if (progress != null) {
          progress.progress();
        }

        // This is used by unit test to trigger race conditions.
        if (artificialSlowdown != 0 && dfsClient.B) {
          try {
            Thread.sleep(artificialSlowdown);
          } catch (InterruptedException e) {
          }
        }
      }
    }

    void stopStreamer() {
      // Sets the outer stream's closed flag, which rdmaRun's loop and both wait loops test.
      closed = true;

      synchronized (rdmaDataQueue) {
        rdmaDataQueue.notifyAll();
      }

      synchronized (rdmaAckQueue) {
        rdmaAckQueue.notifyAll();
      }

      // The interrupt ends waits that no notify reaches, such as the ack-result wait in
      // processRdmaAck.
      this.interrupt();
    }

    /**
     * Synchronized on the streamer. Without parallel replication, it takes one data-ack entry from
     * rdmaAckResults; with it, it polls until every node has answered. It then drains
     * rdmaAckQueue, sets the block length from the last packet's end offset and advances
     * lastAckedSeqno, waking waitForAck.
     */
    synchronized void processRdmaAck() {
      int resultSize = 0;
      int res = -1;
      try {
        Object o = null;

        if (!((RdmaDFSClient) dfsClient).repParEnabled) {
          synchronized (rdmaAckResults) {
            // Blocks until an ack entry is present and consumes exactly one.
            while (rdmaAckResults.size() == 0) {
              rdmaAckResults.wait();
            }
            rdmaAckResults.removeFirst();
          }

          DFSClient.LOG.info("Got data ack " + block);
          if (resultSize >= 0) {
            synchronized (rdmaAckQueue) {
              while (rdmaAckQueue.size() > 0) {
                Packet recvPack = rdmaAckQueue.removeFirst();
                // Only the packet with lastPacketSeqno sets the block length; other drained
                // packets are dropped.
                if (recvPack.seqno == lastPacketSeqno) {
                  block.setNumBytes(recvPack.getEndOffsetInBlock());
                }
              }

              lastAckedSeqno = lastPacketSeqno;
              rdmaAckQueue.notifyAll();
              errorIndex = -1;
            }
          }

          // The block's mapping is removed, and the stage goes back to PIPELINE_SETUP_CREATE for
          // the next block.
          synchronized (((RdmaDFSClient) dfsClient).blkIdToStreamId) {
            ((RdmaDFSClient) dfsClient).blkIdToStreamId.remove(Long.valueOf(pendingBlockId));
          }

          stage = BlockConstructionStage.PIPELINE_SETUP_CREATE;
        } else {
          int recvNum = 0;
          int index = 0;
          // Counts responses until there is one per node. Each poll yields up to 8 results ending
          // at -1. Example with 3 nodes: a poll of [5, 7, -1] counts 2, and a next poll of [9, -1]
          // reaches 3.
          while (recvNum < nodes.length) {
            pollResults = ((RdmaDFSClient) dfsClient).ucrEpPollingPar(ibConnection.getId());
            if (pollResults[0] >= 0) {
              index = 0;
              while (index < 8 && pollResults[index] != -1 && recvNum < nodes.length) {
                recvNum++;
                index++;
              }
            }
          }

          synchronized (rdmaAckQueue) {
            while (rdmaAckQueue.size() > 0) {
              Packet recvPack = rdmaAckQueue.removeFirst();
              if (recvPack.seqno == lastPacketSeqno) {
                block.setNumBytes(recvPack.getEndOffsetInBlock());
              }
              lastAckedSeqno = lastPacketSeqno;
              rdmaAckQueue.notifyAll();
              errorIndex = -1;
            }
          }
        }
      } catch (Exception e) {
        // Errors seen after close are ignored. Before close, the stream is marked errored and
        // closed, and an IOException becomes the stored error.
        if (!closed) {
          errored = true;
          if (e instanceof IOException) {
            setLastException((IOException) e);
          }
          DFSClient.LOG.warn("DFSOutputStream ResponseProcessor exception "
              + " for block " + block + StringUtils.stringifyException(e));
          closed = true;
        }
      }

      // Both monitors are notified whatever the outcome, so waiters recheck their conditions.
      synchronized (rdmaDataQueue) {
        rdmaDataQueue.notifyAll();
      }

      synchronized (rdmaAckQueue) {
        rdmaAckQueue.notifyAll();
      }
    }

    /**
     * TCP teardown that also marks the stream closed and wakes dataQueue waiters.
     */
    private void abortStreamer() {
      closeResponder();
      closeStreams();
      streamerDone = true;
      closed = true;
      synchronized (dataQueue) {
        dataQueue.notifyAll();
      }
    }

    void shutdown(boolean interrupt) {
      // TCP stop request. The thread is interrupted only when asked, so close can let a final send
      // finish while an error shutdown cannot.
      streamerDone = true;
      synchronized (dataQueue) {
        dataQueue.notifyAll();
      }
      if (interrupt) {
        this.interrupt();
      }
    }

    /**
     * Close the responder and its DN.
     */
    private void closeResponder() {
      // Stops the ack reader and waits for it to end. The reference is cleared in any case, even
      // if the join is interrupted.
      if (response != null) {
        try {
          response.close();
          response.join();
        } catch (InterruptedException e) {
          return;
        } finally {
          response = null;
        }
      }
    }

    /**
     * close both blockStream and our socket for this block
     */
    private void closeStreams() {
      // Each stream and the socket are closed on their own, so one failure does not skip the
      // others. A failure is kept only as the first stored error, and each reference is cleared
      // either way.
      if (blockOut != null) {
        try {
          blockOut.close();
        } catch (IOException e) {
          setLastException(e);
        } finally {
          blockOut = null;
        }
      }
      if (blockIn != null) {
        try {
          blockIn.close();
        } catch (IOException e) {
          setLastException(e);
        } finally {
          blockIn = null;
        }
      }
      if (null != socket) {
        try {
          socket.close();
        } catch (IOException e) {
          setLastException(e);
        } finally {
          socket = null;
        }
      }
    }

    synchronized void setErrorIndex(int idx) {
      errorIndex = idx;
    }

    /**
     * Set the node to be restarted. Stop processing a restart request.
     */
    synchronized void markRestart(int idx) {
      // A restart takes the place of an error at the same time, so errorIndex is cleared.
      restartIndex = idx;
      errorIndex = -1;
    }

    synchronized void resetErrorIndex() {
      // When neither an error nor a restart has been assigned, the failure is blamed on the first
      // datanode (index 0).
      if (errorIndex != -1 || restartIndex != -1) {
        // The node is restarting. Cancel re-setting errorIndex
      } else {
        errorIndex = 0;
      }
    }

    boolean isLocalNode(int idx) {
      // no need to make a DNS resolution. Single node cluster has only a
      // single node
      if (nodes.length == 1) {
        return true;
      }

      InetAddress curAddr = null;
      try {
        // An unresolvable address fails the assertion when assertions are enabled. Otherwise the
        // node counts as not local.
        curAddr = InetAddress.getByName(nodes[idx].getIpAddr());
      } catch (UnknownHostException e) {
        assert (false);
      }
      if (curAddr != null && NetUtils.isLocalAddress(curAddr)) {
        return true;
      }
      return false;
    }

    /**
     * Kept per RDMA block by rdmaRun, which closes it at the block's end or after an error.
     */
    private class RdmaResponseProcessor extends Thread {

      private volatile boolean stopped = false;
      private DatanodeInfo[] targets = null;
      private boolean hasFailed = false;
      private int retries = 0;

      RdmaResponseProcessor(DatanodeInfo[] targets) {
        this.targets = targets;
      }

      @Override
      public void run() {
      }

      void close() {
        // Sets the stop flag before the interrupt, so a woken thread sees it.
        stopped = true;
        this.interrupt();
      }

    }

    /**
     * Processes responses from the datanodes.  A packet is removed
     * from the ackQueue when its response arrives.
     */
    private class ResponseProcessor extends Daemon {

      private volatile boolean closed = false;
      private DatanodeInfo[] targets = null;
      private boolean lastPacket = false;

      ResponseProcessor(DatanodeInfo[] targets) {
        this.targets = targets;
      }

      @Override
      public void run() {

        // Reads acks until it is closed, dfsClient.B turns false, or the last packet of the block
        // has been acknowledged.
        setName("ResponseProcessor for block " + block);
        PipelineAck ack = new PipelineAck();

        while (!closed && dfsClient.B && !lastPacket) {
          try {
            // process responses from datanodes.
            long begin = Time.monotonicNow();
            // read an ack from the pipeline
            ack.readFields(blockIn);
            long duration = Time.monotonicNow() - begin;
            if (duration > slowAckThreshold &&
                ack.getSeqno() != Packet.HEART_BEAT_SEQNO) {
              DFSClient.LOG.warn("Slow ReadProcessor read fields took " + duration
                  + "ms (threshold=" + slowAckThreshold + "ms); ack: " + ack
                  + ", targets: " + Arrays.asList(targets));
            } else if (DFSClient.LOG.isDebugEnabled()) {
              DFSClient.LOG.debug("DFSClient " + ack);
            }

            long seqno = ack.getSeqno();
            // processes response status from datanodes.
            for (int i = ack.getNumOfReplies() - 1; i >= 0 && dfsClient.B; i--) {
              final DataTransferProtos.Status reply = PipelineAck.getStatusFromHeader(i);
              if (PipelineAck.isRestartOOBStatus(reply) && isLocalNode(i)) {
                restartDeadline = dfsClient.getConf().v
                    + Time.now();
                markRestart(i);
                String msg = "A datanode is restarting: " + targets[i];
                DFSClient.LOG.info(msg);
                throw new IOException(msg);
              }
              // node error
              if (reply != DataTransferProtos.Status.SUCCESS) {
                setErrorIndex(i); // first bad datanode
                throw new IOException("Bad response " + reply +
                    " for block " + block +
                    " from datanode " + targets[i]);
              }
            }

            assert seqno != PipelineAck.UNKOWN_SEQNO :
                "Ack for unknown seqno should be a failed ack: " + ack;
            // Heartbeat acks confirm only that the pipeline is alive and do not touch the queues.
            if (seqno == Packet.HEART_BEAT_SEQNO) {  // a heartbeat ack
              continue;
            }

            // a success ack for a data packet
            Packet one = null;
            synchronized (dataQueue) {
              one = ackQueue.getFirst();
            }
            // Acks must arrive in queue order; a seqno that does not match the head of ackQueue is
            // treated as a pipeline failure.
            if (one.seqno != seqno) {
              throw new IOException("ResponseProcessor: Expecting seqno " +
                  " for block " + block +
                  one.seqno + " but received " + seqno);
            }
            lastPacket = one.lastPacketInBlock;

            // Fail the packet write for testing in order to force a
            // pipeline recovery.
            if (DFSClientFaultInjector.get().failPacket() &&
                lastPacket) {
              injectedFailure = true;
              throw new IOException("Failing the last packet for testing.");
            }

            // update bytesAcked
            block.setNumBytes(one.getEndOffsetInBlock());

            // Updating lastAckedSeqno and removing the head under the dataQueue lock lets
            // waitForAck and waitForQueueSpace see both changes at once.
            synchronized (dataQueue) {
              lastAckedSeqno = seqno;
              ackQueue.removeFirst();
              dataQueue.notifyAll();
            }

          } catch (Exception e) {
            // On failure, resetErrorIndex blames node 0 unless an index is already set. A datanode
            // restart is expected, so it is not logged as a warning.
            if (!closed) {
              if (e instanceof IOException) {
                setLastException((IOException) e);
              }
              errored = true;
              resetErrorIndex();
              synchronized (dataQueue) {
                dataQueue.notifyAll();
              }
              if (restartIndex == -1) { // normal shutdown
                DFSClient.LOG.warn("DFSOutputStream ResponseProcessor exception "
                    + " for block " + block, e);
              }
              closed = true;
            }
          }
        }
      }

      void close() {
        closed = true;
        this.interrupt();
      }
    }

    // If this stream has encountered any errors so far, shutdown
    // threads and mark stream as closed. Returns true if we should
    // sleep for a while after returning from this call.
    //
    private boolean processDatanodeError() throws IOException {
      // TCP recovery. While the old responder is still running, this returns true so the caller
      // sleeps and retries.
      if (response != null) {
        DFSClient.LOG.info("Error Recovery for " + block +
            " waiting for responder to exit. ");
        return true;
      }
      closeStreams();

      // move packets from ack queue to front of the data queue
      synchronized (dataQueue) {
        // Unacknowledged packets go back in front of the queued ones, so they are resent in their
        // original order.
        dataQueue.addAll(0, ackQueue);
        ackQueue.clear();
      }

      // Record the new pipeline failure recovery.
      if (lastRecoveredSeqno != lastAckedSeqno) {
        lastRecoveredSeqno = lastAckedSeqno;
        recoveryRetries = 1;
      } else if (++recoveryRetries > 5) {
        DFSClient.LOG.warn("Error recovering pipeline for writing " +
            block + ". Already retried 5 times for the same packet.");
        lastException.set(new IOException("Failing write. Tried pipeline " +
            "recovery 5 times without success."));
        streamerDone = true;
        return false;
      }
      boolean doSleep = setupPipelineForAppendOrRecovery();

      if (!streamerDone && dfsClient.B) {
        // If the pipeline failed while closing, the end-of-block packet is dropped and counted as
        // acknowledged, and the old block is closed. Otherwise streaming resumes on the rebuilt
        // pipeline.
        if (stage == BlockConstructionStage.PIPELINE_CLOSE) {
          // An error while closing the pipeline: the datanode finalizes the
          // block on its own, so drop the end-of-block packet and treat it
          // as acked.
          synchronized (dataQueue) {
            Packet endOfBlockPacket = dataQueue.remove();  // remove the end of block packet
            assert endOfBlockPacket.lastPacketInBlock;
            assert lastAckedSeqno == endOfBlockPacket.seqno - 1;
            lastAckedSeqno = endOfBlockPacket.seqno;
            dataQueue.notifyAll();
          }
          closeOldBlock();
        } else {
          startDataStreaming();
        }
      }

      return doSleep;
    }

    private void setHflush() {
      // Consulted by the replace-datanode policy during recovery.
      isHflushed = true;
    }

    private int findNewDatanode(final DatanodeInfo[] original
    ) throws IOException {
      // The new pipeline must hold exactly one node more than the original, or no replacement was
      // found.
      if (nodes.length != original.length + 1) {
        throw new IOException(
            new StringBuilder()
                .append("Failed to replace a bad datanode on the existing pipeline ")
                .append("due to no more good datanodes being available to try. ")
                .append("(Nodes: current=").append(Arrays.asList(nodes))
                .append(", original=").append(Arrays.asList(original)).append("). ")
                .append("The current failed datanode replacement policy is ")
                .append(dfsClient.D).append(", and ")
                .append("a client may configure this via '")
                .append("dfs.client.block.write.replace-datanode-on-failure.policy")
                .append("' in its configuration.")
                .toString());
      }
      // Returns the first node that is not in the original. Example: original [A, B] and nodes [A,
      // C, B] return 1.
      for (int i = 0; i < nodes.length; i++) {
        int j = 0;
        for (; j < original.length && !nodes[i].equals(original[j]); j++) ;
        if (j == original.length) {
          return i;
        }
      }
      throw new IOException("Failed: new datanode not found: nodes="
          + Arrays.asList(nodes) + ", original=" + Arrays.asList(original));
    }

    private void addDatanode2ExistingPipeline() throws IOException {
      if (DataTransferProtocol.LOG.isDebugEnabled()) {
        DataTransferProtocol.LOG.debug("lastAckedSeqno = " + lastAckedSeqno);
      }
      /*
       * Is data transfer necessary?  We have the following cases.
       *
       * Case 1: Failure in Pipeline Setup
       * - Append
       *    + Transfer the stored replica, which may be a RBW or a finalized.
       * - Create
       *    + If no data, then no transfer is required.
       *    + If there are data written, transfer RBW. This case may happens
       *      when there are streaming failure earlier in this pipeline.
       *
       * Case 2: Failure in Streaming
       * - Append/Create:
       *    + transfer RBW
       *
       * Case 3: Failure in Close
       * - Append/Create:
       *    + no transfer, let NameNode replicates the block.
       */
      if (!isAppend && lastAckedSeqno < 0
          && stage == BlockConstructionStage.PIPELINE_SETUP_CREATE) {
        //no data have been written
        return;
      } else if (stage == BlockConstructionStage.PIPELINE_CLOSE
          || stage == BlockConstructionStage.PIPELINE_CLOSE_RECOVERY) {
        //pipeline is closing
        return;
      }

      //get a new datanode
      final DatanodeInfo[] original = nodes;
      // Asks for one more datanode for the current block, excluding the nodes that failed earlier,
      // then switches the pipeline to the returned locations.
      final LocatedBlock lb = dfsClient.I.getAdditionalDatanode(
          src, fileId, block, nodes, storageIDs,
          failedNodes.toArray(new DatanodeInfo[failedNodes.size()]),
          1, dfsClient.S);
      setPipeline(lb);

      //find the new datanode
      final int d = findNewDatanode(original);

      //transfer replica. pick a source from the current nodes
      final DatanodeInfo src = nodes[d == 0 ? 1 : d - 1];
      final DatanodeInfo[] targets = {nodes[d]};
      final StorageType[] targetStorageTypes = {storageTypes[d]};
      transfer(src, targets, targetStorageTypes, lb.getBlockToken());
    }

    private void transfer(final DatanodeInfo src, final DatanodeInfo[] targets,
                          final StorageType[] targetStorageTypes,
                          final Token<BlockTokenIdentifier>blockToken)
        throws IOException {
      //transfer replica to the new datanode
      Socket sock = null;
      DataOutputStream out = null;
      DataInputStream in = null;
      try {
        sock = createSocket(src, 2, dfsClient);

        // The socket streams are wrapped by dfsClient.a.socketSend, and the block's token is
        // passed along.
        final OutputStream unbufOut = NetUtils.getOutputStream(sock, dfsClient.Code(2));
        final SocketInputWrapper unbufIn = NetUtils.getInputStream(sock);
        IOStreamPair pair = dfsClient.a.socketSend(sock, unbufOut,
            unbufIn, dfsClient, blockToken, src);
        OutputStream pairOut = pair.out;
        InputStream pairIn = pair.in;

        out = new DataOutputStream(new BufferedOutputStream(pairOut,
            HdfsConstants.SMALL_BUFFER_SIZE));
        in = new DataInputStream(pairIn);

        //send the TRANSFER_BLOCK request
        new Sender(out).transferBlock(block, blockToken, dfsClient.S, targets, targetStorageTypes);
        out.flush();

        //ack
        DataTransferProtos.BlockOpResponseProto response =
            DataTransferProtos.BlockOpResponseProto.parseFrom(PBHelper.vintPrefixed(in));
        if (DataTransferProtos.Status.SUCCESS != response.getStatus()) {
          throw new IOException("Failed to add a datanode");
        }
      } finally {
        // Closes the input, output and socket in that order, whether or not the transfer
        // succeeded.
        IOUtils.closeStream(in);
        IOUtils.closeStream(out);
        IOUtils.closeSocket(sock);
      }
    }

    /**
     * Open a DataOutputStream to a DataNode pipeline so that
     * it can be written to.
     * This happens when a file is appended or data streaming fails
     * It keeps on trying until a pipeline is setup
     */
    private boolean setupPipelineForAppendOrRecovery() throws IOException {
      // check number of datanodes
      if (nodes == null || nodes.length == 0) {
        String msg = "Could not get block locations. " + "Source file \""
            + src + "\" - Aborting...";
        DFSClient.LOG.warn(msg);
        setLastException(new IOException(msg));
        streamerDone = true;
        return false;
      }

      boolean success = false;
      long newGS = 0L;
      // Repeats until a pipeline is set up, the streamer is stopped, or dfsClient.B turns false.
      // It returns false at every exit, so the caller never sleeps afterwards.
      while (!success && !streamerDone && dfsClient.B) {
        if (restartIndex >= 0) {
          // Give the datanode some time to get ready to receive the packets.
          final long sleep = Math.min(dfsClient.getConf().v, 4000L);
          try {
            Thread.sleep(sleep);
          } catch (InterruptedException e) {
            lastException.set(new IOException("Interrupted while waiting for " +
                "datanode to restart. " + nodes[restartIndex]));
            streamerDone = true;
            return false;
          }
        }
        final boolean isRecovery = errored;

        // remove bad datanode from list of datanodes.
        // If errorIndex was not set (i.e. appends), then do not remove
        // any datanodes
        //
        if (errorIndex >= 0) {
          StringBuilder pipelineMsg = new StringBuilder();
          for (int j = 0; j < nodes.length; j++) {
            pipelineMsg.append(nodes[j]);
            if (j < nodes.length - 1) {
              pipelineMsg.append(", ");
            }
          }
          // With one node left there is no node to drop, so the write fails.
          if (nodes.length <= 1) {
            lastException.set(new IOException("All datanodes " + pipelineMsg
                + " are bad. Aborting..."));
            streamerDone = true;
            return false;
          }
          DFSClient.LOG.warn("Error Recovery for block " + block +
              " in pipeline " + pipelineMsg +
              ": bad datanode " + nodes[errorIndex]);
          failedNodes.add(nodes[errorIndex]);

          // Drops the bad node from both nodes and storageIDs. Example: nodes [A, B, C] with
          // errorIndex 1 become [A, C].
          DatanodeInfo[] newnodes = new DatanodeInfo[nodes.length - 1];
          System.arraycopy(nodes, 0, newnodes, 0, errorIndex);
          System.arraycopy(nodes, errorIndex + 1, newnodes, errorIndex,
              newnodes.length - errorIndex);

          String[] newStorageIDs = new String[newnodes.length];
          System.arraycopy(storageIDs, 0, newStorageIDs, 0, errorIndex);
          System.arraycopy(storageIDs, errorIndex + 1, newStorageIDs, errorIndex,
              newStorageIDs.length - errorIndex);
          setPipeline(newnodes, newStorageIDs);

          // Keeps restartIndex aligned with the shortened array. Example: a restart at 2 with an
          // error at 1 moves to 1, while a restart at 0 with an error at 1 is cleared.
          if (restartIndex >= 0) {
            if (errorIndex > restartIndex) {
              restartIndex = -1;
            } else if (errorIndex < restartIndex) {
              restartIndex--;
            } else {
              // the node index is the same one that needs restart
              assert(false);
            }
          }

          if (restartIndex == -1) {
            // Only reset the flag if the restartIndex is resolved
            errored = false;
          }
          lastException.set(null);
          errorIndex = -1;
        }

        // Check if replace-datanode policy is satisfied.
        if (dfsClient.D.satisfy(replication,
            nodes, isAppend, isHflushed)) {
          addDatanode2ExistingPipeline();
        }

        // get a new generation stamp and an access token
        LocatedBlock lb = dfsClient.I.updateBlockForPipeline(block, dfsClient.S);
        newGS = lb.getBlock().getGenerationStamp();
        blockToken = lb.getBlockToken();

        // set up the pipeline again with the remaining nodes
        if (injectedFailure) { // for testing
          success = setupPipeline(nodes, storageTypes, newGS, isRecovery);
          injectedFailure = false;
          try {
            // Give DNs time to send in bad reports. In real situations,
            // good reports should follow bad ones, if client committed
            // with those nodes.
            Thread.sleep(2000);
          } catch (InterruptedException ie) {
          }
        } else {
          success = setupPipeline(nodes, storageTypes, newGS, isRecovery);
        }

        // While a restart is pending and its deadline has not passed, the loop runs again without
        // checking the pipeline. After the deadline, the restarting node becomes the error node
        // unless another one is already set.
        if (restartIndex >= 0) {
          assert errored;
          if (errorIndex == restartIndex) {
            errorIndex = -1;
          }
          if (Time.now() < restartDeadline) {
            continue; // Don't need to check pipeline
          }
          // Handle expired restart deadline if we needed DN restart
          restartDeadline = 0;
          final int expiredIndex = restartIndex;
          restartIndex = -1;
          DFSClient.LOG.warn("Datanode did not restart in time: " +
              nodes[expiredIndex]);
          if (errorIndex == -1) {
            errorIndex = expiredIndex;
          }
        }
      } // while

      if (success) {
        // update pipeline at the namenode
        ExtendedBlock newBlock = new ExtendedBlock(
            block.getBlockPoolId(), block.getBlockId(),
            block.getNumBytes(), newGS);
        dfsClient.I.updatePipeline(dfsClient.S, block, newBlock,
            nodes, storageIDs);
        block = newBlock;
      }
      return false; // do not sleep, continue processing
    }

    /**
     * Allocates a new block at the namenode and sets up the pipeline for it,
     * excluding datanodes that failed before.
     */
    private LocatedBlock locateNewBlock() throws IOException {
      LocatedBlock lb = null;
      // This local nodes hides the streamer's field, which stays unchanged here; rdmaRun assigns
      // it from the returned block's locations.
      DatanodeInfo[] nodes = null;
      int count = dfsClient.getConf().i;
      boolean success = false;
      ExtendedBlock oldBlock = block;
      // The do-while makes 1 + dfsClient.getConf().i attempts. Example: a count of 3 allows 4
      // tries.
      do {
        errored = false;
        lastException.set(null);
        errorIndex = -1;
        success = false;

        long startTime = Time.now();
        DatanodeInfo[] excluded = excludedNodes.getAllPresent(
            excludedNodes.asMap().keySet()).keySet().toArray(new DatanodeInfo[0]);
        // A failed attempt sets block to null, so the previous block is restored before each
        // request.
        block = oldBlock;
        lb = addBlock(startTime, excluded.length > 0 ? excluded : null);
        block = lb.getBlock();
        // A new block starts empty, so both the acknowledged length and bytesSent restart at 0.
        block.setNumBytes(0);
        bytesSent = 0;
        blockToken = lb.getBlockToken();
        nodes = lb.getLocations();
        storageTypes = lb.getStorageTypes();

        // Connect to first DataNode in the list.
        success = setupPipeline(nodes, storageTypes, 0L, false);

        // A failed setup abandons the block and excludes the node at errorIndex from the next
        // requests until its cache entry expires.
        if (!success) {
          DFSClient.LOG.info("Abandoning " + block);
          dfsClient.I.abandonBlock(block, fileId, src,
              dfsClient.S);
          block = null;
          DFSClient.LOG.info("Excluding datanode " + nodes[errorIndex]);
          excludedNodes.put(nodes[errorIndex], nodes[errorIndex]);
        }
      } while (!success && --count >= 0);

      if (!success) {
        throw new IOException("Unable to create new block.");
      }
      return lb;
    }

    /**
     * Sends the write block header to the datanodes of the pipeline over
     * RDMA and waits for the header ack.
     */
    private boolean setupPipeline(DatanodeInfo[] nodes, StorageType[] storageTypes, long newGS, boolean recoveryFlag) {
      // An empty node list fails the setup.
      if (nodes.length == 0) {
        DFSClient.LOG.info("nodes are empty for write pipeline of block " + block);
        return false;
      }

      DataTransferProtos.Status pipelineStatus = DataTransferProtos.Status.SUCCESS;
      String firstBadLink = "";
      boolean checkRestart = false;

      if (DFSClient.LOG.isDebugEnabled()) {
        for (int i = 0; i < nodes.length; i++) {
          DFSClient.LOG.debug("pipeline = " + nodes[i]);
        }
      }

      // A new or rebuilt pipeline means the namenode's block locations need to be persisted on the
      // next flush.
      needsFsync.set(true);
      int curIndex = 1;


      // Only the RDMA mode sends a header here.
      if (transferMode == 1) {
        // Takes a buffer slot for the header from the same rotating counter used for packets.
        int packetIndex = nextPacketSlot();
        String instanceId = "";
        try {
          instanceId = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
          e.printStackTrace();
        }

        ibConnection = ((RdmaDFSClient) dfsClient).connection;
        int epId = -1;

        ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].clear();
        ByteBufferOutputStream bbos = new ByteBufferOutputStream(
            ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex]);
        DataOutputStream out = new DataOutputStream(bbos);
        ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].position(0);
        String clientName = ((RdmaDFSClient) dfsClient).S +
            ":" + randomPipelineIndex;
        try {
          // Header layout: two ints, a short, the WRITE_BLOCK opcode, block id and generation
          // stamp, pool id, replica count, recovery flag, client name and copy-source flag. The
          // second int, at byte offset 4, is overwritten below with the header length.
          out.writeInt(10);
          out.writeInt(4);
          out.writeShort(28);
          Op.WRITE_BLOCK.write(out);
          out.writeLong(block.getBlockId());
          out.writeLong(block.getGenerationStamp());
          Text.writeString(out, block.getBlockPoolId());

          out.writeInt(nodes.length);  // number of replicas
          out.writeBoolean(recoveryFlag);        // recovery
          Text.writeString(out, clientName);
          out.writeBoolean(false); //Copy Source
          int len;
          int n;
          // With parallel replication each datanode gets a header listing no downstream nodes and
          // a single target. Otherwise the header lists every node after the first and all storage
          // types.
          if (!((RdmaDFSClient) dfsClient).repParEnabled) {
            len = nodes.length;
            n = storageTypes.length;
          } else {
            len = 1;
            n = 1;
          }
          // Writes the count of downstream nodes, followed by the fields of each one (see
          // writeDatanodeInfo).
          out.writeInt(len - 1);
          for (int i = 1; i < len; i++) {
            writeDatanodeInfo(nodes[i], out);
          }
          // The token, checksum header, lazy-persist flag and target count follow the node list.
          blockToken.write(out);

          checksum.writeHeader(out);
          out.writeBoolean(isLazyPersistBlock); // is lazy persist?

          out.writeInt(n);  // number of targets

          if (!((RdmaDFSClient) dfsClient).repParEnabled) {
            for (int i = 0; i < storageTypes.length; i++) {
              WritableUtils.writeEnum(out, PBHelper.convertStorageType(storageTypes[i]));
            }
          }

          ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].putInt(4, out.size());
          if (((RdmaDFSClient) dfsClient).repParEnabled) {
            // every datanode gets its own copy of the header with its own
            // storage type
            int headerIndex = packetIndex;
            // headerSize is the shared part, which ends with the 1-byte lazy-persist flag and the
            // 4-byte target count.
            int headerSize = out.size();
            for (int i = 0; i < nodes.length; i++) {
              // For later nodes the shared header is copied into a fresh slot. The byte at
              // headerSize - 5, which is the lazy-persist flag, is cleared, and the node's own
              // storage type is appended after the header.
              if (i > 0) {
                packetIndex = nextPacketSlot();
                ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].clear();
                ((RdmaDFSClient) dfsClient).recvBuffers[headerIndex].position(0);
                ((RdmaDFSClient) dfsClient).recvBuffers[headerIndex].limit(headerSize);
                ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].put(((RdmaDFSClient) dfsClient).recvBuffers[headerIndex]);
                ByteBufferOutputStream copyBbos = new ByteBufferOutputStream(
                    ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex]);
                DataOutputStream copyOut = new DataOutputStream(copyBbos);
                ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].position(headerSize - 5);

                copyOut.writeBoolean(false);
                ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].position(headerSize);
                WritableUtils.writeEnum(copyOut, PBHelper.convertStorageType(storageTypes[i]));
                ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].putInt(4, copyOut.size() + headerSize - 1);
              } else {
                WritableUtils.writeEnum(out, PBHelper.convertStorageType(storageTypes[i]));
                ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].putInt(4, out.size());
              }


              String hostname = nodes[i].getHostName();
              int port = nodes[i].getRdmaPort();
              String eplId = hostname + Integer.toString(port);
              epId = -1;
              Integer epIdInt = endpointIds.get(eplId);
              // An endpoint is exchanged only the first time a host and port pair is seen. The id
              // is cached, and the key is queued for finalization at close.
              if (epIdInt == null) {
                epId = ((RdmaDFSClient) dfsClient).ucrExchangeEp(0,
                    hostname, port, ((RdmaDFSClient) dfsClient).connection.getId(),
                    ((RdmaDFSClient) dfsClient).connection.getType());
                endpointIds.put(eplId, epId);
                if (!newEndpointKeys.contains(eplId)) {
                  newEndpointKeys.add(eplId);
                }
              } else {
                epId = epIdInt.intValue();
              }

              ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex].position(0);
              ((RdmaDFSClient) dfsClient).ucrSendBlocking(epId,
                  out.size(),
                  ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex],
                  ibConnection.getId(),
                  packetIndex, 0);
            }

            int recvNum = 0;
            int index = 0;
            // Waits until every datanode has answered the header. Each poll gives up to 8 results
            // ending at -1.
            while (recvNum < nodes.length) {
              pollResults = ((RdmaDFSClient) dfsClient).ucrEpPollingPar(ibConnection.getId());
              if (pollResults[0] >= 0) {
                index = 0;
                while (index < 8 && pollResults[index] != -1 && recvNum < nodes.length) {
                  recvNum++;
                  index++;
                }
              }
            }
          } else {
            // Without parallel replication only the first datanode receives the header.
            String hostname = nodes[0].getHostName();
            int port = nodes[0].getRdmaPort();
            String eplId = hostname + Integer.toString(port);
            epId = -1;
            Integer epIdInt = endpointIds.get(eplId);

            if (epIdInt == null) {
              epId = ((RdmaDFSClient) dfsClient).ucrExchangeEp(0,
                  hostname, port, ((RdmaDFSClient) dfsClient).connection.getId(),
                  ((RdmaDFSClient) dfsClient).connection.getType());
              endpointIds.put(eplId, epId);
              if (!newEndpointKeys.contains(eplId)) {
                newEndpointKeys.add(eplId);
              }
            } else {
              epId = epIdInt.intValue();
            }

            // Registers which stream owns this block id, then pushes the id onto the client's
            // ackList before sending the header.
            synchronized (((RdmaDFSClient) dfsClient).blkIdToStreamId) {
              ((RdmaDFSClient) dfsClient).blkIdToStreamId.put(block.getBlockId(),
                  Integer.valueOf(streamId));
            }
            DFSClient.LOG.info("Send header = " + block);
            synchronized(((RdmaDFSClient) dfsClient).ackList) {
              ((RdmaDFSClient) dfsClient).ackList.addLast(block.getBlockId());
              ((RdmaDFSClient) dfsClient).ackList.notify();
            }

            synchronized (((RdmaDFSClient) dfsClient).connection) {
              ((RdmaDFSClient) dfsClient).ucrSendBlocking(epId,
                  out.size(),
                  ((RdmaDFSClient) dfsClient).recvBuffers[packetIndex],
                  ibConnection.getId(),
                  packetIndex, 0);
            }
            // Takes one entry from rdmaAckResults as the header ack. processRdmaAck consumes the
            // next entry as the block's data ack.
            try {
              DFSClient.LOG.info("Waiting for header ack = " + block + " epId = " + epId);
              synchronized (rdmaAckResults) {
                while (rdmaAckResults.size() == 0) {
                  rdmaAckResults.wait();
                }
                rdmaAckResults.removeFirst();
              }
              DFSClient.LOG.info("Got header ack = " + block);
            } catch (Exception e) {
              DFSClient.LOG.info("Exception while waiting for header ack = " + block);
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
          // A failure while building or sending the header blames the first node, which
          // locateNewBlock then excludes.
          errorIndex = 0;
          return false;
        }
        // This is set once the header has been written. rdmaRun allocates a new block only while
        // rdmaConnected is 0.
        rdmaConnected = 1;
      }
      // This returns false for an empty node list or a failed header, so a locateNewBlock retry
      // happens only in those cases.
      return true;  // success
    }

    private int nextPacketSlot() {
      int bufIndex;
      // Same rotation as the Packet constructors: the counter wraps from 150 to 1.
      synchronized (indexLock) {
        bufIndex = RdmaDFSClient.protocolVersion++;
        if (RdmaDFSClient.protocolVersion >= 150) {
          RdmaDFSClient.protocolVersion = 1;
        }
      }
      return bufIndex;
    }

    private void writeDatanodeInfo(DatanodeInfo node, DataOutput out) {
      try {
        // Fixed field order; any change to it changes the header layout that setupPipeline sends.
        Text.writeString(out, node.getIpAddr());
        Text.writeString(out, node.getHostName());
        Text.writeString(out, node.getDatanodeUuid());
        out.writeShort(node.getXferPort());
        out.writeShort(node.getRdmaPort());
        out.writeShort(node.getInfoPort());
        out.writeShort(node.getInfoSecurePort());
        out.writeShort(node.getIpcPort());

        Text.writeString(out, node.getNetworkLocation());
        out.writeLong(node.getCapacity());
        out.writeLong(node.getDfsUsed());
        out.writeLong(node.getRemaining());
        out.writeLong(node.getBlockPoolUsed());
        out.writeLong(node.getCacheCapacity());
        out.writeLong(node.getCacheUsed());
        out.writeLong(node.getLastUpdate());
        out.writeLong(node.getLastUpdateMonotonic());
        out.writeInt(node.getXceiverCount());
        WritableUtils.writeEnum(out, PBHelper.convert(node.getAdminState()));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    private LocatedBlock addBlock(long start, DatanodeInfo[] excludedNodes)
        throws IOException {
      // Only NotReplicatedYetException is retried, with sleeps starting at 400 ms and doubling.
      // Example with 3 retries: sleeps of 400, 800 and 1600 ms follow, and a fourth such failure
      // is thrown.
      int retries = dfsClient.getConf().j;
      long sleeptime = 400;
      final long localstart = Time.now();
      while (true) {
        try {
          return dfsClient.I.addBlock(src, dfsClient.S,
              block, excludedNodes, fileId, favoredNodes);
        } catch (RemoteException e) {
          IOException ue =
              e.unwrapRemoteException(FileNotFoundException.class,
                  AccessControlException.class,
                  NSQuotaExceededException.class,
                  DSQuotaExceededException.class,
                  UnresolvedPathException.class);
          // unwrapRemoteException returns a different object only for the listed types, and those
          // are thrown at once without retrying.
          if (ue != e) {
            throw ue; // no need to retry these exceptions
          }

          if (NotReplicatedYetException.class.getName().
              equals(e.getClassName())) {
            if (retries == 0) {
              throw e;
            } else {
              --retries;
              DFSClient.LOG.info("Exception while adding a block", e);
              if (Time.now() - localstart > 5000) {
                DFSClient.LOG.info("Waiting for replication for "
                    + (Time.now() - localstart) / 1000 + " seconds");
              }
              try {
                DFSClient.LOG.warn("NotReplicatedYetException sleeping " + src
                    + " retries left " + retries);
                Thread.sleep(sleeptime);
                sleeptime *= 2;
              } catch (InterruptedException ie) {
                // Keeps the interrupt status and reports the interrupt as an
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for replication");
              }
            }
          } else {
            throw e;
          }
        }
      }
    }

    ExtendedBlock getBlock() {
      return block;
    }

    DatanodeInfo[] getNodes() {
      return nodes;
    }

    Token<BlockTokenIdentifier> getBlockToken() {
      return blockToken;
    }

    private void setLastException(IOException e) {
      // The first error wins; later errors are dropped.
      lastException.compareAndSet(null, e);
    }
  }

  private class Packet {
    /**
     * Assigned from nextSeqno when the packet is built. Heartbeats use -1.
     */
    final long seqno; // sequence number of buffer in block
    final long offsetInBlock; // offset in block
    private boolean lastPacketInBlock = false; // is this the last packet in block?
    boolean syncBlock; // this packet forces the current block to disk
    int numChunks = 0; // number of chunks currently in packet
    final int maxChunks; // max chunks in packet
    /**
     * In RDMA mode buf is a 1-byte placeholder. Data goes into the client's recvBuffers slot, and
     * checksums go into checksumBuf until prepareRdmaBuffer copies them.
     */
    final byte[] buf;
    // checksums collected before they are copied into the rdma buffer
    byte[] checksumBuf;
    int checksumBufPos;
    /**
     * headerOffset and rdmaSize are set by prepareRdmaBuffer and tell the send calls where the
     * packet starts in the slot and how long it is.
     */
    int bufIndex; // index of the rdma buffer holding this packet
    int headerOffset;
    int rdmaSize;
    int checksumStart;
    int checksumPos;
    int dataStart;
    int dataPos;

    private static final long HEART_BEAT_SEQNO = -1L;

    /**
     * Create a heartbeat packet.
     */
    Packet() {
      offsetInBlock = 0;
      seqno = HEART_BEAT_SEQNO;
      maxChunks = 0;
      // An RDMA heartbeat reserves the maximum header plus 12 bytes, has no room for checksums,
      // and still takes a buffer slot.
      if (transferMode == 1) {
        buf = new byte[1];
        // 12 bytes in front of the header hold the packet type and the block id
        int start = PacketHeader.PKT_MAX_HEADER_LEN + 12;
        dataStart = start;
        dataPos = start;
        checksumPos = start;
        checksumStart = start;
        checksumBuf = new byte[dataStart - checksumStart];
        checksumBufPos = 0;
        headerOffset = 0;
        rdmaSize = 0;
        synchronized (indexLock) {
          bufIndex = RdmaDFSClient.protocolVersion++;
          if (RdmaDFSClient.protocolVersion >= 150) {
            RdmaDFSClient.protocolVersion = 1;
          }
        }
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].clear();
      } else {
        buf = new byte[PacketHeader.PKT_MAX_HEADER_LEN];
        int start = PacketHeader.PKT_MAX_HEADER_LEN;
        dataStart = start;
        dataPos = start;
        checksumPos = start;
        checksumStart = start;
      }
    }

    /**
     * Create a new packet.
     *
     * @param pktSize maximum size of the packet, including checksum data and actual data.
     * @param chunksPerPkt maximum number of chunks per packet.
     * @param offsetInBlock offset in bytes into the HDFS block.
     */
    Packet(int pktSize, int chunksPerPkt, long offsetInBlock) {
      this.offsetInBlock = offsetInBlock;
      // Seqnos are given out in creation order, including for empty end-of-block and sync packets.
      seqno = nextSeqno;
      nextSeqno++;
      if (transferMode == 1) {
        // RDMA packets keep 12 extra bytes in front of the header space for the packet type and
        // block id.
        checksumStart = PacketHeader.PKT_MAX_HEADER_LEN + 12;
      } else {
        checksumStart = PacketHeader.PKT_MAX_HEADER_LEN;
      }
      checksumPos = checksumStart;
      // Room for one checksum per chunk comes before the data. Example: 127 chunks with 4-byte
      // checksums put dataStart 508 bytes after checksumStart.
      dataStart = checksumStart + (chunksPerPkt * checksum.getChecksumSize());
      dataPos = dataStart;
      maxChunks = chunksPerPkt;
      if (transferMode == 1) {
        buf = new byte[1];
        checksumBuf = new byte[dataStart - checksumStart];
        rdmaSize = 0;
        checksumBufPos = 0;
        headerOffset = 0;
        synchronized (indexLock) {
          bufIndex = RdmaDFSClient.protocolVersion++;
          if (RdmaDFSClient.protocolVersion >= 150) {
            RdmaDFSClient.protocolVersion = 1;
          }
        }
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].clear();
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].position(dataStart);
      } else {
        buf = new byte[PacketHeader.PKT_MAX_HEADER_LEN + pktSize];
      }
    }

    void writeData(byte[] inarray, int off, int len) {
      if (transferMode == 1) {
        // In RDMA mode the limit is the room left in the slot; in TCP mode it is the end of buf.
        if (len > ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].remaining()) {
          throw new BufferOverflowException();
        }
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].put(inarray, off, len);
      } else {
        if (dataPos + len > buf.length) {
          throw new BufferOverflowException();
        }
        System.arraycopy(inarray, off, buf, dataPos, len);
      }
      dataPos += len;
    }

    void writeChecksum(byte[] inarray, int off, int len) {
      // In both modes checksums must not run past dataStart, so a packet holds at most maxChunks
      // checksums.
      if (checksumPos + len > dataStart) {
        throw new BufferOverflowException();
      }
      if (transferMode == 1) {
        System.arraycopy(inarray, off, checksumBuf, checksumBufPos, len);
        checksumBufPos += len;
      } else {
        System.arraycopy(inarray, off, buf, checksumPos, len);
      }
      checksumPos += len;
    }

    /**
     * Write the full packet, including the header, to the given output stream.
     */
    void writeTo(DataOutputStream stm) throws IOException {
      // The length in the header counts 4 bytes plus the checksum and data bytes.
      final int dataLen = dataPos - dataStart;
      final int checksumLen = checksumPos - checksumStart;
      PacketHeader header = new PacketHeader(
          4 + dataLen + checksumLen, offsetInBlock, seqno, lastPacketInBlock, dataLen, syncBlock);

      // When fewer chunks were written than reserved, the checksums are moved up to end right at
      // dataStart. Example: 10 of 127 chunks leave 40 checksum bytes at dataStart - 40, and the
      // header goes just before them.
      if (checksumPos != dataStart) {
        // Move the checksum to cover the gap. This can happen for the last
        // packet or during an hflush/hsync call.
        System.arraycopy(buf, checksumStart, buf,
            dataStart - checksumLen, checksumLen);
        checksumPos = dataStart;
        checksumStart = checksumPos - checksumLen;
      }

      final int headerStart = checksumStart - header.getSerializedSize();
      assert checksumStart + 1 >= header.getSerializedSize();
      assert checksumPos == dataStart;
      assert headerStart >= 0;
      assert headerStart + header.getSerializedSize() == checksumStart;

      // Copy the header data into the buffer immediately preceding the checksum
      // data.
      System.arraycopy(header.getBytes(), 0, buf, headerStart,
          header.getSerializedSize());

      // corrupt the data for testing.
      if (DFSClientFaultInjector.get().corruptPacket()) {
        // The flip on the last data byte is undone after the write when uncorruptPacket is also
        // set.
        buf[headerStart + header.getSerializedSize() + checksumLen + dataLen - 1] ^= 0xff;
      }

      // Write the now contiguous full packet to the output stream.
      stm.write(buf, headerStart, header.getSerializedSize() + checksumLen + dataLen);

      // undo corruption.
      if (DFSClientFaultInjector.get().uncorruptPacket()) {
        buf[headerStart + header.getSerializedSize() + checksumLen + dataLen - 1] ^= 0xff;
      }
    }

    /**
     * Lay out checksums, packet header, packet type and block id in the
     * rdma buffer in front of the data.
     */
    void prepareRdmaBuffer(long blockId) {
      final int dataLen = dataPos - dataStart;
      final int checksumLen = checksumPos - checksumStart;
      PacketHeader header = new PacketHeader(
          4 + dataLen + checksumLen, offsetInBlock, seqno, lastPacketInBlock, dataLen, syncBlock);

      ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].position(dataStart - checksumLen);
      ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].put(checksumBuf, 0, checksumLen);
      checksumPos = dataStart;
      checksumStart = checksumPos - checksumLen;

      final int headerStart = checksumStart - header.getSerializedSize();
      assert checksumLen == checksumBufPos;
      assert checksumStart + 1 >= header.getSerializedSize();
      assert checksumPos == dataStart;
      assert headerStart >= 12;
      assert headerStart + header.getSerializedSize() == checksumStart;

      ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].position(headerStart);
      ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].put(header.getBytes(), 0, header.getSerializedSize());
      ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].position(headerStart - 12);
      if (!lastPacketInBlock) {
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].putInt(1);
      } else {
        ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].putInt(2);
      }
      ((RdmaDFSClient) dfsClient).recvBuffers[bufIndex].putLong(blockId);
      // Example: a 25-byte header, 40 checksum bytes and 5120 data bytes give rdmaSize 5197, with
      // the send starting 12 bytes before the header.
      rdmaSize = header.getSerializedSize() + checksumLen + dataLen + 12;
      headerOffset = headerStart - 12;
    }

    // get the packet's last byte's offset in the block
    long getEndOffsetInBlock() {
      // Example: a packet at offset 1024 holding 512 data bytes ends at 1536.
      return offsetInBlock + dataPos - dataStart;
    }

    /**
     * Check if this packet is a heart beat packet
     *
     * @return true if the sequence number is HEART_BEAT_SEQNO
     */
    private boolean isHeartbeatPacket() {
      // Heartbeats are recognized only by their -1 seqno.
      return seqno == HEART_BEAT_SEQNO;
    }

    @Override
    public String toString() {
      return "packet seqno:" + this.seqno +
          " offsetInBlock:" + this.offsetInBlock +
          " lastPacketInBlock:" + this.lastPacketInBlock +
          " lastByteOffsetInBlock: " + this.getEndOffsetInBlock();
    }
  }
}
