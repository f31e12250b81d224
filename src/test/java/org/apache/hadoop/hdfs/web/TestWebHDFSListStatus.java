/*
 * Exercises WebHDFS directory listing against a mini cluster with one datanode, whose namenode
 * returns at most 10 entries per listing batch. before sets the namenode HTTP address to the
 * loopback host, starts the cluster, fills one directory with 20 empty files and opens a WebHDFS
 * client shared by the tests. The tests check a full listing, the size and start-after paging
 * parameters, and a batched iterator against the full listing.
 */
package org.apache.hadoop.hdfs.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.web.resources.Param;
import org.apache.hadoop.hdfs.web.resources.SizeParam;
import org.apache.hadoop.hdfs.web.resources.StartAfterParam;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestWebHDFSListStatus {
  private static Configuration conf;
  private static MiniDFSCluster cluster;
  private static WebHdfsFileSystem webhdfs;

  private static final String DIR = "/TestWebHDFSListStatus";
  /**
   * With INDEX_START 10 the names run from foo10 to foo29, all with two digits, so name order
   * matches number order and the tests can derive each expected name from its position.
   */
  private static final int COUNT = 20;
  private static final String PREFIX = "foo";
  private static final int INDEX_START = 10;

  // Expect to have a file set like this:
  //  [ foo10, foo11, ..., foo29 ]
  @BeforeClass
  public static void before() throws IOException, URISyntaxException {
    conf = new HdfsConfiguration();
    // The configured port is kept and reused as the cluster's namenode HTTP port, so clients built
    // from conf reach the namenode at the loopback address.
    String httpPort = conf.get(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY).split(":")[1];
    conf.set(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY, "127.0.0.1:" + httpPort);
    // The listing limit is read by the namenode, so it is set before the cluster starts.
    conf.setInt(DFSConfigKeys.DFS_LIST_LIMIT, 10);
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).nameNodeHttpPort(Integer.parseInt(httpPort)).build();
    cluster.waitActive();
    final FileSystem fs = cluster.getFileSystem();
    create20Files(fs);
    webhdfs = WebHdfsTestUtil.getWebHdfsFileSystem(conf,
        WebHdfsConstants.WEBHDFS_SCHEME);
  }

  @Test
  public void testFileStatusWithoutParams()
      throws IllegalArgumentException, IOException {
    FileStatus[] states = webhdfs.listStatus(new Path(DIR));
    // All 20 entries are expected, even though one namenode batch holds only 10.
    assertEquals(states.length, COUNT);
    for (int i = 0; i < COUNT; i++) {
      assertEquals(states[i].getPath().getName(), PREFIX + (INDEX_START + i));
    }
  }

  @Test
  public void testFileStatusWithParams() throws Exception {
    FileStatus[] states = webhdfs.listStatusInternal(new Path(DIR),
        new Param[]{new SizeParam(10)});
    assertEquals(states.length, 10);
    for (int i = 0; i < 10; i++) {
      assertEquals(states[i].getPath().getName(), PREFIX + (INDEX_START + i));
    }
    // StartAfterParam foo15 leaves foo15 itself out, so the page starts at foo16, which is
    // INDEX_START + 0 + 6, and with size 10 it runs to foo25.
    states = webhdfs.listStatusInternal(new Path(DIR),
        new Param[]{new SizeParam(10), new StartAfterParam(PREFIX + 15)});
    assertEquals(states.length, 10);
    for (int i = 0; i < 10; i++) {
      assertEquals(states[i].getPath().getName(), PREFIX + (INDEX_START + i + 6));
    }

  }

  @Test
  public void testListStatusIterator() throws Exception {
    // Prepare new conf with smaller batch size.
    Configuration conf2 = new Configuration(conf);
    conf2.setInt(DFSConfigKeys.DFS_LIST_LIMIT, 10);
    // Connect to Namenode using WebHdfsFileSystem.
    String uri = "webhdfs://" + conf.get(DFSConfigKeys.DFS_NAMENODE_HTTP_ADDRESS_KEY);
    URI addr = new URI(uri);
    try (WebHdfsFileSystem webhdfs2 =
            (WebHdfsFileSystem) FileSystem.newInstance(addr, conf2)) {
      Path p = new Path(DIR);
      FileStatus[] expectedStats = webhdfs2.listStatus(p);
      List<FileStatus> iteratedStats = new ArrayList<>();
      // With 20 entries and a limit of 10, the iterator cannot get everything in one batch, so
      // this checks that the pages joined in order equal the single listing.
      RemoteIterator<FileStatus> iterator = webhdfs2.listStatusIterator(p);
      while (iterator.hasNext()) {
        FileStatus stat = iterator.next();
        iteratedStats.add(stat);
      }
      assertArrayEquals(expectedStats, iteratedStats.toArray(new FileStatus[0]));
    }
  }

  @AfterClass
  public static void after() throws IOException {
    // cluster stays null if before fails before building it, and the check keeps cleanup from
    // raising a second error.
    if (null != cluster) {
      cluster.shutdown(true, true);
    }
  }

  private static void create20Files(final FileSystem fs)
      throws IllegalArgumentException, IOException {
    fs.mkdirs(new Path(DIR));
    for (int i = 0; i < COUNT; i++) {
      // Closing the stream at once completes each file with no content, so every listed entry is
      // an empty file.
      fs.create(new Path(DIR, PREFIX + (INDEX_START + i))).close();
    }
  }
}
