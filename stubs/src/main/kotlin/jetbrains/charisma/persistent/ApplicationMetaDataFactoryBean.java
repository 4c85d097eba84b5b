// Stand-in for the host's bean "applicationMetaData": the application metadata entity; see README,
// "Stand-ins".
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import org.springframework.beans.factory.FactoryBean;

public class ApplicationMetaDataFactoryBean implements FactoryBean<Entity> {
  public Entity getObject() {
    return ApplicationMetaDataImpl.get();
  }

  public Class<?> getObjectType() {
    return Entity.class;
  }

  /** Looked up anew each time, so that it is never a deleted or stale entity. */
  public boolean isSingleton() {
    return false;
  }
}
