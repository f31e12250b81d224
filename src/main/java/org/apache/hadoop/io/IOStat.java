package org.apache.hadoop.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Time;

/**
 * Per-device disk figures as iostat -x shows them: utilisation %, await ms, read and write KB/s,
 * and the highest read rate seen. They come from the kernel's /proc/diskstats, sampled once a
 * second by one daemon thread that start() runs when iostat.enabled is true; each figure is taken
 * between the last two samples. A device is supported once a sample has named it.
 */
public class IOStat {
  private static final Log LOG = LogFactory.getLog(IOStat.class);
  public static final String IOSTAT_ENABLED_KEY = "iostat.enabled";
  private static final String DISKSTATS = "/proc/diskstats";
  private static final long SAMPLE_INTERVAL_MS = 1000;

  private static final Map<String, DeviceStat> devices = new ConcurrentHashMap<String, DeviceStat>();
  private static Thread sampler;

  /** The figures of one device, and the counters of its last sample. */
  private static class DeviceStat {
    private long[] lastCounters;
    private long lastTime;
    private volatile float util;
    private volatile float await;
    private volatile float readPerSec;
    private volatile float writePerSec;
    private volatile float maxReadPerSec;

    /**
     * counters are the diskstats fields after the name: reads, reads merged, sectors read, ms
     * reading, writes, writes merged, sectors written, ms writing, in flight, ms doing IO, ...
     */
    synchronized void sample(long[] counters, long time) {
      if (lastCounters != null && time > lastTime) {
        float millis = time - lastTime;
        long ios = delta(counters, 0) + delta(counters, 4);
        util = Math.min(100f, delta(counters, 9) * 100f / millis);
        await = ios == 0 ? 0 : (delta(counters, 3) + delta(counters, 7)) / (float) ios;
        // A sector is 512 bytes, half a KB.
        readPerSec = delta(counters, 2) / 2f * 1000f / millis;
        writePerSec = delta(counters, 6) / 2f * 1000f / millis;
        maxReadPerSec = Math.max(maxReadPerSec, readPerSec);
      }
      lastCounters = counters;
      lastTime = time;
    }

    private long delta(long[] counters, int field) {
      return Math.max(0, counters[field] - lastCounters[field]);
    }
  }

  /** Starts the sampler, once per process, when iostat.enabled is true. */
  public static synchronized void start(Configuration conf) {
    if (sampler != null || !conf.getBoolean(IOSTAT_ENABLED_KEY, false)) {
      return;
    }
    sampler = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!Thread.currentThread().isInterrupted()) {
          try {
            update(new String(Files.readAllBytes(Paths.get(DISKSTATS)), StandardCharsets.UTF_8),
                Time.monotonicNow());
            Thread.sleep(SAMPLE_INTERVAL_MS);
          } catch (IOException e) {
            LOG.warn("Cannot read " + DISKSTATS + ", IO statistics stop.", e);
            return;
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }, "IOStat sampler");
    sampler.setDaemon(true);
    sampler.start();
  }

  /** Takes one sample: the text of /proc/diskstats, read at the given time in ms. */
  public static void update(String diskstats, long timeMillis) {
    for (String line : diskstats.split("\n")) {
      String[] fields = line.trim().split("\\s+");
      if (fields.length < 14) {
        continue;
      }
      long[] counters = new long[11];
      for (int i = 0; i < counters.length; i++) {
        counters[i] = Long.parseLong(fields[i + 3]);
      }
      DeviceStat stat = devices.get(fields[2]);
      if (stat == null) {
        stat = new DeviceStat();
        devices.put(fields[2], stat);
      }
      stat.sample(counters, timeMillis);
    }
  }

  public static boolean isDeviceSupported(String device) {
    return device != null && devices.containsKey(device);
  }

  private static DeviceStat get(String device) {
    DeviceStat stat = device == null ? null : devices.get(device);
    return stat == null ? new DeviceStat() : stat;
  }

  /** Percentage of time the device was busy. */
  public static float getDeviceUtils(String device) {
    return get(device).util;
  }

  /** Mean ms an IO took, waiting included. */
  public static float getDeviceAwait(String device) {
    return get(device).await;
  }

  /** KB read per second. */
  public static float getDeviceReadPerSec(String device) {
    return get(device).readPerSec;
  }

  /** KB written per second. */
  public static float getDeviceWritePerSec(String device) {
    return get(device).writePerSec;
  }

  /** The highest KB read per second seen. */
  public static float getMaxReadPerSec(String device) {
    return get(device).maxReadPerSec;
  }
}
