package org.apache.hadoop.hdfs.server.datanode.fsdataset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.util.DirToDev;
import org.apache.hadoop.io.IOStat;
import org.apache.hadoop.util.DiskChecker;

/**
 * This balances the load among disks. When the datanode is writing blocks,
 * it prefers volumes with low IO load over volumes with high IO load, and
 * thus tends towards a balanced data placement.
 * 
 * Note: 
 * To consider IO load number of disks should be more than 1.
 */
public class IOLoadBalanceVolumeChoosingPolicy<V extends FsVolumeSpi>
    extends AvailableSpaceVolumeChoosingPolicy<V> {
  private static final Log LOG = LogFactory
      .getLog(IOLoadBalanceVolumeChoosingPolicy.class);
  private final Random randomValue;
  private int ioUtilizationThreshold;
  private float ioAwaitFactor;
  private float ioLoadBalancedPreferencePercent;
  private Configuration conf;
  /** The device under each volume's base directory, resolved once as DiskIOTuner does. */
  private final Map<String, String> devices = new ConcurrentHashMap<String, String>();

  /**
   * Takes the Random used to pick between the low and high load groups, so a seeded Random makes
   * the choices repeatable.
   */
  IOLoadBalanceVolumeChoosingPolicy(Random randomValue) {
    this.randomValue = randomValue;
  }
  
  public IOLoadBalanceVolumeChoosingPolicy() {
    this(new Random());
  }
  
  @Override
  public synchronized void setConf(Configuration conf) {
    super.setConf(conf);
    this.conf = conf;
    ioUtilizationThreshold = conf.getInt(
        "dfs.datanode.io.utilization.threshold",
        80);

    ioAwaitFactor = conf.getFloat(
        "dfs.datanode.io.await.factor",
        2.0f);

    ioLoadBalancedPreferencePercent = conf.getFloat("dfs.datanode.io.load.balance.choosing.policy.balanced.load.preference.fraction",
        0.75f);
    
    LOG.info(
        "IO load balance volume choosing policy initialized: " 
            + "dfs.datanode.io.utilization.threshold" + " = "
            + ioUtilizationThreshold + ", " + "dfs.datanode.io.await.factor" + " = " + ioAwaitFactor + ", "
            + "dfs.datanode.io.load.balance.choosing.policy.balanced.load.preference.fraction" 
            + " = " + ioLoadBalancedPreferencePercent);
    
    // Out-of-range fractions are only logged and kept as they are. Above 1.0 the high load weight
    // (1 - fraction) turns negative.
    if (ioLoadBalancedPreferencePercent > 1.0) {
      LOG.warn("The value of "
          + "dfs.datanode.io.load.balance.choosing.policy.balanced.load.preference.fraction"
          + " is greater than 1.0 but should be in the range 0.0 - 1.0");
    }

    if (ioLoadBalancedPreferencePercent < 0.5) {
      LOG.warn("The value of "
          + "dfs.datanode.io.load.balance.choosing.policy.balanced.load.preference.fraction"
          + " is less than 0.5 so volumes with high io load disk will "
          + "receive more block allocations");
    }
  }
  
  @Override
  public synchronized Configuration getConf() {
    return null;
  }

  /**
   * Each group keeps its own round-robin state, so picks from one group never move the rotation of
   * the other.
   */
  private final VolumeChoosingPolicy<V> roundRobinPolicyHighIOLoad =
      new RoundRobinVolumeChoosingPolicy<V>();

  private final VolumeChoosingPolicy<V> roundRobinPolicyLowIOLoad =
      new RoundRobinVolumeChoosingPolicy<V>();

  @Override
  public synchronized V chooseVolume(final List<V> volumes,
      final long replicaSize, final String storageId) throws IOException {
    return chooseVolumeConsiderIOLoad(volumes, replicaSize, storageId);
  }

  /**
   * The utilisation and await of the device under the volume's base directory, from IOStat; 0
   * where the device is not known.
   */
  private int getIOUtilization(V volume) {
    return (int) IOStat.getDeviceUtils(getDevice(volume));
  }

  private int getIOAwait(V volume) {
    return (int) IOStat.getDeviceAwait(getDevice(volume));
  }

  private String getDevice(V volume) {
    String dir = volume.getBaseURI().getPath();
    String device = devices.get(dir);
    if (device == null) {
      device = DirToDev.resolveMountedDevice(dir, conf);
      if (device != null) {
        devices.put(dir, device);
      }
    }
    return device;
  }

  /**
   * Splits the volumes into high and low IO load groups. A volume counts as
   * high load when its IO utilization exceeds the threshold and its IO await
   * exceeds the average await times the await factor. A volume is then picked
   * round-robin from one of the groups, with the low load group being chosen
   * with a probability weighted by the preference fraction.
   */
  private synchronized V chooseVolumeConsiderIOLoad(final List<V> volumes,
    final long replicaSize, final String storageId) throws IOException {

    // An empty volume list fails here, before any averaging or splitting is done.
    if (volumes.size() < 1) {
      throw new DiskChecker.DiskOutOfSpaceException("No more available volumes");
    }

    V chosenVolume = null;
    int avgIOAwait = getAvgIOAwait(volumes);

    List<V> highLoadVolumes = new ArrayList<>();
    List<V> lowLoadVolumes = new ArrayList<>();

    for(V volume : volumes) {
      // A volume counts as high load only if both limits are exceeded. Example: awaits 2, 4 and 12
      // give an integer average of 6; with factor 2.0 the limit is 12, and 12 is not above it, so
      // that volume stays low load.
      if(getIOUtilization(volume) > ioUtilizationThreshold &&
          getIOAwait(volume) > avgIOAwait * ioAwaitFactor) {
        highLoadVolumes.add(volume);
      } else {
        lowLoadVolumes.add(volume);
      }
    }
    
    
    // Each low load volume weighs the fraction and each high load volume weighs 1 - fraction.
    // Example: 3 low, 1 high and 0.75 give 2.25 / (2.25 + 0.25) = 0.9, so the low group is chosen
    // 90% of the time.
    float preferencePercentScaler = (lowLoadVolumes.size() * ioLoadBalancedPreferencePercent) +
        (highLoadVolumes.size() * (1.0f - ioLoadBalancedPreferencePercent));
    float scaledPreferencePercent = (lowLoadVolumes.size() * ioLoadBalancedPreferencePercent) / preferencePercentScaler;

    // With no high load volumes the low group is taken without using the ratio, which could be 0/0
    // there. Any comparison with NaN is false, so a NaN ratio falls through to the high group.
    if ((highLoadVolumes.size() == 0) || (randomValue.nextFloat() < scaledPreferencePercent)) {
      chosenVolume = roundRobinPolicyLowIOLoad.chooseVolume(lowLoadVolumes, replicaSize, storageId);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Volumes are not load balanced. Selecting " + chosenVolume + 
            " from low io load volumes for write of block size " + replicaSize);
      }
    } else {
      chosenVolume = roundRobinPolicyHighIOLoad.chooseVolume(highLoadVolumes, replicaSize, storageId);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Volumes are not load balanced. Selecting " + chosenVolume + 
            " from high io load volumes for write of block size " + replicaSize);
        }
    }

    return chosenVolume;
  }

  /**
   * Uses integer division, so the average truncates. An empty list gives 0.
   */
  private int getAvgIOAwait(final List<V> volumes) {
    int avgIOAwait = 0, totalIOAwait = 0;
    for(V volume : volumes) {
      totalIOAwait += getIOAwait(volume);
    }
    if(volumes.size() != 0) {
      avgIOAwait = totalIOAwait / volumes.size();
    }
    return avgIOAwait;
  }

}
