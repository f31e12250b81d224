/*
 * Keeps, for each mounted device, a tree of bandwidth throttlers that mirrors the user hierarchy
 * from UsersManager, and runs a background thread that splits each device's bandwidth again, from
 * the root throttler down, every tuning period. Volumes are first resolved to devices and
 * registered, which gives the device a window mover, tells the evaluator about it and tries to
 * build the root and default-queue coordinators. createBwThrottlerForUser then attaches
 * per-transfer leaf throttlers, creating any missing ancestor coordinators on the way. No
 * throttler is created until start() has set isWorking. The evaluator, chosen by configuration,
 * supplies the bandwidth figure used in each tuning round and given to new parentless throttlers.
 * Per-user settings and usage are exposed through an MBean and a metrics callback.
 */
package org.apache.hadoop.hdfs.server.datanode;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.datanode.fsdataset.FsVolumeReference;
import org.apache.hadoop.hdfs.server.datanode.users.User;
import org.apache.hadoop.hdfs.server.datanode.users.UsersManager;
import org.apache.hadoop.hdfs.util.DirToDev;
import org.apache.hadoop.hdfs.util.throttler.DataTransferThrottler;
import org.apache.hadoop.hdfs.util.throttler.ThrottleType;
import org.apache.hadoop.hdfs.util.throttler.ThrottlersCoordinator;
import org.apache.hadoop.hdfs.util.throttler.TunableThrottler;
import org.apache.hadoop.metrics2.MetricsCollector;
import org.apache.hadoop.metrics2.MetricsRecordBuilder;
import org.apache.hadoop.metrics2.lib.Interns;
import org.apache.hadoop.metrics2.util.CollectiveSlideWindowsMover;
import org.apache.hadoop.metrics2.util.MBeans;
import org.apache.hadoop.metrics2.util.SlideWindowCounter;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * The DiskIOTuner monitors the actual disk IO being used and periodically tunes
 * its throttlers. The available bandwidth of each underlying device is obtained
 * from a configurable DiskIOEvaluator.
 */
public class DiskIOTuner implements DiskIOTunerMBean {
  static final private Log LOG = LogFactory.getLog(DiskIOTuner.class);

  public static long DISK_BANDWIDTH_GUARANTEE;

  /**
   * Static cache shared by all instances, mapping a volume's storage directory path to its
   * resolved device; resolveDevice fills it.
   */
  private static Map<String, String> dirToDevMap =
      new ConcurrentHashMap<String, String>();

  // device-User-Throttler
  private Map<String, Map<User, ThrottlersCoordinator>> throttlersInfo =
      new ConcurrentHashMap<String, Map<User, ThrottlersCoordinator>>();

  /**
   * Concurrent map. It is written only inside the synchronized registerFsVolume(String).
   */
  private Map<String, CollectiveSlideWindowsMover> windowsMoverMap =
      new ConcurrentHashMap<String, CollectiveSlideWindowsMover>();
  /**
   * Maps a client name to its slide-window counter so that throttlers of the same client can share
   * one. A WeakHashMap is not thread-safe, so every access is made inside synchronized
   * (countersCache).
   */
  private Map<String, SlideWindowCounter> countersCache =
      new WeakHashMap<String, SlideWindowCounter>();
  private UsersManager manager;
  private User rootUser;
  private Thread tuner;
  /**
   * Volatile so the tuner thread sees the flag set by stop() on its next loop check.
   */
  private volatile boolean shouldStop = false;

  /**
   * These statics are rewritten by every reloadConfig call, so the values loaded last apply to all
   * instances.
   */
  public static long DISK_TUNER_SLEEP_INTERVAL;
  public static long THROTTLER_CONTROL_PERIOD_MS;

  private DiskIOEvaluator evaluator;

  /**
   * Gate for throttler creation: start() sets it after the thread is running, and an interrupt of
   * the tuner thread or setWorking clears it.
   */
  private AtomicBoolean isWorking = new AtomicBoolean(false);

