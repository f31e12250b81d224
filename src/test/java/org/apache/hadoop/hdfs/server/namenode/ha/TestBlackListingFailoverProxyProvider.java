/*
 * Checks that the provider built from a configuration naming BlackListingFailoverProxyProvider
 * under "FailoverProxyClass" alternates between the two NameNodes of a mini HA cluster on each
 * failover. Before each test, setup starts the cluster with one DataNode, makes NameNode 0 active
 * and opens a failover file system whose URI each test uses to build its own provider from the
 * same conf. The cache test also turns on sharing of the active NameNode through a directory, and
 * uses the static helpers of TestConfiguredFailoverProxyProvider to clear and read the cache file
 * named after the URI host. After each test, cleanup shuts the cluster down.
 */
package org.apache.hadoop.hdfs.server.namenode.ha;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.io.retry.FailoverProxyProvider;
import org.apache.hadoop.io.retry.RetryInvocationHandler;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestBlackListingFailoverProxyProvider {

  private static final int BlockSize = 1024;
  private static final short DataNodes = 1;
  private static final int ResponseSize = 3;
  private MiniDFSCluster cluster;
  private DistributedFileSystem dfs;
  
  private final Configuration conf = new HdfsConfiguration();

  private static final File baseDir =
       GenericTestUtils.getTestDir("temp_black_listing_proxy");
 
  /**
   * Adds no behavior to RetryInvocationHandler; the tests use it to wrap the provider with a retry
   * policy and hand it to Proxy.newProxyInstance as the handler of a ClientProtocol proxy.
   */
  private static class DummyRetryInvocationHandler extends RetryInvocationHandler<ClientProtocol> {

    DummyRetryInvocationHandler(
        FailoverProxyProvider<ClientProtocol> proxyProvider,
        RetryPolicy retryPolicy) {
      super(proxyProvider, retryPolicy);
    }
  }

  @Before
  public void setup() throws Exception {
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, BlockSize);
    conf.setInt("dfs.namenode.list.cache.directives.num.responses", ResponseSize);
    conf.setInt("dfs.namenode.list.cache.pools.num.responses", ResponseSize);
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_ACLS_ENABLED_KEY, true);
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_XATTRS_ENABLED_KEY, true);
    // Both tests cast the provider returned by NameNodeProxies to
    // BlackListingFailoverProxyProvider, so that cast throws ClassCastException if this key yields
    // another class.
    conf.set("FailoverProxyClass", BlackListingFailoverProxyProvider.class.getName());
    cluster = new MiniDFSCluster.Builder(conf).nnTopology(MiniDFSNNTopology
        .simpleHATopology()).numDataNodes(DataNodes).build();
    cluster.waitActive();
    // NameNode 0 is made active, so the first proxy each test reads is expected to point at it.
    cluster.transitionToActive(0);

    // Fills conf with the failover settings for this cluster; the tests later pass the same conf
    // to createFailoverProxyProvider.
    HATestUtil.setFailoverConfigurations(cluster, conf);
    dfs = (DistributedFileSystem) HATestUtil.configureFailoverFs(cluster, conf);
  }

  @After
  public void cleanup() throws Exception {
    // The cluster is null here if setup failed before build returned.
    if (cluster != null) {
      cluster.shutdown();
    }
  }

