/*
 * Parses a label expression into an ordered list of ReplicaPolicy objects, one per top-level
 * comma-separated sub-expression, and maps expressions to and from a system-namespace extended
 * attribute. The constructor splits the text, ignoring commas inside [...] property blocks, and
 * builds each ReplicaPolicy, which may throw. The static validate adds a length check and a
 * whole-expression regex before parsing, then returns the normalized text from toString.
 * getIgnoreException is the lenient entry point that returns null instead of throwing.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.Charsets;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.XAttrHelper;
import org.apache.hadoop.util.StringUtils;

/**
 * LabelExpression is immutable & thread safe.
    sub_expression          =label_expression[replica_policys]
    logic_exp_para          =!lable | label&&label | label||label
    label                   =[a-zA-Z][a-zA-Z0-9]*([-_][a-zA-Z0-9]+)* {1, 32}
    label_expression        =sub_expr[, sub_expr]*
 */
@InterfaceAudience.Private
@InterfaceStability.Evolving
public class LabelExpression {
  public final static Log LOG = LogFactory.getLog(LabelExpression.class);
  public final static int LABEL_EXPRESSION_MAX_LENGTH = 1024;
  static final String LABEL_R = "[a-zA-Z][a-zA-Z0-9]*(?:[-_][a-zA-Z0-9]+)*";
  /**
   * The regex pieces nest: a minimal part is a label that may be preceded by '(' and '!' and
   * followed by ')', a sub-expression joins parts with && or || and may end in one [key=value,
   * ...] block, and the full expression is comma-separated sub-expressions with whitespace allowed
   * around them.
   */
  static final String MIN_PART_R = "[\\(]*!?\\s*[\\(]*"+LABEL_R+"[\\)]*";
  static final String PROP_KEY_R = "[a-zA-Z][a-zA-Z0-9]*(?:\\.[a-zA-Z0-9]+)*";
  static final String PROP_VAL_R = "[a-zA-Z0-9-_!;<>?@/\\\\#&*]*";
  static final String PROP_R = PROP_KEY_R + "\\s*=\\s*" + PROP_VAL_R;
  static final String PROPS_R = "\\[\\s*"+PROP_R+"(?:\\s*,\\s*"+PROP_R+"\\s*)*\\s*\\]";
  static final String LOGIC_OP = "(?:\\|\\||&&)";
  static final String SUB_EXP_R = MIN_PART_R+"(?:\\s*"+LOGIC_OP+"\\s*"+MIN_PART_R+")*(?:\\s*"+PROPS_R+"\\s*)?";
  static final String LABEL_EXP_R = "^\\s*" + SUB_EXP_R + "(?:\\s*,\\s*" + SUB_EXP_R + ")*\\s*$";
  private static final Pattern labelExpPattern = Pattern.compile(LABEL_EXP_R);

  // extended attribute that holds an inode's label expression
  public final static XAttr.NameSpace XAttrNS = XAttr.NameSpace.SYSTEM;
  public final static String LABEL_EXPRESSION_XATTR_NAME = "inode.label.expression";
  /**
   * Same attribute name with a zero-length value.
   */
  public final static XAttr EMPTY_LABEL_EXP_XATTR = XAttrHelper.buildXAttr(buildXAttrName(), new byte[0]);

  private final String expression;
  private List<ReplicaPolicy> replicaPolicies;
  private boolean resolved = false;

  public LabelExpression(String labelExpression) throws InvalidLabelExpressionException {
    if (labelExpression == null) {
      throw new InvalidLabelExpressionException("expression is null");
    }
    this.expression = labelExpression;
    this.replicaPolicies = null;
    resolve();
  }

  /**
   * Splits and parses only once; the flag makes later calls no-ops. An empty split happens when
   * the text ends inside an unclosed '[' with no earlier comma, e.g. 'a[replica=2', because the
   * trailing piece is then dropped.
   */
  void resolve() throws InvalidLabelExpressionException {
    if (resolved) {
      return;
    }
    String[] replicaPoliciesStrs = splitSubExpressions(expression);
    if (replicaPoliciesStrs.length == 0) {
      throw new InvalidLabelExpressionException("label expression format incorrect: " + expression);
    }
    this.replicaPolicies = new ArrayList<ReplicaPolicy>();
    for (String replicaPolicy : replicaPoliciesStrs) {
      this.replicaPolicies.add(new ReplicaPolicy(replicaPolicy));
    }
    resolved = true;
  }

