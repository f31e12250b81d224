/*
 * Checks that redundant slashes do not change which locks a path maps to. An empty path and a run
 * of slashes must both resolve to the root, and doubled or trailing separators in /etc and
 * /etc/apt must be ignored. VectorPathLock and MatrixPathLock are both checked, for read and write
 * locks alike, by comparing the toString of the lock built from each spelling.
 */
package org.apache.hadoop.hdfs.mgl;

import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings("SameParameterValue")
public class TestAbstractPathLock {
    private static final int RANK = 4;
    private static final int N = 16;
    /**
     * One entry per level, each giving the matrix lock 16 slots.
     */
    private static final int[] PROFILE = { N, N, N, N, N, N, N, N };

    @Test
    public void testDoubleSlashPath() {
        String root0 = "";
        String root1 = "//////";
        String etc0 = "/etc";
        String etc1 = "//etc/";
        String apt0 = "/etc/apt";
        String apt1 = "//etc///apt////";

        PathLock vpl = new VectorPathLock(N, false);
        // Comparing the string forms checks that both spellings produce the same modes on the same
        // slots.
        Assert.assertEquals(vpl.readLock(root0).toString(), vpl.readLock(root1).toString());
        Assert.assertEquals(vpl.writeLock(root0).toString(), vpl.writeLock(root1).toString());
        Assert.assertEquals(vpl.readLock(etc0).toString(), vpl.readLock(etc1).toString());
        Assert.assertEquals(vpl.writeLock(etc0).toString(), vpl.writeLock(etc1).toString());
        Assert.assertEquals(vpl.readLock(apt0).toString(), vpl.readLock(apt1).toString());
        Assert.assertEquals(vpl.writeLock(apt0).toString(), vpl.writeLock(apt1).toString());

        PathLock mpl = new MatrixPathLock(PROFILE, false);
        Assert.assertEquals(mpl.readLock(root0).toString(), mpl.readLock(root1).toString());
        Assert.assertEquals(mpl.writeLock(root0).toString(), mpl.writeLock(root1).toString());
        Assert.assertEquals(mpl.readLock(etc0).toString(), mpl.readLock(etc1).toString());
        Assert.assertEquals(mpl.writeLock(etc0).toString(), mpl.writeLock(etc1).toString());
        Assert.assertEquals(mpl.readLock(apt0).toString(), mpl.readLock(apt1).toString());
        Assert.assertEquals(mpl.writeLock(apt0).toString(), mpl.writeLock(apt1).toString());
    }
}
