// Stand-in for the host's legacy REST layer: answered with 400 and the message.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class BadRequestException extends WebApplicationException {
  public BadRequestException(String message) {
    super(message, Response.Status.BAD_REQUEST);
  }
}
