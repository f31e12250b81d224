/*
 * Exercises DistributedFileSystem.restoreSnapshot on a MiniDFSCluster with three DataNodes, which
 * setUp builds fresh for each test and tearDown shuts down. Each test builds a tree under a
 * snapshottable root with SnapshotTestHelper, takes snapshots, changes files or directories,
 * restores a path and then asserts lengths, replication, owners, existence, inode identity or
 * quota usage. Most tests end with restartClusterAndCheckImage, which restarts the cluster twice
 * and compares namespace dumps, so the restored state must survive a reload. That method replaces
 * the cluster, dfs and fsdir fields, so any assertion after it runs against the new cluster.
 */
package org.apache.hadoop.hdfs.server.namenode.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.server.namenode.FSDirectory;
import org.apache.hadoop.hdfs.server.namenode.INode;
import org.apache.hadoop.hdfs.server.namenode.INodeDirectory;
import org.apache.hadoop.hdfs.server.namenode.INodeReference;
import org.apache.hadoop.hdfs.server.namenode.QuotaCounts;
import org.apache.hadoop.hdfs.util.Diff;
import org.apache.hadoop.test.GenericTestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Test snapshot restore function. */
public class TestSnapshotRestore {
  /**
   * Unit for all file sizes: setUp sets dfs.blocksize to this value, so a file of BLOCKSIZE bytes
   * fills exactly one block, which the storage-space assertions rely on.
   */
  private static final int BLOCKSIZE = 1024;
  /**
   * Replication for most files; it equals the three DataNodes the cluster is built with.
   */
  private static final short REPLICATION = 3;
  /**
   * Directory for the tree dumps; each restart check writes the same three file names here, so
   * every call overwrites the previous dumps.
   */
  private static final String testDir =
      System.getProperty("test.build.data", "build/test/data");

  /**
   * Kept as a field so the restarts in restartClusterAndCheckImage rebuild the cluster with the
   * same block size and settings.
   */
  private Configuration conf;
  private MiniDFSCluster cluster;
  /**
   * Both fsdir and dfs are reassigned after restarts, so tests must read them again instead of
   * caching them across restartClusterAndCheckImage.
   */
  private FSDirectory fsdir;
  private DistributedFileSystem dfs;

  @Before
  public void setUp() throws Exception {
    conf = new Configuration();
    conf.setLong("ipc.ping.interval", 0);
    conf.setLong("dfs.blocksize", BLOCKSIZE);
  
    // waitActive blocks until the cluster is up, before fsdir and dfs are fetched from it.
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(3).build();
    cluster.waitActive();
    fsdir = cluster.getNamesystem().getFSDirectory();
    dfs = cluster.getFileSystem();
  }

  @After
  public void tearDown() throws Exception {
    // Guards against setUp failing before the cluster was assigned.
    if (cluster != null) {
      cluster.shutdown();
    }
  }
  
  /**
   * Restart the cluster twice, saving the namespace in between, and check
   * whether the image is okay.
   * 
   * @param checkQuota whether to check the correctness of quota usage.
   */
  private void restartClusterAndCheckImage(boolean checkQuota)
      throws IOException {
    // before restart, dump the tree in a file
    File fsnBefore = new File(testDir, "dumptree_before");
    File fsnMiddle = new File(testDir, "dumptree_middle");
    File fsnAfter = new File(testDir, "dumptree_after");
    SnapshotTestHelper.dumpTree2File(cluster.getNamesystem().getFSDirectory(),
          fsnBefore);
    
    // First restart uses format(false), which keeps the NameNode's stored namespace, so the middle
    // dump shows what is reloaded from the state persisted before shutdown.
    cluster.shutdown();
    cluster = new MiniDFSCluster.Builder(conf).format(false)
        .numDataNodes(3).build();
    cluster.waitActive();
    
    // dump the tree again
    SnapshotTestHelper.dumpTree2File(cluster.getNamesystem().getFSDirectory(),
        fsnMiddle);
    
    dfs = cluster.getFileSystem();
    // saveNamespace requires safe mode; it writes a fresh image, so the second restart loads the
    // namespace from that image.
    dfs.setSafeMode(HdfsConstants.SafeModeAction.SAFEMODE_ENTER);
    dfs.saveNamespace();
    dfs.setSafeMode(HdfsConstants.SafeModeAction.SAFEMODE_LEAVE);
    
    cluster.shutdown();
    cluster = new MiniDFSCluster.Builder(conf).format(false)
        .numDataNodes(3).build();
    cluster.waitActive();
    
    // Refresh both fields, since the old objects belong to the shut-down NameNode and callers keep
    // asserting through these fields after this method returns.
    dfs = cluster.getFileSystem();
    fsdir = cluster.getNamesystem().getFSDirectory();
    
    SnapshotTestHelper.dumpTree2File(cluster.getNamesystem().getFSDirectory(),
        fsnAfter);
    // compare the dumped trees
    SnapshotTestHelper.compareDumpedTreeInFile(fsnBefore, fsnMiddle, checkQuota);
    // Both reloaded trees are compared with the dump taken before any restart; checkQuota decides
    // whether quota usage is part of the comparison.
    SnapshotTestHelper.compareDumpedTreeInFile(fsnBefore, fsnAfter, checkQuota);
  }
  
