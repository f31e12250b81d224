/*
 * Builds the exclude-block policy class named in configuration, falling back to the no-op default
 * when no class is set.
 */
package org.apache.hadoop.hdfs.server.balancer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.util.ReflectionUtils;

public class ExcludeBlockPolicyFactory {

    public static ExcludeBlockPolicy getExcludeBlockPolicy(Configuration conf) {
        // An unset key yields DefaultExcludeBlockPolicy; a configured class that does not
        // implement ExcludeBlockPolicy makes getClass throw instead.
        Class<? extends ExcludeBlockPolicy> excludeBlockPolicyKlass = conf.getClass(
                "oi.dfs.colocation.balancer.exclude.block.policy.class",
                DefaultExcludeBlockPolicy.class,
                ExcludeBlockPolicy.class);

        // ReflectionUtils passes conf to the instance if it is Configurable, but init is not
        // called here.
        return (ExcludeBlockPolicy) ReflectionUtils.newInstance(excludeBlockPolicyKlass, conf);
    }

}
