/*
 * Checks the parser for node label replica policies: its command-line validator, the reverse
 * polish order it produces, and the expressions and properties it refuses. runMain swaps
 * System.out and System.err for buffers around LabelExpression.main and restores them afterwards.
 * rpn joins the parser's output elements into one string so that whole orderings can be compared.
 */
package org.apache.hadoop.hdfs.nodelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TestLabelExpression {
  private static String runMain(String expression) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    // Standard output is captured, while standard error goes to a discarded buffer so invalid
    // input leaves nothing in the test log.
    System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
    try {
      LabelExpression.main(new String[] {expression});
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
  }

  @Test
  public void testCommandLineValidator() {
    // A valid expression is echoed back normalized, with spaces dropped and the fallback value
    // upper-cased, here "none" becoming "NONE".
    assertEquals(String.format("valid%na&&b[replica=2,fallback=NONE],c%n"),
        runMain("a && b [replica = 2, fallback = none], c"));
    assertEquals(String.format("invalid%n"), runMain("a&&&b"));
  }

  /** The reverse polish form of one replica policy, elements separated by spaces. */
  private static String rpn(String expression) throws InvalidLabelExpressionException {
    StringBuilder str = new StringBuilder();
    for (LabelExpressionElem elem : new ReplicaPolicyParser().parser(expression)) {
      // Operators print by their symbol and every other element by toString, each after one space
      // except the first.
      str.append(str.length() == 0 ? "" : " ")
          .append(elem instanceof Operator ? ((Operator) elem).getOpStr() : elem.toString());
    }
    return str.toString();
  }

  @Test
  public void testPrecedenceParenthesesAndNegation() throws Exception {
    // && binds tighter than ||, ! binds tighter than both, and equal operators group from the
    // left, as "a&&b&&c" giving "a b && c &&" shows.
    assertEquals("a b c && ||", rpn("a || b && c"));
    assertEquals("a b && c ||", rpn("a && b || c"));
    assertEquals("a b || c &&", rpn("(a || b) && c"));
    assertEquals("a b c || && d ||", rpn("a && (b || c) || d"));
    assertEquals("a ! b &&", rpn("!a && b"));
    assertEquals("a b || !", rpn("!(a || b)"));
    assertEquals("a ! !", rpn("!!a"));
    assertEquals("a b && c &&", rpn("a&&b&&c"));
  }

  private static void assertInvalidPolicy(String expression) {
    try {
      new ReplicaPolicy(expression);
      fail("Expected invalid: " + expression);
    } catch (InvalidLabelExpressionException e) {
      // expected
    }
  }

  @Test
  public void testBadSyntaxIsRejected() {
    assertInvalidPolicy("");
    assertInvalidPolicy("   ");
    assertInvalidPolicy("(a || b");
    assertInvalidPolicy("a || b)");
    assertInvalidPolicy("()");
    assertInvalidPolicy("a &&");
    assertInvalidPolicy("&& a");
    // Two operands with no operator between them are refused, as are a dangling operator,
    // unbalanced or empty parentheses, a single "|", a tripled "&", a name starting with a digit
    // and a doubled dash.
    assertInvalidPolicy("a b");
    assertInvalidPolicy("a ! b");
    assertInvalidPolicy("a | b");
    assertInvalidPolicy("a &&& b");
    assertInvalidPolicy("1a");
    assertInvalidPolicy("a--b");
  }

  @Test
  public void testBadPropertiesAreRejected() throws Exception {
    // The replica property needs a positive integer value, and the fallback property must name one
    // of the known values.
    assertInvalidPolicy("a[replica=0]");
    assertInvalidPolicy("a[replica=x]");
    assertInvalidPolicy("a[replica]");
    assertInvalidPolicy("a[fallback=sideways]");
    ReplicaPolicy policy = new ReplicaPolicy("a[replica=3,fallback=global]");
    assertEquals(3, policy.getNumOfReplica());
    assertEquals(NodeLabelFallBack.GLOBAL, policy.getFallbackPolicy());
    // Without a fallback property the policy uses NEXT.
    assertEquals(NodeLabelFallBack.NEXT, new ReplicaPolicy("a").getFallbackPolicy());
  }
}
