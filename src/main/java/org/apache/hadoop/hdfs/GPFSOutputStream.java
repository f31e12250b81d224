/*
 * Writes HDFS file data straight into a local block file when the local DataNode hands over a file
 * descriptor through a UNIX domain socket. When it will not, the stream falls back to the
 * inherited DFSOutputStream pipeline. Callers fill a fixed-size buffer, and each full or flushed
 * buffer is queued to a single worker thread. The worker writes it to the local stream and
 * advances the block's byte count, asking the NameNode for the next block whenever the block size
 * is passed. Setup runs lazily on the first buffer hand-off, and once it decides a mode the stream
 * keeps it. hflush and hsync queue sentinel buffers and wait until the worker signals them; the
 * recorded error, the current block and the buffer pool are shared between caller and worker
 * threads.
 */
package org.apache.hadoop.hdfs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.channels.ClosedChannelException;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.hdfs.net.DomainPeer;
import org.apache.hadoop.hdfs.net.Peer;
import org.apache.hadoop.hdfs.protocol.DSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.NSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.UnresolvedPathException;
import org.apache.hadoop.hdfs.protocol.datatransfer.Sender;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos;
import org.apache.hadoop.hdfs.protocolPB.PBHelper;
import org.apache.hadoop.hdfs.server.namenode.NotReplicatedYetException;
import org.apache.hadoop.hdfs.shortcircuit.DomainSocketFactory;
import org.apache.hadoop.hdfs.shortcircuit.GPFSDomainSocketUtils;
import org.apache.hadoop.hdfs.util.ByteArrayManager;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.net.unix.DomainSocket;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.Time;
import org.apache.htrace.TraceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPFSOutputStream extends DFSOutputStream {
    public static final Logger LOG = LoggerFactory.getLogger(DFSClient.class);

    private DFSClient dfsClient;
    /**
     * Bounded pool for buffer arrays; its capacity caps how many buffers can be filled or queued
     * at once, so a slow worker makes writers block in allocBuffer.
     */
    private DrainByteArrayManager byteArrayManager;
    private GPFSDomainSocketUtils domainSocketUtils;
    private Progressable progress;
    private String src;
    private LocatedBlock block;
    private long blockSize;

    /**
     * Stream over the descriptor received from the DataNode; null before short-circuit setup
     * succeeds and after closeShortCircuitWrite, and isOff reads null as stopped.
     */
    private FileOutputStream scw;
    enum Stat {UNINIT, UNSUPPORTED, SUPPORTED};
    /**
     * Moves once from UNINIT to SUPPORTED or UNSUPPORTED in initShortCircuitWrite and never back;
     * UNSUPPORTED routes every later write and flush to the inherited streamer.
     */
    private Stat stat = Stat.UNINIT;
    /**
     * The configured size; the arrays actually handed out use the pool's adjusted size, and
     * Buffer.isFull goes by array length, not by this value.
     */
    private int bufferSize;
    /**
     * Buffer the caller is filling; once queued it belongs to the worker and a fresh one replaces
     * it here.
     */
    private Buffer buf;
    private boolean shouldNewBlock;
    /**
     * When set, the worker flushes scw each time it records bytes against a block.
     */
    private boolean shouldSyncBlock;
    /**
     * Holds the worker's error until a caller reads it; set to ClosedChannelException when the
     * worker ends with no other error recorded.
     */
    private AtomicReference<IOException> lasterror = new AtomicReference<>();

    private Worker worker;
    /**
     * Unbounded FIFO whose memory is limited by the pool instead; sentinel buffers keep their
     * place behind the data queued before them, which is what makes a flush cover earlier writes.
     */
    private BlockingQueue<Buffer> bufferQueue;
    /**
     * Sentinels carry no array and are told apart from data by identity; callers also wait on
     * their monitors, so each stream needs its own pair.
     */
    private final Buffer flush = new Buffer();
    private final Buffer flushSync = new Buffer();
    /**
     * End-of-queue marker that is only compared by identity, so one shared instance serves every
     * stream.
     */
    private final static Buffer eoq = new Buffer();

    /**
     * Hands out byte arrays of one size, creating new ones until capacity have been made, then
     * only recycling released ones and waiting in take when none is free.
     */
    private class DrainByteArrayManager {
        private BlockingQueue<byte[]> queue;
        private final int capacity;
        private final int bufferSize;
        private final AtomicInteger count;

        private DrainByteArrayManager(int bufferSize, int capacity) throws IOException {
            this.bufferSize = ByteArrayManager.leastPowerOfTwo(bufferSize);
            this.capacity = capacity;

            // The check applies to the size after leastPowerOfTwo, not the requested one.
            if (this.bufferSize < 64 || this.capacity < 8) {
                throw new IOException("buffer size " + this.bufferSize
                        + " or capacity " + this.capacity + " is too small");
            }
            this.queue = new LinkedBlockingQueue<>(this.capacity);
            this.count = new AtomicInteger();
        }

        public byte[] newByteArray() throws InterruptedException {
            // The plain read skips counting once the cap is reached; getAndIncrement then decides,
            // so with capacity 8 and count 7 two racing callers see 7 and 8, and only the first
            // allocates while the second falls through to take.
            if (count.get() < capacity) {
                try {
                    if (count.getAndIncrement() < capacity) {
                        return new byte[bufferSize];
                    }
                } catch (Throwable t){
                }
            }
            return queue.take();
        }

        /**
         * offer does not block; an array that finds the queue full is dropped. The result is
         * always 0.
         */
        public int release(byte[] array) {
            queue.offer(array);
            return 0;
        }
    }

    /**
     * Fixed array plus a fill count measured from index 0; neither write method checks room, so
     * callers check avail or isFull first.
     */
    private static class Buffer {
        byte[] buf;
        int len;

        Buffer() {
        }

        Buffer(byte[] buf) {
            this.buf = buf;
        }

        boolean isFull() {
            return len == buf.length;
        }

        int avail() {
            return buf.length - len;
        }

        void clear() {
            len = 0;
        }

        void write(byte b) {
            buf[len++] = b;
        }

        void write(byte[] b, int off, int len) {
            System.arraycopy(b, off, buf, this.len, len);
            this.len += len;
        }
    }

    /**
     * Blocks while the pool is exhausted until the worker frees an array; an interrupt is rethrown
     * as InterruptedIOException with the original as cause.
     */
    Buffer allocBuffer() throws InterruptedIOException {
        try {
            return new Buffer(byteArrayManager.newByteArray());
        } catch (InterruptedException ie) {
            final InterruptedIOException iioe = new InterruptedIOException("");
            iioe.initCause(ie);
            throw iioe;
        }
    }

    /**
     * Only the array goes back to the pool; the Buffer object is dropped.
     */
    void freeBuffer(Buffer buffer) {
        byteArrayManager.release(buffer.buf);
    }

    /**
     * Sole consumer of bufferQueue; while running it is the only writer to scw and it moves the
     * outer block field forward.
     */
    private class Worker extends Thread {
        Worker() {
            super("GPFSOutputStream Worker for "+dfsClient.clientName);
        }

        /**
         * A non-forced close queues eoq behind every pending buffer, so those are written before
         * the thread ends; a forced close interrupts it, so queued data may be left unwritten.
         * Either way the caller then waits in join. A call from the worker itself, or after it has
         * ended, returns at once, since joining oneself would never return.
         */
        public void close(boolean force) throws IOException {
            if (Thread.currentThread() == this) {
                return;
            } else if (!isAlive()) {
                return;
            } else if (!force){
                bufferQueue.offer(eoq);
            } else {
                interrupt();
            }
            try {
                join();
            } catch (InterruptedException e) {
                throw new IOException("Failed to close worker", e);
            }
        }

        /**
         * Sets the channel position to the block's generation stamp plus its byte count, then
         * handles queued items in order until eoq, an interrupt or an error. Data items are
         * written and their arrays returned to the pool, flush forces the channel, and flushSync
         * reports the block size to the NameNode through fsync. Progress is reported after each
         * handled item.
         */
        @Override
        public void run() {
            int nBlockWriteRetry = dfsClient.getConf().nBlockWriteRetry;

            assert (block != null);
            try (TraceScope ignored = dfsClient.getPathTraceScope("write", src)) {
                scw.getChannel().position(block.getBlock().getGenerationStamp()
                        + block.getBlock().getNumBytes());
                // any error is recorded in lasterror and stops the worker
                for (Buffer buffer; (buffer=bufferQueue.take()) != eoq;) {
                    Buffer b = buffer;
                    if (buffer == flush) {
                        try {
                            scw.flush();
                            // force(true) also writes file metadata; the finally wakes waiters
                            // even on failure, and they find lasterror through checkWorker.
                            scw.getChannel().force(true);
                        } catch (IOException e) {
                            lasterror.set(e);
                            return;
                        } finally {
                            synchronized (flush) {
                                flush.notifyAll();
                            }
                        }
                    } else if (buffer == flushSync) {
                        try {
                            int count = nBlockWriteRetry;
                            IOException err = null;
                            // At most nBlockWriteRetry attempts, stopping at the first success;
                            // with a value of 0 or less no call is made and err stays null.
                            while (count-- > 0) {
                                try {
                                    dfsClient.namenode.fsync(src, getFileId(),
                                            dfsClient.clientName, block.getBlockSize());
                                    err = null;
                                    break;
                                } catch (IOException e) {
                                    err = e;
                                }
                            }
                            if (err != null) {
                                lasterror.set(err);
                                return;
                            }
                        } finally {
                            synchronized (flushSync) {
                                flushSync.notifyAll();
                            }
                        }
                    } else {
                        try (TraceScope ignore = dfsClient.getPathTraceScope("write#internal", src)) {
                            writeInternal(buffer.buf, 0, buffer.len);
                        } catch (IOException e) {
                            lasterror.set(e);
                            return;
                        } finally {
                            // The array returns to the pool whether or not the write failed, so a
                            // writer waiting in allocBuffer is not left stranded.
                            freeBuffer(b);
                            b = null;
                        }
                    }

                    if (progress != null) {
                        progress.progress();
                    }
                }
            } catch (InterruptedException ignored) {
                LOG.debug("Worker is interrupted");
            } catch (Throwable e) {
                LOG.debug("Worker got exception: {}", e);
                lasterror.set(new IOException(e));
            } finally {
                // The stop is recorded before waiters are woken, so an hflush or hsync caller
                // never waits on a worker that has ended.
                synchronized (flush) {
                    lasterror.compareAndSet(null, new ClosedChannelException());
                    flush.notifyAll();
                }
                synchronized (flushSync) {
                    flushSync.notifyAll();
                }
            }
        }

        /**
         * Every byte goes to scw in one call; only the bookkeeping splits them across blocks. With
         * blockSize 128, count 120 and len 20, 8 bytes fit and l = 12. The block is set to 128 and
         * a new block is located. l becomes 12 - 128 = -116, and the new block's count is -116 +
         * 128 = 12.
         */
        private void writeInternal(byte[] b, final int offset, final int len) throws IOException {
            // Rejects an empty or out-of-range slice before anything reaches the stream.
            if (len <= 0 || len > b.length - offset) {
                throw new IOException(new BufferOverflowException());
            }
            scw.write(b, offset, len);
            ExtendedBlock block = GPFSOutputStream.this.block.getBlock();
            long start = block.getNumBytes();
            // Equality counts as fitting: with count 120 and len 8 the block reaches exactly 128,
            // and the next write takes the overflow path with 0 bytes remaining.
            if (blockSize - start >= len) {
                if (shouldSyncBlock) {
                    scw.flush();
                }
                block.setNumBytes(start + len);
                return;
            }

            int l = (int) (len - (blockSize - start));
            while (l > 0) {
                if (shouldSyncBlock) {
                    scw.flush();
                }
                block.setNumBytes(blockSize);
                // The outer field is reassigned before the call returns its successor, because
                // locateFollowingBlock sends the current block, now full, as the previous one.
                GPFSOutputStream.this.block = locateFollowingBlock();
                block = GPFSOutputStream.this.block.getBlock();
                l = (int) (l - blockSize);
            }
            // The loop only exits with l in the range from 1 - blockSize to 0, so l + blockSize is
            // between 1 and blockSize bytes for the newest block.
            if (l <= 0) {
                block.setNumBytes(l + blockSize);
            }
        }
    }

    /**
     * Create path: block stays null, so setup asks the NameNode for the first block.
     */
    GPFSOutputStream(DFSClient dfsClient, String src, HdfsFileStatus stat,
                              EnumSet<CreateFlag> flag, Progressable progress,
                              DataChecksum checksum, String[] favoredNodes, int bufferSize) throws IOException {
        super(dfsClient, src, stat, flag, progress, checksum, favoredNodes);
        init(dfsClient, src, stat, flag, progress, bufferSize);
    }

    /**
     * Append path: lastBlock becomes the current block, so setup writes into it unless NEW_BLOCK
     * is set.
     */
    GPFSOutputStream(DFSClient dfsClient, String src,
                              EnumSet<CreateFlag> flags, Progressable progress,
                              LocatedBlock lastBlock, HdfsFileStatus stat, DataChecksum checksum, int bufferSize)
            throws IOException {
        super(dfsClient, src, flags, progress, lastBlock, stat, checksum);
        init(dfsClient, src, stat, flags, progress, bufferSize);
        this.block = lastBlock;
    }

    /**
     * Shared by both constructors. The pool's size check can throw here. The first buffer is
     * always freshly created, since no array has been handed out yet.
     */
    void init(DFSClient dfsClient, String src, HdfsFileStatus stat,
                       EnumSet<CreateFlag> flags, Progressable progress, int bufferSize) throws IOException {
        this.dfsClient = dfsClient;
        this.domainSocketUtils = new GPFSDomainSocketUtils(dfsClient);
        this.progress = progress;
        this.src = src;
        this.blockSize = stat.getBlockSize();
        this.shouldNewBlock = flags.contains(CreateFlag.NEW_BLOCK);
        this.shouldSyncBlock = flags.contains(CreateFlag.SYNC_BLOCK);

        this.bufferSize = dfsClient.getConf().gpfsShortCircuitWriteBufferSize;
        byteArrayManager = new DrainByteArrayManager(this.bufferSize,
                dfsClient.getConf().gpfsShortCircuitWriteBufferCount);
        LOG.debug("internal buffer size is " + this.bufferSize);

        buf = allocBuffer();
    }

    /**
     * Allocate a new block via the NameNode.
     */
    private LocatedBlock locateFollowingBlock() throws IOException {
        // Retries only NotReplicatedYetException, at most nBlockWriteLocateFollowingRetry times,
        // sleeping 400, 800, 1600 ms and so on between attempts. The listed types are unwrapped
        // and thrown at once, and any other remote or local error goes straight up.
        int retries = dfsClient.getConf().nBlockWriteLocateFollowingRetry;
        long sleeptime = 400;
        long localstart = Time.monotonicNow();
        while (true) {
            try {
                // Null when no block is held yet, as on a fresh create.
                ExtendedBlock block = this.block == null ? null : this.block.getBlock();
                return dfsClient.namenode.addBlock(src, dfsClient.clientName,
                        block, null, getFileId(), null);
            } catch (RemoteException e) {
                IOException ue =
                        e.unwrapRemoteException(FileNotFoundException.class,
                                AccessControlException.class,
                                NSQuotaExceededException.class,
                                DSQuotaExceededException.class,
                                UnresolvedPathException.class);
                if (ue != e) {
                    throw ue; // no need to retry these exceptions
                }

                if (NotReplicatedYetException.class.getName().equals(e.getClassName())) {
                    if (retries == 0) {
                        throw e;
                    } else {
                        --retries;
                        LOG.info("Exception while adding a block {}", e);
                        final long elapsed = Time.monotonicNow() - localstart;
                        // Only logging; elapsed time does not limit the retries.
                        if (elapsed > 5000) {
                            LOG.info("Waiting for replication for {} seconds",(elapsed / 1000));
                        }
                        try {
                            LOG.warn("NotReplicatedYetException sleeping {} retries left {}", src, retries);
                            Thread.sleep(sleeptime);
                            sleeptime *= 2;
                        } catch (InterruptedException ie) {
                            LOG.warn("Caught exception {}", ie);
                            // The interrupt flag is restored before converting, so callers further
                            // up still see it.
                            Thread.currentThread().interrupt();
                            final InterruptedIOException iioe = new InterruptedIOException("");
                            iioe.initCause(ie);
                            throw iioe;
                        }
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Checked type that only signals a failed short-circuit setup; initShortCircuitWrite catches
     * it and starts the fallback streamer instead of failing the write.
     */
    @SuppressWarnings("serial")
    private class Fatal extends Exception {
        public Fatal(String message) {
            super(message);
        }
        public Fatal(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Opens a domain socket to the block's first DataNode, sends a short-circuit descriptor
     * request for the block and reads the vint-prefixed reply. On SUCCESS the first received
     * descriptor becomes the returned stream, and every other reply or failure becomes Fatal. The
     * finally closes the peer after the reply is read, while the returned stream uses the received
     * descriptor rather than the socket.
     */
    private synchronized FileOutputStream initShortCircuitWriteStream(LocatedBlock tempBlock)
            throws Fatal {
        ClientContext clientContext = dfsClient.getClientContext();
        DomainSocketFactory.PathInfo pathInfo = null;
        Peer peer = null;

        // only the first location is tried
        for (DatanodeInfo datanode : tempBlock.getLocations()) {
            final String dnAddr = datanode.getXferAddr(dfsClient.getConf().connectToDnViaHostname);
            InetSocketAddress targetAddr = NetUtils.createSocketAddr(dnAddr);
            DomainSocket sock = null;

            LOG.trace("{}: trying to create domain socket for ip {}", this, targetAddr);
            pathInfo = domainSocketUtils.getPathInfo(targetAddr, dfsClient.getConf());
            if (!pathInfo.getPathState().getUsableForShortCircuit()) {
                LOG.debug("{}: failed to get a file descriptor because " +
                                "the UNIX domain socket at {} is not usable.", this, pathInfo);
                break;
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("{}: trying to create a file descriptor from the UNIX domain socket at {}", this,
                        pathInfo.getPath());
            }
            if ((sock = domainSocketUtils.createSocket(pathInfo, dfsClient.getConf().socketTimeout)) == null) {
                throw new Fatal("Failed to create local DN domain socket");
            } else {
                peer = new DomainPeer(sock);
                break;
            }
        }
        // An empty location list or an unusable socket path both leave peer null.
        if (peer == null) {
            final String err = "Failed to use local DN domain socket";
            LOG.debug(err);
            throw new Fatal(err);
        }

        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(peer.getOutputStream()));
            new Sender(out).requestShortCircuitFds(tempBlock.getBlock(), tempBlock.getBlockToken(), null, 1, false, true);
        } catch (IOException e) {
            final String err = "failed to send short-circuit write reqest to DN " + peer;
            LOG.debug(err);
            closePeer(peer);
            throw new Fatal(err, e);
        }

        try {
            DataInputStream in = new DataInputStream(peer.getInputStream());
            DataTransferProtos.BlockOpResponseProto resp =
                    DataTransferProtos.BlockOpResponseProto.parseFrom(PBHelper.vintPrefixed(in));
            DomainSocket sock = peer.getDomainSocket();
            if (sock == null) {
                throw new Fatal("failed to send short-circuit write request to DN " + peer);
            }
            FileOutputStream stream = null;
            switch (resp.getStatus()) {
                case SUCCESS:
                    byte[] buf = new byte[1];
                    FileDescriptor[] fds = new FileDescriptor[2];
                    // Room for two descriptors and one status byte; only fds[0] is used.
                    sock.receiveFileDescriptors(fds, buf, 0, buf.length);
                    try {
                        // When the status byte asks for receipt verification, a single 0 byte is
                        // written back and the stream is still opened.
                        if (buf[0] == DataTransferProtos.ShortCircuitFdResponse.USE_RECEIPT_VERIFICATION.getNumber()) {
                            LOG.warn("do not support receipt for short-circuit write");
                            sock.getOutputStream().write(0);
                        }
                        stream = new FileOutputStream(fds[0]);
                    } catch (IOException e) {
                        LOG.warn( "{}: error creating short-circuit write file output stream: {}", this, e.getMessage());
                        throw e;
                    }
                    break;
                case ERROR_UNSUPPORTED:
                    if (!resp.hasShortCircuitAccessVersion()) {
                        LOG.warn("short-circuit write access is disabled for "
                                + "DataNode {}. reason: {}", peer.getRemoteAddressString(), resp.getMessage());
                        // Without a version in the reply the socket path is disabled in the
                        // client's shared factory, so later streams of this client skip it too;
                        // with a version only this attempt fails.
                        clientContext.getDomainSocketFactory().disableShortCircuitForPath(pathInfo.getPath());
                    } else {
                        LOG.warn("short-circuit write access for the file {} "
                                + "is disabled for DataNode {}. reason: {}", src, peer.getRemoteAddressString(),
                                resp.getMessage());
                    }
                    throw new Fatal("unsupported short-circuit write, " + resp.getMessage());
                case ERROR_ACCESS_TOKEN:
                    String msg = "access control error while "
                            + "attempting to set up short-circuit access to " + src
                            + resp.getMessage();
                    LOG.debug("{} : {}", this, msg);
                    throw new Fatal("error token for short-circuit write, " + msg);
                default:
                    LOG.warn("{}: unknown response code {} while attempting to " +
                                    "set up short-circuit access. reason {}", this,
                            resp.getStatus(), resp.getMessage());
                    // An unknown status also disables the path in the shared factory.
                    clientContext.getDomainSocketFactory().disableShortCircuitForPath(pathInfo.getPath());
                    throw new Fatal("unknown error for short-circuit write, " + resp.getMessage());
            }
            return stream;
        } catch (IOException e) {
            throw new Fatal(e.getMessage(), e);
        } finally {
            closePeer(peer);
        }
    }

    /**
     * Close errors are logged and dropped so they never hide the exception already being thrown.
     */
    private void closePeer(Peer peer) {
        try {
            peer.close();
        } catch (IOException e) {
            LOG.debug("{}: failed to close peer {}", this, peer, e);
        }
    }

    /**
     * Up to nBlockWriteRetry attempts, retrying only RemoteException; a local IOException
     * propagates at once. If every attempt fails, the last unwrapped error goes into the message
     * and cause becomes the thrown exception's cause. With a count of 0 or less nothing is called
     * and nothing is thrown.
     */
    private void abandonBlock(ExtendedBlock block, Throwable cause) throws IOException {
        IOException exp = null;
        int count = dfsClient.getConf().nBlockWriteRetry;
        while (count-- > 0) {
            try {
                dfsClient.namenode.abandonBlock(block, getFileId(), src, dfsClient.clientName);
                exp = null;
                break;
            } catch (RemoteException e) {
                exp = e.unwrapRemoteException(FileNotFoundException.class,
                        AccessControlException.class,
                        NSQuotaExceededException.class,
                        DSQuotaExceededException.class,
                        UnresolvedPathException.class);
            }
        }
        if (exp != null) {
            final String err = "abandon block due to: " + cause + " but failed " + block + " error " + exp;
            LOG.error(err);
            throw new IOException(err, cause);
        }
    }

    /**
     * Runs under the object lock and does work only while stat is UNINIT. It gets a block when
     * none is held or NEW_BLOCK is set, then tries to open the local stream and start the worker.
     * If locateFollowingBlock throws, stat stays UNINIT and a later call tries again.
     */
    private synchronized void initShortCircuitWrite() throws IOException {
        try (TraceScope ignored = dfsClient.getPathTraceScope("GPFSOutputStream#initShortCircuitWrite", src)) {
            if (stat != Stat.UNINIT) {
                return;
            }
            LocatedBlock tempBlock = null;
            if (block == null || shouldNewBlock) {
                tempBlock = locateFollowingBlock();
                block = tempBlock;
            }
            try {
                scw = initShortCircuitWriteStream(block);
                LOG.debug("Short-circuit write is initialized");
                // The queue is created only once the stream is open, before the worker that takes
                // from it starts.
                bufferQueue = new LinkedBlockingQueue<>();
                worker = new Worker();
                worker.start();
                stat = Stat.SUPPORTED;
            } catch (Fatal f) {
                // Only a block allocated here is abandoned; a last block passed in on append is
                // kept for the fallback streamer.
                if (tempBlock != null) {
                    abandonBlock(tempBlock.getBlock(), f);
                }
                stat = Stat.UNSUPPORTED;
                LOG.debug("Short-circuit write is disabled due to: " + f.getMessage() + ". Now starting fallback streamer.");
                // From here on every write and flush goes through the inherited DFSOutputStream
                // streamer.
                super.start();
            }
        }
    }

    /**
     * Must run once the worker has stopped. It ends the file lease and closes the local stream,
     * and setting scw to null makes isOff report stopped from then on.
     */
    private void closeShortCircuitWrite() throws IOException {
        assert isOff();

        dfsClient.endFileLease(getFileId());
        scw.close();
        scw = null;
    }

    /**
     * The first call triggers setup, so the mode is only known after it; later calls just read
     * stat.
     */
    protected boolean isUnsupported() throws IOException {
        if (stat == Stat.UNINIT) {
            initShortCircuitWrite();
        }
        return stat == Stat.UNSUPPORTED;
    }

    /**
     * A full buffer is handed off at once, so buf is never left full between calls.
     */
    @Override
    public synchronized void write(int b) throws IOException {
        buf.write((byte) b);

        if (buf.isFull()) {
            flushToAccordingly();
        }
    }

    /**
     * With a 64-byte buffer, empty, and len 150, 64 bytes are copied and handed off, then 64 more,
     * and the last 22 stay in the new buffer. When len equals the room left, the buffer is filled
     * and handed off rather than kept full. A zero len changes nothing.
     */
    @Override
    public synchronized void write(byte[] b, int offset, int len) throws IOException {
        if (offset < 0 || len < 0 || (len > b.length - offset)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        try (TraceScope ignored = dfsClient.getPathTraceScope("GPFSOutputStream#write", src)) {
            while (len > 0) {
                final int bufavail = buf.avail();
                if (len < bufavail) {
                    buf.write(b, offset, len);
                    break;
                } else {
                    buf.write(b, offset, bufavail);
                    flushToAccordingly();
                    offset += bufavail;
                    len -= bufavail;
                }
            }
        }
    }

    /**
     * Only hands off the current buffer; in short-circuit mode it does not wait for the worker, so
     * the bytes may not yet be in the file when it returns.
     */
    @Override
    public void flush() throws IOException {
        flushToAccordingly();
    }

    /**
     * Fallback mode copies the buffer into the inherited stream and reuses it. Short-circuit mode
     * first checks that the worker still runs, then queues a non-empty buffer and takes a new one,
     * which may block on the pool. An empty buffer is never queued.
     */
    private synchronized void flushToAccordingly() throws IOException {
        if (isUnsupported()) {
            super.write(buf.buf, 0, buf.len);
            buf.clear();
        } else {
            ensureGood();
            if (buf.len > 0) {
                bufferQueue.offer(buf);
                buf = allocBuffer();
            }
        }
    }

    /**
     * Every caller runs only in short-circuit mode, where worker has been set.
     */
    private boolean isOff() {
        return scw == null || !worker.isAlive();
    }

    /**
     * The recorded error is reported once and cleared: a failed write surfaces as its IOException
     * on the next call, and ClosedChannelException on calls after that.
     */
    private void ensureGood() throws IOException {
        if (isOff()) {
            final IOException e = lasterror.getAndSet(null);
            throw e != null ? e : new ClosedChannelException();
        }
    }

    /**
     * Unlike ensureGood, this leaves the error in place, so it also catches a worker that is still
     * winding down before isAlive turns false.
     */
    private void checkWorker() throws IOException {
        // A recorded error means the worker has stopped or is stopping.
        final IOException e = lasterror.get();
        if (e != null) {
            throw e;
        }
        ensureGood();
    }

    /**
     * Holding the sentinel's monitor while queueing means the worker's notifyAll, which needs the
     * same monitor, cannot fire before wait releases it. The check after waking reports a worker
     * that stopped meanwhile, since the worker's finally also wakes waiters.
     */
    private void awaitWorker(Buffer sentinel) throws IOException {
        synchronized (sentinel) {
            checkWorker();
            bufferQueue.offer(sentinel);
            try {
                sentinel.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                final InterruptedIOException iioe = new InterruptedIOException("");
                iioe.initCause(e);
                throw iioe;
            }
            checkWorker();
        }
    }

    /**
     * Not synchronized itself; the hand-off takes the lock, then the caller waits until the worker
     * has forced everything queued before the flush sentinel.
     */
    @Override
    public void hflush() throws IOException {
        try (TraceScope ignored = dfsClient.getPathTraceScope("GPFSOutputStream#hflush", src)) {
            flushToAccordingly();
            if (isUnsupported()) {
                super.hflush();
            } else {
                awaitWorker(flush);
            }
        }
    }

    /**
     * No flags, so only the local channel is forced and the NameNode length is left as it is.
     */
    @Override
    public void hsync() throws IOException {
        hsync(EnumSet.noneOf(HdfsDataOutputStream.SyncFlag.class));
    }

    /**
     * Unlike hflush, this holds the object lock during the wait, so other writers block until the
     * worker answers.
     */
    @Override
    public synchronized void hsync(EnumSet<HdfsDataOutputStream.SyncFlag> syncFlags) throws IOException {
        try (TraceScope ignored = dfsClient.getPathTraceScope("GPFSOutputStream#hsync", src)) {
            flushToAccordingly();
            if (isUnsupported()) {
                super.hsync(syncFlags);
            } else {
                if (syncFlags.contains(HdfsDataOutputStream.SyncFlag.UPDATE_LENGTH)) {
                    // As in hflush, the monitor is held while queueing so the notify cannot come
                    // early. With UPDATE_LENGTH the worker forces the channel and then reports the
                    // length to the NameNode through fsync.
                    awaitWorker(flush);
                    awaitWorker(flushSync);
                } else {
                    awaitWorker(flush);
                }
            }
        }
    }

    /**
     * Before setup it goes straight to the parent, without starting setup. In short-circuit mode
     * the worker is interrupted, so queued buffers are dropped. The finally abandons the current
     * block when it reports size 0, then releases the local stream and lease.
     */
    @Override
    synchronized void abort() throws IOException {
        if (stat == Stat.UNINIT || isUnsupported()) {
            super.abort();
        } else {
            if (isOff()) {
                return;
            }
            try {
                worker.close(true);
            } finally {
                if (block != null && block.getBlockSize() == 0) {
                    abandonBlock(block.getBlock(), null);
                }
                closeShortCircuitWrite();
            }
        }
    }

    /**
     * Hands off the last bytes, then in short-circuit mode lets the worker drain the queue before
     * completing the file. The worker may replace block while it runs; join in worker.close makes
     * its last value visible here.
     */
    @Override
    public synchronized void close() throws IOException {
        try (TraceScope ignored = dfsClient.getPathTraceScope("GPFSOutputStream#close", src)) {
            try {
                flushToAccordingly();
            } catch (IOException e) {
                // A stopped worker still leaves the local stream and the lease to be released.
                if (stat == Stat.SUPPORTED && scw != null) {
                    worker.close(true);
                    closeShortCircuitWrite();
                }
                throw e;
            }
            if (isUnsupported()) {
                super.close();
            } else {
                if (isOff()) {
                    return;
                }
                try {
                    // Non-forced, so every queued buffer is written before the file is completed.
                    worker.close(false);
                } finally {
                    // A block of size 0 is handed back to the NameNode instead of being completed.
                    if (block != null && block.getBlockSize() == 0) {
                        abandonBlock(block.getBlock(), null);
                        block = null;
                    }
                    // Completion uses the last block the worker reached, or none once an empty one
                    // is abandoned.
                    completeFile((block == null) ? null : block.getBlock());
                    closeShortCircuitWrite();
                }
            }
        }
    }

}
