// Stand-in for the host's web framework: the HTTP request the current thread is serving.
package webr.framework.controller;

import javax.servlet.http.HttpServletRequest;

public class BaseApplication {
  private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

  public static void setRequest(HttpServletRequest r) {
    if (r == null) {
      request.remove();
    } else {
      request.set(r);
    }
  }

  public static boolean isInsideRequestProcessing() {
    return request.get() != null;
  }

  public static HttpServletRequest getRequest() {
    return request.get();
  }

  /** The scheme, host, port and context path of the current request ("" outside a request). */
  public static String getFullContextPath() {
    HttpServletRequest r = request.get();
    if (r == null) {
      return "";
    }
    return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + r.getContextPath();
  }
}
