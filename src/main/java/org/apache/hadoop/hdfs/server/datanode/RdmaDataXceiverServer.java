/*
 * Receives HDFS block writes over RDMA on a DataNode, writes each replica to local storage,
 * optionally mirrors it to Lustre, and forwards packets to the next node of the write pipeline.
 * Native calls accept endpoints and fill one large registered receive buffer in fixed-size slots.
 * One listener thread sorts completed receives by the int type at the start of each slot: request
 * headers and end-of-endpoint markers go to a shared queue, and data packets go to the handler
 * thread that owns the block. A BlockReceiver per block parses the request, sets up forwarding and
 * writes packets. Replicator threads send forwarded copies from banked send slots, and a reply
 * thread routes downstream acks back to the waiting receiver by block id.
 */
package org.apache.hadoop.hdfs.server.datanode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Checksum;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSOutputSummer;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.ByteBufferOutputStream;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.RdmaUtil;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo.DatanodeInfoBuilder;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.datatransfer.Op;
import org.apache.hadoop.hdfs.protocol.datatransfer.PacketHeader;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenIdentifier;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenSecretManager;
import org.apache.hadoop.hdfs.server.datanode.fsdataset.ReplicaInputStreams;
import org.apache.hadoop.hdfs.server.datanode.fsdataset.ReplicaOutputStreams;
import org.apache.hadoop.hdfs.util.DataTransferThrottler;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.io.nativeio.NativeIO;
import org.apache.hadoop.security.token.SecretManager;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Daemon;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.StringUtils;
import org.slf4j.Logger;

/**
 * run() is only the endpoint-accepting loop. The constructor already starts the write handlers and
 * replicators, while the listener and RepRcvr threads are started from run() once endpoint 0
 * appears.
 */
public class RdmaDataXceiverServer implements Runnable {
	public static final Logger LOG = DataNode.LOG;
	private static final int DEFAULT_ARRAY_SIZE = 256;
	/**
	 * Upper bound on payloadLen plus headerLen in receivePacket; a larger sum, or a negative one
	 * from int overflow, is rejected before any bytes are read.
	 */
	private static final int MAX_PACKET_SIZE = 16 * 1024 * 1024;
	
	private int unusedR;
	private int handlerCount;
	private int replicatorCount;
	/**
	 * Stride of one slot in the receive buffer and in every send bank: slot n starts at byte n *
	 * bufferSize. It is fixed in the constructor, not read from configuration.
	 */
	private int bufferSize;
	private int maxXceivers = DEFAULT_ARRAY_SIZE;
	/**
	 * Number of RdmaDataXceiver objects built. Each one's constructor assigns the shared dataConn,
	 * so with the value 1 exactly one listener owns the receive connection.
	 */
	private int rdmaXceiverCount = 1;

	private static final String HANDLER_COUNT_KEY = "dfs.rdma.handler.count";
	private static final String REPLICATOR_COUNT_KEY = "dfs.rdma.replicator.count";

	private int rdmaPort;
	private int epIndex = 0;
	private boolean active = true;
	private final DataNode dataNode;
	private int numConnections = 1;
	/**
	 * Handed out under blockMapLock, one per WRITE_BLOCK request, so every BlockReceiver gets a
	 * distinct index that serves as its key in receiverById and as the value in blockToReceiverId.
	 * Indexes are never reused.
	 */
	private int nextReceiverId = 0;
	/**
	 * Length of each handler's headerBytes array, so the largest request header a handler accepts;
	 * the same value is also passed as the length argument of ucrReceive and of mirror sends.
	 */
	private int rcvBufferId;
	private static int defaultMode = 1;

	private WriteDataHandler[] writeHandlers;
	private DataReplicator[] replicators;

	private BlockReceiver[] receivers = new BlockReceiver[DEFAULT_ARRAY_SIZE];
	/**
	 * blockMapLock guards blockToReceiverId and nextReceiverId, freeBufferLock the
	 * freeBufferIndexes batch, streamsLock the outs/chks puts, connCountLock hostToEp and
	 * epRefCounts, sendBufferLock the send-bank arrays (threads waiting for a slot sleep on it),
	 * and indexLock recvBufferIndex.
	 */
	private Object blockMapLock = new Object();
	private Object unusedLock = new Object();
	private Object freeBufferLock = new Object();
	private Object ucrLock = new Object();
	private Object streamsLock = new Object();
	private Object connCountLock = new Object();
	private Object sendBufferLock = new Object();
	private Object indexLock = new Object();

	/**
	 * Ring of 1000 heap buffers used two at a time per packet in Lustre mode (data, then
	 * checksums); allocated in the constructor only when lustrePath is set.
	 */
	ByteBuffer[] lustreBuffers = new ByteBuffer[1000];

	// Data structures to maintain EP information
	Map<String, Integer> hostToEp = new HashMap<String, Integer>();
	/**
	 * hostToEp maps host name plus port digits, e.g. "dn2" and 1234 giving "dn21234", to a
	 * downstream endpoint id; epRefCounts counts the blocks currently forwarding through each such
	 * endpoint and gates when it is told to end.
	 */
	Map<Integer, Integer> epRefCounts = new HashMap<Integer, Integer>();

	/**
	 * Block id to BlockReceiver index. Data packets and downstream acks carry only a block id, so
	 * this map is how both find their receiver.
	 */
	Hashtable<Long, Integer> blockToReceiverId = new Hashtable<Long, Integer>();
	Hashtable<Long, Integer> blockIdToIndex = new Hashtable<Long, Integer>();
	Map<Integer, BlockReceiver> receiverById = new HashMap<Integer, BlockReceiver>();

	/**
	 * Request headers (type 10) and end-of-endpoint markers (type 500), consumed by whichever
	 * WriteDataHandler is not inside a block.
	 */
	LinkedList<DataPacket> dataQueue = new LinkedList<DataPacket>();
	/**
	 * Acks to send upstream; receivers add to it and only the listener thread drains it, writing
	 * each into the receive connection's ack area.
	 */
	List<AckPacket> ackQueue = Collections
			.synchronizedList(new LinkedList<AckPacket>());

	private RdmaDataXceiver[] xceivers = null;
	/**
	 * Endpoints that sent 500; they are finalized by finalizeAcks when activeEps is next found
	 * empty, or on shutdown.
	 */
	private List<Integer> completedEps = Collections
			.synchronizedList(new ArrayList<Integer>());

	public Map<ExtendedBlock, OutputStream> outs = new ConcurrentHashMap<ExtendedBlock, OutputStream>();
	public Map<ExtendedBlock, DataOutputStream> chks = new ConcurrentHashMap<ExtendedBlock, DataOutputStream>();

	/**
	 * Send bank to the slots sent from it since the last release; guarded by the repConn monitor,
	 * which every replicator holds while touching it.
	 */
	private Map<Integer, List<Integer>> pendingAcks = new HashMap<Integer, List<Integer>>();
	/**
	 * Endpoints accepted and not yet ended; the listener sleeps on this set while it is empty.
	 */
	private Set<Integer> activeEps = new HashSet<Integer>();
	private RepRcvr repRcvr;
	private Connection dataConn;
	private Connection repConn;

	/**
	 * Receive slots that handlers have finished with, waiting to be handed back to the native
	 * layer in one batch; freeBufferCount is the number of valid entries. Both are static and
	 * shared by all handlers under freeBufferLock.
	 */
	static int[] freeBufferIndexes = new int[2000];
	static int freeBufferCount = 0;
	/**
	 * Result of the last native respond or free call. Queued acks are only written while it is
	 * positive, so the positive start value lets the first acks go out.
	 */
	private int respondStatus = 1998;
	private int recvBufferIndex = 0;

	private float memoryPercentage;
	private int memoryReplicas;
	private String policy;
	private String placementPolicy;
	private String hhhMode;
	private String lustrePath = "";
	private ThreadGroup threadGroup;
	BlockBalanceThrottler balanceThrottler;
	String clientId = "";
	long blockSize;

	static final Log nodeLog = DataNode.ClientTraceLog;

	static int failedIndex = 0;

	String hostName = null;
	boolean parallelRep = false;
	boolean ssdUsed = false;
	boolean ramDiskAvailable = true;
	boolean pollingEnabled = false;
	boolean flagK, roceEnabled, flagM;
	int countN, pollingMode;

	/**
	 * Send banks: up to bankCount registered regions of 800 slots each. Slot 0 is never handed
	 * out, so a ready bank holds 799 usable slots; -1 in bankNextIndex and bankFreeSlots marks a
	 * bank not yet registered, and bankSlotUsed is 1 for a slot whose data is still in flight.
	 */
	private int currentBank = 0;
	private int bankCount = 5;
	private int sendCounter = 0;
	private int[] bankNextIndex = new int[bankCount];
	private int[] bankFreeSlots = new int[bankCount];
	private int[][] bankSlotUsed;