  /**
   * @param labelExpression label expression in string
   * @param src the corresponding src path for this labelExpression; used to construct the warning log.
   * @return LabelExpression object if parse successfully; otherwise null is returned.
   */
  public static LabelExpression getIgnoreException(String src, String labelExpression) {
    // A null or unparsable expression is logged only at debug level and reported as null.
    try {
      return new LabelExpression(labelExpression);
    } catch (InvalidLabelExpressionException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Invalid label expression for " + src + " : " + labelExpression);
      }
    }
    return null;
  }

  enum SplitState {
    NORMAL, IN_PROP
  }

  /**
   * Cuts at commas only in NORMAL state and trims each piece; '[' switches to IN_PROP until ']',
   * so 'a&&b[replica=2,fallback=none],c' yields 'a&&b[replica=2,fallback=none]' and 'c'. An empty
   * string yields one empty piece.
   */
  private String[] splitSubExpressions(String exp) {
    int beginIndex = 0;
    int endIndex = -1;
    SplitState st = SplitState.NORMAL;
    ArrayList<String> subExps = new ArrayList<String>();
    for (int i = 0; i < exp.length(); i++) {
      if (st == SplitState.NORMAL) {
        switch (exp.charAt(i)) {
          case ',':
            endIndex = i;
            subExps.add(exp.substring(beginIndex, endIndex).trim());
            beginIndex = i + 1;
            endIndex = -1;
            break;
          case '[':
            st = SplitState.IN_PROP;
            break;
        }
      } else {
        if (exp.charAt(i) == ']') {
          st = SplitState.NORMAL;
        }
      }
    }
    if (endIndex == -1 && st == SplitState.NORMAL) {
      subExps.add(exp.substring(beginIndex, exp.length()).trim());
    }
    return subExps.toArray(new String[0]);
  }

  public List<ReplicaPolicy> getReplicaPolicies() {
    return replicaPolicies;
  }

  /**
   * Checks length and the full regex before parsing, so the returned text is the normalized form
   * from toString: ' a && b [ replica = 2 ] ' comes back as 'a&&b[replica=2]'.
   */
  static public String validate(String labelExpression) throws InvalidLabelExpressionException {
    if (labelExpression.length() > LABEL_EXPRESSION_MAX_LENGTH) {
      throw new InvalidLabelExpressionException("label expression length must <= "
              + LABEL_EXPRESSION_MAX_LENGTH + ": " + labelExpression);
    }
    Matcher m = labelExpPattern.matcher(labelExpression);

    if (!m.matches()) {
      throw new InvalidLabelExpressionException("label expression format incorrect: " + labelExpression);
    }
    // this can also validate the labelEXpression
    return (new LabelExpression(labelExpression)).toString();
  }

  /**
   * Lowercases the namespace and prefixes it, giving 'system.inode.label.expression'.
   */
  static public String buildXAttrName() {
    return new StringBuilder().append(StringUtils.toLowerCase(XAttrNS.toString()))
            .append(".").append(LABEL_EXPRESSION_XATTR_NAME).toString();
  }

  static public XAttr buildXAttr(String labelExpression) {
    return XAttrHelper.buildXAttr(buildXAttrName(), labelExpression.getBytes(Charsets.UTF_8));
  }

  /**
   * Compares the namespace and the bare name separately, so it matches attributes built from the
   * prefixed name that buildXAttrName produces.
   */
  static public boolean isLabelExpressionAttr(XAttr xattr) {
    return (
            xattr != null &&
                    xattr.getNameSpace() == XAttrNS &&
                    xattr.getName().equals(LABEL_EXPRESSION_XATTR_NAME));
  }

  /**
   * Joins policies with commas and drops the trailing one; the list is never empty after
   * construction because resolve throws on an empty split.
   */
  public String toString() {
    StringBuilder str = new StringBuilder();
    for (ReplicaPolicy replicaPolicy : replicaPolicies) {
      str.append(replicaPolicy.toString()).append(",");
    }
    str.deleteCharAt(str.length() - 1);
    return str.toString();
  }

  /**
   * Command-line check that prints 'valid' and the normalized expression, or a stack trace and
   * 'invalid'.
   */
  public static void main(String args[]) {
    try {
      LabelExpression.validate(args[0]);
      System.out.println("valid");
      System.out.println(new LabelExpression(args[0]));
    } catch (InvalidLabelExpressionException e) {
      e.printStackTrace();
      System.out.println("invalid");
    }
  }


}