  private static final String WEIGHT = "weight";
  private static final String MIN = "min";
  private static final String MAX = "max";
  private static final String ALLOCATED = "allocated";
  private static final String ACTUAL_USED = "used";
  private static final String ACTUAL_READ = "read";
  private static final String ACTUAL_WRITE = "write";
  private ObjectName beanName;

  private Configuration conf;

  /**
   * Fails with a RuntimeException, through reloadConfig, if the configured evaluator class is
   * missing or does not implement DiskIOEvaluator.
   */
  DiskIOTuner(Configuration conf) {

    UsersManager manager = UsersManager.getInstance(conf);
    this.manager = manager;
    this.rootUser = manager.getRoot();
    this.conf = conf;
    reloadConfig();
  }

  /**
   * Defaults are a 200 ms tuning period and a 10 ms throttler control period. Each call also
   * creates a fresh evaluator instance from the configured class name and replaces the current
   * one.
   */
  private synchronized void reloadConfig() {
    DISK_TUNER_SLEEP_INTERVAL = conf.getLong("dfs.datanode.disk-io-tuning-period.ms", 200);
    THROTTLER_CONTROL_PERIOD_MS = conf.getLong("dfs.datanode.throttler-control-period.ms", 10); 

    LOG.info("Added/Refreshed conf: "
            + "dfs.datanode.disk-io-tuning-period.ms: " 
            + DISK_TUNER_SLEEP_INTERVAL 
            + ", "
            + "dfs.datanode.throttler-control-period.ms"
            + ": "
            + THROTTLER_CONTROL_PERIOD_MS);
            
    String evaluatorName =
        conf.get(
            "dfs.datanode.disk-io-evaluator",
            "org.apache.hadoop.hdfs.server.datanode.DefaultDiskIOEvaluator");

    try {
      Class<?> evaluatorClazz = Class.forName(evaluatorName);

      if ((evaluatorClazz != null)
          && (DiskIOEvaluator.class.isAssignableFrom(evaluatorClazz))) {
        this.evaluator =
            (DiskIOEvaluator) ReflectionUtils.newInstance(evaluatorClazz, conf);
      } else {
        throw new RuntimeException("Class " + evaluatorName
            + " is not instance of "
            + DiskIOEvaluator.class.getCanonicalName());
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Could not instantiate: " + evaluatorName
          + ", please check your environment.");
    }
  }

  /**
   * If no device can be resolved, only a warning is logged and nothing is registered, so transfers
   * on that volume get no device throttlers.
   */
  public void registerFsVolume(FsVolumeReference volumeRef) {
    Preconditions.checkNotNull(volumeRef);
    String device = resolveDevice(volumeRef,conf);
    if (device != null) {
      registerFsVolume(device);
      LOG.info("Add device: " + device + " which is the mount point of Volume: "
          + volumeRef.getVolume().getBaseURI().getPath());
    } else {
      LOG.warn(
          "Cannot determine the mounted device of volume: " + volumeRef.getVolume().getBaseURI().getPath() +
          ", it may because hdfs cannot" + 
          " determine the mounted device of the directory. Check that: " +
          "1) if 'dfs.datanode.mounted-device-resolver.enabled' is true;" +
          " 2) if you have enable 'iostat.enabled' and you have iostat " +
          "installed on your system; 3) if you are using ram-disk. Now " +
          "stop to isolate the I/O of the device.");
    }
  }

