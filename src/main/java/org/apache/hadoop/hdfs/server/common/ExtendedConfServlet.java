/*
 * Reports two boolean configuration switches to HTTP GET callers as a small JSON object, such as
 * {"LogoutEnabled":false,"ShareEnabled":true}. Each request reads the Configuration stored in the
 * servlet context under "hadoop.conf" again, so the response follows whatever object is stored
 * there at that moment.
 */
package org.apache.hadoop.hdfs.server.common;

import java.io.Closeable;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IOUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public class ExtendedConfServlet extends HttpServlet {
  private static final Logger LOG = LoggerFactory.getLogger(ExtendedConfServlet.class);
  public static final String PATH_SPEC = "/extendedconf";

  /**
   * Used as the JSON field names in the response body, so clients depend on these exact strings.
   */
  public static final String LOGOUT_ENABLED = "LogoutEnabled";
  public static final String SHARE_ENABLED = "ShareEnabled";

  /**
   * Returns false when "hadoop.federation.use.share.dn" is absent from the configuration.
   */
  private boolean isShareEnabled() {
    Configuration conf = (Configuration) getServletContext().getAttribute("hadoop.conf");
    boolean isShare = conf.getBoolean("hadoop.federation.use.share.dn", false);
    return isShare;
  }

  /**
   * Returns false when "hadoop.security.logout.ui.enable" is absent, so the logout flag is off
   * unless explicitly set.
   */
  private boolean isLogoutEnabled() {
    Configuration conf = (Configuration) getServletContext().getAttribute("hadoop.conf");
    boolean isLogout = conf.getBoolean(
      "hadoop.security.logout.ui.enable",
      false);
    return isLogout;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // The content type and charset must be set before getWriter is called, or the writer will not
    // encode in UTF-8.
    resp.setContentType("application/json; charset=UTF-8");
    JsonGenerator json = new JsonFactory().createJsonGenerator(resp.getWriter());
    try {
      json.writeStartObject();
      json.writeBooleanField(LOGOUT_ENABLED, isLogoutEnabled());
      json.writeBooleanField(SHARE_ENABLED, isShareEnabled());
      json.writeEndObject();
    } finally {
      // Runs in finally so the generator is closed, and its buffered output flushed to the
      // response writer, even when a write throws.
      IOUtils.cleanupWithLogger(LOG, new Closeable[]{json});
    }
  }
}
