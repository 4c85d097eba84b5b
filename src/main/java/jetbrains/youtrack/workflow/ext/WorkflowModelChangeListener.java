/*
 * Turns off automatic updates for a workflow whose "model" property has changed, but only when
 * that workflow is an MPS package. It does this by setting allowAutoUpdate to false on the current
 * entity.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;

public class WorkflowModelChangeListener extends EntityAdapter<Entity> {
  public WorkflowModelChangeListener() {
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    // The change check on the old snapshot comes first, so the isMpsPackage lookup runs only when
    // the model actually changed.
    if (EntityOperations.hasChanges((TransientEntity) old, new String[]{"model"}) && DnqUtils.<WorkflowImpl>getPersistentClassInstance(current, "Workflow").isMpsPackage(current)) {
      PrimitiveAssociationSemantics.set(current, "allowAutoUpdate", false, Boolean.class);
    }
  }
}
