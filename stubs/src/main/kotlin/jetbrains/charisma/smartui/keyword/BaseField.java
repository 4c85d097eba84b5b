// Stand-in for the host's command parser: the base of fields that are not custom fields; see README, "Stand-ins".
package jetbrains.charisma.smartui.keyword;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

/**
 * A field of the command language itself (e.g. "Action"), with no custom field prototype behind it.
 */
public abstract class BaseField implements IField {
  public BaseField() {
  }

  public boolean isPrototyped() {
    return false;
  }

  public Entity getCustomFieldPrototype() {
    return null;
  }
}
