/*
 * Estimates a bandwidth budget for each disk device from its utilisation and await figures and
 * from the read and write totals of a root throttler. setConf loads the settings through
 * reloadConfig. registerDevice must then seed the device's sliding windows before
 * obtainCurrentBandwidth is called for that device, because that method reads the windows without
 * a null check. Each call grades the disk load, records current usage only while the disk counts
 * as busy, and returns the window average scaled by the relax factor, never less than the
 * guaranteed bandwidth.
 */
package org.apache.hadoop.hdfs.server.datanode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.util.throttler.TunableThrottler;
import org.apache.hadoop.io.IOStat;
import org.apache.hadoop.metrics2.util.SampleStat;
import org.apache.hadoop.metrics2.util.SimpleSlideWindowCounter;

public class DefaultDiskIOEvaluator implements DiskIOEvaluator, Configurable {
  private static final Log LOG = LogFactory.getLog(DefaultDiskIOEvaluator.class);
  private float relaxFactor;
  private int diskBusyCriticalLevel;
  private long diskInitialBandwidth;
  private long diskGuaranteedBandwidth;
  /**
   * The smoothing span is five seconds; counterSize is this divided by the tuner sleep interval,
   * which gives the number of tuner intervals in the span.
   */
  private final int smoothWindowSizeMills = 5 * 1000;
  private Map<String, SimpleSlideWindowCounter> fullBwFromStat = 
      new ConcurrentHashMap<String, SimpleSlideWindowCounter>();
  private Map<String, SimpleSlideWindowCounter> fullBwFromIOStat = 
      new ConcurrentHashMap<String, SimpleSlideWindowCounter>();
  private int counterSize;
  
  /**
   * Running await statistics for each device are built up sample by sample and used to grade the
   * load once utilisation reaches 95.
   */
  private Map<String, SampleStat> diskAwaitStat = new ConcurrentHashMap<String, SampleStat>();
  /**
   * Holds the last accepted await for each device, which replaces outlier readings above 1000.
   */
  private Map<String, Float> diskAwaitOld = new ConcurrentHashMap<String, Float>();
  private Configuration conf;
  
