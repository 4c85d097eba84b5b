// Stand-in for the host's legacy REST layer: answered with 404 and the message.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RESTNotFoundException extends WebApplicationException {
  public RESTNotFoundException(String message) {
    super(message, Response.Status.NOT_FOUND);
  }
}
