package org.apache.hadoop.hdfs.server.blockmanagement;

/***
 * MXBean interface on NodeTagBPP, use to get running infomation of NodeTagBPP including
 * info of condition path, HostNodesMap object and inodes select peference.
 */
public interface NodeTagBPPMXBean {


    /**
     * get condition path string without pattern
     */
    String getPath2Nodes();

    /**
     * get host tags string
     */
    String getHost2Tags();

    /**
     * Returns the last load time as a string, formatted by the implementation.
     */
    String getLastLoadTime();
}
