/*
 * Checks a volume choosing policy that picks among volumes by the IO load of their devices as well
 * as by free space. Each mocked volume gets a base URI on a device of its own, a matching line in
 * a mounts file, and two static IOStat samples taken 1000 ms apart. initPolicy points the policy's
 * directory-to-device resolver at that file. The mounts file and the device counter are static and
 * only ever added to, so each volume across all tests in the class gets a distinct device.
 */
package org.apache.hadoop.hdfs.server.datanode.fsdataset;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.util.DirToDev;
import org.apache.hadoop.io.IOStat;
import org.apache.hadoop.test.GenericTestUtils;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Assert;
import org.junit.Test;

public class TestIOLoadBalanceVolumeChoosingPolicy {

  /**
   * Builds a fresh Configuration on every call and applies it through setConf, so calling it again
   * on the same policy replaces both fractions, as testThreeUnIObalancedVolumes does.
   */
  private static void initPolicy(VolumeChoosingPolicy<FsVolumeSpi> policy,
      float balancedPreferencePercent, float ioloadBalancedPreferencePercent) {

    Configuration conf = new Configuration();

    // Every mocked volume reports 3 MB free, so their free space differs by 0, well inside this 1
    // MB threshold, and the choice comes down to IO load.
    conf.setLong(DFSConfigKeys.DFS_DATANODE_AVAILABLE_SPACE_VOLUME_CHOOSING_POLICY_BALANCED_SPACE_THRESHOLD_KEY, 1024 * 1024);
    conf.setFloat(DFSConfigKeys.DFS_DATANODE_AVAILABLE_SPACE_VOLUME_CHOOSING_POLICY_BALANCED_SPACE_PREFERENCE_FRACTION_KEY, balancedPreferencePercent);
    conf.setFloat("dfs.datanode.io.load.balance.choosing.policy.balanced.load.preference.fraction", ioloadBalancedPreferencePercent);

    // Turns on mount lookup against MOUNTS, so a volume's base directory such as /iotest0 resolves
    // to /dev/iotest0 and its diskstats.
    conf.setBoolean(DirToDev.RESOLVER_ENABLED_KEY, true);
    conf.set(DirToDev.MOUNTS_FILE_KEY, MOUNTS.getAbsolutePath());
    ((Configurable) policy).setConf(conf);
  }

  /**
   * Only appended to here, so lines from earlier volumes stay and later lookups still find every
   * device.
   */
  private static final File MOUNTS =
      new File(GenericTestUtils.getTestDir(), "TestIOLoadBalanceVolumeChoosingPolicy.mounts");
  private static int devices = 0;

