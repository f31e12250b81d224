/*
 * Contract with two calls: init, which takes a Configuration and a NameNodeConnector, and a
 * per-block colocation check; either may throw IOException.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;

public interface ExcludeBlockPolicy {
    void init(Configuration conf, NameNodeConnector nnc) throws IOException;

    boolean isBlockColocated(ExtendedBlock b) throws IOException;
}
