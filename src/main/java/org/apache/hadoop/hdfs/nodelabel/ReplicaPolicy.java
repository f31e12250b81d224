/*
 * Parses one sub-expression into an element list plus an optional replica count and fallback
 * policy. The text before the first '[' goes to the shared parser and is kept with whitespace
 * removed; the bracket block goes to resolveProps. Values not given stay as sentinels
 * (Integer.MAX_VALUE and UNKOWN), which toString omits and the getters replace with 1 replica and
 * NEXT.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.List;

import org.apache.commons.logging.Log;

public class ReplicaPolicy {
  public static final Log LOG = LabelExpression.LOG;
  private String expression;
  private int numOfReplica = Integer.MAX_VALUE; // default: 1
  private NodeLabelFallBack fallbackPolicy = NodeLabelFallBack.UNKOWN; // default: NEXT
  private boolean resolved = false;
  private List<LabelExpressionElem> opElemList;
  private static ReplicaPolicyParser rpParser = new ReplicaPolicyParser();

  public ReplicaPolicy(String subExpression) throws InvalidLabelExpressionException {
    resolve(subExpression);
  }

  void resolve(String subExpression) throws InvalidLabelExpressionException {
    if (resolved) {
      return;
    }

    // A '[' at index 0, or none at all, sends the whole text to the parser.
    int splitPoint = subExpression.indexOf("[");
    if (splitPoint > 0) {
      String rpExpression = subExpression.substring(0, splitPoint);
      opElemList = rpParser.parser(rpExpression);
      expression = rpExpression.replaceAll("\\s+", ""); // remove spaces for easy process
      resolveProps(subExpression.substring(splitPoint));
    } else {
      opElemList = rpParser.parser(subExpression);
      expression = subExpression.replaceAll("\\s+", ""); // remove spaces for easy process
    }

    resolved = true;
  }

  /**
   * Strips the outer brackets, then reads comma-separated key=value pairs, and a later duplicate
   * key overwrites an earlier one. A pair without '=' has a null value, which fails as a replica
   * (parseInt throws) and as a fallback. 'replica=0' is rejected by the positive check, while an
   * unknown key such as 'zone=x' is only logged.
   */
  private void resolveProps(String props) throws InvalidLabelExpressionException {
    props = props.substring(1, props.length()-1);
    for (String prop : props.split(",")) {
      String [] strs = prop.split("=");
      NodeLabelProp pkey = NodeLabelProp.toNodelabelProp(strs[0].trim());
      String value = strs.length>1? strs[1].trim() : null;

      switch (pkey) {
        case REPLICA:
          int num = 0;
          try {
            num = Integer.parseInt(value);
          } catch (NumberFormatException e) {
            throw new InvalidLabelExpressionException("Invalid replica: " + value, e);
          }
          if (num <= 0) {
            throw new InvalidLabelExpressionException("Invalid replica: " + value);
          }
          this.numOfReplica = num;
          break;
        case FALLBACK:
          NodeLabelFallBack fb = NodeLabelFallBack.toNodeLabelFallBack(value);

          if (fb == NodeLabelFallBack.UNKOWN) {
            throw new InvalidLabelExpressionException((value==null?"":value) + " is not a supported fallback policy.");
          }
          this.fallbackPolicy = fb;
          break;
        default:
          LOG.warn(strs[0] + " is not a supported property, ignored.");
          break;
      }
    }
  }

  public List<LabelExpressionElem> getOpElemList() {
    return opElemList;
  }

  enum ParseState {
    EXPECT_TOKEN,
    EXPECT_OP
  }

  /**
   * Omits the bracket block when both values are unset; otherwise lists the set ones and drops the
   * trailing comma, so replica 2 with fallback NONE gives 'a&&b[replica=2,fallback=NONE]', which
   * parses back the same because keys and fallback names are matched ignoring case.
   */
  public String toString() {
    if (numOfReplica == Integer.MAX_VALUE && fallbackPolicy == NodeLabelFallBack.UNKOWN) {
      return  expression;
    }
    StringBuilder str = new StringBuilder(expression).append("[");
    if (numOfReplica != Integer.MAX_VALUE) {
      str.append("replica=").append(numOfReplica).append(",");
    }
    if (fallbackPolicy != NodeLabelFallBack.UNKOWN) {
      str.append("fallback=").append(fallbackPolicy).append(",");
    }
    str.deleteCharAt(str.length()-1);
    str.append("]");
    return str.toString();
  }

  public String getSubExpression() { return expression; }
  public int getNumOfReplica() {
    return numOfReplica==Integer.MAX_VALUE? 1: numOfReplica;
  }
  public NodeLabelFallBack getFallbackPolicy() {
    return fallbackPolicy==NodeLabelFallBack.UNKOWN? NodeLabelFallBack.NEXT: fallbackPolicy;
  }
}