  /** 
   * Test restore attempts that are expected to fail, followed by a valid
   * restore.
   */
  @Test
  public void testInvalidRestore() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo = new Path(sdir, "foo");
    dfs.mkdirs(foo);
    // s1 holds only foo; bar is created afterwards and is captured only by s2, which the failure
    // cases below depend on.
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    Path bar = new Path(foo, "bar");
    dfs.mkdirs(bar);
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s2");

    // 1. restore to a non-existing snapshot
    String wrongSnapshot = "s3";
    try {
      // A snapshot name that does not exist is rejected with the same message as an older
      // snapshot.
      dfs.restoreSnapshot(foo, sdir, wrongSnapshot);
      fail("Should not be able to restore to a non-existing snapshot");
    } catch (IOException e) {
      GenericTestUtils.assertExceptionContains("not the most recent one", e);
    }
    
    // 2. restore s1 of foo
    try {
      // s2 is newer than s1, so s1 is not the most recent snapshot of /test and the restore is
      // refused.
      dfs.restoreSnapshot(foo, sdir, "s1");
      fail("Should only be able to restore to the most recent snapshot");
    } catch (IOException e) {
      GenericTestUtils.assertExceptionContains("not the most recent one", e);
    }

    // 3. restore s2 but to a newly created dir
    Path outsideDir = new Path("/test2/foo");
    dfs.mkdirs(outsideDir);
    try {
      // /test2/foo lies outside /test, so it is not part of s2 even though s2 is the latest
      // snapshot.
      dfs.restoreSnapshot(outsideDir, sdir, "s2");
      fail("The given restore directory is not under the snapshottble dir");
    } catch (IOException e) {
      GenericTestUtils.assertExceptionContains(
          "is not contained in the snapshot s2", e);
    }
    
    // 4. delete s2 but restore s1 to bar, a bar is not contained in s1
    dfs.deleteSnapshot(sdir, "s2");
    // Deleting s2 makes s1 the most recent snapshot, so this attempt fails only because bar did
    // not exist when s1 was taken.
    try {
      dfs.restoreSnapshot(bar, sdir, "s1");
      fail("Cannot restore since the dir in not included in the snaphsot");
    } catch (IOException e) {
      GenericTestUtils.assertExceptionContains(
          "is not contained in the snapshot s1", e);
    }
    
