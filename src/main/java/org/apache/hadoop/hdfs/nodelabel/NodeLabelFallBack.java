/*
 * Fallback policies named in a label expression; lookup ignores case, and null or unmatched text
 * maps to UNKOWN.
 */
package org.apache.hadoop.hdfs.nodelabel;

public enum NodeLabelFallBack {
  NONE,
  NEXT,
  GLOBAL,
  PARENT,
  UNKOWN;

  public static NodeLabelFallBack toNodeLabelFallBack(String text) {
    if (text == null) {
      return UNKOWN;
    }
    for (NodeLabelFallBack f : values()) {
      if (f.name().equals(text.toUpperCase())) {
        return f;
      }
    }
    return UNKOWN;
  }
}
