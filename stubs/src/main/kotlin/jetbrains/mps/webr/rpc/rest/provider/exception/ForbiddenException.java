// Stand-in for the host's legacy REST layer: answered with 403 and the message.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class ForbiddenException extends WebApplicationException {
  public ForbiddenException(String message) {
    super(message, Response.Status.FORBIDDEN);
  }
}