  /**
   * Repeated calls for one device keep the existing mover and throttler map, but the evaluator's
   * registerDevice is called every time.
   */
  @VisibleForTesting
  synchronized void registerFsVolume(String device) {

    if (!windowsMoverMap.containsKey(device)) {
      CollectiveSlideWindowsMover mover =
          new CollectiveSlideWindowsMover(ThrottlersCoordinator.windowSize,
              ThrottlersCoordinator.unit, ThrottlersCoordinator.slices);
      mover.threadAutoDie(-1);
      windowsMoverMap.put(device, mover);
    }

    // Must come before any throttler creation, because createBwThrottlerForUser returns null for a
    // device the evaluator does not support.
    evaluator.registerDevice(device);
    if (!throttlersInfo.containsKey(device)) {

      Map<User, ThrottlersCoordinator> deviceThrottlers =
          new ConcurrentHashMap<User, ThrottlersCoordinator>();
      // The map is stored before the root is created because createBwThrottlerForUser returns null
      // for a device with no map. If creating the root fails, for example before start(), the
      // device keeps an empty map and later leaf creation builds the missing coordinators lazily.
      throttlersInfo.put(device, deviceThrottlers);

      if (createBwThrottlerForUser(device, this.rootUser, false, null, ThrottleType.GENERAL, null) == null) {
        LOG.info("The root io throttler of " + device + " doesn't created. "
            + "This may because the DiskIOTuner may have stopped.");
      } else {

        // The default queue is created only once the root exists, so its coordinator can register
        // under the root.
        createBwThrottlerForUser(device, manager.getDefaultQueue(), false, null, ThrottleType.GENERAL, null);
      }
    }
  }

  /**
   * 
   * @param device
   *          The mounted device of the volume
   * @param user
   *          The owner of the throttler
   * @param isLeaf
   *          Whether or not this throttler is a leaf
   * @param clientName
   *          If we want this throttler to have a slide-window counter then put
   *          the client name
   * @param type
   *          The type of the throttler
   * @param ioWeight The io weight of the throttler
   * @return The newly created throttler. Noted that this method will
   *         automatically find out who is it's parent so that it can register
   *         to it's parent. However, should our disk-tuner have self-braked
   *         then it may fail to find a suitable throttler and return a null
   *         value. Once returned such value, the upper application will not be
   *         able to create a throttler for the user.
   */
  public TunableThrottler createBwThrottlerForUser(String device, User user,
      boolean isLeaf, String clientName, ThrottleType type, String ioWeight) {

    // Returns null unless the tuner is working, the device is non-null and the evaluator supports
    // it.
    if (isWorking.get() && device != null &&
        evaluator.ifDeviceSupported(device)) {
      TunableThrottler throttler = null;
      TunableThrottler parentThrottler = null;

      User.UserIOSettings ioSettings = user.getUsersIOSettings();
      // A parentless throttler gets its real figure at the end of this method; all others get
      // theirs in later tuning rounds.
      long bandwidth = 1; // just a stub, this is useless

      Map<User, ThrottlersCoordinator> deviceThrottlers =
          throttlersInfo.get(device);

      if (deviceThrottlers == null) {
        LOG.warn("Trying to create a throttler for an un-registered volume, the device of which is: "
            + device);
        return null;
      }

      // A leaf is a DataTransferThrottler for one transfer, always registered under the
      // coordinator of its own user.
      if (isLeaf) {

        throttler = new DataTransferThrottler(bandwidth, user, type);
        DataTransferThrottler throttlerRef = (DataTransferThrottler) throttler;
        throttlerRef.setBurstExtension(3);
        throttlerRef.setControlPeriod(THROTTLER_CONTROL_PERIOD_MS);
        // A non-empty ioWeight overrides the user's configured weight, and the same string is kept
        // on the leaf as its flag for the stats keys.
        setIOSettingsForThrottler(throttlerRef, ioSettings, type, ioWeight);
        throttlerRef.setIOWeight(ioWeight);
        SlideWindowCounter counter = null;
        // A named client reuses its cached counter. For example, a second WRITE throttler for
        // client "c" shares the first one's counter object. A READ throttler instead gets a new
        // counter built from the cached one, and that new counter replaces the cache entry. A null
        // clientName always gets a new counter that is not cached.
        synchronized (countersCache) {
        if (clientName != null) {
          counter = countersCache.get(clientName);
        }
        if (counter == null) {

          counter =
              new SlideWindowCounter(ThrottlersCoordinator.windowSize, ThrottlersCoordinator.unit, false,
                  ThrottlersCoordinator.slices);
          if (clientName != null) {
            countersCache.put(clientName, counter);
          }

        } else {
          if (type == ThrottleType.READ) {
            counter = new SlideWindowCounter(counter);
            if (clientName != null) {
              countersCache.put(clientName, counter);
            }
          }
        }
        }
        throttlerRef.setCounter(counter);

        // If the user has no coordinator on this device yet, one is built recursively, and that
        // call in turn builds any missing ancestors up to the root.
        parentThrottler = deviceThrottlers.get(user);
        if (parentThrottler == null) {
          parentThrottler =
              createBwThrottlerForUser(device, user, false, null, ThrottleType.GENERAL, ioWeight);
        }
        parentThrottler.registerThrottler(throttlerRef);
      } else {
        // Coordinators share the device's window mover and are stored in the device map before the
        // parent is looked up.
        throttler = new ThrottlersCoordinator(bandwidth, user);
        ((ThrottlersCoordinator) throttler).setSlideWindowsMover(windowsMoverMap
            .get(device));
        deviceThrottlers.put(user, (ThrottlersCoordinator) throttler);
        setIOSettingsForThrottler(throttler, ioSettings, type, ioWeight);
        
        // The coordinator registers under its parent user's coordinator, creating that parent
        // first if needed. A parentless user other than "root" is logged as an error but is still
        // kept as a top-level throttler.
        if (user.getParent() != null) {
          parentThrottler = deviceThrottlers.get(user.getParent());
          if (parentThrottler == null) {

            parentThrottler =
                createBwThrottlerForUser(device, user.getParent(), false, null, ThrottleType.GENERAL, ioWeight);
          }
          parentThrottler.registerThrottler(throttler);
        } else {
          if (!user.getName().equals("root")) {
            LOG.error("Inner error: trying to create a throttler for a invalid user which doesn't has parent but is not root:"
                + user);
          }
        }
      }
      // Only a parentless coordinator gets here with no parent, so it takes the evaluator's
      // bandwidth directly as its fair share, dynamic share and bandwidth. Children wait for the
      // tuner to assign theirs.
      if (parentThrottler == null) {
        throttler.updateFairShare(evaluator.obtainCurrentBandwidth(device,
            throttler));
        throttler.updateDynamicShare(evaluator.obtainCurrentBandwidth(device,
            throttler));
        throttler.setBandwidth(evaluator.obtainCurrentBandwidth(device,
            throttler));
      }
      return throttler;
    }

    return null;
  }

