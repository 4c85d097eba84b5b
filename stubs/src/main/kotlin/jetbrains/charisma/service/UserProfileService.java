// Stand-in for the host's user profiles: bean "userProfileService"; see README, "Stand-ins".
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;

/**
 * A user's general profile is read from the user entity: its time zone is the "timeZoneId" property.
 */
public class UserProfileService {
  public GeneralUserProfile getGeneralUserProfile(Entity user) {
    return new GeneralUserProfile(user);
  }

  public static class GeneralUserProfile {
    private final Entity user;

    public GeneralUserProfile(Entity user) {
      this.user = user;
    }

    public Entity getUser() {
      return user;
    }

    /**
     * The user's own time zone; its ID is null when the user chose none (the server's default then
     * applies).
     */
    public UserTimeZone getTimeZone() {
      return new UserTimeZone(user == null ? null : (String) user.getProperty("timeZoneId"));
    }
  }

  public static class UserTimeZone {
    private final String id;

    public UserTimeZone(String id) {
      this.id = id;
    }

    public String getID() {
      return id;
    }
  }
}
