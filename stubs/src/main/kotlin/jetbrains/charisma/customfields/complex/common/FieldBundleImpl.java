// Stand-in for the host's field bundles (legacy persistent class of "FieldBundle"); see README,
// "Stand-ins".
package jetbrains.charisma.customfields.complex.common;

import java.util.ArrayList;
import java.util.List;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.customfields.persistence.fields.XdField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import kotlinx.dnq.XdModel;

public class FieldBundleImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "FieldBundle";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The bundle's values by ordinal. */
  public Iterable<Entity> getSorted(Entity bundle) {
    List<Entity> result = new ArrayList<>();
    for (XdField field : ((XdFieldBundle) XdModel.INSTANCE.wrap(bundle)).getValues()) {
      result.add(field.getEntity());
    }
    return result;
  }
}
