/*
 * Loads two Hadoop site files from /tmp into one Configuration, then builds a namesystem over an
 * FSImage made from that same configuration.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.namenode.FSImage;
import org.apache.hadoop.hdfs.server.namenode.FSNamesystem;

public class Wuxi {
  public static void main(String[] args) throws IOException {
          System.out.print("jjjjj");
          Configuration conf=new Configuration();
          // Later resources override earlier ones, so the hdfs file's settings win over matching
          // core ones; a missing file throws here.
          conf.addResource(new FileInputStream(new File("/tmp/core-site.xml")));
          conf.addResource(new FileInputStream(new File("/tmp/hdfs-site.xml")));
          FSNamesystem fsn=new FSNamesystem(conf, new FSImage(conf));

  }
}
