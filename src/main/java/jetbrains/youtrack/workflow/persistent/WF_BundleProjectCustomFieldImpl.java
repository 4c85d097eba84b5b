/*
 * Looks up a value of a project custom field whose values come from a bundle. Each lookup follows
 * the field's "bundle" link to its "children" and queries them as "Field" entities for one
 * matching property. The run method registers this instance under the entity type key, and the
 * private constructor helper reads that registration back, so run must be called before the
 * helper.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef"})
public class WF_BundleProjectCustomFieldImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "WF_BundleProjectCustomField";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  private static Entity constructor() {
    return ((WF_BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  @Nullable
  public static Entity findValueByName(String name, Entity field) {
    // Returns the first child whose "name" equals the argument, or null if none match. If several
    // children share the name, the query's order decides which one is returned.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field", new PropertyEqual("name", name)));
  }

  @Nullable
  public static Entity findValueByOrdinal(int ordinal, Entity field) {
    // Works like the name lookup but matches the stored "ordinal" property. Ordinal 2 therefore
    // finds the child stored with ordinal 2, not the third child in iteration order.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field", new PropertyEqual("ordinal", ordinal)));
  }

}
