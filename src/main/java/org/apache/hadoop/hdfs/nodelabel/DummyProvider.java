/*
 * Supplies a fixed label set to the datanode label machinery: every call returns a new set holding
 * only "dummy", and init ignores its configuration.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.datanode.NodeLabelProvider;

/**
 * A <code>DummyProvider</code> that acts as a DummyProvider to the testsuite
 */
class DummyProvider implements NodeLabelProvider {

  @Override
  public Set<String> getNodeLabels() {
    HashSet<String> hashSet = new HashSet<String>();
    hashSet.add("dummy");
    return hashSet;
  }

  @Override
  public void init(Configuration config) {

  }
}
