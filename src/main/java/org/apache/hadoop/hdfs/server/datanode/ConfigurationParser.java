/*
 * Converts a size string such as 1.5M, 230K, 2 GB or a plain integer into a byte count, using
 * binary multiples of 1024.
 */
package org.apache.hadoop.hdfs.server.datanode;

public class ConfigurationParser {
  
  /**
   * Parse a string to value in bytes. G or GB represents gigabytes, M or MB represents megabytes,
   * K or KB represents kilobytes, a plain number represents bytes.
   */
  public static long convertToBytes(String input) {
    // Trimming lets surrounding spaces pass the anchored patterns; a null input fails here with a
    // NullPointerException.
    input = input.trim();
    
    long gigabytes = (long)1024 * 1024 * 1024;
    long megabytes = (long)1024 * 1024;
    long kilobytes = 1024;
    
    final String gbRegex = "^[0-9]+\\.?[0-9]* *(GB|G)$";
    final String mbRegex = "^[0-9]+\\.?[0-9]* *(MB|M)$";
    final String kbRegex = "^[0-9]+\\.?[0-9]* *(KB|K)$";
    final String bRegex = "^[0-9]+$";
    
    float result;
    
    try {
      // Unit letters match uppercase only. Splitting on the unit letter leaves the number first,
      // and Float.parseFloat ignores any space before the unit, so 1.5M gives 1.5 * 1048576 =
      // 1572864 bytes.
      if (input.matches(gbRegex)) {
        String [] results = input.split("G");
        result = Float.parseFloat(results[0]);
        return (long)(result * gigabytes);
      } else if (input.matches(mbRegex)) {
        String [] results = input.split("M");
        result = Float.parseFloat(results[0]);
        return (long)(result * megabytes);
      } else if (input.matches(kbRegex)) {
        String [] results = input.split("K");
        result = Float.parseFloat(results[0]);
        return (long)(result * kilobytes);
      } else if (input.matches(bRegex)) {
        return Long.parseLong(input);
      } else {
        throw new RuntimeException("Invalid inputs: " + input +
            ". It should like 1.5M or 230K (M and K are case insensitive.)");
      }
    } catch (NumberFormatException e) {
      throw new RuntimeException("Invalid inputs: " + input +
          ". It should like 1.5M or 230K (M and K are case insensitive.)");
    }
  }
}