  /**
   * A null result is not cached, so resolution is tried again on the next call, and an empty
   * cached entry is also resolved again.
   */
  public static String resolveDevice(FsVolumeReference volumeRef,Configuration conf) {
    String storageDir = volumeRef.getVolume().getBaseURI().getPath();
    String dev = dirToDevMap.get(storageDir);
    if (dev == null || dev.equals("")) {
      dev = DirToDev.resolveMountedDevice(storageDir, conf);
      if (dev == null) {
        return null;
      } else {
        dirToDevMap.put(storageDir, dev);
      }
    }
    return dev;
  }

  /**
   * A non-numeric ioWeight makes Integer.parseInt throw NumberFormatException. Guaranteed and
   * limit always come from the user's settings.
   */
  private void setIOSettingsForThrottler(TunableThrottler throttler,
      User.UserIOSettings ioSettings, ThrottleType type, String ioWeight) {
    if (ioWeight != null && ioWeight.length() != 0) {
      throttler.setWeight(Integer.parseInt(ioWeight));
    } else {
      throttler.setWeight(ioSettings.getIOWeight());
    }
    throttler.setGuaranteed(ioSettings.getGuaranteed());
    throttler.setLimit(ioSettings.getLimit());
  }

  /**
   * Throws NullPointerException for a device that was never registered.
   */
  @VisibleForTesting
  TunableThrottler getThrottlerOfSpecUserAndDev(String device, User user) {
    return this.throttlersInfo.get(device).get(user);
  }

