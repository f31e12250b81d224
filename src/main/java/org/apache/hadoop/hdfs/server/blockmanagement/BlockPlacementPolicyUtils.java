/*
 * Adds newly chosen storage targets to the chosen list, placing them at its front when a preferred
 * AZ is given, the default-AZ flag is set and the AZ name starts with the preferred AZ, and
 * returns the match flag, which turns true once that happens.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BlockPlacementPolicyUtils {
    static boolean chooseTargetInOrder(List<DatanodeStorageInfo> chosen,
        String preferredAZ, String azName, boolean preferredAzMatches,
        boolean isDefaultAZ, DatanodeStorageInfo[] chooseTarget) {
        // An empty batch adds nothing, so the incoming flag comes back unchanged.
        if (chooseTarget.length == 0) {
            return preferredAzMatches;
        }

        if (StringUtils.isNotEmpty(preferredAZ) && isDefaultAZ) {
            if (StringUtils.startsWith(azName, preferredAZ)) {
                // targets in the preferred AZ are placed first
                chosen.addAll(0, Arrays.asList(chooseTarget));
                preferredAzMatches = true;
            } else {
                chosen.addAll(Arrays.asList(chooseTarget));
            }
        } else {
            chosen.addAll(Arrays.asList(chooseTarget));
        }
        return preferredAzMatches;
    }
}
