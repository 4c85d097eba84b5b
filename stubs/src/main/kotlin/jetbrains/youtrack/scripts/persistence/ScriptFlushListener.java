// Stand-in for the host's scripts: before each flush, calls every BeforeScriptFlush bean for each
// new or changed Script entity (the start registers it with the store, by onAfterInit); see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.context.ApplicationContext;

public class ScriptFlushListener extends ServiceLocatorAdapter implements TransientStoreSessionListener {
  @Override
  public void onAfterInit() {
    TransientEntityStoreImpl.getInstance().addListener(this);
  }

  @Override
  public void beforeFlushBeforeConstraints(TransientStoreSession session, Set<TransientEntityChange> changes) {
    ApplicationContext context = ServiceLocator.getApplicationContext();
    if (context == null || changes == null) {
      return;
    }
    List<TransientEntity> scripts = new ArrayList<TransientEntity>();
    for (TransientEntityChange change : changes) {
      if (change.getChangeType() != EntityChangeType.REMOVE && DnqUtils._instanceOf(change.getTransientEntity(), ScriptImpl.ENTITY_TYPE)) {
        scripts.add(change.getTransientEntity());
      }
    }
    if (scripts.isEmpty()) {
      return;
    }
    for (BeforeScriptFlush hook : context.getBeansOfType(BeforeScriptFlush.class).values()) {
      for (TransientEntity script : scripts) {
        if (!script.isRemoved()) {
          hook.beforeFlush(script);
        }
      }
    }
  }
}