  private boolean debugMode = false;
  
  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
    reloadConfig();
  }
  
  @Override
  public Configuration getConf() {
    return conf;
  }
  
  @Override
  public void reloadConfig() {
    // Rereads the resources so that a refresh picks up changed values; conf must already be set,
    // so setConf has to come first.
    conf.reloadConfiguration();
    
    relaxFactor = conf.getFloat(
        "dfs.datanode.disk-io-evaluation.relax-factor",
        1.2F);
    
    diskBusyCriticalLevel = conf.getInt("dfs.datanode.disk-busy-critical-level",
        5);
    
    diskGuaranteedBandwidth = ConfigurationParser.convertToBytes(conf.get(
        "dfs.datanode.disk-guaranteed-bandwidth",
        "50M"
    ));
    
    diskInitialBandwidth = ConfigurationParser.convertToBytes(conf.get(
        "dfs.datanode.disk-init-bandwidth",
        "200M"
    ));
    
    counterSize = smoothWindowSizeMills / (int) DiskIOTuner.DISK_TUNER_SLEEP_INTERVAL;
    
    debugMode = 
        conf.getBoolean("dfs.datanode.disk-io-evaluator.debug-mode", 
            false);
    
    LOG.info("Added/Refreshed conf for DefaultDiskIOEvaluator: " +
            "dfs.datanode.disk-guaranteed-bandwidth" + ": " + diskGuaranteedBandwidth / 1024 + " KB/s, " +
            "dfs.datanode.disk-io-evaluation.relax-factor" + ": " + relaxFactor + ", " +
            "dfs.datanode.disk-busy-critical-level" + ": " + diskBusyCriticalLevel
    );
  }

  @Override
  public void registerDevice(String device) {
    SimpleSlideWindowCounter fullBwFromStatOfDevice = new SimpleSlideWindowCounter(smoothWindowSizeMills,
        (int) DiskIOTuner.DISK_TUNER_SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
    // Filling the window with counterSize copies of the initial bandwidth (200M by default) makes
    // the first averages equal that value until real busy samples displace them.
    for (int i = 0; i < counterSize; i++) {
      fullBwFromStatOfDevice.record(diskInitialBandwidth);
    }
    fullBwFromStat.put(device, fullBwFromStatOfDevice);
    
    SimpleSlideWindowCounter fullBwFromIOStatOfDevice = new SimpleSlideWindowCounter(smoothWindowSizeMills,
        (int) DiskIOTuner.DISK_TUNER_SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
    for (int i = 0; i < counterSize; i++) {
      fullBwFromIOStatOfDevice.record(diskInitialBandwidth);
    }
    fullBwFromIOStat.put(device, fullBwFromIOStatOfDevice);
  }
  
  private int evaluateDiskLoad(String devName) {
    float util = IOStat.getDeviceUtils(devName);
    float await = IOStat.getDeviceAwait(devName);
    
    //filter anomalous data due to sudden wr_await access exceptionally high
    Float prevAwait = diskAwaitOld.get(devName);
    float awaitOld = prevAwait == null ? -1 : prevAwait;
    // An await above 1000 is replaced by the previous value, except on a device's first reading,
    // when there is no previous value.
    if (await > 1000 && awaitOld != -1) {
      await = awaitOld;
    }
    diskAwaitOld.put(devName, await);
    
    SampleStat awaitStat = diskAwaitStat.get(devName);
    if (awaitStat == null) {
      awaitStat = new SampleStat();
      diskAwaitStat.put(devName, awaitStat);
    }
    
    awaitStat.add(await);
    double mean = awaitStat.mean();
    double stdev = awaitStat.stddev();
    
    int level;
    // Below 95 percent utilisation the level is the 20-point band of util, so 50 gives 2. At 95
    // and above it is 5 to 9 by where await falls against the mean and standard deviation: with
    // mean 10, stdev 2 and await 13 the result is 8.
    if (util < 20) {
      level = 0;
    } else if (util < 40) {
      level = 1;
    } else if (util < 60) {
      level = 2;
    } else if (util < 80) {
      level = 3;
    } else if (util < 95) {
      level = 4;
    } else if (await < mean - stdev) {
      level = 5;
    } else if (await < mean) {
      level = 6;
    } else if (await < mean + stdev) {
      level = 7;
    } else if (await < mean + 2 * stdev) {
      level = 8;
    } else {
      level = 9;
    }
    
    return level;
  }
  
  @Override
  public boolean ifDeviceSupported(String devName) {
    return IOStat.isDeviceSupported(devName);
  }
  
  @Override
  public long obtainCurrentBandwidth(String devName, TunableThrottler rootThrottler) {
    long readMaxFromIOStat = (long) IOStat.getMaxReadPerSec(devName) * 1024;
    long readFromIOStat = (long) (IOStat.getDeviceReadPerSec(devName) * 1024);
    long writeFromIOStat = (long) (IOStat.getDeviceWritePerSec(devName) * 1024);
    long totalReadUsed = rootThrottler.getActualRead();
    // Caps the measured read usage at the device's reported maximum read rate, which is scaled by
    // 1024 like the other IOStat figures.
    totalReadUsed = totalReadUsed < readMaxFromIOStat ? totalReadUsed : readMaxFromIOStat;
    long totalWriteUsed = rootThrottler.getActualWrite();
    long totalUsed = totalReadUsed + totalWriteUsed;
    
    float loadLevel = evaluateDiskLoad(devName);
    
    // Only busy intervals feed the window, which by default means a utilisation of at least 95, so
    // its average tracks what the disk delivers when it is saturated.
    if (loadLevel >= diskBusyCriticalLevel) {
      fullBwFromStat.get(devName).record(totalUsed);
      fullBwFromIOStat.get(devName).record(readFromIOStat + writeFromIOStat);
    }
    
    // Divides the window count by counterSize to give a bandwidth estimate per interval.
    long fullBw = fullBwFromStat.get(devName).getCount() / counterSize;
    
    fullBw = fullBw > totalUsed ? fullBw : totalUsed; //ensure fullBw is larger than totalUsed at least
    
    // With the default factor of 1.2, a fullBw of 80M yields 96M; results below the guaranteed
    // bandwidth (50M by default) are raised to it.
    long newBandwidth = (long) (fullBw * relaxFactor);
    newBandwidth = newBandwidth > diskGuaranteedBandwidth ? newBandwidth : diskGuaranteedBandwidth;
    
    if (LOG.isDebugEnabled() || debugMode) {
      // Logs only while the root throttler has leaf throttlers.
      if (rootThrottler.getLeafThrottlersCount() != 0) {
        LOG.info("diskLoad: " + loadLevel + ", " +
            "TotalWrite: " + totalWriteUsed + ", " +
            "TotalRead: " + totalReadUsed + ", " +
            "newBandwidth: " + newBandwidth);
      }
    }
    
    return newBandwidth;
  }
}
