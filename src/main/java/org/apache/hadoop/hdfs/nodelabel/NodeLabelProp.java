/*
 * Property keys of a [...] block, matched ignoring case; anything else becomes UNKNOWN.
 */
package org.apache.hadoop.hdfs.nodelabel;

public enum NodeLabelProp {
  REPLICA,
  FALLBACK,
  UNKNOWN;

  public static NodeLabelProp toNodelabelProp(String text) {
    for(NodeLabelProp prop : values()) {
      if (prop.name().equals(text.toUpperCase())) {
        return prop;
      }
    }
    return UNKNOWN;
  }
}
