package org.apache.hadoop.hdfs.server.common;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;
import org.apache.hadoop.http.HttpServer2;

/**
 * Serves ExtendedConfServlet at its PATH_SPEC, named in hadoop.http.filter.initializers: the HTTP
 * server hands itself to each initializer before it starts.
 */
public class ExtendedConfFilterInitializer extends FilterInitializer {
  @Override
  public void initFilter(FilterContainer container, Configuration conf) {
    if (container instanceof HttpServer2) {
      ((HttpServer2) container).addInternalServlet("extendedconf",
          ExtendedConfServlet.PATH_SPEC, ExtendedConfServlet.class);
    }
  }
}
