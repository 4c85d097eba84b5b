// Stand-in for the host's web framework: error answers of actions.
package jetbrains.mps.webr.runtime.requestProcessor;

import javax.servlet.http.HttpServletResponse;

import webr.framework.runtime.response.ResponseAction;

public class ResponseFactory {
  private static final ResponseFactory INSTANCE = new ResponseFactory();

  public static ResponseFactory getInstance() {
    return INSTANCE;
  }

  public ResponseAction getNotFoundResponse(String message) {
    return response -> response.sendError(HttpServletResponse.SC_NOT_FOUND, message);
  }

  public ResponseAction getForbiddenResponse(String message) {
    return response -> response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
  }
}
