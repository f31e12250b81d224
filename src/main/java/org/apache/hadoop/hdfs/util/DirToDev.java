package org.apache.hadoop.hdfs.util;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Finds the device under a storage directory, named as /proc/diskstats names it (vda, sdb1, dm-0):
 * the device mounted at the longest mount point that holds the directory, from the mount table.
 */
public class DirToDev {
  private static final Log LOG = LogFactory.getLog(DirToDev.class);
  public static final String RESOLVER_ENABLED_KEY = "dfs.datanode.mounted-device-resolver.enabled";
  /** The mount table that is read, /proc/self/mounts by default. */
  public static final String MOUNTS_FILE_KEY = "dfs.datanode.mounted-device-resolver.mounts-file";

  /** Null when resolving is off or no mounted device holds the directory. */
  public static String resolveMountedDevice(String dir, Configuration conf) {
    if (!conf.getBoolean(RESOLVER_ENABLED_KEY, false)) {
      return null;
    }
    String mountsFile = conf.get(MOUNTS_FILE_KEY, "/proc/self/mounts");
    try {
      return resolveMountedDevice(dir, Files.readAllLines(Paths.get(mountsFile)));
    } catch (IOException e) {
      LOG.warn("Cannot read the mount table " + mountsFile, e);
      return null;
    }
  }

  /** Resolves from mount table lines: device, mount point, type, options. */
  static String resolveMountedDevice(String dir, List<String> mounts) {
    Path path = Paths.get(dir).toAbsolutePath().normalize();
    String device = null;
    int longest = -1;
    for (String line : mounts) {
      String[] fields = line.trim().split("\\s+");
      if (fields.length < 2) {
        continue;
      }
      // The mount table writes a space in a path as \040.
      Path mountPoint = Paths.get(fields[1].replace("\\040", " "));
      if (path.startsWith(mountPoint) && mountPoint.getNameCount() >= longest) {
        longest = mountPoint.getNameCount();
        device = fields[0];
      }
    }
    // tmpfs, overlay and the like have no disk of their own.
    if (device == null || !device.startsWith("/dev/")) {
      return null;
    }
    Path devicePath = Paths.get(device);
    try {
      // Links such as /dev/mapper/vg-lv or /dev/disk/by-uuid/... name the kernel's device.
      devicePath = devicePath.toRealPath();
    } catch (IOException e) {
      // not a link on this machine: keep the name as the mount table gives it
    }
    return devicePath.getFileName().toString();
  }
}