  /**
   * Each round visits every registered device but tunes only roots with at least one leaf
   * throttler. The bandwidth is read once and used for the fair share, dynamic share and tune
   * steps, after actual usage has been refreshed.
   */
  public void start() {
    tuner = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!shouldStop && !Thread.currentThread().isInterrupted()) {

          for (String device : throttlersInfo.keySet()) {
            TunableThrottler rootThrottler =
                throttlersInfo.get(device).get(rootUser);

            if (rootThrottler != null && rootThrottler.getLeafThrottlersCount() != 0) {

              long bandwidth = evaluator.obtainCurrentBandwidth(device, rootThrottler);
              rootThrottler.updateActualUsed();
              rootThrottler.updateFairShare(bandwidth);
              rootThrottler.updateDynamicShare(bandwidth);
              rootThrottler.tune(bandwidth);
            }
          }

          try {
            Thread.sleep(DISK_TUNER_SLEEP_INTERVAL);
          } catch (InterruptedException e) {
            // Clearing isWorking stops new throttlers from being created once the thread is
            // ending.
            isWorking.set(false);
            LOG.info("Thread "
                + Thread.currentThread().getName() + " interrupted, now exit.");
            // restore the flag so the loop condition ends the thread
            Thread.currentThread().interrupt();
          }
        }
      }
    });

    tuner.setName("Disk IO tuner");
    tuner.setDaemon(true);
    tuner.start();
    this.registerMBean();
    // Set last, so createBwThrottlerForUser calls made before start() returns still yield null.
    this.isWorking.set(true);
  }

  @VisibleForTesting
  void setWorking(boolean working) {
    this.isWorking.set(working);
  }

  /**
   * Waits at most one second for the thread, which normally exits within one sleep interval (200
   * ms by default). isWorking is left unchanged.
   */
  public void stop() {
    this.shouldStop = true;
    try {
      this.tuner.join(1000);
    } catch (InterruptedException e) {
    }
    this.unregisterMXBean();
  }

  public boolean isWorking() {
    return this.isWorking.get();
  }

  /**
   * Synchronized with registerFsVolume, so the device set does not change during a refresh. Only
   * the coordinators stored per device are visited, each with its own user.
   */
  public synchronized void refreshUserIOSettings() {
    conf.reloadConfiguration();
    this.reloadConfig();

    Set<String> devices = throttlersInfo.keySet();
    for (String device : devices) {
      Map<User, ThrottlersCoordinator> deviceThrottlers =
          throttlersInfo.get(device);
      for (Map.Entry<User, ThrottlersCoordinator> entry : deviceThrottlers
          .entrySet()) {
        entry.getValue().refreshUserIOSettings(entry.getKey());
      }
    }
    LOG.info("Refreshed users io settings for diskIOTuner.");
  }

  @Override
  public Map<String, Map<String, Map<String, Long>>> getAllUsersIOStats() {
    Map<String, Map<String, Map<String, Long>>> allStats =
        new HashMap<String, Map<String, Map<String, Long>>>();
    for (String device : throttlersInfo.keySet()) {
      Map<String, Map<String, Long>> userStats =
          new HashMap<String, Map<String, Long>>();
      allStats.put(device, userStats);
      for (User user : manager.getAllUsers()) {
        userStats.put(user.getName(), getUserIOStats(user.getName(), device));
      }
    }
    return allStats;
  }

  @Override
  public Map<String, Long> getUserIOStats(String userName, String device) {
    Map<String, Long> userIOStat = new LinkedHashMap<String, Long>();
    if (device != null && throttlersInfo.keySet().contains(device)) {

      User user = manager.getUser(userName);
      TunableThrottler userThrottler = null;
      if (user != null) {
        userThrottler = throttlersInfo.get(device).get(user);
      } else {
        LOG.warn("Unknown user: " + userName);
      }

      if (userThrottler != null) {

        userIOStat.put(WEIGHT, (long) userThrottler.getWeight());
        userIOStat.put(MIN, userThrottler.getGuaranteed());
        userIOStat.put(MAX, userThrottler.getLimit());
        userIOStat.put(ALLOCATED, userThrottler.getBandwidth());
        userIOStat.put(ACTUAL_USED, userThrottler.getActualUsed());
        userIOStat.put(ACTUAL_READ, userThrottler.getActualRead());
        userIOStat.put(ACTUAL_WRITE, userThrottler.getActualWrite());
      }
      processLeafThrottlers(userThrottler, userIOStat);
      return userIOStat;
    } else {
      LOG.warn("Null device name or non-exist device: " + device + " ");
    }
    return userIOStat;
  }

  private void processLeafThrottlers(TunableThrottler root,
      Map<String, Long> userIOStat) {
    if (root != null) {
      // Keys combine the stat name with the leaf's flag. For example, a leaf with flag "5" adds
      // "weight_with_flag_5", and an empty flag becomes "NO_FLAG". Leaves with the same flag
      // overwrite one another's entries, so the last one visited wins.
      for (TunableThrottler throttler : root.getSubThrottlers()) {
        if (throttler instanceof DataTransferThrottler) {
          String ioWeight = ((DataTransferThrottler) throttler).getIOWeight();
          if (ioWeight.equals("")) {
            ioWeight = "NO_FLAG";
          }
          userIOStat.put(WEIGHT + "_with_flag_" + ioWeight,
              (long) throttler.getWeight());
          userIOStat.put(ALLOCATED + "_with_flag_" + ioWeight,
              throttler.getBandwidth());
          userIOStat.put(ACTUAL_USED + "_with_flag_" + ioWeight,
              throttler.getActualUsed());
        }
      }
    }
  }

  private void registerMBean() {
    this.beanName = MBeans.register("DataNode", "DiskIOTuner", this);
  }

  /**
   * Clearing beanName makes repeated calls harmless.
   */
  private void unregisterMXBean() {
    if (this.beanName != null) {
      MBeans.unregister(this.beanName);
      this.beanName = null;
    }
  }

  /** Callback implementation for sub-class to generate metrics data. */
  @Override
  public void getMetrics(MetricsCollector collector, boolean all) {
    MetricsRecordBuilder builder =
        collector.addRecord(this.getClass().getName())
            .setContext("UsersIOStatus");

    int numOfReadThreads = 0;
    int numOfWriteThreads = 0;
    long currentReadSpeed = 0;
    long currentWriteSpeed = 0;
    // Counts and speeds are summed over the root throttlers of all registered devices into
    // node-wide gauges.
    for (String dev : throttlersInfo.keySet()) {
      TunableThrottler rootThrottler = throttlersInfo.get(dev).get(rootUser);
      numOfReadThreads += rootThrottler.getReadThrottlersCount();
      numOfWriteThreads += rootThrottler.getWriteThrottlersCount();

      currentReadSpeed += rootThrottler.getActualRead();
      currentWriteSpeed += rootThrottler.getActualWrite();

    }
    builder.addGauge(Interns.info("NumReadThreads", "number of read connections"),
        numOfReadThreads);
    builder.addGauge(Interns.info("NumWriteThreads", "number of write connections"),
        numOfWriteThreads);

    builder.addGauge(Interns.info("CurrentReadSpeed", "current read speed"),
        currentReadSpeed);
    builder.addGauge(Interns.info("CurrentWriteSpeed", "current write speed"),
        currentWriteSpeed);
  }

  Configuration getConf() {
    return this.conf;
  }

  /**
   * Devices are registered with this evaluator only by registerFsVolume calls made after the swap.
   */
  void setEvaluator(DiskIOEvaluator evaluator) {
    assert evaluator != null;
    this.evaluator = evaluator;
  }
}
