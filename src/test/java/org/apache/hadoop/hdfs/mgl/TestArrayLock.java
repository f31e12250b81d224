/*
 * Verifies ArrayLock, a Lock built over an array of locks, once for each acquisition method
 * supplied by the Parameterized runner. After acquiring, every underlying write lock must be held,
 * and after unlock none may be. When one element's lock() throws, the locks taken before it must
 * not stay held. newCondition must fail for zero or several locks and work for exactly one. JUnit
 * builds a new instance for each test method, so every test starts with fresh, unlocked locks.
 */
package org.apache.hadoop.hdfs.mgl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Тест на {@link ArrayLock} */
@RunWith(Parameterized.class)
public class TestArrayLock {

    /** Три ReentrantReadWriteLocks, которые будут блокироваться в {@link ArrayLock}. */
    private final List<ReentrantReadWriteLock> reentrantReadWriteLocks = new ArrayList<>(Arrays.asList(
            new ReentrantReadWriteLock(), new ReentrantReadWriteLock(), new ReentrantReadWriteLock()));

    /** Write локи из {@link #reentrantReadWriteLocks}. */
    private final Lock[] writeLocks = reentrantReadWriteLocks.stream()
            .map(ReentrantReadWriteLock::writeLock)
            .collect(Collectors.toList())
            .toArray(new Lock[0]);

    /** Метод, на котором прогонятся тесты. */
    private final LockMethod method;

    /** Конструктор для запуска с разными параметрами. */
    public TestArrayLock(LockMethod method) {
        this.method = method;
    }

    /**
     * Each row is one constructor argument. Lock::tryLock fits the void LockMethod because its
     * boolean result is dropped, so the tests never see whether it succeeded.
     */
    @Parameterized.Parameters(name = "lock: {0}")
    public static Collection<Object[]> data() {
        return Arrays.asList(new Object[][] {
                { (LockMethod) Lock::lock },
                { (LockMethod) Lock::lockInterruptibly },
                { (LockMethod) Lock::tryLock },
        });
    }

    @Test
    public void testAllLockedUnlocked() throws InterruptedException {
        ArrayLock arrayLock = new ArrayLock(writeLocks);
        method.invoke(arrayLock);
        try {
            reentrantReadWriteLocks.forEach(reentrantReadWriteLock ->
                    {
                        Assert.assertTrue(reentrantReadWriteLock.isWriteLocked());
                    }
            );
        } finally {
            // Unlocking in finally releases the locks even when an assertion fails, so the check
            // below always runs against a released ArrayLock.
            arrayLock.unlock();
        }
        reentrantReadWriteLocks.forEach(reentrantReadWriteLock ->
                Assert.assertFalse(reentrantReadWriteLock.isWriteLocked()));
    }

    @Test
    public void testPartLockedExceptionPartUnlocked() {
        Lock[] modifiedLocks = new Lock[writeLocks.length];
        System.arraycopy(writeLocks, 0, modifiedLocks, 0, writeLocks.length);
        // Index 1 throws from lock(), so index 0 may already be held when the failure hits, and
        // the check below expects it to have been released.
        modifiedLocks[1] = new FailLock().writeLock();
        try {
            ArrayLock arrayLock = new ArrayLock(modifiedLocks);
            method.invoke(arrayLock);
        } catch (Exception e) {
            // These assertions run only when invoke throws. FailLock overrides lock() alone, not
            // lockInterruptibly or tryLock.
            reentrantReadWriteLocks.forEach(reentrantReadWriteLock -> {
                Assert.assertFalse(reentrantReadWriteLock.isWriteLocked());
            });
        }
    }

    @Test
    (expected = NoSuchElementException.class)
    public void testNewConditionEmptyLock() {
        ArrayLock arrayLock = new ArrayLock(new Lock[0]);
        arrayLock.newCondition();
    }

    @Test
    (expected = IllegalStateException.class)
    public void testNewConditionMoreThanOneLock() {
        ArrayLock arrayLock = new ArrayLock(writeLocks);
        arrayLock.newCondition();
    }

    /**
     * Exactly one lock is the case where newCondition must not throw.
     */
    @Test
    public void testNewConditionMoreOneLock() {
        ArrayLock arrayLock = new ArrayLock(new Lock[]{writeLocks[0]});
        arrayLock.newCondition();
    }


    /** Функциональный интерфейс для вызова определенного locking-а */
    private interface LockMethod {
        /**
         * Lets one test body call lock, lockInterruptibly or tryLock. The checked
         * InterruptedException is there because lockInterruptibly declares it.
         */
        void invoke(Lock lock) throws InterruptedException;
    }

    /** Специальный ReentrantReadWriteLock со сломанным writeLock. */
    private static class FailLock extends ReentrantReadWriteLock {
        @Override
        public WriteLock writeLock() {
            // WriteLock's constructor is protected and is reachable because FailLock subclasses
            // ReentrantReadWriteLock. Each call returns a new lock.
            return new WriteLock(this) {
                @Override
                public void lock() {
                    throw new ArithmeticException("Some error occurred!");
                }
            };
        }
    }

}
