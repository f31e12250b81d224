package org.apache.hadoop.hdfs.mgl;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.namenode.PathLockType;
import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings("SameParameterValue")
public class TestMatrixPathLock {
    private static final int RANK = 4;
    private static final int N = 16;
    private static final int MASK = (N - 1);
    private static final String SEP = "/";
    private static final int[] PROFILE = { N, N };

    @Test
    public void testConfigParser() {
        Configuration conf = new Configuration();
        conf.setEnum("dfs.namenode.fgl.type", PathLockType.MATRIX);

        // An empty or blank profile yields an empty profile rather than an error.
        conf.set("dfs.namenode.fgl.matrix.profile", "");
        Assert.assertEquals("MatrixPathLock{}", PathLockType.createLock(conf).toString());
        conf.set("dfs.namenode.fgl.matrix.profile", "   ");
        Assert.assertEquals("MatrixPathLock{}", PathLockType.createLock(conf).toString());

        conf.set("dfs.namenode.fgl.matrix.profile", "16");
        Assert.assertEquals("MatrixPathLock{16}", PathLockType.createLock(conf).toString());
        conf.set("dfs.namenode.fgl.matrix.profile", "2,4,8,16");
        Assert.assertEquals("MatrixPathLock{2,4,8,16}", PathLockType.createLock(conf).toString());
        // In a*b the first number counts repeats of the second, so 3*8 is three entries of 8.
        conf.set("dfs.namenode.fgl.matrix.profile", "1,2,4,3*8,2*16");
        Assert.assertEquals("MatrixPathLock{1,2,4,3*8,2*16}", PathLockType.createLock(conf).toString());
        conf.set("dfs.namenode.fgl.matrix.profile", " 1 , 2 , 4 , 3 * 8 , 2 * 16    ");
        Assert.assertEquals("MatrixPathLock{1,2,4,3*8,2*16}", PathLockType.createLock(conf).toString());
        // Adjacent equal sizes merge into one run: 8, 2*8 and 5*8 are 1+2+5 = 8 copies of 8,
        // printed as 8*8.
        conf.set("dfs.namenode.fgl.matrix.profile", " 1 , 2 , 4 , 8 , 2 * 8, 5 * 8, 2 * 16    ");
        Assert.assertEquals("MatrixPathLock{1,2,4,8*8,2*16}", PathLockType.createLock(conf).toString());

        conf.set("dfs.namenode.fgl.matrix.profile", "32*32");
        Assert.assertEquals("MatrixPathLock{32*32}", PathLockType.createLock(conf).toString());
    }

    @Test
    public void testMatrixPathLock() {
        PathLock pl = new MatrixPathLock(PROFILE, false);
        String root = "";
        String etc = SEP + "etc";
        String apt = SEP + "etc" + SEP + "apt";
        String ssh = SEP + "etc" + SEP + "ssh";
        String bin = SEP + "bin";
        String root_collision = SEP + "bin" + SEP + "collision-123";
        String bin_collision = SEP + "bin" + SEP + "collision-171";

        // Pins each path's slot so the expected strings below rest on known numbers. The collision
        // paths share slot 0 with the root and slot 9 with /bin.
        Assert.assertEquals(0, pathHashCode(root));
        Assert.assertEquals(6, pathHashCode(etc));
        Assert.assertEquals(1, pathHashCode(apt));
        Assert.assertEquals(4, pathHashCode(ssh));
        Assert.assertEquals(9, pathHashCode(bin));

        Assert.assertEquals(0, pathHashCode(root_collision));
        Assert.assertEquals(9, pathHashCode(bin_collision));

        // КОРНЕВОЙ КАТАЛОГ
        Assert.assertEquals("S@0.00", pl.readLock(SEP).toString());
        Assert.assertEquals("X@0.00", pl.writeLock(SEP).toString());
        Assert.assertEquals("S@0.00", pl.readLock(root).toString());
        Assert.assertEquals("X@0.00", pl.writeLock(root).toString());
        // УРОВЕНЬ 1
        Assert.assertEquals("[S@1.06, IS@0.00]", pl.readLock(etc).toString());
        Assert.assertEquals("[X@1.06, IX@0.00]", pl.writeLock(etc).toString());
        // УРОВЕНЬ 2
        Assert.assertEquals("[S@2.01, IS@1.06, IS@0.00]", pl.readLock(apt).toString());
        Assert.assertEquals("[X@2.01, IX@1.06, IX@0.00]", pl.writeLock(apt).toString());
        Assert.assertEquals("[S@2.04, IS@1.06, IS@0.00]", pl.readLock(ssh).toString());
        Assert.assertEquals("[X@2.04, IX@1.06, IX@0.00]", pl.writeLock(ssh).toString());
        // ХЭШ-КОЛЛИЗИИ
        Assert.assertEquals("[S@1.09, IS@0.00]", pl.readLock(bin).toString());
        Assert.assertEquals("[X@1.09, IX@0.00]", pl.writeLock(bin).toString());
        // A shared slot number does not merge locks across levels. /bin sits at level 1 and
        // bin_collision at level 2, and root_collision's slot 0 at level 2 stays apart from the
        // root at level 0.
        Assert.assertEquals("[S@2.09, IS@1.09, IS@0.00]", pl.readLock(bin_collision).toString());
        Assert.assertEquals("[X@2.09, IX@1.09, IX@0.00]", pl.writeLock(bin_collision).toString());
        Assert.assertEquals("[S@2.00, IS@1.09, IS@0.00]", pl.readLock(root_collision).toString());
        Assert.assertEquals("[X@2.00, IX@1.09, IX@0.00]", pl.writeLock(root_collision).toString());

        // ЭКЗОТИКА
        Assert.assertEquals("[X@2.04, SIX@1.06, IX@0.00]", pl.mixedLock(new String[] { etc }, new String[] { ssh }).toString());
        Assert.assertEquals("[X@2.04, IX@1.06, S@1.09, IX@0.00]", pl.mixedLock(new String[] { bin }, new String[] { ssh }).toString());
        Assert.assertEquals("[S@2.04, IS@1.06, X@1.09, IX@0.00]", pl.mixedLock(new String[] { ssh }, new String[] { bin }).toString());
    }

    /** Хэш пути по компонентам через {@link java.util.Arrays#hashCode(Object[])}, относительно корня. */
    private static int pathHashCode(String path) {
        // Subtraction binds tighter than &, so the root's hash is removed before masking to 0..15.
        // "".split gives one empty component, just as the leading slash of every other path does,
        // so the root maps to 0.
        return Arrays.hashCode(path.split(SEP)) - Arrays.hashCode("".split(SEP)) & MASK;
    }
}
