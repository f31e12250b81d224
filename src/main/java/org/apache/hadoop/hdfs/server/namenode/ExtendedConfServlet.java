/*
 * Answers an HTTP GET with a one-field JSON object whose boolean LogoutEnabled value is read from
 * the NameNode stored in the servlet context. The JSON generator writes directly into the response
 * writer, so nothing is buffered in the servlet beyond what the generator holds until it is
 * closed.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.Closeable;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.io.IOUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * This class serves extended cluster information as JSON through
 * http GET request
 */
@InterfaceAudience.Private
public class ExtendedConfServlet extends HttpServlet {

  private static final Log LOG = LogFactory.getLog(ExtendedConfServlet.class);
  public static final String PATH_SPEC = "/extendedconf";
  public static final String LOGOUT_ENABLED = "LogoutEnabled";

  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    // The content type and charset are set before getWriter is called, because the servlet
    // container fixes the writer's encoding when the writer is obtained.
    resp.setContentType("application/json; charset=UTF-8");

    NameNode nn = NameNodeHttpServer.getNameNodeFromContext(getServletContext());
    JsonGenerator jg =
        (new JsonFactory()).createJsonGenerator(resp.getWriter());
    try {
      jg.writeStartObject();
      jg.writeBooleanField(LOGOUT_ENABLED, nn.isLogoutEnabled());
      jg.writeEndObject();
    } finally {
      // Closing the generator flushes the object into the response; cleanup logs a close failure
      // to LOG instead of throwing it, so an exception raised while writing still propagates from
      // the try block.
      IOUtils.cleanup(LOG, new Closeable[]{jg});
    }
  }
}
