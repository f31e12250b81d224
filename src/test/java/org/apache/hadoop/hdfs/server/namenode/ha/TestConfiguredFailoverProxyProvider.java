/*
 * Checks that ConfiguredFailoverProxyProvider, with sharing of the active NameNode enabled, writes
 * the current address to a cache file named after the nameservice host only once a connection
 * succeeds, and that a second provider built from the same conf takes its first proxy from that
 * file. Setup and cleanup start and stop a two-NameNode mini cluster with NameNode 0 active, as in
 * the blacklisting test. The two static helpers are package-visible so that test reuses them;
 * getCachedFileContent waits until the provider reports no cache update in progress before
 * reading.
 */
package org.apache.hadoop.hdfs.server.namenode.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.MiniDFSNNTopology;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.retry.FailoverProxyProvider;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * This test verifies {@link ConfiguredFailoverProxyProvider} behavior.
 */
public class TestConfiguredFailoverProxyProvider {
  private static final int BlockSize = 1024;
  private static final short DataNodes = 1;
  private static final int ResponseSize = 3;
  private MiniDFSCluster cluster;
  private DistributedFileSystem dfs;
  private final Configuration conf = new HdfsConfiguration();
  private static final File baseDir = GenericTestUtils.getTestDir(
      "temp_configured_proxy_provider");

