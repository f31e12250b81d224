/*
 * Feeds IOStat text in the /proc/diskstats format with a timestamp in milliseconds and checks the
 * figures it derives from the last two samples of each device. A device needs two samples before
 * it shows any rate. Unknown, null or malformed entries read as unsupported or zero.
 */
package org.apache.hadoop.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestIOStat {
  @Test
  public void testFiguresComeFromTheLastTwoSamples() {
    // fields: reads, merged, sectors read, ms reading, writes, merged, sectors written, ms writing,
    // in flight, ms doing IO, weighted ms
    IOStat.update(" 253 0 tvda 100 0 2000 50 10 0 400 30 0 100 80\n"
        + "253 1 tvda1 0 0 0 0 0 0 0 0 0 0 0\n", 10000);
    assertTrue(IOStat.isDeviceSupported("tvda"));
    // One sample gives no interval, so utilization is still 0.
    assertEquals(0f, IOStat.getDeviceUtils("tvda"), 0f);
    IOStat.update("253 0 tvda 110 0 6096 110 20 0 2448 70 0 600 80\n", 12000);
    // Over 2000 ms, 500 busy ms give 25%; 100 ms of I/O over 20 requests gives a 5 ms await; and
    // 4096 and 2048 sectors of 512 bytes give 1024 and 512 KiB per second.
    assertEquals(25f, IOStat.getDeviceUtils("tvda"), 0.001f);
    assertEquals(5f, IOStat.getDeviceAwait("tvda"), 0.001f);
    assertEquals(1024f, IOStat.getDeviceReadPerSec("tvda"), 0.001f);
    assertEquals(512f, IOStat.getDeviceWritePerSec("tvda"), 0.001f);
    IOStat.update("253 0 tvda 110 0 6096 110 20 0 2448 70 0 2600 80\n", 14000);
    assertEquals(100f, IOStat.getDeviceUtils("tvda"), 0.001f);
    // With no new requests, await and read rate are 0 while 2000 busy ms give 100%; the maximum
    // read rate keeps the earlier 1024.
    assertEquals(0f, IOStat.getDeviceAwait("tvda"), 0f);
    assertEquals(0f, IOStat.getDeviceReadPerSec("tvda"), 0f);
    assertEquals(1024f, IOStat.getMaxReadPerSec("tvda"), 0.001f);
  }

  @Test
  public void testUnknownDevice() {
    // Lines with too few fields are skipped, so tsdz never becomes a known device.
    IOStat.update("short line\n8 0 tsdz 1 2\n", 1000);
    assertFalse(IOStat.isDeviceSupported("tsdz"));
    assertFalse(IOStat.isDeviceSupported("nosuchdevice"));
    assertFalse(IOStat.isDeviceSupported(null));
    assertEquals(0f, IOStat.getDeviceUtils("nosuchdevice"), 0f);
    assertEquals(0f, IOStat.getDeviceAwait(null), 0f);
  }
}
