// Stand-in for the host's notifications: the sender address of a project's notifications; see README, "Stand-ins".
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "notificationProvider". A project's own "fromEmail" property wins; otherwise the server's
 * default sender address is used.
 */
public class NotificationProvider {
  private static final String DEFAULT_FROM_EMAIL = "noreply@localhost";

  public String getFromEmailFor(Entity project) {
    String email = project == null ? null : (String) project.getProperty("fromEmail");
    return email != null && !email.isEmpty() ? email : DEFAULT_FROM_EMAIL;
  }
}