  @Before
  public void setup() throws Exception {
    conf.setLong(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, BlockSize);
    conf.setInt("dfs.namenode.list.cache.directives.num.responses", ResponseSize);
    conf.setInt("dfs.namenode.list.cache.pools.num.responses", ResponseSize);
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_ACLS_ENABLED_KEY, true);
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_XATTRS_ENABLED_KEY, true);
    conf.set("FailoverProxyClass", ConfiguredFailoverProxyProvider.class.getName());
    cluster = new MiniDFSCluster.Builder(conf).nnTopology(MiniDFSNNTopology
        .simpleHATopology()).numDataNodes(DataNodes).build();
    cluster.waitActive();
    cluster.transitionToActive(0);

    HATestUtil.setFailoverConfigurations(cluster, conf);
    dfs = (DistributedFileSystem) HATestUtil.configureFailoverFs(cluster, conf);
  }

  @After
  public void cleanup() throws Exception {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  /*
   * Test if caching works
   */
  @Test(timeout = 90000)
  public void testNNProxiesWithCache() throws Exception, IOException {
    conf.setBoolean("dfs.client.failover.activeinfo.share.flag", true);
    conf.set("dfs.client.failover.activeinfo.share.path",
             baseDir.getAbsolutePath());
    
    baseDir.mkdirs();

    URI nnUri = dfs.getUri();

    // Removes a leftover file without failing if none exists.
    deleteCachedFile(baseDir.getPath(), nnUri.getHost(), false);
    
    FailoverProxyProvider<ClientProtocol> proxyProvider =
        NameNodeProxies.createFailoverProxyProvider(conf,
            nnUri, ClientProtocol.class, true, null);

    ConfiguredFailoverProxyProvider<ClientProtocol> configuredProxyProvider
        = (ConfiguredFailoverProxyProvider<ClientProtocol>) proxyProvider;

    FailoverProxyProvider.ProxyInfo<ClientProtocol> proxy =
        configuredProxyProvider.getProxy();

    assertTrue(cluster.getNameNode(0).getNameNodeAddress().toString()
        .contains(proxy.proxyInfo));

    ((ConfiguredFailoverProxyProvider<ClientProtocol>) configuredProxyProvider).performFailover(proxy.proxy);
    proxy = configuredProxyProvider.getProxy();

    assertTrue(cluster.getNameNode(1).getNameNodeAddress().toString()
        .contains(proxy.proxyInfo));
    
    // The cache file sits directly in the share directory, named after the URI host.
    File cacheFilePath = new File(baseDir.getPath(), nnUri.getHost());
    
    // A failover alone writes nothing; the file only appears after connectionSuccess.
    assertFalse("Cache File should not be created", cacheFilePath.exists());

    
    // One hundred successes for the same active NameNode must produce one write, as the counter
    // check below requires: 100 calls, count 1.
    for (int i = 0; i < 100; i++) {
      configuredProxyProvider.connectionSuccess();
    }
    
    //Wait for the cache update to finish
    do {
      Thread.sleep(100);
    } while(configuredProxyProvider.isAnyCacheUpdateInProgress());
    
    assertEquals("Cache should be updated only once. ", 1, 
        configuredProxyProvider.getCacheUpdateCounter());
    
    String cacheFileContent = getCachedFileContent(baseDir.getPath(), nnUri.getHost(),
        configuredProxyProvider);
    
    assertEquals("Cache should contain current active", proxy.proxyInfo,
        cacheFileContent);
    
    ((ConfiguredFailoverProxyProvider<ClientProtocol>) configuredProxyProvider).performFailover(proxy.proxy);
    proxy = configuredProxyProvider.getProxy();
    
    assertTrue(cluster.getNameNode(0).getNameNodeAddress().toString()
        .contains(proxy.proxyInfo));
    
    // After failing back to NameNode 0, one success is expected to rewrite the file with NameNode
    // 0's address.
    configuredProxyProvider.connectionSuccess();
    
    Thread.sleep(1000);
    
    cacheFileContent = getCachedFileContent(baseDir.getPath(), nnUri.getHost(),
        configuredProxyProvider);
    
    assertEquals("Cache should contain current active", proxy.proxyInfo,
        cacheFileContent);
    
    // A new provider from the same conf is expected to read the cache file for its first proxy, so
    // its proxyInfo must equal the cached address.
    ConfiguredFailoverProxyProvider<ClientProtocol> configuredProxyProvider2
        = (ConfiguredFailoverProxyProvider<ClientProtocol>)  NameNodeProxies.createFailoverProxyProvider(conf,
            nnUri, ClientProtocol.class, true, null);
    
    FailoverProxyProvider.ProxyInfo<ClientProtocol> proxy2 = 
        configuredProxyProvider2.getProxy();
    
    assertEquals("Should use the proxy from existing cache ",
        cacheFileContent, proxy2.proxyInfo);
    
    // Another success through the first provider with an unchanged active NameNode must leave the
    // file content as it was.
    configuredProxyProvider.connectionSuccess();
    
    String newCacheContent = getCachedFileContent(baseDir.getPath(), nnUri.getHost(),
        configuredProxyProvider);
    
    assertEquals("New Provider should not update the cache.",
        newCacheContent, cacheFileContent);
    
    deleteCachedFile(baseDir.getPath(), nnUri.getHost(), true);  
  }
  
   /**
    * Polls once a second until the provider has no cache update in progress, with the test timeout
    * as the only bound, then asserts the file exists and returns its content.
    */
   static String getCachedFileContent(String dir, String nsName, 
      ConfiguredFailoverProxyProvider<ClientProtocol> proxyProvider) throws IOException, InterruptedException {
     
     while (proxyProvider.isAnyCacheUpdateInProgress()) {
       Thread.sleep(1000);
     }
     
    File cacheFilePath = new File(dir, nsName);
    assertTrue("Cache File should exist. ", 
        cacheFilePath.exists() && cacheFilePath.isFile());
    
     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
     
     FileInputStream fileInputStream = new FileInputStream(cacheFilePath);
     
     // Copies with a 10-byte buffer until end of file; the true argument closes both streams
     // afterwards.
     IOUtils.copyBytes(fileInputStream, byteArrayOutputStream, 10, true);
     
    // Decodes with the platform default charset and trims surrounding whitespace, such as a
    // trailing newline, so the result can be compared exactly with proxyInfo.
    return byteArrayOutputStream.toString().trim();
    }

  /**
   * File.delete returns false when the file is absent, and that only fails the test when
   * assertDeletion is true.
   */
  static void deleteCachedFile(String dir, String nsName, boolean assertDeletion) throws IOException {
       System.out.println("deleting the cache in test code");
       File cacheFilePath = new File(dir, nsName);
       boolean deleted = cacheFilePath.delete();
       if (assertDeletion) {
        assertTrue("Not able to delete the old cache file", deleted);
       }   
    }
}