  /**
   * Mounts a device of its own at the volume's base directory, and gives the device, through two
   * diskstats samples a second apart, the IO utilization (%) and await (ms) that the policy reads.
   */
  private static void setIOLoad(FsVolumeSpi volume, int utilization, int await)
      throws IOException {
    // The first call yields iotest0, then iotest1, and so on; the counter keeps names unique
    // across tests.
    String device = "iotest" + devices++;
    when(volume.getBaseURI()).thenReturn(new File("/" + device).toURI());
    Files.write(MOUNTS.toPath(), Collections.singletonList("/dev/" + device + " /" + device
        + " ext4 rw 0 0"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    // Baseline sample with every counter at zero, at time 0.
    IOStat.update("8 0 " + device + " 0 0 0 0 0 0 0 0 0 0 0", 0);
    // In diskstats order this is 1 read taking await ms and utilization*10 ms busy over 1000 ms.
    // For example, 90 gives 900 ms busy, which is 90% utilization, and an await of 20 ms per read.
    IOStat.update("8 0 " + device + " 1 0 0 " + await + " 0 0 0 0 0 " + utilization * 10 + " 0",
        1000);
  }

  @Test(timeout=60000)
  public void testTwoLowIObalancedVolumes() throws Exception {
    @SuppressWarnings("unchecked")
    final IOLoadBalanceVolumeChoosingPolicy<FsVolumeSpi> policy =
        (IOLoadBalanceVolumeChoosingPolicy<FsVolumeSpi>) ReflectionUtils.newInstance(
            IOLoadBalanceVolumeChoosingPolicy.class, null);
    initPolicy(policy, 1.0f, 1.0f);

    final List<FsVolumeSpi> volumes = new ArrayList<FsVolumeSpi>();
    for (int i = 0; i < 2; i++) {
      FsVolumeSpi volume = mock(FsVolumeSpi.class);
      when(volume.getAvailable()).thenReturn(3 * 1024 * 1024L);
      setIOLoad(volume, 10, 2);

      volumes.add(volume);
    }

    // Equal space and equal load, so the policy is expected to alternate between the two volumes,
    // starting with the first.
    Assert.assertEquals(volumes.get(0), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(1), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(0), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(1), policy.chooseVolume(volumes, 100, null));

  }

  @Test(timeout=60000)
  public void testThreeUnIObalancedVolumes() throws Exception {
    @SuppressWarnings("unchecked")
    final IOLoadBalanceVolumeChoosingPolicy<FsVolumeSpi> policy =
        (IOLoadBalanceVolumeChoosingPolicy<FsVolumeSpi>) ReflectionUtils.newInstance(
            IOLoadBalanceVolumeChoosingPolicy.class, null);
    final List<FsVolumeSpi> volumes = new ArrayList<FsVolumeSpi>();
    volumes.add(mock(FsVolumeSpi.class));
    when(volumes.get(0).getAvailable()).thenReturn(3 * 1024 * 1024L);
    // Volume 0 is heavily loaded (90%, 20 ms); volumes 1 and 2 are light and identical.
    setIOLoad(volumes.get(0), 90, 20);

    volumes.add(mock(FsVolumeSpi.class));
    when(volumes.get(1).getAvailable()).thenReturn(3 * 1024 * 1024L);
    setIOLoad(volumes.get(1), 10, 2);

    volumes.add(mock(FsVolumeSpi.class));
    when(volumes.get(2).getAvailable()).thenReturn(3 * 1024 * 1024L);
    setIOLoad(volumes.get(2), 10, 2);

    initPolicy(policy, 1.0f, 1.0f);

    // With a load preference of 1.0 the heavy volume 0 is never picked, and the two light volumes
    // alternate.
    Assert.assertEquals(volumes.get(1), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(2), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(1), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(2), policy.chooseVolume(volumes, 100, null));

    // A load preference of 0.0 reverses the choice to the higher-loaded group, which here holds
    // only volume 0, so it wins every time.
    initPolicy(policy, 1.0f, 0.0f);

    Assert.assertEquals(volumes.get(0), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(0), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(0), policy.chooseVolume(volumes, 100, null));
    Assert.assertEquals(volumes.get(0), policy.chooseVolume(volumes, 100, null));
  }

  private static final int RANDOMIZED_ITERATIONS = 10000;
  private static final float RANDOMIZED_ERROR_PERCENT = 0.05f;
  /**
   * Largest allowed gap, in selections, between the scaled high-load count and the low-load count.
   */
  private static final long RANDOMIZED_ALLOWED_ERROR = 500L;

  @Test(timeout=60000)
  public void randomizedTest2() throws Exception {
    doRandomizedTest(0.75f, 1, 5);
  }

  @Test(timeout=60000)
  public void randomizedTest4() throws Exception {
    doRandomizedTest(0.9f, 1, 5);
  }

  /*
   * Ensure that we randomly select the lesser-loaded volume with appropriate
   * probability.
   */
  public void doRandomizedTest(float ioLoadBalancePreferencePercent,
      int highIOLoadVolumes, int lowIOLoadVolumes) throws Exception {
    // A fixed seed makes the 10000 random choices the same on every run.
    final Random random = new Random(123);
    @SuppressWarnings("unchecked")
    final IOLoadBalanceVolumeChoosingPolicy<FsVolumeSpi> policy = new IOLoadBalanceVolumeChoosingPolicy<FsVolumeSpi>(random);

    final List<FsVolumeSpi> volumes = new ArrayList<FsVolumeSpi>();
    // High loaded volumes
    for (int i = 0; i < highIOLoadVolumes; i++) {
      FsVolumeSpi volume = mock(FsVolumeSpi.class);
      when(volume.getAvailable()).thenReturn(3 * 1024 * 1024L);
      // 95% utilization and 80 ms await put these volumes clearly above the low-loaded ones (10%,
      // 2 ms).
      setIOLoad(volume, 95, 80);

      volumes.add(volume);
    }

    // Low loaded volumes
    for (int i = 0; i < lowIOLoadVolumes; i++) {
      FsVolumeSpi volume = mock(FsVolumeSpi.class);
      when(volume.getAvailable()).thenReturn(3 * 1024 * 1024L);
      setIOLoad(volume, 10, 2);

      volumes.add(volume);
    }

    initPolicy(policy, 1.0f, ioLoadBalancePreferencePercent);

    long highIOLoadVolumeSelected = 0;
    long lowIOLoadVolumeSelected = 0;
    // For a preference of 0.75 the expected ratio is 0.75 / 0.25 = 3. If the high-loaded volume
    // was picked 1000 times, the first low-loaded volume must have been picked about 3000 times,
    // give or take 500.
    for (int i = 0; i < RANDOMIZED_ITERATIONS; i++) {
      FsVolumeSpi volume = policy.chooseVolume(volumes, 100, null);
      for (int j = 0; j < volumes.size(); j++) {
        // Note how many times the first high-loaded volume was chosen
        if (volume == volumes.get(j) && j == 0) {
          highIOLoadVolumeSelected++;
        }
        // Note how many times the first low-loaded volume was chosen
        if (volume == volumes.get(j) && j == highIOLoadVolumes) {
          // The index equals highIOLoadVolumes because the high-loaded volumes come first in the
          // list; with one of them this is index 1.
          lowIOLoadVolumeSelected++;
          break;
        }
      }
    }

    // Calculate the expected ratio of the first volume being chosen to the
    // second (random) volume being chosen, based on the provided prefrence.
    // The preference should represent the expected probability that the lower
    // loaded volume, between the two, is chosen.
    float expectedSelectionRatio = ioLoadBalancePreferencePercent / (1 - ioLoadBalancePreferencePercent);

    // Since we know how many times the first and second volume were chosen, we
    // can confirm if the ratio they were chosen was consistent with the target
    // ratio, within an allowable margin of error.
    GenericTestUtils.assertValueNear((long) (highIOLoadVolumeSelected * expectedSelectionRatio),
        lowIOLoadVolumeSelected, RANDOMIZED_ALLOWED_ERROR);
  }
}
