// Stand-in for the host's hub link: the team (user group) of a project; see README, "Stand-ins".
package jetbrains.youtrack.api.ring;

import jetbrains.exodus.entitystore.Entity;

/**
 * Bean "ringTeamApi". A project's team is the user group its "team" link points to (null if none).
 */
public class RingTeamApi {
  public Entity getProjectTeam(Entity project) {
    return project.getLink("team");
  }
}
