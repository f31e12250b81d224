/*
 * Reads the expression once, left to right, using the shunting-yard method. Labels go straight to
 * the output. Operators and open parentheses wait on a stack until a ')', an operator of equal or
 * lower precedence, or the end of input pops them. A flag that switches between expecting an
 * operand and expecting an operator rejects input such as "a b" or "&& a".
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Turns one replica-policy expression, labels joined by "&&" and "||", negated by "!" and grouped
 * by parentheses, into its elements in reverse polish notation: "!a && (b || c)" gives
 * [a, !, b, c, ||, &&]. "!" binds tightest, then "&&", then "||"; binary operators group from the
 * left. Holds no state, so one instance serves every caller.
 */
public class ReplicaPolicyParser {
  /** Marks an open parenthesis on the operator stack. */
  private static final Object LEFT_PARENTHESIS = new Object();

  public List<LabelExpressionElem> parser(String expression)
      throws InvalidLabelExpressionException {
    List<LabelExpressionElem> output = new ArrayList<LabelExpressionElem>();
    Deque<Object> stack = new ArrayDeque<Object>();
    // Starts by expecting an operand. A label sets the flag to expect an operator, and ')' leaves
    // it there, so "(a)" parses but "()" fails.
    ReplicaPolicy.ParseState state = ReplicaPolicy.ParseState.EXPECT_TOKEN;
    int i = 0;
    while (i < expression.length()) {
      char c = expression.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (state == ReplicaPolicy.ParseState.EXPECT_TOKEN) {
        if (c == '(') {
          stack.push(LEFT_PARENTHESIS);
          i++;
        } else if (c == '!') {
          // '!' is a prefix operator, so the parser still expects an operand after it. "!!a"
          // stacks two negations, and they pop once an operator, a ')' or the end of input follows
          // a.
          stack.push(Operator.NEGATIVE);
          i++;
        } else if (isLabelChar(c)) {
          int start = i;
          while (i < expression.length() && isLabelChar(expression.charAt(i))) {
            i++;
          }
          output.add(new Label(expression.substring(start, i)));
          state = ReplicaPolicy.ParseState.EXPECT_OP;
        } else {
          throw invalid(expression, "a label, '!' or '(' expected at " + i);
        }
      } else if (c == ')') {
        // Moves the operators inside the parentheses to the output after their operands, then
        // drops the matching '('.
        while (!stack.isEmpty() && stack.peek() != LEFT_PARENTHESIS) {
          output.add((Operator) stack.pop());
        }
        if (stack.isEmpty()) {
          throw invalid(expression, "unbalanced ')' at " + i);
        }
        stack.pop();
        i++;
      } else {
        // Takes up to two characters, since both binary operators are two characters long, which
        // is why i then advances by two. A '!' in operator position is rejected.
        Operator op = Operator.toOperator(
            expression.substring(i, Math.min(i + 2, expression.length())));
        if (op == null || op == Operator.NEGATIVE) {
          throw invalid(expression, "'&&', '||' or ')' expected at " + i);
        }
        // Equal precedence pops too, so "a || b || c" gives [a, b, ||, c, ||].
        while (!stack.isEmpty() && stack.peek() != LEFT_PARENTHESIS
            && precedence((Operator) stack.peek()) >= precedence(op)) {
          output.add((Operator) stack.pop());
        }
        stack.push(op);
        i += 2;
        state = ReplicaPolicy.ParseState.EXPECT_TOKEN;
      }
    }
    // This covers an empty expression, and one that ends with an operator, '!' or '('.
    if (state == ReplicaPolicy.ParseState.EXPECT_TOKEN) {
      throw invalid(expression, "a label expected at the end");
    }
    while (!stack.isEmpty()) {
      Object top = stack.pop();
      // A '(' left on the stack was never closed.
      if (top == LEFT_PARENTHESIS) {
        throw invalid(expression, "unbalanced '('");
      }
      output.add((Operator) top);
    }
    return output;
  }

  private static boolean isLabelChar(char c) {
    return Character.isLetterOrDigit(c) || c == '-' || c == '_';
  }

  private static int precedence(Operator op) {
    switch (op) {
      case NEGATIVE:
        return 3;
      case AND:
        return 2;
      default:
        return 1;
    }
  }

  private static InvalidLabelExpressionException invalid(String expression, String reason) {
    return new InvalidLabelExpressionException(
        "Invalid replica policy \"" + expression + "\": " + reason);
  }
}
