package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

public class ScriptChangeListener extends EntityAdapter<Entity> {
  public ScriptChangeListener() {
  }

  @Override
  public void updatedSync(Entity old, Entity current) {
    // When the text of a script changes so that it is no longer an unmodified predefined one,
    // automatic updates are turned off for its workflow, so the predefined workflows loader keeps
    // the edited version. A restore writes back the shipped text and hashes, and is left alone.
    if (EntityOperations.hasChanges((TransientEntity) old, new String[]{"script"}) && !(DnqUtils.<ScriptImpl>getPersistentClassInstance(current, "Script").isPredefinedUnmodified(current))) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(current, "workflow"), "allowAutoUpdate", false, Boolean.class);
    }
  }
}