	static {
		try {
			System.loadLibrary("rdmadfsserver");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			System.loadLibrary("rdmadfsrep");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Native receive-side calls act on dataConn and the ...Rep calls below on the forwarding
	 * connection repConn. This class relies only on the returns it checks: a negative id from
	 * ucrInit skips buffer registration, -1 from ucrExchangeEpRep means retry, and the int arrays
	 * from ucrReceive and ucrEpPollingRep hold endpoint/slot pairs ended by -1.
	 */
	public native int ucrInit(int rcvId, int rdmaPort, int pollingMode);

	public native int ucrOpen();

	public native int ucrClose(int epId);

	public native int ucrSetBufferFree(int[] freeBufferIndexes, int count,
			int epId);

	public native int ucrExchangeEp(int index, int pollingMode, String hostname,
			int state);

	public native ByteBuffer ucrRegister(int isRcv, int bufferSize, int recvId);

	public native int ucrConnectEp(int epId);

	public native ByteBuffer ucrGetBuffer(int index, int epId);

	public native int[] ucrReceive(int timeout, int bufferSize,
			ByteBuffer rcvBuffer, int epId);

	public native int ucrdoRespond(int bufferId, int regionId, int epId);

	public native int ucrFinalize(int epId, int flagN);

	public native int ucrInitRep(int replyPort);

	public native int ucrOpenRep();

	public native int ucrCloseRep(int epId);

	public native int ucrExchangeEpRep(int replyPort, String hostname,
			int pollingMode, int epId, int state);

	public native ByteBuffer ucrMemRegisterRep(int sendBufferId, int epId);

	public native ByteBuffer ucrExtraMemRegisterRep(int sendBufferId,
			int epId, int index);

	public native int ucrSendRep(int index, int bufferSize,
			ByteBuffer sendBuffer, int epId, int regionId);

	public native int ucrSendRepBlocking(int index, int bufferSize,
			ByteBuffer sendBuffer, int epId, int regionId, int polling);

	public native int[] ucrEpPollingRep(int epId);

	public native int ucrEpPollingRepBlocking(int timeout);

	public native int ucrBlockProbe(int epId);

	public native int ucrFinalizeRep(int epId, int flagN);

	/**
	 * Step order matters: configure sets policy and lustrePath before the Lustre buffers are
	 * sized, ucrOpen precedes the listener whose constructor calls ucrInit, rcvBufferId is set
	 * before handlers size headerBytes from it, and replicatorCount is resolved before any
	 * BlockReceiver divides by it.
	 */
	RdmaDataXceiverServer(Configuration conf, DataNode datanode) {
		if (conf == null) {
			conf = new HdfsConfiguration();
		}
		LOG.info("Creating new RdmaDataXceiverServer");
		this.dataNode = datanode;
		this.configure(conf, dataNode);

		this.threadGroup = new ThreadGroup("RdmaDataXceiverServer");
		this.threadGroup.setDaemon(true);

		// The fork took this base from its own DNConf; stock DNConf has none, so it is configured.
		this.rcvBufferId = conf.getInt("dfs.datanode.rdma.rcv-buffer-id.base", 0) + 509 + 4;

		this.roceEnabled = RdmaUtil.isRoceEnabled();
		this.parallelRep = conf.getBoolean("dfs.rdma.rep.par.enabled", false);
		this.ssdUsed = conf.getBoolean("dfs.rdma.ssd.used", false);
		this.rdmaPort = conf.getInt("dfs.datanode.rdma.port", 1234);
		this.pollingEnabled = conf.getBoolean("dfs.rdma.polling.enabled", false);
		this.handlerCount = conf.getInt(HANDLER_COUNT_KEY, 16);
		// -1 means not configured; it is resolved just below to 16 when SSDs are used and 1
		// otherwise.
		this.replicatorCount = conf.getInt(REPLICATOR_COUNT_KEY, -1);
		this.maxXceivers = conf.getInt("dfs.datanode.max.xcievers",
				DEFAULT_ARRAY_SIZE);
		this.blockSize = conf.getLong("dfs.blocksize", 134217728);

		// Polling flag as the int expected by ucrInit: 1 when enabled, 0 otherwise.
		this.pollingMode = pollingEnabled ? 1 : 0;
		if (this.replicatorCount == -1) {
			this.replicatorCount = ssdUsed ? 16 : 1;
		}

		LOG.info("DFS_RDMA_HANDLER_COUNT = " + this.handlerCount
				+ " DFS_RDMA_REPLICATOR_COUNT = " + this.replicatorCount);

		this.bufferSize = 525312;

		ucrOpen();

		xceivers = new RdmaDataXceiver[rdmaXceiverCount];
		for (int i = 0; i < rdmaXceiverCount; i++) {
			xceivers[i] = new RdmaDataXceiver(i);
		}

		this.writeHandlers = new WriteDataHandler[handlerCount];
		for (int i = 0; i < handlerCount; i++) {
			this.writeHandlers[i] = new WriteDataHandler(i);
			// Every new handler has pendingStart set, so each one is started exactly once, here,
			// as a maximum-priority daemon in the server's thread group.
			if (this.writeHandlers[i].pendingStart) {
				this.writeHandlers[i].pendingStart = false;
				Daemon writeDaemon = new Daemon(threadGroup,
						this.writeHandlers[i]);
				writeDaemon.setPriority(Thread.MAX_PRIORITY);
				writeDaemon.start();
			}
		}
		try {
			// A failed lookup is swallowed and leaves hostName null.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}

		this.replicators = new DataReplicator[this.replicatorCount];
		for (int i = 0; i < this.replicatorCount; i++) {
			this.replicators[i] = new DataReplicator();
			new Daemon(this.threadGroup, this.replicators[i]).start();
		}

		this.bankSlotUsed = new int[bankCount][800];
		ucrOpenRep();
		repConn = new Connection();
		repConn.epId = ucrInitRep(this.rdmaPort);
		repConn.sendBuffers = new ByteBuffer[bankCount];
		// Only bank 0 is registered now; the other banks are registered lazily by findFreeBank
		// when bank 0 fills up.
		repConn.sendBuffers[0] = ucrMemRegisterRep(420249600, repConn.epId);
	
		repConn.rcvBuffer = ucrExtraMemRegisterRep(4, repConn.epId, bankCount); // To
																						// Send
																						// Back
																						// ACK
		repConn.rcvBuffer.putInt(500); // 500 marks the end of an endpoint's stream
		// Marks every bank unregistered, then makes bank 0 ready with next slot 1 and 799 free
		// slots.
		for (int i = 0; i < bankCount; i++) {
			bankNextIndex[i] = -1;
			bankFreeSlots[i] = -1;
		}
		bankNextIndex[currentBank] = 1;
		bankFreeSlots[currentBank] = 799;
		// configure has already run, so this tests the configured path; the buffers exist only in
		// Lustre-capable setups.
		if (!lustrePath.isEmpty()) {
			for (int i = 0; i < 1000; i++) {
				lustreBuffers[i] = ByteBuffer.allocate(bufferSize);
			}
			recvBufferIndex = 0;
		}
		// State 1 is passed to every endpoint exchange on the forwarding connection when RdmaUtil
		// reports RoCE.
		if (this.roceEnabled) {
			this.repConn.state = 1;
		}
		// Built now so receivers can queue to its pending list; the thread itself is started from
		// run().
		this.repRcvr = new RepRcvr();

		this.balanceThrottler = new BlockBalanceThrottler(conf.getLongBytes(
				"dfs.balance.bandwidthPerSec", 1024 * 1024));

	}

	/**
	 * Resolves the HHH mode and the placement policy that setup later uses to pick memory or disk
	 * for each replica. Lustre mode throws IllegalArgumentException unless a Lustre path is given
	 * and dfs.replication is 1.
	 */
	private void configure(Configuration conf, DataNode dataNode) {

		this.memoryPercentage = conf.getFloat("dfs.rdma.memory.percentage",
				0.70f);
		this.memoryReplicas = conf.getInt("dfs.rdma.memory.replica", 2);
		this.placementPolicy = conf.get("dfs.rdma.placement.policy", null);
		this.hhhMode = conf.get("dfs.rdma.hhh.mode", "Default");
		this.lustrePath = conf.get("dfs.rdma.lustre.path", "");
		int replicas = conf.getInt("dfs.replication", 3);
		LOG.info("HHH mode = " + hhhMode);

		// In-Memory mode forces the Greedy policy and sets memoryReplicas to dfs.replication.
		if (hhhMode.equals("In-Memory")) {
			placementPolicy = "Greedy";
			memoryReplicas = replicas;
		} else if (hhhMode.equals("Lustre")) {
			// Check if dfs.replication is not 1 and if dfs.rdma.lustre.path is
			// not empty
			if (lustrePath.equals("") || replicas > 1) {
				if (lustrePath.equals("")) {
					throw new IllegalArgumentException(
							"dfs.rdma.lustre.path is null; please provide the path to Lustre directory in hdfs-site.xml.");
				} else {
					throw new IllegalArgumentException(
							"dfs.replication is greater than 1; please set this to 1 in hdfs-site.xml for HHH-L mode.");
				}
			}

		}

		boolean autoDetected = conf.getBoolean("dfs.rdma.policy.autodetect",
				true);

		// An explicit placement policy, including the one forced by In-Memory mode, wins over
		// detection; ramDiskAvailable then stays true.
		if (placementPolicy != null) {
			this.policy = placementPolicy;
		} else {

			String dataDirs = conf.get("dfs.datanode.data.dir", null);
			String ssd = "[SSD]";
			String disk = "[DISK]";

			String ramDisk = "[RAM_DISK]";
			// Detection reads the storage tags in the data dirs: RAM_DISK with SSD gives Balanced,
			// RAM_DISK alone Greedy, SSD without RAM_DISK Greedy without memory, neither Default.
			// Without data dirs, or with detection off, the policy is Default.
			if (dataDirs != null && autoDetected) {
				if (dataDirs.indexOf(ramDisk) != -1) {
					if (dataDirs.indexOf(ssd) != -1) {
						this.policy = "Balanced";
					} else {
						this.policy = "Greedy";
					}
				} else if (dataDirs.indexOf(ramDisk) == -1) {
					// Only this branch clears ramDiskAvailable, which makes Greedy place every
					// replica on disk.
					this.ramDiskAvailable = false;
					if (dataDirs.indexOf(ssd) != -1) {
						this.policy = "Greedy";
					} else {
						this.policy = "Default";
					}
				}

			} else {
				this.policy = "Default";
			}
		}
		LOG.info("Policy = " + this.policy);
	}

	/**
	 * Returns without action for RAM_DISK and, as the branch body stands, for every other type
	 * too.
	 */
	public static void manageCache(BlockSender blockSender, StorageType type)
			throws IOException {

		if (type == StorageType.RAM_DISK) {
			return;
		} else {
			// Stock BlockSender manages the OS cache itself while it sends (manageOsCache is private).
		}

	}

	/**
	 * Caps concurrent balancing transfers at five, on top of the bandwidth limit of the
	 * DataTransferThrottler base.
	 */
	static class BlockBalanceThrottler extends DataTransferThrottler {
		private int activeCount;

		private BlockBalanceThrottler(long bandwidth) {
			super(bandwidth);
			LOG.info("Balancing bandwith is " + bandwidth + " bytes/s");
		}

		/**
		 * Returns false when five are active; each true result must be paired with exactly one
		 * release().
		 */
		synchronized boolean acquire() {
			if (activeCount >= 5)
				return false;
			activeCount++;
			return true;
		}

		synchronized void release() {
			activeCount--;
		}
	}

	/**
	 * Big-endian: the first byte is the most significant. For {0x01, 0x02} the loop shifts 0x01
	 * left by 8 and ors in 0x02, giving 258.
	 */
	private static long bytesToLong(byte[] bytes) {
		long l = 0;
		for (int i = 0; i < bytes.length; i++) {
			l |= (bytes[i] & 0xFFL) << (8 * (bytes.length - i - 1));
		}
		return l;
	}

	@Override
	public void run() {
		while (dataNode.shouldRun) {
			try {
				int epNum = this.ucrExchangeEp(epIndex, 1, "", dataConn.state);
				// The listener and RepRcvr threads are started here, when endpoint 0 is accepted
				// with epIndex 0, rather than in the constructor.
				if (this.epIndex == 0 && epNum == 0) {
					Daemon xceiverDaemon = new Daemon(this.threadGroup,
							this.xceivers[this.epIndex]);
					xceiverDaemon.setPriority(Thread.MAX_PRIORITY);
					xceiverDaemon.start();

					// RepRcvr is started only here; with parallel replication enabled this class
					// does not start it.
					if (!this.parallelRep) {
						Daemon repDaemon = new Daemon(this.threadGroup,
								this.repRcvr);
						repDaemon.setPriority(Thread.MAX_PRIORITY);
						repDaemon.start();
					}
				}

				// If no endpoint was active, endpoints that ended while idle are finalized first;
				// only then is the new one added and the waiting listener woken.
				synchronized (activeEps) {
					if (activeEps.size() == 0) {
						finalizeAcks();
					}
					activeEps.add(epNum);
					activeEps.notify();
				}

			} catch (Throwable t) {
				LOG.error(":DataXceiveServer: Exiting due to:"
						+ StringUtils.stringifyException(t));
				dataNode.shouldRun = false;
			}
		}

	}

	/**
	 * Parameter names are reused loosely: epNum is the downstream endpoint, bufferId the slot
	 * within the bank, and sendBufferId the bank index that picks the registered send buffer.
	 */
	void sendRep(int bufferSize, int epNum, int bufferId, int sendBufferId) {
		ucrSendRep(epNum, bufferSize, repConn.sendBuffers[sendBufferId],
				repConn.epId, bufferId);
	}

	/**
	 * Every 64th sequence number uses the blocking send with the polling flag, all others the
	 * plain send; DataReplicator frees send slots right after such a blocking send. The length
	 * handed to native is rcvBufferId; the bufferSize argument, 0 from its caller, is not used.
	 */
	void sendRepMirror(int bufferSize, int epNum, int bufferId, int seqNum,
			int sendBufferId, int polling) {
		try {
			if ((seqNum % 64 == 0)) {
				ucrSendRepBlocking(epNum, rcvBufferId,
						repConn.sendBuffers[sendBufferId], repConn.epId,
						bufferId, polling);
			} else {
				ucrSendRep(epNum, rcvBufferId,
						repConn.sendBuffers[sendBufferId], repConn.epId,
						bufferId);
			}
		} catch (Exception e) {
			LOG.warn("Mirror Node Exception in Receiver Packet");
		}
	}

	/**
	 * Sends the 4-byte rcvBuffer of repConn, set to 500 by the constructor, to the given endpoint
	 * as region 0.
	 */
	void sendRepAck(int epNum) {
		ucrSendRep(epNum, 4, repConn.rcvBuffer, repConn.epId, 0);
	}

	/**
	 * Finalizes endpoints that already ended before closing the receive endpoint.
	 */
	void shutdown() {
		finalizeAcks();
		ucrClose(dataConn.epId);
	}

	/**
	 * Each completed endpoint is passed as ucrFinalize's second argument with 0 as the first; the
	 * list is then emptied so none is finalized twice.
	 */
	void finalizeAcks() {
		for (Integer activeEp : completedEps) {
			ucrFinalize(0, activeEp);
		}
		completedEps.clear();
	}

	/**
	 * Native endpoint id plus the buffers registered on it; state is 1 when RoCE is reported and
	 * is passed along to endpoint exchanges.
	 */
	class Connection {
		private int epId; // Endpoint ID
		private ByteBuffer rcvBuffer; // Receive Buffer
		private ByteBuffer[] sendBuffers; // Send Buffer
		private int state;
		private int[] ackSlots = new int[DEFAULT_ARRAY_SIZE];
		private int[] slotStatus = new int[DEFAULT_ARRAY_SIZE];

		/**
		 * Ack slots start as -1 and state as 0; constructors of dataConn and repConn set state to
		 * 1 afterwards for RoCE.
		 */
		Connection() {
			Arrays.fill(ackSlots, -1);
			state = 0;
		}

		Connection(int epNum, int polling) {
			this.epId = epNum;
			ackSlots = new int[DEFAULT_ARRAY_SIZE];
			slotStatus = new int[DEFAULT_ARRAY_SIZE];
		}

	}

	/**
	 * The single listener thread: it never writes blocks itself, it only routes completed receives
	 * to queues and sends queued acks and freed slots back to the native layer.
	 */
	private class RdmaDataXceiver extends Thread {
		private int rcvId;
		int recvResult[];

		/**
		 * Replaces the shared dataConn; the receive buffer is registered only when ucrInit
		 * returned a non-negative endpoint id.
		 */
		public RdmaDataXceiver(int rcvId) {
			this.rcvId = rcvId;
			recvResult = new int[3000];
			dataConn = new Connection();
			dataConn.epId = ucrInit(this.rcvId, rdmaPort, pollingMode);
			if (roceEnabled) {
				dataConn.state = 1;
			}
			if (dataConn.epId >= 0) {
				dataConn.rcvBuffer = ucrRegister(1, 1050624000, dataConn.epId);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Number of active connections is: "
						+ dataNode.getXceiverCount());
			}
		}

		@Override
		public void run() {
			LOG.info("Listener started to go to ucr rcv");

			while (dataNode.shouldRun) {
				// Sleeps until run() has accepted at least one endpoint; notify() from run() or
				// wakes it.
				synchronized (activeEps) {
					while (activeEps.size() == 0) {
						try {
							activeEps.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Integer epNum = -1;
				try {
					epNum = -1;
					// Gets a batch of completed receives as [endpoint, slot] pairs; a negative
					// first entry means the batch is empty.
					recvResult = ucrReceive(1, rcvBufferId,
							dataConn.rcvBuffer, dataConn.epId);
					if (recvResult[0] >= 0) {

						for (int i = 0; i < 3000; i = i + 2) {
							if (recvResult[i] == -1) {
								break;
							}
							// Slot 3, for example, starts at byte 3 * 525312 = 1575936 of the
							// receive buffer, where its int type is stored.
							int offset = recvResult[i + 1] * bufferSize;
							int type = dataConn.rcvBuffer.getInt(offset);
							// Headers and end markers are not tied to a block, so any idle handler
							// may take them.
							if (type == 10 || type == 500) {
								DataPacket packet = new DataPacket(
										recvResult[i], recvResult[i + 1]);
								synchronized (dataQueue) {
									dataQueue.addLast(packet);
									dataQueue.notify();
								}
							} else {
								// A data packet carries its block id after the 4-byte type;
								// routing goes block id to receiver index to the handler that owns
								// that receiver, so all packets of one block stay in order on one
								// thread.
								long blockId = dataConn.rcvBuffer
										.getLong(offset + 4);
								int handlerIndex = -1;
								synchronized (blockMapLock) {
									handlerIndex = blockToReceiverId
											.get(blockId);
								}
								if (handlerIndex == -1) {
									LOG.info("Block does not exist " + blockId);
								}

								// Here the first field holds the receiver index rather than an
								// endpoint; the handler only reads bufIndex from it.
								DataPacket packet = new DataPacket(
										handlerIndex, recvResult[i + 1]);
								int receiverId = -1;
								synchronized (receiverById) {
									BlockReceiver receiver = receiverById
											.get(handlerIndex);
									receiverId = receiver.handlerIndex;
								}
								synchronized (writeHandlers[receiverId].packetQueue) {
									writeHandlers[receiverId].packetQueue
											.addLast(packet);
									writeHandlers[receiverId].packetQueue
											.notify();
								}
							}
						}
					}
					// Drains queued acks first, one native respond per ack, stopping early once a
					// respond returns a non-positive status; then it returns freed slots at most
					// once and leaves the loop.
					while (true) {
						Integer rcvrId = -1;
						long blkId = -1;
						AckPacket ack = null;
						if (respondStatus > 0) {
							if (ackQueue.size() > 0) {
								ack = ackQueue.remove(0);
								rcvrId = ack.rcvrId;
								blkId = ack.blkId;
							}
							if (rcvrId >= 0) {
								// Each upstream endpoint has a 12-byte ack record at endpoint * 12
								// whose first 8 bytes hold the block id; endpoint 2, for example,
								// uses bytes 24 to 31.
								int ackBufferOff = rcvrId * 12;
								dataConn.rcvBuffer.putLong(ackBufferOff, blkId);
								respondStatus = ucrdoRespond(12,
										dataConn.epId, rcvrId);
								continue;
							}
						}
						synchronized (freeBufferLock) {
							// Slots are handed back only in batches of six or more; smaller
							// batches wait for a later pass.
							if (freeBufferCount > 5) {
								int count = freeBufferCount;
								respondStatus = ucrSetBufferFree(
										freeBufferIndexes, count, dataConn.epId);
								freeBufferCount = 0;
								// Entries are reset to -1 so no stale index remains after the
								// count drops to zero.
								Arrays.fill(freeBufferIndexes, -1);
							}
							break;
						}
					}
				} catch (Exception e) {
					// Logs the first endpoint of the batch and keeps the listener running.
					LOG.warn("Exception occurred in RDMA Xceiver at epID = "
							+ recvResult[failedIndex] + " problem = "
							+ StringUtils.stringifyException(e));
				}
			}
		}

	}

	/**
	 * In dataQueue epId is the endpoint and bufIndex the receive slot; in a handler queue epId is
	 * the receiver index; in a replicator queue epId is the downstream endpoint, bufIndex the send
	 * slot and bufId the bank.
	 */
	private class DataPacket {
		int epId;
		int bufIndex;
		int bufId;
		boolean isFin = false;

		DataPacket(int epNum, int bufIndex) {
			this.epId = epNum;
			this.bufIndex = bufIndex;
		}

		DataPacket(int epNum, int bufIndex, int bufId) {
			this.epId = epNum;
			this.bufIndex = bufIndex;
			this.bufId = bufId;
		}

		/**
		 * End marker for a replicator: tells the endpoint in epNum that no more blocks come
		 * through it.
		 */
		DataPacket(int epNum, boolean isFin) {
			this.epId = epNum;
			this.isFin = isFin;
		}
	}

	/**
	 * Block id to write into the ack record of upstream endpoint rcvrId.
	 */
	private class AckPacket {
		long blkId;
		int rcvrId;

		AckPacket(long blkId, int rcvrId) {
			this.blkId = blkId;
			this.rcvrId = rcvrId;
		}
	}

	/**
	 * One receiver per WRITE_BLOCK request, driven by a single handler thread: receiveBlock parses
	 * the request and sets up storage and forwarding, receivePacket handles each packet, and
	 * finishPacket finalizes, acks and unregisters after the last one.
	 */
	private class BlockReceiver implements Closeable {
		private LinkedList<Integer> upstreamAcks = new LinkedList<Integer>();
		/**
		 * Window for cache dropping and syncing, 64 * 128 KiB = 8 MiB.
		 */
		private static final long CACHE_WINDOW = 64 * 128 * 1024;
		private int index;
		private int replicatorIndex;
		private int writeCount = 0;
		private int bank;

		private ExtendedBlock curBlock;
		protected boolean finalized;
		private DataChecksum clientChecksum;
		private DataChecksum diskChecksum;

		private OutputStream dataOut = null;
		private DataOutputStream checksumOut = null;
		private WritableByteChannel dataChannel = null;
		private WritableByteChannel checksumChannel = null;
		private OutputStream rawChecksumOut = null;
		private FileDescriptor fd;

		private long blockId;
		private boolean checksumDiffers;
		private int bytesPerChecksum;
		private int checksumSize;
		private long offsetInBlock;
		private DataTransferThrottler throttler;
		private ReplicaOutputStreams replicaStreams;
		private ReplicaInPipeline replicaInfo;
		private PacketHeader packetHeader = null;
		private ByteBuffer dataBuf = null;
		private ByteBuffer checksumBuf = null;

		private boolean isClient = false;
		private String clientName;
		private DatanodeInfo srcDataNode = null;
		private Checksum partialCrc = null;
		private boolean noClientName;
		private ReplicaHandler replicaHandler;
		private String sourceName;
		private String clientStorage;

		private int packetCount;

		private Connection conn = null;
		private int handlerIndex = -1;
		/**
		 * First set to the receiver index by setup, then replaced by setReplyInfo with the
		 * downstream endpoint that packets are forwarded to and whose ref count is dropped at the
		 * end.
		 */
		private int epNum;
		/**
		 * Upstream endpoint the request arrived on; ack records for this block go to its slot.
		 */
		private int rcvrId;
		private String ackPeer;
		/**
		 * Number of downstream targets; any positive value means each packet is also forwarded.
		 */
		private int ackMode;
		private boolean isLastPacket = false;
		// Set once a packet of the block fails: its streams are closed, and the block is neither
		// written on nor finalized.
		private boolean failed = false;
		private int replyEp = -1;
		private int stage;
		private int numTargets;
		private int storageMode;
		private DataInputStream inStream = null;
		private int unusedU;
		private boolean dropBehindWrites;
		private boolean syncBehindWrites;
		private long dropCacheOffset = 0L;
		private ByteBuffer connSendBuf;
		private ByteBuffer dataSendBuf;

		private byte[] dataCopy;
		private byte[] checksumCopy;

		// For Asynchronous Lustre Writes
		private LustreWriter lustreWriter = null;
		private boolean useLustre = false;

		/**
		 * The replicator is fixed per receiver by index modulo replicatorCount; index 17 with 16
		 * replicators, for example, uses replicator 1.
		 */
		BlockReceiver(int i, int epNum) {
			this.index = i;
			this.rcvrId = epNum;
			this.replicatorIndex = this.index % replicatorCount;
		}

		/**
		 * Creates the replica-being-written for the chosen storage, notifies the namenode, and
		 * opens data and checksum streams. It needs clientChecksum and numTargets already read by
		 * receiveBlock.
		 */
		private void setup(ExtendedBlock block, DataInputStream inStream,
				String sourceName, String clientStorage, boolean isClient,
				String clientName, DatanodeInfo srcDataNode, DataNode datanode,
				int epNum, StorageType type, boolean lazyPersist)
				throws IOException {
			try {
				this.curBlock = block;
				this.sourceName = sourceName;
				this.clientStorage = clientStorage;
				this.isClient = isClient;
				this.clientName = clientName;
				this.noClientName = this.clientName.length() == 0;
				this.offsetInBlock = 0L;
				this.srcDataNode = srcDataNode;
				dropBehindWrites = datanode.getDnConf().dropCacheBehindWrites;
				syncBehindWrites = datanode.getDnConf().syncBehindWrites;
				this.epNum = epNum;
				this.packetCount = 0;
				this.writeCount++;
				this.isLastPacket = false;
				
				// change the client name
				if (!this.noClientName) {
					StringTokenizer st = new StringTokenizer(clientName, ":");
					String enable = null;
					this.clientName = st.nextToken();
					if (st.hasMoreTokens()) {
						enable = st.nextToken();
					}
					LOG.info("Block = " + block + " enable = " + enable);
					if (enable != null) {
						storageMode = Integer.parseInt(enable);
					}
				} else {
					this.clientName = clientName;
				}

				// The last argument of createRbw requests lazy persist, i.e. a memory-first
				// replica. Default passes the request from the client through; the other policies
				// decide themselves.
				if (policy.equals("Default")) {
					
					replicaHandler = datanode.data.createRbw(type, null,
							block, lazyPersist);
				} else if (policy.equals("Greedy")) {

					if (!ramDiskAvailable) {
						
						replicaHandler = datanode.data
								.createRbw(type, null, block, false);
					} else {
						// With RAM disk present, Greedy keeps the replica in memory when
						// memoryReplicas is 2 and two targets follow, or when memoryReplicas is 1
						// and one or two follow; any other combination goes to disk.
						if (this.numTargets == 2 && memoryReplicas == 2) {
							
							replicaHandler =datanode.data
									.createRbw(type, null, block, true);
						} else if (memoryReplicas == 1 && (numTargets == 2 || numTargets == 1)) {
							
							replicaHandler = datanode.data
									.createRbw(type, null, block, true);
						} else {
							
							replicaHandler = datanode.data
									.createRbw(type, null, block, false);
						}
					}
				} else if (policy.equals("Balanced")) {
					// Balanced reads the client's suffix: 1 puts the replica on disk, 0 in memory;
					// any other value, like an unknown policy, leaves replicaHandler null.
					if (storageMode == 1) {
						replicaHandler = datanode.data
								.createRbw(type, null, block, false);
					} else if (storageMode == 0) {
						replicaHandler = datanode.data
								.createRbw(type, null, block, true);
					} else {
						replicaHandler = null;
					}
				} else {
					replicaHandler = null;
				}

				this.replicaInfo = replicaHandler.getReplica();
				datanode.notifyNamenodeReceivingBlock(block,
						this.replicaInfo.getStorageUuid());
				// initialize Streams
				this.replicaStreams = this.replicaInfo.createStreams(true,
						clientChecksum);
				finalized = false;
				if (this.replicaStreams != null) {
					this.diskChecksum = this.replicaStreams.getChecksum();
					this.checksumDiffers = !this.clientChecksum
							.equals(this.diskChecksum);
					this.bytesPerChecksum = this.diskChecksum
							.getBytesPerChecksum();
					this.checksumSize = this.diskChecksum.getChecksumSize();
					this.dataOut = this.replicaStreams.getDataOut();
					this.rawChecksumOut = this.replicaStreams.getChecksumOut();
					// receivePacket writes data through the FileOutputStream channel directly;
					// this channel is only closed in close().
					dataChannel = Channels.newChannel(this.dataOut);
					// Without a file descriptor dropCache has nothing to act on and does nothing.
					if (this.dataOut instanceof FileOutputStream) {
						this.fd = ((FileOutputStream) this.dataOut).getFD();
					} else {
						LOG.warn("Could not get file descriptor for outputstream of class "
								+ this.dataOut.getClass());
					}
					// Half the I/O buffer size capped at 512; the default 4096 gives 2048, then
					// 512.
					int size = new Configuration().getInt(
							"io.file.buffer.size", 4096) / 2;
					size = Math.min(size, 512);
					this.checksumOut = new DataOutputStream(
							new BufferedOutputStream(
									this.replicaStreams.getChecksumOut(), size));
					checksumChannel = Channels.newChannel(this.checksumOut);
					synchronized (streamsLock) {
						outs.put(block, this.dataOut);
						chks.put(block, this.checksumOut);
					}
					// Lustre mode adds a writer thread per block that receives the same data and
					// checksums as the local files.
					if (!lustrePath.equals("") && hhhMode.equals("Lustre")) {
						useLustre = true;
						lustreWriter = new LustreWriter(block, diskChecksum,
								size);
						lustreWriter.init();
						lustreWriter.start();
					}

				}

			} catch (ReplicaAlreadyExistsException bae) {
				// An existing replica is rethrown without closing streams or unfinalizing; other
				// I/O failures close the streams and, for datanode transfers, unfinalize the block
				// first.
				throw bae;
			} catch (IOException ioe) {
				IOUtils.closeStream(this);
				this.unfinalizeOnError();
				throw ioe;
			}

		}

		/**
		 * Only the ack fields are stored; the Connection argument is not kept.
		 */
		private void setReplyInfo(Connection conn, int replyEp, int epNum,
				String ackPeer, int ackMode) {
			this.replyEp = replyEp;
			this.ackPeer = ackPeer;
			this.epNum = epNum;
			this.ackMode = ackMode;
		}

		/**
		 * Only transfers without a client name, i.e. from another datanode, unfinalize the block.
		 */
		private void unfinalizeOnError() throws IOException {
			if (clientName.length() == 0) {
				dataNode.data.unfinalizeBlock(curBlock);
			}
		}

		/** Packets of this block are no longer routed to this receiver. */
		private void unregister() {
			synchronized (blockMapLock) {
				blockToReceiverId.remove(this.blockId);
			}
			synchronized (receiverById) {
				receiverById.remove(this.index);
			}
		}

		private void setHandlerIndex(int handlerIndex) {
			this.handlerIndex = handlerIndex;
		}

		/**
		 * Drop the in buffer cache for the given block in the local file.
		 * 
		 * @param offset
		 *            The offset in the block to start dropping the cache
		 * @throws IOException
		 */
		private void dropCache(long offset) throws IOException {
			// Moves one window per call once offset passes the window end. With offset 9 MiB and
			// dropCacheOffset 0: no fadvise since 0 - 8 MiB is not positive, sync [0, 8 MiB), then
			// dropCacheOffset becomes 8 MiB. Fadvise starts once dropCacheOffset exceeds 8 MiB and
			// drops everything before it.
			try {
				if (fd != null) {
					if (offset > (dropCacheOffset + CACHE_WINDOW)) {
						if (dropCacheOffset - CACHE_WINDOW > 0) {
							if (dropBehindWrites) {
								NativeIO.POSIX.getCacheManipulator()
										.posixFadviseIfPossible("", fd, 0,
												dropCacheOffset,
												NativeIO.POSIX.POSIX_FADV_DONTNEED);
							}
						}
						if (syncBehindWrites) {
							NativeIO.POSIX.syncFileRangeIfPossible(fd,
									dropCacheOffset, CACHE_WINDOW,
									NativeIO.POSIX.SYNC_FILE_RANGE_WRITE);
						}
						dropCacheOffset = dropCacheOffset + CACHE_WINDOW;
					}
				}
			} catch (Throwable t) {
				// Cache hints are best effort; any Throwable is logged and the write goes on.
				LOG.warn(
						"Couldn't drop os cache behind writer for " + curBlock,
						t);
			}
		}

		/**
		 * Checksums are flushed before data.
		 */
		void flushStreams() throws IOException {
			if (this.checksumOut != null) {
				this.checksumOut.flush();
			}
			if (this.dataOut != null) {
				this.dataOut.flush();
			}
		}

		@Override
		public void close() throws IOException { // Needs to close outstreams
			IOException ioe = null;
			try {
				if (checksumChannel != null) {
					checksumChannel.close();
				}
				if (checksumOut != null) {
					checksumOut.flush();

					if (dataNode.getDnConf().syncOnClose
							&& (rawChecksumOut instanceof FileOutputStream)) {
						((FileOutputStream) rawChecksumOut).getChannel()
								.force(true);
					}
					checksumOut.close();
					checksumOut = null;
				}

			} catch (IOException doe) {
				ioe = doe;
			}
			try {
				if (dataChannel != null) {
					dataChannel.close();
				}
				if (dataOut != null) {
					dataOut.flush();
					if (dataNode.getDnConf().syncOnClose
							&& (dataOut instanceof FileOutputStream)) {
						((FileOutputStream) dataOut).getChannel().force(true);
					}
					dataOut.close();
					dataOut = null;
				}

			} catch (IOException doe) {
				ioe = doe;
			}
			if (ioe != null) {
				throw ioe;
			}
			LOG.info("Block " + curBlock + " Successfully written.");
		}

		/**
		 * Check if checksum is valid.
		 * 
		 * @param buffer
		 *            bytes that contain data
		 * @param dataOffset
		 *            offset of the data in buffer
		 * @param len
		 *            length of the data
		 * @param checksums
		 *            bytes that contain checksums
		 * @param checksumOffset
		 *            offset of the checksums in checksums
		 * @throws IOException
		 *             in case of verification failure
		 */
		private void verifyChecksums(byte[] buffer, int dataOffset, int len,
				byte[] checksums, int checksumOffset) throws IOException {
			// Checks one chunk per pass. With len 1000 and 512 bytes per chunk: bytes 0..511
			// against checksum at offset 0, then 512..999 against offset 4 for a 4-byte checksum.
			int checksumToRead;

			while (len > 0) {
				checksumToRead = Math.min(len, bytesPerChecksum);
				clientChecksum.update(buffer, dataOffset, checksumToRead);
				if (!clientChecksum.compare(checksums, checksumOffset)) {
					if (srcDataNode != null) {
						try {
							LOG.info("report corrupt block " + curBlock
									+ " from datanode " + srcDataNode
									+ " to namenode");
							dataNode.reportRemoteBadBlock(srcDataNode, curBlock);
						} catch (IOException e) {
							LOG.warn("Failed to report bad block " + curBlock
									+ " from datanode " + srcDataNode
									+ " to namenode");
						}
					}
					throw new IOException(
							"Unexpected checksum mismatch while writing "
									+ curBlock + " from " + sourceName);
				}
				// Reset per chunk so each comparison covers only its own chunk.
				clientChecksum.reset();
				dataOffset += checksumToRead;
				checksumOffset += checksumSize;
				len -= checksumToRead;
			}

		}

		void writeChecksumHeader(DataOutputStream mirrorOut) throws IOException {
			clientChecksum.writeHeader(mirrorOut);
		}

		/**
		 * Reads a WRITE_BLOCK request from inStream in the order a forwarded request is written
		 * below, creates the local replica, forwards the request minus this node, and queues the
		 * connect ack upstream. Any failure unregisters the block and frees the handler.
		 */
		private void receiveBlock(DataInputStream inStream,
				int crdBufferSize) throws IOException { // Setup Block Receiver
			// and forward connection
			DatanodeInfo client = null;
			// The length starts as the configured block size; the real length is set from
			// offsetInBlock when the block is finalized.
			Block block = new Block(inStream.readLong(), blockSize,
					inStream.readLong());

			ExtendedBlock lastBlock = new ExtendedBlock(
					Text.readString(inStream), block);
			blockId = lastBlock.getBlockId();

			// Register the block with this receiver
			synchronized (blockMapLock) {
				// Registered before the rest is parsed; on any later failure the catch at the end
				// unregisters it again.
				blockToReceiverId.put(blockId, this.index);
			}
			this.stage = inStream.readInt();
			boolean isClient = inStream.readBoolean(); // Cli or DN
			String cliName = Text.readString(inStream);
			boolean hasSrc = inStream.readBoolean();
			LOG.info("Receiving " + lastBlock);

			if (hasSrc) {
				client = readDatanodeInfo(inStream);
			}

			this.numTargets = inStream.readInt();
			// Each target takes at least one byte, so a count above the remaining bytes cannot be
			// valid.
			if (this.numTargets < 0 || this.numTargets > inStream.available()) {
				throw new IOException("Mislabelled incoming datastream.");
			}
			DatanodeInfo[] targets = new DatanodeInfo[this.numTargets];
			for (int j = 0; j < targets.length; j++) {
				targets[j] = readDatanodeInfo(inStream);
			}

			Token<BlockTokenIdentifier> BlockToken = new Token<BlockTokenIdentifier>();
			BlockToken.readFields(inStream);
			// Read here because setup and writeChecksumHeader both use it.
			this.clientChecksum = DataChecksum.newDataChecksum(inStream);

			boolean allowLazyPersist = inStream.readBoolean();
			final int nStorageTypes = inStream.readInt();
			if (nStorageTypes < 0 || nStorageTypes > inStream.available()) {
				throw new IOException("Invalid number of storage types "
						+ nStorageTypes);
			}
			final StorageType[] storageTypes = new StorageType[nStorageTypes];

			for (int i = 0; i < nStorageTypes; i++) {
				storageTypes[i] = WritableUtils.readEnum(inStream,
						StorageType.class);
			}

			// Check Block Token
			if (dataNode.isBlockTokenEnabled) {
				try {
					dataNode.blockPoolTokenSecretManager.checkAccess(BlockToken, null, lastBlock,
							BlockTokenIdentifier.AccessMode.WRITE);
				} catch (SecretManager.InvalidToken e) {
					throw new IOException(
							"Access token verification failed, for client "
									+ "for OP_WRITE_BLOCK" + " for block "
									+ lastBlock);
				}
			}

			DataOutputStream mirrorOut = null;
			String mirrorNode = null;
			String firstBadLink = "";

			// Forwarding Connection Set up
			String hostName = null;
			int rdmaPort = 0;
			int bufferId = -1;
			int sendIndex = -1;
			int sendBufferId = -1;
			try {
				// The first storage type is this node's; the request must list at least one.
				// sourceName is passed as null, so logs show null as the source.
				setup(lastBlock, inStream, mirrorNode,
						InetAddress.getLocalHost().getHostName(), isClient,
						cliName, client, dataNode, this.index, storageTypes[0],
						allowLazyPersist);

				// Builds the downstream request: the same fields with this node's source cleared,
				// the first target removed, lazy persist off and the first storage type removed.
				if (targets.length > 0) { // Setup ForwardBlock
					// Connection
					hostName = targets[0].getHostName();
					rdmaPort = RdmaDataXceiverServer.this.rdmaPort; // every DataNode's, from configuration
					ByteBufferOutputStream connBufferOut = new ByteBufferOutputStream(
							crdBufferSize);

					mirrorOut = new DataOutputStream(connBufferOut);
					mirrorOut.writeShort(28); // data transfer version
					Op.WRITE_BLOCK.write(mirrorOut);
					mirrorOut.writeLong(blockId);
					mirrorOut.writeLong(lastBlock.getGenerationStamp());
					Text.writeString(mirrorOut, lastBlock.getBlockPoolId());
					mirrorOut.writeInt(this.stage);
					mirrorOut.writeBoolean(isClient);

					Text.writeString(mirrorOut, cliName);
					mirrorOut.writeBoolean(false);

					mirrorOut.writeInt(targets.length - 1);
					for (int i = 1; i < targets.length; i++) {
						writeDatanodeInfo(targets[i], mirrorOut);
					}

					BlockToken.write(mirrorOut);
					writeChecksumHeader(mirrorOut);
					mirrorOut.writeBoolean(false);
					mirrorOut.writeInt(storageTypes.length - 1);
					for (int i = 1; i < storageTypes.length; i++) {
						WritableUtils.writeEnum(mirrorOut,
								PBHelperClient.convertStorageType(storageTypes[i]));
					}

					// Check if EP already exists; If yes, increment its count
					bufferId = -1;
					// Reuses an endpoint to host and port while blocks still reference it,
					// incrementing its count; otherwise exchanges a new one, retrying every 150 ms
					// until native stops returning -1. connCountLock and the repConn monitor stay
					// held during retries, so other setups and all replicator sends wait.
					int flagN = -1;
					synchronized (connCountLock) {
						if (hostToEp.containsKey(hostName
								+ Integer.toString(rdmaPort))) {
							if (epRefCounts.containsKey(hostToEp
									.get(hostName + Integer.toString(rdmaPort)))) {
								bufferId = hostToEp.get(hostName
										+ Integer.toString(rdmaPort));
								epRefCounts.put(bufferId,
										epRefCounts.get(bufferId) + 1);
							} else {
								synchronized (repConn) {
									if (bufferId == -1) {
										while (bufferId == -1) {
											bufferId = ucrExchangeEpRep(0,
													hostName, rdmaPort,
													repConn.epId, repConn.state);
											if (bufferId == -1) {
												Thread.sleep(150);
											}
										}
									}
								}
								hostToEp.put(hostName + Integer.toString(rdmaPort), bufferId);
								epRefCounts.put(bufferId, 1);
							}
						} else {
							synchronized (repConn) {
								if (bufferId == -1) {
									while (bufferId == -1) {
										bufferId = ucrExchangeEpRep(0,
												hostName, rdmaPort,
												repConn.epId, repConn.state);
										if (bufferId == -1) {
											Thread.sleep(150);
										}
									}
								}
							}

							hostToEp.put(hostName + Integer.toString(rdmaPort), bufferId);
							epRefCounts.put(bufferId, 1);
						}

					}
					synchronized (sendBufferLock) {

						// When the current bank is full, findFreeBank switches or registers one;
						// if none has room the thread waits until a replicator frees slots and
						// notifies.
						if (bankFreeSlots[currentBank] == 0) {
							while (!findFreeBank()) {
								sendBufferLock.wait();
							}
						}
						// Skips slots still in flight, wrapping from 800 back to 1 so slot 0 is
						// never used; bankFreeSlots above 0 ensures a free one exists.
						while (bankSlotUsed[currentBank][bankNextIndex[currentBank]] == 1) {
							bankNextIndex[currentBank] = bankNextIndex[currentBank] + 1;
							if (bankNextIndex[currentBank] >= 800) {
								bankNextIndex[currentBank] = 1;
							}
						}

						// Takes the slot and advances; taking slot 799 moves the next index to
						// 800, which wraps to 1.
						sendBufferId = bankNextIndex[currentBank]++;
						bankFreeSlots[currentBank]--;
						bankSlotUsed[currentBank][sendBufferId] = 1;
						if (bankNextIndex[currentBank] >= 800) {
							bankNextIndex[currentBank] = 1;
						}
						bank = currentBank;
					}

					// Message layout: int type 10, int total size counting these 8 bytes, then the
					// request bytes. The receiving handler subtracts the 8 again.
					int send_offset = sendBufferId * bufferSize;
					int msgSize = mirrorOut.size() + 8;

					repConn.sendBuffers[bank].putInt(send_offset, 10);
					send_offset = send_offset + 4;
					repConn.sendBuffers[bank].putInt(send_offset, msgSize);
					send_offset = send_offset + 4;
					// The bank's position is untouched by absolute puts, so the slice starts at
					// the bank's start and the absolute offset still applies.
					connSendBuf = repConn.sendBuffers[bank].slice();
					connSendBuf.position(send_offset);
					connSendBuf.put(connBufferOut.getByteBuffer().array());
					// Pending is raised before the send so RepRcvr is already waiting for the
					// downstream connect ack.
					synchronized (repRcvr.pending) {
						repRcvr.pending.addLast(new Integer(1));
						repRcvr.pending.notify();
					}
					synchronized (repConn) {
						sendRep(msgSize, bufferId, sendBufferId, bank);
					}

					// A client write waits here for the downstream connect ack routed by RepRcvr;
					// datanode transfers do not wait.
					if (cliName.length() != 0) {
						synchronized (upstreamAcks) {
							while (upstreamAcks.size() == 0) {
								upstreamAcks.wait();
							}
							upstreamAcks.removeFirst();
						}
					}

					// The slot is released only after the wait, so its bytes stay intact while the
					// request is outstanding.
					synchronized (sendBufferLock) {
						bankFreeSlots[bank]++;
						bankSlotUsed[bank][sendBufferId] = 0;
					}

				}
				// Stores the downstream endpoint (bufferId, -1 with no targets) as epNum and the
				// target count as ackMode.
				this.setReplyInfo(writeHandlers[this.handlerIndex].conn,
						replyEp, bufferId, hostName, targets.length);

				if (cliName.length() != 0) {
					if (LOG.isDebugEnabled() || firstBadLink.length() > 0) {
						LOG.debug(" forwarding connect ack to upstream firstbadlink is "
								+ firstBadLink);
					}
					// Send the connect ack upstream
					ackQueue.add(new AckPacket(blockId, rcvrId));
				}
				IOUtils.closeStream(inStream);
				if (!finalized) {
					// The checksum file header must precede any checksum written by receivePacket.
					BlockMetadataHeader.writeHeader(checksumOut, clientChecksum);
				}
			} catch (Exception e) {
				LOG.info("writeBlock " + lastBlock + " received exception "
						+ StringUtils.stringifyException(e));
				// No packet of this block is taken any more: it is unregistered, and the handler
				// goes back to taking new requests.
				unregister();
				writeHandlers[this.handlerIndex].inBlock = false;
			}
		}

		/**
		 * Reads exactly the fields writeDatanodeInfo writes, in the same order. Ports are unsigned
		 * shorts: a stored -1 reads back as 65535.
		 */
		private DatanodeInfo readDatanodeInfo(DataInput in) throws IOException {
			final DatanodeInfoBuilder id = new DatanodeInfoBuilder().setIpAddr(Text.readString(in)) // ipAddr
					.setHostName(Text.readString(in)) // hostName
					.setDatanodeUuid(Text.readString(in)) // datanodeUuid
					.setXferPort(in.readShort() & 0xffff); // xferPort
			in.readShort(); // rdmaPort: stock DatanodeID has none, every DataNode's is configured
			id.setInfoPort(in.readShort() & 0xffff) // infoPort
					.setInfoSecurePort(in.readShort() & 0xffff) // infoSecurePort
					.setIpcPort(in.readShort() & 0xffff); // ipcPort 
			return id.setNetworkLocation(Text.readString(in)) // location
					.setCapacity(in.readLong()) // capacity
					.setDfsUsed(in.readLong()) // dfsUsed
					.setRemaining(in.readLong()) // remaining
					.setBlockPoolUsed(in.readLong()) // blockPoolUsed
					.setCacheCapacity(in.readLong()) // cacheCapacity
					.setCacheUsed(in.readLong()) // cacheUsed
					.setLastUpdate(in.readLong()) // lastUpdate
					.setLastUpdateMonotonic(in.readLong()) // lastUpdateMonotonic
					.setXceiverCount(in.readInt()) // xceiverCount
					.setAdminState(WritableUtils.readEnum(in, DatanodeInfo.AdminStates.class)).build(); // adminState
		}

		/**
		 * Writes this server's configured RDMA port in every entry; an IOException is only
		 * printed.
		 */
		private void writeDatanodeInfo(DatanodeInfo d, DataOutput out) { // target
																			// datanode
																			// information
			try {
				Text.writeString(out, d.getIpAddr());
				Text.writeString(out, d.getHostName());
				Text.writeString(out, d.getDatanodeUuid());
				out.writeShort(d.getXferPort());
				out.writeShort(RdmaDataXceiverServer.this.rdmaPort);
				out.writeShort(d.getInfoPort());
				out.writeShort(d.getInfoSecurePort());
				out.writeShort(d.getIpcPort());

				Text.writeString(out, d.getNetworkLocation());
				out.writeLong(d.getCapacity());
				out.writeLong(d.getDfsUsed());
				out.writeLong(d.getRemaining());
				out.writeLong(d.getBlockPoolUsed());
				out.writeLong(d.getCacheCapacity());
				out.writeLong(d.getCacheUsed());
				out.writeLong(d.getLastUpdate());
				out.writeLong(d.getLastUpdateMonotonic());
				out.writeInt(d.getXceiverCount());
				WritableUtils.writeEnum(out,
						org.apache.hadoop.hdfs.protocolPB.PBHelperClient.convert(d
								.getAdminState()));
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		// Receive Data Packets
		private void receivePacket(ByteBuffer recBuffer, int pos, int i)
		{
			try {
				recBuffer.position(pos);
				// The limit exposes only the 6 length bytes until they are checked.
				recBuffer.limit(pos + 6);

				int payloadLen = recBuffer.getInt();

				if (payloadLen < 4) {
					throw new IOException("Invalid payload length "
							+ payloadLen);
				}

				// A payloadLen of 66052, for example, leaves 66048 bytes of checksums and data
				// after the header.
				int dataPlusChecksumLen = payloadLen - 4;
				short headerLen = recBuffer.getShort();
				if (headerLen < 0) {
					throw new IOException("Invalid header length " + headerLen);
				}
				if (payloadLen + headerLen < 0
						|| payloadLen + headerLen > MAX_PACKET_SIZE) {
					throw new IOException(
							"Incorrect value for packet payload size: "
									+ payloadLen);
				}

				recBuffer.position(pos + 6);
				// Limit now ends at the packet's last data byte, which the forwarding copy and
				// setBuffers rely on.
				recBuffer.limit(pos + 6 + dataPlusChecksumLen + headerLen);

				byte[] tempBuf = new byte[headerLen];
				recBuffer.get(tempBuf);
				if (packetHeader == null)
					packetHeader = new PacketHeader();
				packetHeader.setFieldsFromData(dataPlusChecksumLen, tempBuf);

				if (dataPlusChecksumLen - packetHeader.getDataLen() < 0) {
					throw new IOException(
							"Invalid packet: data length in packet header exceeds data length received. "
									+ "dataPlusChecksumLen="
									+ dataPlusChecksumLen
									+ " header: "
									+ packetHeader);
				}

				this.offsetInBlock = packetHeader.getOffsetInBlock();
				long seqno = packetHeader.getSeqno();
				this.isLastPacket = packetHeader.isLastPacketInBlock();
				final int len = packetHeader.getDataLen();
				boolean syncBlock = packetHeader.getSyncBlock();
				packetCount++;

				int reply_offset = -1;
				// Position just after the header, where checksums begin; restored after the
				// forwarding copy.
				int pktSize = recBuffer.position();

				// Forwarding is queued before the local write so the next node works in parallel.
				// The copy gets a 12-byte prefix, type then block id, the same layout
				// WriteDataHandler parses on the receiving side.
				if (this.ackMode > 0) {
					// Type 2 is the last packet, for which one more downstream ack is expected and
					// waited for below.
					if (i == 2) {
						synchronized (repRcvr.pending) {
							repRcvr.pending.addLast(new Integer(1));
							repRcvr.pending.notify();
						}
					}
					synchronized (sendBufferLock) {

						if (bankFreeSlots[currentBank] == 0) {
							while (!findFreeBank()) {
								sendBufferLock.wait();
							}
						}
						while (bankSlotUsed[currentBank][bankNextIndex[currentBank]] == 1) {
							bankNextIndex[currentBank] = bankNextIndex[currentBank] + 1;
							if (bankNextIndex[currentBank] >= 800) {
								bankNextIndex[currentBank] = 1;
							}
						}

						reply_offset = bankNextIndex[currentBank]++;
						bankFreeSlots[currentBank]--;
						bankSlotUsed[currentBank][reply_offset] = 1;
						if (bankNextIndex[currentBank] >= 800) {
							bankNextIndex[currentBank] = 1;
						}
						bank = currentBank;
					}
					
					int reply_new_offset = reply_offset * bufferSize;
					if (this.isLastPacket) {
						repConn.sendBuffers[bank].putInt(reply_new_offset, 2);
					} else {
						repConn.sendBuffers[bank].putInt(reply_new_offset, 1);
					}

					repConn.sendBuffers[bank].putLong(reply_new_offset + 4, blockId);

					dataSendBuf = repConn.sendBuffers[bank].slice();

					dataSendBuf.position(reply_new_offset + 12);
					recBuffer.position(pos);
					// Copies the whole packet from its length fields through its last data byte.
					dataSendBuf.put(recBuffer);
					recBuffer.position(pktSize);

					// Packets of one block always go to the same replicator, keeping their order.
					synchronized (replicators[replicatorIndex].queue) {
						replicators[replicatorIndex].queue
								.addLast(new DataPacket(epNum, reply_offset,
										bank));
						replicators[replicatorIndex].queue.notify();
					}
				}

				if (len < 0) {
					throw new IOException("Got wrong length during writeBlock("
							+ curBlock + ") from " + sourceName + " at offset "
							+ offsetInBlock + ": " + len);
				}

				if (len != 0) {
					setBuffers(headerLen, dataPlusChecksumLen - len, len, pos,
							recBuffer);
					long firstByteInBlock = this.offsetInBlock;
					this.offsetInBlock = this.offsetInBlock + len;
					// The replica's length only grows; a resent packet ending earlier leaves it
					// unchanged.
					if (this.replicaInfo.getNumBytes() < this.offsetInBlock) {
						this.replicaInfo.setNumBytes(this.offsetInBlock);
					}

					// Chunks round up: len 65536 with 512-byte chunks is 128 chunks, 512 checksum
					// bytes with a 4-byte checksum; len 1000 is 2 chunks.
					int numChunks = (len + bytesPerChecksum - 1)
							/ bytesPerChecksum;
					int checksumLen = numChunks * checksumSize;
					if (checksumBuf.capacity() != checksumLen) {
						throw new IOException(
								"Length of checksums in packet "
										+ (checksumBuf.capacity())
										+ " does not match calculated checksum "
										+ "length " + checksumLen);
					}
					if (dataBuf.remaining() != len) {
						LOG.info("Buf remaining prob chk len=" + checksumLen
								+ " buf remaining = " + dataBuf.remaining());
						throw new IOException(
								"Data remaining in packet does not match sum of checksumLen and dataLen");
					}
					// Checksums are verified only at the end of the pipeline or for datanode
					// transfers; copies are taken so the slice positions stay where writing needs
					// them.
					if (this.ackMode == 0 || this.clientName.length() == 0) {
						dataCopy = new byte[dataBuf.remaining()];
						int curPos = dataBuf.position();
						dataBuf.get(dataCopy);
						dataBuf.position(curPos);
						checksumCopy = new byte[checksumBuf.remaining()];
						curPos = checksumBuf.position();
						checksumBuf.get(checksumCopy);
						checksumBuf.position(curPos);
						verifyChecksums(dataCopy, 0, dataCopy.length,
								checksumCopy, 0);
					}
					try {
						// A last packet never writes data, and a failed block writes nothing more.
						if (!finalized && !failed && !this.isLastPacket) {
							long onDiskLen = this.replicaInfo.getBytesOnDisk();
							if (onDiskLen < offsetInBlock) { // actual writing
																// happens here
								if (onDiskLen % bytesPerChecksum != 0) {
									flushAndAdjustCrc();
								}
								// A packet starting mid-chunk first reloads that chunk's running
								// CRC from disk into partialCrc.
								if (firstByteInBlock % bytesPerChecksum != 0) {

									LOG.info("Packet starts at "
											+ firstByteInBlock
											+ " for "
											+ curBlock
											+ " which is not a multiple of bytesPerChecksum "
											+ bytesPerChecksum);
									long offsetInChecksum = BlockMetadataHeader
											.getHeaderSize() + onDiskLen
											/ bytesPerChecksum * checksumSize;

									computePartialChunkCrc(onDiskLen,
											offsetInChecksum, bytesPerChecksum);
								}

								// Skips bytes already on disk: onDiskLen 1000, firstByteInBlock
								// 512, offsetInBlock 1536 gives start 488 and 536 new bytes.
								int startByteToDisk = (int) (onDiskLen - firstByteInBlock);
								int numBytesToDisk = (int) (offsetInBlock - onDiskLen);

								if (useLustre) {
									int index1 = -1;
									int index2 = -1;
									// Indexes go in pairs from 0 in steps of two, so index1 is
									// even and index2 = index1 + 1 never passes 999; after 998 and
									// 999 the counter wraps to 0.
									synchronized (indexLock) {
										index1 = recvBufferIndex++;
										index2 = recvBufferIndex++;
										if (recvBufferIndex >= 1000)
											recvBufferIndex = 0;
									}
									lustreBuffers[index1].position(0);
									lustreBuffers[index2].position(0);
									// These puts consume dataBuf and checksumBuf; both positions
									// are set again below before writing.
									lustreBuffers[index1].put(dataBuf);
									lustreBuffers[index2].put(checksumBuf);
									synchronized (lustreWriter.packets) {
										lustreWriter.packets.addLast(new LustrePacket(
												lustreBuffers[index1].array(),
												startByteToDisk,
												numBytesToDisk,
												this.isLastPacket));
										lustreWriter.packets.addLast(new LustrePacket(
												lustreBuffers[index2].array(),
												0,
												checksumLen, this.isLastPacket));
										lustreWriter.packets.notify();
									}
								}

								if (startByteToDisk >= 0) {
									dataBuf.position(startByteToDisk);
									((FileOutputStream) dataOut).getChannel()
											.write(dataBuf);
								}

								final byte[] lastCrc;

								// With a running partial CRC the packet must fit in one chunk;
								// only that single checksum is written, replacing the one on disk.
								if (partialCrc != null) {
									if (len > bytesPerChecksum) {
										throw new IOException(
												"Got wrong length during writeBlock("
														+ curBlock
														+ ") from "
														+ sourceName
														+ " "
														+ "A packet can have only one partial chunk."
														+ " len = " + len
														+ " bytesPerChecksum "
														+ bytesPerChecksum);
									}
									dataBuf.position(0);
									dataCopy = new byte[dataBuf.remaining()];
									dataBuf.get(dataCopy);
									partialCrc.update(dataCopy,
											startByteToDisk, numBytesToDisk);

									byte[] buf = FSOutputSummer
											.convertToByteStream(partialCrc,
													checksumSize);

									lastCrc = Arrays.copyOfRange(buf,
											buf.length - checksumSize,
											buf.length);
									checksumOut.write(buf);
									if (LOG.isDebugEnabled()) {
										LOG.debug("Writing out partial crc for data len "
												+ len);
									}
									partialCrc = null;

								} else {
									checksumBuf.position(0);
									checksumCopy = new byte[checksumBuf
											.remaining()];
									int curPos = checksumBuf.position();
									checksumBuf.get(checksumCopy);
									checksumBuf.position(curPos);
									lastCrc = Arrays.copyOfRange(checksumCopy,
											checksumLen - checksumSize,
											checksumLen);
									// Whole checksum slice is written; lastCrc is its final
									// chunk's checksum, e.g. bytes 508..511 of 512.
									checksumChannel.write(checksumBuf);

								}

								// Length and last checksum are recorded together so readers see a
								// matching pair.
								this.replicaInfo.setLastChecksumAndDataLen(
										offsetInBlock, lastCrc);

								dataNode.metrics.incrBytesWritten(len);
							}
							// Acked even when nothing new was written, e.g. for a resent packet.
							this.replicaInfo.setBytesAcked(offsetInBlock);

							dropCache(offsetInBlock);
						}
					} catch (Exception e) {
						LOG.info(StringUtils.stringifyException(e)
								+ " Block - " + curBlock.getBlockName()
								+ ", firstByteInBlock = " + firstByteInBlock);
						throw e;
					}

				}
				if (throttler != null) { // throttle I/O
					throttler.throttle(payloadLen);
				}
			} catch (Exception e) {
				LOG.info("Exception while receiving packet "
						+ StringUtils.stringifyException(e) + " Block - "
						+ curBlock.getBlockName());
				// Marks the block failed and closes its streams; later packets still forward and
				// update lengths but write nothing, and the block is not finalized.
				failed = true;
				IOUtils.closeStream(this);
			}
			if (this.isLastPacket) {
				try {
					// A datanode transfer is finalized here, without an upstream ack or
					// unregistering.
					if (this.clientName.length() == 0 && !failed) {
						close();
						curBlock.setNumBytes(offsetInBlock);
						dataNode.data.finalizeBlock(curBlock, false);
						dataNode.metrics.incrBlocksWritten();
					}
					if (this.isLastPacket && this.clientName.length() != 0) {
						// Two end markers, because the Lustre writer always removes packets in
						// pairs.
						if (this.useLustre) {
							synchronized (this.lustreWriter.packets) {
								this.lustreWriter.packets.addLast(new LustrePacket(
										this.isLastPacket));
								this.lustreWriter.packets.addLast(new LustrePacket(
										this.isLastPacket));
								this.lustreWriter.packets.notify();
							}
						}
						// The last packet waits for the downstream ack before finishing, so the
						// upstream ack below implies every later node has the block.
						if (this.ackMode > 0) {
							try {
								synchronized (this.upstreamAcks) {
									while (this.upstreamAcks.size() == 0) {
										this.upstreamAcks.wait();
									}
									this.upstreamAcks.removeFirst();
								}
							} catch (Exception e) {
								LOG.info("Data AckQueue Exception");
							}
						}
						try {
                            if(this.useLustre) {
                                lustreWriter.join();
                            }
                        } catch (Exception e) {
                            LOG.info("Problem in lwrtr join");
                        }
						finishPacket(this.ackMode, this.conn); // finalizes
																// stats and
																// chk
						if (this.ackMode > 0) {
							// Drops this block's reference; once it reaches 0 the next
							// end-of-endpoint message sends the end marker downstream.
							synchronized (connCountLock) {
								epRefCounts.put(epNum,
										epRefCounts.get(epNum) - 1);
							}
						}
					}
				} catch (Exception e) {
					LOG.info("Block closing exception"
							+ StringUtils.stringifyException(e));
				}
			}

		}

		/**
		 * Splits the packet into two slices. With pos 12, headerLen 25, checksumLen 512 and
		 * dataLen 65536, checksums span 43..554 and data 555..66090, and the buffer is left at
		 * position 12 with limit 66091.
		 */
		private void setBuffers(int headerLen, int checksumLen, int dataLen,
				int pos, ByteBuffer recBuffer) {
			int chksum_pos = pos + 6 + headerLen; // 6 = sizeof(int + short)
			int data_pos = chksum_pos + checksumLen;
			int main_pos = data_pos + dataLen;
			assert dataLen >= 0 : "invalid datalen: " + dataLen;
			assert (recBuffer.position() == chksum_pos);
			assert recBuffer.limit() == main_pos : "headerLen= " + headerLen
					+ " clen=" + checksumLen + " dlen=" + dataLen + " rem="
					+ recBuffer.remaining();
			recBuffer.position(chksum_pos);
			recBuffer.limit(data_pos);
			checksumBuf = recBuffer.slice();
			recBuffer.position(data_pos);
			recBuffer.limit(main_pos);
			dataBuf = recBuffer.slice();
			recBuffer.position(pos);
			recBuffer.limit(main_pos);

		}

		/**
		 * On the last packet a healthy block is closed, finalized, reported to the namenode and
		 * acked upstream; whatever the outcome it is then unregistered.
		 */
		private void finishPacket(int ackMode, Connection conn) {
			try {
				if (isLastPacket) { // Last Packet
					if (!this.finalized && !this.failed) {
						this.close();
						this.curBlock.setNumBytes(this.offsetInBlock);
						dataNode.data.finalizeBlock(this.curBlock, false);
						dataNode.metrics.incrBlocksWritten();
						dataNode.notifyNamenodeReceivedBlock(this.curBlock, "",
								this.replicaInfo.getStorageUuid(), this.replicaInfo.isOnTransientStorage());

						ackQueue.add(new AckPacket(this.blockId, this.rcvrId));
						if (nodeLog.isInfoEnabled() && this.clientName.length() > 0) {
							LOG.info("op: RDMA_HDFS_WRITE, cliId: " + this.clientName + " blockid: "
									+ this.curBlock);
						} else {
							LOG.info("Received block "
									+ this.curBlock
									+ " of size "
									+ this.curBlock.getNumBytes()
									+ " from client");
						}
					}

					unregister();
				}

				this.srcDataNode = null;
				this.partialCrc = null;

				if (ackMode > 0) {
					// Clears the status entry of the downstream endpoint.
					repConn.slotStatus[epNum] = 0;
				}

			} catch (Exception e) {
				LOG.info("PacketResponder " + this.curBlock + " "
						+ " Exception "
						+ StringUtils.stringifyException(e));
			}
		}

		/**
		 * Reloads the running CRC of a partial chunk. With onDiskLen 1000 and 512-byte chunks: 488
		 * partial bytes read from block offset 512, the stored checksum read from the caller's
		 * offset (header size plus 1 * checksumSize), recomputed, and compared.
		 */
		private void computePartialChunkCrc(long blkoff, long ckoff,
				int bytesPerChunk) throws IOException {

			// find offset of the beginning of partial chunk.
			//
			int sizePartialChunk = (int) (blkoff % bytesPerChunk);
			int checksumSize = diskChecksum.getChecksumSize();
			blkoff = blkoff - sizePartialChunk;
			LOG.info("computePartialChunkCrc sizePartialChunk "
					+ sizePartialChunk + " " + this.curBlock + " block offset "
					+ blkoff + " metafile offset " + ckoff);

			// create an input stream from the block file
			// and read in partial crc chunk into temporary buffer
			//
			byte[] tmpBuf = new byte[sizePartialChunk];
			byte[] crcBuf = new byte[checksumSize];

			ReplicaInputStreams instr = null;
			try {
				instr = dataNode.data.getTmpInputStreams(this.curBlock, blkoff,
						ckoff);
				IOUtils.readFully(instr.getDataIn(), tmpBuf, 0,
						sizePartialChunk);

				// open meta file and read in crc value computer earlier
				IOUtils.readFully(instr.getChecksumIn(), crcBuf, 0,
						crcBuf.length);
			} finally {
				IOUtils.closeStream(instr);
			}
			// compute crc of partial chunk from data read in the block file.
			partialCrc = DataChecksum.newDataChecksum(
					diskChecksum.getChecksumType(),
					diskChecksum.getBytesPerChecksum());
			partialCrc.update(tmpBuf, 0, sizePartialChunk);
			LOG.info("Read in partial CRC chunk from disk for " + this.curBlock);

			// paranoia! verify that the pre-computed crc matches what we
			// recalculated just now
			if (partialCrc.getValue() != bytesToLong(crcBuf)) {
				String msg = "Partial CRC " + partialCrc.getValue()
						+ " does not match value computed the "
						+ " last time file was closed "
						+ bytesToLong(crcBuf);
				throw new IOException(msg);
			}

		}

		/**
		 * Flushing first ensures the repositioning sees all buffered bytes.
		 */
		private void flushAndAdjustCrc() throws IOException {
			if (this.dataOut != null) {
				this.dataOut.flush();
			}
			if (this.checksumOut != null) {
				this.checksumOut.flush();
			}
			dataNode.data.adjustCrcChannelPosition(this.curBlock,
					this.replicaStreams, this.checksumSize);
		}

		/**
		 * Uses the first bank with free slots; otherwise registers the first never-registered bank
		 * with 799 slots. Returns false when all banks are registered and full, and the caller
		 * then waits on sendBufferLock.
		 */
		private boolean findFreeBank() {
			boolean bankFound = false;
			for (int i = 0; i < bankCount; i++) {
				if (bankFreeSlots[i] > 0) {
					currentBank = i;
					return true;
				} else if (bankFreeSlots[i] == -1) {
					currentBank = i;
					bankFound = true;
					break;
				}

			}
			if (bankFound) {
				repConn.sendBuffers[currentBank] = ucrExtraMemRegisterRep(
						420249600, repConn.epId, currentBank);
				bankNextIndex[currentBank] = 1;
				bankFreeSlots[currentBank] = 799;

			}
			return bankFound;
		}
	}

	/**
	 * Sends forwarded packets and end markers to downstream endpoints. Sending holds the repConn
	 * monitor, so sends from all replicators are serialized and sendCounter gives one global
	 * sequence.
	 */
	private class DataReplicator implements Runnable {
		DataPacket packet;
		LinkedList<DataPacket> queue = new LinkedList<DataPacket>();
		private int lastSeq = 0;

		@Override
		public void run() {
			while (true) {
				synchronized (this.queue) {
					while (this.queue.size() == 0) {
						try {
							this.queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					packet = this.queue.removeFirst();
				}
				synchronized (repConn) {
					if (!packet.isFin) {
						sendRepMirror(0, packet.epId, packet.bufIndex, ++sendCounter,
								packet.bufId, 1); // Send Data Packet
															// to Another node
															// in Pipeline;
						lastSeq = sendCounter;
						// Each sent slot is recorded by bank and stays marked used until the next
						// bulk release.
						if (!pendingAcks.containsKey(packet.bufId)) {
							pendingAcks.put(packet.bufId,
									new ArrayList<Integer>());
						}
						pendingAcks.get(packet.bufId).add(packet.bufIndex);
						// Every 64th send took the blocking path; after it, all recorded slots in
						// every bank are freed and threads waiting for a slot are woken.
						if (lastSeq % 64 == 0) {
							synchronized (sendBufferLock) {
								for (Integer key : pendingAcks.keySet()) {
									for (Integer slotIndex : pendingAcks
											.get(key)) {
										bankSlotUsed[key][slotIndex] = 0;
										bankFreeSlots[key]++;
									}
									pendingAcks.get(key).clear();
								}
								sendBufferLock.notifyAll();

							}
						}
					} else {
						sendRepAck(packet.epId);
					} // Tell the next node in the pipeline that this endpoint is done

				}
			}

		}

	}

	/**
	 * A handler alternates between two states: outside a block it takes request headers and end
	 * markers from the shared dataQueue; inside one it takes only its own block's packets from
	 * packetQueue until the last one (type 2).
	 */
	private class WriteDataHandler implements Runnable {
		private int handlerId;
		DataPacket packet = null;
		private boolean pendingStart;
		private boolean inBlock = false;
		private Connection conn;
		private LinkedList<DataPacket> packetQueue = new LinkedList<DataPacket>();
		private byte[] headerBytes = null;
		private ByteBuffer slice;
		BlockReceiver receiver;

		WriteDataHandler(int handlerId) {
			this.handlerId = handlerId;
			this.pendingStart = true;
			// Reused for every request, which works because a handler parses one request at a
			// time.
			this.headerBytes = new byte[rcvBufferId];
		}

		@Override
		public void run() {
			while (dataNode.shouldRun) {
				try {
					if (inBlock == false) {
						synchronized (dataQueue) {
							while (dataQueue.size() == 0) {
								dataQueue.wait();
							}
							packet = dataQueue.removeFirst();
						}
						int epID = packet.epId;
						int offset = packet.bufIndex * bufferSize;
						int type = dataConn.rcvBuffer.getInt(offset);

						if (type == 10) {
							// The stored size counts the 8-byte prefix, so a size of 300 leaves
							// 292 header bytes.
							int headerLen = dataConn.rcvBuffer
									.getInt(offset + 4) - 8;
							if (headerLen < 0 || headerLen > headerBytes.length) {
								// The slot is returned even for a rejected header, so it is not
								// lost.
								synchronized (freeBufferLock) {
									freeBufferIndexes[freeBufferCount++] = packet.bufIndex;
								}
								throw new IOException("Invalid header length "
										+ headerLen + " at epid = " + epID);
							}

							slice = dataConn.rcvBuffer.slice();
							slice.position(offset + 8);
							slice.get(headerBytes, 0, headerLen);
							// The header is copied out first, so its receive slot can be returned
							// before the request is parsed.
							synchronized (freeBufferLock) {
								freeBufferIndexes[freeBufferCount++] = packet.bufIndex;
							}
							DataInputStream inStream = new DataInputStream(
									new ByteArrayInputStream(headerBytes));
							short version = inStream.readShort();
							if (version != 28) {
								LOG.info("Version Mismatch at epid = "
										+ epID + " version = " + version);
								throw new IOException("Version Mismatch");
							}
							Op op = Op.read(inStream);
							// Only WRITE_BLOCK is handled; any other op is dropped after its slot
							// was freed.
							switch (op) {
							case WRITE_BLOCK:
								int index = -1;
								// Set before receiveBlock so the listener's routed packets are
								// taken from packetQueue; receiveBlock clears it again on failure.
								this.inBlock = true;
								synchronized (blockMapLock) {
									index = nextReceiverId;
									nextReceiverId++;
								}
								receiver = new BlockReceiver(index,
										packet.epId);
								synchronized (receiverById) {
									receiverById.put(index, receiver);
								}
								receiver.setHandlerIndex(this.handlerId);
								receiver.receiveBlock(inStream, headerLen);
								break;
							default:
								break;
							}
						} else if (type == 500) {
							// The endpoint leaves the active set and waits in completedEps for
							// finalizeAcks.
							synchronized (activeEps) {
								completedEps.add(epID);
								activeEps.remove(new Integer(epID));

							}
							synchronized (connCountLock) {
								// Every downstream endpoint with no blocks left gets an end marker
								// through replicator 0 and is forgotten, so the next block to that
								// host exchanges a new endpoint.
								for (Iterator<Map.Entry<Integer, Integer>> iterator = epRefCounts
										.entrySet().iterator(); iterator
										.hasNext();) {
									Map.Entry<Integer, Integer> entry = iterator
											.next();
									if (entry.getValue() == 0) {

										// Send this EpNum to the first replicator
										synchronized (replicators[0].queue) {
											replicators[0].queue
													.addLast(new DataPacket(
															entry.getKey(),
															true));
											replicators[0].queue.notify();
										}

										iterator.remove();
									}

								}
							}
						}
					} else {
						synchronized (this.packetQueue) {
							while (this.packetQueue.size() == 0) {
								this.packetQueue.wait();
							}
							packet = this.packetQueue.removeFirst();
						}
						int epID = packet.epId;
						int offset = packet.bufIndex * bufferSize;
						int type = dataConn.rcvBuffer.getInt(offset);
						long blockId = dataConn.rcvBuffer
								.getLong(offset + 4);
						ByteBuffer temp = null;

						temp = dataConn.rcvBuffer.slice();
						
						// Packets are read in place from the receive buffer, so the slot is
						// returned only after receivePacket is done.
						if (type == 1 || type == 2) {
							receiver.receivePacket(temp, offset + 12, type);
						}
						synchronized (freeBufferLock) {
							freeBufferIndexes[freeBufferCount++] = packet.bufIndex;
						}
						// Type 2 ends the block and the handler goes back to taking requests.
						if (type == 2) {
							this.inBlock = false;
						}
					}

					packet = null;
				} catch (Exception e) {
					// Errors are logged and the loop continues with inBlock unchanged.
					LOG.info("Data Handler Exception "
							+ StringUtils.stringifyException(e));
				}

			}
		}
	}

	/**
	 * Writes one block's data and checksum copies to files under lustrePath. Packets come in
	 * pairs, data then checksums, and a pair with last set ends the thread.
	 */
	private class LustreWriter extends Thread implements Closeable {
		private boolean finished;
		private ExtendedBlock block;
		private DataChecksum diskChecksum;
		LinkedList<LustrePacket> packets = new LinkedList<LustrePacket>();
		private int bufSize;
		private volatile boolean stopped = false;
		private FileOutputStream dataStream = null;
		private FileOutputStream chkStream = null;
		private DataOutputStream chkOut = null;

		LustreWriter(ExtendedBlock block, DataChecksum diskChecksum, int bufSize) {
			finished = false;
			this.block = block;
			this.diskChecksum = diskChecksum;
			this.bufSize = bufSize;
		}

		@Override
		public void close() {
		}

		/**
		 * Creates the block file and a "_chk" checksum file and writes the checksum header. Any
		 * failure sets finished, so run() exits at once.
		 */
		void init() {
			try {
				String path = lustrePath + block.toString();
				String chkPath = path + "_chk";
				LOG.info("Path to Lustre = " + path);
				File dataFile = new File(path);
				File chkFile = new File(chkPath);

				RandomAccessFile frandom = new RandomAccessFile(chkFile, "rw");
				RandomAccessFile drandom = new RandomAccessFile(dataFile, "rw");
				dataStream = new FileOutputStream(drandom.getFD());
				chkStream = new FileOutputStream(frandom.getFD());
				chkOut = new DataOutputStream(new BufferedOutputStream(
						chkStream, bufSize));
				BlockMetadataHeader.writeHeader(chkOut, this.diskChecksum);
				LOG.info("Lustre init done " + block);
			} catch (Exception e) {
				LOG.info("Problem in Lustre init");
				finished = true;
			}
		}

		void stopWriter() {
			stopped = true;
		}

		@Override
		public void run() {
			while (!finished) {
				LustrePacket dataPacket = null;
				LustrePacket chkPacket = null;
				try {
					synchronized (packets) {
						// Producers add both packets of a pair in one synchronized block, so once
						// the list is non-empty it holds two.
						while (packets.size() == 0) {
							packets.wait();
						}
						dataPacket = packets.removeFirst();
						chkPacket = packets.removeFirst();
					}
					if (!dataPacket.last) {
						dataStream.write(dataPacket.data, dataPacket.offset,
								dataPacket.len);
						chkOut.write(chkPacket.data, chkPacket.offset,
								chkPacket.len);
					}
					// The end pair carries no data; streams are flushed and closed and the loop
					// stops.
					if(dataPacket.last) {
						dataStream.flush();
						chkOut.flush();
						dataStream.close();
						chkOut.close();
						finished = true;
					}
					
				} catch (Exception e) {
					// A write error is logged and the next pair is taken.
					LOG.info("Lustrewriter exception "
							+ StringUtils.stringifyException(e));
				}
				
			}
		}
	}

	private class LustrePacket {
		/**
		 * The data array is a shared lustreBuffers backing array, not a copy.
		 */
		byte[] data;
		int offset;
		int len;
		boolean last;

		LustrePacket(byte[] data, int offset, int len, boolean last) {
			this.data = data;
			this.offset = offset;
			this.len = len;
			this.last = last;
		}

		LustrePacket(boolean last) {
			this.last = last;
		}
	}

	// Polls replication acks from the next node in the pipeline
	private class RepRcvr extends Thread {

		private int[] polled;
		/**
		 * One entry per downstream ack still expected: connect acks from receiveBlock and
		 * last-packet acks from receivePacket.
		 */
		private LinkedList<Integer> pending = new LinkedList<Integer>();

		private int[] pollBuffer;
		private int pendingCount = 0;
		BlockReceiver receiver = null;

		RepRcvr() {
			pollBuffer = new int[DEFAULT_ARRAY_SIZE];
			polled = new int[150];
		}

		@Override
		public void run() {
			while (dataNode.shouldRun) {
				try {
					synchronized (pending) {
						while (pending.size() == 0) {
							pending.wait();
						}
						// The entry count is only read here; entries are removed one per ack
						// routed below.
						pendingCount = pending.size();
					}

					if (pendingCount > 0) {
						synchronized (repConn) {
							// Polling holds repConn, so it never overlaps a send.
							polled = ucrEpPollingRep(repConn.epId);
						}

						if (polled[0] >= 0) {

							int i = 0;
							while (i < 150) {
								if (polled[i] == -1) {
									break;
								}
								// Ack records are 12 bytes in bank 0 with the block id first; the
								// entry for slot 5 reads bytes 60 to 67.
								long blkId = repConn.sendBuffers[0]
										.getLong(polled[i + 1] * 12);
								int handlerIndex = -1;
								synchronized (blockMapLock) {
									handlerIndex = blockToReceiverId.get(blkId);
								}
								if (handlerIndex == -1) {
									LOG.info("Problem in ack handlerindex"
											+ handlerIndex);
								}
								synchronized (receiverById) {
									receiver = receiverById.get(handlerIndex);
								}
								// Wakes the receiver waiting for this block's connect or
								// last-packet ack.
								synchronized (receiver.upstreamAcks) {
									receiver.upstreamAcks.addLast(new Integer(
											1));
									receiver.upstreamAcks.notify();
								}
								synchronized (pending) {
									if (pending.size() > 0)
										pending.removeFirst();
									i = i + 2;
								}
							}
						}
					}
				} catch (Exception e) {
					LOG.warn("RR Exception "
							+ StringUtils.stringifyException(e));
				}

			}

		}
	}
}
