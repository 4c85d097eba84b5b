// Stand-in for the host's hub link: the hub id of a project; see README, "Stand-ins".
package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "ringDataStore". There is no hub here: a project's hub id is its "ringId" property, null when
 * the project was never registered in one.
 */
public class RingDataStore {
  public String getProjectRingId(Entity project) {
    return (String) project.getProperty("ringId");
  }
}
