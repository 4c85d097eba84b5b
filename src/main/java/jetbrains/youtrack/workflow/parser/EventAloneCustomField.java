/*
 * Supplies a stand-alone parser field for events. It exposes a single alias, built from text a
 * subclass supplies, that is flagged for both presentation and commands. It rejects every field
 * value, returns false from matchesIssue and null from filter. Subclasses choose only the alias
 * text and the tree keys.
 */
package jetbrains.youtrack.workflow.parser;

import java.util.Collection;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.api.parser.AliasFlag;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;

public abstract class EventAloneCustomField extends BaseField {
  /**
   * Fixed ordinal that getOrdinal returns for every subclass.
   */
  private static final int CUSTOM_FIELD_EVENT_ORDINAL = 2700;
  /**
   * This field initializer calls the abstract getAliasPresentation while the base class is being
   * built, before subclass fields are assigned. An override must therefore not depend on its own
   * instance state.
   */
  private String presentation = getAliasPresentation();
  private Iterable<FieldAlias> fieldAliases = Sequence.<FieldAlias>singleton(new FieldAlias(0, presentation, new AliasFlag[]{AliasFlag.PRESENTATION, AliasFlag.COMMAND}));

  public EventAloneCustomField() {
  }

  protected abstract String getAliasPresentation();

  public String getPresentation() {
    return presentation;
  }

  @Override
  public Iterable<FieldAlias> getAliases() {
    return fieldAliases;
  }

  public int getOrdinal() {
    return CUSTOM_FIELD_EVENT_ORDINAL;
  }

  public boolean isMultivalue() {
    return false;
  }

  public boolean acceptsFieldValue(IContext ctx, IContext.Activity activity, final Collection<Entity> projects, IFieldValue fieldValue) {
    return false;
  }

  public Iterable<Entity> filter(IFieldValue fieldValue, IContext context, Entity entity) {
    return null;
  }

  public Boolean matchesIssue(Entity issue, IFieldValue fieldValue, IContext context, Entity project) {
    return false;
  }

}
