// Stand-in for the host's command parser: a field that command and search lines name; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

import java.util.Collection;

import jetbrains.exodus.entitystore.Entity;

/**
 * A field of a command line. A command names it by one of its command aliases; its values are looked
 * up in the prefix trees named by getTreeKeys(). A prototyped field stands for a custom field.
 */
public interface IField {
  String getPresentation();

  Iterable<FieldAlias> getAliases();

  /**
   * Fields with a lower ordinal are listed first.
   */
  int getOrdinal();

  boolean isMultivalue();

  /**
   * Whether the field is a custom field; getCustomFieldPrototype() is then its prototype.
   */
  boolean isPrototyped();

  Entity getCustomFieldPrototype();

  /**
   * The keys of the prefix trees (see PrefixTrees) that hold the values of this field.
   */
  Iterable<String> getTreeKeys();

  boolean acceptsFieldValue(IContext ctx, IContext.Activity activity, Collection<Entity> projects, IFieldValue fieldValue);

  /**
   * The issues of the entity (a project or folder) having the value; null when the field does not
   * search.
   */
  Iterable<Entity> filter(IFieldValue fieldValue, IContext context, Entity entity);

  Boolean matchesIssue(Entity issue, IFieldValue fieldValue, IContext context, Entity project);
}
