/*
 * Checks the client-side located-blocks cache by counting namenode file operations through the
 * NameNodeRpcServer metrics, which are read reflectively. A single cluster and filesystem are
 * shared by every test: caching is enabled for paths matching "/test.*". A request served from the
 * cache leaves totalFileOps unchanged, and each namenode lookup raises it by one. The tests cover
 * repeated lookups, listing, invalidation on every kind of file change, paths outside the pattern,
 * files under construction, empty files, a client with caching off and entry expiry.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.server.namenode.NameNodeRpcServer;
import org.apache.hadoop.hdfs.server.namenode.TestFileTruncate;
import org.apache.hadoop.hdfs.server.namenode.metrics.NameNodeMetrics;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test cases for client located block cache.
 */
public class TestDFSClientLocatedBlocksCache {
  /**
   * Shared by every test; tests that need other settings copy it into a new Configuration.
   */
  private static final Configuration conf = new Configuration();
  public final static String GET_BLOCK_LOCATIONS = "GetBlockLocations";
  public static final int BLOCK_SIZE = 1024;
  private static MiniDFSCluster cluster;
  private static DistributedFileSystem dfs;
  /**
   * Namenode metrics whose totalFileOps count shows whether a lookup reached the namenode.
   */
  private static NameNodeMetrics metrics;

