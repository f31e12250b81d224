/*
 * Checks how a directory is mapped to the device mounted under it, using lines in the /proc/mounts
 * format. The longest mount point that holds the directory wins, and its device is given without
 * "/dev/". Mounts not backed by a /dev device give null, and so does a resolver that is off or has
 * no mounts file.
 */
package org.apache.hadoop.hdfs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class TestDirToDev {
  private static final List<String> MOUNTS = Arrays.asList(
      "/dev/tvda / ext4 rw 0 0",
      "proc /proc proc rw 0 0",
      "/dev/tsdb1 /data ext4 rw 0 0",
      "/dev/tsdc /data/disk\\0402 xfs rw 0 0",
      "tmpfs /data/ram tmpfs rw 0 0");

  @Test
  public void testLongestMountPointHoldingTheDirectory() {
    assertEquals("tsdb1", DirToDev.resolveMountedDevice("/data/dn1/current", MOUNTS));
    assertEquals("tsdb1", DirToDev.resolveMountedDevice("/data", MOUNTS));
    assertEquals("tsdc", DirToDev.resolveMountedDevice("/data/disk 2/dn", MOUNTS));
    // "/data2" is not under "/data", so this falls back to the root mount.
    assertEquals("tvda", DirToDev.resolveMountedDevice("/data2/dn", MOUNTS));
    // The ".." is resolved first, giving "/home" on the root device rather than a match on
    // "/data".
    assertEquals("tvda", DirToDev.resolveMountedDevice("/data/../home", MOUNTS));
  }

  @Test
  public void testNoDiskUnderTheDirectory() {
    assertNull(DirToDev.resolveMountedDevice("/data/ram/dn", MOUNTS));
    assertNull(DirToDev.resolveMountedDevice("/proc/1", MOUNTS));
    // Empty and malformed lines give no device.
    assertNull(DirToDev.resolveMountedDevice("/data", Arrays.asList("", "bad")));
  }

  @Test
  public void testConfiguration() {
    Configuration conf = new Configuration(false);
    // The resolver is off by default and gives null; turned on with a missing mounts file it still
    // gives null.
    assertNull(DirToDev.resolveMountedDevice("/", conf));
    conf.setBoolean(DirToDev.RESOLVER_ENABLED_KEY, true);
    conf.set(DirToDev.MOUNTS_FILE_KEY, new File("no/such/mounts").getAbsolutePath());
    assertNull(DirToDev.resolveMountedDevice("/", conf));
  }
}
