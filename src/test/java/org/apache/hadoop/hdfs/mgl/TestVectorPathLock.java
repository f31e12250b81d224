/*
 * Tests VectorPathLock, which uses a single row of slots for every depth. Counts that are
 * non-positive, or are among the tried values that are not powers of two, must be rejected. With
 * 16 slots, each path locks its own slot with S or X and each ancestor's slot with IS or IX,
 * listed in slot order. Paths whose slots coincide therefore share one lock entry.
 */
package org.apache.hadoop.hdfs.mgl;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings("SameParameterValue")
public class TestVectorPathLock {
    private static final int RANK = 4;
    private static final int N = 16;
    private static final int MASK = (N - 1);
    private static final String SEP = "/";

    @Test
    public void testPartitionCount() {
        Assert.assertThrows(IllegalArgumentException.class, () -> new VectorPathLock(Integer.MIN_VALUE, false));
        Assert.assertThrows(IllegalArgumentException.class, () -> new VectorPathLock(-1, false));
        Assert.assertThrows(IllegalArgumentException.class, () -> new VectorPathLock(0, false));
        for (int n : new int[] { 96, 255, 257, 32767, 32769 })
            Assert.assertThrows(IllegalArgumentException.class, () -> new VectorPathLock(n, false));
    }

    @Test
    public void testVectorPathLock() {
        PathLock pl = new VectorPathLock(N, false);
        String root = "";
        String etc = SEP + "etc";
        String apt = SEP + "etc" + SEP + "apt";
        String ssh = SEP + "etc" + SEP + "ssh";
        String bin = SEP + "bin";
        String root_collision = SEP + "bin" + SEP + "collision-123";
        String bin_collision = SEP + "bin" + SEP + "collision-171";

        Assert.assertEquals(0, pathHashCode(root));
        Assert.assertEquals(6, pathHashCode(etc));
        Assert.assertEquals(1, pathHashCode(apt));
        Assert.assertEquals(4, pathHashCode(ssh));
        Assert.assertEquals(9, pathHashCode(bin));

        Assert.assertEquals(0, pathHashCode(root_collision));
        Assert.assertEquals(9, pathHashCode(bin_collision));

        // КОРНЕВОЙ КАТАЛОГ
        Assert.assertEquals("S@00", pl.readLock(SEP).toString());
        Assert.assertEquals("X@00", pl.writeLock(SEP).toString());
        Assert.assertEquals("S@00", pl.readLock(root).toString());
        Assert.assertEquals("X@00", pl.writeLock(root).toString());
        // УРОВЕНЬ 1
        Assert.assertEquals("[IS@00, S@06]", pl.readLock(etc).toString());
        Assert.assertEquals("[IX@00, X@06]", pl.writeLock(etc).toString());
        // УРОВЕНЬ 2
        Assert.assertEquals("[IS@00, S@01, IS@06]", pl.readLock(apt).toString());
        Assert.assertEquals("[IX@00, X@01, IX@06]", pl.writeLock(apt).toString());
        Assert.assertEquals("[IS@00, S@04, IS@06]", pl.readLock(ssh).toString());
        Assert.assertEquals("[IX@00, X@04, IX@06]", pl.writeLock(ssh).toString());
        // ХЭШ-КОЛЛИЗИИ
        Assert.assertEquals("[IS@00, S@09]", pl.readLock(bin).toString());
        Assert.assertEquals("[IX@00, X@09]", pl.writeLock(bin).toString());
        // bin_collision lands on slot 9 like its parent /bin, so the parent's IS folds into the
        // stronger S and only two entries remain.
        Assert.assertEquals("[IS@00, S@09]", pl.readLock(bin_collision).toString());
        Assert.assertEquals("[IX@00, X@09]", pl.writeLock(bin_collision).toString());
        // root_collision lands on slot 0 like the root, so the root's slot gets S instead of IS,
        // and /bin's slot keeps IS.
        Assert.assertEquals("[S@00, IS@09]", pl.readLock(root_collision).toString());
        Assert.assertEquals("[X@00, IX@09]", pl.writeLock(root_collision).toString());

        // ЭКЗОТИКА
        Assert.assertEquals("[IX@00, X@04, SIX@06]", pl.mixedLock(new String[] { etc }, new String[] { ssh }).toString());
        Assert.assertEquals("[IX@00, X@04, IX@06, S@09]", pl.mixedLock(new String[] { bin }, new String[] { ssh }).toString());
        Assert.assertEquals("[IX@00, S@04, IS@06, X@09]", pl.mixedLock(new String[] { ssh }, new String[] { bin }).toString());
    }

    /** Хэш пути по компонентам через {@link java.util.Arrays#hashCode(Object[])}, относительно корня. */
    private static int pathHashCode(String path) {
        // Component-array hash minus the root's, masked to 0..15, as in the matrix test.
        return Arrays.hashCode(path.split(SEP)) - Arrays.hashCode("".split(SEP)) & MASK;
    }
}
