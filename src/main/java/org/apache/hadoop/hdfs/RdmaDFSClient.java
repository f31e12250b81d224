/*
 * Extends the HDFS client so that writes go through RDMA output streams when RDMA is enabled and
 * this host is not a NameNode host. The constructor decides whether RDMA applies. Under a shared
 * lock it sets up the native layer once per process and counts the clients that use it, and close
 * tears the layer down when that count reaches zero. create gives each RDMA stream an increasing
 * id and starts a Responder thread. The thread waits on ackList, polls the native layer for
 * completions, maps each block id to its stream and queues an ack on that stream.
 */
package org.apache.hadoop.hdfs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.HadoopIllegalArgumentException;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.datatransfer.sasl.DataEncryptionKeyFactory;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.StringUtils;

@InterfaceAudience.Private
public class RdmaDFSClient extends DFSClient implements Closeable, RemotePeerFactory, 
DataEncryptionKeyFactory {
  private final Conf conf;

  /**
   * Streams by id; the Responder ends its loop whenever this map is empty.
   */
  Map<Integer, DFSOutputStream> outputStreams = new HashMap<Integer, DFSOutputStream>();
  /**
   * Maps a block id read from a receive buffer to the id of the stream that owns it; a missing
   * entry is treated as stream id -1.
   */
  Hashtable<Long, Integer> blkIdToStreamId = new Hashtable<Long, Integer>();
  /**
   * Block ids waiting for an ack; the Responder waits on this list's monitor and polls only while
   * it is non-empty.
   */
  LinkedList<Long> ackList = new LinkedList<Long>(); 
  /**
   * Latest poll result, read as pairs of endpoint id and slot index ended by -1; the slot index
   * times 12 is the byte offset of a block id in recvBuffers[0].
   */
  int[] rcvIds;
  int nextStreamId = 0;
  boolean closed = false;  
  Responder responder;
  boolean responderStarted = false;
  boolean isLocalHost = false;
  boolean usesRdma = false;
  /**
   * Process-wide, shared by every client and guarded by clientLock together with clientCount.
   */
  static boolean rdmaInitialized = false;
  static AtomicInteger clientCount = new AtomicInteger();
  static Object clientLock = new Object();

  static int protocolVersion = 1;
  /**
   * Filled from one registered region of bufferSize * NUM_OF_BUFFERS bytes, i.e. 525312 * 150 =
   * 78,796,800 bytes.
   */
  static ByteBuffer[] recvBuffers;
  public static final int NUM_OF_BUFFERS =  150;
  static boolean repParEnabled;
	
  static int bufferSize = 525312; //513*1024
  private int retryCount = 0;
  private int maxRetries = 1;	
  static int rdmaState = 0;
  /**
   * The single connection shared by all clients; Responders synchronize on it while polling.
   */
  static IBClientConnection connection;

  boolean running = true;   	 

  /**
   * The id returned by ucrInit identifies the connection passed to the other native calls.
   */
  public static native int ucrInit(int port, int repPar);
  public static native int ucrOpen();
  public static native int ucrClose(int id);
  public static native int ucrExchangeEp(int id, String hostname, 
      int port, int epNum, int epType);	
  public static native int ucrMemRegister(int length, int id);
  public static native int ucrHndlrRegister(int id);
  public static native int ucrSend(int id, int epNum, ByteBuffer buffer, int type, int length, int req);
  public static native int ucrSendBlocking(int id, int epNum, ByteBuffer buffer, int type, int length, int req);
  public static native int ucrEpPolling(int id);
  public static native int[] ucrEpPollingPar(int id);
  public static native ByteBuffer ucrGetBuffer(int buffIndex, int id);
  public static native int ucrFinalize(int id, int epNum);

  static {
    // A load failure is only printed, so the class still loads and native calls fail when made.
    try {
      System.loadLibrary("rdmadfsclient");
    } catch(Throwable t) {
      t.printStackTrace();
    }
  }

  public RdmaDFSClient(URI nameNodeUri, Configuration conf,
      FileSystem.Statistics stats)
          throws IOException {
    this(nameNodeUri, null, conf, stats);
  }

  @VisibleForTesting
  public RdmaDFSClient(URI nameNodeUri, ClientProtocol rpcNamenode,
      Configuration conf, FileSystem.Statistics stats)
          throws IOException {
    super(nameNodeUri, rpcNamenode, conf, stats);
    this.conf = new Conf(conf);
    // Outside MapReduce the job id defaults to NONMAPREDUCE.
    String jobId = conf.get("mapreduce.task.attempt.id", "NONMAPREDUCE");
    String inetAddress = InetAddress.getLocalHost().getHostName();  
    Map<String, Map<String, InetSocketAddress>> map = DFSUtil.getNNServiceRpcAddresses(conf);
    // The client counts as local when this host name and any NameNode service RPC host name share
    // a prefix in either direction, e.g. local "node1" matches "node1.cluster".
    for(Map.Entry<String, Map<String, InetSocketAddress>> entry : map.entrySet()) {		 
      Map<String, InetSocketAddress> addressMap = entry.getValue();  
      ArrayList<InetSocketAddress> addr = (ArrayList<InetSocketAddress>) Lists.newArrayList(addressMap.values());
      for(InetSocketAddress ia : addr)
        if(inetAddress.startsWith(ia.getHostName())||ia.getHostName().startsWith(inetAddress)) {
          isLocalHost = true;
          break;
        }
      // The inner break leaves only the address loop, so this one ends the nameservice loop.
      if(isLocalHost == true)
        break;
    }

    // RDMA needs exactly one of IB and RoCE enabled, a host that is not a NameNode host, and a job
    // id starting with NONMAPREDUCE or attempt.
    if(RdmaUtil.isRdmaEnabled() && !isLocalHost && (jobId.startsWith("NONMAPREDUCE") || jobId.startsWith("attempt"))) {     
      synchronized (clientLock) {
        // Only the first RDMA client sets up the native layer; each one is counted so close can
        // tear it down after the last.
        if(rdmaInitialized == false) {
          initializeRdma(conf);
          rdmaInitialized = true;
        }
        usesRdma = true;
        clientCount.incrementAndGet();	
      }
    }       
  }

  /**
   * Reads the port (default 1234) and the parallel replication flag, opens the native layer,
   * creates the shared connection with the ucrInit id and endpoint -1, registers memory and
   * fetches each receive buffer by index.
   */
  public static void initializeRdma(Configuration conf) {
    int port = conf.getInt("dfs.datanode.rdma.port", 1234);
    int repPar = conf.getBoolean("dfs.rdma.rep.par.enabled", false) ? 1 : 0;  
    LOG.info("Init");
    repParEnabled = (repPar == 1);
    recvBuffers = new ByteBuffer[NUM_OF_BUFFERS];
    ucrOpen(); 
    connection = new IBClientConnection(); 
    connection.setId(ucrInit(port, repPar));		
    connection.setEpNum(-1); 
    ucrMemRegister(bufferSize * NUM_OF_BUFFERS, connection.getId());    
    for(int i = 0; i < NUM_OF_BUFFERS; i++)
      recvBuffers[i] = ucrGetBuffer(i, connection.getId());	

    // RoCE marks the connection type 1; otherwise it keeps 0.
    if(RdmaUtil.isRoceEnabled())   
      connection.setType(1);

    rdmaState = 1;
  }

  /**
   * Create a new output stream to the given DataNode.
   */
  @Override
  public DFSOutputStream create(String src, 
      FsPermission permission,
      EnumSet<CreateFlag> flag, 
      boolean createParent, 
      short replication,
      long blockSize, 
      Progressable progress, 
      int buffersize,
      Options.ChecksumOpt checksumOpt,
      InetSocketAddress[] favoredNodes) throws IOException {

    // With RDMA disabled the parent's create is used and no stream is tracked here.
    if(!RdmaUtil.isRdmaEnabled())
      return super.create(src, permission, flag, createParent, replication, blockSize, progress, buffersize, checksumOpt, favoredNodes);
    checkOpen();
    if (permission == null) {
      permission = FsPermission.getFileDefault();
    }
    // E.g. the default file permission 0666 with umask 022 gives 0644.
    FsPermission masked = permission.applyUMask(conf.uMask);
    if(LOG.isDebugEnabled()) {
      LOG.debug(src + ": masked=" + masked);
    }
    String[] favoredNodeStrs = null;
    // Favored nodes are passed on as host:port strings.
    if (favoredNodes != null) {
      favoredNodeStrs = new String[favoredNodes.length];
      for (int i = 0; i < favoredNodes.length; i++) {
        favoredNodeStrs[i] = 
            favoredNodes[i].getHostName() + ":" 
                + favoredNodes[i].getPort();
      }
    }

    final DFSOutputStream result;      

    if(usesRdma) {
      result = RdmaDFSOutputStream.create(this, src, masked, flag, createParent, replication,
          blockSize, progress, buffersize, getChecksum(checksumOpt), favoredNodeStrs);

      // The Responder starts on the first RDMA create, and again after it has exited because the
      // stream map became empty.
      if(responderStarted == false) {
        responder = new Responder();
        responderStarted = true;
        LOG.info("Starting responder");
        responder.start();
      }

      // The id is assigned and registered under the map's lock, so ids are unique and increase
      // from 0.
      synchronized (outputStreams) {
        ((RdmaDFSOutputStream)result).setStreamId(nextStreamId);
        outputStreams.put(nextStreamId, result);
        nextStreamId++;
      }
    }
    else {
      // A client that does not use RDMA uses the standard stream, which the responder never sees.
      result = DFSOutputStream.newStreamForCreate(this, src, masked, flag, createParent, 
          replication, blockSize, progress, buffersize, 
          dfsClientConf.createChecksum(checksumOpt),favoredNodeStrs);
    }		
    // Both kinds of stream are registered with the lease renewer under their file id.
    addToLeaseRenewer(result.getFileId(), result);	
    return result;
  }


  @Override
  /**
   * Close the file system, abandoning all of the leases and files being
   * created and close connections to the namenode.
   */
  synchronized public void close() throws IOException {

    // Only an open client is counted down; the last RDMA client closes the native layer and clears
    // rdmaInitialized so a later client sets it up again.
    if(clientRunning) {
      if(usesRdma) {
        synchronized (clientLock) {       
          clientCount.decrementAndGet();	
          if(clientCount.get() == 0) {
            RdmaDFSOutputStream.closeRdma();	
            rdmaInitialized = false;
          }
        }
      }
      super.close();
    }
  }  

  private void addToLeaseRenewer(long fId, DFSOutputStream out) throws IOException {
    getLeaseRenewer().put(fId, out, this);
  }

  /**
   * Merges the caller's checksum option with the configured default; if no checksum can be built,
   * HadoopIllegalArgumentException is thrown.
   */
  private DataChecksum getChecksum(Options.ChecksumOpt checksumOpt) {
    Options.ChecksumOpt clientOpt = Options.ChecksumOpt.processChecksumOpt(conf.defaultChecksumOpt, checksumOpt);
    DataChecksum dcs = DataChecksum.newDataChecksum(clientOpt.getChecksumType(), clientOpt.getBytesPerChecksum());
    if (dcs == null) {
      throw new HadoopIllegalArgumentException("Invalid checksum type: userOpt=" + checksumOpt + ", default=" + conf.defaultChecksumOpt + ", effective=null");
    }
    return dcs;
  }

  // Receives Ack from Datanode
  private class Responder extends Thread {
    int pending;
    RdmaDFSOutputStream currentStream = null;
    /**
     * Each pass ends the thread if no streams remain, otherwise waits for entries in ackList, then
     * polls and dispatches completions; any exception is logged and the loop goes on.
     */
    @Override
    public void run() {		 
      DFSClient.LOG.info("Responder started");
      while(running) {		 	 
        try{		    		  			    
          synchronized(outputStreams) { 
            if(outputStreams.isEmpty()) {
              DFSClient.LOG.info("breaking");	    			

              responderStarted = false;
              break;
            }
          }

          synchronized (ackList) { 
            while(ackList.size() == 0) {       
              DFSClient.LOG.info("waiting on ackArraySize");
              // If the stream map is empty after a wake-up, the break leaves only this wait loop;
              // pending is then 0 and the check at the top ends the thread.
              ackList.wait();	
              synchronized(outputStreams) {
                if(outputStreams.isEmpty()) {
                  DFSClient.LOG.info("breaking1");	    			              
                  responderStarted = false;
                  break;
                }
              }
            }
            pending = ackList.size();
          }	   	 	    

          if(pending > 0) {	    		  			    
            // Polling is serialized on the connection, which the Responders of all clients share.
            synchronized(connection) {   
              rcvIds = ucrEpPollingPar(connection.getId());
            }  

            // A first value below zero means nothing completed.
            if(rcvIds[0] >= 0) {                	 
              DFSClient.LOG.info("rcvIds >= 0");

              int i = 0;
              // Walks the pairs, e.g. {3, 7, -1} reads the block id at offset 84 of recvBuffers[0]
              // and stops at index 2.
              while(i < NUM_OF_BUFFERS) {  
                if(rcvIds[i] == -1)
                  break;                 	 
                long blkId = recvBuffers[0].getLong(rcvIds[i + 1] * 12);
                int streamId = -1;
                synchronized(blkIdToStreamId) {
                  Integer id = blkIdToStreamId.get(blkId);
                  streamId = (id == null) ? -1 : id;
                } 
                DFSClient.LOG.info("BlkId = " + blkId + " streamId = " + streamId + " ep_id = " + rcvIds[i]);

                // An unknown block id is only logged; looking up id -1 then finds no stream,
                // because ids start at 0.
                if(streamId == -1) {
                  DFSClient.LOG.info("Problem in rdmaStreamIndex" + streamId);
                }

                synchronized(outputStreams) {
                  currentStream = (RdmaDFSOutputStream) outputStreams.get(streamId);
                }
                if (currentStream == null) {
                  DFSClient.LOG.info("Null streamObj " + blkId);
                } else {
                  // Each ack is queued as 1 and one thread waiting on the stream's queue is woken.
                  synchronized(currentStream.rdmaAckResults) {
                    currentStream.rdmaAckResults.addLast(new Integer(1));
                    currentStream.rdmaAckResults.notify();
                  }
                }

                // blkId is a long, so remove boxes it and removes by value, not by index; i then
                // moves to the next pair.
                synchronized(ackList) {
                  if(ackList.size() > 0)
                    ackList.remove(blkId);	    			  	 	
                  i = i + 2;  
                }                	   
              }
            }
          }
        } catch (Exception e) {
          DFSClient.LOG.info("Exception in Responder thread "+StringUtils.stringifyException(e));
        }		                    	 	    	
      }
    }
  }
}
