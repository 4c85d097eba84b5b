// Stand-in for the host's command language: the "Action" field of command lines; see README, "Stand-ins".
package jetbrains.charisma.keyword;

import java.util.Collection;
import java.util.Collections;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;

/**
 * Bean "predefinedFieldAction": "Action <name>" applies the action of that name. Its values are in the
 * prefix tree "ACTION", which the workflow's action installer fills. It only appears in commands.
 */
public class PredefinedFieldAction extends BaseField {
  public static final String PRESENTATION = "Action";
  public static final String TREE_KEY = "ACTION";

  private final Iterable<FieldAlias> aliases = Collections.singletonList(
      new FieldAlias(0, PRESENTATION, new AliasFlag[]{AliasFlag.PRESENTATION, AliasFlag.COMMAND}));

  public String getPresentation() {
    return PRESENTATION;
  }

  public Iterable<FieldAlias> getAliases() {
    return aliases;
  }

  public int getOrdinal() {
    return 0;
  }

  public boolean isMultivalue() {
    return false;
  }

  public Iterable<String> getTreeKeys() {
    return Collections.singletonList(TREE_KEY);
  }

  public boolean acceptsFieldValue(IContext ctx, IContext.Activity activity, Collection<Entity> projects, IFieldValue fieldValue) {
    return activity == IContext.Activity.COMMAND;
  }

  public Iterable<Entity> filter(IFieldValue fieldValue, IContext context, Entity entity) {
    return null;
  }

  public Boolean matchesIssue(Entity issue, IFieldValue fieldValue, IContext context, Entity project) {
    return false;
  }
}