/* Do failover between the two NN proxies and expect each failover
 * to switch to the other NameNode.
 */
  
  @Test
  public void testBlackListingNamenodeProxies() throws Exception, IOException {
 		 
    // The host of this logical URI names the nameservice and, in the cache test, the cache file.
    URI nnUri = dfs.getUri();
    FailoverProxyProvider<ClientProtocol> failoverProxyProvider = 
        NameNodeProxies.createFailoverProxyProvider(conf,
            nnUri, ClientProtocol.class, true, null);

    // The retry policy fails over on network errors up to Integer.MAX_VALUE times, with a 500 ms
    // base and a 15000 ms cap on the wait, and otherwise tries once and fails.
    InvocationHandler dummyHandler = new DummyRetryInvocationHandler(
             failoverProxyProvider, RetryPolicies.failoverOnNetworkException(
             RetryPolicies.TRY_ONCE_THEN_FAIL, Integer.MAX_VALUE,
            500, 15000));
    
    ClientProtocol proxy = (ClientProtocol) Proxy.newProxyInstance(
        failoverProxyProvider.getInterface().getClassLoader(), 
            new Class[] { ClientProtocol.class }, dummyHandler);
    
    BlackListingFailoverProxyProvider<ClientProtocol> blacklistingFailoverPP = 
                         (BlackListingFailoverProxyProvider<ClientProtocol>) failoverProxyProvider;
    
    // The proxyInfo string of the returned ProxyInfo is matched as a substring of the NameNode
    // address to tell which NameNode the proxy targets.
    FailoverProxyProvider.ProxyInfo<ClientProtocol> blacklistedProxy = blacklistingFailoverPP.getProxy();
    
    assertTrue(cluster.getNameNode(0).getNameNodeAddress().toString()
        .contains(blacklistedProxy.proxyInfo));
    
    // First failover and update proxy 
    ((BlackListingFailoverProxyProvider<ClientProtocol>) blacklistingFailoverPP).performFailover(blacklistedProxy.proxy);
    blacklistedProxy = blacklistingFailoverPP.getProxy();
    
    assertTrue(cluster.getNameNode(1).getNameNodeAddress().toString()
        .contains(blacklistedProxy.proxyInfo));

    
    ((BlackListingFailoverProxyProvider<ClientProtocol>) blacklistingFailoverPP).performFailover(blacklistedProxy.proxy);
    // A second failover is expected to return to NameNode 0, so the sequence of targets is 0, 1,
    // 0.
    blacklistedProxy  = blacklistingFailoverPP.getProxy();

    assertTrue(cluster.getNameNode(0).getNameNodeAddress().toString()
              .contains(blacklistedProxy.proxyInfo));
  }
  

  @Test(timeout = 90000)
  public void testBlackListingNNProxiesWithCache() throws Exception, IOException {
    // These keys are set before this test builds its provider, so they apply to it but not to the
    // dfs already created in setup.
    conf.setBoolean("dfs.client.failover.activeinfo.share.flag", true);
    conf.set("dfs.client.failover.activeinfo.share.path",
             baseDir.getAbsolutePath());
    
    baseDir.mkdirs();

    URI nnUri = dfs.getUri();
    
    // Clears any cache file left by an earlier run; assertDeletion is false because the file may
    // not exist.
    TestConfiguredFailoverProxyProvider.deleteCachedFile(baseDir.getPath(), nnUri.getHost(), false);
    
    FailoverProxyProvider<ClientProtocol> failoverProxyProvider = 
        NameNodeProxies.createFailoverProxyProvider(conf,
            nnUri, ClientProtocol.class, true, null);

    InvocationHandler dummyHandler = new DummyRetryInvocationHandler(
             failoverProxyProvider, RetryPolicies.failoverOnNetworkException(
             RetryPolicies.TRY_ONCE_THEN_FAIL, Integer.MAX_VALUE,
            500, 15000));
    
    ClientProtocol proxy = (ClientProtocol) Proxy.newProxyInstance(
        failoverProxyProvider.getInterface().getClassLoader(), 
            new Class[] { ClientProtocol.class }, dummyHandler);
    
    BlackListingFailoverProxyProvider<ClientProtocol> blacklistingFailoverPP = 
                         (BlackListingFailoverProxyProvider<ClientProtocol>) failoverProxyProvider;
    FailoverProxyProvider.ProxyInfo<ClientProtocol> blacklistedProxy = 
        blacklistingFailoverPP.getProxy();
    
    assertTrue(cluster.getNameNode(0).getNameNodeAddress().toString()
        .contains(blacklistedProxy.proxyInfo));
    
    // First failover and update proxy 
    ((BlackListingFailoverProxyProvider<ClientProtocol>) blacklistingFailoverPP).performFailover(blacklistedProxy.proxy);
    blacklistedProxy = blacklistingFailoverPP.getProxy();
    
    assertTrue(cluster.getNameNode(1).getNameNodeAddress().toString()
        .contains(blacklistedProxy.proxyInfo));
    
    // Reporting a successful connection is what leads to the current address being written to the
    // cache file; the sleep gives that write time, and the helper also waits while an update is in
    // progress.
    blacklistingFailoverPP.connectionSuccess();
    
    Thread.sleep(1000);
    
    String cacheFileContent = TestConfiguredFailoverProxyProvider.
        getCachedFileContent(baseDir.getPath(), nnUri.getHost(),
            blacklistingFailoverPP);
    
    // The trimmed file content must equal the proxyInfo string exactly, not merely contain it.
    assertTrue("Cache should contain current active",
        cacheFileContent.equals(blacklistedProxy.proxyInfo));
    
    ((BlackListingFailoverProxyProvider<ClientProtocol>) blacklistingFailoverPP).performFailover(blacklistedProxy.proxy);
    blacklistedProxy = blacklistingFailoverPP.getProxy();
    
    assertTrue(cluster.getNameNode(0).getNameNodeAddress().toString()
        .contains(blacklistedProxy.proxyInfo));
    
    blacklistingFailoverPP.connectionSuccess();
    
    Thread.sleep(1000);
    
    cacheFileContent = TestConfiguredFailoverProxyProvider.
        getCachedFileContent(baseDir.getPath(), nnUri.getHost(),
        blacklistingFailoverPP);
    
    assertTrue("Cache should contain current active",
        cacheFileContent.equals(blacklistedProxy.proxyInfo));
    
    // Deletion is asserted here because the preceding checks showed the file exists.
    TestConfiguredFailoverProxyProvider.deleteCachedFile(baseDir.getPath(),
         nnUri.getHost(), true);
  }
  
  
}
