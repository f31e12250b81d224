/*
 * Starts a NameNode whose HTTP server is set up by the extended-configuration filter initializer,
 * and reads the servlet's JSON body over HTTP. The two flags in that body follow two boolean
 * configuration keys. Both flags read false when the keys are unset.
 */
package org.apache.hadoop.hdfs.server.common;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.http.HttpServer2;
import org.junit.Test;

public class TestExtendedConfFilterInitializer {
  private static String getExtendedConf(Configuration conf) throws Exception {
    // The initializer is set before the cluster is built, because the NameNode's HTTP server is
    // created during the build.
    conf.set(HttpServer2.FILTER_INITIALIZER_PROPERTY,
        ExtendedConfFilterInitializer.class.getName());
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(0).build();
    try {
      URL url = new URL("http://" + cluster.getNameNode().getHttpAddress().getHostString() + ":"
          + cluster.getNameNode().getHttpAddress().getPort() + ExtendedConfServlet.PATH_SPEC);
      // The body is read while the cluster runs; the cluster is shut down in finally whether or
      // not the read succeeds.
      return IOUtils.toString(url, "UTF-8");
    } finally {
      cluster.shutdown();
    }
  }

  @Test
  public void testServesConfiguredFlags() throws Exception {
    Configuration conf = new HdfsConfiguration();
    conf.setBoolean("hadoop.security.logout.ui.enable", true);
    conf.setBoolean("hadoop.federation.use.share.dn", true);
    assertEquals("{\"LogoutEnabled\":true,\"ShareEnabled\":true}", getExtendedConf(conf));
    assertEquals("{\"LogoutEnabled\":false,\"ShareEnabled\":false}",
        getExtendedConf(new HdfsConfiguration()));
  }
}
