/*
 * No-op exclude policy: init keeps no state, and no block is ever reported as colocated.
 */
package org.apache.hadoop.hdfs.server.balancer;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;

public class DefaultExcludeBlockPolicy implements ExcludeBlockPolicy {
    @Override
    public void init(Configuration conf, NameNodeConnector nnc) throws IOException {

    }

    @Override
    public boolean isBlockColocated(ExtendedBlock b) throws IOException {
        // Constant false that ignores b, so any argument, including null, is answered without
        // touching init state.
        return false;
    }
}
