// Stand-in for the host's bean "deletedUser": the user that things of deleted users are given to
// (login "deleted_user", made when missing); see README, "Stand-ins".
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.exodus.entitystore.Entity;
import org.springframework.beans.factory.FactoryBean;

public class DeletedUserFactoryBean implements FactoryBean<Entity> {
  public static final String LOGIN = "deleted_user";

  public Entity getObject() {
    Entity user = UserImpl.findUser(LOGIN);
    if (user != null) {
      return user;
    }
    return TransientEntityStoreImpl.getInstance().transactional(false, null, false, session -> {
      Entity existing = UserImpl.findUser(LOGIN);
      if (existing != null) {
        return existing;
      }
      Entity deleted = session.newEntity("User");
      deleted.setProperty("login", LOGIN);
      deleted.setProperty("fullName", "Deleted User");
      deleted.setProperty("banned", true);
      return deleted;
    });
  }

  public Class<?> getObjectType() {
    return Entity.class;
  }

  public boolean isSingleton() {
    return false;
  }
}
