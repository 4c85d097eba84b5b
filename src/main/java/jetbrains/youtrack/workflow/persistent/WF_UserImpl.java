/*
 * Gives workflow code read access to users. Properties are read with fixed defaults, and time
 * zones and roles are delegated to services. Lookups go through the current-user provider,
 * UserImpl and an email query. Every service is fetched from ServiceLocator on each call, and the
 * only state kept is the registered instance.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserProfileService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Security;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef"})
public class WF_UserImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WF_User";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_UserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String getTimeZoneId(Entity user) {
    // Reads the time zone ID from the user's general profile.
    final String timezoneId = ((UserProfileService) ServiceLocator.getBean("userProfileService")).getGeneralUserProfile(user).getTimeZone().getID();
    // If the profile gives no ID, the application-wide default is used. The applicationMetaData
    // bean is fetched twice: once to pick the implementation and once as the argument.
    return timezoneId != null ? timezoneId : ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getDefaultTimeZoneId((Entity) ServiceLocator.getBean("applicationMetaData"));
  }

  public static String getFullName(Entity user) {
    // Full name and email both default to null when unset.
    return PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  public static String getEmail(Entity user) {
    return PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  public static String getLogin(Entity user) {
    // An unset login returns the literal "<no user>" rather than null.
    return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  public static boolean hasRole(String roleName, Entity user) {
    return ((Security) ServiceLocator.getBean("security")).hasRole(user, roleName);
  }

  // The project is passed straight to Security, and a null project is allowed here.
  public static boolean hasRole(String roleName, @Nullable Entity project, Entity user) {
    return ((Security) ServiceLocator.getBean("security")).hasRole(user, project, roleName);
  }

  public static Entity getCurrent() {
    return ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get();
  }

  public static Entity findByLogin(String login) {
    return UserImpl.findUser(login);
  }

  public static Entity findUniqueByEmail(String email) {
    final Iterable<Entity> users = findByEmail(email);
    final Entity first = QueryOperations.getFirst(users);
    // Returns a user only when exactly one user has this email. With no match, first is null and
    // null is returned. With two matches, first is non-null and skipping one still leaves a user,
    // so null is returned. With one match, the skipped sequence is empty, so that user is
    // returned.
    return !EntityOperations.equals(first, null) && !QueryOperations.isEmpty(QueryOperations.skip(users, 1)) ? null : first;
  }

  public static Iterable<Entity> findByEmail(String email) {
    // Queries every User entity whose "email" property equals the argument.
    return QueryOperations.query(null, "User", new PropertyEqual("email", email));
  }

  public static String getFieldType() {
    // Returns a fixed key string rather than a value read from the store.
    return "User.fieldType";
  }

}
