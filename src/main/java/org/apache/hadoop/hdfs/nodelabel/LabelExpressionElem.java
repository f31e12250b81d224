/*
 * Marker type letting Label and Operator share one element list.
 */
package org.apache.hadoop.hdfs.nodelabel;

public interface LabelExpressionElem {
}
