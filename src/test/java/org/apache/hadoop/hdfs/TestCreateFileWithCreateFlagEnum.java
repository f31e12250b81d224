/*
 * Starts a two-datanode MiniDFSCluster and checks, through reflection on the client's lease
 * renewer, that the renewer is idle before any file is open, starts when a file is created with
 * CREATE and SYNC_BLOCK, keeps running while the file is written and for a grace period after
 * close, then stops. getTestConfiguration builds the cluster configuration. The two private flags
 * choose whether XML defaults are skipped and whether a separate service RPC address is bound.
 * Both start false, so by default the plain HdfsConfiguration branch is taken.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeys;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.Time;
import org.apache.log4j.Level;
import org.junit.Test;

/**
 * Test for create
 *
 */
public class TestCreateFileWithCreateFlagEnum {

  /**
   * When true, the namenode also binds a service RPC endpoint on an ephemeral port
   * ("localhost:0").
   */
  private boolean dualPortTesting = false;
  /**
   * When true, the configuration skips XML defaults, so the name and edits directories must be set
   * explicitly under the MiniDFSCluster base directory.
   */
  private boolean noXmlDefaults = false;

  public TestCreateFileWithCreateFlagEnum() {
    GenericTestUtils.setLogLevel(DFSClient.LOG, Level.ALL);
  }

  private HdfsConfiguration getTestConfiguration() {
    HdfsConfiguration conf;
    if(noXmlDefaults) {
      conf = new HdfsConfiguration(false);
      String namenodeStorageDir = new File(MiniDFSCluster.getBaseDirectory(),
       "name").getAbsolutePath();
      
      conf.set(DFSConfigKeys.DFS_NAMENODE_NAME_DIR_KEY, namenodeStorageDir);
      conf.set(DFSConfigKeys.DFS_NAMENODE_EDITS_DIR_KEY, namenodeStorageDir);
    } else {
      conf = new HdfsConfiguration();
    }
    
    if(dualPortTesting) {
      conf.set(DFSConfigKeys.DFS_NAMENODE_SERVICE_RPC_ADDRESS_KEY, 
                 "localhost:0");
    }
    
    // A minimum block size of 0 lets the namenode accept whatever block size the create call
    // passes from dfs.getDefaultBlockSize().
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, 0);
     return conf;
  }

  @Test
  public void testDFSClient() throws Exception {
    Configuration conf = getTestConfiguration();
    // Grace period in milliseconds: the sleeps below are grace/4*3 = 750 ms, inside the grace, and
    // grace/2 = 500 ms per poll.
    final long grace = 1000L;
    MiniDFSCluster cluster = null;

    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(2).build();

      final String filepathstring = "/test/LeaseChecker/foo4";
      final long millis = Time.now();

      {
        final DistributedFileSystem dfs = cluster.getFileSystem();
        // setGraceSleepPeriod is not public, so it is looked up reflectively and made accessible,
        // which shortens the renewer's idle grace to 1000 ms.
        Method setMethod = dfs.dfs.getLeaseRenewer().getClass().
                              getDeclaredMethod("setGraceSleepPeriod",
                              new Class<?>[] { Long.TYPE });
        setMethod.setAccessible(true);
        setMethod.invoke(dfs.dfs.getLeaseRenewer(), new Object[] { grace });

        Method checkMethod = dfs.dfs.getLeaseRenewer().getClass().
                               getDeclaredMethod("isRunning");
        checkMethod.setAccessible(true);
        // With no file open yet, the renewer must not be running.
        assertFalse((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));

        int buffersize = conf.getInt(CommonConfigurationKeys.IO_FILE_BUFFER_SIZE_KEY,
                CommonConfigurationKeys.IO_FILE_BUFFER_SIZE_DEFAULT);
       final FSDataOutputStream out4 = dfs.create(new Path("/test/LeaseChecker/foo4"),
                new FsPermission(
                (short) 0777),
       EnumSet.of(CreateFlag.CREATE, CreateFlag.SYNC_BLOCK), buffersize,
       dfs.getDefaultReplication(),dfs.getDefaultBlockSize(),null);
        // Opening a file for write must have started the renewer.
        assertTrue((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));
        Thread.sleep(grace/4*3);
        //within grace period
        assertTrue((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));

        //write something
        out4.writeLong(millis);
        assertTrue((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));
        //close
        out4.close();
        assertTrue((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));
        // After close the renewer keeps running until the grace period has elapsed.
        Thread.sleep(grace/4*3);
        //within grace period
        assertTrue((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));
        // Polls up to three times, sleeping 500 ms each time the renewer is still running, so it
        // may wait up to 750 + 1500 = 2250 ms after close before the stopped assertion below.
        for(int i = 0; i < 3; i++) {
          if ((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer())) {
            Thread.sleep(grace/2);
          }
        }
        //passed grace period
        assertFalse((Boolean) checkMethod.invoke(dfs.dfs.getLeaseRenewer()));

        dfs.close();
      }
    }
    finally {
      // Shutting down in finally releases the cluster even when an assertion fails.
      if (cluster != null) {cluster.shutdown();}
    }
  }
}
