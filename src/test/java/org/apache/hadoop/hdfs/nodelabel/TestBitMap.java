/*
 * Checks BitMap, built from strings of '0' and '1' characters, through its and, or, not and logic
 * operations, comparing each result's size and toString against expected strings. Equal-length
 * maps combine position by position. Maps of different length give a result as long as the longer
 * one, whichever side is the receiver. The expected values treat a plain shorter map as padded
 * with zeros past its end, while a negated shorter map behaves as if padded with ones.
 */
package org.apache.hadoop.hdfs.nodelabel;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link BitMap}
 *
 */
public class TestBitMap {

  /**
   * Test for {@link BitMap#and(BitMap)} for same length bitMaps
   */
  @Test
  public void testBitmapAnd() {
    BitMap left =
        new BitMap("11111000001111100000111110000011111000001111100000111110000011111000001111100000");
    BitMap right =
        new BitMap("00001111100000111110000011111000001111100000111110000011111000001111100000111110");
    // Each 10-bit period gives 1111100000 AND 0000111110 = 0000100000, repeated eight times for 80
    // bits.
    BitMap result = left.and(right);
    Assert.assertEquals(80, left.size());
    Assert.assertEquals(80, right.size());
    Assert.assertEquals(80, result.size());
    Assert.assertEquals(
        "00001000000000100000000010000000001000000000100000000010000000001000000000100000",
        result.toString());
  }

  /**
   * Test for {@link BitMap#and(BitMap)} for different length bitMaps
   */
  @Test
  public void testBitmapAndWithDiffSize() {
    BitMap left = new BitMap("11111000001111");
    BitMap right = new BitMap("0000111110");
    // The first ten positions give 1111100000 AND 0000111110 = 0000100000; the last four bits of
    // left meet no bits of right and come out 0.
    BitMap result = left.and(right);
    Assert.assertEquals(14, left.size());
    Assert.assertEquals(10, right.size());
    Assert.assertEquals(14, result.size());
    Assert.assertEquals("00001000000000", result.toString());
  }

  /**
   * Test for {@link BitMap#or(BitMap)} for same length bitMaps
   */
  @Test
  public void testBitmapOr() {
    BitMap left =
        new BitMap("11111000001111100000111110000011111000001111100000111110000011111000001111100000");
    BitMap right =
        new BitMap("00001111100000111110000011111000001111100000111110000011111000001111100000111110");
    BitMap result = left.or(right);
    Assert.assertEquals(80, left.size());
    Assert.assertEquals(80, right.size());
    Assert.assertEquals(80, result.size());
    Assert.assertEquals(
        "11111111101111111110111111111011111111101111111110111111111011111111101111111110",
        result.toString());
  }

  /**
   * Test for {@link BitMap#or(BitMap)} for different length bitMaps
   */
  @Test
  public void testBitmapOrWithDiffSize() {
    BitMap left = new BitMap("11111000001111");
    BitMap right = new BitMap("0000111110");
    // The first ten positions give 1111100000 OR 0000111110 = 1111111110, and left's trailing 1111
    // is kept as is.
    BitMap result = left.or(right);
    Assert.assertEquals(14, left.size());
    Assert.assertEquals(10, right.size());
    Assert.assertEquals(14, result.size());
    Assert.assertEquals("11111111101111", result.toString());
  }

  /**
   * Test for {@link BitMap#not()}, {@link BitMap#logic(boolean)}
   */
  @Test
  public void testBitmapNot() {
    BitMap left =
        new BitMap("1111100000");
    BitMap rst = left.not();
    // logic(true) is expected to match not(), while logic(false) returns the bits unchanged.
    BitMap l1 = left.logic(true);
    BitMap l0 = left.logic(false);
    Assert.assertEquals(10, left.size());
    Assert.assertEquals(10, rst.size());
    Assert.assertEquals(10, l1.size());
    Assert.assertEquals(10, l0.size());
    Assert.assertEquals(
        "0000011111",
        rst.toString());
    Assert.assertEquals(
        "0000011111",
        l1.toString());
    Assert.assertEquals(
        "1111100000",
        l0.toString());
  }

  /**
   * Test for {@link BitMap#and(BitMap)} and {@link BitMap#or(BitMap)}
   * combined with {@link BitMap#not()}
   */
  @Test
  public void testBitmapLogicsWithNot() {
    BitMap left;
    BitMap right;
    BitMap rst;
    left =
        new BitMap("11111000001111100000111110000011111000001111100000111110000011111000001111100000");
    right =
        new BitMap("0000111110");
    // right.not() is 1111000001; ANDed with left's first ten bits 1111100000 it gives 1111000000,
    // and left's remaining 70 bits pass through unchanged.
    rst = left.and(right.not());
    BitMap or = left.or(right.not());
    Assert.assertEquals(80, rst.size());
    Assert.assertEquals(80, or.size());
    Assert.assertEquals(
        "11110000001111100000111110000011111000001111100000111110000011111000001111100000",
        rst.toString());
    Assert.assertEquals(
        "11111000011111111111111111111111111111111111111111111111111111111111111111111111",
        or.toString());
    // Here the 10-bit right is the receiver, yet the result still has 80 bits: 0000111110 AND
    // 0000011111 = 0000011110, then zeros.
    rst = right.and(left.not());
    or = right.or(left.not());
    Assert.assertEquals(80, rst.size());
    Assert.assertEquals(80, or.size());
    Assert.assertEquals(
        "00000111100000000000000000000000000000000000000000000000000000000000000000000000",
        rst.toString());
    Assert.assertEquals(
        "00001111110000011111000001111100000111110000011111000001111100000111110000011111",
        or.toString());

    // With both sides negated, 1111000001 AND 0000011111 = 0000000001, after which the bits of
    // left.not() pass through, and the OR is all ones beyond position ten.
    rst = right.not().and(left.not());
    or = right.not().or(left.not());
    Assert.assertEquals(80, rst.size());
    Assert.assertEquals(80, or.size());
    Assert.assertEquals(
        "00000000010000011111000001111100000111110000011111000001111100000111110000011111",
        rst.toString());
    Assert.assertEquals(
        "11110111111111111111111111111111111111111111111111111111111111111111111111111111",
        or.toString());
  }
}