  @BeforeClass
  public static void setUpCluster()
      throws IOException, NoSuchFieldException, IllegalAccessException {
    // Turn on the cache by default.
    conf.setBoolean("dfs.client.metadata.cache.enabled", true);
    // Only paths matching this regex are cached: "/testRepeatedRequest" matches, "/nonCachedFile"
    // does not.
    conf.set("dfs.client.metadata.cache.pattern", "/test.*");
    // Lets files be written with 1024-byte blocks, which is below the usual minimum.
    conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, BLOCK_SIZE);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    cluster.waitActive();
    // The metrics field is private in NameNodeRpcServer, so it is read reflectively from the
    // running cluster.
    Field field = NameNodeRpcServer.class.getDeclaredField("metrics");
    field.setAccessible(true);
    metrics = (NameNodeMetrics) field.get(cluster.getNameNodeRpc());
    dfs = cluster.getFileSystem();
    GenericTestUtils.setLogLevel(LocatedBlocksCache.LOG, Level.DEBUG);
  }

  @AfterClass
  public static void tearDownCluster() throws IOException {
    if (cluster != null) {
      cluster.shutdown();
    }
  }

  @Test
  public void testRepeatedRequest() throws IOException, InterruptedException {
    Path file = new Path("/testRepeatedRequest");
    createFileWithSize(file, BLOCK_SIZE, dfs);
    long curOps = metrics.totalFileOps();
    // The first lookup must cost exactly one namenode operation and fill the cache.
    BlockLocation[] loc = dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);

    long afterOps = metrics.totalFileOps();
    Assert.assertEquals(curOps + 1, afterOps);
    // The next 100 lookups must return the same locations, compared by toString, without any
    // further namenode operation.
    for (int i = 0; i < 100; i++) {
      BlockLocation[] locAgain =
          dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
      asserLocEquals(loc, locAgain);
    }
    long afterRepeatedOps = metrics.totalFileOps();
    Assert.assertEquals(afterOps, afterRepeatedOps);
    dfs.delete(file, true);
  }

  /**
   * Compares two location arrays by length and then element by element by their string form.
   */
  private void asserLocEquals(BlockLocation[] locA, BlockLocation[] locB) {
    Assert.assertEquals(locA.length, locB.length);
    for (int i = 0; i < locA.length; i++) {
      Assert.assertEquals(locA[i].toString(), locB[i].toString());
    }
  }

  @Test
  public void testAfterGetListing() throws IOException, InterruptedException {
    Path parent = new Path("/test");
    dfs.mkdirs(parent);
    for (int i = 0; i < 100; i++) {
      createFileWithSize(new Path(parent, String.valueOf(i)), BLOCK_SIZE, dfs);
    }
    // Listing with located statuses is expected to fill the cache for all 100 files under "/test".
    RemoteIterator<LocatedFileStatus> itr = dfs.listFiles(parent, true);
    while (itr.hasNext()) {
      LocatedFileStatus r= itr.next();
      System.out.println(r);
    }
    // Verify the loc cache is populated.
    Thread.sleep(2000);
    long curOps = metrics.totalFileOps();
    // Opening each file must add no namenode operation, because its block locations come from the
    // cache.
    for (int i = 0; i < 100; i++) {
      try (FSDataInputStream in = dfs.open(new Path(parent, String.valueOf(i)))) {
      }
    }
    long afterOps = metrics.totalFileOps();
    Assert.assertEquals(curOps, afterOps);
    dfs.delete(parent, true);
  }

  @Test
  public void testConsistencyMaintain() throws IOException, InterruptedException {
    Path file = new Path("/testConsistencyMaintain");
    Path fileAnother = new Path("/testConsistencyMaintainAnother");
    createFileWithSize(file, BLOCK_SIZE, dfs);
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    createFileWithSize(file, BLOCK_SIZE*2, dfs);
    Assert.assertFalse(dfs.getClient().isCached(file.toString()));
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    FSDataOutputStream out = dfs.append(file);
    out.write(new byte[BLOCK_SIZE]);
    out.close();
    Assert.assertFalse(dfs.getClient().isCached(file.toString()));
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    // truncate returns false when block recovery is still needed; only in that case must the entry
    // already be gone.
    boolean ready = dfs.truncate(file, BLOCK_SIZE);
    if(!ready) {
      Assert.assertFalse(dfs.getClient().isCached(file.toString()));
    }
    TestFileTruncate.checkBlockRecovery(file, dfs);
    // Once recovery has finished, the file is expected to be cached again.
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    createFileWithSize(fileAnother, BLOCK_SIZE*2, dfs);
    dfs.getFileBlockLocations(fileAnother, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(fileAnother.toString()));
    // concat must invalidate both the target and the source file.
    dfs.concat(file, new Path[] {fileAnother});
    Assert.assertFalse(dfs.getClient().isCached(file.toString()));
    Assert.assertFalse(dfs.getClient().isCached(fileAnother.toString()));
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    createFileWithSize(fileAnother, BLOCK_SIZE*2, dfs);
    dfs.getFileBlockLocations(fileAnother, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(fileAnother.toString()));
    dfs.delete(fileAnother, true);
    Assert.assertFalse(dfs.getClient().isCached(fileAnother.toString()));
    // A rename must drop the entry of the source path.
    dfs.rename(file, fileAnother);
    Assert.assertFalse(dfs.getClient().isCached(file.toString()));
    dfs.delete(file, true);
  }

  @Test
  public void testNotCachedFile() throws Exception {
    // This path does not match "/test.*", so it is never cached.
    Path nonCached = new Path("/nonCachedFile");
    createFileWithSize(nonCached, BLOCK_SIZE, dfs);
    dfs.getFileBlockLocations(nonCached, 0, Long.MAX_VALUE);
    Assert.assertFalse(dfs.getClient().isCached(nonCached.toString()));
    long curOps = metrics.totalFileOps();
    for (int i = 0; i < 10; i++) {
      dfs.getFileBlockLocations(nonCached, 0, Long.MAX_VALUE);
      Assert.assertFalse(dfs.getClient().isCached(nonCached.toString()));
    }
    // Ten uncached lookups must cost exactly ten namenode operations.
    Assert.assertEquals("Should not cache", curOps+10, metrics.totalFileOps());
  }

  /**
   * Writes size zero bytes to file; FileSystem.create(Path) overwrites an existing file, which the
   * consistency test relies on.
   */
  void createFileWithSize(Path file, int size, FileSystem fs) throws IOException{
    FSDataOutputStream out = fs.create(file);
    out.write(new byte[size]);
    out.close();
  }

  @Test
  public void testClientWithCacheDisabled() throws Exception {
    Configuration c = new Configuration(conf);
    // Removing the enable key leaves caching off, even though the "/test.*" pattern is still set.
    c.unset("dfs.client.metadata.cache.enabled");
    // Create a new client instead of reusing cached one.
    c.set(DFSConfigKeys.DFS_CLIENT_CONTEXT, "nondefault");
    DistributedFileSystem newFs = (DistributedFileSystem) FileSystem
        .newInstance(c);
    try {
      Assert.assertFalse("By default client cache should be disabled",
                         newFs.getClient().isCached("/test"));
    } finally {
      newFs.close();
    }
  }

  @Test
  public void testUnderConstruction() throws Exception {
    Path file = new Path("/testUnderConstruction");
    FSDataOutputStream o = dfs.create(file);
    o.writeBytes("test");
    o.hflush();
    // The file is still open after hflush, so its locations must not be cached yet.
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    // Should not cache incomplete file.
    Assert.assertFalse(dfs.getClient().isCached(file.toString()));
    o.close();
    // After close, the first lookup costs one operation and caches the file; a second lookup costs
    // none.
    long curOps = metrics.totalFileOps();
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    Assert.assertEquals("RPC should be done",
                        curOps + 1, metrics.totalFileOps());
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertTrue(dfs.getClient().isCached(file.toString()));
    Assert.assertEquals("RPC should not be done again",
                        curOps + 1, metrics.totalFileOps());
  }

  @Test
  public void testZerosizeFile() throws Exception {
    Path file = new Path("/testEmptyFile");
    dfs.create(file).close();
    // An empty file has no blocks, and the test expects it not to be cached.
    dfs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
    Assert.assertFalse(dfs.getClient().isCached(file.toString()));
  }

  @Test
  public void testCacheExpiry() throws Exception {
    Configuration c = new Configuration(conf);
    // Entries expire 1000 ms after being cached; the sleep below is 1100 ms, past that limit.
    c.set("dfs.client.metadata.cache.expiry.sec", "1000ms");
    // A separate client context gives a new client that uses this expiry setting.
    c.set(DFSConfigKeys.DFS_CLIENT_CONTEXT, "cacheexpiry");
    DistributedFileSystem newFs = (DistributedFileSystem) FileSystem
        .newInstance(c);
    try {
      Path file = new Path("/testCacheExpiry");
      createFileWithSize(file, 100, newFs);

      long curOps = metrics.totalFileOps();
      newFs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
      Assert.assertTrue(newFs.getClient().isCached(file.toString()));
      Assert.assertEquals("RPC should be done",
          curOps + 1, metrics.totalFileOps());
      newFs.getFileBlockLocations(file, 0, Long.MAX_VALUE);
      Assert.assertTrue(newFs.getClient().isCached(file.toString()));
      Assert.assertEquals("RPC should not be done again",
          curOps + 1, metrics.totalFileOps());
      Thread.sleep(1100);
      Assert.assertFalse(newFs.getClient().isCached(file.toString()));
    } finally {
      newFs.close();
    }
  }
}
