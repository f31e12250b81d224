/*
 * Checked IOException subtype raised when a label or label expression fails a length, format or
 * property check; both constructors pass straight through to IOException.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;

@InterfaceAudience.Private
@InterfaceStability.Evolving
public class InvalidLabelExpressionException extends IOException {
  final static long serialVersionUID = 78123814921L;

  public InvalidLabelExpressionException(String msg) {
    super(msg);
  }
  public InvalidLabelExpressionException(String msg, Exception e) {
    super(msg, e);
  }
}
