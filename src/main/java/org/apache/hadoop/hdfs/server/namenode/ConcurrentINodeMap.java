/*
 * Maps inode ids to INodes in a fixed-size, lock-free hash table built on an AtomicReferenceArray
 * whose length is a power of two. Each slot is null, a single INode, or an Object[] of at least
 * two INodes whose ids share the same low bits. put and remove never change a stored array; they
 * build a replacement, install it with compareAndSet, and loop again if another thread changed the
 * slot first. The element count is kept in a separate AtomicInteger, and the iterator walks the
 * slots in order without taking a snapshot.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.hadoop.util.LightWeightGSet;

public final class ConcurrentINodeMap implements INodeMap {
  static final int MIN_CAPACITY = 1;
  static final int MAX_CAPACITY = 1 << 30;

  static ConcurrentINodeMap newInstance(INodeDirectory rootDir) {
    // Compute min capacity.
    final double percentage = 1.0;
    // The preferred capacity comes from LightWeightGSet.computeCapacity for a percentage of 1.0.
    final int preferredCapacity = LightWeightGSet.computeCapacity(percentage, ConcurrentINodeMap.class.getSimpleName());

    // Convert preferred capacity to a power of 2 in [min, max].
    final int capacity;
    if (preferredCapacity < MIN_CAPACITY) {
      capacity = MIN_CAPACITY;
    } else if (preferredCapacity > MAX_CAPACITY) {
      capacity = MAX_CAPACITY;
    } else {
      // Rounds up to a power of two. For example, 1000 gives highest 512, which is below 1000, so
      // capacity becomes 1024, while exactly 1024 stays 1024.
      final int highest = Integer.highestOneBit(preferredCapacity);
      capacity = highest < preferredCapacity? highest << 1: highest;
    }

    final ConcurrentINodeMap map = new ConcurrentINodeMap(capacity);
    // Only INodeWithAdditionalFields instances are stored by put, so the root is added only if it
    // is one.
    map.put(rootDir);
    return map;
  }

  /** Mask for getting bucket values. */
  private final long mask;
  /**
   * Changed only after a successful compareAndSet, so it can briefly lag behind the slot contents
   * while other threads are updating.
   */
  private final AtomicInteger sizeRef = new AtomicInteger();
  /** Entries in the map. */
  private final AtomicReferenceArray<Object> entries;

  public ConcurrentINodeMap(int capacity) {
    // The mask arithmetic needs a power of two. For example, 6 is rejected because
    // highestOneBit(6) is 4.
    if (capacity <= 0 || capacity != Integer.highestOneBit(capacity)) {
      throw new IllegalArgumentException("capacity should be positive power of two");
    }
    // ANDing with capacity - 1 keeps the low bits of the id. With capacity 8 the mask is 7, so id
    // 13 goes to slot 5, and a negative id still gives a non-negative index.
    this.mask = capacity - 1;
    this.entries = new AtomicReferenceArray<>(capacity);
  }

  @Override
  public INode get(final long id) {
    final int index = (int) (id & mask);
    final Object basket = entries.get(index);
    if (basket == null) {
      return null;
    }
    // A single INode and an array of INodes are told apart by checking whether the slot holds an
    // array.
    if (!basket.getClass().isArray()) {
      final INode iNode = (INode) basket;
      return iNode.getId() == id?
          iNode: null;
    }
    for (Object element : (Object[]) basket) {
      final INode iNode = (INode) element;
      if (iNode.getId() == id) {
        return iNode;
      }
    }
    return null;
  }

  @Override
  public void put(final INode iNode) {
    // Other INode types are ignored, so get never finds them and size does not count them.
    if (!(iNode instanceof INodeWithAdditionalFields)) {
      //not an INodeWithAdditionalFields
      return;
    }
    final long id = iNode.getId();
    final int index = (int) (id & mask);
    for(;;) {
      final Object prevBasket = entries.get(index);
      final Object nextBasket;
      if (prevBasket == null) {
        nextBasket = iNode;
      } else if (!prevBasket.getClass().isArray()) {
        final INode prevINode = (INode) prevBasket;
        // When the id is already present, the stored inode is kept rather than replaced, and size
        // is not increased.
        if (prevINode.getId() == id) {
          // id already exists.
          return;
        }
        // Once a slot holds two inodes it becomes an array, with the newest inode placed first.
        nextBasket = new Object[]{iNode, prevINode};
      } else {
        final Object[] prevArray = (Object[]) prevBasket;
        for (Object prevElement : prevArray) {
          final INode prevINode = (INode) prevElement;
          if (prevINode.getId() == id) {
            // id already exists.
            return;
          }
        }
        final Object[] nextArray = new Object[prevArray.length + 1];
        //insert to the first position.
        nextArray[0] = iNode;
        System.arraycopy(prevArray, 0, nextArray, 1, prevArray.length);
        nextBasket = nextArray;
      }
      // compareAndSet compares references, so it fails if any other put or remove installed a new
      // basket after the read, and the loop then rebuilds from the new contents.
      if (entries.compareAndSet(index, prevBasket, nextBasket)) {
        sizeRef.incrementAndGet();
        return;
      }
      // the basket is changed by a remove or another put.
    }
  }

  @Override
  public void remove(final INode iNode) {
    // Matching is by id, so any stored inode with the same id is removed, not only this exact
    // object.
    final long id = iNode.getId();
    final int index = (int) (id & mask);
    for(;;) {
      final Object prevBasket = entries.get(index);
      final Object nextBasket;
      if (prevBasket == null) {
        return;
      } else if (!prevBasket.getClass().isArray()) {
        final INode prevINode = (INode) prevBasket;
        if (prevINode.getId() != id) {
          // cannot find it.
          return;
        }
        nextBasket = null;
      } else {
        final Object[] prevArray = (Object[]) prevBasket;
        final int i = find(prevArray, id);
        // find returns array.length when the id is not present.
        if (i == prevArray.length) { // cannot find it.
          return;
        }
        nextBasket = remove(prevArray, i);
      }
      if (entries.compareAndSet(index, prevBasket, nextBasket)) {
        sizeRef.decrementAndGet();
        return;
      }
    }
  }

  private static int find(Object[] array, final long id) {
    for (int index = 0; index < array.length; index++) {
      final INode prevINode = (INode) array[index];
      if (prevINode.getId() == id) {
        return index;
      }
    }
    return array.length;
  }

  /**
   * prevArray always has at least two elements. With two, the other element is returned as a
   * single INode so that no one-element array is ever stored. For example, removing index 1 from a
   * four-element array copies element 0, then elements 2 and 3 into positions 1 and 2.
   */
  private static Object remove(Object[] prevArray, int index) {
    if (prevArray.length == 2) {
      // length=1 is not allow.  Simply use the other element.
      return prevArray[1 - index];
    }
    final Object[] nextArray = new Object[prevArray.length - 1];
    // Each guard skips a copy that would be empty, when removing the first or the last element.
    if (index > 0) {
      System.arraycopy(prevArray, 0, nextArray, 0, index);
    }
    if (index < nextArray.length) {
      System.arraycopy(prevArray, index+1, nextArray, index, nextArray.length - index);
    }
    return nextArray;
  }

  @Override
  public int size() {
    return sizeRef.get();
  }

  @Override
  public void clear() {
    // Clears slots 0 through mask, one slot at a time, and only then resets the count.
    for (int index = 0; index <= mask; index++) {
      entries.lazySet(index, null);
    }
    sizeRef.set(0);
  }

  @Override
  public Iterator<INodeWithAdditionalFields> getMapIterator() {
    return new INodeMapIterator();
  }

  /**
   * Casts to INodeWithAdditionalFields hold because put stores only that type. Each slot is read
   * once, so an array seen by the iterator stays unchanged, but slots visited earlier or later may
   * change while it runs.
   */
  private final class INodeMapIterator implements Iterator<INodeWithAdditionalFields> {
    /** Current index of the entries */
    private int index = -1;
    /** Current basket. */
    private Object basket;
    /** The next element in the basket. */
    private int pos;

    public INodeMapIterator() {
      // Moves to the first non-empty slot at once, so hasNext is correct before the first call to
      // next.
      nextBasket();
    }

    @Override
    public boolean hasNext() {
      return basket != null;
    }

    @Override
    public INodeWithAdditionalFields next() {
      if (basket == null) {
        throw new NoSuchElementException();
      }
      if (!basket.getClass().isArray()) {
        final INodeWithAdditionalFields iNode = (INodeWithAdditionalFields) basket;
        nextBasket();
        return iNode;
      }

      final Object[] array = (Object[]) basket;
      // pos moves through the array, and when it reaches the end the iterator advances to the next
      // non-empty slot.
      final INodeWithAdditionalFields iNode = (INodeWithAdditionalFields) array[pos++];

      if (pos == array.length) {
        nextBasket();
      }
      return iNode;
    }

    private void nextBasket() {
      // Resets pos to 0 and basket to null before moving on. index starts at -1 and is incremented
      // before each read, and if no non-empty slot remains, basket stays null and hasNext returns
      // false.
      for (pos = 0, basket = null; ++index < entries.length(); ) {
        basket = entries.get(index);
        if (basket != null) {
          return;
        }
      }
    }
  }
}
