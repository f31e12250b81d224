/*
 * Keeps a set of elements in insertion order, each stamped with the time it was added, and hands
 * an element out only once a fixed delay has passed since that stamp. Elements are stored as
 * values in a LinkedHashMap keyed by DelayedCarrier wrappers whose equality and hash use only the
 * element, so lookups wrap the query with a dummy time. Polling walks the map from the oldest
 * entry and stops at the first one still inside the delay, then may rebuild the map smaller. The
 * capacity field is a power-of-two size estimate that add raises and shrink lowers; the map also
 * resizes itself on its own.
 */
package org.apache.hadoop.hdfs.util;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LightWeightDelayedSet<E extends Comparable<E>> extends AbstractSet<E> implements Collection<E> {

  private Map<DelayedCarrier<E>, E> innerMap;
  private long delayedTime;
  private int capacity = 16;
  private int initialCapacity = 16;
  private float maxLoadFactor = 0.75f, minLoadFactor = 0.2f;

  public LightWeightDelayedSet(long delayedTime) {
    this(delayedTime, 16, 0.75f, 0.2f);
  }

  /**
   * Despite the name, the given value replaces the delay outright rather than being added to it,
   * exactly as setDelayTime does.
   */
  public void adjustTime(long offset) {
    this.delayedTime = offset;
  }

  public LightWeightDelayedSet(long delayedTime, int initialCapacity,
      float maxLoadFactor, float minLoadFactor) {
    this.delayedTime = delayedTime;
    this.maxLoadFactor = maxLoadFactor;
    this.minLoadFactor = minLoadFactor;
    // Rounds the requested capacity up to a power of two, e.g. 20 becomes 32, and that rounded
    // value becomes the floor below which shrink is never triggered.
    this.capacity = grow(initialCapacity);
    this.initialCapacity = capacity;
    innerMap = new LinkedHashMap<DelayedCarrier<E>, E>(capacity,
        this.maxLoadFactor);
  }
  

  /**
   * Moves every element, due or not, since it goes through the plain iterator and ignores the
   * delay; it never shrinks the map.
   */
  public void drainTo(Collection<E> collection) {
    Iterator<E> iterator = iterator();
    while (iterator.hasNext()) {
      collection.add(iterator.next());
      iterator.remove();
    }
  }
  
  public List<E> pollN(int n) {
    List<E> elements = new ArrayList<E> ();
    Iterator<Map.Entry<DelayedCarrier<E>, E>> iterator = innerMap.entrySet()
        .iterator();
    int idx = 0;
    // Counts entries examined, so at most n entries are removed.
    while (iterator.hasNext() && idx++ < n) {
      Map.Entry<DelayedCarrier<E>, E> entry = iterator.next();

      // An entry is due when its stamp plus the delay is not after now; entries are visited oldest
      // first, so stopping at the first one not yet due leaves it and everything after it in
      // place.
      if (entry.getKey().getStartTime() + delayedTime > System
          .currentTimeMillis()) {
        break;
      }
      iterator.remove();
      elements.add(entry.getValue());
    }

    // Example: with capacity 1024 and minLoadFactor 0.2, removing elements down to 150 entries
    // (above 16, below 204.8) triggers a rebuild.
    if (innerMap.size() > initialCapacity && !elements.isEmpty()
        && innerMap.size() < capacity * minLoadFactor)
      shrink();
    return elements;
  }

  private void shrink() {
    Map<DelayedCarrier<E>, E> tempMap = innerMap;
    // For 150 entries grow gives 256, and since 150 is not above 256 × 0.75 = 192 the capacity
    // becomes 256.
    int capacity = grow(tempMap.size());
    if (tempMap.size() > capacity * maxLoadFactor) {
      capacity = grow((int)(capacity * maxLoadFactor));
    }
    this.capacity = capacity;
    // Copying into a fresh map keeps the old order and the original stamps because the same
    // carrier keys are reinserted.
    innerMap = new LinkedHashMap<DelayedCarrier<E>, E>(capacity, maxLoadFactor);
    
    Iterator<Map.Entry<DelayedCarrier<E>, E>> iterator = tempMap.entrySet()
        .iterator();
    while (iterator.hasNext()) {
      Map.Entry<DelayedCarrier<E>, E> entry = iterator.next();
      innerMap.put(entry.getKey(), entry.getValue());
    }
    tempMap = null;
  }

  public List<E> pollN() {
    return pollN(Integer.MAX_VALUE);
  }

  // Will return element if it is not delayed
  public E poll() {
    List<E> elements = pollN(1);
    // pollN(1) yields at most one element, so null means the set is empty or its oldest element is
    // not yet due.
    return elements != null && elements.size() == 1 ? elements.get(0) : null;
  }

  public E getElement(E item) {
    if (innerMap.isEmpty())
      return null;
    Object obj = wrapper(item);
    return (E) innerMap.get(obj);
  }

  @Override
  public Iterator<E> iterator() {
    // Removal through this iterator removes the underlying key, which is how drainTo empties the
    // map.
    return Iterators.transform(innerMap.keySet().iterator(),
        new Function<DelayedCarrier<E>, E>() {

          @Override
          public E apply(DelayedCarrier<E> input) {
            return input.get();
          }
        });
  }

  @Override
  public int size() {
    return innerMap.size();
  }

  @Override
  public void clear() {
    innerMap.clear();
  }

  @Override
  public boolean isEmpty() {
    return innerMap.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
    if (!(o instanceof DelayedCarrier)) {
      // Plain objects are wrapped with time -1; the time does not take part in equality, so the
      // lookup matches any stored carrier of an equal element.
      o = wrapper(o);
    }
    return innerMap.get(o) != null;
  }

  @SuppressWarnings("unchecked")
  private DelayedCarrier<?> wrapper(Object o) {
    return new DelayedCarrier(o, (long) -1);
  }

  @Override
  public Object[] toArray() {
    return innerMap.values().toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return innerMap.values().toArray(a);
  }

  @Override
  public boolean add(E e) {
    return add(new DelayedCarrier<E>(e, System.currentTimeMillis()));
  }

  // Smallest power of two that is not below the given value
  private int grow(int inc) {
    int capacity = 1;
    while (capacity < inc)
      capacity <<= 1;
    return capacity;
  }

  private boolean add(DelayedCarrier<E> carrier) {
    // Adding an element already present keeps the existing key, so its original stamp and position
    // stay, and add returns false.
    E e = innerMap.put(carrier, carrier.get());
    int size = innerMap.size();
    // Example: at capacity 16 the limit is 12; the 13th element gives grow(14) = 16, so capacity
    // only reaches 32 once size hits 16.
    if (size > capacity * maxLoadFactor) {
      this.capacity = grow(size + 1);
    }
    return e == null;
  }

  @Override
  public boolean remove(Object o) {
    if (!(o instanceof DelayedCarrier)) {
      o = wrapper(o);
    }
    return innerMap.remove(o) != null;
  }

  public String toString() {
    StringBuilder b = new StringBuilder(getClass().getSimpleName());
    b.append("(size=").append(innerMap.size()).append(")");
    return b.toString();
  }

  public static class DelayedCarrier<E> {
    private long startTime;
    private E e;

    public DelayedCarrier(E e, long createTime) {
      this.e = e;
      this.startTime = createTime;
    }

    /**
     * The start time is ignored here and in hashCode, so two carriers of equal elements are equal
     * whatever their times.
     */
    public boolean equals(Object obj) {
      if (obj == null)
        return false;
      if (this == obj)
        return true;
      if (!(obj instanceof DelayedCarrier))
        return false;
      return this.get().equals(((DelayedCarrier) obj).get());
    }

    /**
     * Gives every element the same start time; a null collection yields an immutable empty set.
     */
    public static <E extends Comparable<E>> Set<DelayedCarrier<E>> asSet(
        long triggerTime, Collection<E> c) {
      if (c != null) {
        Set<DelayedCarrier<E>> dSet = new HashSet<LightWeightDelayedSet.DelayedCarrier<E>>();
        for (E e : c) {
          dSet.add(new DelayedCarrier<E>(e, triggerTime));
        }
        return dSet;
      }
      return Collections.emptySet();
    }

    public int hashCode() {
      return get().hashCode();
    }

    public long getStartTime() {
      return startTime;
    }
    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }
    public void offset(long offset) {
      this.startTime += offset;
    }

    public E get() {
      return e;
    }

    @Override
    public String toString() {
      return "startTime+" + startTime + "ms,element:" + e.toString();
    }
  }

  public void setDelayTime(long delayTime) {
    this.delayedTime = delayTime;
  }
}
