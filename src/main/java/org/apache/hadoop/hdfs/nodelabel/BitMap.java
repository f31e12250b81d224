package org.apache.hadoop.hdfs.nodelabel;

import java.util.BitSet;

/**
 * A growable bit map over node indexes. Bits past size() read as the fill value, 0 for a plain map
 * and 1 for a negated one, so a shorter map combines with a longer one as if it went on with that
 * value. and, or, not and logic return new maps of the larger size and leave their inputs as they
 * are.
 */
public class BitMap {
  private final BitSet bits;
  private int size;
  private boolean fill;

  public BitMap() {
    this(0);
  }

  /** A map of cap bits, all 0. */
  public BitMap(int cap) {
    this(new BitSet(cap), cap, false);
  }

  /** A map read from a string of '0' and '1', first character first. */
  public BitMap(String bitString) {
    this(new BitSet(bitString.length()), bitString.length(), false);
    for (int i = 0; i < size; i++) {
      if (bitString.charAt(i) == '1') {
        bits.set(i);
      }
    }
  }

  private BitMap(BitSet bits, int size, boolean fill) {
    this.bits = bits;
    this.size = size;
    this.fill = fill;
  }

  public int size() {
    return size;
  }

  public int capacity() {
    return size;
  }

  /** Grows the map to at least cap bits; the new bits take the fill value. */
  public void ensureCapacity(int cap) {
    if (cap > size) {
      bits.set(size, cap, fill);
      size = cap;
    }
  }

  /** Sets bit i to 1, growing the map to hold it. */
  public void set(int i) {
    ensureCapacity(i + 1);
    bits.set(i);
  }

  /** Sets bit i to 0 and returns its old value. */
  public int unset(int i) {
    int old = get(i);
    ensureCapacity(i + 1);
    bits.clear(i);
    return old;
  }

  /** The value of bit i, 0 or 1. */
  public int get(int i) {
    return (i < size ? bits.get(i) : fill) ? 1 : 0;
  }

  public BitMap and(BitMap other) {
    BitMap result = resized(this, other);
    result.bits.and(resized(other, this).bits);
    result.fill &= other.fill;
    return result;
  }

  public BitMap or(BitMap other) {
    BitMap result = resized(this, other);
    result.bits.or(resized(other, this).bits);
    result.fill |= other.fill;
    return result;
  }

  public BitMap not() {
    return logic(true);
  }

  /** A copy, negated when isNot is true. */
  public BitMap logic(boolean isNot) {
    BitMap copy = new BitMap((BitSet) bits.clone(), size, fill);
    if (isNot) {
      copy.bits.flip(0, size);
      copy.fill = !fill;
    }
    return copy;
  }

  /** How many of the first size() bits have the given value. */
  public int count(int value) {
    int ones = bits.get(0, size).cardinality();
    return value == 1 ? ones : size - ones;
  }

  /** The indexes of the first size() bits that have the given value, in order. */
  public int[] getTargetIndexes(int value) {
    int[] indexes = new int[count(value)];
    int n = 0;
    for (int i = 0; i < size; i++) {
      if (get(i) == value) {
        indexes[n++] = i;
      }
    }
    return indexes;
  }

  /** A copy of map grown to the size of the larger of the two. */
  private static BitMap resized(BitMap map, BitMap other) {
    BitMap copy = map.logic(false);
    copy.ensureCapacity(other.size);
    return copy;
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder(size);
    for (int i = 0; i < size; i++) {
      str.append(get(i));
    }
    return str.toString();
  }
}
