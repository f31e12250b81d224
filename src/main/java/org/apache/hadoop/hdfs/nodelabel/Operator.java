/*
 * Logical operators of a label expression, each with its token and operand count; toOperator
 * matches the token exactly and returns null when none fits.
 */
package org.apache.hadoop.hdfs.nodelabel;

public enum Operator implements LabelExpressionElem {
  AND("&&", 2),
  OR("||", 2),
  NEGATIVE("!",1);

  private final String opStr;
  private final int operandNum;
  public int getOerpandNum() { return  this.operandNum; }

  Operator(String opStr, int operandNum) {
    this.opStr = opStr;
    this.operandNum = operandNum;
  }

  String getOpStr() {
    return opStr;
  }

  public static Operator toOperator(String text) {
    for(Operator op: values()) {
      if (op.getOpStr().equals(text)) {
        return op;
      }
    }
    return null;
  }
}
