/*
 * Supplies node labels read from a comma-separated configuration value. The init method must run
 * before getNodeLabels, which throws until then.
 */
package org.apache.hadoop.hdfs.server.datanode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguredNodeLabelProvider implements NodeLabelProvider{

  public static final Logger LOG =
      LoggerFactory.getLogger(ConfiguredNodeLabelProvider.class);

  private Set<String> labelList;

  @Override
  public Set<String> getNodeLabels() {
    if (labelList == null) {
      throw new RuntimeException("NodeLabelProvider in not initalized");
    }
    return labelList;
  }

  @Override
  public void init(Configuration config) {

    String confLabels =
        config.get("dfs.datanode.nodelabel.labels");
    // Each comma-separated piece is trimmed, and the set collapses duplicates, so "ssd, ssd,gpu"
    // yields ssd and gpu. A missing or empty value gives an empty set.
    Set<String> tmpLabelList = new HashSet<>();
    if (confLabels != null && !confLabels.isEmpty()) {
      String[] labels = confLabels.split(",");
      for (String label : labels) {
        tmpLabelList.add(label.trim());
      }
    }

    // The set is wrapped read-only, so callers of getNodeLabels cannot change it.
    labelList = Collections.unmodifiableSet(tmpLabelList);

    LOG.info("ConfiguredNodeLabelProvider provider initialized and configured node labels are : "
        + labelList);

  }

}