    // successful restore of foo
    dfs.restoreSnapshot(foo, sdir, "s1");
    // The valid restore of foo to s1 removes bar, which was created after s1.
    assertFalse(dfs.exists(bar));
  }
  
  /** 
   * Test correctness of replication factor and length of a file after the
   * restore operation, and of the resulting quota usage.
   */
  @Test
  public void testRestoreFile() throws Exception {
    Path sdir = new Path("/test");
    Path bar = new Path(sdir, "foo/bar");
    // One block at replication 2 is captured by s1; afterwards replication becomes 3 and one more
    // block is appended, giving 2 * BLOCKSIZE at replication 3 before the restore.
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, (short) 2, 0L);
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");

    // change bar's replication factor and append bar to increase its space 
    dfs.setReplication(bar, REPLICATION);
    DFSTestUtil.appendFile(dfs, bar, BLOCKSIZE);
    FileStatus barStatus = dfs.getFileStatus(bar);
    assertEquals(REPLICATION, barStatus.getReplication());
    assertEquals(2 * BLOCKSIZE, barStatus.getLen());
    // restore bar
    dfs.restoreSnapshot(bar, sdir, "s1");
    
    // The restore brings back both the old replication factor and the old length.
    FileStatus restoreStatus = dfs.getFileStatus(bar);
    assertEquals(2, restoreStatus.getReplication());
    assertEquals(BLOCKSIZE, restoreStatus.getLen());
    
    // check quotas
    final INodeDirectory sdirNode = fsdir.getINode4Write(sdir.toString())
        .asDirectory();
    
    QuotaCounts quota = sdirNode.getDirectoryWithQuotaFeature()
        .getSpaceConsumed();
    // Namespace count 3 is /test, foo and bar; storage 2 * BLOCKSIZE is one 1024-byte block times
    // replication 2, so neither the appended block nor the third replica is still charged.
    long ns = quota.getNameSpace();
    long ds = quota.getStorageSpace();
    assertEquals(3, ns);
    assertEquals(2 * BLOCKSIZE, ds);

    // The snapshot copy keeps its own length of one block after the restore.
    Path sbar = SnapshotTestHelper.getSnapshotPath(sdir, "s1", "foo/bar");
    assertEquals(BLOCKSIZE, dfs.getFileStatus(sbar).getLen());
    
    // check restored image
    restartClusterAndCheckImage(true);
  }
  
  /** 
   * Test restoring a file that was being written when the snapshot was taken,
   * and the resulting quota usage.
   */
  @Test
  public void testRestoreBeingWrittenFile() throws Exception {
    final Path sdir = new Path("/test");
    final Path bar = new Path(sdir, "bar");
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, REPLICATION, 0L);
    
    // Appending one block to a one-block file and calling hsync with UPDATE_LENGTH records the new
    // 2 * BLOCKSIZE length at the NameNode before s1 is taken, while the file is still open.
    FSDataOutputStream out = dfs.append(bar);
    out.write(new byte[BLOCKSIZE]); // flush the last block
    ((DFSOutputStream)out.getWrappedStream()).hsync(
        EnumSet.of(HdfsDataOutputStream.SyncFlag.UPDATE_LENGTH));
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    out.close();
    
    // append to bar again
    DFSTestUtil.appendFile(dfs, bar, BLOCKSIZE);
    // bar now has three blocks; restoring to s1 must return the two-block length recorded by the
    // hsync, not the one-block length from before the append.
    dfs.restoreSnapshot(bar, sdir, "s1");
    
    // make sure the snapshot copy is complete
    FileStatus restoreStatus = dfs.getFileStatus(bar);
    assertEquals(2 * BLOCKSIZE, restoreStatus.getLen());
    
    final INodeDirectory sdirNode = fsdir.getINode4Write(sdir.toString())
        .asDirectory();
    QuotaCounts quota = sdirNode.getDirectoryWithQuotaFeature()
        .getSpaceConsumed();
    long ns = quota.getNameSpace();
    long ds = quota.getStorageSpace();
    assertEquals(2, ns); // sdir, bar
    // Storage is 2 blocks * replication 3 * 1024 = 6144 bytes; the third block, appended after s1,
    // is no longer counted.
    assertEquals(2 * REPLICATION * BLOCKSIZE, ds);
    
    Path sbar = SnapshotTestHelper.getSnapshotPath(sdir, "s1", "bar");
    assertEquals(2 * BLOCKSIZE, dfs.getFileStatus(sbar).getLen());
    
    restartClusterAndCheckImage(true);
  }
  
  /**
   * Test restoring a directory to a snapshot state.
   */
  @Test
  public void testRestoreDir() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo = new Path(sdir, "foo");
    final Path bar = new Path(foo, "bar");
    final Path fileInBar = new Path(bar, "f");
    DFSTestUtil.createFile(dfs, fileInBar, BLOCKSIZE, REPLICATION, 0L);
    final Path fileInFoo = new Path(foo, "f");
    DFSTestUtil.createFile(dfs, fileInFoo, BLOCKSIZE, REPLICATION, 0L);
    
    assertEquals(BLOCKSIZE, dfs.getFileStatus(fileInBar).getLen());
    assertEquals(BLOCKSIZE, dfs.getFileStatus(fileInFoo).getLen());
    // The original inode objects are kept so their identity can be checked after the restore.
    final INode fileInFooNode = fsdir.getINode4Write(fileInFoo.toString());
    final INode fileInBarNode = fsdir.getINode4Write(fileInBar.toString());
    
    // change ownership of sdir
    dfs.setOwner(sdir, "user1", "group1");
    // create snapshot
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    
    // change ownership of sdir again, and delete bar and the file in foo
    dfs.setOwner(sdir, "user2", "group2");
    // Deleting and recreating the same names gives new files of half a block, which can be told
    // apart from the snapshot versions by length.
    dfs.delete(bar, true);
    dfs.delete(fileInFoo, true);
    // create files with the same name
    DFSTestUtil.createFile(dfs, fileInBar, BLOCKSIZE / 2, REPLICATION, 0L);
    DFSTestUtil.createFile(dfs, fileInFoo, BLOCKSIZE / 2, REPLICATION, 0L);
    assertEquals(BLOCKSIZE / 2, dfs.getFileStatus(fileInBar).getLen());
    assertEquals(BLOCKSIZE / 2, dfs.getFileStatus(fileInFoo).getLen());
    
    // restore foo
    dfs.restoreSnapshot(foo, sdir, "s1");
    assertEquals(BLOCKSIZE, dfs.getFileStatus(fileInBar).getLen());
    assertEquals(BLOCKSIZE, dfs.getFileStatus(fileInFoo).getLen());
    final INode fileInFooNode2 = fsdir.getINode4Write(fileInFoo.toString());
    final INode fileInBarNode2 = fsdir.getINode4Write(fileInBar.toString());
    // assertSame shows that the restore reinstates the very inodes from s1 instead of keeping the
    // newer files with the same names.
    assertSame(fileInFooNode, fileInFooNode2);
    assertSame(fileInBarNode, fileInBarNode2);
    
    // restore sdir
    dfs.restoreSnapshot(sdir, sdir, "s1");
    assertEquals(BLOCKSIZE, dfs.getFileStatus(fileInBar).getLen());
    assertEquals(BLOCKSIZE, dfs.getFileStatus(fileInFoo).getLen());
    
    // Restoring /test also reverts the root's own attributes: owner and group return to the values
    // set before s1.
    assertEquals("user1", dfs.getFileStatus(sdir).getOwner());
    assertEquals("group1", dfs.getFileStatus(sdir).getGroup());
    
    restartClusterAndCheckImage(true);
  }
  
  /**
   * Test correctness of restore for a file renamed after the snapshot.
   */
  @Test
  public void testRestoreRenamedFile() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo = new Path(sdir, "foo");
    final Path bar = new Path(foo, "bar");
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, REPLICATION, 0L);
    
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    // delayed rename of file
    final Path bar2 = new Path(foo, "bar2");
    dfs.rename(bar, bar2);
    
    // Restoring the parent foo undoes a rename inside it: the snapshot name bar comes back and
    // bar2 goes away.
    dfs.restoreSnapshot(foo, sdir, "s1");
    assertTrue(dfs.exists(bar));
    assertFalse(dfs.exists(bar2));
    
    // The existence checks are repeated after the reload, since dfs now points at the restarted
    // cluster.
    restartClusterAndCheckImage(true);
    assertTrue(dfs.exists(bar));
    assertFalse(dfs.exists(bar2));
  }
  
  @Test
  public void testRestoreRenamedFile2() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo1 = new Path(sdir, "foo1");
    final Path foo2 = new Path(sdir, "foo2");
    final Path bar = new Path(foo1, "bar");
    final Path bar2 = new Path(foo2, "bar2");
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, REPLICATION, 0L);
    // bar2 exists in s1 with half a block, so the overwrite rename below replaces it with the
    // one-block bar.
    DFSTestUtil.createFile(dfs, bar2, BLOCKSIZE / 2, REPLICATION, 0L);
    
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    // delayed rename of file
    dfs.rename(bar, bar2, Options.Rename.OVERWRITE);
    
    // Restoring the common root brings back both files: bar with its full block and the
    // overwritten bar2 with its original half block.
    dfs.restoreSnapshot(sdir, sdir, "s1");
    assertTrue(dfs.exists(bar));
    assertTrue(dfs.exists(bar2));
    assertEquals(BLOCKSIZE, dfs.getFileStatus(bar).getLen());
    assertEquals(BLOCKSIZE / 2, dfs.getFileStatus(bar2).getLen());
    
    restartClusterAndCheckImage(true);
  }
  
  @Test
  public void testRestoreRenamedFile6() throws Exception {
    final Path sdir = new Path("/test");
    final Path bar = new Path(sdir, "bar");
    final Path bar2 = new Path(sdir, "bar2");
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, REPLICATION, 0L);
    // Same overwrite case as testRestoreRenamedFile2, but both files sit directly in /test rather
    // than in two subdirectories.
    DFSTestUtil.createFile(dfs, bar2, BLOCKSIZE / 2, REPLICATION, 0L);
    
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    // delayed rename of file
    dfs.rename(bar, bar2, Options.Rename.OVERWRITE);
    
    dfs.restoreSnapshot(sdir, sdir, "s1");
    assertTrue(dfs.exists(bar));
    assertTrue(dfs.exists(bar2));
    assertEquals(BLOCKSIZE, dfs.getFileStatus(bar).getLen());
    assertEquals(BLOCKSIZE / 2, dfs.getFileStatus(bar2).getLen());
    
    restartClusterAndCheckImage(true);
  }
  
  @Test
  public void testRestoreRenamedFile3() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo = new Path(sdir, "foo");
    final Path bar = new Path(foo, "bar");
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, REPLICATION, 0L);
    
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    // delayed rename of the file out of foo
    final Path bar2 = new Path(sdir, "bar2");
    dfs.rename(bar, bar2);
    
    // restore foo
    dfs.restoreSnapshot(foo, sdir, "s1");
    // bar2 now lives directly in /test, outside foo, so restoring only foo neither removes bar2
    // nor brings bar back, while the snapshot copy stays reachable.
    assertFalse(dfs.exists(bar));
    assertTrue(dfs.exists(bar2));
    Path sbar = SnapshotTestHelper.getSnapshotPath(sdir, "s1", "foo/bar");
    assertTrue(dfs.exists(sbar));
    
    // restore sdir
    dfs.restoreSnapshot(sdir, sdir, "s1");
    // Restoring /test covers both the source and the target of the rename, so the rename is
    // undone.
    assertTrue(dfs.exists(bar));
    assertFalse(dfs.exists(bar2));
    assertTrue(dfs.exists(sbar));
    
    restartClusterAndCheckImage(true);
    assertTrue(dfs.exists(bar));
    assertFalse(dfs.exists(bar2));
  }
  
  @Test
  public void testRestoreRenamedFile4() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo = new Path(sdir, "foo");
    final Path bar = new Path(foo, "bar");
    DFSTestUtil.createFile(dfs, bar, BLOCKSIZE, REPLICATION, 0L);
    
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    // delayed rename of file
    final Path bar2 = new Path(foo, "bar2");
    dfs.rename(bar, bar2);
    // s2 captures the file under the name bar2; the later rename back to bar and the new bar2 file
    // both come after s2.
    dfs.createSnapshot(sdir, "s2");
    dfs.rename(bar2, bar);
    DFSTestUtil.createFile(dfs, bar2, BLOCKSIZE, REPLICATION, 0L);
    
    // restore foo to s2
    dfs.restoreSnapshot(foo, sdir, "s2");
    // Restoring to s2 gives the s2 layout, with bar2 present and bar absent, while s1 still shows
    // the file as foo/bar.
    assertTrue(dfs.exists(bar2));
    assertFalse(dfs.exists(bar));
    Path sbar = SnapshotTestHelper.getSnapshotPath(sdir, "s1", "foo/bar");
    assertTrue(dfs.exists(sbar));
    
    // Quota usage is left out of this image comparison.
    restartClusterAndCheckImage(false);
  }
  
  @Test
  public void testRestoreRenamedFile5() throws Exception {
    final Path foo1 = new Path("/foo1");
    final Path foo2 = new Path("/foo2");
    // foo1 and foo2 are separate snapshottable roots; foo1 itself is created by createFile below.
    dfs.mkdirs(foo2);
    final Path bar1 = new Path(foo1, "bar1");
    final Path bar2 = new Path(foo2, "bar2");
    DFSTestUtil.createFile(dfs, bar1, BLOCKSIZE, REPLICATION, 0L);
    
    SnapshotTestHelper.createSnapshot(dfs, foo1, "s1");
    SnapshotTestHelper.createSnapshot(dfs, foo2, "s2");
    // delayed rename of the file into foo2
    dfs.rename(bar1, bar2);
    // s3 is taken after bar1 moved across roots into foo2 as bar2; the rename to bar3 happens
    // after s3.
    SnapshotTestHelper.createSnapshot(dfs, foo2, "s3");
    final Path bar3 = new Path(foo2, "bar3");
    dfs.rename(bar2, bar3);
    
    // foo2 is both the restored path and the snapshot root, and it is restored to its most recent
    // snapshot, s3.
    dfs.restoreSnapshot(foo2, foo2, "s3");
    
    assertTrue(dfs.exists(bar2));
    // bar1 should also be reachable through the snapshot path
    Path sbar1 = SnapshotTestHelper.getSnapshotPath(foo1, "s1", "bar1");
    assertTrue(dfs.exists(sbar1));
    final INodeDirectory foo2Node = fsdir.getINode4Write(foo2.toString())
        .asDirectory();
    // After the restore, bar2 resolves to an INodeReference.DstReference; the test expects its
    // destination snapshot id to be 1 and uses the same id to select the foo2 diff whose created
    // list starts with this reference.
    final INodeReference.DstReference bar2Node = (INodeReference.DstReference) fsdir
        .getINode4Write(bar2.toString()).asReference();
    assertEquals(1, bar2Node.getDstSnapshotId());
    List<INode> clist = foo2Node.getDiffs().getDiffById(1).getChildrenDiff()
        .getList(Diff.ListType.CREATED);
    assertEquals(bar2Node, clist.get(0));
    
    // Quota usage is left out of this comparison as well.
    restartClusterAndCheckImage(false);
  }
  
  @Test
  public void testRestoreRenamedDirectory() throws Exception {
    final Path sdir = new Path("/test");
    final Path foo1 = new Path(sdir, "foo1");
    final Path bar1 = new Path(foo1, "bar1");
    final Path f1 = new Path(bar1, "f1");
    DFSTestUtil.createFile(dfs, f1, BLOCKSIZE, REPLICATION, 0L);
    
    // create snapshot
    SnapshotTestHelper.createSnapshot(dfs, sdir, "s1");
    
    // delayed rename of f
    final Path f2 = new Path(bar1, "f2");
    // Three renames at different levels follow s1: file f1 to f2, then its parent bar1 to bar2,
    // then foo1 to foo2.
    dfs.rename(f1, f2);
    // delayed rename of dir
    final Path bar2 = new Path(foo1, "bar2");
    dfs.rename(bar1, bar2);
    final Path foo2 = new Path(sdir, "foo2");
    dfs.rename(foo1, foo2);
    
    // restore sdir
    dfs.restoreSnapshot(sdir, sdir, "s1");
    // One restore of the root undoes all three renames, so only the original path to f1 remains.
    assertTrue(dfs.exists(f1));
    assertFalse(dfs.exists(foo2));
    assertFalse(dfs.exists(bar2));
    assertFalse(dfs.exists(f2));
    
    restartClusterAndCheckImage(true);
  }

}
