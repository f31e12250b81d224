/*
 * Holds one node label string that has passed validation, and compares and hashes by that string
 * alone.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.regex.Pattern;

public class Label implements LabelExpressionElem {
  public static final int LABEL_MAX_LENGTH = 32;
  private static final Pattern VALIDATOR = Pattern.compile("[a-zA-Z][a-zA-Z0-9]*(?:[-_][a-zA-Z0-9]+)*");

  private String label;

  public Label(String label) throws InvalidLabelExpressionException {
    this.label = label;
    validate(this.label);
  }

  /**
   * Checks length first, then the pattern: a letter, then letters or digits, with single '-' or
   * '_' separators each followed by at least one letter or digit, so 'ssd_fast1' passes while
   * '1ssd' and 'ssd-' fail.
   */
  public static void validate(String label) throws InvalidLabelExpressionException {
    if (label.length() > 32) {
      throw new InvalidLabelExpressionException("Label length is more than 32: " + label);
    }
    if (!VALIDATOR.matcher(label).matches()) {
      throw new InvalidLabelExpressionException("Label format incorrect: " + label);
    }
  }

  /**
   * Boolean form of validate for callers that only need a yes or no.
   */
  public static boolean isValid(String label) {
    try {
      validate(label);
      return true;
    } catch (InvalidLabelExpressionException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    return label;
  }

  public boolean equals(Object obj) {
    if (obj instanceof Label) {
      return label.equals(((Label) obj).label);
    }
    return false;
  }
  public int hashCode() {
    return label.hashCode();
  }

  public String getLabel() {
    return label;
  }
}
