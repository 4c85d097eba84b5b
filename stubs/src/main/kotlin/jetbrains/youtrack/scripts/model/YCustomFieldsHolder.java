// Stand-in for the host's scripting model: the custom fields that scripts see, in all projects or in one; see README, "Stand-ins".
package jetbrains.youtrack.scripts.model;

import jetbrains.charisma.persistence.customfields.meta.YCustomField;
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper;

public interface YCustomFieldsHolder {
  YCustomField[] get();

  /** The fields of the wrapped project, or null if unknown. */
  YCustomField[] get(PersistentEntityWrapper project);
}
